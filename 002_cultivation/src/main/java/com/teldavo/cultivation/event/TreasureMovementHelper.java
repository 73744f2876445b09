/*
 * Computes where a living entity may land after a short treasure move, either a horizontal
 * teleport or a stepped dash, and applies a chosen destination. Both resolvers pass the direction
 * through FlameDashGeometry.safeDirection and check with routeStaysLoaded that the route's blocks
 * are loaded. Both then shorten the reach so it stops before a sect protection dome found by
 * SectProtectionDomeHandler. The teleport backs off from the nearer of the first solid contact and
 * the dome, rejects fluid anywhere on the swept box, then tries shorter endpoints until one fits.
 * The dash walks forward in small samples using isDashPositionLegal. moveToResolvedDestination is
 * a separate commit step for a non-null result.
 */
package com.teldavo.cultivation.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared movement resolution for short movement treasures (Void Step and
 * treasure dashes). Endpoints are checked against loaded chunks, solid
 * collision, sect protection domes and fluids before a destination is
 * returned.
 */
public final class TreasureMovementHelper {
    /**
     * Tolerance for comparing contact distances and for shrinking swept-box edges, so a box edge
     * lying exactly on a block face does not pull in that block.
     */
    private static final double CONTACT_EPSILON = 1.0E-7D;
    /**
     * Distances pulled back from a solid or dome contact, so the endpoint box is not placed flush
     * against it.
     */
    private static final double SOLID_BACKOFF = 0.6D;
    private static final double DOME_BACKOFF = 0.5D;
    private static final double ENDPOINT_STEP = 0.25D;
    /**
     * Teleport endpoints shorter than this are not tried; the dash check uses its square, 0.5625.
     */
    private static final double MIN_USEFUL_DISTANCE = 0.75D;
    private static final double DASH_SAMPLE_STEP = 0.25D;
    /**
     * The highest lift a dash sample may take per step, and the deepest drop a grounded horizontal
     * dash may follow terrain down.
     */
    private static final double DASH_STEP_UP = 1.50D;
    private static final double DASH_STEP_DOWN = 2.00D;

    private TreasureMovementHelper() {
    }

