/*
 * Maps a loose-immortal NPC's tribulation count to its damage factor, base qi and stat bonuses,
 * each delegated to the spell balance table or the loose-immortal curve.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.util.SpellBalanceTable;

/** NPC loose-immortal scaling backed by the loose-immortal power curve. */
public final class NpcImmortalScaling {
    public static final int MAX_TRIBULATIONS = 81;
    private NpcImmortalScaling() {}

    public static double damageFactor(int tribulations) {
        return SpellBalanceTable.npcImmortalDamageFactor(tribulations);
    }

    /**
     * Adds the level bonus to peak loose-immortal max qi; counts below 1 are raised to 1, so zero
     * tribulations give the same qi as one.
     */
    public static long baseQi(int tribulations) {
        return Realm.LOOSE_IMMORTAL.maxQi(SubStage.PEAK)
                + LooseImmortalBonusHelper.maxQiBonusForLevel(Math.max(1, tribulations));
    }

    public static double healthBonus(int tribulations) { return LooseImmortalCurve.healthBonus(tribulations); }
    public static int automaticPoints(int tribulations) { return LooseImmortalCurve.autoZhenyuan(tribulations); }
    public static int defenseBonus(int tribulations) { return LooseImmortalCurve.defense(tribulations); }
    public static int recoveryBonus(int tribulations) { return LooseImmortalCurve.recovery(tribulations); }
    public static int cultivationBonus(int tribulations) { return LooseImmortalCurve.efficiency(tribulations); }
}
