package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.util.SpellBalanceTable;

/** Sole authored source-health and Qi values for current cultivation realms. */
public final class RealmVitalityCurve {
    /** Inclusive player ceiling. */
    public static final int PLAYER_LIMIT = 20_000;

    /**
     * Indexed by major rank, with rank + 1 used for sub-stage blending. Both tables need 15
     * entries because index 14 is read directly.
     */
    private static final int[] HEALTH = {0, 4, 45, 140, 300, 515, 705, 900, 1_060, 1_230,
            1_660, 2_450, 3_300, 4_280, 6_000};
    private static final int[] QI = {10, 20, 70, 145, 290, 435, 570, 705, 850, 1_000,
            1_280, 1_900, 2_640, 3_500, 4_900};
    // Immortal power anchors at curve positions 10 through 14.
    private static final double[] IMMORTAL_POWER = {15.0, 23.0, 34.0, 51.0, 76.0};

    private RealmVitalityCurve() {
    }

    /** True for Loose Immortal and every realm below Mystic Immortal. */
    public static boolean bounded(Realm realm) {
        return realm != null && (realm == Realm.LOOSE_IMMORTAL
                || realm.majorRank() < Realm.MYSTIC_IMMORTAL.majorRank());
    }

    /** Permanent vitality above the base health. */
    public static double healthBonus(Realm realm, SubStage subStage, int looseImmortalTribulation) {
        return realm == null ? 0.0 : value(HEALTH, realm, subStage, looseImmortalTribulation);
    }

    /** Tuned total Qi; realms from Mystic Immortal on scale the last anchor. */
    public static long qi(Realm realm, SubStage subStage, int looseImmortalTribulation) {
        return realm == null ? 0L : Math.round(value(QI, realm, subStage, looseImmortalTribulation));
    }

    /** Source-aware vitality: Qi Refining below the first anchor layer keeps the realm ladder. */
    public static double healthBonus(Realm realm, SubStage fallbackSubStage, long qiLayer,
                                     int looseImmortalTribulation) {
        return QiLayerCombatEquivalence.applies(realm, qiLayer)
                ? QiLayerCombatEquivalence.healthBonus(qiLayer)
                : healthBonus(realm, fallbackSubStage, looseImmortalTribulation);
    }

    /** Source-aware Qi capacity. */
    public static long qi(Realm realm, SubStage fallbackSubStage, long qiLayer,
                          int looseImmortalTribulation) {
        return QiLayerCombatEquivalence.applies(realm, qiLayer)
                ? QiLayerCombatEquivalence.qi(qiLayer)
                : qi(realm, fallbackSubStage, looseImmortalTribulation);
    }

    private static double value(int[] anchors, Realm realm, SubStage subStage,
                                int looseImmortalTribulation) {
        int rank = realm.majorRank();
        if (realm == Realm.LOOSE_IMMORTAL) {
            // Uses the same 0.65 fraction as the sub-stage blend below, so Loose Immortal starts
            // where a fully advanced rank 9 would sit.
            double position = looseImmortalPosition(looseImmortalTribulation, 0.65);
            int lower = Math.min((int) position, anchors.length - 2);
            return anchors[lower] + (anchors[lower + 1] - anchors[lower]) * (position - lower);
        }
        if (rank >= Realm.MYSTIC_IMMORTAL.majorRank()) {
            // Higher immortal realms scale the last anchor by their spell-power growth.
            return anchors[14] * higherImmortalGrowth(realm);
        }
        // Qi Refining Qi comes from the realm itself, while its health still uses the table.
        if (realm == Realm.QI_REFINING && anchors == QI) {
            return realm.maxQi(subStage == null ? SubStage.EARLY : subStage);
        }
        if (realm.hasSubStages() && subStage != null) {
            // Each sub-stage ordinal moves 0.65 / 3 of the way toward the next rank. Rank 2 at
            // ordinal 3 gives 45 + 95 * 0.65 = 106.75.
            return anchors[rank] + (anchors[rank + 1] - anchors[rank]) * 0.65 * subStage.ordinal() / 3.0;
        }
        return anchors[rank];
    }

    /** Maps Loose Immortal power to a fractional curve position beyond 9.0 via the immortal anchors. */
    public static double looseImmortalPosition(int tribulations, double tribulationPeakFraction) {
        // Piecewise linear from (9.7, 9 + fraction) through (IMMORTAL_POWER[i], 10 + i). Power 15
        // maps to 10.0, and power above 76 stays at 14.
        double power = LooseImmortalCurve.r(tribulations);
        double lowPower = 9.7;
        double lowPosition = 9.0 + tribulationPeakFraction;
        for (int index = 0; index < IMMORTAL_POWER.length; index++) {
            int highPosition = 10 + index;
            if (power <= IMMORTAL_POWER[index]) {
                return lowPosition + (highPosition - lowPosition)
                        * (power - lowPower) / (IMMORTAL_POWER[index] - lowPower);
            }
            lowPower = IMMORTAL_POWER[index];
            lowPosition = highPosition;
        }
        return lowPosition;
    }

    private static double higherImmortalGrowth(Realm realm) {
        // Square root of power relative to the last immortal anchor of 76; a realm whose factor is
        // 304 gives a growth of 2.
        return Math.sqrt(SpellBalanceTable.progressionFactor(realm, 0) / IMMORTAL_POWER[4]);
    }

    /** Scales authored player-only budgets for realms beyond the bounded curve. */
    public static double playerBudgetScale(Realm realm) {
        // Realms beyond the bounded curve get an extra 1.3 on top of their growth.
        return bounded(realm) ? 1.0 : 1.3 * higherImmortalGrowth(realm);
    }

    /** Piecewise identity through half budget, then asymptotic saturation below budget. */
    public static double contribution(double raw, double budget) {
        if (raw <= 0.0 || budget <= 0.0) return 0.0;
        double knee = budget / 2.0;
        if (raw <= knee) return raw;
        // Continuous at the knee and approaching the budget without reaching it. With a budget of
        // 100, raw 50 gives 50, raw 100 gives 75 and raw 200 gives 87.5.
        return budget - knee * (knee / raw);
    }

    /** Additional player capacity above the known base, capped by the scaled limit and a base-relative bound. */
    public static double headroom(double base, double expansion) {
        // Example: base 1,000 and expansion 1 give min(19,000, 6,840) = 6,840. A negative result
        // clamps to 0.
        return Math.max(0.0, Math.min(PLAYER_LIMIT * expansion - base, 840.0 * expansion + 6.0 * base));
    }
}
