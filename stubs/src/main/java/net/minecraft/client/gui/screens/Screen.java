// Stand-in for Minecraft's Screen: a titled GUI screen with its size.
package net.minecraft.client.gui.screens;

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
}
