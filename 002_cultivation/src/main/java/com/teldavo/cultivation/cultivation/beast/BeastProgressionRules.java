/*
 * Qi thresholds and realm stepping for beasts. advanceCost gives each realm's qi floor and
 * nextBeastRealm stops at TRUE_IMMORTAL. subStageFor places accumulated qi in quarters between the
 * current floor and the next realm's floor. fromLegacyBeastId turns old rank ids into realms.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.network.chat.Component;

public final class BeastProgressionRules {
    private BeastProgressionRules() {
    }

    /**
     * Costs grow tenfold per realm, starting at 500 for QI_REFINING. A null realm makes the switch
     * throw, and the switch must name every Realm constant because there is no default.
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
            case LOOSE_IMMORTAL -> Long.MAX_VALUE;
        };
    }

    /**
     * Null, and any realm at or past TRUE_IMMORTAL, maps to TRUE_IMMORTAL. Other realms defer to
     * next().
     */
    public static Realm nextBeastRealm(Realm realm) {
        return realm == null || realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal() ? Realm.TRUE_IMMORTAL : realm.next();
    }

    /**
     * Maps legacy beast rank ids to realms; any other id is looked up as a realm id.
     */
    public static Realm fromLegacyBeastId(String id) {
        if (id == null) return Realm.MORTAL;
        return switch (id) {
            case "mortal_beast" -> Realm.MORTAL;
            case "spirit_soldier" -> Realm.QI_REFINING;
            case "spirit_general" -> Realm.FOUNDATION_BUILDING;
            case "spirit_marshal" -> Realm.GOLDEN_CORE;
            case "spirit_king" -> Realm.NASCENT_SOUL;
            case "spirit_emperor" -> Realm.SOUL_FORMATION;
            case "spirit_lord" -> Realm.VOID_REFINING;
            case "spirit_saint" -> Realm.BODY_INTEGRATION;
            default -> Realm.byId(id);
        };
    }

    public static Component beastDisplayName(Realm realm) {
        return realm == Realm.MORTAL
                ? Component.m_237115_("beast_realm.teldavo_cultivation.mortal_beast")
                : realm.displayName();
    }

    /**
     * Example, assuming QI_REFINING.next() is FOUNDATION_BUILDING: the floor is 500 and the
     * ceiling 5000, so qi 2000 gives 1500 / 4500 ≈ 0.33, which is MIDDLE. Math.max counts qi below
     * the floor as zero progress.
     */
    public static SubStage subStageFor(Realm realm, long qiAccumulated) {
        if (realm == null || realm == Realm.MORTAL || realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) return SubStage.EARLY;
        long floor = advanceCost(realm);
        long ceiling = advanceCost(nextBeastRealm(realm));
        // Guards a zero or negative span, which would otherwise divide by zero or invert the
        // ratio.
        if (ceiling <= floor) return SubStage.EARLY;
        double ratio = (double) (Math.max(floor, qiAccumulated) - floor) / (ceiling - floor);
        if (ratio >= 0.75) return SubStage.PEAK;
        if (ratio >= 0.50) return SubStage.LATE;
        if (ratio >= 0.25) return SubStage.MIDDLE;
        return SubStage.EARLY;
    }
}
