/*
 * Picks the tribulation profile an NPC faces, reusing CultivationProgressionRules except for one
 * demon case.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

/**
 * NPC-only tribulation overrides on top of the shared cultivation formulas.
 */
public final class NpcCultivationRules {

    private NpcCultivationRules() {
    }

    public static CultivationProgressionRules.TribulationProfile tribulation(
            Realm realm, SubStage stage, long qiLayer, Race race,
            FoundationDao foundation, GoldenCoreDao core) {
        // A tribulation is due only at Qi Refining layer 13 or above, or at PEAK in other realms.
        boolean major = realm == Realm.QI_REFINING ? qiLayer >= 13 : stage == SubStage.PEAK;
        // Off a major step, and for the four listed realms, the fixed (0, 1, 0) profile is
        // returned.
        if (!major || realm == Realm.MORTAL || realm == Realm.NASCENT_SOUL || realm == Realm.TRUE_IMMORTAL
                || realm == Realm.LOOSE_IMMORTAL) return new CultivationProgressionRules.TribulationProfile(0, 1, 0);
        // Demon Golden Core NPCs get 18 and 6 with double the realm's strike damage, ignoring
        // foundation and core.
        if (race == Race.DEMON && realm == Realm.GOLDEN_CORE) {
            return new CultivationProgressionRules.TribulationProfile(18, 6,
                    realm.tribulationStrikeDamage() * 2);
        }
        return CultivationProgressionRules.tribulationProfile(realm, SubStage.PEAK, foundation, core);
    }
}
