/*
 * Holds the tidal cast's timing in ticks and poses the rig for it: pose plays "tidal_surge" for
 * the first DURATION_TICKS, then loops "idle" every 80 ticks.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

public final class BaisheTidalCast {
    public static final int DURATION_TICKS = 80;
    public static final int RELEASE_TICK = 22;
    /**
     * The wave and effect ticks run past DURATION_TICKS, so they outlast the surge clip.
     */
    public static final int WAVE_START_TICK = 23;
    public static final int WAVE_END_TICK = 132;
    public static final int EFFECT_END_TICK = 152;

    private BaisheTidalCast() {}

    public static void pose(QingqiuRig rig, float ticks) {
        // Negative ticks clamp to frame 0. At tick 170 the idle clip is at (170 − 80) % 80 = 10.
        if (ticks <= DURATION_TICKS) rig.pose("tidal_surge", Math.max(0, ticks), 511, Float.NaN);
        else rig.pose("idle", (ticks - DURATION_TICKS) % 80, 511, Float.NaN);
    }
}
