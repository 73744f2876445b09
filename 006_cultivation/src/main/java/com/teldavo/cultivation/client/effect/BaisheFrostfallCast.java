package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

/**
 * Poses the rig for the duration of one frostfall cast, then falls back to the idle cycle.
 */
public final class BaisheFrostfallCast {
    public static final int DURATION_TICKS = 320;

    private BaisheFrostfallCast() {
    }

    /**
     * Up to 320 ticks plays frostfall, with negative ticks held at 0. Later ticks loop the 80-tick
     * idle.
     */
    public static void pose(QingqiuRig rig, float ticks) {
        if (ticks <= DURATION_TICKS) {
            rig.pose("frostfall", Math.max(0f, ticks), 511, Float.NaN);
        } else {
            rig.pose("idle", ticks % 80f, 511, Float.NaN);
        }
    }
}
