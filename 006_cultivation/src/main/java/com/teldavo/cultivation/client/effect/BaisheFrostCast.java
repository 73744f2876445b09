package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

/** Poses the Qingqiu rig for the frost-prison cast, then falls back to a looping idle. */
public final class BaisheFrostCast {
    public static final int DURATION_TICKS = 240;

    /**
     * Negative ticks hold frame 0. 240 is a multiple of 80, so idle starts at phase 0.
     */
    public static void pose(QingqiuRig rig, float ticks) {
        if (ticks <= DURATION_TICKS) {
            rig.pose("frost_prison", Math.max(0.0F, ticks), 0x1FF, Float.NaN);
        } else {
            rig.pose("idle", ticks % 80.0F, 0x1FF, Float.NaN);
        }
    }

    private BaisheFrostCast() {
    }
}
