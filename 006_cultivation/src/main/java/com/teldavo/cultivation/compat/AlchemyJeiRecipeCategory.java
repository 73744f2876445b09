/*
 * Presents alchemy recipes as a JEI recipe category in a 170 by 108 pixel area. setRecipe puts the
 * ingredients into a three-column grid of input slots and puts every distinct tier output into one
 * output slot, which carries extra tooltip lines. draw then adds the arrow and lines of text under
 * the grid. ingredientStacks and outputStacks are public, so other code can build the same stacks
 * the slots show.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

public final class AlchemyJeiRecipeCategory implements IRecipeCategory<AlchemyRecipe> {

    /**
     * Recipes must be registered under this same type for JEI to place them in this category.
     */
    public static final RecipeType<AlchemyRecipe> TYPE = RecipeType.create(
            "teldavo_cultivation",
            "alchemy",
            AlchemyRecipe.class
    );

    /**
     * Prefix for the category's translation keys; "title", "quantity" and "quality" are appended
     * to it.
     */
    private static final String KEY =
            "jei.teldavo_cultivation.alchemy.";

    private final IDrawable icon;

    private final IDrawable arrow;

    /**
     * The catalyst stack becomes the category's icon; the arrow drawable is kept for draw.
     */
    public AlchemyJeiRecipeCategory(
            IGuiHelper helper,
            ItemStack catalyst
    ) {
        icon = helper.createDrawableItemStack(catalyst);

        arrow = helper.getRecipeArrow();
    }

    @NotNull
    @Override
    public RecipeType<AlchemyRecipe> getRecipeType() {
        return TYPE;
    }

    @NotNull
    @Override
    public Component getTitle() {
        return Component.m_237115_(
                KEY + "title"
        );
    }

    @NotNull
    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 170;
    }

    @Override
    public int getHeight() {
        return 108;
    }

    @Override
    public ResourceLocation getRegistryName(
            @NotNull AlchemyRecipe recipe
    ) {
        // Each recipe is identified in JEI by the recipe's own id.
        return recipe.m_6423_();
    }

    @Override
    public void setRecipe(
            @NotNull IRecipeLayoutBuilder builder,
            @NotNull AlchemyRecipe recipe,
            @NotNull IFocusGroup focuses
    ) {
        for (
                int index = 0;
                index < recipe.ingredientList().size();
                index++
        ) {
            AlchemyRecipe.IngredientEntry entry =
                    recipe.ingredientList().get(index);

            // Slots run three to a row, 18 pixels apart; for example index 4 lands at x = 2 + 1 *
            // 18 = 20 and y = 4 + 1 * 18 = 22.
            IRecipeSlotBuilder slot = builder.addInputSlot(
                            2 + (index % 3) * 18,
                            4 + (index / 3) * 18
                    )
                    .setSlotName("input_" + index)
                    .addItemStacks(
                            ingredientStacks(entry)
                    );

            // The minimum blood age line is added only when the entry requires one, and it is
            // shown in red.
            if (entry.minBloodAge() > 0) {
                slot.addRichTooltipCallback(
                        (slotView, tooltip) -> tooltip.add(
                                Component.m_237110_(
                                                "screen.teldavo_cultivation.alchemy.tooltip.min_blood_age",
                                                entry.minBloodAge()
                                        )
                                        .m_130940_(
                                                ChatFormatting.RED
                                        )
                        )
                );
            }
        }

        // One output slot cycles through all distinct items the recipe can produce across the
        // tiers.
        var output = builder.addOutputSlot(144, 13)
                .setSlotName("output")
                .addItemStacks(
                        outputStacks(recipe)
                );

        output.addRichTooltipCallback(
                (slotView, tooltip) -> {
                    // Tooltip order: the recipe name in gold, then the quantity and quality notes
                    // in gray, then the optional recovery and yield lines.
                    tooltip.add(
                            recipe.displayName()
                                    .m_6881_()
                                    .m_130940_(
                                            ChatFormatting.GOLD
                                    )
                    );

                    tooltip.add(
                            Component.m_237115_(
                                            KEY + "quantity"
                                    )
                                    .m_130940_(
                                            ChatFormatting.GRAY
                                    )
                    );

                    tooltip.add(
                            Component.m_237115_(
                                            KEY + "quality"
                                    )
                                    .m_130940_(
                                            ChatFormatting.GRAY
                                    )
                    );

                    // failureRecovery is a fraction shown as a percentage with one decimal place;
                    // for example 0.25 gives "25.0".
                    if (recipe.failureRecovery() > 0) {
                        tooltip.add(
                                Component.m_237110_(
                                        "screen.teldavo_cultivation.alchemy.tooltip.recovery",
                                        String.format(
                                                Locale.ROOT,
                                                "%.1f",
                                                recipe.failureRecovery() * 100
                                        )
                                ));
                    }

                                    // A yield chance of 1.0 or more adds no line; for example 0.75
                                    // shows "75.0".
                                    if (recipe.yieldChance() < 1.0) {
                                            tooltip.add(
                                                    Component.m_237110_(
                                                            "progression.teldavo_cultivation.alchemy_yield",
                                                            String.format(Locale.ROOT, "%.1f", recipe.yieldChance() * 100)
                                                    ).m_130940_(ChatFormatting.LIGHT_PURPLE));
                                    }
                });
    }

    @Override
    public void draw(
            @NotNull AlchemyRecipe recipe,
            @NotNull IRecipeSlotsView slots,
            @NotNull GuiGraphics graphics,
            double mouseX,
            double mouseY
    ) {
        // The arrow sits between the input grid and the output slot at x 144.
        arrow.draw(
                graphics,
                94,
                14
        );

        Font font = Minecraft.m_91087_().f_91062_;

        graphics.m_280614_(
                font,
                Component.m_237110_(
                        "screen.teldavo_cultivation.alchemy.tooltip.qi_per_pill",
                        recipe.qiCostPerPill()
                ),
                2,
                46,
                0x333333,
                false
        );

                // y holds the next free text row; the yield line, when present, pushes the quality
                // text down 12 pixels from 59 to 71.
                int y = 59;

                if (recipe.yieldChance() < 1.0) {
                        graphics.m_280614_(font,
                                        Component.m_237110_(
                                                        "jei.teldavo_cultivation.alchemy.yield",
                                                        String.format(Locale.ROOT, "%.1f", recipe.yieldChance() * 100)),
                                        2, y, 0x663366, false);
                        y += 12;
                }

                graphics.m_280554_(
                                font,
                                Component.m_237115_(KEY + "quality"),
                                2,
                                y,
                                166,
                                0x444444
                );
    }

    /**
     * Each stack the ingredient lists produces a new stack with the entry's count. Blood essence
     * stacks also get a BloodAge tag at the minimum age, so the shown stack carries the age the
     * recipe requires.
     */
    public static List<ItemStack> ingredientStacks(
            AlchemyRecipe.IngredientEntry entry
    ) {
        return Arrays.stream(entry.ingredient().m_43908_())
                .map(original -> {
                    ItemStack stack = original.m_41777_();

                    stack.m_41764_(entry.count());

                    if (
                            entry.minBloodAge() > 0
                                    && AlchemyRecipe.IngredientEntry.isBloodEssence(
                                    stack
                            )
                    ) {
                        stack.m_41784_().m_128405_(
                                "BloodAge",
                                entry.minBloodAge()
                        );
                    }

                    return stack;
                })
                .toList();
    }

    /**
     * Walks PillTier in declaration order and skips null and Items.f_41852_ entries. The
     * LinkedHashSet drops repeated items and keeps first-seen order, so tiers mapping to A, A, B
     * give [A, B].
     */
    public static List<ItemStack> outputStacks(
            AlchemyRecipe recipe
    ) {
        Set<Item> items =
                new LinkedHashSet<>();

        for (PillTier tier : PillTier.values()) {
            Item item =
                    recipe.outputs().get(tier);

            if (
                    item != null
                            && item != Items.f_41852_
            ) {
                items.add(item);
            }
        }

        return items.stream()
                .map(ItemStack::new)
                .toList();
    }
}
