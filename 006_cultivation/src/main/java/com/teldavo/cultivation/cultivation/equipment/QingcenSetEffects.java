/*
 * Computes Qingcen armor-set percentages and uses them to soften two kinds of damage and to top up
 * low health. percent reads a base from ALL by threshold and tier ordinal, scales it by refinement
 * and clamps it to CAPS. value returns that figure only while the set is worn with at least that
 * many pieces. incoming picks the 1-piece or 3-piece value by damage tag, and tendWounds spends
 * the 4-piece value as a share of max health.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Qingcen set numerical rules. */
public final class QingcenSetEffects {

    private static final double[][] ALL = {
            {10, 14, 18, 22, 26}, {4, 6, 8, 10, 12}, {5, 7, 9, 12, 15}, {0.40, 0.55, 0.70, 0.85, 1.00}};
    /**
     * The last cap bounds the healing row, so one tendWounds call restores at most 2.5% of max
     * health.
     */
    private static final double[] CAPS = {55, 30, 35, 2.5};

    private QingcenSetEffects() { }

    public static double percent(ItemTier tier, int threshold, double refinement) {
        if (tier == null || threshold < 1 || threshold > ALL.length) return 0;
        return Math.min(CAPS[threshold - 1], ALL[threshold - 1][tier.ordinal()] * refinement);
    }

    static double value(LivingEntity wearer, int threshold) {
        if (!EquipmentSetService.wearsArmorFrom(wearer, EquipmentSet.QINGCEN)) return 0;
        var data = EquipmentSetService.setLoadout(wearer, EquipmentSet.QINGCEN);
        return data.pieceCount() >= threshold
                ? percent(data.lowestTier(), threshold, data.refinementPower()) : 0;
    }

    static float incoming(LivingEntity wearer,
                          DamageSource source,
                          float amount) {
        // Tags are checked in order and only the first match applies, so a source with both later
        // tags gets only the 1-piece cut.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            return amount * (float) (1 - value(wearer, 1) / 100);
        }
        // This is the tag RelicAccessoryRules routes to PROJECTILE_GUARD; with fewer than three
        // pieces, value returns 0 and the amount is unchanged.
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            return amount * (float) (1 - value(wearer, 3) / 100);
        }
        return amount;
    }

    /** Heals a wounded wearer toward half of max health, never above it. */
    static void tendWounds(LivingEntity wearer) {
        // Positive only while health is below half of max, and the m_6084_ check must also pass.
        float missing = wearer.m_21233_() * 0.5F - wearer.m_21223_();
        if (missing <= 0 || !wearer.m_6084_()) return;
        // Example: max health 40 and a 4-piece value of 1.0 give at most 0.4 health per call.
        float heal = (float) (wearer.m_21233_() * value(wearer, 4) / 100);
        if (heal <= 0) return;
        wearer.m_5634_(Math.min(missing, heal));
        float official = wearer.m_21233_() * 0.5F;
        // Clamps back to half of max in case the heal call added more than requested.
        if (wearer.m_21223_() > official) wearer.m_21153_(official);
    }
}
