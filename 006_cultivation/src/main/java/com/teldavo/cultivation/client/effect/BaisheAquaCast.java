package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

/**
 * 出手姿态播放：按时间轴采样 aqua_burst 动作。
 */
public final class BaisheAquaCast {
    public static final int RELEASE_TICK = 22;
    public static final int DEMO_IMPACT_TICK = 35;
    public static final int DURATION_TICKS = 80;

    /**
     * Samples aqua_burst at an age clamped to 0..80 ticks, so negative ages show the first frame.
     */
    public static void pose(QingqiuRig rig, float ageTicks) {
        // Clamped to the cast duration, so the pose holds its last frame afterwards.
        rig.pose("aqua_burst", Math.max(0.0F, Math.min(DURATION_TICKS, ageTicks)), 511, Float.NaN);
    }

    private BaisheAquaCast() {}
}
