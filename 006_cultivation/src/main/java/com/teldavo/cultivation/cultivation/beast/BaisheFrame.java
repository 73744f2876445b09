/*
 * Maps points between the world and the unscaled authored model space that Baishe animations are
 * laid out in, using BaisheActionState's origin-and-yaw transforms plus a uniform scale and a
 * fixed Z shift.
 */
package com.teldavo.cultivation.cultivation.beast;

import net.minecraft.world.phys.Vec3;

/** Converts between gameplay-scaled offsets and the unscaled authored coordinates. */
public final class BaisheFrame {
    /**
     * Z offset between the authored coordinate origin and the entity origin, in unscaled units.
     */
    public static final float AUTHOR_Z = 31.0F;

    /**
     * World target to authored space: rotate into the local frame, divide by scale, then subtract
     * AUTHOR_Z; a local z of 64 at scale 2 becomes 64/2 - 31 = 1.
     */
    public static Vec3 target(Vec3 origin, float yaw, Vec3 target, double scale) {
        return BaisheActionState.toAuthor(origin, yaw, target).m_82490_(1.0 / scale)
                .m_82520_(0, 0, -AUTHOR_Z);
    }

    /**
     * Authored point to world, reversing target's steps: add AUTHOR_Z, multiply by scale, then
     * rotate out; z 1 at scale 2 becomes (1 + 31) * 2 = 64 before toWorld.
     */
    public static Vec3 socket(Vec3 origin, float yaw, double[] point, double scale) {
        return BaisheActionState.toWorld(origin, yaw,
                new double[]{point[0] * scale, point[1] * scale, (point[2] + AUTHOR_Z) * scale});
    }

    private BaisheFrame() {}
}
