/*
 * Turns an item's effect multiplier or tier into the numbers used by accessories, accessory sets
 * and the blood blade. Stack-based accessors all go through accessoryStats, which reads a
 * multiplier from ArtifactUpgradeRegistry, multiplies values and durations by it, divides
 * cooldowns by it and packs the result into a validated AccessoryStats. Tier-based methods index
 * per-tier arrays by ItemTier ordinal or ask ArtifactTierScaling; setAccessoryStats and
 * bloodBladeStats throw on a null tier, while stormImbueBonusPercent returns 0.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;

import net.minecraft.world.item.ItemStack;

/** Tier scaling for ordinary equipment numeric parameters. */
public final class EquipmentTierScaling {
    /** Immutable spell parameters for one accessory and tier. */
    public record AccessoryStats(
            double primaryValue,
            int primaryDurationTicks,
            int secondaryDurationTicks,
            int cooldownTicks) {
        /**
         * Zero is allowed in every field and is used for effects with no value or no second
         * duration; negative or non-finite values throw.
         */
        public AccessoryStats {
            if (!Double.isFinite(primaryValue)
                    || primaryValue < 0.0D
                    || primaryDurationTicks < 0
                    || secondaryDurationTicks < 0
                    || cooldownTicks < 0) {
                throw new IllegalArgumentException("invalid accessory stats");
            }
        }
    }

    /** Percentages for an accessory set's passive. */
    public record SetAccessoryStats(double primaryPercent, double secondaryPercent) {
        /**
         * Both percentages must be finite and non-negative.
         */
        public SetAccessoryStats {
            if (!Double.isFinite(primaryPercent)
                    || primaryPercent < 0.0D
                    || !Double.isFinite(secondaryPercent)
                    || secondaryPercent < 0.0D) {
                throw new IllegalArgumentException("invalid set accessory stats");
            }
        }
    }

    /**
     * Per-tier blood blade numbers; the Qi reduction is also capped at 100 percent.
     */
    public record BloodBladeStats(
            int attackDamage,
            int bloodDamageBonusPercent,
            int bloodQiReductionPercent,
            double bloodCapacity) {
        public BloodBladeStats {
            if (attackDamage < 0
                    || bloodDamageBonusPercent < 0
                    || bloodQiReductionPercent < 0
                    || bloodQiReductionPercent > 100
                    || !Double.isFinite(bloodCapacity)
                    || bloodCapacity < 0.0D) {
                throw new IllegalArgumentException("invalid blood blade stats");
            }
        }
    }

    /**
     * Base values at multiplier 1.0: percentages are in percent units, durations in ticks, damage
     * and heal in health points.
     */
    private static final double SPIRIT_RESTORE_PERCENT = 1.0D;
    private static final double BLACK_TORTOISE_REDUCTION_PERCENT = 25.0D;
    private static final float THUNDER_PATTERN_DAMAGE = 4.0F;
    private static final int WATER_BREATHING_TICKS = 300;
    private static final int DOLPHINS_GRACE_TICKS = 100;
    private static final int FIRE_RESISTANCE_TICKS = 120;
    private static final float REJUVENATING_HEAL = 6.0F;
    private static final int REGENERATION_TICKS = 100;
    private static final int WINDSTEP_TICKS = 80;

    /**
     * These arrays hold five entries and are indexed by ItemTier ordinal, so tier ordinals must
     * lie in 0 to 4.
     */
    private static final int[] STORM_IMBUE_BONUS_PERCENT = {3, 4, 5, 6, 8};
    private static final double PEERLESS_DODGE_PERCENT = 15.0D;
    private static final double SPIRIT_SEIZING_CHANCE_BONUS_PERCENT = 10.0D;
    private static final int[] BLOOD_DAMAGE_BONUS_PERCENT = {10, 20, 30, 40, 50};
    // Per-tier Blood Qi cost reduction percent.
    private static final int[] BLOOD_QI_REDUCTION_PERCENT = {10, 20, 30, 40, 50};
    private static final double[] BLOOD_CAPACITY = {20.0D, 100.0D, 1_000.0D, 10_000.0D, 100_000.0D};

    private EquipmentTierScaling() {
    }

