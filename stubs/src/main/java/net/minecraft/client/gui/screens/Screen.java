// Stand-in for Minecraft's Screen: a titled GUI screen with its size.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.Minecraft;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTooltipFromItem: the item's tooltip lines for the local player */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        return stack.m_41651_(minecraft.f_91074_, TooltipFlag.Default.f_256752_);
    }

    /** minecraft: set by init */
    protected Minecraft f_96541_;

    /** font: the font the screen draws its text with (the game's font, set in init) */
    protected net.minecraft.client.gui.Font f_96547_;

    /** init(minecraft, width, height): stores them and lays the screen out */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft == null ? null : minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** init: lays out widgets */
    protected void m_7856_() {
    }

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** mouseClicked: true when handled */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** mouseMoved */
    public void m_94757_(double mouseX, double mouseY) {
    }
}
