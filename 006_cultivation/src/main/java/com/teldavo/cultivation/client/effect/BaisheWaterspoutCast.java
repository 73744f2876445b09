/*
 * Poses the rig for a waterspout cast: the waterspout clip for the first 240 ticks (negative ages
 * clamped to 0), then a looping 80-tick idle clip.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

public final class BaisheWaterspoutCast {
    public static final int DURATION_TICKS = 240;

    private BaisheWaterspoutCast() {
    }

    public static void pose(QingqiuRig rig, float ageTicks) {
        if (ageTicks <= DURATION_TICKS) {
            rig.pose("waterspout", Math.max(0.0F, ageTicks), 0x1ff, Float.NaN);
        } else {
            rig.pose("idle", ageTicks % 80.0F, 0x1ff, Float.NaN);
        }
    }
}
