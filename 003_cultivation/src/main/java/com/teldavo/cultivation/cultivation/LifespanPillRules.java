package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;

import org.jetbrains.annotations.Nullable;

/**
 * Pure lifespan-pill rules.
 */
public final class LifespanPillRules {

    public static final int USE_TICKS = 32;
    /**
     * Youth pills never reduce the displayed bone age below this floor.
     */
    public static final int YOUTH_FLOOR_BONE_AGE = 17;

    private LifespanPillRules() {}

    /** Why a lifespan pill cannot currently be consumed by the player. */
    public enum Refusal { NO_IDENTITY, SOUL_STATE, TOLERANCE_FULL, TOO_YOUNG }

    // Years per tier, indexed by PillTier ordinal from Low to Immortal. An Immortal youth pill
    // resets the bone age to the floor instead of subtracting years.
    private static final int[] LONGEVITY_YEARS = {1, 10, 100, 1_000, 10_000};
    /**
     * Both tables need one entry per PillTier, in ordinal order, or the lookups index out of
     * bounds. The Immortal youth entry is 0 because resetsToFloor handles that tier.
     */
    private static final int[] YOUTH_YEARS = {1, 10, 100, 1_000, 0};

    public static int longevityYears(@Nullable PillTier tier) {
        return tier == null ? 0 : LONGEVITY_YEARS[tier.ordinal()];
    }

    public static int youthYears(@Nullable PillTier tier) {
        return tier == null ? 0 : YOUTH_YEARS[tier.ordinal()];
    }

    public static boolean resetsToFloor(@Nullable PillTier tier) {
        return tier == PillTier.IMMORTAL;
    }

    /**
     * Sums the bonus years of the longevity pill doses over all tiers, saturating at
     * Integer.MAX_VALUE.
     */
    public static int longevityBonusYears(@Nullable CultivationData data) {
        if (data == null) return 0;
        long total = 0;
        for (PillTier tier : PillTier.values()) {
            // Negative dose counts count as zero. The sum is kept in a long so that large doses of
            // 10,000-year pills cannot overflow before the clamp.
            total += (long) Math.max(0, data.getLongevityPillDoses(tier)) * longevityYears(tier);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Youth pills reduce the bone age by the tier's years, never below the floor; Immortal pills
     * reset it to the floor.
     */
    public static double rejuvenatedBoneAge(double boneAge, @Nullable PillTier tier) {
        if (tier == null) return boneAge;
        // The floor is returned even when the bone age is already below it. youthRefusal blocks
        // use at or below the floor.
        if (resetsToFloor(tier)) return YOUTH_FLOOR_BONE_AGE;
        // Example: a bone age of 50 with a 100-year pill gives 17, not -50.
        return Math.max(YOUTH_FLOOR_BONE_AGE, boneAge - youthYears(tier));
    }

    /** Shared preconditions before the longevity/youth specific checks. */
    @Nullable
    public static Refusal baseRefusal(@Nullable CultivationData data) {
        if (data == null || !data.hasChosenIdentity()) return Refusal.NO_IDENTITY;
        if (data.isSoulState()) return Refusal.SOUL_STATE;
        return null;
    }

    @Nullable
    public static Refusal longevityRefusal(@Nullable CultivationData data, @Nullable PillTier tier) {
        Refusal base = baseRefusal(data);
        if (base != null) return base;
        // A null base refusal guarantees that data is non-null here.
        return data.canApplyLongevityPill(tier) ? null : Refusal.TOLERANCE_FULL;
    }

    @Nullable
    public static Refusal youthRefusal(@Nullable CultivationData data) {
        Refusal base = baseRefusal(data);
        if (base != null) return base;
        // This check is strict: a bone age of exactly 17 is refused as TOO_YOUNG.
        return LifespanHelper.displayBoneAge(data) > YOUTH_FLOOR_BONE_AGE
                ? null : Refusal.TOO_YOUNG;
    }
}
