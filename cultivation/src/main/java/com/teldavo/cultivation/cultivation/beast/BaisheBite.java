package com.teldavo.cultivation.cultivation.beast;

/**
 * The serpent's bite in authored model units (16 per block, forward is -z, the head joint rests at
 * height 24 with the snout 15 ahead of it). The strike is solved once per target: the snout
 * reaches the contact point at the contact time, then the head draws back to rest. Frames have
 * the rows of {@link BaishePlayerMotion#NAMES} (head first) and nine values per row: position,
 * pitch, yaw, roll in radians and three scales.
 */
public final class BaisheBite {
    /** Snout offset from the head joint, along the head's facing. */
    public static final double SNOUT = 15.0;
    /** Farthest the head can be thrown from its rest position. */
    public static final double REACH = 64.0;
    /** Joints behind the head that follow the lunge, with falling weight. */
    public static final int NECK = 12;
    /** Time the head needs to draw back to rest after contact. */
    public static final double RECOVER = 0.5;
    /** Jaw opening (degrees) before the strike closes. */
    public static final double JAW_OPEN = 42.0;

    private BaisheBite() {}

    /** A solved strike: when the snout touches, where, and the head's facing at that moment. */
    public record Solution(double contactSeconds, double[] target, double[] contact,
                           double pitch, double yaw) {}

    /**
     * Solves a strike that touches at contactSeconds toward the target (x, y, z). A target beyond
     * {@link #REACH} of the resting snout is met at the edge of reach along the same line.
     */
    public static Solution contactSolve(double contactSeconds, double x, double y, double z) {
        double[] rest = restSnout();
        double dx = x - rest[0], dy = y - rest[1], dz = z - rest[2];
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double[] contact;
        if (distance <= REACH || distance < 1.0E-9) {
            contact = new double[]{x, y, z};
        } else {
            double k = REACH / distance;
            contact = new double[]{rest[0] + dx * k, rest[1] + dy * k, rest[2] + dz * k};
        }
        // The head faces along the line from its rest snout to the target.
        double len = Math.max(1.0E-9, distance);
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, dy / len)));
        double yaw = distance < 1.0E-9 ? 0.0 : Math.atan2(-dx, -dz);
        return new Solution(Math.max(1.0E-3, contactSeconds), new double[]{x, y, z}, contact, pitch, yaw);
    }

    /** The pose of a standing bite at the given time. */
    public static double[][] poseFor(double seconds, Solution solution) {
        return strike(restFrame(), seconds, solution);
    }

    /** The full nine-value pose of a standing bite (same as {@link #poseFor}). */
    public static double[][] fullPose(double seconds, Solution solution) {
        return poseFor(seconds, solution);
    }

    /**
     * A bite thrown while slithering: the travelling body wave runs on locomotion time while the
     * head strikes the target on attack time, touching at 0.45 s like a standing bite.
     */
    public static double[][] movingPose(double attackSeconds, double locomotionSeconds,
                                        double x, double y, double z) {
        BaishePlayerMotion.Frame frame = new BaishePlayerMotion.Frame();
        frame.extend = 1.0;
        frame.speed = 1.0;
        frame.phase = locomotionSeconds * Math.PI * 2.0;
        double[][] out = new double[49][9];
        BaishePlayerMotion.poseInto(frame, locomotionSeconds, new double[49][3], out);
        return strike(out, attackSeconds, contactSolve(0.45, x, y, z));
    }

    /** Jaw opening in degrees for a moving bite: open on the way in, shut at contact, eased back. */
    public static double movingJaw(double attackSeconds) {
        return jaw(attackSeconds, 0.45);
    }

    /** The snout point of a head row (row 0 of a frame), in the same units as the row. */
    public static double[] mouth(double[] head) {
        double[] tip = BaisheLamiaRetarget.rotate(new double[]{0.0, 0.0, -SNOUT * head[8]},
                new double[]{Math.toDegrees(head[3]), Math.toDegrees(head[4]), Math.toDegrees(head[5])});
        return new double[]{head[0] + tip[0], head[1] + tip[1], head[2] + tip[2]};
    }

    /** The eight corners of a row's body box (unscaled, unturned), for contact tests. */
    public static double[][] interactionCorners(int index) {
        if (index < 0 || index >= BaishePlayerMotion.BOUNDS.length) return new double[0][];
        double[] lo = BaishePlayerMotion.BOUNDS[index][0], hi = BaishePlayerMotion.BOUNDS[index][1];
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++) {
            corners[i] = new double[]{(i & 1) == 0 ? lo[0] : hi[0], (i & 2) == 0 ? lo[1] : hi[1],
                    (i & 4) == 0 ? lo[2] : hi[2]};
        }
        return corners;
    }

    // Jaw: opens to JAW_OPEN by 80% of the way in, snaps shut at contact, relaxes to 0 after.
    static double jaw(double seconds, double contact) {
        if (seconds <= 0.0) return 0.0;
        if (seconds < contact) return JAW_OPEN * smooth(seconds / (contact * 0.8));
        return JAW_OPEN * 0.1 * (1.0 - smooth((seconds - contact) / RECOVER));
    }

    // How far along the lunge the head is: eased out to 1 at contact, eased back to 0 after.
    static double lunge(double seconds, double contact) {
        if (seconds <= 0.0) return 0.0;
        if (seconds <= contact) return smooth(seconds / contact);
        return 1.0 - smooth((seconds - contact) / RECOVER);
    }

    /** The resting coil pose (extend 0, no motion). */
    static double[][] restFrame() {
        double[][] out = new double[49][9];
        BaishePlayerMotion.poseInto(new BaishePlayerMotion.Frame(), 0.0, new double[49][3], out);
        return out;
    }

    static double[] restSnout() {
        return mouth(restFrame()[0]);
    }

    // Moves the head (and the neck, less and less) so the snout travels toward the contact point.
    private static double[][] strike(double[][] base, double seconds, Solution solution) {
        double w = lunge(seconds, solution.contactSeconds());
        double[] head = base[0];
        double[] snout = mouth(head);
        double[] shift = {
                (solution.contact()[0] - snout[0]) * w,
                (solution.contact()[1] - snout[1]) * w,
                (solution.contact()[2] - snout[2]) * w};
        double[][] out = new double[base.length][];
        for (int i = 0; i < base.length; i++) {
            out[i] = base[i].clone();
            double k = i == 0 ? 1.0 : Math.max(0.0, 1.0 - (double) i / NECK);
            k = k * k * (3.0 - 2.0 * k);
            out[i][0] += shift[0] * k;
            out[i][1] += shift[1] * k;
            out[i][2] += shift[2] * k;
        }
        // Turning the head changes where the snout sits; the turn is applied first, then the head
        // is placed so the snout lands exactly on the lunge point.
        double pitch = head[3] + (solution.pitch() - head[3]) * w;
        double yaw = head[4] + angle(solution.yaw() - head[4]) * w;
        out[0][3] = pitch;
        out[0][4] = yaw;
        double[] aim = {snout[0] + shift[0], snout[1] + shift[1], snout[2] + shift[2]};
        double[] turned = mouth(out[0]);
        out[0][0] += aim[0] - turned[0];
        out[0][1] += aim[1] - turned[1];
        out[0][2] += aim[2] - turned[2];
        return out;
    }

    private static double angle(double a) {
        return Math.atan2(Math.sin(a), Math.cos(a));
    }

    static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }
}
