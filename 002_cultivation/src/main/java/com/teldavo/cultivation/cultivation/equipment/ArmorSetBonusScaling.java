/*
 * Turns an armor set's worn piece count and item tier into the numbers its set bonus applies. The
 * set methods, such as origin, lihuo or xuesha, first reduce the piece count to an active
 * threshold of 2, 3 or 4. Below two pieces they return an all-zero or inactive record. Otherwise
 * they scale fixed base values by the tier multiplier and unlock more fields at three and four
 * pieces. Durations become game ticks at 20 per second. Cooldowns are divided by the multiplier,
 * so higher tiers shorten them. resolvedTier supplies the tier from the owner's set loadout, and
 * the nested records carry the results to callers.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;

public final class ArmorSetBonusScaling {
    /**
     * Pieces below this count give no bonus; activeThreshold returns 0 for them, including zero or
     * negative counts.
     */
    public static final int FIRST_ACTIVE_PIECES = 2;
    public static final int MAXIMUM_ARMOR_PIECES = 4;
    public static final int ALIGNMENT_CAP = 500;

    /**
     * Indexed by ItemTier ordinal, so it needs one entry per ItemTier constant in declaration
     * order; an ordinal past the last entry throws ArrayIndexOutOfBoundsException.
     */
    private static final double[] TIER_MULTIPLIERS = {0.75, 1.00, 1.25, 1.50, 2.00};
    /**
     * Indexed by thresholdIndex: entry 0 for two pieces, 1 for three and 2 for four.
     */
    private static final double[] ORIGIN_RECOVERY_PERCENT = {2.0, 3.0, 3.0};

    private static final double[] FOUR_SYMBOLS_CRITICAL_PERCENT = {15.0, 15.0, 15.0};

    private static final double LIHUO_FIRE_COST_PERCENT = 10.0;
    private static final double LIHUO_FIRE_PERCENT = 10.0;
    private static final double LIHUO_IGNITE_SECONDS = 2.0;
    private static final double LIHUO_IGNITE_LONG_SECONDS = 4.0;
    private static final double LIHUO_FIRE_RESIST_PERCENT = 40.0;

    private static final double TAIXUAN_SPELL_PERCENT = 5.0;
    private static final double TAIXUAN_SPELL_COST_PERCENT = 10.0;
    private static final double TAIXUAN_QI_VAMP_PERCENT = 8.0;

    private static final double CANGMING_FIRE_PERCENT = 15.0;
    private static final double CANGMING_PROJECTILE_PERCENT = 10.0;
    private static final double CANGMING_SLOW_SECONDS = 2.0;
    private static final double CANGMING_HEALTH_REGEN_PERCENT = 1.5;

    private static final double SHIHUN_LIFE_STEAL_PERCENT = 3.0;
    private static final double SHIHUN_KILL_RESTORE_PERCENT = 10.0;
    private static final double SHIHUN_EXECUTE_PERCENT = 12.0;
    private static final double SHIHUN_EXECUTE_THRESHOLD_PERCENT = 40.0;

    private static final double TAISU_SPELL_REDUCTION_PERCENT = 10.0;
    private static final double TAISU_HEALING_BONUS_PERCENT = 25.0;

    private static final double XUESHA_DAMAGE_PERCENT = 8.0;
    private static final double XUESHA_HEALTH_THRESHOLD_PERCENT = 50.0;
    private static final double XUESHA_EVIL_REDUCTION_PERCENT = 10.0;
    private static final double XUESHA_EVIL_DAMAGE_PERCENT = 12.0;

    private static final double MAOSHAN_QI_REGEN_PERCENT = 1.0;
    private static final double MAOSHAN_LIGHTNING_COST_PERCENT = 15.0;
    private static final double MAOSHAN_LIGHTNING_PERCENT = 15.0;
    private static final double MAOSHAN_MONSTER_PERCENT = 8.0;

    /**
     * Sets accepted by supports; any set not listed here reports false.
     */
    private static final EnumSet<EquipmentSet> ARMOR_SETS = EnumSet.of(
            EquipmentSet.ORIGIN_RETURNING,
            EquipmentSet.FOUR_SYMBOLS,
            EquipmentSet.LIHUO,
            EquipmentSet.TAIXUAN,
            EquipmentSet.CANGMING,
            EquipmentSet.SHIHUN,
            EquipmentSet.TAISU,
            EquipmentSet.XUESHA,
            EquipmentSet.MAOSHAN);

    private ArmorSetBonusScaling() {}

    public static boolean supports(EquipmentSet setType) {
        return setType != null && ARMOR_SETS.contains(setType);
    }

    /**
     * Returns 0 when inactive, otherwise the count clamped to 4; for example 1 gives 0, 3 gives 3
     * and 7 gives 4.
     */
    public static int activeThreshold(int pieces) {
        if (pieces < FIRST_ACTIVE_PIECES) return 0;
        return Math.min(4, pieces);
    }

    public static double tierMultiplier(ItemTier tier) {
        // A null tier is scored as LOW rather than failing.
        ItemTier safeTier = tier == null ? ItemTier.LOW : tier;
        return TIER_MULTIPLIERS[safeTier.ordinal()];
    }

    public static ItemTier resolvedTier(LivingEntity owner, EquipmentSet setType) {
        // Uses lowestTier of the loadout from EquipmentSetService and falls back to LOW when that
        // is null.
        ItemTier tier = EquipmentSetService.setLoadout(owner, setType).lowestTier();
        return tier == null ? ItemTier.LOW : tier;
    }

    /**
     * Recovery applies from two pieces, decay purging from three, and the ward fields only at
     * four; with multiplier 1.25 and four pieces the result is 3.75 recovery, purge on, 37.5 ward
     * restore and round(60*20/1.25) = 960 cooldown ticks.
     */
    public static OriginStats origin(ItemTier tier, int pieces) {
        int index = thresholdIndex(pieces);
        if (index < 0) return new OriginStats(0, false, 0, 0);
        double multiplier = tierMultiplier(tier);
        return new OriginStats(scaled(ORIGIN_RECOVERY_PERCENT[index], multiplier),
                index >= 1,
                index >= 2 ? scaled(30.0, multiplier) : 0,
                index >= 2 ? inverseScaledTicks(60.0, multiplier) : 0);
    }

    /**
     * Critical damage is a flat 150.0 whenever the set is active, while INACTIVE uses 100.0 there;
     * at multiplier 1.0 and three pieces the guard is 100 ticks and the lethal cooldown 6000
     * ticks, and a 2.0 multiplier halves that cooldown to 3000.
     */
    public static FourSymbolsStats fourSymbols(ItemTier tier, int pieces) {
        int index = thresholdIndex(pieces);
        if (index < 0) return FourSymbolsStats.INACTIVE;
        double multiplier = tierMultiplier(tier);
        return new FourSymbolsStats(
                scaled(FOUR_SYMBOLS_CRITICAL_PERCENT[index], multiplier), 150.0,
                index >= 1 ? scaledTicks(5.0, multiplier) : 0,
                index >= 1 ? inverseScaledTicks(300.0, multiplier) : 0,
                index >= 2 ? scaled(6.0, multiplier) : 0,
                index >= 2 ? scaled(0.35, multiplier) : 0,
                index >= 2 ? scaledTicks(2.5, multiplier) : 0,
                index >= 2 ? scaledTicks(5.0, multiplier) : 0,
                index >= 2 ? scaledTicks(4.0, multiplier) : 0);
    }

    /** Realm-scaled secondary damage of the full four-piece Four Symbols set. */
    public static float fourSymbolsSecondaryDamage(LivingEntity owner, ItemTier tier) {
        // Always reads the four-piece figure whatever is worn, so at multiplier 0.75 the flat
        // input is 6.0*0.75 = 4.5 before realm scaling.
        return SpellBalanceTable.realmScaledFlatDamage(
                owner, (float) fourSymbols(tier, MAXIMUM_ARMOR_PIECES).secondaryDamage());
    }

    /**
     * Ignite time switches from 2 s to 4 s at four pieces, for example 80 ticks at multiplier 1.0;
     * fire resistance is capped at 75, so multiplier 2.0 gives 75 rather than 80.
     */
    public static LihuoStats lihuo(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new LihuoStats(0, 0, 0, 0);
        double multiplier = tierMultiplier(tier);
        return new LihuoStats(scaled(LIHUO_FIRE_COST_PERCENT, multiplier),
                threshold >= 3 ? scaled(LIHUO_FIRE_PERCENT, multiplier) : 0,
                threshold >= 3 ? scaledTicks(threshold >= 4 ? LIHUO_IGNITE_LONG_SECONDS : LIHUO_IGNITE_SECONDS, multiplier) : 0,
                threshold >= 4 ? Math.min(75.0, scaled(LIHUO_FIRE_RESIST_PERCENT, multiplier)) : 0);
    }

    public static TaixuanStats taixuan(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new TaixuanStats(0, 0, 0);
        double multiplier = tierMultiplier(tier);
        return new TaixuanStats(scaled(TAIXUAN_SPELL_PERCENT, multiplier),
                threshold >= 3 ? scaled(TAIXUAN_SPELL_COST_PERCENT, multiplier) : 0,
                threshold >= 4 ? scaled(TAIXUAN_QI_VAMP_PERCENT, multiplier) : 0);
    }

    public static CangmingStats cangming(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new CangmingStats(0, 0, 0, 0, false);
        double multiplier = tierMultiplier(tier);
        return new CangmingStats(scaled(CANGMING_FIRE_PERCENT, multiplier),
                threshold >= 3 ? scaled(CANGMING_PROJECTILE_PERCENT, multiplier) : 0,
                threshold >= 3 ? scaledTicks(CANGMING_SLOW_SECONDS, multiplier) : 0,
                threshold >= 4 ? scaled(CANGMING_HEALTH_REGEN_PERCENT, multiplier) : 0,
                threshold >= 4);
    }

    /**
     * The execute health threshold stays at a fixed 40 while the set is active, even at two or
     * three pieces when the execute damage itself is 0.
     */
    public static ShihunStats shihun(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new ShihunStats(0, 0, 0, 0);
        double multiplier = tierMultiplier(tier);
        return new ShihunStats(scaled(SHIHUN_LIFE_STEAL_PERCENT, multiplier),
                threshold >= 3 ? scaled(SHIHUN_KILL_RESTORE_PERCENT, multiplier) : 0,
                threshold >= 4 ? scaled(SHIHUN_EXECUTE_PERCENT, multiplier) : 0,
                SHIHUN_EXECUTE_THRESHOLD_PERCENT);
    }

    public static TaisuStats taisu(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new TaisuStats(0, false, 0);
        double multiplier = tierMultiplier(tier);
        return new TaisuStats(scaled(TAISU_SPELL_REDUCTION_PERCENT, multiplier), threshold >= 3,
                threshold >= 4 ? scaled(TAISU_HEALING_BONUS_PERCENT, multiplier) : 0);
    }

    /**
     * Only negative morality counts: evil is -morality clamped to 0..500, so at multiplier 1.0,
     * four pieces and morality -250 the reduction is 10*250/500 = 5 and the evil damage is
     * 12*250/500 = 6. The caller's morality is echoed even in the inactive record.
     */
    public static XueshaStats xuesha(ItemTier tier, int pieces, int morality) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new XueshaStats(0, 0, 0, 0, morality);
        double multiplier = tierMultiplier(tier);
        int evil = Math.min(ALIGNMENT_CAP, Math.max(0, -morality));
        return new XueshaStats(scaled(XUESHA_DAMAGE_PERCENT, multiplier),
                XUESHA_HEALTH_THRESHOLD_PERCENT,
                threshold >= 3 ? scaled(XUESHA_EVIL_REDUCTION_PERCENT, multiplier) * evil / ALIGNMENT_CAP : 0,
                threshold >= 4 ? scaled(XUESHA_EVIL_DAMAGE_PERCENT, multiplier) * evil / ALIGNMENT_CAP : 0,
                morality);
    }

    public static MaoshanStats maoshan(ItemTier tier, int pieces) {
        int threshold = activeThreshold(pieces);
        if (threshold == 0) return new MaoshanStats(0, 0, 0, 0);
        double multiplier = tierMultiplier(tier);
        return new MaoshanStats(scaled(MAOSHAN_QI_REGEN_PERCENT, multiplier),
                threshold >= 3 ? scaled(MAOSHAN_LIGHTNING_COST_PERCENT, multiplier) : 0,
                threshold >= 4 ? scaled(MAOSHAN_LIGHTNING_PERCENT, multiplier) : 0,
                threshold >= 4 ? scaled(MAOSHAN_MONSTER_PERCENT, multiplier) : 0);
    }

    /**
     * Maps thresholds 2, 3 and 4 to array indexes 0, 1 and 2, and inactive counts to -1, which
     * callers must check before indexing.
     */
    private static int thresholdIndex(int pieces) {
        int threshold = activeThreshold(pieces);
        return threshold == 0 ? -1 : threshold - FIRST_ACTIVE_PIECES;
    }

    /**
     * Clamps to zero so a product can never yield a negative percent.
     */
    private static double scaled(double base, double multiplier) { return Math.max(0, base * multiplier); }

    private static int scaledTicks(double seconds, double multiplier) {
        // Rounds seconds*20*multiplier and never returns less than one tick for a positive
        // duration; for example 2.5 s at 0.75 gives 38 ticks.
        return seconds <= 0 ? 0 : Math.max(1, (int) Math.round(seconds * 20.0 * multiplier));
    }

    private static int inverseScaledTicks(double seconds, double multiplier) {
        // Divides by the multiplier, so with multiplier 2.0, 60 s becomes 600 ticks instead of
        // 1200; the result stays at least one tick.
        return seconds <= 0 ? 0 : Math.max(1, (int) Math.round(seconds * 20.0 / multiplier));
    }

    public record OriginStats(
            double recoveryPercent,
            boolean purgesDecay,
            double wardRestorePercent,
            int wardCooldownTicks) {}

    public record FourSymbolsStats(
            double criticalChancePercent,
            double criticalDamagePercent,
            int guardTicks,
            int lethalCooldownTicks,
            double secondaryDamage,
            double knockbackStrength,
            int slowTicks,
            int bleedTicks,
            int burnTicks) {
        private static final FourSymbolsStats INACTIVE =
                new FourSymbolsStats(0, 100.0, 0, 0, 0, 0, 0, 0, 0);
    }

    public record LihuoStats(
            double fireCostPercent,
            double fireDamagePercent,
            int igniteTicks,
            double fireResistPercent) {}

    public record TaixuanStats(double spellDamagePercent, double spellCostPercent, double qiVampPercent) {}

    public record CangmingStats(
            double fireReductionPercent,
            double projectileReductionPercent,
            int attackerSlowTicks,
            double healthRegenPercent,
            boolean waterBreathing) {}

    public record ShihunStats(
            double lifeStealPercent,
            double killRestorePercent,
            double executeDamagePercent,
            double executeThresholdPercent) {}

    public record TaisuStats(
            double spellReductionPercent,
            boolean cleansesHarmfulEffect,
            double healingBonusPercent) {}

    public record XueshaStats(
            double damagePercent,
            double healthThresholdPercent,
            double evilReductionPercent,
            double evilDamagePercent,
            int morality) {}

    public record MaoshanStats(
            double qiRegenPercent,
            double lightningCostPercent,
            double lightningPercent,
            double monsterPercent) {
        /**
         * Adds the applicable percents and turns them into a damage factor; at multiplier 1.0 with
         * four pieces, a lightning source against a monster gives 1 + (15 + 8) / 100 = 1.23.
         */
        public double multiplier(boolean lightningSource, boolean monsterTarget) {
            double percent = 0;
            if (lightningSource) percent += lightningPercent;
            if (monsterTarget) percent += monsterPercent;
            return 1.0 + percent / 100.0;
        }
    }
}
