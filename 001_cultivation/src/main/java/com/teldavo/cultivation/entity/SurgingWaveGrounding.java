/*
 * Finds the surface a carrier should ride on by scanning one block column for the highest
 * collision-shape top or fluid top inside a window around a reference height. resolveStep turns
 * that sample into a next position. The step may be capped descent, a wall stop that keeps the
 * current height, or a flat move when no ground lies close enough below. The launch helpers use
 * the same sample with a fallback height. isGroundSupport separately decides whether a ray-hit
 * block is low and continuous enough to count as ground. Shapes are read as merged vertical
 * intervals at the sampled x/z, with small epsilons absorbing rounding at box edges and block
 * faces.
 */
package com.teldavo.cultivation.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the surging-wave carrier on the terrain by sampling block and fluid surfaces.
 */
public final class SurgingWaveGrounding {
    /**
     * Vertical offset between a surface and the carrier's y. Every position returned sits at
     * surfaceY + 0.96, and resolveStep subtracts it to recover the current surface.
     */
    public static final double CARRIER_HEIGHT = 0.96D;
    /**
     * Largest rise treated as a plain step in isReachableSurface. A thin decoration up to 0.125
     * taller can still be climbed.
     */
    public static final double MAX_STEP_UP = 1.02D;
    /**
     * resolveStep never lowers the surface by more than this per call, so large drops are taken in
     * stages.
     */
    public static final double MAX_DESCENT_PER_TICK = 2.00D;
    /**
     * Depth below the reference that the column scan covers. Deeper ground is treated as no
     * ground.
     */
    public static final double MAX_GROUND_SEARCH_DROP = 4.00D;
    /**
     * Height above the reference that the column scan covers. Anything higher is ignored rather
     * than reported as a wall.
     */
    private static final double MAX_WALL_SAMPLE_RISE = 2.25D;
    private static final double SURFACE_EPSILON = 0.035D;
    /**
     * Layers at most this thick, plus SURFACE_EPSILON, can be stepped onto or accepted above a
     * ceiling.
     */
    private static final double MAX_THIN_DECORATION_HEIGHT = 0.125D;
    private static final double CROSS_SECTION_EPSILON = 1.0E-5D;
    private static final double SHAPE_CONTINUITY_EPSILON = 1.0E-5D;

    private SurgingWaveGrounding() {
    }

    public static Vec3 snapLaunchPosition(
        Level level,
        Vec3 horizontalPosition,
        double fallbackSurfaceY,
        @Nullable Entity collisionContext
    ) {
        // Convenience overload that ignores no block.
        return snapLaunchPosition(level, horizontalPosition, fallbackSurfaceY, collisionContext, pos -> false);
    }

    public static Vec3 snapLaunchPosition(
        Level level,
        Vec3 horizontalPosition,
        double fallbackSurfaceY,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        SurfaceSample sample = reachableLaunchSurface(
            level,
            horizontalPosition,
            fallbackSurfaceY,
            collisionContext,
            ignoredBlock
        );
        // Without a reachable sample the carrier is placed on fallbackSurfaceY, so the launch
        // still gets a position.
        double surfaceY = sample == null ? fallbackSurfaceY : sample.surfaceY();
        return new Vec3(horizontalPosition.f_82479_, surfaceY + CARRIER_HEIGHT, horizontalPosition.f_82481_);
    }

    public static boolean hasReachableLaunchSurface(
        Level level,
        Vec3 horizontalPosition,
        double fallbackSurfaceY,
        @Nullable Entity collisionContext
    ) {
        return hasReachableLaunchSurface(level, horizontalPosition, fallbackSurfaceY, collisionContext, pos -> false);
    }

    public static boolean hasReachableLaunchSurface(
        Level level,
        Vec3 horizontalPosition,
        double fallbackSurfaceY,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        return reachableLaunchSurface(level, horizontalPosition, fallbackSurfaceY, collisionContext, ignoredBlock) != null;
    }

    public static double sampleSurfaceY(
        Level level,
        Vec3 horizontalPosition,
        double referenceSurfaceY,
        @Nullable Entity collisionContext
    ) {
        return sampleSurfaceY(level, horizontalPosition, referenceSurfaceY, collisionContext, pos -> false);
    }

