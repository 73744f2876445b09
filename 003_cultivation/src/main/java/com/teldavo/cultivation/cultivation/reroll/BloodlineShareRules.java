/*
 * Turns a bloodline share, a fraction from 0 to 1, into whole percents and applies race rules to
 * it. toPercent rounds and clamps every share before it is compared, stored or shown, so results
 * always land on multiples of 0.01. afterEssence builds on normalize and adds a gain for each
 * essence tier.
 */
package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.Race;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class BloodlineShareRules {
    public static final double HALF_DEMON_FLOOR = 0.5D;
    public static final double FULL = 1.0D;

    public static final int FLOOR_PERCENT = 50;
    public static final int FULL_PERCENT = 100;
    /**
     * Gain in percent, indexed by BloodEssenceRules.rank, so a rank outside 0..2 would throw.
     */
    private static final int[] ESSENCE_GAIN_PERCENT = {1, 5, 25};

    private BloodlineShareRules() {}

    /**
     * NaN or an infinite share gives 0. Otherwise the share is rounded half up and clamped, so
     * 0.374 gives 37, 0.375 gives 38 and 1.7 gives 100.
     */
    public static int toPercent(double share) {
        if (!Double.isFinite(share)) {
            return 0;
        }
        long rounded = Math.round(share * 100.0D);
        return (int) Math.max(0L, Math.min(100L, rounded));
    }

    /**
     * Races without a beast bloodline get 0 and demons always get 1.0. Every other bloodline race
     * is clamped to 50..100 percent, so a stored 0.2 becomes 0.5.
     */
    public static double normalize(@Nullable Race race, double stored) {
        if (race == null || !race.hasBeastBloodline()) {
            return 0.0D;
        }
        if (race == Race.DEMON) {
            return FULL;
        }
        if (!Double.isFinite(stored)) {
            return HALF_DEMON_FLOOR;
        }
        int percent = Math.max(FLOOR_PERCENT, Math.min(FULL_PERCENT, toPercent(stored)));
        return percent / 100.0D;
    }

    public static int essenceGainPercent(@Nullable ItemTier essenceTier) {
        if (essenceTier == null) {
            return 0;
        }
        return ESSENCE_GAIN_PERCENT[BloodEssenceRules.rank(essenceTier)];
    }

    public static double afterEssence(@Nullable Race race, double current, @Nullable ItemTier essenceTier) {
        double normalized = normalize(race, current);
        if (race != Race.HALF_DEMON) {
            return normalized;
        }
        // Only half-demons gain. A share of 0.5 plus a rank-1 essence gives 50 + 5 = 55, so 0.55.
        // A share of 0.98 plus 25 is capped at 100. A null tier adds nothing.
        int next = Math.min(FULL_PERCENT, toPercent(normalized) + essenceGainPercent(essenceTier));
        return next / 100.0D;
    }

    /**
     * Compares the rounded percent, so 0.996 already counts as full.
     */
    public static boolean isFull(double share) {
        return toPercent(share) >= FULL_PERCENT;
    }

    public static Component percentText(double share) {
        return Component.m_237113_(toPercent(share) + "%");
    }

    public static Component bloodlineValue(Component bloodlineName, double share) {
        return Component.m_237110_("screen.teldavo_cultivation.attr.id.bloodline_value",
                bloodlineName, percentText(share));
    }
}
