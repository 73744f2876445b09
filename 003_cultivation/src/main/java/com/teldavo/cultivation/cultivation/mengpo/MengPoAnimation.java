/*
 * Maps Meng Po's animation ids to clips: sanitize turns any id outside 0 to COUNT-1 into IDLE, and
 * durationTicks looks up the clip length through MengPoPoseData and converts it to whole game
 * ticks.
 */
package com.teldavo.cultivation.cultivation.mengpo;

/** Action ids for Meng Po's animation clips. */
public final class MengPoAnimation {

    public static final int IDLE = 0;
    public static final int WALK = 1;
    public static final int OFFER_SOUP = 2;
    public static final int STAFF_CAST = 3;
    public static final int STAFF_EXTEND = 4;
    public static final int STAFF_EXTEND_START = 5;
    public static final int STAFF_EXTEND_HOLD = 6;
    public static final int STAFF_EXTEND_END = 7;
    public static final int GREET = 8;
    public static final int TALK = 9;
    public static final int LOOK_AROUND = 10;
    public static final int REPLENISH = 11;
    public static final int INSPECT_SOUP = 12;
    public static final int HURT = 13;
    public static final int DEATH = 14;
    public static final int COUNT = 15;
    public static final double STAFF_CAST_EVENT_TICK = 24.4;
    public static final int STAFF_EXTEND_EVENT_TICK = 37;

    private MengPoAnimation() {}

    /**
     * Examples: -1 and 15 both become IDLE (0), while 14 stays DEATH.
     */
    public static int sanitize(int action) { return action < 0 || action >= COUNT ? IDLE : action; }

    public static int durationTicks(int action) {
        // Seconds times 20 ticks, rounded up, so a 1.01 second clip lasts 21 ticks rather than 20.
        return (int) Math.ceil(MengPoPoseData.clip(sanitize(action)).seconds() * 20.0);
    }
}
