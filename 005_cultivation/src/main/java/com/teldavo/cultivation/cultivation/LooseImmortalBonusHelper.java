/*
 * Maps a loose immortal's tribulation count to stat bonuses and the timing and strength of its
 * next tribulation. Levels are clamped to 0 to 81. Up to level 9 most values come from fixed
 * ten-entry tables indexed by level. Above 9, defense, cultivation, recovery, qi and automatic
 * attributes come from NpcImmortalScaling, while melee and free zhenyuan grow by one per level.
 * Spell tables stop at level 9. Player overloads read the capability through dataOf, so a missing
 * player or capability yields the level-zero values.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.world.entity.player.Player;

public final class LooseImmortalBonusHelper {
    public static final int BASE_TABLE_MAX_LEVEL = 9;
    public static final int MAX_TRIBULATIONS = 81;
    public static final int INTERVAL_YEARS = 100;
    /**
     * Holds 100 times 24,000 ticks. It is written as a literal and not computed from
     * INTERVAL_YEARS.
     */
    public static final long INTERVAL_TICKS = 2_400_000L;
    public static final int WARNING_TICKS = 200;

    public static final int WAVES_PER_TRIBULATION = 9;
    public static final int BOLTS_PER_WAVE = 9;
    public static final int STRIKE_DAMAGE = 500;

    /**
     * Each table has ten entries for levels 0 to 9; callers clamp the index first so level 81
     * reads entry 9.
     */
    private static final int[] BODY_DEFENSE =
            { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    private static final int[] CULTIVATION_EFFICIENCY =
            { 0, 0, 0, 1, 1, 2, 3, 3, 4, 4 };

    private static final int[] QI_RECOVERY =
            { 0, 0, 0, 1, 1, 2, 3, 3, 4, 4 };

    private static final int[] MELEE_DAMAGE =
            { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    /**
     * Every entry is 1.00, so spellDamageBonusPercentForLevel yields 0 at every level.
     */
    private static final double[] SPELL_DAMAGE =
            { 1.00D, 1.00D, 1.00D, 1.00D, 1.00D,
                    1.00D, 1.00D, 1.00D, 1.00D, 1.00D };

    /**
     * Cost drops only from level 7: 0.97, 0.93 and 0.90 give reductions of 3, 7 and 10 percent.
     */
    private static final double[] SPELL_COST =
            { 1.00D, 1.00D, 1.00D, 1.00D, 1.00D,
                    1.00D, 1.00D, 0.97D, 0.93D, 0.90D };

    /**
     * Level 9 yields 1333. From level 10 the bonus comes from the NPC formula in
     * maxQiBonusForLevel.
     */
    private static final long[] MAX_QI =
            { 0L, 110L, 288L, 466L, 644L,
                    822L, 1000L, 1111L, 1222L, 1333L };

    private static final int[] FREE_ZHENYUAN =
            { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    private static final int[] AUTO_ZHENYUAN_ATTR =
            { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    private LooseImmortalBonusHelper() {
    }

    /**
     * True only for non-null data in TRIBULATION_TRANSCENDENCE that is in a tribulation, and only
     * when the damage came from that tribulation.
     */
    public static boolean canOfferDeathChoice(
            CultivationData data,
            boolean isTribulationDamage
    ) {
        if (data == null) {
            return false;
        }

        if (data.getRealm() != Realm.TRIBULATION_TRANSCENDENCE) {
            return false;
        }

        if (!data.isInTribulation()) {
            return false;
        }

        return isTribulationDamage;
    }

    /**
     * A negative time counts as zero, so -5 gives 2,400,000.
     */
    public static long nextTribulationTick(long currentGameTime) {
        return Math.max(0L, currentGameTime) + INTERVAL_TICKS;
    }

    /**
     * Pulls the scheduled tick back to at most one interval ahead. It acts only for loose
     * immortals below 81 tribulations who are not in one. A stored tick that is unset (negative)
     * or too far ahead is replaced. At time 1,000, a stored 5,000,000 becomes 2,401,000 and the
     * method returns true; a stored 2,000,000 is kept and it returns false.
     */
    public static boolean normalizeNextTribulationTick(
            CultivationData data,
            long currentGameTime
    ) {
        if (data == null
                || !data.isLooseImmortal()
                || data.getLooseImmortalTribulations() >= MAX_TRIBULATIONS
                || data.isInTribulation()) {
            return false;
        }
        long latest = nextTribulationTick(currentGameTime);
        if (data.getNextLooseImmortalTribulationTick() >= 0
                && data.getNextLooseImmortalTribulationTick() <= latest) {
            return false;
        }
        data.setNextLooseImmortalTribulationTick(latest);
        return true;
    }

    /**
     * Requires both the LOOSE_IMMORTAL realm and at least one completed tribulation.
     */
    public static boolean isLooseImmortal(CultivationData data) {
        return data != null
                && data.getRealm() == Realm.LOOSE_IMMORTAL
                && data.getLooseImmortalTribulations() > 0;
    }

    public static int level(CultivationData data) {
        if (data == null) {
            return 0;
        }
        return clampLevel(data.getLooseImmortalTribulations());
    }

    public static int clampLevel(int level) {
        return Math.max(0, Math.min(MAX_TRIBULATIONS, level));
    }

    private static int baseTableLevel(int level) {
        return Math.max(0, Math.min(BASE_TABLE_MAX_LEVEL, level));
    }

    /**
     * Levels 1 to 80 get nine waves. Level 0, and 81 or more after clamping, get none.
     */
    public static int wavesForCurrentLevel(int level) {
        int normalized = clampLevel(level);
        return normalized >= 1 && normalized < MAX_TRIBULATIONS
                ? WAVES_PER_TRIBULATION
                : 0;
    }

    /**
     * Outside levels 1 to 80 this returns 1, not 0, keeping it a safe divisor.
     */
    public static int boltsPerWaveForCurrentLevel(int level) {
        int normalized = clampLevel(level);
        return normalized >= 1 && normalized < MAX_TRIBULATIONS
                ? BOLTS_PER_WAVE
                : 1;
    }

    /** Base strike damage scaled by the NPC immortal damage curve relative to level one. */
    public static int strikeDamageForCurrentLevel(int level) {
        int normalized = clampLevel(level);
        if (normalized <= 0 || normalized >= MAX_TRIBULATIONS) {
            return 0;
        }
        return (int) Math.ceil(STRIKE_DAMAGE
                * NpcImmortalScaling.damageFactor(normalized)
                / NpcImmortalScaling.damageFactor(1)
                * (1.0D + 0.5D * (normalized - 1) / (normalized + 5D)));
    }

    public static int bodyDefenseBonus(Player player) {
        return bodyDefenseBonus(dataOf(player));
    }

    public static int bodyDefenseBonus(CultivationData data) {
        return bodyDefenseBonusForLevel(level(data));
    }

    /**
     * Level 5 reads the table and gives 4; level 10 and above ask NpcImmortalScaling.defenseBonus.
     */
    public static int bodyDefenseBonusForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? NpcImmortalScaling.defenseBonus(normalized)
                : BODY_DEFENSE[normalized];
    }

    public static int cultivationEfficiencyBonus(Player player) {
        return cultivationEfficiencyBonusForLevel(level(dataOf(player)));
    }

    public static int cultivationEfficiencyBonusForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? NpcImmortalScaling.cultivationBonus(normalized)
                : CULTIVATION_EFFICIENCY[normalized];
    }

    public static int qiRecoveryPerSecondBonus(Player player) {
        return qiRecoveryPerSecondBonusForLevel(level(dataOf(player)));
    }

    public static int qiRecoveryPerSecondBonusForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? NpcImmortalScaling.recoveryBonus(normalized)
                : QI_RECOVERY[normalized];
    }

    public static int meleeDamageBonus(Player player) {
        return meleeDamageBonusForLevel(level(dataOf(player)));
    }

    public static int meleeDamageBonusForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? meleeDamageBonusForNpcLevel(normalized)
                : MELEE_DAMAGE[normalized];
    }

    /** Uses the base table up to level 9, then grows by one per level. */
    public static int meleeDamageBonusForNpcLevel(int level) {
        if (level <= BASE_TABLE_MAX_LEVEL) {
            return MELEE_DAMAGE[baseTableLevel(level)];
        }
        return MELEE_DAMAGE[BASE_TABLE_MAX_LEVEL]
                + (clampLevel(level) - BASE_TABLE_MAX_LEVEL);
    }

    public static double spellDamageMultiplier(Player player, Spell spell) {
        return SPELL_DAMAGE[baseTableLevel(level(dataOf(player)))];
    }

    public static double spellDamageMultiplierForLevel(int level) {
        return SPELL_DAMAGE[baseTableLevel(level)];
    }

    /**
     * Rounds the multiplier's gain to a whole percent, e.g. 1.05 would give 5.
     */
    public static int spellDamageBonusPercentForLevel(int level) {
        double multiplier = spellDamageMultiplierForLevel(level);
        return (int) Math.round((multiplier - 1.0D) * 100.0D);
    }

    public static double spellQiCostMultiplier(Player player, Spell spell) {
        return SPELL_COST[baseTableLevel(level(dataOf(player)))];
    }

    public static double spellQiCostMultiplierForLevel(int level) {
        return SPELL_COST[baseTableLevel(level)];
    }

    /**
     * Math.round absorbs floating error: level 8 computes about 7.000000000000001 and returns 7.
     */
    public static int spellQiCostReductionPercentForLevel(int level) {
        double multiplier = spellQiCostMultiplierForLevel(level);
        return (int) Math.round((1.0D - multiplier) * 100.0D);
    }

    public static long maxQiBonus(Player player) {
        return maxQiBonus(dataOf(player));
    }

    public static long maxQiBonus(CultivationData data) {
        return maxQiBonusForLevel(level(data));
    }

    /** Above level 9 the bonus is the NPC base qi minus the loose immortal peak maximum. */
    public static long maxQiBonusForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? NpcImmortalScaling.baseQi(normalized)
                - Realm.LOOSE_IMMORTAL.maxQi(SubStage.PEAK)
                : MAX_QI[normalized];
    }

    /**
     * Table value up to level 9, plus one per level beyond; level 20 gives 8 + 11 = 19.
     */
    public static int freeZhenyuanTotalForLevel(int level) {
        int normalized = clampLevel(level);
        return FREE_ZHENYUAN[baseTableLevel(normalized)]
                + Math.max(0, normalized - BASE_TABLE_MAX_LEVEL);
    }

    public static int automaticZhenyuanAttributesTotalForLevel(int level) {
        int normalized = clampLevel(level);
        return normalized > BASE_TABLE_MAX_LEVEL
                ? NpcImmortalScaling.automaticPoints(normalized)
                : AUTO_ZHENYUAN_ATTR[normalized];
    }

    /**
     * Returns the difference between the totals of two levels without modifying any data.  Negative
     * differences are clamped to zero.
     */
    public static long maxQiBonusRewardBetween(int fromLevel, int toLevel) {
        return Math.max(0L, maxQiBonusForLevel(toLevel)
                - maxQiBonusForLevel(fromLevel));
    }

    public static int freeZhenyuanRewardBetween(int fromLevel, int toLevel) {
        return Math.max(0, freeZhenyuanTotalForLevel(toLevel)
                - freeZhenyuanTotalForLevel(fromLevel));
    }

    public static int automaticZhenyuanAttributesRewardBetween(
            int fromLevel,
            int toLevel
    ) {
        return Math.max(0, automaticZhenyuanAttributesTotalForLevel(toLevel)
                - automaticZhenyuanAttributesTotalForLevel(fromLevel));
    }

    /** Halves maximum health while a loose immortal has exactly one tribulation. */
    public static double maxHpMultiplyTotal(Player player) {
        CultivationData data = dataOf(player);
        return isLooseImmortal(data)
                && data.getLooseImmortalTribulations() == 1 ? -0.5D : 0.0D;
    }

    /** Lowers five base attributes by 20 each. */
    public static void applyFirstTribulationPenalty(CultivationData data) {
        if (data == null) {
            return;
        }
        data.setAttrConstitution(data.getAttrConstitution() - 20);
        data.setAttrPhysique(data.getAttrPhysique() - 20);
        data.setAttrAgility(data.getAttrAgility() - 20);
        data.setAttrSpellPower(data.getAttrSpellPower() - 20);
        data.setAttrQiSea(data.getAttrQiSea() - 20);
    }

    /**
     * Null player or absent capability gives null; level() then maps it to 0.
     */
    private static CultivationData dataOf(Player player) {
        return player == null
                ? null
                : CultivationCapability.get(player).orElse(null);
    }
}
