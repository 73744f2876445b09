/*
 * Builds the tooltip lines for breakthrough pills and the chat report sent when a pill is taken.
 * The tooltip starts with the pill's effect. It then adds either the chance and difficulty-cap
 * lines or a single direct-layer or material-only line. Next it hands source lines to
 * BreakthroughSourceTooltip, with whether any alchemy recipe yields this item. It ends with the
 * ingredients and qi cost of the first matching alchemy recipe, or a recipe-unavailable line. The
 * report refreshes the terrain-rule snapshot on the data before reading the pill count and total
 * breakthrough chance for the message.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModRecipes;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class BreakthroughPillTooltip {
    private BreakthroughPillTooltip() {}

    /**
     * Overload for pills that are never capped, so a non-chance pill gets the material-only line
     * here.
     */
    public static void append(ItemStack stack, Level level, List<Component> lines,
            Component effect, boolean usesChance) {
        append(stack, level, lines, effect, usesChance, false);
    }

    public static void append(ItemStack stack, Level level, List<Component> lines,
            Component effect, boolean usesChance, boolean capped) {
        lines.add(Component.m_237110_(
                "progression.teldavo_cultivation.pill.function", effect)
                .m_130940_(ChatFormatting.GRAY));
        if (usesChance) {
            lines.add(Component.m_237115_("progression.teldavo_cultivation.pill.chance")
                    .m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237115_(
                    "progression.teldavo_cultivation.pill.difficulty_cap")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // The capped flag is read only when usesChance is false; it picks the direct-layer
            // line over the material-only one.
            lines.add(Component.m_237115_(capped
                            ? "progression.teldavo_cultivation.pill.direct_layer"
                            : "progression.teldavo_cultivation.pill.material_only")
                    .m_130940_(ChatFormatting.GOLD));
        }
        // A recipe counts when this stack's item is among the values of its outputs map. A null
        // level gives false without touching recipes.
        boolean alchemyAvailable = level != null && level.m_7465_()
                .m_44013_(ModRecipes.ALCHEMY_TYPE.get()).stream()
                .anyMatch(recipe -> recipe.outputs().containsValue(stack.m_41720_()));
        BreakthroughSourceTooltip.append(stack, lines, alchemyAvailable);
        lines.add(Component.m_237115_("progression.teldavo_cultivation.pill.materials")
                .m_130940_(ChatFormatting.DARK_AQUA));
        // Runs the same recipe filter again to list materials. The break at the end of a match
        // means only the first matching recipe, in the recipe collection's iteration order, is
        // shown.
        boolean recipeFound = false;
        if (level != null) {
            for (AlchemyRecipe recipe : level.m_7465_()
                    .m_44013_(ModRecipes.ALCHEMY_TYPE.get())) {
                if (!recipe.outputs().containsValue(stack.m_41720_())) continue;
                recipeFound = true;
                for (AlchemyRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
                    // The level's game time is passed so the ingredient can choose which of its
                    // display options to show.
                    Component display = ingredient.displayOptions(level.m_46467_());
                    lines.add(Component.m_237110_(
                            "progression.teldavo_cultivation.pill.ingredient",
                            display, ingredient.count()).m_130940_(ChatFormatting.GRAY));
                }
                lines.add(Component.m_237110_("progression.teldavo_cultivation.pill.qi",
                        recipe.qiCostPerPill()).m_130940_(ChatFormatting.DARK_GRAY));
                break;
            }
        }
        // Covers both a null level and a level with no recipe producing this item.
        if (!recipeFound) {
            lines.add(Component.m_237115_(
                    "progression.teldavo_cultivation.pill.recipe_unavailable")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static void report(ServerPlayer player, CultivationData data,
            Component pillName) {
        // Runs before the chance is read, so whatever it changes in the data shows up in the
        // reported total.
        CapabilityEvents.applySpellTerrainRuleSnapshot(data);
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; a total
        // of 12.34 is shown as "12.3".
        player.m_213846_(Component.m_237110_(
                "progression.teldavo_cultivation.pill_added", pillName,
                data.progression().pills(), String.format(
                        Locale.ROOT, "%.1f", BreakthroughChance.displayTotal(data))));
    }
}
