/*
 * Constants for the ice lance in local units of a sixteenth of a block, seconds and game ticks.
 */
package com.teldavo.cultivation.cultivation.beast;

/** 冰枪巡航常量。 */
public final class BaisheIceLanceSpec {
    /**
     * LENGTH 288 is the span from the tail at -52 to the rest tip at -340.
     */
    public static final double X = 64, Y = 36, TAIL_Z = -52;
    public static final double LENGTH = 288, RADIUS = 22, RELEASE = 2.4;
    public static final double SPEED = 960, TRAVEL = 768, DURATION = 8;
    public static final double SPIN = 1.875, ORBIT_RATE = 1.25;
    public static final double WAKE_HISTORY = 0.224;
    public static final double WAKE_DRIFT = 43.75;
    /** 碰撞判定用的圆柱半径（局部单位）。 */
    public static final double COLLISION_RADIUS = 22.80139435;
    /**
     * 2.4 seconds times 20 gives tick 48. END_TICK 64 is release plus TRAVEL/SPEED of 0.8 s, when
     * full travel is reached.
     */
    public static final int RELEASE_TICK = (int)Math.ceil(RELEASE * 20);
    public static final int END_TICK = 64;
    public static final int MAX_TARGETS = 16;
    public static final float DAMAGE = 28;

    private BaisheIceLanceSpec() { }
}
