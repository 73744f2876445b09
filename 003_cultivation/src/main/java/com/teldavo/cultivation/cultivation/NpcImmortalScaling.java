/*
 * Derives NPC Loose Immortal stats for levels that can exceed the regular 9. Up to level 9 each
 * stat uses the regular Loose Immortal value. Qi and health step linearly through level 15, while
 * the other stats above 9 scale by the table's damage factor for the level.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.util.SpellBalanceTable;

/**
 * Stat scaling for NPC Loose Immortals. Levels up to 9 use the regular Loose Immortal bonuses;
 * higher levels follow the per-level NPC Immortal damage table.
 */
public final class NpcImmortalScaling {
    public static final int MAX_TRIBULATIONS = 81;

    private NpcImmortalScaling() {
    }

    public static double damageFactor(int level) {
        return SpellBalanceTable.npcImmortalDamageFactor(level);
    }

    public static long baseQi(int level) {
        if (level <= 9) return Realm.LOOSE_IMMORTAL.maxQi(SubStage.PEAK)
                + LooseImmortalBonusHelper.maxQiBonusForLevel(level);
        // Linear from 2,423 at level 9 to 3,090 at level 15; for example, level 12 gives
        // round(2423 + 333.5) = 2757.
        if (level <= 15) return Math.round(2_423.0 + 667 * (level - 9) / 6.0);
        return Math.round(3_090.0 * damageFactor(level) / 23.0);
    }

    public static double healthBonus(int level) {
        if (level <= 9) return SpellBalanceTable.realmMaxHealthBonus(Realm.LOOSE_IMMORTAL, level);
        // Health climbs from 256 at level 9 to 337 at level 15; for example, level 12 gives 256 +
        // 243/6 = 296.5.
        if (level <= 15) return 256.0 + 81 * (level - 9) / 6.0;
        return 337.0 * damageFactor(level) / 23.0;
    }

    /** Automatic Zhenyuan attribute points added beyond the Loose Immortal peak base. */
    public static int automaticPoints(int level) {
        if (level <= 9) return 0;
        int base = CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.LOOSE_IMMORTAL, SubStage.PEAK);
        // The peak base plus the level-9 total is rescaled by this level's damage factor over
        // Loose Immortal level 9's. The base is then subtracted so only the extra points remain,
        // and negative results become 0.
        int eighteenth = base + LooseImmortalBonusHelper.automaticZhenyuanAttributesTotalForLevel(9);
        return Math.max(0, (int) Math.round(eighteenth * damageFactor(level)
                / SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 9)) - base);
    }

    public static int defenseBonus(int level) {
        return scaledBonus(level, LooseImmortalBonusHelper.bodyDefenseBonusForLevel(Math.min(9, level)), 8);
    }

    public static int recoveryBonus(int level) {
        return scaledBonus(level, LooseImmortalBonusHelper.qiRecoveryPerSecondBonusForLevel(Math.min(9, level)), 4);
    }

    public static int cultivationBonus(int level) {
        return scaledBonus(level, LooseImmortalBonusHelper.cultivationEfficiencyBonusForLevel(Math.min(9, level)), 4);
    }
    /** Above level 9, scales the level-9 bonus by the damage factor relative to level 9. */
    private static int scaledBonus(int level, int original, int ninth) {
        // Above 9 the original is ignored, and the fixed level-9 figure (8 for defense, 4
        // otherwise) is rescaled and rounded.
        if (level <= 9) return original;
        return (int) Math.round(ninth * damageFactor(level)
                / SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 9));
    }
}
