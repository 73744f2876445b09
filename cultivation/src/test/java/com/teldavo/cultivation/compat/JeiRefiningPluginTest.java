/*
 * Runs the refining plugin through JEI's registration calls with recording stubs, then lays out
 * one recipe through a fake layout builder. The first test checks for one category of the refining
 * type and one catalyst. It also checks the recipe lists handed over, first with no client level
 * and then with a fresh one. The second test takes the first non-upgrade recipe from the host's
 * data pack and records every slot the category places in a SlotRecord. It then checks the grid
 * positions, the counted stacks, the output's tooltip, and that each slot fits inside the
 * category.
 */
package com.teldavo.cultivation.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModItems;
import java.util.ArrayList;
import java.util.List;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.helpers.IStackHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The refining plugin as JEI drives it: categories, catalysts, recipes, then each recipe's layout. */
class JeiRefiningPluginTest {
    /** One slot the category placed: where, what it shows, and its tooltip callback. */
    static final class SlotRecord implements IRecipeSlotBuilder {
        /**
         * True for an input slot and false for the output slot; the layout builder sets it by
         * which add method the category called.
         */
        final boolean input;
        final int x;
        final int y;
        /**
         * Every stack the category offered for this slot, in order; the test checks each one.
         */
        final List<ItemStack> stacks = new ArrayList<>();
        /**
         * Null until the category adds a callback; the output check calls it, so an output slot
         * without one fails there.
         */
        IRecipeSlotRichTooltipCallback tooltip;

        SlotRecord(boolean input, int x, int y) {
            this.input = input;
            this.x = x;
            this.y = y;
        }

