/*
 * Static helpers for breakthrough pill tooltips and their use message. The append method writes
 * the pill's function and its chance or material-only note, then whether any alchemy recipe makes
 * this item. It then lists the first matching recipe's ingredients and qi cost, read from the
 * level's recipe manager. The report method refreshes the data's terrain snapshot before sending
 * the pill count and total breakthrough chance.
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

    public static void append(
            ItemStack stack, Level level, List<Component> tooltip,
            Component function, boolean startsBreakthrough
    ) {
        tooltip.add(Component.m_237110_("progression.teldavo_cultivation.pill.function", function)
                .m_130940_(ChatFormatting.GRAY));
        if (startsBreakthrough) {
            tooltip.add(Component.m_237115_("progression.teldavo_cultivation.pill.chance")
                    .m_130940_(ChatFormatting.GOLD));
            tooltip.add(Component.m_237115_("progression.teldavo_cultivation.pill.difficulty_cap")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("progression.teldavo_cultivation.pill.material_only")
                    .m_130940_(ChatFormatting.GOLD));
        }

        // With a null level, such as a tooltip built with no world, nothing can be crafted and the
        // recipe section falls back to the unavailable line.
        boolean canCraft = level != null && level.m_7465_().m_44013_(ModRecipes.ALCHEMY_TYPE.get())
                .stream().anyMatch(recipe -> recipe.outputs().containsValue(stack.m_41720_()));
        BreakthroughSourceTooltip.append(stack, tooltip, canCraft);
        tooltip.add(Component.m_237115_("progression.teldavo_cultivation.pill.materials")
                .m_130940_(ChatFormatting.DARK_AQUA));
        // The loop lists ingredients for the first matching recipe only, and breaks after it.
        // Later recipes for the same pill are never shown.
        boolean found = false;
        if (level != null) {
            for (AlchemyRecipe recipe : level.m_7465_().m_44013_(ModRecipes.ALCHEMY_TYPE.get())) {
                if (!recipe.outputs().containsValue(stack.m_41720_())) continue;
                found = true;
                for (AlchemyRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
                    ItemStack[] choices = ingredient.ingredient().m_43908_();
                    // An ingredient with no matching items is skipped instead of causing a modulo
                    // by zero.
                    if (choices.length == 0) continue;
                    // Cycle through the accepted items every 30 ticks
                    Component name = choices[Math.floorMod((int) (level.m_46467_() / 30L),
                            choices.length)].m_41786_();
                    tooltip.add(Component.m_237110_(
                            "progression.teldavo_cultivation.pill.ingredient",
                            name, ingredient.count()
                    ).m_130940_(ChatFormatting.GRAY));
                }
                tooltip.add(Component.m_237110_("progression.teldavo_cultivation.pill.qi",
                        recipe.qiCostPerPill()).m_130940_(ChatFormatting.DARK_GRAY));
                break;
            }
        }
        if (!found) {
            tooltip.add(Component.m_237115_(
                            "progression.teldavo_cultivation.pill.recipe_unavailable")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static void report(ServerPlayer player, CultivationData data, Component pill) {
        // The snapshot is applied before the chance is read, so the total reflects the current
        // terrain rules.
        CapabilityEvents.applySpellTerrainRuleSnapshot(data);
        // Locale.ROOT keeps a full stop as the decimal mark with one decimal place. For example,
        // 12.345 is shown as 12.3 in every client language.
        player.m_213846_(Component.m_237110_(
                "progression.teldavo_cultivation.pill_added", pill,
                data.progression().pills(), String.format(Locale.ROOT, "%.1f", BreakthroughChance.total(data))
        ));
    }
}
