package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.inventory.FormationMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The formation core plate: its slots over the player's inventory, how many formation flags are
 * linked to it, and, while its protection recovers, the seconds left.
 */
public class FormationScreen extends AbstractContainerScreen<FormationMenu> {
    public FormationScreen(FormationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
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
