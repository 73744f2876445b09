/*
 * Rewrites item tooltips at the lowest listener priority so it works on the lines other listeners
 * have already added. It acts only on stacks that carry a stored artifact grade or whose item is a
 * GradedItem, and it takes the grade from ItemGradeResolver. The first line is replaced by a
 * grade-coloured name. Then the first later line containing a bracketed tier or grade badge has
 * that badge swapped for the new grade's badge. If no such line exists, a new badge is inserted as
 * the second line.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.item.equipment.RelicAccessoryItem;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ArtifactGradeTooltips {
    private ArtifactGradeTooltips() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        boolean overridden = ArtifactGradeData.hasExplicitGrade(stack);
        if (!overridden && !(stack.m_41720_() instanceof GradedItem)) {
            return;
        }
        ItemGradeResolver.Entry entry = ItemGradeResolver.resolve(stack);
        List<Component> lines = event.getToolTip();
        if (entry == null || lines.isEmpty()) {
            return;
        }
        CultivationGrade grade = entry.grade();
        // An overridden stack without a custom name shows its family's translated name, when one
        // exists, instead of the current first line.
        Component name = overridden && !stack.m_41788_() ? familyName(stack, lines.get(0)) : lines.get(0);
        lines.set(0, TooltipUtils.tieredName(name, grade));
        for (int i = 1; i < lines.size(); i++) {
            Component original = lines.get(i);
            Component updated = replaceBadge(original, grade);
            // replaceBadge returns the very same instance when it finds no badge, so a reference
            // check detects a change. Returning here stops a second badge from being added.
            if (updated != original) {
                lines.set(i, updated);
                return;
            }
        }
        lines.add(1, TooltipUtils.tierBadge(grade));
    }

    /**
     * Returns the original name when the item has no family or when the stack is the blade checked
     * below. Relic accessories and the four listed swords use recipe translation keys, and other
     * items use item keys. For example, family qing_mu_sword gives
     * recipe.teldavo_cultivation.qing_mu_sword. When the language has no entry for the key, the
     * original name is kept.
     */
    private static Component familyName(ItemStack stack, Component original) {
        Optional<String> family = ArtifactUpgradeRegistry.familyId(stack.m_41720_());
        if (family.isEmpty()) {
            return original;
        }
        String id = family.get();
        String key = "item.teldavo_cultivation." + id;
        if (stack.m_41778_().equals("item.teldavo_cultivation.bloodthirst_demon_blade")) {
            return original;
        }
        if (stack.m_41720_() instanceof RelicAccessoryItem) {
            key = "recipe.teldavo_cultivation." + id;
        } else {
            key = switch (id) {
                case "xuan_iron_sword", "qing_mu_sword", "chi_yan_sword", "han_bing_sword" ->
                    "recipe.teldavo_cultivation." + id;
                default -> key;
            };
        }
        return Language.m_128107_().m_6722_(key) ? Component.m_237115_(key) : original;
    }

    /**
     * A badge is a component whose own text is "[", whose first sibling is a translatable
     * item_tier or cultivation_grade label, and whose second sibling is "]". It is replaced by a
     * fresh badge for the grade, followed by any siblings after the first two. Otherwise the
     * method searches the siblings depth-first; the first one that changes yields a plain copy of
     * this line with its style and that sibling swapped. When nothing matches, the same instance
     * is returned.
     */
    private static Component replaceBadge(Component line, CultivationGrade grade) {
        List<Component> siblings = line.m_7360_();
        if (line.m_214077_() instanceof LiteralContents literal
            && ("[".equals(literal.f_237368_()) && siblings.size() >= 2)
            && siblings.get(0).m_214077_() instanceof TranslatableContents label
            && (label.m_237508_().startsWith("item_tier.teldavo_cultivation.")
                || label.m_237508_().startsWith("cultivation_grade.teldavo_cultivation."))
            && siblings.get(1).m_214077_() instanceof LiteralContents end && "]".equals(end.f_237368_())) {
            MutableComponent replacement = TooltipUtils.tierBadge(grade);
            for (int i = 2; i < siblings.size(); i++) {
                replacement.m_7220_(siblings.get(i));
            }
            return replacement;
        }

        for (int i = 0; i < siblings.size(); i++) {
            Component replacement = replaceBadge(siblings.get(i), grade);
            if (replacement == siblings.get(i)) {
                continue;
            }
            MutableComponent copy = line.m_6879_().m_6270_(line.m_7383_());
            for (int j = 0; j < siblings.size(); j++) {
                copy.m_7220_(i == j ? replacement : siblings.get(j));
            }
            return copy;
        }
        return line;
    }
}
