/*
 * Runs a per-mover movement state machine one tick at a time. Each tick the caller passes step the
 * grounded flag, eligibility, key states, current velocity and facing, and gets back the velocity
 * to apply plus flags for jumps, glides and dashes. Between calls the fields keep the key-press
 * history, the single air jump, a shared glide and dash tick budget, the dash count, the cooldown
 * and the launch window after a ground jump. So one instance must see the consecutive ticks of a
 * single mover. A grounded tick resets the air state and re-arms it; clear also disarms.
 */
package com.teldavo.cultivation.cultivation.animation;

/** Air jumps, a bounded glide and short air dashes. */
public final class QinggongMovement {
    public static final double FIRST = 0.68;
    public static final double SECOND = 0.72;
    public static final double AIR_SPEED = 0.48;
    public static final double GLIDE_SPEED = 0.70;
    public static final double SINK = -0.05;
    public static final double ACCEL = 0.055;
    public static final double DASH_SPEED = 1.65;
    public static final double DASH_DECAY = 0.92;
    public static final double DASH_SINK = -0.025;
    public static final int MAX_GLIDE_TICKS = 180;
    public static final int DASH_TICKS = 12;
    public static final int DASH_COOLDOWN = 18;
    public static final int MAX_DASHES = 2;
    public record Input(boolean grounded, boolean eligible, boolean jumpDown, boolean glideHeld,
            boolean horizontalCollision, double vx, double vy, double vz,
            double forwardX, double forwardZ, boolean dashDown) {
        /**
         * This shorter constructor fixes dashDown to false, so callers that use it never start a
         * dash.
         */
        public Input(boolean grounded, boolean eligible, boolean jumpDown, boolean glideHeld,
                boolean horizontalCollision, double vx, double vy, double vz,
                double forwardX, double forwardZ) {
            this(grounded, eligible, jumpDown, glideHeld, horizontalCollision, vx, vy, vz,
                    forwardX, forwardZ, false);
        }
    }
    public record Result(double vx, double vy, double vz, boolean overrideVertical,
            int jumpKind, boolean gliding, boolean dashStarted, boolean dashing,
            int dashesRemaining, int dashCooldownTicks) {}
    /**
     * The previous tick's keys are kept so that only a press, not a held key, counts as an edge.
     */
    private boolean held, dashHeld;
    /**
     * armed becomes true only on a grounded tick. After clear(), no air jump or dash can start
     * until the mover lands.
     */
    private boolean usedAir, armed;
    /**
     * Glide ticks and dash ticks both count against MAX_GLIDE_TICKS, so each dash tick shortens
     * the glide left, and the reverse.
     */
    private int glideTicks;
    private int dashLeft, cooldown, dashes, launchLeft;
    private double dashX, dashZ;

    public boolean airJumpUsed() { return usedAir; }
    public int glideTicks() { return glideTicks; }
    public int dashesRemaining() { return MAX_DASHES - dashes; }

