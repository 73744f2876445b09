package com.teldavo.cultivation.dragonplayer;

import java.util.function.DoubleBinaryOperator;

/**
 * The dragon body's inertial solve: a chain of 25 spine nodes, one node spacing (= scale blocks)
 * apart, dragged along by the observed feet of the actor, plus the animation clock, gait and
 * action state that {@link DragonAsset#pose} and {@link DragonMesh} read. Coordinates are local
 * to the owner's origin. Angles follow the solver convention: a heading is the direction from
 * head to tail, atan2(x, z), so a Minecraft yaw of 0 (facing +z) is heading pi.
 *
 * <p>Each node holds x, y, z, then its air and water pose weights (ground is what they leave).
 * Node 0 is the head; the model origin (the feet) sits 115/16 node spacings behind it.
 */
public final class DragonControl {
    /** Nodes in the spine chain. */
    public static final int NODES = 25;
    /** Node spacings from the head to the model origin: the mesh maps model z + 115 units to it. */
    static final double FEET = 115.0 / 16.0;
    /** Blocks of horizontal travel per gait cycle at gait scale 1. */
    private static final double STRIDE = 3.0;
    /** Seconds per observation (one game tick). */
    private static final double TICK = 0.05;

    /** Node spacing in blocks; also the size of the body. */
    public final double scale;
    /** Stride scale of the walk cycle (players 1, other bodies their size). */
    public final double gait;
    public boolean juvenile;
    /** Last observed feet, local. */
    public double[] position = new double[3];
    public final double[][] nodes = new double[NODES][5];
    /** Body heading (head to tail), radians. */
    public double yaw;
    /** Look heading in the same convention, and look pitch in radians (down positive). */
    public double lookYaw, lookPitch;
    /** Animation clock in seconds. */
    public double time;
    /** Walk/run cycle position; the pose uses it modulo 1. */
    public double phase;
    /** Smoothed horizontal speed, blocks per tick. */
    public double speed;
    public boolean sprint;
    /** Fly's share against glide for native bodies; NaN (no cross-blend) for players. */
    public double nativeFlyWeight = Double.NaN;
    /** Current action clip name ("" for none) and seconds into it. */
    public String action = "";
    public double actionTime;
    /** Bumped on every reset, so interpolation never crosses one. */
    public long generation;

    public DragonControl(double scale) {
        this(scale, 1.0);
    }

    public DragonControl(double scale, double gait) {
        this.scale = scale;
        this.gait = gait;
        reset(new double[3], Math.PI, "ground");
    }

    /** Lays the chain out straight behind the feet at pos, facing away from heading. */
    public void reset(double[] pos, double heading, String medium) {
        position = new double[] { pos[0], pos[1], pos[2] };
        yaw = heading; lookYaw = heading; lookPitch = 0;
        speed = 0; sprint = false; phase = 0; nativeFlyWeight = Double.NaN;
        double[] back = { Math.sin(heading), 0, Math.cos(heading) };
        double[] weights = weights(medium);
        for (int i = 0; i < NODES; i++) {
            double[] p = add(position, mul(back, (i - FEET) * scale));
            nodes[i] = new double[] { p[0], p[1], p[2], weights[0], weights[1] };
        }
        generation++;
    }

    /** Moves the local origin by (x, y, z); the body itself stays where it is in the world. */
    public void rebase(double x, double y, double z) {
        position[0] -= x; position[1] -= y; position[2] -= z;
        for (double[] node : nodes) { node[0] -= x; node[1] -= y; node[2] -= z; }
    }

    /** One tick of a player-driven body: the body turns with its travel, or slowly toward the look. */
    public void observePlayer(double[] feet, double look, double pitch, String medium, boolean gallop) {
        observe(feet, look, pitch, medium, gallop, true);
        nativeFlyWeight = Double.NaN;
    }

    /** One tick of a native body: as a player, plus the fly/glide blend follows its speed. */
    public void observeNative(double[] feet, double look, double pitch, String medium, boolean gallop) {
        observe(feet, look, pitch, medium, gallop, false);
        double target = speed > 0.1 ? 1.0 : 0.0;
        nativeFlyWeight = Double.isFinite(nativeFlyWeight) ? nativeFlyWeight + (target - nativeFlyWeight) * 0.1 : target;
    }

