package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Dealing with a wandering cultivator: the sell slots over the player's inventory, the
 * cultivator's name and how well it regards the player.
 */
public class WanderingCultivatorScreen extends AbstractContainerScreen<WanderingCultivatorMenu> {
    public WanderingCultivatorScreen(WanderingCultivatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MenuPanels.draw(g, f_97735_, f_97736_, f_97726_, f_97727_, f_97732_);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        CultivatorLike cultivator = f_97732_.getCultivator();
        Component name = cultivator != null && cultivator.asEntity() != null
                ? cultivator.asEntity().m_5446_() : f_96539_;
        g.m_280614_(f_96547_, name, 8, 6, 0xFF3A3328, false);
        g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.wandering_cultivator.favorability",
                f_97732_.getViewerFavorability()), 8, 16, 0xFF3A3328, false);
    }
}
