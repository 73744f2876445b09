/*
 * Finds what a sword sweeping from one point to another touches first, and limits its movement to
 * the world border, build height and loaded chunks. firstContact clips the segment against solid
 * blocks, shortens it to that hit, then tests living entities along the shorter segment. Each
 * entity's box is grown by the radius, and visibleTarget rejects entities that are walled off from
 * the path. safeMotionEnd bounds a move before it is made. canCarve decides whether a block may be
 * removed, and firstUnbreakable casts a ray that passes through such blocks so it stops at the
 * first block that cannot be removed.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DharmaSwordCollision {
    private DharmaSwordCollision() {}

    /**
     * kind is 2 for a block contact, which carries the block hit and the struck face's normal, and
     * 1 for an entity contact, which carries the target and a zero normal.
     */
    public record Contact(Vec3 point, Vec3 normal, int kind, @Nullable BlockHitResult block,
                          @Nullable LivingEntity target) {}

    public static Contact firstContact(ServerLevel level, LivingEntity owner, Entity carrier,
                                       Vec3 from, Vec3 to, double radius) {
        BlockHitResult solid = ChunkResidency.residentClip(level, from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, carrier);
        // Entities are searched only up to the block hit, so anything behind the first solid block
        // can never be the contact.
        Vec3 end = solid.m_6662_() == HitResult.Type.MISS ? to : solid.m_82450_();
        Contact nearest = solid.m_6662_() == HitResult.Type.MISS ? null
                : new Contact(end, Vec3.m_82528_(solid.m_82434_().m_122436_()), 2, solid, null);
        // Squared distance to the block hit; an entity replaces the block contact only if it is
        // strictly closer.
        double distance = from.m_82557_(end);
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(from, end).m_82400_(radius),
                e -> e != owner && !e.m_213877_() && e.m_6084_() && !e.m_5833_()
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(owner, e))) {
            AABB box = target.m_20191_().m_82400_(radius);
            // A segment starting inside the grown box touches at its start; otherwise the clipped
            // entry point is used, and if that fails but the segment ends inside the box, the end
            // counts.
            Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, end);
            if (hit.isEmpty() && box.m_82390_(end)) hit = Optional.of(end);
            if (hit.isEmpty() || !visibleTarget(level, carrier, from, end, target)) continue;
            double d = from.m_82557_(hit.get());
            if (nearest == null || d < distance) {
                nearest = new Contact(hit.get(), Vec3.f_82478_, 1, null, target);
                distance = d;
            }
        }
        return nearest;
    }

    /**
     * Scales the move by the largest fraction in [0, 1] that keeps every axis 0.01 inside the
     * border and the height limits, then trims it to loaded chunks; e.g. from x=0 toward x=10 with
     * an upper limit of 4.99 gives fraction 0.499, ending at x=4.99.
     */
    public static Vec3 safeMotionEnd(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        double fraction = 1.0;
        WorldBorder border = level.m_6857_();
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] step = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        double[] low = {border.m_61955_() + 0.01, level.m_141937_() + 0.01, border.m_61956_() + 0.01};
        double[] high = {border.m_61957_() - 0.01, level.m_151558_() - 0.01, border.m_61958_() - 0.01};
        for (int i = 0; i < 3; i++) {
            // A start already outside the limits allows no motion at all.
            if (start[i] < low[i] || start[i] > high[i]) return from;
            if (step[i] > 0.0) fraction = Math.min(fraction, (high[i] - start[i]) / step[i]);
            if (step[i] < 0.0) fraction = Math.min(fraction, (low[i] - start[i]) / step[i]);
        }
        Vec3 bounded = from.m_82549_(delta.m_82490_(Math.max(0.0, fraction)));
        return ChunkResidency.residentRayPrefixEnd(level, from, bounded);
    }

    /**
     * Refuses positions outside build height or the border, in unloaded chunks, or whose block
     * centre lies within 2.5 blocks of the owner's box, before asking the terrain helper whether
     * the block breaks and whether replacing it with air would be refused.
     */
    public static boolean canCarve(ServerLevel level, LivingEntity owner, BlockPos pos) {
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_() ||
                !level.m_6857_().m_61937_(pos) || !ChunkResidency.isResident(level, pos)) return false;
        if (owner.m_20191_().m_82400_(2.5).m_82390_(Vec3.m_82512_(pos))) return false;
        return SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos) &&
                !SpellTerrainDestructionHelper.wouldRefuseSetBlock(
                        level, pos, Blocks.f_50016_.m_49966_(), owner);
    }

    public static BlockHitResult firstUnbreakable(ServerLevel level, LivingEntity owner,
                                                  Entity carrier, Vec3 from, Vec3 to) {
        // If the ray leaves loaded chunks, a block hit is built at the last loaded point, facing
        // along the travel direction, so unloaded terrain acts as an unbreakable wall.
        Vec3 residentEnd = ChunkResidency.residentRayPrefixEnd(level, from, to);
        if (residentEnd.m_82557_(to) > 1.0E-12) {
            Vec3 delta = to.m_82546_(from);
            return new BlockHitResult(residentEnd, Direction.m_122366_(
                    delta.f_82479_, delta.f_82480_, delta.f_82481_),
                    BlockPos.m_274446_(residentEnd), false);
        }
        // A zero-length ray reports a miss rather than clipping.
        if (from.m_82557_(to) < 1.0E-12) return ChunkResidency.missAt(from, to);
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, carrier) {
            @Override
            public VoxelShape m_45694_(BlockState state, BlockGetter world, BlockPos pos) {
                // Carvable blocks get an empty collision shape, so the clip passes through them.
                return canCarve(level, owner, pos) ? Shapes.m_83040_()
                        : super.m_45694_(state, world, pos);
            }
        });
    }

    /**
     * Projects the point onto the segment and clamps the fraction to [0, 1]; the 1.0E-12 floor
     * keeps a zero-length segment from dividing by zero and yields from. Example: from (0,0,0) to
     * (10,0,0) with point (3,5,0) gives fraction 0.3, result (3,0,0).
     */
    public static Vec3 closestOnSegment(Vec3 from, Vec3 to, Vec3 point) {
        Vec3 segment = to.m_82546_(from);
        double fraction = Math.max(0.0, Math.min(1.0, point.m_82546_(from)
                .m_82526_(segment) / Math.max(1.0E-12, segment.m_82556_())));
        return from.m_82549_(segment.m_82490_(fraction));
    }

    public static boolean visibleTarget(ServerLevel level, Entity carrier,
                                        Vec3 from, Vec3 to, LivingEntity target) {
        AABB box = target.m_20191_();
        // The path point nearest the box centre is joined to the box point nearest it, and the
        // target is visible only if that short line stays in loaded chunks and crosses no collider
        // block.
        Vec3 point = closestOnSegment(from, to, box.m_82399_());
        Vec3 source = point;
        Vec3 end = new Vec3(
                Math.max(box.f_82288_, Math.min(box.f_82291_, source.f_82479_)),
                Math.max(box.f_82289_, Math.min(box.f_82292_, source.f_82480_)),
                Math.max(box.f_82290_, Math.min(box.f_82293_, source.f_82481_)));
        if (ChunkResidency.residentRayPrefixEnd(level, source, end).m_82557_(end) > 1.0E-12) {
            return false;
        }
        // When the path point lies inside the box the line is empty, so the target counts as
        // visible.
        if (source.m_82557_(end) < 1.0E-12) return true;
        return ChunkResidency.residentClip(level, source, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, carrier).m_6662_() == HitResult.Type.MISS;
    }
}
