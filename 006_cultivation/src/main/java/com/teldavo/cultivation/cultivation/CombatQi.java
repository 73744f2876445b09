/*
 * Gives the qi value used in combat for a realm and sub-stage by delegating to RealmVitalityCurve,
 * and keeps an older compressed formula beside it.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

public final class CombatQi {
    private CombatQi() {
    }

    public static long base(Realm realm, SubStage stage, int tribulations) {
        return RealmVitalityCurve.qi(realm, stage, tribulations);
    }

    public static long base(Realm realm, SubStage stage, long qiLayer, int tribulations) {
        return RealmVitalityCurve.qi(realm, stage, qiLayer, tribulations);
    }

    /** Legacy formula: qi above 100 is scaled down to 8%. */
    public static long legacyBase(Realm realm, SubStage stage, int tribulations) {
        // A null realm yields 0, and a null stage is read as EARLY.
        if (realm == null) return 0L;
        long original = realm.maxQi(stage == null ? SubStage.EARLY : stage);
        if (realm == Realm.LOOSE_IMMORTAL) {
            original += LooseImmortalCurve.maxQiBonus(tribulations);
        }
        // Example: 350 becomes 100 + round(250 * 0.08) = 120.
        return original <= 100L ? original : 100L + Math.round((original - 100L) * 0.08);
    }
}