    private Result result(double x, double y, double z, boolean override, int jump,
            boolean glide, boolean started, boolean dashing) {
        return new Result(x, y, z, override, jump, glide, started, dashing,
                dashesRemaining(), cooldown);
    }
    public Result step(Input input) {
        if (!Double.isFinite(input.vx) || !Double.isFinite(input.vy)
                || !Double.isFinite(input.vz) || !Double.isFinite(input.forwardX)
                || !Double.isFinite(input.forwardZ)) {
            throw new IllegalArgumentException("nonfinite movement input");
        }
        // Key state is stored before any early return. A jump held through an ineligible tick
        // therefore does not fire when eligibility returns.
        boolean edge = input.jumpDown && !held;
        boolean dashEdge = input.dashDown && !dashHeld;
        held = input.jumpDown;
        dashHeld = input.dashDown;
        // The cooldown counts down even on ineligible ticks. A grounded tick then forces it to
        // zero.
        cooldown = Math.max(0, cooldown - 1);
        if (input.grounded) {
            usedAir = false;
            glideTicks = 0;
            armed = true;
            dashes = 0;
            dashLeft = 0;
            cooldown = 0;
            launchLeft = 0;
        }
        // When ineligible or colliding, the velocity passes through unchanged and any dash or
        // launch is cancelled. The air-jump flag and the glide budget are kept.
        if (!input.eligible || input.horizontalCollision) {
            dashLeft = 0;
            launchLeft = 0;
            return result(input.vx, input.vy, input.vz, false, 0, false, false, false);
        }
        int jump = 0;
        double y = input.vy;
        if (edge && input.grounded) {
            jump = 1;
            y = FIRST;
        } else if (edge && !input.grounded && armed && !usedAir) {
            jump = 2;
            y = SECOND;
            usedAir = true;
        }
        if (jump != 0) {
            dashLeft = 0;
            // A ground jump opens a launch window of DASH_TICKS. The jump tick itself uses one of
            // them, which leaves 11 damped ticks.
            launchLeft = jump == 1 ? DASH_TICKS : 0;
        }

        double horizontal = Math.hypot(input.forwardX, input.forwardZ);
        double nx = horizontal > 1e-9 ? input.forwardX / horizontal : 0;
        // A facing shorter than 1e-9 counts as having no direction. That gives zero horizontal
        // targets and blocks a dash from starting.
        double nz = horizontal > 1e-9 ? input.forwardZ / horizontal : 0;
        boolean start = dashEdge && !input.grounded && jump == 0 && armed
                && horizontal > 1e-9 && cooldown == 0 && dashes < MAX_DASHES
                && glideTicks < MAX_GLIDE_TICKS;
        if (start) {
            launchLeft = 0;
            dashes++;
            dashLeft = DASH_TICKS;
            cooldown = DASH_COOLDOWN;
            // Initial speed is not tied to current movement speed.
            dashX = nx * DASH_SPEED;
            dashZ = nz * DASH_SPEED;
        }

        // A dash tick returns the stored velocity before it decays: 1.65, then 1.518, then 1.397
        // and so on for 12 ticks. Vertical speed is clamped, so a y of 0.5 becomes 0.12 and a y of
        // -0.3 becomes -0.025.
        if (dashLeft > 0 && glideTicks < MAX_GLIDE_TICKS) {
            double x = dashX;
            double z = dashZ;
            // Vertical speed is clamped between DASH_SINK and a small rise.
            double dy = Math.max(DASH_SINK, Math.min(0.12, y));
            dashX *= DASH_DECAY;
            dashZ *= DASH_DECAY;
            dashLeft--;
            glideTicks++;
            // Skip the ordinary air-control blend entirely.
            return result(x, dy, z, true, 0, false, start, true);
        }

        if (jump == 1) {
            launchLeft--;
            // A ground jump replaces horizontal velocity with 2.25 times the unit facing. With no
            // facing, this is zero.
            return result(nx * 2.25, y, nz * 2.25, true, jump, false, false, false);
        }
        if (launchLeft > 0 && jump == 0) {
            launchLeft--;
            // During the launch window horizontal speed loses 10% per tick. Vertical override
            // stays false, so the game keeps control of falling.
            return result(input.vx * 0.90, y, input.vz * 0.90, false, 0, false, false, false);
        }

        // Gliding starts only after descent begins.
        boolean glide = !input.grounded && jump == 0 && input.glideHeld
                && y <= 0 && glideTicks < MAX_GLIDE_TICKS;
        if (glide) {
            y = SINK;
            glideTicks++;
        }
        // A grounded tick without a jump passes the velocity through, so air control and gliding
        // only happen off the ground.
        if (input.grounded && jump == 0) {
            return result(input.vx, input.vy, input.vz, false, 0, false, false, false);
        }

        double target = glide ? GLIDE_SPEED : AIR_SPEED;
        double tx = nx * target;
        double tz = nz * target;
        double dx = tx - input.vx;
        double dz = tz - input.vz;
        double dt = Math.hypot(dx, dz);
        // Each tick horizontal velocity moves at most ACCEL toward the target. For example, with
        // vx 0 and a target of 0.48 along x, dt is 0.48, the fraction is 0.055/0.48, and vx
        // becomes 0.055.
        double fraction = dt > ACCEL ? ACCEL / dt : 1;
        return result(input.vx + dx * fraction, y, input.vz + dz * fraction,
                jump != 0 || glide, jump, glide, false, false);
    }

    /**
     * Unlike landing, this also disarms the mover, releases both keys and forgets the dash
     * direction.
     */
    public void clear() {
        held = false;
        dashHeld = false;
        usedAir = false;
        armed = false;
        glideTicks = 0;
        dashLeft = 0;
        cooldown = 0;
        dashes = 0;
        launchLeft = 0;
        dashX = 0;
        dashZ = 0;
    }
}
