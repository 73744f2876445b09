/*
 * Plans, without changing the world, where an entity escaping a maze trap can be moved.
 * orderedColumns produces candidate columns in a ring just beyond the given radius, followed by a
 * fixed east-side fallback. findSafeDestination walks the columns in the given order. For each
 * column it tries feet heights near the entity's own height, then at the local surface. Each
 * height must pass build-height, world-border and loaded-chunk checks, then the vanilla dismount
 * placement, then liquid, hazard and collision checks on the entity's standing box. The first
 * landing that also lies outside every active sphere with one block of clearance is returned.
 */
package com.teldavo.cultivation.block.formation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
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

/** Side-effect-free destination planner for maze trap escapes. */
public final class MazeTeleportPlanner {
    private static final int RANDOM_COLUMN_ATTEMPTS = 16;
    /**
     * Extra blocks added around the body box when choosing which chunks must be present and
     * ticking.
     */
    private static final int COLLISION_CHUNK_HALO_BLOCKS = 1;
    /**
     * Feet heights relative to the entity's floored Y, nearest first, so a landing at the entity's
     * own height is preferred.
     */
    private static final int[] NEAR_ACTOR_Y_OFFSETS = {0, -1, 1, -2, 2, -4, 4};
    /**
     * Nudges coordinates so faces lying exactly on a block boundary do not pull in the
     * neighbouring block.
     */
    private static final double BOUNDS_EPSILON = 1.0e-7D;

    private MazeTeleportPlanner() {
    }

    public record Column(int x, int z) {
    }

    /**
     * Builds up to sixteen distinct random columns just outside the radius,
     * followed by a fixed east-side fallback column unless a random column
     * already matched it.
     */
    public static List<Column> orderedColumns(BlockPos center, int radius, RandomSource random) {
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(random, "random");
        // A radius of zero or less is treated as 1.
        int safeRadius = Math.max(1, radius);
        LinkedHashSet<Column> columns = new LinkedHashSet<>();
        for (int attempt = 0; attempt < RANDOM_COLUMN_ATTEMPTS; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0D;
            // Distance is radius + 3 plus 0..5 from the bounded random int, so radius 10 gives 13
            // to 18 blocks.
            double distance = safeRadius + 3.0D + random.m_188503_(6);
            // Rounds the polar offset to whole blocks. For example, angle 0 at distance 13 gives x
            // + 13, z + 0.
            int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
            int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
            // The set drops repeated columns but keeps first-seen order, so the result can hold
            // fewer than sixteen random entries.
            columns.add(new Column(x, z));
        }
        // The fallback lies one block beyond the random minimum distance on the +x side. For
        // radius 10 that is x + 14.
        columns.add(new Column(center.m_123341_() + safeRadius + 4, center.m_123343_()));
        return List.copyOf(columns);
    }

    /**
     * Returns the landing point in the first column, in caller order, whose
     * vanilla dismount placement and body-envelope test find a safe standing
     * cell outside every supplied active sphere. An empty result means no safe
     * destination was found.
     */
    public static Optional<Vec3> findSafeDestination(
            ServerLevel level,
            LivingEntity entity,
            Collection<FormationCorePlateBlockEntity.FormationSphere> activeSpheres,
            Iterable<Column> orderedColumns) {
        // Rejects the request for any null argument, or when the entity is removed, not alive or
        // in a different level.
        if (level == null || entity == null || activeSpheres == null || orderedColumns == null
                || entity.m_213877_() || !entity.m_6084_() || entity.m_9236_() != level) {
            return Optional.empty();
        }
        for (Column column : orderedColumns) {
            if (column == null) {
                continue;
            }
            Optional<Vec3> destination = findSafeDestinationInColumn(level, entity, column);
            // The sphere test runs only after a column gives a landing. A landing inside a sphere
            // moves on to the next column rather than to another height in the same column.
            if (destination.isPresent() && isOutsideEverySphere(destination.get(), activeSpheres)) {
                return destination;
            }
        }
        return Optional.empty();
    }

