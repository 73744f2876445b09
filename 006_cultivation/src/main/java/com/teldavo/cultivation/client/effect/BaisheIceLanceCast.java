/*
 * Picks the rig clip for an ice-lance cast: ice_lance for the first 160 ticks, with negative ticks
 * held at zero, then idle looping every 80 ticks.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

public final class BaisheIceLanceCast {
    public static final int DURATION_TICKS = 160;

    private BaisheIceLanceCast() {}

    public static void pose(QingqiuRig rig, float ticks) {
        if (ticks <= DURATION_TICKS) {
            rig.pose("ice_lance", Math.max(0.0F, ticks), 511, Float.NaN);
        } else {
            // A finished cast falls back to the looping idle clip.
            rig.pose("idle", ticks % 80.0F, 511, Float.NaN);
        }
    }
}