    public static double sampleSurfaceY(
        Level level,
        Vec3 horizontalPosition,
        double referenceSurfaceY,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        SurfaceSample sample = highestSurface(
            level,
            horizontalPosition.f_82479_,
            horizontalPosition.f_82481_,
            referenceSurfaceY,
            collisionContext,
            ignoredBlock
        );
        // NaN means nothing solid or fluid lies in the scanned window. Callers must test with
        // Double.isNaN, since comparisons with NaN are all false.
        return sample == null ? Double.NaN : sample.surfaceY();
    }

    private static @Nullable SurfaceSample reachableLaunchSurface(
        Level level,
        Vec3 horizontalPosition,
        double fallbackSurfaceY,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        SurfaceSample sample = highestSurface(
            level,
            horizontalPosition.f_82479_,
            horizontalPosition.f_82481_,
            fallbackSurfaceY,
            collisionContext,
            ignoredBlock
        );
        // A launch surface is refused when it is missing, too high to step onto, or more than
        // 4.035 below the fallback.
        if (sample == null
            || !isReachableSurface(
                level,
                sample,
                horizontalPosition.f_82479_,
                horizontalPosition.f_82481_,
                fallbackSurfaceY,
                collisionContext
            )
            || sample.surfaceY() < fallbackSurfaceY - MAX_GROUND_SEARCH_DROP - SURFACE_EPSILON) {
            return null;
        }
        return sample;
    }

    public static GroundingResult resolveStep(
        Level level,
        Vec3 currentCarrier,
        Vec3 horizontalTarget,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        // Carrier at y 65.96 gives currentSurface 65.0.
        double currentSurface = currentCarrier.f_82480_ - CARRIER_HEIGHT;
        SurfaceSample sample = highestSurface(
            level,
            horizontalTarget.f_82479_,
            horizontalTarget.f_82481_,
            currentSurface,
            collisionContext,
            ignoredBlock
        );
        // No ground within reach below: the carrier moves horizontally at its old height and is
        // not reported as blocked.
        if (sample == null || sample.surfaceY() < currentSurface - MAX_GROUND_SEARCH_DROP) {
            return new GroundingResult(
                new Vec3(horizontalTarget.f_82479_, currentCarrier.f_82480_, horizontalTarget.f_82481_),
                currentSurface,
                false,
                null
            );
        }

        if (!isReachableSurface(
            level,
            sample,
            horizontalTarget.f_82479_,
            horizontalTarget.f_82481_,
            currentSurface,
            collisionContext
        )) {
            // Terrain too high to step onto counts as a wall; the carrier keeps its height.
            return new GroundingResult(
                new Vec3(horizontalTarget.f_82479_, currentCarrier.f_82480_, horizontalTarget.f_82481_),
                currentSurface,
                true,
                sample.blockPos()
            );
        }

        // With currentSurface 65.0 and a sample at 61.5, the cap gives 63.0 and the carrier y
        // becomes 63.96. A sample at 66.0 is reachable and gives 66.96.
        double nextSurface = sample.surfaceY();
        if (nextSurface < currentSurface - MAX_DESCENT_PER_TICK) {
            nextSurface = currentSurface - MAX_DESCENT_PER_TICK;
        }
        return new GroundingResult(
            new Vec3(horizontalTarget.f_82479_, nextSurface + CARRIER_HEIGHT, horizontalTarget.f_82481_),
            nextSurface,
            false,
            null
        );
    }