    private static Optional<Vec3> findSafeDestinationInColumn(
            ServerLevel level,
            LivingEntity entity,
            Column column) {
        // Only an already available chunk is used. A null chunk skips the column instead of
        // loading it.
        LevelChunk chunk = level.m_7726_().m_7131_(column.x() >> 4, column.z() >> 4);
        if (chunk == null) {
            return Optional.empty();
        }
        int preferredY = Mth.m_14107_(entity.m_20186_());
        // One above the heightmap top, which is the first cell over the highest motion-blocking
        // non-leaf block.
        int surfaceY = chunk.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.x() & 15, column.z() & 15) + 1;
        // For an entity at Y 64 the order is 64, 63, 65, 62, 66, 60, 68, then the surface and the
        // cell below it. Repeated heights collapse in the set.
        LinkedHashSet<Integer> candidateFeetY = new LinkedHashSet<>();
        for (int offset : NEAR_ACTOR_Y_OFFSETS) {
            candidateFeetY.add(preferredY + offset);
        }
        candidateFeetY.add(surfaceY);
        candidateFeetY.add(surfaceY - 1);
        for (int feetY : candidateFeetY) {
            Optional<Vec3> landing = validateStandingCell(level, entity, column.x(), feetY, column.z());
            if (landing.isPresent()) {
                return landing;
            }
        }
        return Optional.empty();
    }

    private static Optional<Vec3> validateStandingCell(
            ServerLevel level,
            LivingEntity entity,
            int x,
            int feetY,
            int z) {
        // Feet must lie in [minimum build height + 1, safeCeiling); dimensions
        // with a ceiling are additionally capped at their logical height.
        int minFeetY = level.m_141937_() + 1;
        int safeCeiling = level.m_151558_();
        if (level.m_6042_().f_63856_()) {
            safeCeiling = Math.min(safeCeiling, level.m_141937_() + level.m_6042_().f_63865_());
        }
        if (feetY < minFeetY || feetY >= safeCeiling) {
            return Optional.empty();
        }

        // Cheap early rejection with a box centred on the block, before the more costly dismount
        // search.
        Vec3 blockCenter = new Vec3(x + 0.5D, feetY, z + 0.5D);
        AABB preliminaryBody = standingBody(entity, blockCenter);
        if (!isVerticallyInside(level, preliminaryBody, safeCeiling)
                || !isFullyInsideWorldBorder(level.m_6857_(), preliminaryBody)
                || !areCollisionChunksResidentAndTicking(level, preliminaryBody)) {
            return Optional.empty();
        }

        // The dismount helper may return a point other than the block centre, for example raised
        // by the block's shape, or null when the entity cannot stand there.
        Vec3 dismount = DismountHelper.m_38441_(
                entity.m_6095_(), level, new BlockPos(x, feetY, z), true);
        if (dismount == null) {
            return Optional.empty();
        }
        // Repeats the bounds checks on the box at the real dismount point, then rejects any
        // liquid, hazardous blocks or collisions with that box.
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

    private static AABB standingBody(LivingEntity entity, Vec3 feet) {
        // Takes the larger of the current and standing dimensions, so an entity that is crouching
        // or swimming is tested with room to stand.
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

    private static boolean isVerticallyInside(ServerLevel level, AABB body, int safeCeiling) {
        return body.f_82289_ >= level.m_141937_() + 1.0D && body.f_82292_ <= safeCeiling;
    }

    private static boolean isFullyInsideWorldBorder(WorldBorder border, AABB body) {
        // Strict comparisons, so a box that exactly touches the border counts as outside.
        return body.f_82288_ > border.m_61955_()
                && body.f_82291_ < border.m_61957_()
                && body.f_82290_ > border.m_61956_()
                && body.f_82293_ < border.m_61958_();
    }

    private static boolean areCollisionChunksResidentAndTicking(ServerLevel level, AABB body) {
        // Widens the box by the epsilon and the halo. For example, a body from x 15.7 to 16.3
        // gives blocks 14 to 17, which spans chunks 0 and 1.
        int minBlockX = Mth.m_14107_(body.f_82288_ - BOUNDS_EPSILON)
                - COLLISION_CHUNK_HALO_BLOCKS;
        int maxBlockX = Mth.m_14107_(body.f_82291_ + BOUNDS_EPSILON)
                + COLLISION_CHUNK_HALO_BLOCKS;
        int minBlockZ = Mth.m_14107_(body.f_82290_ - BOUNDS_EPSILON)
                - COLLISION_CHUNK_HALO_BLOCKS;
        int maxBlockZ = Mth.m_14107_(body.f_82293_ + BOUNDS_EPSILON)
                + COLLISION_CHUNK_HALO_BLOCKS;
        // Probe height is clamped into the build range so the ticking test never receives an
        // out-of-range Y.
        int probeY = Mth.m_14045_(Mth.m_14107_(body.f_82289_),
                level.m_141937_(), level.m_151558_() - 1);

        for (int chunkX = minBlockX >> 4; chunkX <= maxBlockX >> 4; chunkX++) {
            for (int chunkZ = minBlockZ >> 4; chunkZ <= maxBlockZ >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
                // The ticking test is made at the chunk's centre column, at the body's height.
                BlockPos tickingProbe = new BlockPos((chunkX << 4) + 8, probeY, (chunkZ << 4) + 8);
                if (!level.m_143340_(tickingProbe)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean containsDangerousBodyBlock(
            ServerLevel level,
            LivingEntity entity,
            AABB body,
            Vec3 feet) {
        // The upward nudge puts a feet Y of 63.99999999 in block 64.
        BlockPos.MutableBlockPos feetPos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(feet.f_82479_),
                Mth.m_14107_(feet.f_82480_ + BOUNDS_EPSILON),
                Mth.m_14107_(feet.f_82481_));
        if (WalkNodeEvaluator.m_77604_(level, feetPos) != BlockPathTypes.WALKABLE) {
            return true;
        }
        // Block just under the feet. A feet Y of exactly 64.0 gives support block 63.
        BlockPos support = BlockPos.m_274561_(
                feet.f_82479_, feet.f_82480_ - BOUNDS_EPSILON, feet.f_82481_);
        BlockState supportState = level.m_8055_(support);
        // The support must hold no fluid, must not be dangerous to this entity type and must not
        // be a burning block or the one listed block type.
        if (!supportState.m_60819_().m_76178_()
                || entity.m_6095_().m_20630_(supportState)
                || WalkNodeEvaluator.m_77622_(supportState)
                || supportState.m_60713_(Blocks.f_152588_)) {
            return true;
        }

        // Shrinks the box by the epsilon so faces on block edges stay out. For example, feet at 64
        // with height 1.8 checks Y blocks 64 and 65 only.
        int minX = Mth.m_14107_(body.f_82288_ + BOUNDS_EPSILON);
        int maxX = Mth.m_14107_(body.f_82291_ - BOUNDS_EPSILON);
        int minY = Mth.m_14107_(body.f_82289_ + BOUNDS_EPSILON);
        int maxY = Mth.m_14107_(body.f_82292_ - BOUNDS_EPSILON);
        int minZ = Mth.m_14107_(body.f_82290_ + BOUNDS_EPSILON);
        int maxZ = Mth.m_14107_(body.f_82293_ - BOUNDS_EPSILON);
        for (BlockPos cursor : BlockPos.m_121976_(
                minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60819_().m_76178_()
                    || entity.m_6095_().m_20630_(state)
                    || WalkNodeEvaluator.m_77622_(state)
                    || state.m_60713_(Blocks.f_152588_)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOutsideEverySphere(
            Vec3 destination,
            Collection<FormationCorePlateBlockEntity.FormationSphere> activeSpheres) {
        for (FormationCorePlateBlockEntity.FormationSphere sphere : activeSpheres) {
            if (sphere == null) {
                continue;
            }
            // The radius is at least 1, plus one block of clearance, compared squared. For radius
            // 5, any destination within 6 blocks, a squared distance of 36 or less, is rejected.
            double radiusWithClearance = Math.max(1.0D, sphere.radius()) + 1.0D;
            if (sphere.centerVec().m_82557_(destination) <= radiusWithClearance * radiusWithClearance) {
                return false;
            }
        }
        return true;
    }
}
