package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationNameEditPolicy;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SetFormationFlagPreviewPacket;
import com.teldavo.cultivation.network.SetFormationFlagRadiusPacket;
import com.teldavo.cultivation.network.SetFormationNamePacket;
import com.teldavo.cultivation.network.ToggleFormationPacket;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

/**
 * The formation core plate: its slots over the player's inventory, how many formation flags are
 * linked to it, and, while its protection recovers, the seconds left. Start and stop switch the
 * formation (ToggleFormationPacket; start is inactive while the protection recovers), the name
 * box, which opens with the plate's name as sent with the menu, and its button name it
 * (SetFormationNamePacket, only when the box was edited), and each linked flag has its radius
 * down and up (SetFormationFlagRadiusPacket) and its radius preview (SetFormationFlagPreviewPacket).
 */
public class FormationScreen extends AbstractContainerScreen<FormationMenu> {
    private static final String KEY = "screen.teldavo_cultivation.formation.";

    /** The flags whose radius preview this screen switched on. */
    private final Set<BlockPos> previewed = new HashSet<>();
    private EditBox nameBox;
    /** The name as the box last showed the plate's stored one; only an edit of it is sent. */
    private String nameBaseline;
    private Button startButton;
    /** The linked flags the rows were laid out for. */
    private List<FormationCorePlateBlockEntity.FlagLinkView> shownFlags;

    public FormationScreen(FormationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_97735_ + f_97726_ + 4;
        startButton = m_142416_(button("start", x, f_97736_, 60, () -> ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(true))));
        startButton.f_93623_ = f_97732_.getProtectionRecoveryTicks() <= 0;
        m_142416_(button("stop", x + 62, f_97736_, 60, () -> ModNetwork.CHANNEL.sendToServer(new ToggleFormationPacket(false))));
        if (nameBaseline == null) nameBaseline = FormationNameEditPolicy.displayBaseline(f_97732_.getCoreName());
        String name = nameBox == null ? nameBaseline : nameBox.m_94155_();
        nameBox = new EditBox(f_96547_, x, f_97736_ + 16, 80, 14, Component.m_237115_(KEY + "name"));
        nameBox.m_94199_(32);
        nameBox.m_94144_(name);
        m_142416_(nameBox);
        m_142416_(button("rename", x + 82, f_97736_ + 16, 40, this::rename));
        List<FormationCorePlateBlockEntity.FlagLinkView> flags = f_97732_.getFlagViews();
        shownFlags = flags;
        for (int i = 0; i < flags.size(); i++) {
            FormationCorePlateBlockEntity.FlagLinkView flag = flags.get(i);
            int y = f_97736_ + 32 + i * 16;
            m_142416_(button("radius_down", x, y, 30, () -> ModNetwork.CHANNEL.sendToServer(
                    new SetFormationFlagRadiusPacket(flag.pos(), flag.radius() - 1))));
            m_142416_(button("radius_up", x + 32, y, 30, () -> ModNetwork.CHANNEL.sendToServer(
                    new SetFormationFlagRadiusPacket(flag.pos(), flag.radius() + 1))));
            m_142416_(button("preview", x + 64, y, 58, () -> togglePreview(flag.pos())));
        }
    }

    private Button button(String name, int x, int y, int width, Runnable action) {
        return Button.m_253074_(Component.m_237115_(KEY + name), b -> action.run())
                .m_252987_(x, y, width, 14).m_253136_();
    }

    private void rename() {
        String name = nameBox.m_94155_();
        if (!FormationNameEditPolicy.shouldPersist(nameBaseline, name)) return;
        ModNetwork.CHANNEL.sendToServer(new SetFormationNamePacket(name));
        nameBaseline = name;
    }

    private void togglePreview(BlockPos flag) {
        boolean enabled = !previewed.remove(flag);
        if (enabled) previewed.add(flag);
        ModNetwork.CHANNEL.sendToServer(new SetFormationFlagPreviewPacket(flag, enabled));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (nameBox.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            nameBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** The previews go off before the menu closes: the server takes them only while it is open. */
    @Override
    public void m_7379_() {
        for (BlockPos flag : previewed) {
            ModNetwork.CHANNEL.sendToServer(new SetFormationFlagPreviewPacket(flag, false));
        }
        previewed.clear();
        super.m_7379_();
    }

    /** The flags are sent again after each change; the rows follow them. Start follows the recovery countdown. */
    @Override
    protected void m_181908_() {
        startButton.f_93623_ = f_97732_.getProtectionRecoveryTicks() <= 0;
        if (f_97732_.getFlagViews() != shownFlags) {
            m_232761_();
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MenuPanels.draw(g, f_97735_, f_97736_, f_97726_, f_97727_, f_97732_);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, 8, 6, 0xFF3A3328, false);
        g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.formation.flags",
                f_97732_.getFlagViews().size()), 8, 60, 0xFF3A3328, false);
        int recovery = f_97732_.getProtectionRecoveryTicks();
        if (recovery > 0) {
            g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.formation.recovering",
                    (recovery + 19) / 20), 8, 70, 0xFF8A2A1E, false);
        }
    }
}
