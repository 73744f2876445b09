/*
 * Builds the origin-assignment chat message: the race name, spirit root name, bloodline and
 * aptitude are joined into one component, which is then wrapped in the origin-applied translation.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Builds the origin-assignment summary message. */
public final class OriginSummary {
    private OriginSummary() {}

    /** Joins the non-blank race, spirit root, bloodline and aptitude parts with the localized separator. */
    public static Component message(Race race, SpiritRoot spiritRoot,
                                    Component bloodline, Component aptitude) {
        Component raceName = race == null ? null : Component.m_237115_(race.translationKey());
        // A spirit root of NONE counts as no spirit root and is left out of the summary.
        Component spiritRootName = spiritRoot == null || spiritRoot == SpiritRoot.NONE ? null :
            Component.m_237115_(spiritRoot.translationKey());
        MutableComponent details = Component.m_237119_();
        boolean first = true;
        for (Component part : new Component[]{raceName, spiritRootName, bloodline, aptitude}) {
            if (part == null || part.getString().isBlank()) continue;
            // The separator goes only between parts that are kept, so race and aptitude alone read
            // as race, separator, aptitude, with no leading separator.
            if (!first) details.m_7220_(Component.m_237115_(
                "progression.teldavo_cultivation.origin_applied.separator"));
            details.m_7220_(part);
            first = false;
        }
        return Component.m_237110_("progression.teldavo_cultivation.origin_applied", new Object[]{details});
    }
}