    /**
     * A null effect throws, but a null source simply scales at 1.0. At multiplier 2.0,
     * THUNDER_PATTERN deals 8.0 and BLACK_TORTOISE_GUARD gives min(80, 50) = 50 percent.
     */
    public static AccessoryStats accessoryStats(ItemStack source, AccessoryEffect effect) {
        if (effect == null) {
            throw new IllegalArgumentException("accessory effect must not be null");
        }
        double multiplier = artifactEffectMultiplier(source);
        int cooldown = scaledCooldownTicks(effect.cooldownTicks(), multiplier);
        return switch (effect) {
            case SPIRIT_GATHERING -> new AccessoryStats(
                    SPIRIT_RESTORE_PERCENT * multiplier, 0, 0, cooldown);
            // CLEAR_HEART's value is fixed at 1.0 and ignores the multiplier; only its cooldown
            // scales.
            case CLEAR_HEART -> new AccessoryStats(1.0D, 0, 0, cooldown);
            // Capped at 80 percent: multiplier 4.0 would give 100, which becomes 80.
            case BLACK_TORTOISE_GUARD -> new AccessoryStats(
                    Math.min(80.0D, BLACK_TORTOISE_REDUCTION_PERCENT * multiplier), 0, 0, cooldown);
            case THUNDER_PATTERN -> new AccessoryStats(THUNDER_PATTERN_DAMAGE * multiplier, 0, 0, cooldown);
            // At multiplier 1.5, water breathing lasts 450 ticks and dolphin's grace 150 ticks.
            case WATER_WARD -> new AccessoryStats(
                    0.0D, scaledDurationTicks(WATER_BREATHING_TICKS, multiplier),
                    scaledDurationTicks(DOLPHINS_GRACE_TICKS, multiplier), cooldown);
            case FIRE_CLEANSING -> new AccessoryStats(
                    0.0D, scaledDurationTicks(FIRE_RESISTANCE_TICKS, multiplier), 0, cooldown);
            case REJUVENATING_WOOD -> new AccessoryStats(
                    REJUVENATING_HEAL * multiplier,
                    scaledDurationTicks(REGENERATION_TICKS, multiplier), 0, cooldown);
            case WINDSTEP -> new AccessoryStats(
                    0.0D, scaledDurationTicks(WINDSTEP_TICKS, multiplier), 0, cooldown);
        };
    }

    public static int accessoryCooldownTicks(ItemStack source, AccessoryEffect effect) {
        return accessoryStats(source, effect).cooldownTicks();
    }

    /**
     * Rounds the percent of maximum Qi but returns at least 1 for any positive maximum: at percent
     * 1.0, a maximum of 250 gives round(2.5) = 3, and 40 gives round(0.4) = 0, raised to 1.
     */
    public static long spiritRestorationAmount(long maximumQi, ItemStack source) {
        if (maximumQi <= 0L) {
            return 0L;
        }
        double percent = accessoryStats(source, AccessoryEffect.SPIRIT_GATHERING).primaryValue();
        return Math.max(1L, Math.round(maximumQi * percent / 100.0D));
    }

    /**
     * Converts percent to a fraction, e.g. 25 becomes 0.25.
     */
    public static float blackTortoiseReductionFraction(ItemStack source) {
        return (float) (accessoryStats(source, AccessoryEffect.BLACK_TORTOISE_GUARD)
                .primaryValue() / 100.0D);
    }

    public static float thunderPatternDamage(ItemStack source) {
        return (float) accessoryStats(source, AccessoryEffect.THUNDER_PATTERN).primaryValue();
    }

    /**
     * Returns 0 for a null tier instead of throwing.
     */
    public static int stormImbueBonusPercent(ItemTier tier) {
        if (tier == null) {
            return 0;
        }
        return STORM_IMBUE_BONUS_PERCENT[tier.ordinal()];
    }

    public static int fireResistanceTicks(ItemStack source) {
        return accessoryStats(source, AccessoryEffect.FIRE_CLEANSING).primaryDurationTicks();
    }

    public static int windstepTicks(ItemStack source) {
        return accessoryStats(source, AccessoryEffect.WINDSTEP).primaryDurationTicks();
    }

    public static int waterBreathingTicks(ItemStack source) {
        return accessoryStats(source, AccessoryEffect.WATER_WARD).primaryDurationTicks();
    }

