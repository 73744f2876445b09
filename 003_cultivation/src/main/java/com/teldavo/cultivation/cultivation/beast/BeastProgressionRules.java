/*
 * Holds the progression rules for beasts. advanceCost gives each realm a qi threshold, and
 * subStageFor uses the current realm's threshold as a floor and the next beast realm's threshold
 * as a ceiling to split qi into quarter substages. nextBeastRealm caps beast advancement at
 * TRUE_IMMORTAL. fromLegacyBeastId and beastDisplayName convert between stored ids, realms and
 * shown names.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.network.chat.Component;

public final class BeastProgressionRules {

    private BeastProgressionRules() {
    }

    /**
     * The threshold is 0 for MORTAL and then grows tenfold per realm, from 500 at QI_REFINING to
     * 500,000,000,000 at TRUE_IMMORTAL. Every realm above that gets Long.MAX_VALUE, so it cannot
     * be reached by qi. The switch expression has no default, so adding a Realm constant stops
     * this from compiling until the constant is placed.
     */
    public static long advanceCost(Realm realm) {
        return switch (realm) {
            case MORTAL -> 0L;
            case QI_REFINING -> 500L;
            case FOUNDATION_BUILDING -> 5_000L;
            case GOLDEN_CORE -> 50_000L;
            case NASCENT_SOUL -> 500_000L;
            case SOUL_FORMATION -> 5_000_000L;
            case VOID_REFINING -> 50_000_000L;
            case BODY_INTEGRATION -> 500_000_000L;
            case MAHAYANA -> 5_000_000_000L;
            case TRIBULATION_TRANSCENDENCE -> 50_000_000_000L;
            case TRUE_IMMORTAL -> 500_000_000_000L;
            case LOOSE_IMMORTAL,
                    CELESTIAL_IMMORTAL,
                    PERFECTED_IMMORTAL,
                    MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL,
                    TAIYI_GOLDEN_IMMORTAL,
                    DALUO_GOLDEN_IMMORTAL,
                    QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL,
                    SAINT,
                    HUNYUAN_DALUO_GOLDEN_IMMORTAL,
                    DAO_ANCESTOR,
                    HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT -> Long.MAX_VALUE;
        };
    }

    public static Realm nextBeastRealm(Realm current) {
        // Null and anything at or past TRUE_IMMORTAL both map to TRUE_IMMORTAL, so a beast never
        // advances beyond it.
        if (current == null || current.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) {
            return Realm.TRUE_IMMORTAL;
        }
        return current.next();
    }

    public static Realm fromLegacyBeastId(String id) {
        if (id == null) {
            return Realm.MORTAL;
        }
        return switch (id) {
            case "mortal_beast" -> Realm.MORTAL;
            case "spirit_soldier" -> Realm.QI_REFINING;
            case "spirit_general" -> Realm.FOUNDATION_BUILDING;
            case "spirit_marshal" -> Realm.GOLDEN_CORE;
            case "spirit_king" -> Realm.NASCENT_SOUL;
            case "spirit_emperor" -> Realm.SOUL_FORMATION;
            case "spirit_lord" -> Realm.VOID_REFINING;
            case "spirit_saint" -> Realm.BODY_INTEGRATION;
            // Eight legacy spirit-rank ids are mapped explicitly, and any other string is resolved
            // by Realm.byId.
            default -> Realm.byId(id);
        };
    }

    public static Component beastDisplayName(Realm realm) {
        if (realm == Realm.MORTAL) {
            return Component.m_237115_("beast_realm.teldavo_cultivation.mortal_beast");
        }
        return realm.displayName();
    }

    public static SubStage subStageFor(Realm realm, long qi) {
        // Null, MORTAL and TRUE_IMMORTAL or above always report EARLY, because they have no
        // floor-to-next qi span to divide.
        if (realm == null || realm == Realm.MORTAL || realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) {
            return SubStage.EARLY;
        }

        long floor = advanceCost(realm);
        long next = advanceCost(nextBeastRealm(realm));
        // This guards the division below against a zero or negative span.
        if (next <= floor) {
            return SubStage.EARLY;
        }

        // Qi below the floor clamps progress to 0. For example, at GOLDEN_CORE the floor is 50,000
        // and the next threshold is 500,000, so qi of 300,000 gives 250,000 / 450,000 ≈ 0.56,
        // which is LATE. Qi at or above the next threshold gives 1 or more, which is PEAK.
        double progress = (double) (Math.max(floor, qi) - floor) / (next - floor);
        if (progress >= 0.75) {
            return SubStage.PEAK;
        }
        if (progress >= 0.50) {
            return SubStage.LATE;
        }
        if (progress >= 0.25) {
            return SubStage.MIDDLE;
        }
        return SubStage.EARLY;
    }
}
