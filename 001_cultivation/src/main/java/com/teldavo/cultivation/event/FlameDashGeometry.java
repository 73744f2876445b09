/*
 * Collision geometry for a dash. It sweeps the caster's bounding box along a path in 1/16-block
 * steps and refines the first blocked step with 14 rounds of bisection. It also ray-traces for
 * solid blocks, passing through two barrier block types. A box is safe only when the caster
 * collides with nothing in it and level.m_6857_().m_61935_ accepts it. The remaining helpers
 * project points onto segments and normalize directions, rejecting non-finite or near-zero
 * vectors.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class FlameDashGeometry {
    /**
     * Sweep resolution in blocks (1/16).
     */
    private static final double SWEEP_STEP = 0.0625D;
    private static final double EPSILON = 1.0E-6D;
    private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
    /**
     * Caps how many barrier blocks one ray may pass through, so the scan stays bounded.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;

    private FlameDashGeometry() {}

    /**
     * Returns the distance to the first unsafe box position, or positive infinity if every sample
     * is safe. For maxDistance 1.0 it samples 0.0625 through 1.0. Bisection shrinks the failing
     * 0.0625 interval to about 3.8e-6, and the upper (unsafe) bound is returned.
     */
    static double firstSolidMovementContact(ServerLevel level, LivingEntity caster, Vec3 direction, double maxDistance) {
        AABB startBox = caster.m_20191_();
        double last = 0.0D;
        for (double distance = SWEEP_STEP; distance <= maxDistance + EPSILON; distance += SWEEP_STEP) {
            double current = Math.min(maxDistance, distance);
            AABB moved = startBox.m_82383_(direction.m_82490_(current));
            if (!isSafeBox(level, caster, moved)) {
                double lower = last;
                double upper = current;
                for (int i = 0; i < 14; i++) {
                    double mid = (lower + upper) * 0.5D;
                    if (isSafeBox(level, caster, startBox.m_82383_(direction.m_82490_(mid)))) lower = mid;
                    else upper = mid;
                }
                return upper;
            }
            last = current;
            if (current >= maxDistance) break;
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Returns the safe fraction of the movement, or 0 for invalid input. Unlike
     * firstSolidMovementContact, it returns the lower (safe) bisection bound. For a length of 0.1,
     * steps is ceil(1.6) = 2, so fractions 0.5 and 1.0 are tested. A zero-length move returns 1
     * only if the start box is safe.
     */
    static double safeBoxPathFraction(ServerLevel level, LivingEntity caster, AABB startBox, Vec3 movement) {
        if (level == null || caster == null || startBox == null || movement == null
                || !Double.isFinite(movement.f_82479_) || !Double.isFinite(movement.f_82480_)
                || !Double.isFinite(movement.f_82481_)) return 0.0D;
        double length = movement.m_82553_();
        if (length < EPSILON) return isSafeBox(level, caster, startBox) ? 1.0D : 0.0D;
        int steps = Math.max(1, (int) Math.ceil(length / SWEEP_STEP));
        double last = 0.0D;
        for (int i = 1; i <= steps; i++) {
            double fraction = (double) i / steps;
            if (!isSafeBox(level, caster, startBox.m_82383_(movement.m_82490_(fraction)))) {
                double lower = last;
                double upper = fraction;
                for (int j = 0; j < 14; j++) {
                    double mid = (lower + upper) * 0.5D;
                    if (isSafeBox(level, caster, startBox.m_82383_(movement.m_82490_(mid)))) lower = mid;
                    else upper = mid;
                }
                return lower;
            }
            last = fraction;
        }
        return 1.0D;
    }

    /**
     * Support means the caster collides with something in the box shifted 0.075 blocks down.
     */
    static boolean isSupported(ServerLevel level, LivingEntity caster, AABB box) {
        return level.m_186434_(caster, box.m_82386_(0.0D, -0.075D, 0.0D)).iterator().hasNext();
    }

    /**
     * Steps back from the candidate's distance in 1/16 increments until the box is safe or the
     * distance reaches 0. Offsets are applied to the caster's current box, so start should match
     * that box's position and direction should be a unit vector.
     */
    static Vec3 backtrackToSafeEndpoint(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 candidate, Vec3 direction) {
        AABB startBox = caster.m_20191_();
        double distance = start.m_82554_(candidate);
        while (distance > 0.0D && !isSafeBox(level, caster, startBox.m_82383_(direction.m_82490_(distance)))) {
            distance = Math.max(0.0D, distance - SWEEP_STEP);
        }
        return start.m_82549_(direction.m_82490_(distance));
    }

    @Nullable
    static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
        Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) return null;
        Vec3 segmentStart = start;
        for (int iteration = 0; iteration <= MAX_BARRIER_BLOCK_SKIPS; iteration++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    segmentStart, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) return null;
            if (!isTransientBarrierBlock(level, hit.m_82425_())) return hit;

            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // The comparison uses squared distances from the original start.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) return null;
            segmentStart = next;
        }
        // 跳过屏障方块的次数达到上限后放弃扫描。
        return null;
    }

    static Vec3 closestPoint(Vec3 start, Vec3 end, Vec3 point) {
        return start.m_82549_(end.m_82546_(start).m_82490_(segmentFraction(start, end, point)));
    }

    /**
     * Clamps the projection to [0, 1]; a degenerate segment gives 0. For example, start (0,0,0),
     * end (2,0,0) and point (3,1,0) give 6/4 = 1.5, which is clamped to 1.
     */
    static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < EPSILON) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSqr));
    }

    static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20191_().m_82399_();
    }

    @Nullable
    static Vec3 safeDirection(@Nullable Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-12D) return null;
        return direction.m_82541_();
    }

    static boolean isSafeBox(ServerLevel level, LivingEntity caster, AABB box) {
        return !level.m_186434_(caster, box).iterator().hasNext() && level.m_6857_().m_61935_(box);
    }

    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        // 这些屏障方块在射线检测中被跳过。
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 remaining = end.m_82546_(inside);
        double remainingLength = remaining.m_82556_();
        if (remainingLength < 1.0E-8D) return null;
        BlockPos pos = hit.m_82425_();
        double exit = 1.0D;
        exit = Math.min(exit, positiveExitFraction(inside.f_82479_, remaining.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D));
        exit = Math.min(exit, positiveExitFraction(inside.f_82480_, remaining.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D));
        exit = Math.min(exit, positiveExitFraction(inside.f_82481_, remaining.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        if (!Double.isFinite(exit) || exit < 0.0D || exit > 1.0D) return null;
        return inside.m_82549_(remaining.m_82490_(exit)).m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * An axis with near-zero delta returns infinity, so it never limits the exit. A negative
     * fraction is clamped to 0.
     */
    private static double positiveExitFraction(double origin, double delta, double lower, double upper) {
        if (delta > EPSILON) return Math.max(0.0D, (upper - origin) / delta);
        if (delta < -EPSILON) return Math.max(0.0D, (lower - origin) / delta);
        return Double.POSITIVE_INFINITY;
    }
}
