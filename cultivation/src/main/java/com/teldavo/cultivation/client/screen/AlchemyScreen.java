package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.technology.CoreAutomationPanel;
import com.teldavo.cultivation.cultivation.CraftingOutcomeTooltip;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.network.AutoFillRecipePacket;
import com.teldavo.cultivation.network.ExecuteAlchemyPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.technology.CoreAutomation;
import com.teldavo.cultivation.technology.MachineScreenLayout;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The alchemy furnace: its input and output slots over the player's inventory, with the pill
 * recipe the inputs match and its qi cost per pill, and with a catalyst in its slot the share it
 * adds to the tier-up chance. The start button brews the matched recipe (ExecuteAlchemyPacket),
 * and pointed at shows the recipe's outcome and tier chances, as the refining screen's does; the
 * recipe button picks a recipe whose ingredients the auto-fill button moves in from the player's
 * inventory (AutoFillRecipePacket). The automation panel, as the
 * refining screen draws it, switches the core's pipeline automation (menu button 261) and shows its
 * filter slots.
 */
public class AlchemyScreen extends ResponsiveMachineScreen<AlchemyMenu> {
    /** The recipe picked for auto-fill, as an index into the loaded recipes. */
    private int selectedRecipe;
    private Button startButton;

    public AlchemyScreen(AlchemyMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        startButton = m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.alchemy.start"), b -> start())
                .m_252987_(f_97735_ + 116, f_97736_ + 58, 52, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.alchemy.recipe"),
                b -> selectedRecipe++).m_252987_(f_97735_ + 8, f_97736_ + 58, 52, 14).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("screen.teldavo_cultivation.alchemy.auto_fill"), b -> autoFill())
                .m_252987_(f_97735_ + 62, f_97736_ + 58, 52, 14).m_253136_());
    }

    /** Starts a batch of the recipe the ingredient slots match; the server checks the rest. */
    private void start() {
        AlchemyRecipe recipe = f_97732_.findRecipeByMaterials();
        if (recipe != null) {
            ModNetwork.CHANNEL.sendToServer(new ExecuteAlchemyPacket(recipe.id()));
        }
    }

    private void autoFill() {
        AlchemyRecipe recipe = selectedRecipe();
        if (recipe != null) {
            ModNetwork.CHANNEL.sendToServer(new AutoFillRecipePacket(recipe.id()));
        }
    }

    /** The picked recipe, cycling through the loaded ones; null when none is loaded. */
    private AlchemyRecipe selectedRecipe() {
        List<AlchemyRecipe> recipes = AlchemyRecipes.all(f_96541_ == null ? null : f_96541_.f_91073_);
        return recipes.isEmpty() ? null : recipes.get(Math.floorMod(selectedRecipe, recipes.size()));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        MenuPanels.draw(g, f_97735_, f_97736_, f_97726_, f_97727_, f_97732_);
        CoreAutomationPanel.background(g, f_96547_, f_97735_, f_97736_, machineLayout, f_97732_.automation, f_97732_.automationPanel);
    }

    @Override
    protected MachineScreenLayout createLayout() {
        return MachineScreenLayout.core(f_97726_, f_97727_, f_97732_.automationPanel);
    }

    @Override
    protected boolean isFilterSlot(Slot slot) {
        return slot.f_40219_ >= f_97732_.automationStart;
    }

    /** The automation tab opens or folds the panel; its toggle switches the core's automation on the server. */
    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        if (button == 0 && CoreAutomationPanel.tabHit(mouseX, mouseY, f_97735_, f_97736_)) {
            f_97732_.automationPanel = !f_97732_.automationPanel;
            relayout();
            return true;
        }
        if (f_97732_.automationPanel && button == 0 && CoreAutomationPanel.toggleHit(mouseX, mouseY, f_97735_, f_97736_)) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, CoreAutomation.TOGGLE);
            return true;
        }
        return super.clickContent(mouseX, mouseY, button);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderContent(g, mouseX, mouseY, partialTick);
        CoreAutomationPanel.tooltip(g, f_96547_, mouseX, mouseY, f_97735_, f_97736_, f_97732_.automationPanel);
        AlchemyRecipe recipe = f_97732_.findRecipeByMaterials();
        if (recipe != null && startButton != null && startButton.m_5953_(mouseX, mouseY)) {
            g.m_280666_(f_96547_, CraftingOutcomeTooltip.alchemy(recipe, f_97732_.outcomeProfile(recipe)), mouseX, mouseY);
        }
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
        AlchemyRecipe selected = selectedRecipe();
        if (recipe == null && selected != null) {
            g.m_280614_(f_96547_, selected.displayName(), 8, 74, 0xFF3A3328, false);
        }
        if (!f_97732_.getCatalystStack().m_41619_()) {
            g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.alchemy.catalyst",
                    AlchemyCatalystRules.percentText(AlchemyCatalystRules.toPermille(f_97732_.serverCatalystMarginalChance()))),
                    88, 52, 0xFF3A3328, false);
        }
    }
}
