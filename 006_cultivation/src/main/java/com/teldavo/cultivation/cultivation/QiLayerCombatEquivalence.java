/*
 * Maps a Qi Refining layer count onto combat values taken from higher realms. Three parallel
 * arrays pair each anchor layer with a realm and a tribulation count. Two nested holder classes
 * compute health, Qi, power and opposition position for those realms at the EARLY sub-stage, and
 * interpolate blends linearly between neighbouring anchors. Spell and melee factors come from
 * power through square roots, so they grow more slowly than power does.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.util.SpellBalanceTable;

/**
 * Credits deeper Qi Refining layers with the combat values of later realms. Health, Qi,
 * power and opposition positions interpolate linearly between boundary anchors.
 */
public final class QiLayerCombatEquivalence {
    public static final long FIRST_LAYER = 14L;

    /**
     * Must stay strictly ascending and the same length as REALMS and TRIBULATIONS, because
     * interpolate divides by the gap between neighbours and all three arrays are indexed in step.
     */
    private static final long[] LAYERS = {FIRST_LAYER, 50, 100, 500, 1_000, 5_000, 10_000};
    private static final Realm[] REALMS = {
            Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL,
            Realm.SOUL_FORMATION, Realm.VOID_REFINING, Realm.TRUE_IMMORTAL, Realm.LOOSE_IMMORTAL
    };
    /**
     * Only the LOOSE_IMMORTAL anchor carries a nonzero count, and it is passed to every curve
     * lookup made for that realm.
     */
    private static final int[] TRIBULATIONS = {0, 0, 0, 0, 0, 0, 81};
    /** Highest credited layer; deeper layers clamp to the last anchor. */
    public static final long CEILING_LAYER = LAYERS[LAYERS.length - 1];

    /**
     * The index accessors expect 0 through anchorCount() - 1; any other index throws.
     */
    public static int anchorCount() { return LAYERS.length; }
    public static long anchorLayer(int index) { return LAYERS[index]; }
    public static Realm anchorRealm(int index) { return REALMS[index]; }
    public static int anchorTribulations(int index) { return TRIBULATIONS[index]; }

    /** Returns the authored Qi-layer anchor, or -1 when the realm has no such axis. */
    public static long anchorLayer(Realm realm) {
        for (int index = 0; index < REALMS.length; index++) {
            if (REALMS[index] == realm) return LAYERS[index];
        }
        return -1;
    }

    /** Qi Refining at or beyond the first anchor layer uses the credited layer count. */
    public static boolean applies(Realm realm, long qiLayer) {
        return realm == Realm.QI_REFINING && qiLayer >= FIRST_LAYER;
    }

    public static double healthBonus(long qiLayer) { return interpolate(Anchors.HEALTH, qiLayer); }
    public static long qi(long qiLayer) { return Math.round(interpolate(Anchors.QI, qiLayer)); }
    public static double power(long qiLayer) { return interpolate(Anchors.POWER, qiLayer); }
    public static double spellFactor(long qiLayer) { return Math.sqrt(power(qiLayer)); }
    /**
     * This is the fourth root of power: a power of 16 gives a spell factor of 4 and a melee factor
     * of 2.
     */
    public static double meleeFactor(long qiLayer) { return Math.sqrt(spellFactor(qiLayer)); }
    public static double position(long qiLayer) { return interpolate(Positions.VALUES, qiLayer); }

    private static double interpolate(double[] values, long qiLayer) {
        // Clamping makes any layer under 14 read as layer 14 and anything past 10000 read as the
        // last anchor.
        long layer = Math.max(LAYERS[0], Math.min(CEILING_LAYER, qiLayer));
        for (int index = 1; index < LAYERS.length; index++) {
            if (layer < LAYERS[index]) {
                // Layer 75 lies between anchors 50 and 100, so progress is 25 / 50 = 0.5, the
                // midpoint of the GOLDEN_CORE and NASCENT_SOUL values.
                double progress = (double) (layer - LAYERS[index - 1]) / (LAYERS[index] - LAYERS[index - 1]);
                return values[index - 1] + (values[index] - values[index - 1]) * progress;
            }
        }
        // Reached only for the clamped ceiling layer itself, where no later anchor is larger.
        return values[values.length - 1];
    }

    /** One boundary value per anchor layer. */
    private static final class Anchors {
        /**
         * These arrays are filled by the static block below when this nested class is first used,
         * not when the outer class loads.
         */
        static final double[] HEALTH = new double[LAYERS.length];
        static final double[] QI = new double[LAYERS.length];
        static final double[] POWER = new double[LAYERS.length];

        static {
            for (int index = 0; index < LAYERS.length; index++) {
                HEALTH[index] = RealmVitalityCurve.healthBonus(REALMS[index], SubStage.EARLY, TRIBULATIONS[index]);
                QI[index] = RealmVitalityCurve.qi(REALMS[index], SubStage.EARLY, TRIBULATIONS[index]);
                POWER[index] = SpellBalanceTable.progressionFactor(REALMS[index], TRIBULATIONS[index]);
            }
        }
    }

    /**
     * Kept apart from Anchors so that position lookups fill only this array.
     */
    private static final class Positions {
        static final double[] VALUES = new double[LAYERS.length];

        static {
            for (int index = 0; index < LAYERS.length; index++) {
                VALUES[index] = RealmOpposition.position(REALMS[index], SubStage.EARLY, 1L, TRIBULATIONS[index]);
            }
        }
    }

    private QiLayerCombatEquivalence() {
    }
}
