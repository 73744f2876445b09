package com.teldavo.cultivation.entity;

/**
 * The Xuanting Suanni's pounce curve, by tick of the 44-tick POUNCE track (pounce_motion.json):
 * a stationary crouch through tick 6 (0.30 s), a leap whose forward travel rises smoothly to the
 * full distance at landing (tick 20, 1.02 s) and a 1.72-block arc peaking at tick 10; grounded
 * from landing to the end of the track.
 */
public final class XuantingPounceMotion {
    public static final int CROUCH_END_TICK = 6;
    public static final int PEAK_TICK = 10;
    public static final int LANDING_TICK = 20;
    public static final float PEAK_HEIGHT_BLOCKS = 1.72F;

    private XuantingPounceMotion() {
    }

    /** Share of the pounce distance covered by this tick: 0 while crouching, 1 from landing on. */
    public static float forwardFraction(int tick) {
        if (tick <= CROUCH_END_TICK) return 0.0F;
        if (tick >= LANDING_TICK) return 1.0F;
        double t = (tick - CROUCH_END_TICK) / (double) (LANDING_TICK - CROUCH_END_TICK);
        return (float) (t * t * (3.0D - 2.0D * t));
    }

    /** Height above the straight line from origin to destination, in blocks (before distance scaling). */
    public static float heightBlocks(int tick) {
        if (tick <= CROUCH_END_TICK || tick >= LANDING_TICK) return 0.0F;
        if (tick <= PEAK_TICK) {
            double t = (tick - CROUCH_END_TICK) / (double) (PEAK_TICK - CROUCH_END_TICK);
            return (float) (PEAK_HEIGHT_BLOCKS * Math.sin(t * Math.PI / 2.0D));
        }
        double t = (tick - PEAK_TICK) / (double) (LANDING_TICK - PEAK_TICK);
        return (float) (PEAK_HEIGHT_BLOCKS * Math.cos(t * Math.PI / 2.0D));
    }
}
