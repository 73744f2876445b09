/*
 * Snapshot of one Baishe action, with bounds checking, plus conversion between world positions and
 * yaw-relative offsets measured in sixteenths of a block. toWorld and toAuthor undo each other for
 * the same origin and yaw.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record BaisheActionState(int entityId, UUID actor, long sequence, int phase, int elapsed,
                                float yaw, Vec3 aim, double width, double depth, double height, int releaseSource,
                                double sourceSeconds, double locomotionSeconds,
                                boolean half, boolean frozen, UUID heldTarget) {
    /**
     * Bounds: phase from 0 up to RELEASE, elapsed 0..400, finite yaw, aim components finite and
     * within 512, box sizes 0..256, sourceSeconds 0..20 and a finite locomotionSeconds; a null aim
     * throws NullPointerException.
     */
    public boolean valid() {
        return phase >= 0 && phase <= BaisheAnimations.RELEASE && elapsed >= 0 && elapsed <= 400
                && Float.isFinite(yaw) && finite(aim.f_82479_) && finite(aim.f_82480_) && finite(aim.f_82481_)
                && width >= 0 && width <= 256 && depth >= 0 && depth <= 256
                && height >= 0 && height <= 256
                && Double.isFinite(sourceSeconds) && sourceSeconds >= 0 && sourceSeconds <= 20
                && Double.isFinite(locomotionSeconds);
    }

    private static boolean finite(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 512;
    }

    /**
     * The offset is in sixteenths and is rotated by yaw; at yaw 0, an offset of (16, 0, 16) lands
     * at origin + (-1, 0, -1).
     */
    public static Vec3 toWorld(Vec3 origin, float yaw, double[] offset) {
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return origin.m_82520_((-offset[0] * cos + offset[2] * sin) / 16, offset[1] / 16,
                (-offset[0] * sin - offset[2] * cos) / 16);
    }

    /**
     * Inverse of toWorld: scales the world delta by 16 and applies the opposite rotation, so
     * toAuthor(o, yaw, toWorld(o, yaw, v)) returns v.
     */
    public static Vec3 toAuthor(Vec3 origin, float yaw, Vec3 world) {
        Vec3 delta = world.m_82546_(origin).m_82490_(16);
        double radians = Math.toRadians(yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(-delta.f_82479_ * cos - delta.f_82481_ * sin, delta.f_82480_,
                delta.f_82479_ * sin - delta.f_82481_ * cos);
    }
}
