package com.teldavo.cultivation.cultivation.alchemy;

import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;

/**
 * One place for what a pill does, so the use path, the tooltip and companions (maids, beasts)
 * read the same numbers. Rejuvenation pills heal by tier: low 4, mid 8, high 16 health; supreme
 * and immortal heal to full and add regeneration and absorption.
 */
public final class PillEffectSpecs {
    private PillEffectSpecs() {
    }

    /** Qi restored by a Qi pill; a negative amount means "refill to the maximum". */
    public static int qiAmount(PillItem pill, int baseAmount) {
        return baseAmount;
    }

    /** True for the tiers that heal to full. */
    public static boolean rejuvenationHealFull(RejuvenationPillItem pill, PillTier tier) {
        return tier == PillTier.SUPREME || tier == PillTier.IMMORTAL;
    }

    /** Health restored for a user with {@code maxHealth}; full-heal tiers return the max health. */
    public static float rejuvenationHeal(RejuvenationPillItem pill, PillTier tier, float maxHealth) {
        if (tier == null) return 0.0F;
        if (rejuvenationHealFull(pill, tier)) return Math.max(0.0F, maxHealth);
        return switch (tier) {
            case LOW -> 4.0F;
            case MID -> 8.0F;
            default -> 16.0F;
        };
    }

    public static int regenerationTicks(RejuvenationPillItem pill, PillTier tier) {
        if (tier == PillTier.SUPREME) return 200;
        if (tier == PillTier.IMMORTAL) return 400;
        return 0;
    }

    public static int regenerationAmplifier(RejuvenationPillItem pill, PillTier tier) {
        return tier == PillTier.IMMORTAL ? 2 : 1;
    }

    public static int absorptionTicks(RejuvenationPillItem pill, PillTier tier) {
        if (tier == PillTier.SUPREME) return 1200;
        if (tier == PillTier.IMMORTAL) return 2400;
        return 0;
    }

    public static int absorptionAmplifier(RejuvenationPillItem pill, PillTier tier) {
        return tier == PillTier.IMMORTAL ? 3 : 1;
    }
}
