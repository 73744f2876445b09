/*
 * Poses the rig for a homing cast: the "homing_rain" clip plays through tick 160, then a looping
 * idle follows.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

public final class BaisheHomingCast {
    public static final int DURATION_TICKS = 160, FIRST_RELEASE_TICK = 63, LAST_RELEASE_TICK = 94;
    private BaisheHomingCast() {}
    public static void pose(QingqiuRig rig, float ticks) {
        // Negative ticks clamp to 0, and tick 200 maps to idle frame 40.
        if (ticks <= DURATION_TICKS) rig.pose("homing_rain", Math.max(0f, ticks), 511, Float.NaN);
        else rig.pose("idle", ticks % 80f, 511, Float.NaN);
    }
}
