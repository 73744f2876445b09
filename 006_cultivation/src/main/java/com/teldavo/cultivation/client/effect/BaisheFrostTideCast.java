/*
 * Plays frost_tide for the first 240 ticks, clamping negative ticks to 0, then loops idle every 80
 * ticks.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

/** 霜潮施法姿势：施法期间播放 frost_tide，之后循环 idle。 */
public final class BaisheFrostTideCast {
    public static final int DURATION_TICKS = 240;
    public static void pose(QingqiuRig rig, float ticks) {
        if (ticks <= DURATION_TICKS) rig.pose("frost_tide", Math.max(0, ticks), 0x1FF, Float.NaN);
        else rig.pose("idle", ticks % 80, 0x1FF, Float.NaN);
    }
    private BaisheFrostTideCast() {}
}
