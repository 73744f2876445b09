/*
 * Picks a teleport landing point for a living entity that lies outside a set of active formation
 * spheres. orderedColumns builds candidate x/z columns on a ring just beyond a radius, and
 * findSafeDestination tries them in order, asking findSafeDestinationInColumn for a feet height
 * and keeping the first result that clears every sphere. Within a column, heights near the
 * entity's current Y are tried before the terrain surface, and each one goes through
 * validateStandingCell. That check sizes the entity's standing box and tests build height, world
 * border, loaded and ticking chunks, DismountHelper placement and the blocks around the body. The
 * class keeps no state; everything comes from arguments and the level.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MazeTeleportPlanner {
    /**
     * Number of random ring samples; duplicates collapse, so with the fixed fallback column the
     * list holds at most 17 columns.
     */
    private static final int RANDOM_COLUMN_ATTEMPTS = 16;
    /**
     * Extra blocks added on each side of the body box before working out which chunks must be
     * loaded, so neighbours touched by collision checks are covered too.
     */
    private static final int COLLISION_CHUNK_HALO_BLOCKS = 1;
    /**
     * Feet-height offsets from the entity's floored Y, nearest first, so a landing close to the
     * entity's current height is preferred over a distant one.
     */
    private static final int[] NEAR_ACTOR_Y_OFFSETS = {0, -1, 1, -2, 2, -4, 4};
    /**
     * Tiny margin used when flooring box edges, so a face lying exactly on a block boundary does
     * not pull in or skip a neighbouring block.
     */
    private static final double BOUNDS_EPSILON = 1.0E-7D;

    private MazeTeleportPlanner() {}

    /**
     * Returns distinct columns in first-seen order; a radius below 1 is treated as 1, and each
     * sample lies at least radius + 3 blocks from the center.
     */
    public static List<Column> orderedColumns(BlockPos center, int radius, RandomSource random) {
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(random, "random");
        int safeRadius = Math.max(1, radius);
        LinkedHashSet<Column> columns = new LinkedHashSet<>();
        for (int attempt = 0; attempt < RANDOM_COLUMN_ATTEMPTS; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            double distance = safeRadius + 3.0D + random.m_188503_(6);
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            columns.add(new Column(x, z));
        }
        // Fixed fallback east of the center, so the list is never empty; with radius 0, safeRadius
        // is 1 and the column is center.x + 5. If a random sample already hit this column, it
        // keeps that earlier position in the order.
        columns.add(new Column(center.m_123341_() + safeRadius + 4, center.m_123343_()));
        return List.copyOf(columns);
    }

    /**
     * Returns empty at once when any argument is null, or when the entity fails its state checks
     * or belongs to a different level. Null columns are skipped.
     */
    public static Optional<Vec3> findSafeDestination(
            ServerLevel level,
            LivingEntity entity,
            Collection<FormationCorePlateBlockEntity.FormationSphere> activeSpheres,
            Iterable<Column> orderedColumns
    ) {
        if (level == null || entity == null || activeSpheres == null || orderedColumns == null
                || entity.m_213877_() || !entity.m_6084_() || entity.m_9236_() != level) {
            return Optional.empty();
        }
        for (Column column : orderedColumns) {
            if (column == null) {
                continue;
            }
            Optional<Vec3> destination = findSafeDestinationInColumn(level, entity, column);
            // A column can give a valid landing that still lies inside or next to a sphere; in
            // that case the search moves on to the next column rather than to another height in
            // the same one.
            if (destination.isPresent() && isOutsideEverySphere(destination.get(), activeSpheres)) {
                return destination;
            }
        }
        return Optional.empty();
    }

    /**
     * Uses only a chunk that the chunk source already returns; when none is returned, the column
     * is skipped instead of being loaded.
     */
    private static Optional<Vec3> findSafeDestinationInColumn(
            ServerLevel level,
            LivingEntity entity,
            Column column
    ) {
        LevelChunk chunk = level.m_7726_().m_7131_(column.x() >> 4, column.z() >> 4);
        if (chunk == null) {
            return Optional.empty();
        }
        int preferredY = Mth.m_14107_(entity.m_20186_());
        // Heightmap lookups take chunk-local coordinates, hence the & 15; the + 1 gives the first
        // cell above the top blocking block.
        int surfaceY = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.x() & 15, column.z() & 15) + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(column.x(), surfaceY - 1, column.z());
        // If the top block is a physical barrier, the search walks down past barrier blocks to the
        // first real blocking block and stands on that, so the entity lands under the barrier
        // rather than on it. The walk stops at the minimum build height.
        if (SpellTerrainDestructionHelper.isPhysicalBarrier(chunk.m_8055_(cursor))) {
            while (cursor.m_123342_() > level.m_141937_()) {
                BlockState state = chunk.m_8055_(cursor);
                if (!SpellTerrainDestructionHelper.isPhysicalBarrier(state)
                        && Heightmap.Types.MOTION_BLOCKING_NO_LEAVES.m_64299_().test(state)) {
                    break;
                }
                cursor.m_122173_(Direction.DOWN);
            }
            surfaceY = cursor.m_123342_() + 1;
        }

        // Example: an entity at y 64.7 with a surface of 70 gives 64, 63, 65, 62, 66, 60, 68, 70,
        // 69. The set drops repeats and keeps the order.
        LinkedHashSet<Integer> candidateFeetY = new LinkedHashSet<>();
        for (int offset : NEAR_ACTOR_Y_OFFSETS) {
            candidateFeetY.add(preferredY + offset);
        }
        candidateFeetY.add(surfaceY);
        candidateFeetY.add(surfaceY - 1);

        for (Integer candidate : candidateFeetY) {
            int feetY = candidate;
            Optional<Vec3> landing = validateStandingCell(level, entity, column.x(), feetY, column.z());
            if (landing.isPresent()) {
                return landing;
            }
        }
        return Optional.empty();
    }

    /**
     * Checks a cheap box at the block center first, then the exact spot DismountHelper returns. A
     * landing is accepted only if the final box passes every test.
     */
    private static Optional<Vec3> validateStandingCell(ServerLevel level, LivingEntity entity, int x, int feetY, int z) {
        int minFeetY = level.m_141937_() + 1;
        int safeCeiling = level.m_151558_();
        // When the dimension type has the flag read here, the usable ceiling is also capped at the
        // minimum build height plus the dimension type's height value.
        if (level.m_6042_().f_63856_()) {
            safeCeiling = Math.min(safeCeiling,
                    level.m_141937_() + level.m_6042_().f_63865_());
        }
        if (feetY < minFeetY || feetY >= safeCeiling) {
            return Optional.empty();
        }

        Vec3 blockCenter = new Vec3(x + 0.5D, feetY, z + 0.5D);
        // This preliminary box rejects out-of-range or unloaded cells before DismountHelper reads
        // any blocks there.
        AABB preliminaryBody = standingBody(entity, blockCenter);
        if (!isVerticallyInside(level, preliminaryBody, safeCeiling)
                || !isFullyInsideWorldBorder(level.m_6857_(), preliminaryBody)
                || !areCollisionChunksResidentAndTicking(level, preliminaryBody)) {
            return Optional.empty();
        }

        // DismountHelper may shift the feet inside the cell; a null result means the entity type
        // has no place to stand there.
        Vec3 dismount = DismountHelper.m_38441_(
                entity.m_6095_(), level, new BlockPos(x, feetY, z), true);
        if (dismount == null) {
            return Optional.empty();
        }
        // The box is rebuilt at the adjusted feet, and every earlier test runs again, because the
        // adjusted point can differ from the block center.
        AABB body = standingBody(entity, dismount);
        if (!isVerticallyInside(level, body, safeCeiling)
                || !isFullyInsideWorldBorder(level.m_6857_(), body)
                || !areCollisionChunksResidentAndTicking(level, body)
                || level.m_46855_(body)
                || containsDangerousBodyBlock(level, entity, body, dismount)
                || !level.m_45756_(entity, body)) {
            return Optional.empty();
        }
        return Optional.of(dismount);
    }

    /**
     * Uses the larger of current and standing size, so a crouching or swimming entity is checked
     * at full height. Example: width 0.6 and height 1.8 give x and z of feet ± 0.3, and y from
     * feet to feet + 1.8.
     */
    private static AABB standingBody(LivingEntity entity, Vec3 feet) {
        EntityDimensions standing = entity.m_6972_(Pose.STANDING);
        double width = Math.max(entity.m_20205_(), standing.f_20377_);
        double height = Math.max(entity.m_20206_(), standing.f_20378_);
        double halfWidth = width * 0.5D;
        return new AABB(
                feet.f_82479_ - halfWidth,
                feet.f_82480_,
                feet.f_82481_ - halfWidth,
                feet.f_82479_ + halfWidth,
                feet.f_82480_ + height,
                feet.f_82481_ + halfWidth);
    }

    /**
     * The bottom must be at least one block above the minimum build height, matching the minimum
     * feet height in validateStandingCell.
     */
    private static boolean isVerticallyInside(ServerLevel level, AABB body, int safeCeiling) {
        return body.f_82289_ >= level.m_141937_() + 1.0D && body.f_82292_ <= safeCeiling;
    }

    /**
     * Strict comparisons: a box touching a border edge counts as outside.
     */
    private static boolean isFullyInsideWorldBorder(WorldBorder border, AABB body) {
        return body.f_82288_ > border.m_61955_()
                && body.f_82291_ < border.m_61957_()
                && body.f_82290_ > border.m_61956_()
                && body.f_82293_ < border.m_61958_();
    }

    /**
     * Example: a body spanning x 15.7 to 16.3 gives blocks 14 to 17 after the halo, which covers
     * chunk columns 0 and 1. Every chunk in the range must be returned by the chunk source and
     * pass the level's ticking check.
     */
    private static boolean areCollisionChunksResidentAndTicking(ServerLevel level, AABB body) {
        int minBlockX = Mth.m_14107_(body.f_82288_ - BOUNDS_EPSILON) - COLLISION_CHUNK_HALO_BLOCKS;
        int maxBlockX = Mth.m_14107_(body.f_82291_ + BOUNDS_EPSILON) + COLLISION_CHUNK_HALO_BLOCKS;
        int minBlockZ = Mth.m_14107_(body.f_82290_ - BOUNDS_EPSILON) - COLLISION_CHUNK_HALO_BLOCKS;
        int maxBlockZ = Mth.m_14107_(body.f_82293_ + BOUNDS_EPSILON) + COLLISION_CHUNK_HALO_BLOCKS;
        // The ticking probe sits at the chunk's middle block at body-bottom height, clamped into
        // the build range so the position is always valid.
        int probeY = Mth.m_14045_(Mth.m_14107_(body.f_82289_),
                level.m_141937_(), level.m_151558_() - 1);
        for (int chunkX = minBlockX >> 4; chunkX <= maxBlockX >> 4; chunkX++) {
            for (int chunkZ = minBlockZ >> 4; chunkZ <= maxBlockZ >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
                BlockPos tickingProbe = new BlockPos(
                        (chunkX << 4) + 8, probeY, (chunkZ << 4) + 8);
                if (!level.m_143340_(tickingProbe)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the feet cell, the block under the feet or any block the body overlaps
     * fails the tests below.
     */
    private static boolean containsDangerousBodyBlock(
            ServerLevel level,
            LivingEntity entity,
            AABB body,
            Vec3 feet
    ) {
        BlockPos.MutableBlockPos feetPos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(feet.f_82479_),
                Mth.m_14107_(feet.f_82480_ + BOUNDS_EPSILON),
                Mth.m_14107_(feet.f_82481_));
        // The feet cell must classify as WALKABLE for path-finding; any other path type rejects
        // the spot.
        if (WalkNodeEvaluator.m_77604_(level, feetPos) != BlockPathTypes.WALKABLE) {
            return true;
        }
        // The support is the block just under the feet; the epsilon makes feet resting exactly on
        // a block top pick that block.
        BlockPos support = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ - BOUNDS_EPSILON, feet.f_82481_);
        BlockState supportState = level.m_8055_(support);
        if (SpellTerrainDestructionHelper.isPhysicalBarrier(supportState)
                || !supportState.m_60819_().m_76178_()
                || entity.m_6095_().m_20630_(supportState)
                || WalkNodeEvaluator.m_77622_(supportState)
                || supportState.m_60713_(Blocks.f_152588_)) {
            return true;
        }

        // The box is shrunk by epsilon before flooring, so blocks the body only touches at a face
        // are not scanned. Example: y 64.0 to 65.8 scans rows 64 and 65 only.
        int minX = Mth.m_14107_(body.f_82288_ + BOUNDS_EPSILON);
        int maxX = Mth.m_14107_(body.f_82291_ - BOUNDS_EPSILON);
        int minY = Mth.m_14107_(body.f_82289_ + BOUNDS_EPSILON);
        int maxY = Mth.m_14107_(body.f_82292_ - BOUNDS_EPSILON);
        int minZ = Mth.m_14107_(body.f_82290_ + BOUNDS_EPSILON);
        int maxZ = Mth.m_14107_(body.f_82293_ - BOUNDS_EPSILON);
        for (BlockPos cursor : BlockPos.m_121976_(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.m_8055_(cursor);
            if (SpellTerrainDestructionHelper.isPhysicalBarrier(state)
                    || !state.m_60819_().m_76178_()
                    || entity.m_6095_().m_20630_(state)
                    || WalkNodeEvaluator.m_77622_(state)
                    || state.m_60713_(Blocks.f_152588_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null spheres are skipped, and an empty collection counts as outside.
     */
    private static boolean isOutsideEverySphere(
            Vec3 destination,
            Collection<FormationCorePlateBlockEntity.FormationSphere> activeSpheres) {
        for (FormationCorePlateBlockEntity.FormationSphere sphere : activeSpheres) {
            if (sphere == null) {
                continue;
            }
            // Radius is at least 1, plus one block of clearance, and it is compared squared.
            // Example: radius 5 gives 6, so a point exactly 6 blocks away (36 squared) is still
            // rejected.
            double radiusWithClearance = Math.max(1.0D, sphere.radius()) + 1.0D;
            if (sphere.centerVec().m_82557_(destination) <= radiusWithClearance * radiusWithClearance) {
                return false;
            }
        }
        return true;
    }

    public record Column(int x, int z) {}
}
