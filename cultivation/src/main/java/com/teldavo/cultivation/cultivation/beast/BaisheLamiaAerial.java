package com.teldavo.cultivation.cultivation.beast;

/**
 * The half (lamia) form's air snatch: the same spring, timing and landing as {@link BaisheAerial},
 * with the shorter reach of the raised upper body; its socket is where the hands close.
 */
public final class BaisheLamiaAerial {
    /** How far the raised upper body alone can carry the hands. */
    public static final double REACH = 32.0;

    private BaisheLamiaAerial() {}

    /** Angle (radians, upward positive) of the spring line toward the target. */
    public static double pitch(double heightUnits, double rangeUnits) {
        return BaisheAerial.pitch(heightUnits, rangeUnits);
    }

    /** The tail and waist pose at the given time of the snatch. */
    public static double[][] frame(double seconds, double pitch, double heightUnits) {
        return BaisheAerial.frame(seconds, pitch, heightUnits, REACH);
    }

    /** The body's root offset from where the snatch began. */
    public static double[] trajectory(double seconds, double lateral, double heightUnits, double rangeUnits,
                                      boolean mirror) {
        return BaisheAerial.trajectory(seconds, lateral, heightUnits, rangeUnits, mirror, REACH);
    }

    /** The grasp point relative to the (moving) body root at the given time. */
    public static double[] socket(double seconds, double pitch, boolean mirror, double heightUnits) {
        return BaisheAerial.socket(seconds, pitch, mirror, heightUnits, REACH);
    }
}
