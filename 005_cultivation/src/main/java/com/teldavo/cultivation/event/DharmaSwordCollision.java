package com.teldavo.cultivation.event;

import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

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

/** Collision and carving checks for flying dharma-sword spells. */
public final class DharmaSwordCollision {
    private DharmaSwordCollision() {
    }

    /**
     * kind is 2 for a block, with block set, and 1 for a living entity, with target set and a zero
     * normal.
     */
    public record Contact(Vec3 point, Vec3 normal, int kind,
                          @Nullable BlockHitResult block, @Nullable LivingEntity target) {
    }

    /**
     * Return the earliest solid (kind 2) or living-entity (kind 1) intersection along
     * {@code from -> to}, or null when there is none. On a tie the block contact wins.
     */
    public static Contact firstContact(ServerLevel level, LivingEntity owner, Entity carrier,
                                       Vec3 from, Vec3 to, double radius) {
        BlockHitResult solid = ChunkResidency.residentClip(
                level, from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, carrier);
        // The entity search covers only the segment up to the block hit, so entities behind it are
        // ignored.
        Vec3 blockEnd = solid.m_6662_() == HitResult.Type.MISS ? to : solid.m_82450_();
        Contact nearest = solid.m_6662_() == HitResult.Type.MISS ? null
                : new Contact(blockEnd, Vec3.m_82528_(solid.m_82434_().m_122436_()), 2,
                        solid, null);
        // Seeded with the block distance even on a miss. A null nearest still lets the first
        // entity hit in.
        double best = from.m_82557_(blockEnd);
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(from, blockEnd).m_82400_(radius),
                e -> e != owner && !e.m_213877_() && e.m_6084_() && !e.m_5833_()
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(owner, e))) {
            AABB inflated = target.m_20191_().m_82400_(radius);
            // A start inside the inflated box gives contact at from. An end inside gives contact
            // at blockEnd, when the clip alone reports nothing.
            Optional<Vec3> hit = inflated.m_82390_(from)
                    ? Optional.of(from) : inflated.m_82371_(from, blockEnd);
            if (hit.isEmpty() && inflated.m_82390_(blockEnd)) hit = Optional.of(blockEnd);
            if (hit.isPresent() && visibleTarget(level, carrier, from, blockEnd, target)) {
                double distance = from.m_82557_(hit.get());
                // Strict less-than, so a block at equal distance is kept over an entity.
                if (nearest == null || distance < best) {
                    nearest = new Contact(hit.get(), Vec3.f_82478_, 1,
                            null, target);
                    best = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * Keep a motion inside the world border and build height, then cut it at the end of resident
     * chunks. A start outside those bounds yields no motion.
     */
    public static Vec3 safeMotionEnd(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        double fraction = 1.0;
        WorldBorder border = level.m_6857_();
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] motion = {delta.f_82479_, delta.f_82480_, delta.f_82481_};
        // The 0.01 inset keeps a clamped end strictly inside the border and build height.
        double[] low = {border.m_61955_() + 0.01, level.m_141937_() + 0.01,
                border.m_61956_() + 0.01};
        double[] high = {border.m_61957_() - 0.01, level.m_151558_() - 0.01,
                border.m_61958_() - 0.01};
        for (int axis = 0; axis < 3; axis++) {
            // A start outside any bound returns from unchanged, meaning no motion.
            if (start[axis] < low[axis] || start[axis] > high[axis]) return from;
            if (motion[axis] > 0.0) {
                // The smallest fraction over all axes wins. Start x 90, high 99.99, motion +20
                // gives 0.4995.
                fraction = Math.min(fraction, (high[axis] - start[axis]) / motion[axis]);
            }
            if (motion[axis] < 0.0) {
                fraction = Math.min(fraction, (low[axis] - start[axis]) / motion[axis]);
            }
        }
        Vec3 bounded = from.m_82549_(delta.m_82490_(Math.max(0.0, fraction)));
        return ChunkResidency.residentRayPrefixEnd(level, from, bounded);
    }

    /**
     * A block can be carved when it lies in build height, inside the border and in a resident chunk,
     * is outside the owner's clearance box, and may be broken by spells.
     */
    public static boolean canCarve(ServerLevel level, LivingEntity owner, BlockPos pos) {
        return canCarve(level, owner, pos, 2.5);
    }

    public static boolean canCarve(ServerLevel level, LivingEntity owner, BlockPos pos,
                                   double ownerSelfClearance) {
        // The upper build limit is exclusive. A block exactly at it cannot be carved.
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(pos)
                || !ChunkResidency.isResident(level, pos)) {
            return false;
        }
        // A block whose center lies in the owner's box grown by the clearance (2.5 by default) is
        // never carved.
        if (owner.m_20191_().m_82400_(ownerSelfClearance).m_82390_(Vec3.m_82512_(pos))) return false;
        return SpellTerrainDestructionHelper.canBreakTerrainBlock(level, pos)
                && !SpellTerrainDestructionHelper.wouldRefuseSetBlock(
                        level, pos, Blocks.f_50016_.m_49966_(), owner);
    }

    /**
     * Clip the ray with carvable blocks treated as empty, so it stops at the first block that cannot
     * be carved; a ray leaving resident chunks stops where they end.
     */
    public static BlockHitResult firstUnbreakable(ServerLevel level, LivingEntity owner, Entity carrier,
                                                  Vec3 from, Vec3 to) {
        return firstUnbreakable(level, owner, carrier, from, to, 2.5);
    }

    public static BlockHitResult firstUnbreakable(ServerLevel level, LivingEntity owner, Entity carrier,
                                                  Vec3 from, Vec3 to, double ownerSelfClearance) {
        Vec3 bounded = ChunkResidency.residentRayPrefixEnd(level, from, to);
        // When residency cuts the ray short, a block hit at the cut point, facing along the
        // motion, is returned. Callers then stop there as at a wall.
        if (bounded.m_82557_(to) > 1.0E-12) {
            Vec3 delta = to.m_82546_(from);
            return new BlockHitResult(bounded,
                    Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_),
                    BlockPos.m_274446_(bounded), false);
        }
        // A zero-length ray returns a miss without clipping.
        if (from.m_82557_(to) < 1.0E-12) return ChunkResidency.missAt(from, to);
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, carrier) {
            @Override
            public VoxelShape m_45694_(BlockState state,
                                       BlockGetter world,
                                       BlockPos pos) {
                // Carvable positions get Shapes.m_83040_(), and all others keep their usual shape.
                // The clip therefore ends at the first block canCarve rejects.
                return canCarve(level, owner, pos, ownerSelfClearance)
                        ? Shapes.m_83040_()
                        : super.m_45694_(state, world, pos);
            }
        });
    }

    /** Closest point to {@code point} on the segment {@code from -> to}. */
    public static Vec3 closestOnSegment(Vec3 from, Vec3 to, Vec3 point) {
        Vec3 segment = to.m_82546_(from);
        // Clamped to the segment, and the divisor is floored at 1.0E-12 so a zero-length segment
        // returns from. From (0,0,0) to (10,0,0): point (4,3,0) gives (4,0,0), and point (-2,1,0)
        // gives from.
        double fraction = Math.max(0.0,
                Math.min(1.0, point.m_82546_(from).m_82526_(segment) / Math.max(1.0E-12, segment.m_82556_())));
        return from.m_82549_(segment.m_82490_(fraction));
    }

    /**
     * A living entity is visible when the segment from the ray point closest to its box center to
     * the nearest point of its box stays in resident chunks and is not blocked by solid terrain.
     */
    public static boolean visibleTarget(ServerLevel level, Entity carrier, Vec3 from, Vec3 to,
                                        LivingEntity target) {
        AABB body = target.m_20191_();
        Vec3 rayPoint = closestOnSegment(from, to, body.m_82399_());
        // The ray point is clamped into the box per axis, giving the box point nearest to it.
        Vec3 bodyPoint = new Vec3(Math.max(body.f_82288_, Math.min(body.f_82291_, rayPoint.f_82479_)),
                Math.max(body.f_82289_, Math.min(body.f_82292_, rayPoint.f_82480_)),
                Math.max(body.f_82290_, Math.min(body.f_82293_, rayPoint.f_82481_)));
        // Not visible if the sight segment leaves resident chunks before reaching the box.
        if (ChunkResidency.residentRayPrefixEnd(level, rayPoint, bodyPoint).m_82557_(bodyPoint)
                > 1.0E-12) return false;
        // When the ray point is already in the box, nothing can lie between, so no clip is needed.
        if (rayPoint.m_82557_(bodyPoint) < 1.0E-12) return true;
        return ChunkResidency.residentClip(level, rayPoint, bodyPoint,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, carrier).m_6662_()
                == HitResult.Type.MISS;
    }
}
