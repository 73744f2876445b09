package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;

/** Lifespan bonus derived from the highest qi layer reached. */
public final class EternalQiMilestones {
    private EternalQiMilestones() {}

    private static final long[] LAYERS =
            {14L, 50L, 100L, 500L, 1000L, 5000L, 10000L};
    private static final int[] YEARS =
            {100, 500, 1000, 5000, 10000, 50000, 100000};

    /**
     * Layers 1-13 are normal qi-refining layers and add nothing here;
     * each layer above 13 adds a year, plus the milestone years reached.
     */
    public static int lifespanBonus(CultivationData data) {
        if (data == null) {
            return 0;
        }
        // Outside qi refining the current layer counts as 1, so only the recorded highest layer
        // matters there.
        long highest = Math.max(data.progression().highestQiLayer(),
                data.getRealm() == Realm.QI_REFINING ? data.getQiLayer() : 1L);
        long years = Math.max(0L, highest - 13L);
        // Milestones accumulate: layer 100 gives 87 + 100 + 500 + 1000 = 1687 years.
        for (int i = 0; i < LAYERS.length; i++) {
            if (highest >= LAYERS[i]) {
                years += YEARS[i];
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, years);
    }
}