    public static int dolphinsGraceTicks(ItemStack source) {
        return accessoryStats(source, AccessoryEffect.WATER_WARD).secondaryDurationTicks();
    }

    public static float rejuvenatingHeal(ItemStack source) {
        return (float) accessoryStats(source, AccessoryEffect.REJUVENATING_WOOD).primaryValue();
    }

    public static int regenerationTicks(ItemStack source) {
        return accessoryStats(source, AccessoryEffect.REJUVENATING_WOOD).primaryDurationTicks();
    }

    /**
     * The multiplier is measured relative to LOW. Only PEERLESS and SPIRIT_SEIZING are accepted;
     * other sets throw, and a null set fails in the switch. SPIRIT_SEIZING's second value is the
     * multiplier as a percent, e.g. 1.5 gives 150.
     */
    public static SetAccessoryStats setAccessoryStats(ItemTier tier, EquipmentSet set) {
        double multiplier = ArtifactTierScaling.effectMultiplier(requireTier(tier), ItemTier.LOW);
        return switch (set) {
            case PEERLESS -> new SetAccessoryStats(peerlessDodgePercent(multiplier), 0.0D);
            case SPIRIT_SEIZING -> new SetAccessoryStats(
                    SPIRIT_SEIZING_CHANCE_BONUS_PERCENT, multiplier * 100.0D);
            default -> throw new IllegalArgumentException("not an accessory set: " + set);
        };
    }

    /**
     * Invalid multipliers count as 1.0 (15 percent), and the result is capped at 60: multiplier
     * 5.0 would give 75, which becomes 60.
     */
    public static double peerlessDodgePercent(double tierMultiplier) {
        double safeMultiplier = Double.isFinite(tierMultiplier) && tierMultiplier > 0.0D
                ? tierMultiplier
                : 1.0D;
        return Math.min(60.0D, PEERLESS_DODGE_PERCENT * safeMultiplier);
    }

    /**
     * A 10 percent bonus gives a factor of 1.1.
     */
    public static double spiritSeizingChanceMultiplier() {
        return 1.0D + SPIRIT_SEIZING_CHANCE_BONUS_PERCENT / 100.0D;
    }

    /**
     * requireTier runs before matureAttack, so a null tier throws IllegalArgumentException before
     * any scaling call.
     */
    public static BloodBladeStats bloodBladeStats(ItemTier tier) {
        int index = requireTier(tier).ordinal();
        return new BloodBladeStats(
                ArtifactTierScaling.matureAttack(tier),
                BLOOD_DAMAGE_BONUS_PERCENT[index],
                BLOOD_QI_REDUCTION_PERCENT[index],
                BLOOD_CAPACITY[index]);
    }

    /**
     * Null sources, stacks for which m_41619_ is true, and non-finite or non-positive registry
     * values all give 1.0, which also keeps scaledCooldownTicks from dividing by zero.
     */
    private static double artifactEffectMultiplier(ItemStack source) {
        if (source == null || source.m_41619_()) {
            return 1.0D;
        }
        double multiplier = ArtifactUpgradeRegistry.effectMultiplier(source.m_41720_());
        return Double.isFinite(multiplier) && multiplier > 0.0D ? multiplier : 1.0D;
    }

    /**
     * Cooldowns shrink as the multiplier grows: base 200 at multiplier 2.0 gives 100. Any positive
     * base stays at least 1 tick, and non-positive bases give 0.
     */
    private static int scaledCooldownTicks(int baseTicks, double multiplier) {
        if (baseTicks <= 0) {
            return Math.max(0, baseTicks);
        }
        return Math.max(1, (int) Math.round(baseTicks / multiplier));
    }

    /**
     * Durations grow with the multiplier: base 100 at 1.25 gives 125, with the same floor of 1
     * tick and the same 0 for non-positive bases.
     */
    private static int scaledDurationTicks(int baseTicks, double multiplier) {
        if (baseTicks <= 0) {
            return Math.max(0, baseTicks);
        }
        return Math.max(1, (int) Math.round(baseTicks * multiplier));
    }

    /**
     * Turns a null tier into an IllegalArgumentException with a clear message.
     */
    private static ItemTier requireTier(ItemTier tier) {
        if (tier == null) {
            throw new IllegalArgumentException("equipment tier must not be null");
        }
        return tier;
    }
}
