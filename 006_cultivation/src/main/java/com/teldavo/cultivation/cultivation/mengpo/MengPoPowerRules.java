/*
 * Holds constants and stateless geometry for the staff's powers. waveRadius and punchRadius grow a
 * radius from elapsed progress with caps. closest and bodyDistanceSquared measure how near a
 * segment comes to a point or an axis-aligned box.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure math and limits for the Meng Po staff's powers. */
public final class MengPoPowerRules {

    public static final double DOMAIN_RADIUS = 96.0D;
    public static final double PUNCH_DISTANCE = 112.0D;
    public static final double PUNCH_SPEED = 3.2D;
    public static final double PUNCH_OWNER_CLEARANCE = 0.25D;
    public static final int STAFF_THRUST_TICK = 37;
    public static final int STAFF_GROUND_TICK = 25;
    public static final int THRUST_END_TICK = 72;
    public static final int GROUND_END_TICK = 57;
    public static final int CONTROL_TICKS = 140;
    public static final int SCANS_PER_TICK = 4_096;
    public static final int WRITES_PER_TICK = 600;
    public static final int GLOBAL_WRITES_PER_TICK = 1_200;
    public static final int SKY_STEP_DISTANCE = 128;

    private MengPoPowerRules() {
    }

    /**
     * Grows 3 blocks per unit of age, treats negative ages as 0, and reaches the 96 cap at age 32.
     */
    public static double waveRadius(int age) {
        return Math.min(DOMAIN_RADIUS, Math.max(0, age) * 3.0D);
    }

    /**
     * At progress 50 this is 2.4+4.5=6.9; growth stops at 10.4 once progress passes about 88.9.
     */
    public static double punchRadius(double progress) {
        return 2.4D + Math.min(8.0D, progress * 0.09D);
    }

    /** Exact closest point on a line segment. */
    public static Vec3 closest(Vec3 start, Vec3 end, Vec3 point) {
        // t is the projection of the point onto the segment, clamped to 0..1; a segment shorter
        // than about 3e-5 returns start.
        Vec3 direction = end.m_82546_(start);
        double lengthSqr = direction.m_82556_();
        double t = lengthSqr < 1.0E-9D
                ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(direction) / lengthSqr));
        return start.m_82549_(direction.m_82490_(t));
    }

    /** Exact segment-to-AABB distance, including origins that already overlap the body. */
    public static double bodyDistanceSquared(Vec3 start, Vec3 end, AABB box) {
        // Cuts the segment at every parameter where it crosses a face plane. On each piece every
        // axis is either inside the box or stays on one side, so the squared distance is a
        // quadratic in t and is minimised exactly.
        double[] origin = {start.f_82479_, start.f_82480_, start.f_82481_};
        double[] delta = {end.f_82479_ - start.f_82479_, end.f_82480_ - start.f_82480_,
                end.f_82481_ - start.f_82481_};
        double[] minimum = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] maximum = {box.f_82291_, box.f_82292_, box.f_82293_};
        // Two endpoints plus at most two crossings per axis make at most eight parameters.
        double[] ts = new double[8];
        int count = 0;
        ts[count++] = 0.0D;
        ts[count++] = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            // An axis that barely moves cannot cross its faces, so it adds no cut.
            if (Math.abs(delta[axis]) <= 1.0E-12D) {
                continue;
            }
            for (double limit : new double[]{minimum[axis], maximum[axis]}) {
                double t = (limit - origin[axis]) / delta[axis];
                if (t > 0.0D && t < 1.0D) {
                    ts[count++] = t;
                }
            }
        }
        Arrays.sort(ts, 0, count);
        double best = Double.POSITIVE_INFINITY;
        for (int index = 1; index < count; index++) {
            // The midpoint of a piece tells which axes are outside, and which face, for the whole
            // piece.
            double probe = (ts[index - 1] + ts[index]) * 0.5D;
            double slope = 0.0D;
            double constant = 0.0D;
            for (int axis = 0; axis < 3; axis++) {
                double coordinate = origin[axis] + delta[axis] * probe;
                if (coordinate < minimum[axis] || coordinate > maximum[axis]) {
                    double clamped = coordinate < minimum[axis] ? minimum[axis] : maximum[axis];
                    // Each outside axis adds (origin + delta*t - face)^2, whose derivative terms
                    // sum into slope and constant; the minimum is at t = -constant/slope, clamped
                    // to the piece.
                    slope += delta[axis] * delta[axis];
                    constant += delta[axis] * (origin[axis] - clamped);
                }
            }
            // A near-zero slope means every outside axis is stationary, so the distance is flat on
            // the piece and the probe suffices.
            double tangent = slope < 1.0E-20D
                    ? probe
                    : Math.max(ts[index - 1], Math.min(ts[index], -constant / slope));
            // The gap is recomputed at the chosen t against the real box, not the probe's clamp.
            double distanceSqr = 0.0D;
            for (int axis = 0; axis < 3; axis++) {
                double coordinate = origin[axis] + delta[axis] * tangent;
                double gap = coordinate < minimum[axis] ? minimum[axis] - coordinate
                        : coordinate > maximum[axis] ? coordinate - maximum[axis] : 0.0D;
                distanceSqr += gap * gap;
            }
            best = Math.min(best, distanceSqr);
        }
        // Returns 0 whenever the segment touches or starts inside the box; a zero-length segment
        // gives one piece and reduces to a point-to-box distance.
        return best;
    }
}