    private static @Nullable SurfaceSample highestSurface(
        Level level,
        double x,
        double z,
        double referenceSurfaceY,
        @Nullable Entity collisionContext,
        Predicate<BlockPos> ignoredBlock
    ) {
        // Flooring, not truncating, keeps negative coordinates in the right block: x = -0.3 maps
        // to block -1.
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        // Reference 64.0 gives topY 66 and bottomY 59, unless the level's height limits clamp
        // them. That covers 8 blocks.
        int topY = Math.min(level.m_151558_() - 1, (int) Math.floor(referenceSurfaceY + MAX_WALL_SAMPLE_RISE));
        int bottomY = Math.max(
            level.m_141937_(),
            (int) Math.floor(referenceSurfaceY - MAX_GROUND_SEARCH_DROP) - 1
        );
        // A null entity falls back to CollisionContext.m_82749_(). Otherwise shapes are taken as
        // they collide with that entity.
        CollisionContext context = collisionContext == null
            ? CollisionContext.m_82749_()
            : CollisionContext.m_82750_(collisionContext);

        SurfaceSample best = null;
        // The scan does not stop at the first hit. It keeps the highest qualifying top, so a solid
        // below a floating block can still lose to that block.
        for (int y = topY; y >= bottomY; y--) {
            BlockPos pos = new BlockPos(blockX, y, blockZ);
            // Ignored positions contribute neither their shape nor their fluid.
            if (ignoredBlock.test(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            VoxelShape shape = state.m_60742_(level, pos, context);
            if (!shape.m_83281_()) {
                // Only boxes covering the exact x/z are considered, so a slab edge beside the
                // point does not lift the surface.
                Double localTop = highestCrossSectionTop(shape, x - blockX, z - blockZ);
                double surface = localTop == null
                    ? Double.NEGATIVE_INFINITY
                    : pos.m_123342_() + localTop;
                // Tops above the window ceiling are skipped rather than clamped. A tall wall
                // therefore yields the next lower candidate or none.
                if (localTop != null
                    && surface <= referenceSurfaceY + MAX_WALL_SAMPLE_RISE + SURFACE_EPSILON
                    && (best == null || surface > best.surfaceY())) {
                    best = new SurfaceSample(surface, pos, false);
                }
            }

            FluidState fluid = state.m_60819_();
            if (!fluid.m_76178_()) {
                // A fluid top replaces a solid sample only when strictly higher. Its sample is
                // flagged fluid, which blocks the thin-decoration step-up later.
                double surface = pos.m_123342_() + fluid.m_76155_(level, pos);
                if (surface <= referenceSurfaceY + MAX_WALL_SAMPLE_RISE + SURFACE_EPSILON
                    && (best == null || surface > best.surfaceY())) {
                    best = new SurfaceSample(surface, pos, true);
                }
            }
        }
        return best;
    }

    public static boolean isGroundSupport(
        Level level,
        BlockHitResult hit,
        Vec3 rayStart,
        Vec3 rayEnd,
        Vec3 supportPathStart,
        Vec3 supportPathEnd,
        @Nullable Entity collisionContext,
        double currentSurfaceY,
        double nextSurfaceY,
        double stepAllowance,
        boolean endpointColumnsOnly,
        Predicate<BlockPos> ignoredBlock
    ) {
        BlockPos pos = hit.m_82425_();

        // With endpointColumnsOnly, only blocks in the start or end column of the path can be support.
        boolean startColumn = sameColumn(pos, supportPathStart);
        boolean endColumn = sameColumn(pos, supportPathEnd);
        // Blocks outside both endpoint columns are rejected before any shape work.
        if (endpointColumnsOnly && !startColumn && !endColumn) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        CollisionContext context = collisionContext == null
            ? CollisionContext.m_82749_()
            : CollisionContext.m_82750_(collisionContext);
        VoxelShape shape = state.m_60742_(level, pos, context);
        if (shape.m_83281_()) {
            return false;
        }

        Vec3 rayDirection = rayEnd.m_82546_(rayStart);
        // A zero-length ray keeps a zero direction, so the hit point is used without a nudge.
        if (rayDirection.m_82556_() > 1.0E-12D) {
            rayDirection = rayDirection.m_82541_();
        }
        // Moving the hit point 1e-5 further along the ray samples the inside of the block instead
        // of a face it merely touches.
        Vec3 insideHit = hit.m_82450_().m_82549_(rayDirection.m_82490_(CROSS_SECTION_EPSILON));
        double localX = clampInsideBlock(insideHit.f_82479_ - pos.m_123341_());
        double localZ = clampInsideBlock(insideHit.f_82481_ - pos.m_123343_());
        double sampledHitY = hit.m_82450_().f_82480_ + rayDirection.f_82480_ * CROSS_SECTION_EPSILON;

        List<VerticalInterval> hitIntervals = verticalIntervalsAt(shape, pos.m_123342_(), localX, localZ);
        // Support needs a shape interval containing the hit height. A ray grazing a gap between
        // boxes fails here.
        VerticalInterval hitInterval = intervalContaining(hitIntervals, sampledHitY);
        if (hitInterval == null) {
            return false;
        }

        double reachableCeiling;
        if (endpointColumnsOnly) {
            // The ceiling comes from whichever endpoint column the hit block lies in.
            reachableCeiling = Double.NEGATIVE_INFINITY;
            if (startColumn) {
                reachableCeiling = currentSurfaceY;
            }
            if (endColumn) {
                // A negative stepAllowance counts as zero. When the block lies in both columns,
                // the higher of the two ceilings applies.
                reachableCeiling = Math.max(
                    reachableCeiling,
                    nextSurfaceY + Math.max(0.0D, stepAllowance)
                );
            }
        } else {
            // Without the endpoint filter, the ceiling is the larger of the next surface and the
            // current surface plus the allowance.
            reachableCeiling = Math.max(nextSurfaceY, currentSurfaceY + Math.max(0.0D, stepAllowance));
        }

        double hitTop = hitInterval.maxY();
        if (!withinReachableCeiling(hitInterval, reachableCeiling)) {
            return false;
        }

        double continuousTop = hitTop;
        // Stacked blocks are climbed at most to a little above the ceiling plus the wall-sample
        // rise, and never past the level's top limit.
        int topCheckY = Math.min(
            level.m_151558_() - 1,
            (int) Math.floor(reachableCeiling + MAX_WALL_SAMPLE_RISE) + 1
        );
        // The interval is followed upward through touching shapes. If the stack connected to the
        // hit grows above the ceiling, the block is a wall rather than support.
        for (int y = pos.m_123342_() + 1; y <= topCheckY; y++) {
            BlockPos above = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            // An ignored, empty or disconnected block above ends the stack, and the collected top
            // is accepted.
            if (ignoredBlock.test(above)) {
                break;
            }

            VoxelShape aboveShape = level.m_8055_(above).m_60742_(level, above, context);
            if (aboveShape.m_83281_()) {
                break;
            }

            List<VerticalInterval> intervals = verticalIntervalsAt(aboveShape, y, localX, localZ);
            VerticalInterval connected = intervalTouching(intervals, continuousTop);
            if (connected == null) {
                break;
            }

            continuousTop = Math.max(continuousTop, connected.maxY());
            if (!withinReachableCeiling(
                new VerticalInterval(connected.minY(), continuousTop),
                reachableCeiling
            )) {
                return false;
            }
        }

        return true;
    }

    private static boolean isReachableSurface(
        Level level,
        SurfaceSample sample,
        double x,
        double z,
        double referenceSurfaceY,
        @Nullable Entity collisionContext
    ) {
        // Reference 64.0: any surface up to 65.055 is reachable outright.
        if (sample.surfaceY() <= referenceSurfaceY + MAX_STEP_UP + SURFACE_EPSILON) {
            return true;
        }
        // Surfaces above 65.18 for reference 64.0, and any fluid above 65.055, are refused.
        if (sample.fluid() || sample.surfaceY() > referenceSurfaceY + MAX_STEP_UP + MAX_THIN_DECORATION_HEIGHT + SURFACE_EPSILON) {
            return false;
        }

        BlockPos pos = sample.blockPos();
        CollisionContext context = collisionContext == null
            ? CollisionContext.m_82749_()
            : CollisionContext.m_82750_(collisionContext);
        VoxelShape shape = level.m_8055_(pos).m_60742_(level, pos, context);
        List<VerticalInterval> intervals = verticalIntervalsAt(
            shape,
            pos.m_123342_(),
            clampInsideBlock(x - pos.m_123341_()),
            clampInsideBlock(z - pos.m_123343_())
        );
        // Example: a 0.1-thick layer spanning 65.0 to 65.1 is 0.1 tall and starts at 65.0, no
        // higher than 65.055, so it counts as reachable.
        VerticalInterval surfaceInterval = intervalEndingAt(intervals, sample.surfaceY());
        return surfaceInterval != null
            && surfaceInterval.height() <= MAX_THIN_DECORATION_HEIGHT + SURFACE_EPSILON
            && surfaceInterval.minY() <= referenceSurfaceY + MAX_STEP_UP + SURFACE_EPSILON;
    }

    private static boolean withinReachableCeiling(VerticalInterval interval, double reachableCeiling) {
        // Allows a thin layer whose base is at or below the ceiling and whose top overshoots it by
        // at most about 0.16.
        if (interval.maxY() <= reachableCeiling + SURFACE_EPSILON) {
            return true;
        }
        return interval.height() <= MAX_THIN_DECORATION_HEIGHT + SURFACE_EPSILON
            && interval.minY() <= reachableCeiling + SURFACE_EPSILON
            && interval.maxY() <= reachableCeiling + MAX_THIN_DECORATION_HEIGHT + SURFACE_EPSILON;
    }

    private static @Nullable Double highestCrossSectionTop(VoxelShape shape, double localX, double localZ) {
        List<VerticalInterval> intervals = verticalIntervalsAt(
            shape,
            0,
            clampInsideBlock(localX),
            clampInsideBlock(localZ)
        );
        // Intervals come back sorted and non-overlapping, so the last one has the highest top. The
        // value is block-relative because blockY is 0.
        return intervals.isEmpty() ? null : intervals.get(intervals.size() - 1).maxY();
    }

    private static List<VerticalInterval> verticalIntervalsAt(VoxelShape shape, int blockY, double localX, double localZ) {
        List<VerticalInterval> raw = new ArrayList<>();
        for (AABB box : shape.m_83299_()) {
            // Boxes are matched with a 1e-5 tolerance, so a point on a box's edge still counts as
            // inside it.
            if (localX + CROSS_SECTION_EPSILON < box.f_82288_
                || localX - CROSS_SECTION_EPSILON > box.f_82291_
                || localZ + CROSS_SECTION_EPSILON < box.f_82290_
                || localZ - CROSS_SECTION_EPSILON > box.f_82293_) {
                continue;
            }
            raw.add(new VerticalInterval(blockY + box.f_82289_, blockY + box.f_82292_));
        }
        // Sorting by minY lets one pass merge touching or overlapping boxes. Boxes spanning 0 to
        // 0.5 and 0.5 to 1 at blockY 64 become one interval from 64 to 65.
        raw.sort(Comparator.comparingDouble(VerticalInterval::minY));
        if (raw.size() < 2) {
            return raw;
        }

        List<VerticalInterval> merged = new ArrayList<>();
        VerticalInterval current = raw.get(0);
        for (int index = 1; index < raw.size(); index++) {
            VerticalInterval next = raw.get(index);
            if (next.minY() <= current.maxY() + SHAPE_CONTINUITY_EPSILON) {
                current = new VerticalInterval(current.minY(), Math.max(current.maxY(), next.maxY()));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    private static @Nullable VerticalInterval intervalContaining(List<VerticalInterval> intervals, double y) {
        VerticalInterval nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (VerticalInterval interval : intervals) {
            // Returns the first interval holding y within 1e-5. Otherwise it falls back to the
            // nearest end, and only if that end is itself within 1e-5.
            if (y >= interval.minY() - SHAPE_CONTINUITY_EPSILON && y <= interval.maxY() + SHAPE_CONTINUITY_EPSILON) {
                return interval;
            }
            double distance = Math.min(Math.abs(y - interval.minY()), Math.abs(y - interval.maxY()));
            if (distance < nearestDistance) {
                nearest = interval;
                nearestDistance = distance;
            }
        }
        return nearestDistance <= SHAPE_CONTINUITY_EPSILON ? nearest : null;
    }

    private static @Nullable VerticalInterval intervalTouching(List<VerticalInterval> intervals, double y) {
        for (VerticalInterval interval : intervals) {
            // Matches an interval whose span reaches y within 1e-5, which is how a block above is
            // judged to continue the stack.
            if (interval.minY() <= y + SHAPE_CONTINUITY_EPSILON && interval.maxY() >= y - SHAPE_CONTINUITY_EPSILON) {
                return interval;
            }
        }
        return null;
    }

    private static @Nullable VerticalInterval intervalEndingAt(List<VerticalInterval> intervals, double y) {
        for (VerticalInterval interval : intervals) {
            // Picks the interval whose top equals the sampled surface within 1e-5. This ties a
            // surface height back to the box layer that produced it.
            if (Math.abs(interval.maxY() - y) <= SHAPE_CONTINUITY_EPSILON) {
                return interval;
            }
        }
        return null;
    }

    private static boolean sameColumn(BlockPos pos, Vec3 point) {
        return pos.m_123341_() == (int) Math.floor(point.f_82479_)
            && pos.m_123343_() == (int) Math.floor(point.f_82481_);
    }

    private static double clampInsideBlock(double coordinate) {
        // Keeps sampling coordinates at least 1e-5 inside the block. A nudged hit point just
        // beyond a face is still read against this block's shape.
        return Math.max(CROSS_SECTION_EPSILON, Math.min(1.0D - CROSS_SECTION_EPSILON, coordinate));
    }

    /**
     * blockedByWall is true, and wallBlock non-null, only when the target surface was too high to
     * step onto. surfaceY is the surface the carrier now rides on.
     */
    public record GroundingResult(
        Vec3 carrierPosition,
        double surfaceY,
        boolean blockedByWall,
        @Nullable BlockPos wallBlock
    ) {
    }

    private record SurfaceSample(double surfaceY, BlockPos blockPos, boolean fluid) {
    }

    /**
     * A merged span of solid shape at one x/z, in world y coordinates, except where built with
     * blockY 0.
     */
    private record VerticalInterval(double minY, double maxY) {
        private double height() {
            return maxY - minY;
        }
    }
}
