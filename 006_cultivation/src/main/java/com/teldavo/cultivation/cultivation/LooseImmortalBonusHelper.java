/*
 * Holds the rules for loose immortals: when a tribulation death choice may be offered, when the
 * next tribulation is scheduled, and how the tribulation count, clamped to 0..81, turns into
 * combat and cultivation bonuses. Per-level values come from LooseImmortalCurve. The Player
 * overloads look up CultivationData through the capability and fall back to level 0. The
 * RewardBetween methods turn cumulative totals into the increment gained between two counts.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.entity.player.Player;

public final class LooseImmortalBonusHelper {
    public static final int BASE_TABLE_MAX_LEVEL = 9;
    public static final int MAX_TRIBULATIONS = 81;
    public static final int INTERVAL_YEARS = 500;
    public static final int WARNING_TICKS = 200;
    public static final int WAVES_PER_TRIBULATION = 9;
    public static final int BOLTS_PER_WAVE = 9;
    public static final int STRIKE_DAMAGE = 500;
    /**
     * Equals INTERVAL_YEARS times 24,000; nextTribulationTick adds it to the current tick.
     */
    public static final long INTERVAL_TICKS = 12_000_000L;
    private LooseImmortalBonusHelper() {
    }

    public static boolean canOfferDeathChoice(CultivationData data, boolean diesFromTribulationDamage) {
        // All three conditions must hold: the realm is TRIBULATION_TRANSCENDENCE, a tribulation is
        // running, and the damage is lethal. Null data never qualifies.
        return data != null && data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
            && data.isInTribulation() && diesFromTribulationDamage;
    }

    public static long nextTribulationTick(long now) {
        // Negative times are treated as 0, so now = -5 schedules the next tribulation at
        // 12,000,000.
        return Math.max(0L, now) + INTERVAL_TICKS;
    }

    /** Pulls a missing or too distant schedule back to at most one interval from now. */
    public static boolean normalizeNextTribulationTick(CultivationData data, long now) {
        // Data that is not a loose immortal, has reached 81 tribulations, or is in the middle of a
        // tribulation is left alone, and the method reports false.
        if (data == null || !data.isLooseImmortal()
            || data.getLooseImmortalTribulations() >= MAX_TRIBULATIONS || data.isInTribulation()) return false;
        long lastEligible = nextTribulationTick(now);
        // A schedule between 0 and now plus one interval is kept. With now = 1,000, a stored -1 or
        // 50,000,000 is replaced by 12,001,000 and the method returns true.
        if (data.getNextLooseImmortalTribulationTick() >= 0L
            && data.getNextLooseImmortalTribulationTick() <= lastEligible) return false;
        data.setNextLooseImmortalTribulationTick(lastEligible);
        return true;
    }

    public static boolean isLooseImmortal(CultivationData data) {
        // Requires both the realm and at least one completed tribulation, unlike
        // data.isLooseImmortal used above.
        return data != null && data.getRealm() == Realm.LOOSE_IMMORTAL && data.getLooseImmortalTribulations() > 0;
    }

    public static int level(CultivationData data) {
        return data == null ? 0 : clampLevel(data.getLooseImmortalTribulations());
    }

    public static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_TRIBULATIONS, level));
    }

    public static int wavesForCurrentLevel(int level) {
        int clamped = clampLevel(level);
        // Only levels 1 to 80 get a full set of waves. At 0 and at the cap of 81 there are no
        // waves, and the bolt count below falls back to 1.
        return clamped >= 1 && clamped < MAX_TRIBULATIONS ? WAVES_PER_TRIBULATION : 0;
    }

    public static int boltsPerWaveForCurrentLevel(int level) {
        int clamped = clampLevel(level);
        return clamped >= 1 && clamped < MAX_TRIBULATIONS ? BOLTS_PER_WAVE : 1;
    }

    public static int strikeDamageForCurrentLevel(int level) {
        int clamped = clampLevel(level);
        // STRIKE_DAMAGE is scaled by the curve only for levels 1 to 80; outside that range strikes
        // do no damage.
        return clamped <= 0 || clamped >= MAX_TRIBULATIONS ? 0
            : LooseImmortalCurve.strikeDamage(clamped, STRIKE_DAMAGE);
    }

    public static int bodyDefenseBonus(Player player) {
        return bodyDefenseBonus(dataOf(player));
    }

    public static int bodyDefenseBonus(CultivationData data) {
        return bodyDefenseBonusForLevel(level(data));
    }

    public static int bodyDefenseBonusForLevel(int level) {
        int clamped = clampLevel(level);
        // Like the other ForLevel bonuses, this clamps first and returns the neutral value at
        // level 0 or below, so any level above 81 behaves as 81.
        return clamped <= 0 ? 0 : LooseImmortalCurve.defense(clamped);
    }

    public static int cultivationEfficiencyBonus(Player player) {
        return cultivationEfficiencyBonusForLevel(level(dataOf(player)));
    }

    public static int cultivationEfficiencyBonusForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0 : LooseImmortalCurve.efficiency(clamped);
    }

    public static int qiRecoveryPerSecondBonus(Player player) {
        return qiRecoveryPerSecondBonusForLevel(level(dataOf(player)));
    }

    public static int qiRecoveryPerSecondBonusForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0 : LooseImmortalCurve.recovery(clamped);
    }

    public static int meleeDamageBonus(Player player) {
        return meleeDamageBonusForLevel(level(dataOf(player)));
    }

    public static int meleeDamageBonusForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0 : LooseImmortalCurve.melee(clamped);
    }

    public static int meleeDamageBonusForNpcLevel(int level) {
        return meleeDamageBonusForLevel(level);
    }

    /**
     * Ignores its arguments and always returns 1.0, matching the level-based variant.
     */
    public static double spellDamageMultiplier(Player player, Spell spell) {
        return 1.0D;
    }

    /** Loose immortals keep their original spell damage. */
    public static double spellDamageMultiplierForLevel(int level) {
        return 1.0D;
    }

    public static int spellDamageBonusPercentForLevel(int level) {
        return 0;
    }

    public static double spellQiCostMultiplier(Player player, Spell spell) {
        return spellQiCostMultiplierForLevel(level(dataOf(player)));
    }

    public static double spellQiCostMultiplierForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 1.0D : LooseImmortalCurve.spellCost(clamped);
    }

    public static int spellQiCostReductionPercentForLevel(int level) {
        // Example: a curve multiplier of 0.85 reports 15, and level 0 reports 0 because its
        // multiplier is 1.0.
        return (int) Math.round((1.0D - spellQiCostMultiplierForLevel(level)) * 100.0D);
    }

    public static long maxQiBonus(Player player) {
        return maxQiBonus(dataOf(player));
    }

    public static long maxQiBonus(CultivationData data) {
        return maxQiBonusForLevel(level(data));
    }

    public static long maxQiBonusForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0L : LooseImmortalCurve.maxQiBonus(clamped);
    }

    public static int freeZhenyuanTotalForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0 : LooseImmortalCurve.freeZhenyuan(clamped);
    }

    public static int automaticZhenyuanAttributesTotalForLevel(int level) {
        int clamped = clampLevel(level);
        return clamped <= 0 ? 0 : LooseImmortalCurve.autoZhenyuan(clamped);
    }

    public static long maxQiBonusRewardBetween(int fromTribulations, int toTribulations) {
        // Takes the difference of cumulative totals; going from 3 to 5 tribulations yields the
        // total at 5 minus the total at 3, and a decrease yields 0 rather than a negative reward.
        return Math.max(0L, maxQiBonusForLevel(toTribulations) - maxQiBonusForLevel(fromTribulations));
    }

    public static int freeZhenyuanRewardBetween(int fromTribulations, int toTribulations) {
        return Math.max(0, freeZhenyuanTotalForLevel(toTribulations)
            - freeZhenyuanTotalForLevel(fromTribulations));
    }

    public static int automaticZhenyuanAttributesRewardBetween(
        int fromTribulations,
        int toTribulations
    ) {
        return Math.max(
            0,
            automaticZhenyuanAttributesTotalForLevel(toTribulations)
                - automaticZhenyuanAttributesTotalForLevel(fromTribulations)
        );
    }

    public static double maxHpMultiplyTotal(Player player) {
        CultivationData data = dataOf(player);
        // Only a loose immortal with exactly one tribulation gets the -0.5 value; from the second
        // tribulation on, and for everyone else, it is 0.
        return isLooseImmortal(data) && data.getLooseImmortalTribulations() == 1 ? -0.5D : 0.0D;
    }

    public static void applyFirstTribulationPenalty(CultivationData data) {
        if (data == null) {
            return;
        }
        // Each of the five attributes drops by exactly 20 with no lower bound here, and each
        // further call subtracts another 20.
        data.setAttrConstitution(data.getAttrConstitution() - 20);
        data.setAttrPhysique(data.getAttrPhysique() - 20);
        data.setAttrAgility(data.getAttrAgility() - 20);
        data.setAttrSpellPower(data.getAttrSpellPower() - 20);
        data.setAttrQiSea(data.getAttrQiSea() - 20);
    }

    private static CultivationData dataOf(Player player) {
        // A null player or a missing capability yields null, which level() treats as 0.
        return player == null ? null : CultivationCapability.get(player).orElse(null);
    }
}
