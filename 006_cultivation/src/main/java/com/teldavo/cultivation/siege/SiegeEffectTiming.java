/*
 * Shows burning on ready frames, on load frames from tick 130, and on fire frames before tick 25.
 */
package com.teldavo.cultivation.siege;

/** 判定当前动画帧是否显示燃烧效果。 */
public final class SiegeEffectTiming {
    public static boolean burning(SiegeAnimation.Frame frame) {
        return frame.clip().equals("ready") || frame.clip().equals("load") && frame.ticks() >= 130F
                || frame.clip().equals("fire") && frame.ticks() < 25F;
    }
    private SiegeEffectTiming() {}
}
