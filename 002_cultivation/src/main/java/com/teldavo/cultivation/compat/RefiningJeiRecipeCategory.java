/*
 * Describes how JEI shows one refining recipe: a 132x44 panel with inputs in a three-column grid,
 * one output slot and an arrow between them. setRecipe gives each input slot stacks carrying the
 * ingredient's required count. For the output it picks the upgrade target item on upgrade recipes,
 * and the distinct outputs otherwise. The output tooltip adds the qi cost and, for upgrades, the
 * base success chance from RefiningUpgradeRules. JeiRefiningPlugin registers recipes and the
 * catalyst under the shared TYPE.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public final class RefiningJeiRecipeCategory implements IRecipeCategory<RefiningRecipe> {
    /**
     * Recipes and catalysts registered under this type appear in this category.
     */
    public static final RecipeType<RefiningRecipe> TYPE =
            RecipeType.create("teldavo_cultivation", "refining", RefiningRecipe.class);

    private static final int WIDTH = 132;
    private static final int HEIGHT = 44;
    /**
     * Input slots start at (2, 4) and step 18 pixels in each direction, three per row; the arrow
     * and output slot sit to the right of that grid.
     */
    private static final int INPUT_COLUMNS = 3;
    private static final int INPUT_X = 2;
    private static final int INPUT_Y = 4;
    private static final int OUTPUT_X = 110;
    private static final int OUTPUT_Y = 13;
    private static final int ARROW_X = 78;
    private static final int ARROW_Y = 14;

    /**
     * Prefix for every translation key here: title, qi_cost, base_success_chance,
     * success_bonus_hint and failure_stones_only.
     */
    private static final String KEY_BASE = "jei.teldavo_cultivation.refining.";

    private final IDrawable icon;
    private final IDrawable arrow;

    public RefiningJeiRecipeCategory(IGuiHelper guiHelper, ItemStack catalyst) {
        // Both drawables are built once per category and reused on every draw.
        this.icon = guiHelper.createDrawableItemStack(catalyst);
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override
    public @NotNull RecipeType<RefiningRecipe> getRecipeType() {
        return TYPE;
    }

    @Override
    public @NotNull Component getTitle() {
        return Component.m_237115_(KEY_BASE + "title");
    }

    @Override
    public @NotNull IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public void setRecipe(
            @NotNull IRecipeLayoutBuilder builder,
            @NotNull RefiningRecipe recipe,
            @NotNull IFocusGroup focuses) {
        List<RefiningRecipe.IngredientEntry> ingredients = recipe.ingredientList();
        for (int index = 0; index < ingredients.size(); index++) {
            RefiningRecipe.IngredientEntry entry = ingredients.get(index);
            // Index 4, for example, goes to column 1, row 1: x 2 + 18 = 20, y 4 + 18 = 22; every
            // fourth input starts a new row.
            int x = INPUT_X + (index % INPUT_COLUMNS) * 18;
            int y = INPUT_Y + (index / INPUT_COLUMNS) * 18;
            builder.addInputSlot(x, y)
                    .setSlotName("input_" + index)
                    .addItemStacks(stacksWithCount(entry));
        }

        IRecipeSlotBuilder output = builder.addOutputSlot(OUTPUT_X, OUTPUT_Y)
                .setSlotName("output")
                .addItemStacks(outputStacks(recipe));
        // The lambda captures this recipe, so each output slot's tooltip describes its own recipe.
        output.addRichTooltipCallback((slotView, tooltip) ->
                appendOutputTooltip(recipe, tooltip));
    }

    @Override
    public void draw(
            @NotNull RefiningRecipe recipe,
            @NotNull IRecipeSlotsView recipeSlotsView,
            @NotNull GuiGraphics graphics,
            double mouseX,
            double mouseY) {
        // Only the arrow is drawn here; the slot contents come from the layout built in setRecipe.
        arrow.draw(graphics, ARROW_X, ARROW_Y);
    }

    @Override
    public ResourceLocation getRegistryName(@NotNull RefiningRecipe recipe) {
        return recipe.m_6423_();
    }

    private static List<ItemStack> stacksWithCount(RefiningRecipe.IngredientEntry entry) {
        return Arrays.stream(entry.ingredient().m_43908_())
                .map(stack -> {
                    // Each stack that m_43908_ lists for the ingredient is shown with the entry's
                    // count in place of its own.
                    ItemStack counted = stack.m_41777_();
                    counted.m_41764_(entry.count());
                    return counted;
                })
                .toList();
    }

    private static List<ItemStack> outputStacks(RefiningRecipe recipe) {
        // An upgrade recipe shows only its target item; a null target or Items.f_41852_ falls
        // through to the plain output list.
        if (recipe.isUpgradeRecipe()) {
            Item target = recipe.upgradeTargetItem();
            if (target != null && target != Items.f_41852_) {
                return List.of(new ItemStack(target));
            }
        }

        // LinkedHashSet drops repeated output items but keeps their first-seen order.
        Set<Item> distinct = new LinkedHashSet<>(recipe.outputs().values());
        List<ItemStack> stacks = new ArrayList<>(distinct.size());
        for (Item item : distinct) {
            if (item != null && item != Items.f_41852_) {
                stacks.add(new ItemStack(item));
            }
        }
        // With no usable output, the slot still gets one entry, ItemStack.f_41583_, instead of an
        // empty list.
        return stacks.isEmpty()
                ? List.of(ItemStack.f_41583_)
                : List.copyOf(stacks);
    }

    private static void appendOutputTooltip(RefiningRecipe recipe, ITooltipBuilder tooltip) {
        tooltip.add(recipe.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));

        // A zero or negative qi cost adds no line.
        if (recipe.qiCostPerItem() > 0) {
            tooltip.add(Component.m_237110_(KEY_BASE + "qi_cost", recipe.qiCostPerItem())
                    .m_130940_(ChatFormatting.AQUA));
        }

        if (!recipe.isUpgradeRecipe()) {
            return;
        }

        // A null tier skips only the chance line; the hint and failure lines still follow.
        ItemTier targetTier = recipe.upgradeTargetTier();
        if (targetTier != null) {
            tooltip.add(Component.m_237110_(
                            KEY_BASE + "base_success_chance",
                            formatPercent(RefiningUpgradeRules.baseSuccessChance(targetTier))
                    )
                    .m_130940_(ChatFormatting.GREEN));
        }
        tooltip.add(Component.m_237115_(KEY_BASE + "success_bonus_hint")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_(KEY_BASE + "failure_stones_only")
                .m_130940_(ChatFormatting.RED));
    }

    private static String formatPercent(double chance) {
        // Clamps the chance to 0..1 and maps NaN or infinity to 0, so 1.3 prints 100% and -0.2
        // prints 0%; Locale.ROOT keeps the digits and the symbol the same in every client
        // language.
        double bounded = Double.isFinite(chance) ? Math.max(0.0D, Math.min(1.0D, chance)) : 0.0D;
        return String.format(Locale.ROOT, "%.0f%%", bounded * 100.0D);
    }
}
