package com.teldavo.cultivation.cultivation.beast;

/**
 * Retargets serpent frames onto the half (lamia) form: the serpent rows drive the tail, the head
 * row becomes the waist where the human upper body sits, and the arms are posed for the clip.
 * Positions are authored model units like the frames; the upper-body angles are degrees.
 */
public final class BaisheLamiaRetarget {
    /** Shoulder offset from the waist: sideways and up. */
    public static final double SHOULDER_X = 5.0, SHOULDER_Y = 8.0;
    /** Shoulder-to-hand length of a straightened arm. */
    public static final double ARM = 16.0;

    private BaisheLamiaRetarget() {}

    /**
     * The retargeted pose: 49 body rows (row 0 unused by the tail), the waist position, the upper
     * body's yaw and the torso, head, arm and forearm angles (pitch, yaw, roll in degrees).
     */
    public record Pose(double[][] body, double[] waist, double yaw, double[] torso, double[] head,
                       double[] armR, double[] armL, double[] elbowR, double[] elbowL) {}

    /**
     * Retargets a frame of a coil or air clip. The arms close in front of the chest as the clip's
     * progress (0..1) grows; during the release they open again as the source clip's grip lets go.
     */
    public static Pose adapt(double[][] frame, String clip, double seconds, double progress,
                             String releaseSource, double sourceSeconds) {
        double p = Math.max(0.0, Math.min(1.0, progress));
        double[] head = frame[0];
        double[] torso = {Math.toDegrees(head[3]), 0.0, Math.toDegrees(head[5])};
        double[] armR = {-80.0 * p, 0.0, 12.0 * p};
        double[] armL = {-80.0 * p, 0.0, -12.0 * p};
        double[] elbow = {-30.0 * p, 0.0, 0.0};
        return new Pose(copy(frame), new double[]{head[0], head[1], head[2]}, Math.toDegrees(head[4]),
                torso, new double[]{0.0, 0.0, 0.0}, armR, armL, elbow.clone(), elbow.clone());
    }

    /** Retargets a strike frame with both arms reaching straight at the aim point. */
    public static Pose strike(double[][] pose, String clip, double time, double[] aim) {
        Pose base = adapt(pose, clip, time, 0.0, clip, time);
        double[] armR = reach(shoulder(base, true), aim);
        double[] armL = reach(shoulder(base, false), aim);
        return new Pose(base.body(), base.waist(), base.yaw(), base.torso(), base.head(),
                armR, armL, new double[]{0.0, 0.0, 0.0}, new double[]{0.0, 0.0, 0.0});
    }

    /** Where the right (or left) hand of the pose is, in the frame's units. */
    public static double[] hand(Pose pose, boolean right) {
        double[] s = shoulder(pose, right);
        double[] arm = rotate(new double[]{0.0, -ARM, 0.0}, right ? pose.armR() : pose.armL());
        return new double[]{s[0] + arm[0], s[1] + arm[1], s[2] + arm[2]};
    }

    /**
     * Turns a vector by pitch, yaw and roll in degrees: roll about z first, then pitch about x,
     * then yaw about the vertical; yaw 0 keeps -z forward, pitch tips -z upward.
     */
    public static double[] rotate(double[] v, double[] degrees) {
        double pitch = Math.toRadians(degrees[0]), yaw = Math.toRadians(degrees[1]), roll = Math.toRadians(degrees[2]);
        double x = v[0], y = v[1], z = v[2];
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double x1 = x * cr - y * sr, y1 = x * sr + y * cr, z1 = z;
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double y2 = y1 * cp - z1 * sp, z2 = y1 * sp + z1 * cp;
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        return new double[]{x1 * cy + z2 * sy, y2, -x1 * sy + z2 * cy};
    }

    private static double[] shoulder(Pose pose, boolean right) {
        double[] offset = rotate(new double[]{right ? -SHOULDER_X : SHOULDER_X, SHOULDER_Y, 0.0},
                new double[]{0.0, pose.yaw(), 0.0});
        return new double[]{pose.waist()[0] + offset[0], pose.waist()[1] + offset[1], pose.waist()[2] + offset[2]};
    }

    // Arm angles that turn the hanging arm (0, -1, 0) to point from the shoulder at the aim.
    private static double[] reach(double[] shoulder, double[] aim) {
        double dx = aim[0] - shoulder[0], dy = aim[1] - shoulder[1], dz = aim[2] - shoulder[2];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1.0E-9) return new double[]{0.0, 0.0, 0.0};
        dx /= len; dy /= len; dz /= len;
        double pitch = Math.acos(Math.max(-1.0, Math.min(1.0, -dy)));
        double yaw = Math.sin(pitch) < 1.0E-9 ? 0.0 : Math.atan2(-dx, -dz);
        return new double[]{Math.toDegrees(pitch), Math.toDegrees(yaw), 0.0};
    }

    private static double[][] copy(double[][] frame) {
        double[][] out = new double[frame.length][];
        for (int i = 0; i < frame.length; i++) out[i] = frame[i].clone();
        return out;
    }
}
