package com.teldavo.cultivation.cultivation.beast;

/**
 * The serpent's air snatch toward a target above and ahead, in authored model units (forward is
 * -z). After a wind-up the serpent springs along the line from its resting snout to the target:
 * the neck stretches as far as it can and the body leaps the rest of the way, so the snout meets
 * the target at contact (1.1 s, elapsed 22). It holds the catch until 2.05 s (elapsed 41), then
 * drops back to the ground where it leapt to.
 */
public final class BaisheAerial {
    /** Wind-up end, contact, release and settle times in seconds. */
    public static final double LAUNCH = 0.55, CONTACT = 1.1, RELEASE = 2.05, SETTLE = 2.7;
    /** How far the neck alone can throw the snout. */
    public static final double NECK = 48.0;
    /** Jaw opening (degrees) on the way up. */
    public static final double JAW_OPEN = 45.0;

    private BaisheAerial() {}

    /** Angle (radians, upward positive) of the line from the resting snout to the target. */
    public static double pitch(double heightUnits, double rangeUnits) {
        double[] snout = BaisheBite.restSnout();
        return Math.atan2(heightUnits - snout[1], rangeUnits + snout[2]);
    }

    /** The serpent's pose at the given time of the snatch. */
    public static double[][] frame(double seconds, double pitch, double heightUnits) {
        return frame(seconds, pitch, heightUnits, NECK);
    }

    /** Jaw opening in degrees: open on the way up, shut on the catch, loosened at the release. */
    public static double jaw(double seconds) {
        if (seconds <= LAUNCH) return JAW_OPEN * 0.3 * BaisheBite.smooth(seconds / LAUNCH);
        if (seconds < CONTACT) return JAW_OPEN * (0.3 + 0.7 * BaisheBite.smooth((seconds - LAUNCH) / (CONTACT - 0.1 - LAUNCH)));
        if (seconds < RELEASE) return 5.0;
        return 25.0 * (1.0 - BaisheBite.smooth((seconds - RELEASE) / (SETTLE - RELEASE)));
    }

    /**
     * The body's root offset from where the snatch began (model units, before scale): along the
     * spring line up to contact, held through the catch, then down to the ground. lateral shifts
     * the leap sideways; mirror flips it to the other side.
     */
    public static double[] trajectory(double seconds, double lateral, double heightUnits, double rangeUnits,
                                      boolean mirror) {
        return trajectory(seconds, lateral, heightUnits, rangeUnits, mirror, NECK);
    }

    /** The snout point relative to the (moving) body root at the given time. */
    public static double[] socket(double seconds, double pitch, boolean mirror, double heightUnits) {
        return socket(seconds, pitch, mirror, heightUnits, NECK);
    }

    // Shared by the half form with its own reach.
    static double[][] frame(double seconds, double pitch, double heightUnits, double neck) {
        double[][] out = BaisheBite.restFrame();
        double[] snout = BaisheBite.mouth(out[0]);
        double[] socket = socket(seconds, pitch, false, heightUnits, neck);
        double[] shift = {socket[0] - snout[0], socket[1] - snout[1], socket[2] - snout[2]};
        double w = stretch(seconds);
        for (int i = 0; i < out.length; i++) {
            double k = i == 0 ? 1.0 : Math.max(0.0, 1.0 - (double) i / BaisheBite.NECK);
            k = k * k * (3.0 - 2.0 * k);
            out[i][0] += shift[0] * k;
            out[i][1] += shift[1] * k;
            out[i][2] += shift[2] * k;
        }
        out[0][3] = out[0][3] + (pitch - out[0][3]) * w;
        out[0][4] = out[0][4] * (1.0 - w);
        double[] turned = BaisheBite.mouth(out[0]);
        out[0][0] += socket[0] - turned[0];
        out[0][1] += socket[1] - turned[1];
        out[0][2] += socket[2] - turned[2];
        return out;
    }

    static double[] socket(double seconds, double pitch, boolean mirror, double heightUnits, double neck) {
        double[] snout = BaisheBite.restSnout();
        double reach = Math.min(neck, distance(pitch, heightUnits, snout));
        double e = stretch(seconds) * reach;
        double x = mirror ? -snout[0] : snout[0];
        return new double[]{x, snout[1] + Math.sin(pitch) * e, snout[2] - Math.cos(pitch) * e};
    }

    static double[] trajectory(double seconds, double lateral, double heightUnits, double rangeUnits,
                               boolean mirror, double neck) {
        double pitch = pitch(heightUnits, rangeUnits);
        double[] snout = BaisheBite.restSnout();
        double leapLength = Math.max(0.0, distance(pitch, heightUnits, snout) - neck);
        double up = Math.sin(pitch) * leapLength, ahead = Math.cos(pitch) * leapLength;
        double side = mirror ? -lateral : lateral;
        double rise = BaisheBite.smooth((seconds - LAUNCH) / (CONTACT - LAUNCH));
        double fall = seconds <= RELEASE ? 0.0 : BaisheBite.smooth((seconds - RELEASE) / (SETTLE - RELEASE));
        return new double[]{side * rise, up * rise * (1.0 - fall), -ahead * rise};
    }

    // Distance from the resting snout to the target along the spring line.
    private static double distance(double pitch, double heightUnits, double[] snout) {
        double s = Math.sin(pitch);
        return Math.abs(s) < 1.0E-6 ? 0.0 : Math.max(0.0, (heightUnits - snout[1]) / s);
    }

    // Neck stretch: 0 through the wind-up, full at contact, held through the catch, gone by settle.
    static double stretch(double seconds) {
        if (seconds <= LAUNCH) return 0.0;
        if (seconds <= CONTACT) return BaisheBite.smooth((seconds - LAUNCH) / (CONTACT - LAUNCH));
        if (seconds <= RELEASE) return 1.0;
        return 1.0 - BaisheBite.smooth((seconds - RELEASE) / (SETTLE - RELEASE));
    }
}
