/*
 * Rewrites item tooltips so that a stored artifact grade replaces any tier name. Stacks without a
 * valid stored grade are left untouched. Each tooltip line is searched recursively, through
 * translation arguments and m_7360_() children, for tier or grade translation keys, and each match
 * is replaced with the grade's coloured name. The first line is then restyled by
 * TooltipUtils.tieredName. If no line mentioned a tier, a badge is inserted instead. LOWEST
 * priority makes this handler run after higher-priority tooltip handlers have added their lines.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Storage-backed override for the ItemTier name shown in item tooltips.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ArtifactGradeTooltips {
    private ArtifactGradeTooltips() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTooltip(ItemTooltipEvent event) {
        if (!ArtifactGradeData.hasExplicitGrade(event.getItemStack())) return;
        CultivationGrade grade = ArtifactGradeData.grade(event.getItemStack());
        List<Component> lines = event.getToolTip();
        boolean found = false;
        // Detection runs on the original line before it is replaced, because the replacement also
        // contains a grade key.
        for (int i = 0; i < lines.size(); i++) {
            found |= containsTier(lines.get(i));
            lines.set(i, replaceTier(lines.get(i), grade));
        }
        if (!lines.isEmpty()) lines.set(0, TooltipUtils.tieredName(lines.get(0), grade));
        if (!found) {
            // Math.min puts the badge directly under the name, or at position 0 when the list is
            // empty.
            lines.add(Math.min(1, lines.size()), TooltipUtils.tierBadge(grade));
        }
    }

    private static boolean containsTier(Component component) {
        if (component.m_214077_() instanceof TranslatableContents content) {
            if (isTierKey(content.m_237508_())) return true;
            for (Object argument : content.m_237523_()) {
                if (argument instanceof Component nested && containsTier(nested)) return true;
            }
        }
        for (Component sibling : component.m_7360_()) {
            if (containsTier(sibling)) return true;
        }
        return false;
    }

    private static boolean isTierKey(String key) {
        return key.startsWith("item_tier.teldavo_cultivation.")
                || key.startsWith("cultivation_grade.teldavo_cultivation.");
    }

    /**
     * Rebuilds the component tree rather than editing it. A tier key is swapped wholesale for the
     * grade's name coloured with grade.rgb(), and the original m_7360_() children are still
     * appended after it. Other translatables are recreated from the same key with their arguments
     * processed recursively. Any other contents are copied as they are.
     */
    private static MutableComponent replaceTier(Component component, CultivationGrade grade) {
        MutableComponent result;
        if (component.m_214077_() instanceof TranslatableContents content) {
            if (isTierKey(content.m_237508_())) {
                result = grade.displayName().m_6881_().m_130938_(style -> style.m_178520_(grade.rgb()));
            } else {
                // The argument array is cloned so that rewriting nested arguments does not change
                // the original component.
                Object[] args = content.m_237523_().clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Component nested) {
                        args[i] = replaceTier(nested, grade);
                    }
                }
                result = Component.m_237110_(content.m_237508_(), args).m_6270_(component.m_7383_());
            }
        } else {
            result = MutableComponent.m_237204_(component.m_214077_()).m_6270_(component.m_7383_());
        }
        for (Component sibling : component.m_7360_()) {
            result.m_7220_(replaceTier(sibling, grade));
        }
        return result;
    }
}