    private void observe(double[] feet, double look, double pitch, String medium, boolean gallop, boolean player) {
        time += TICK;
        double dx = feet[0] - position[0], dy = feet[1] - position[1], dz = feet[2] - position[2];
        double horizontal = Math.hypot(dx, dz);
        speed += (horizontal - speed) * 0.5;
        sprint = gallop;
        position = new double[] { feet[0], feet[1], feet[2] };
        lookYaw = look; lookPitch = pitch;
        // Moving bodies turn toward their travel; a standing player's body slowly follows the look.
        if (horizontal > 0.02) yaw = wrap(yaw + wrap(Math.atan2(-dx, -dz) - yaw) * 0.3);
        else if (player) yaw = wrap(yaw + wrap(look - yaw) * 0.05);
        phase = (phase + horizontal / (STRIDE * gait)) % 1.0;

        boolean ground = "ground".equals(medium);
        // Off the ground the body pitches with its climb or dive, up to about 45 degrees.
        double climb = ground ? 0 : clamp(Math.atan2(dy, Math.max(horizontal, 1.0e-3)), -0.8, 0.8);
        double[] forward = { -Math.sin(yaw) * Math.cos(climb), Math.sin(climb), -Math.cos(yaw) * Math.cos(climb) };
        double[] head = add(position, mul(forward, FEET * scale));
        double[] back = { Math.sin(yaw), 0, Math.cos(yaw) };
        double[] target = weights(medium);
        double[] before = { nodes[0][3], nodes[0][4] };
        nodes[0][0] = head[0]; nodes[0][1] = head[1]; nodes[0][2] = head[2];
        nodes[0][3] += (target[0] - nodes[0][3]) * 0.25;
        nodes[0][4] += (target[1] - nodes[0][4]) * 0.25;
        for (int i = 1; i < NODES; i++) {
            double[] node = nodes[i], lead = nodes[i - 1];
            // Follow the leader: each node is pulled to exactly one spacing behind the one before.
            double[] link = sub(node, lead);
            if (ground) link[1] = 0;
            double[] p = add(lead, mul(len(link) < 1.0e-6 ? back : unit(link), scale));
            if (ground) p[1] = position[1];
            node[0] = p[0]; node[1] = p[1]; node[2] = p[2];
            // Pose weights run down the body as a wave, one node behind the other.
            double air = node[3], water = node[4];
            node[3] += (before[0] - node[3]) * 0.5;
            node[4] += (before[1] - node[4]) * 0.5;
            before[0] = air; before[1] = water;
        }
    }

    /** Lays every node on the surface that probe gives for local (x, z), in a ground pose. */
    public void settleGround(double heading, DoubleBinaryOperator probe) {
        yaw = heading;
        for (double[] node : nodes) {
            double y = probe.applyAsDouble(node[0], node[2]);
            if (Double.isFinite(y)) node[1] = y;
            node[3] = 0; node[4] = 0;
        }
    }

    private static double[] weights(String medium) {
        return "water".equals(medium) ? new double[] { 0, 1 } : "air".equals(medium) ? new double[] { 1, 0 } : new double[] { 0, 0 };
    }

    // Vector helpers: all work on the first three components, so spine nodes can be passed whole.
    public static double[] add(double[] a, double[] b) { return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] }; }
    public static double[] sub(double[] a, double[] b) { return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] }; }
    public static double[] mul(double[] a, double s) { return new double[] { a[0] * s, a[1] * s, a[2] * s }; }
    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    public static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }
    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }
    /** Length 1 in the same direction; a (near) zero vector comes back as zeros. */
    public static double[] unit(double[] a) { double l = len(a); return l < 1.0e-12 ? new double[3] : mul(a, 1.0 / l); }
    /** Linear blend: t = 0 gives a, t = 1 gives b. */
    public static double[] mix(double[] a, double[] b, double t) { return add(mul(a, 1 - t), mul(b, t)); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
    /** Smoothstep from 0 at e0 to 1 at e1. */
    public static double smooth(double e0, double e1, double x) {
        double t = e1 == e0 ? (x < e0 ? 0 : 1) : clamp((x - e0) / (e1 - e0), 0, 1);
        return t * t * (3 - 2 * t);
    }
    /** An angle brought into (-pi, pi]. */
    public static double wrap(double a) {
        double r = Math.IEEEremainder(a, Math.PI * 2);
        return r <= -Math.PI ? r + Math.PI * 2 : r;
    }
}
