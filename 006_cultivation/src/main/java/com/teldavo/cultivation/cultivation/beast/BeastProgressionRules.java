/*
 * Maps beast realms to qi advancement costs, to display names and to sub-stages, and reads the old
 * beast rank ids into realms. subStageFor takes the current realm's advanceCost as the floor and
 * the next realm's cost from nextBeastRealm as the ceiling, so the two methods must stay
 * consistent.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.network.chat.Component;

public final class BeastProgressionRules {
    private BeastProgressionRules() {
    }

    /**
     * Costs grow tenfold per realm from 500 at QI_REFINING; any realm not listed gets
     * Long.MAX_VALUE.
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
            default -> Long.MAX_VALUE;
        };
    }

    public static Realm nextBeastRealm(Realm current) {
        // Null and every realm at or past TRUE_IMMORTAL resolve to TRUE_IMMORTAL, so callers never
        // step beyond it.
        if (current == null || current.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) {
            return Realm.TRUE_IMMORTAL;
        }
        return current.next();
    }

    public static Realm fromLegacyBeastId(String raw) {
        if (raw == null) {
            return Realm.MORTAL;
        }
        // Null maps to MORTAL; any string not listed here falls through to Realm.byId.
        return switch (raw) {
            case "mortal_beast" -> Realm.MORTAL;
            case "spirit_soldier" -> Realm.QI_REFINING;
            case "spirit_general" -> Realm.FOUNDATION_BUILDING;
            case "spirit_marshal" -> Realm.GOLDEN_CORE;
            case "spirit_king" -> Realm.NASCENT_SOUL;
            case "spirit_emperor" -> Realm.SOUL_FORMATION;
            case "spirit_lord" -> Realm.VOID_REFINING;
            case "spirit_saint" -> Realm.BODY_INTEGRATION;
            default -> Realm.byId(raw);
        };
    }

    public static Component beastDisplayName(Realm realm) {
        if (realm == Realm.MORTAL) {
            return Component.m_237115_("beast_realm.teldavo_cultivation.mortal_beast");
        }
        return realm.displayName();
    }

    public static SubStage subStageFor(Realm realm, long qiAccumulated) {
        if (realm == null || realm == Realm.MORTAL || realm.ordinal() >= Realm.TRUE_IMMORTAL.ordinal()) {
            return SubStage.EARLY;
        }
        long floor = advanceCost(realm);
        long ceil = advanceCost(nextBeastRealm(realm));
        // Guards against a zero or negative span, which would divide by zero or invert the
        // progress.
        if (ceil <= floor) {
            return SubStage.EARLY;
        }
        // Qi below the floor clamps to zero progress; for example, GOLDEN_CORE has floor 50,000
        // and ceiling 500,000, so 275,000 qi gives 225,000 / 450,000 = 0.5, which is LATE.
        double progress = (double) (Math.max(floor, qiAccumulated) - floor) / (ceil - floor);
        if (progress >= 0.75D) return SubStage.PEAK;
        if (progress >= 0.5D) return SubStage.LATE;
        if (progress >= 0.25D) return SubStage.MIDDLE;
        return SubStage.EARLY;
    }
}
