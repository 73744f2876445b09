/*
 * Defines the cast's tick timings and poses a rig with vortex_orb through tick 80, then loops
 * idle.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

public final class BaisheVortexCast {
    public static final int DURATION_TICKS = 80;
    public static final int RELEASE_TICK = 36;
    public static final int DEMO_IMPACT_TICK = 61;
    public static final int EFFECT_END_TICK = 113;

    public static void pose(QingqiuRig rig, float ticks) {
        // Negative ticks clamp to 0; e.g. tick 100 plays idle at 20.
        if (ticks <= DURATION_TICKS) rig.pose("vortex_orb", Math.max(0.0F, ticks), 0x1FF, Float.NaN);
        else rig.pose("idle", (ticks - DURATION_TICKS) % 80.0F, 0x1FF, Float.NaN);
    }

    private BaisheVortexCast() {}
}
