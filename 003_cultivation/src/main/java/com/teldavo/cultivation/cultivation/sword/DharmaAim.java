/*
 * Picks an aim point, and optionally a living target, along an entity's look direction within 96
 * blocks. It casts a block ray, collects living entities in a box around that ray, and drops any
 * that are behind the eye, out of range, off the padded ray, past the loaded prefix or hidden by
 * blocks. The lowest-scoring survivor becomes the target. With no target the point is the block
 * hit, or else a point 64 blocks out. On server levels, rays stop where loaded chunks end.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.util.ChunkResidency;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** 法宝瞄准沿玩家视线方向选择目标点与目标实体。 */
public final class DharmaAim {
    public static final double RANGE = 96.0;

    private DharmaAim() {}

    public record Selection(Vec3 point, @Nullable LivingEntity target) {
        public @Nullable LivingEntity target() { return target; }
    }

    public static Selection resolve(LivingEntity owner) {
        Vec3 eye = owner.m_146892_(), look = owner.m_20154_().m_82541_();
        Vec3 rayEnd = safeEnd(owner, eye, eye.m_82549_(look.m_82490_(RANGE)));
        HitResult block = clip(owner, eye, rayEnd);
        // 未加载区段会缩短射线终点。
        Vec3 fallback = block.m_6662_() == HitResult.Type.BLOCK
                ? block.m_82450_()
                : safeEnd(owner, eye, eye.m_82549_(look.m_82490_(64)));
        LivingEntity best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : owner.m_9236_().m_6443_(
                LivingEntity.class,
                new AABB(eye, rayEnd).m_82400_(2.2),
                e -> e != owner && e.m_6084_() && !e.m_5833_() && e.m_6087_() && !e.m_20365_(owner))) {
            Vec3 center = candidate.m_20191_().m_82399_();
            Vec3 offset = center.m_82546_(eye);
            // Projecting onto the unit look vector gives the candidate's depth along the ray;
            // negative depth means it is behind the eye.
            double distance = offset.m_82526_(look);
            if (distance < 0.0 || distance > RANGE) continue;
            // Padding grows with depth, clamped to 0.3 through 1.8: depth 10 gives 0.45, and depth
            // 40 or more gives 1.8, so distant targets are easier to catch.
            double padding = Math.min(1.8, Math.max(0.3, distance * 0.045));
            if (candidate.m_20191_().m_82400_(padding).m_82371_(eye, rayEnd).isEmpty()) continue;
            // 目标中心必须位于已加载的射线前缀内。
            Vec3 safeCenter = safeEnd(owner, eye, center);
            // If clamping moved the center at all (squared shift above 1e-8), the center lies
            // beyond the loaded prefix.
            if (safeCenter.m_82557_(center) > 1.0e-8) continue;
            HitResult visibility = clip(owner, eye, center);
            // A candidate is skipped only when a block is hit strictly nearer than its center; the
            // 1e-6 tolerance keeps a hit at the center itself from rejecting it.
            if (visibility.m_6662_() == HitResult.Type.BLOCK
                    && eye.m_82557_(visibility.m_82450_()) + 1.0e-6 < eye.m_82557_(center)) continue;
            Vec3 radial = offset.m_82546_(look.m_82490_(distance));
            // Squared perpendicular offset divided by squared depth (with depth floored at 1)
            // measures angular miss: 1 block off at depth 10 gives 0.01.
            double angular = radial.m_82556_() / Math.max(1.0, distance * distance);
            // Entities whose unpadded box the ray crosses score between -1.0 and -0.99, beating
            // any non-negative angular score, and the nearer one wins. Other entities rank by
            // angle, with a tiny distance term breaking ties.
            double score = candidate.m_20191_().m_82371_(eye, rayEnd).isPresent()
                    ? -1.0 + distance / RANGE * 0.01
                    : angular + distance * 1.0e-7;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best == null
                ? new Selection(fallback, null)
                : new Selection(best.m_20191_().m_82399_(), best);
    }

    private static Vec3 safeEnd(LivingEntity owner, Vec3 eye, Vec3 raw) {
        // Off server levels the unclamped end point is used.
        return owner.m_9236_() instanceof ServerLevel level
                ? ChunkResidency.residentRayPrefixEnd(level, eye, raw)
                : raw;
    }

    private static HitResult clip(LivingEntity owner, Vec3 eye, Vec3 rayEnd) {
        return owner.m_9236_() instanceof ServerLevel level
                ? ChunkResidency.residentClip(level, eye, rayEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)
                : owner.m_9236_().m_45547_(new ClipContext(
                eye, rayEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
    }
}
