/*
 * Turns a cultivator's realm and highest QI layer into accessory and technique slot counts, and
 * maps slot indexes back to the QI layer or realm that unlocks them.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;

public final class LoadoutUnlocks {
    /**
     * Each milestone reached adds one slot above a base of two, so slot 2 corresponds to the first
     * entry.
     */
    private static final long[] ACCESSORY_LAYERS = {14, 50, 100, 500, 1_000, 10_000};
    private static final long[] TECHNIQUE_LAYERS = {14, 50, 100, 500, 1_000, 5_000, 10_000};

    private LoadoutUnlocks() {
    }

    public static int accessories(CultivationData data) {
        return capacity(data, ACCESSORY_LAYERS, 8);
    }

    public static int techniques(CultivationData data) {
        return capacity(data, TECHNIQUE_LAYERS, 9);
    }

    /**
     * Milestones never reduce a realm's human technique capacity.
     */
    private static int capacity(CultivationData data, long[] milestones, int cap) {
        int realmBase = TechniqueLoadoutRules.humanCapacity(data.getRealm());
        long highest = data.progression().highestQiLayer();
        int earned = 0;
        for (long milestone : milestones) {
            if (highest >= milestone) {
                earned++;
            }
        }
        // Example with the accessory table: a highest layer of 120 passes 14, 50 and 100, so
        // earned is 3 and the result is 5 unless the realm base is higher. Reaching all six gives
        // the cap of 8, and reaching none leaves only the realm base.
        return Math.min(cap, Math.max(realmBase, earned == 0 ? 0 : 2 + earned));
    }

    public static long layerForSlot(boolean accessory, int slot) {
        long[] milestones = accessory ? ACCESSORY_LAYERS : TECHNIQUE_LAYERS;
        // Slots below 2 or past the end of the table need no layer and return 0; for techniques,
        // slot 8 maps to 10,000.
        return slot >= 2 && slot - 2 < milestones.length ? milestones[slot - 2] : 0L;
    }

    public static Realm realmForSlot(int slot) {
        // Out-of-range slots clamp to the first or last realm.
        return Realm.values()[Math.max(0, Math.min(slot, Realm.values().length - 1))];
    }
}
