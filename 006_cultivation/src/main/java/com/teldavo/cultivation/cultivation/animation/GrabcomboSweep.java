/*
 * Finds when a box moving by delta first touches a fixed box, returning the fraction of delta, a
 * face normal on the entered component and a contact point, or null when no new contact happens
 * within the move.
 */
package com.teldavo.cultivation.cultivation.animation;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Exact moving-AABB versus AABB entry test. */
public final class GrabcomboSweep {
    public record Hit(double fraction, Vec3 normal, Vec3 point) {}

    private GrabcomboSweep() {
    }

    public static Hit hit(AABB moving, Vec3 delta, AABB obstacle) {
        Vec3 center = moving.m_82399_();
        double[] start = {center.f_82479_, center.f_82480_, center.f_82481_};
        double[] move = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        double[] half = {moving.m_82362_() / 2.0, moving.m_82376_() / 2.0, moving.m_82385_() / 2.0};
        double[] min = {obstacle.f_82288_, obstacle.f_82289_, obstacle.f_82290_};
        double[] max = {obstacle.f_82291_, obstacle.f_82292_, obstacle.f_82293_};
        double enter = 0.0;
        double exit = 1.0;
        int axis = -1;
        double normalSign = 0.0;
        boolean alreadyIntersecting = true;

        for (int i = 0; i < 3; i++) {
            if (!Double.isFinite(start[i]) || !Double.isFinite(move[i])) throw new IllegalArgumentException("nonfinite sweep");
            // Growing the obstacle by the moving box's half-extents lets the sweep follow only the
            // moving center.
            double lower = min[i] - half[i];
            double upper = max[i] + half[i];
            if (start[i] < lower - 1.0e-8 || start[i] > upper + 1.0e-8) alreadyIntersecting = false;
            // A component that barely moves must already lie within range, or no hit can occur.
            if (Math.abs(move[i]) < 1.0e-10) {
                if (start[i] < lower || start[i] > upper) return null;
                continue;
            }

            double t0 = (lower - start[i]) / move[i];
            double t1 = (upper - start[i]) / move[i];
            // Moving toward higher values enters through lower, so the normal is negative; for
            // center 0, half 0.5, move 4 and obstacle 2 to 3: t0 0.375, t1 0.875, normal -1.
            double sign = -1.0;
            if (t0 > t1) {
                double swap = t0;
                t0 = t1;
                t1 = swap;
                sign = 1.0;
            }
            // Keeps the latest entry and the component it came from, since contact starts only
            // once every component overlaps.
            if (t0 >= enter) {
                enter = t0;
                axis = i;
                normalSign = sign;
            }
            exit = Math.min(exit, t1);
            if (enter > exit) return null;
        }

        // Null if the boxes already overlap within 1e-8 on all components, if no moving
        // component's entry reached 0, or if entry lies outside 0 to 1.
        if (alreadyIntersecting || axis < 0 || enter < 0.0 || enter > 1.0) return null;
        double[] normal = new double[] {0.0, 0.0, 0.0};
        normal[axis] = normalSign;
        Vec3 n = new Vec3(normal[0], normal[1], normal[2]);
        Vec3 point = center.m_82549_(delta.m_82490_(enter)).m_82546_(n.m_82490_(half[axis]));
        return new Hit(enter, n, point);
    }
}