    /**
     * Resolves a horizontal teleport. Every sampled endpoint must be safe,
     * supported and free of fluid; returns null when no endpoint qualifies.
     */
    @Nullable
    public static Vec3 resolveVoidStepDestination(ServerLevel level, LivingEntity mover,
            Vec3 requestedDirection, double maximumDistance) {
        // Any null argument, a non-positive distance or either of the two mover checks yields null
        // before any world lookup.
        if (level == null || mover == null || requestedDirection == null || maximumDistance <= 0.0D
                || mover.m_20159_() || mover.m_20160_()) {
            return null;
        }
        // The vertical component is dropped, so the teleport never aims up or down; for example
        // (0.6, -0.8, 0) becomes (0.6, 0, 0) before safeDirection.
        Vec3 direction = new Vec3(requestedDirection.f_82479_, 0.0D, requestedDirection.f_82481_);
        direction = FlameDashGeometry.safeDirection(direction);
        if (direction == null) {
            return null;
        }
        Vec3 start = mover.m_20182_();
        if (!routeStaysLoaded(level, start, direction, maximumDistance)) {
            return null;
        }
        double solidContactDistance = FlameDashGeometry.firstSolidMovementContact(
                level, mover, direction, maximumDistance);
        Vec3 movementCenter = mover.m_20191_().m_82399_();
        Vec3 movementTarget = movementCenter.m_82549_(direction.m_82490_(maximumDistance));
        // For the dome test the body counts as a sphere whose radius is half the larger of the
        // mover's two size values.
        double movementBodyRadius = Math.max(
                mover.m_20205_() * 0.5D, mover.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit domeContact =
                SectProtectionDomeHandler.findLivingMovementBarrier(
                        level, mover, movementCenter, movementTarget, movementBodyRadius);
        // fraction() is scaled by the requested distance to give a distance along the route; with
        // no dome the value is infinity, so a solid contact within range wins the comparison
        // below.
        double domeContactDistance = domeContact == null
                ? Double.POSITIVE_INFINITY
                : domeContact.fraction() * maximumDistance;
        double attemptedDistance = maximumDistance;
        // The nearer contact within range wins, and a tie goes to the solid block because of the
        // epsilon. For example, a solid block at 4.0 and a dome at 6.0 with maximum 8 give 4.0 -
        // 0.6 = 3.4. With neither contact in range the full distance is attempted.
        if (solidContactDistance <= domeContactDistance + CONTACT_EPSILON
                && solidContactDistance <= maximumDistance) {
            attemptedDistance = Math.max(0.0D, solidContactDistance - SOLID_BACKOFF);
        } else if (domeContactDistance <= maximumDistance) {
            attemptedDistance = Math.max(0.0D, domeContactDistance - DOME_BACKOFF);
        }
        AABB startBox = mover.m_20191_();
        // Fluid is checked along the whole swept path up to the attempted distance, so one fluid
        // cell anywhere aborts the teleport instead of shortening it.
        if (!sweptPathIsFluidFree(level, startBox,
                direction.m_82490_(attemptedDistance))) {
            return null;
        }
        // Endpoints are tried from farthest to nearest in 0.25 steps. Starting from 3.4, the tries
        // run 3.4, 3.15 and so on down to 0.9, and 0.65 falls below the 0.75 floor.
        for (double distance = attemptedDistance; distance >= MIN_USEFUL_DISTANCE;
                distance -= ENDPOINT_STEP) {
            Vec3 destination = start.m_82549_(direction.m_82490_(distance));
            // The footprint is the current box moved by the same offset, so its size never
            // changes.
            AABB footprint =
                    startBox.m_82383_(destination.m_82546_(start));
            // The +0.01 nudge makes a destination height lying exactly on a block boundary sample
            // the cell the feet occupy.
            BlockPos supportAt = BlockPos.m_274561_(
                    destination.f_82479_, destination.f_82480_ + 0.01D, destination.f_82481_);
            // The first endpoint whose block is loaded, whose box passes both FlameDashGeometry
            // checks and which has no fluid at the feet is returned.
            if (!level.m_46805_(supportAt)
                    || !FlameDashGeometry.isSafeBox(level, mover, footprint)
                    || !FlameDashGeometry.isSupported(level, mover, footprint)
                    || !level.m_6425_(supportAt).m_76178_()) {
                continue;
            }
            return destination;
        }
        return null;
    }

    /**
     * Walks the dash route in small steps, stepping up over low obstacles and,
     * for grounded horizontal dashes, following the terrain down. Returns the
     * last legal position, or null when it is too close to the start.
     */
    @Nullable
    public static Vec3 resolveTreasureDashDestination(ServerLevel level, LivingEntity mover,
            Vec3 requestedDirection, double maximumDistance) {
        if (level == null || mover == null || requestedDirection == null
                || maximumDistance <= 0.0D || mover.m_20159_() || mover.m_20160_()) {
            return null;
        }
        // A mover counts as grounded from its own flag or from FlameDashGeometry support under its
        // current box.
        boolean grounded = mover.m_20096_()
                || FlameDashGeometry.isSupported(
                        level, mover, mover.m_20191_());
        Vec3 aimedDirection = requestedDirection;
        // A grounded mover cannot aim down into the floor, so a negative vertical component is
        // flattened while an upward aim is kept.
        if (grounded && aimedDirection.f_82480_ < 0.0D) {
            aimedDirection = new Vec3(
                    aimedDirection.f_82479_, 0.0D, aimedDirection.f_82481_);
        }
        Vec3 direction = FlameDashGeometry.safeDirection(aimedDirection);
        if (direction == null) {
            return null;
        }
        // Only a route with no vertical component after safeDirection follows terrain downward.
        boolean horizontalRoute = Math.abs(direction.f_82480_) < 1.0E-6D;
        Vec3 start = mover.m_20182_();
        if (!routeStaysLoaded(level, start, direction, maximumDistance)) {
            return null;
        }
        double maximum = maximumDistance;
        Vec3 domeCenter = mover.m_20191_().m_82399_();
        Vec3 domeTarget = domeCenter.m_82549_(direction.m_82490_(maximumDistance));
        double bodyRadius = Math.max(mover.m_20205_() * 0.5D, mover.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit domeContact =
                SectProtectionDomeHandler.findLivingMovementBarrier(
                        level, mover, domeCenter, domeTarget, bodyRadius);
        // Unlike the teleport, only the dome shortens the walk up front; solid blocks are handled
        // by the legality test at each step.
        if (domeContact != null) {
            maximum = Math.max(0.0D,
                    domeContact.fraction() * maximumDistance - DOME_BACKOFF);
        }
        AABB startBox = mover.m_20191_();
        Vec3 obstacle = null;
        double upwardOffset = 0.0D;
        // Samples advance 0.25 along the route, and the epsilon still admits the final sample when
        // floating-point drift puts it just past the maximum.
        for (double distance = DASH_SAMPLE_STEP;
                distance <= maximum + CONTACT_EPSILON; distance += DASH_SAMPLE_STEP) {
            Vec3 flatCandidate =
                    start.m_82549_(direction.m_82490_(distance))
                            .m_82520_(0.0D, upwardOffset, 0.0D);
            Vec3 firstOpen = null;
            double liftUsed = 0.0D;
            // Each step takes the lowest lift from 0 to 1.5, in 0.25 increments, that gives a
            // legal position, so the dash can climb low obstacles.
            for (double lift = 0.0D; lift <= DASH_STEP_UP + CONTACT_EPSILON;
                    lift += DASH_SAMPLE_STEP) {
                Vec3 candidate = flatCandidate.m_82520_(0.0D, lift, 0.0D);
                if (isDashPositionLegal(level, mover, startBox, start, candidate)) {
                    firstOpen = candidate;
                    liftUsed = lift;
                    break;
                }
            }
            // When no lift works the walk stops, and the last accepted position stands.
            if (firstOpen == null) {
                break;
            }
            // Lifts accumulate, so later samples start from the raised height instead of dropping
            // back.
            upwardOffset += liftUsed;
            if (grounded && horizontalRoute) {
                // Grounded horizontal dashes then settle down to support, and the offset is
                // recomputed from the settled height, so it can also become negative.
                firstOpen = settleOntoTerrain(level, mover, startBox, start, firstOpen);
                upwardOffset = firstOpen.f_82480_ - start.f_82480_;
            }
            obstacle = firstOpen;
        }
        // 0.5625 is 0.75 squared, so an end closer than 0.75 to the start, or no legal step at
        // all, gives null.
        if (obstacle == null || obstacle.m_82557_(start) < 0.5625D) {
            return null;
        }
        return obstacle;
    }

    /**
     * Lowers the candidate in 0.25 steps, at most eight times for a total of 2.0, while each
     * lowered position stays legal, and stops at the first supported box. If the first lowering is
     * illegal, the candidate comes back unchanged.
     */
    private static Vec3 settleOntoTerrain(ServerLevel level, LivingEntity mover,
            AABB startBox, Vec3 start, Vec3 candidate) {
        Vec3 settled = candidate;
        double drop = 0.0D;
        while (drop < DASH_STEP_DOWN) {
            Vec3 lowered = settled.m_82492_(0.0D, DASH_SAMPLE_STEP, 0.0D);
            if (!isDashPositionLegal(level, mover, startBox, start, lowered)) {
                break;
            }
            settled = lowered;
            drop += DASH_SAMPLE_STEP;
            // This is a grounded ground-follow, not a fall. Stop at the first
            // true support instead of continuing further down.
            AABB settledBox = startBox.m_82383_(settled.m_82546_(start));
            if (FlameDashGeometry.isSupported(level, mover, settledBox)) {
                break;
            }
        }
        return settled;
    }

    /**
     * A dash position is legal when its feet block is loaded and free of fluid and the start box
     * moved there passes isSafeBox; support is not required.
     */
    private static boolean isDashPositionLegal(ServerLevel level, LivingEntity mover,
            AABB startBox, Vec3 start, Vec3 candidate) {
        BlockPos feet = BlockPos.m_274561_(
                candidate.f_82479_, candidate.f_82480_ + 0.01D, candidate.f_82481_);
        if (!level.m_46805_(feet) || !level.m_6425_(feet).m_76178_()) {
            return false;
        }
        AABB candidateBox = startBox.m_82383_(candidate.m_82546_(start));
        return FlameDashGeometry.isSafeBox(level, mover, candidateBox);
    }

    /**
     * Returns false for non-finite input, for any unloaded cell, or for a fluid cell that touches
     * the box at its start or anywhere along its movement.
     */
    private static boolean sweptPathIsFluidFree(
            ServerLevel level, AABB startBox, Vec3 movement) {
        if (level == null || startBox == null || movement == null
                || !Double.isFinite(movement.f_82479_)
                || !Double.isFinite(movement.f_82480_)
                || !Double.isFinite(movement.f_82481_)) {
            return false;
        }
        AABB swept = startBox.m_82369_(movement);
        // The epsilon keeps an edge that lies exactly on a boundary from adding the next cell; for
        // example, a maxX of 5.0 gives floor(4.9999999) = 4.
        int minX = Mth.m_14107_(swept.f_82288_ + CONTACT_EPSILON);
        int minY = Mth.m_14107_(swept.f_82289_ + CONTACT_EPSILON);
        int minZ = Mth.m_14107_(swept.f_82290_ + CONTACT_EPSILON);
        int maxX = Mth.m_14107_(swept.f_82291_ - CONTACT_EPSILON);
        int maxY = Mth.m_14107_(swept.f_82292_ - CONTACT_EPSILON);
        int maxZ = Mth.m_14107_(swept.f_82293_ - CONTACT_EPSILON);
        Vec3 start = startBox.m_82399_();
        Vec3 target = start.m_82549_(movement);
        double halfWidth = startBox.m_82362_() * 0.5D;
        double halfHeight = startBox.m_82376_() * 0.5D;
        double halfDepth = startBox.m_82385_() * 0.5D;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    cursor.m_122178_(x, y, z);
                    if (!level.m_46805_(cursor)) {
                        return false;
                    }
                    if (level.m_6425_(cursor).m_76178_()) {
                        continue;
                    }
                    // Growing the fluid cell by the box's half-extents turns the box-against-cell
                    // test into a test on the box centre and the centre's straight path.
                    AABB fluidCell = new AABB(
                            x - halfWidth, y - halfHeight, z - halfDepth,
                            x + 1.0D + halfWidth, y + 1.0D + halfHeight, z + 1.0D + halfDepth);
                    if (fluidCell.m_82390_(start)
                            || fluidCell.m_82371_(start, target).isPresent()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Commits a resolved destination, clamped by personal spirit shields, and
     * resets motion, fall distance and mob navigation.
     */
    public static void moveToResolvedDestination(LivingEntity mover, Vec3 destination) {
        if (mover == null || destination == null) {
            return;
        }
        // On a server the destination may be pulled back by PersonalSpiritShieldHandler; anywhere
        // else it is used as given.
        Vec3 safeDestination = destination;
        if (mover.m_9236_() instanceof ServerLevel level) {
            safeDestination = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                    level, mover, mover.m_20182_(), destination);
        }
        // Rotation is captured before the move and restored afterward, so moving does not change
        // where the entity faces.
        float yaw = mover.m_146908_();
        float pitch = mover.m_146909_();
        mover.m_6021_(safeDestination.f_82479_, safeDestination.f_82480_, safeDestination.f_82481_);
        // If the first positioning call left the entity more than the epsilon (as a squared
        // distance) from the target, the second call sets position and rotation together.
        if (mover.m_20182_().m_82557_(safeDestination) > CONTACT_EPSILON) {
            mover.m_7678_(safeDestination.f_82479_, safeDestination.f_82480_,
                    safeDestination.f_82481_, yaw, pitch);
        }
        mover.m_146922_(yaw);
        mover.m_146926_(pitch);
        // Velocity and the fall-distance field are reset, so momentum and fall damage do not carry
        // over from before the move.
        mover.m_20256_(Vec3.f_82478_);
        mover.f_19789_ = 0.0F;
        mover.f_19812_ = true;
        mover.f_19864_ = true;
        // A mob's navigation is stopped, so it does not keep following a path planned from the old
        // position.
        if (mover instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Checks the block at every whole distance from 0 up to the maximum, then the exact endpoint;
     * for example, a maximum of 2.5 checks 0, 1, 2 and 2.5.
     */
    private static boolean routeStaysLoaded(
            ServerLevel level, Vec3 start, Vec3 direction, double maximumDistance) {
        for (double distance = 0.0D; distance <= maximumDistance; distance += 1.0D) {
            Vec3 pathCenter = start.m_82549_(direction.m_82490_(distance));
            if (!level.m_46805_(BlockPos.m_274446_(pathCenter))) {
                return false;
            }
        }
        return level.m_46805_(BlockPos.m_274446_(
                start.m_82549_(direction.m_82490_(maximumDistance))));
    }
}