        /**
         * Names are ignored, and each builder method returns this so the category can chain its
         * calls.
         */
        @Override public IRecipeSlotBuilder setSlotName(String name) { return this; }
        /**
         * Appends rather than replaces, so stacks from repeated calls are all kept.
         */
        @Override public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) { stacks.addAll(added); return this; }
        /**
         * Only the last callback added is kept.
         */
        @Override public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) { tooltip = callback; return this; }
    }

    @Test
    void thePluginRegistersTheRefiningCategoryItsCatalystAndTheLevelsRecipes() {
        TestHost.get();
        JeiRefiningPlugin plugin = new JeiRefiningPlugin();
        List<IRecipeCategory<?>> categories = new ArrayList<>();
        // A fixed 16 by 16 drawable that draws nothing, so building the category gets real sizes
        // without any rendering.
        IDrawable drawable = new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public void draw(net.minecraft.client.gui.GuiGraphics graphics, int x, int y) { }
        };
        IGuiHelper gui = new IGuiHelper() {
            @Override public IDrawable createDrawableItemStack(ItemStack stack) { return drawable; }
            @Override public IDrawable getRecipeArrow() { return drawable; }
        };
        plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(List.of(added)); }
            @Override public IJeiHelpers getJeiHelpers() {
                return new IJeiHelpers() {
                    @Override public IGuiHelper getGuiHelper() { return gui; }
                    @Override public IStackHelper getStackHelper() { return null; }
                };
            }
        });
        assertEquals(1, categories.size());
        assertSame(RefiningJeiRecipeCategory.TYPE, categories.get(0).getRecipeType());

        List<ItemLike> catalysts = new ArrayList<>();
        plugin.registerRecipeCatalysts((catalyst, types) -> {
            assertEquals(List.of(RefiningJeiRecipeCategory.TYPE), List.of(types));
            catalysts.add(catalyst);
        });
        assertEquals(List.of(ModItems.REFINING_CORE.get()), catalysts);

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel before = mc.f_91073_;
        List<Object> registered = new ArrayList<>();
        try {
            // With no client level, the plugin still calls addRecipes once, with an empty list.
            mc.f_91073_ = null;
            plugin.registerRecipes(new mezz.jei.api.registration.IRecipeRegistration() {
                @Override public <T> void addRecipes(RecipeType<T> type, List<T> recipes) { registered.add(recipes); }
            });
            assertEquals(List.of(List.of()), registered, "without a client level the category stays empty");
            ClientLevel level = new ClientLevel(Level.f_46428_);
            mc.f_91073_ = level;
            // Cleared so that the second registration's list is compared on its own.
            registered.clear();
            plugin.registerRecipes(new mezz.jei.api.registration.IRecipeRegistration() {
                @Override public <T> void addRecipes(RecipeType<T> type, List<T> recipes) { registered.add(recipes); }
            });
            assertEquals(List.of(RefiningRecipes.all(level)), registered);
        } finally {
            mc.f_91073_ = before;
        }
    }

    @Test
    void aRecipeIsLaidOutWithItsCountedInputsAndItsOutput() {
        host.Launcher host = TestHost.get();
        List<RefiningRecipe> recipes = RefiningRecipes.all(host.level);
        assertFalse(recipes.isEmpty(), "the host loads the refining recipes of the data pack");
        // Upgrade recipes are skipped, and the layout checks below apply to a plain recipe.
        RefiningRecipe recipe = recipes.stream().filter(r -> !r.isUpgradeRecipe()).findFirst().orElseThrow();
        IDrawable drawable = new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
            @Override public void draw(net.minecraft.client.gui.GuiGraphics graphics, int x, int y) { }
        };
        RefiningJeiRecipeCategory category = new RefiningJeiRecipeCategory(new IGuiHelper() {
            @Override public IDrawable createDrawableItemStack(ItemStack stack) { return drawable; }
            @Override public IDrawable getRecipeArrow() { return drawable; }
        }, new ItemStack(ModItems.REFINING_CORE.get()));
        List<SlotRecord> slots = new ArrayList<>();
        category.setRecipe(new IRecipeLayoutBuilder() {
            @Override public IRecipeSlotBuilder addInputSlot(int x, int y) { SlotRecord s = new SlotRecord(true, x, y); slots.add(s); return s; }
            @Override public IRecipeSlotBuilder addOutputSlot(int x, int y) { SlotRecord s = new SlotRecord(false, x, y); slots.add(s); return s; }
        }, recipe, null);

        List<RefiningRecipe.IngredientEntry> inputs = recipe.ingredientList();
        // One slot per ingredient entry plus a single output slot, with the inputs added first.
        assertEquals(inputs.size() + 1, slots.size());
        for (int i = 0; i < inputs.size(); i++) {
            SlotRecord slot = slots.get(i);
            assertTrue(slot.input);
            // Inputs fill a grid three wide in 18-pixel steps from (2,4): index 4 lands at column
            // 1, row 1, so x = 2 + 18 = 20 and y = 4 + 18 = 22.
            assertEquals(2 + (i % 3) * 18, slot.x);
            assertEquals(4 + (i / 3) * 18, slot.y);
            assertFalse(slot.stacks.isEmpty());
            for (ItemStack shown : slot.stacks) {
                // Every shown stack carries the entry's count and still matches the entry's
                // ingredient.
                assertEquals(inputs.get(i).count(), shown.m_41613_());
                assertTrue(inputs.get(i).ingredient().test(shown));
            }
        }
        // The output is the last slot added.
        SlotRecord output = slots.get(slots.size() - 1);
        assertFalse(output.input);
        // Only the first output stack is checked, and only for membership among the recipe's
        // output items.
        assertTrue(recipe.outputs().values().contains(output.stacks.get(0).m_41720_()));
        List<FormattedText> lines = new ArrayList<>();
        // The callback gets a null first argument and a sink that collects the tooltip lines.
        output.tooltip.onRichTooltip(null, lines::add);
        assertFalse(lines.isEmpty(), "the output names the recipe");
        // Each slot is treated as 18 by 18, so its far corner must stay within the category's
        // width and height.
        assertTrue(slots.stream().allMatch(s -> s.x + 18 <= category.getWidth() && s.y + 18 <= category.getHeight()));
    }
}
