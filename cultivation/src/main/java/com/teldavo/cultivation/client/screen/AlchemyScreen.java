package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.inventory.AlchemyMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The alchemy furnace: its input and output slots over the player's inventory, with the pill
 * recipe the inputs match and its qi cost per pill.
 */
public class AlchemyScreen extends ResponsiveMachineScreen<AlchemyMenu> {
    public AlchemyScreen(AlchemyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MenuPanels.draw(g, f_97735_, f_97736_, f_97726_, f_97727_, f_97732_);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(f_96547_, f_96539_, 8, 6, 0xFF3A3328, false);
        AlchemyRecipe recipe = f_97732_.findRecipeByMaterials();
        if (recipe != null) {
            g.m_280614_(f_96547_, recipe.displayName(), 8, 60, 0xFF2E5E3A, false);
            g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.alchemy.qi_per_pill",
                    recipe.qiCostPerPill()), 8, 70, 0xFF3A3328, false);
        }
    }
}
