/*
 * Holds stateless helpers that a talisman projectile calls while flying: trail particles, homing
 * steering, step planning against the travel and split limits, and hit tracing. Homing keeps an
 * explicit target while it is present, within 128 blocks, trackable and visible. Otherwise it
 * searches for living entities ahead, ranks them by angle bucket, then distance, then UUID, keeps
 * the first 64 that have a clear line of sight, and picks one by the projectile's spread index.
 * Steering blends the current direction toward a predicted aim point, and every value it reads or
 * writes is a field of the projectile.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pure-ish flight math and perception helpers for {@link TalismanProjectileEntity}. Owns no projectile state.
 */
final class TalismanProjectileFlightRuntime {
    private static final double HOMING_SEARCH_RANGE = 128.0;
    /**
     * Applied after sorting and before the sight-trace filter, so at most 64 line-of-sight traces
     * run per search.
     */
    private static final int MAX_HOMING_CANDIDATES = 64;
    private static final int HOMING_REACQUIRE_INTERVAL_TICKS = 4;
    private static final double HOMING_TURN_WEIGHT = 0.78;
    /**
     * Angles are rounded to multiples of this size, so near ties fall through to distance and then
     * UUID; for example 0.00012 rad rounds to bucket 1.
     */
    private static final double HOMING_ANGLE_BUCKET_RADIANS = 0.0001;
    private static final double FORWARD_EPSILON = 1.0e-6;
    // Prediction stays pure-pursuit for short travel times, phases in target lead up to FULL_LEAD_TICKS,
    // and the lead is capped in both ticks and distance.
    private static final double PURE_PURSUIT_TICKS = 2.0;
    private static final double FULL_LEAD_TICKS = 6.0;
    private static final double MAX_TARGET_LEAD_TICKS = 10.0;
    private static final double MAX_TARGET_LEAD_DISTANCE = 6.0;
    private static final double SPLIT_ENDPOINT_COLLISION_EPSILON = 1.0e-5;

    private TalismanProjectileFlightRuntime() { }

    /**
     * Lightning arcs draw no trail. Other types place one motionless particle 0.2 of the current
     * velocity behind the projectile.
     */
    static void spawnClientTrail(TalismanProjectileEntity projectile) {
        if (projectile.manifestationType() == TalismanManifestationType.LIGHTNING_ARC) return;
        Vec3 velocity = projectile.m_20184_();
        SimpleParticleType particleType = switch (projectile.manifestationType()) {
            case ICE_SWORD -> ParticleTypes.f_175821_;
            case LIGHTNING_STRIKE -> ParticleTypes.f_175830_;
            default -> ParticleTypes.f_123744_;
        };
        projectile.m_9236_().m_7106_(particleType,
                projectile.m_20185_() - velocity.f_82479_ * 0.2,
                projectile.m_20186_() - velocity.f_82480_ * 0.2,
                projectile.m_20189_() - velocity.f_82481_ * 0.2,
                0.0, 0.0, 0.0);
    }

    /**
     * Steers only when a target is both chosen and visible. An explicit target that is missing,
     * blocked, or out of range either returns early or is cleared before any search.
     */
    static void applyHoming(ServerLevel server, TalismanProjectileEntity projectile) {
        if (!projectile.homing) return;
        LivingEntity candidate = null;
        UUID requestedTarget = projectile.targetUuid;
        if (requestedTarget != null) {
            Entity existing = server.m_8791_(requestedTarget);
            // An unloaded target may keep its id without steering this tick; otherwise the id is
            // cleared and a fresh search follows.
            if (existing == null) {
                if (projectile.shouldPreserveMissingHomingTarget(server, requestedTarget)) {
                    return;
                }
                projectile.clearHomingTarget();
            }
            if (existing instanceof LivingEntity living
                    && living.m_20280_(projectile) <= HOMING_SEARCH_RANGE * HOMING_SEARCH_RANGE
                    && projectile.canTrackHomingTarget(living)) {
                projectile.rememberHomingTarget(living);
                // A target that is valid but blocked from sight is kept, and the projectile
                // neither searches nor steers this tick.
                if (!canHomeOnto(server, projectile, living)) {
                    return;
                }
                candidate = living;
            } else if (existing != null) {
                projectile.clearHomingTarget();
            }
        }
        if (candidate == null) {
            // After an explicit target is lost the search runs at once instead of waiting for the
            // throttled interval.
            boolean explicitTargetLost = requestedTarget != null;
            if (!explicitTargetLost && !shouldSearchForTarget(projectile)) {
                return;
            }
            // Full-radius searches are throttled because every candidate still requires a sight trace.
            List<LivingEntity> validTargets = server.m_6443_(LivingEntity.class,
                            projectile.m_20191_().m_82400_(HOMING_SEARCH_RANGE),
                            e -> projectile.canTrackHomingTarget(e)
                                    && isForwardCandidate(projectile, e)
                                    && e.m_20280_(projectile)
                                    <= HOMING_SEARCH_RANGE * HOMING_SEARCH_RANGE)
                    .stream()
                    .sorted(Comparator
                            .comparingLong((LivingEntity living) -> homingAngleBucket(projectile, living))
                            .thenComparingDouble(projectile::m_20280_)
                            .thenComparing((Function<LivingEntity, UUID>) Entity::m_20148_))
                    .limit(MAX_HOMING_CANDIDATES)
                    .filter(e -> canHomeOnto(server, projectile, e))
                    .toList();
            // floorMod keeps the pick inside the list for any index; for example index 5 with 3
            // candidates picks the third one, and so does index -1.
            candidate = validTargets.isEmpty() ? null
                    : validTargets.get(Math.floorMod(projectile.homingSpreadIndex, validTargets.size()));
            // Stores null as well when nothing was found, which clears any previous target.
            projectile.setHomingTarget(candidate);
        }
        if (candidate == null) return;
        // While grace ticks remain, a chosen target is kept but steering is skipped, with one tick
        // used per call.
        if (projectile.homingGraceTicks > 0) {
            projectile.homingGraceTicks--;
            return;
        }

        Vec3 velocity = projectile.m_20184_();
        // Speed is clamped to 0.4..3.0, so steering also speeds up a projectile moving slower than
        // 0.4 per tick.
        double speed = Mth.m_14008_(velocity.m_82553_(), 0.4, 3.0);
        Vec3 targetCenter = candidate.m_20191_().m_82399_();
        double targetDistance = projectile.m_20182_().m_82554_(targetCenter);
        Vec3 aimPoint = predictiveAimPoint(server, projectile, candidate, speed);
        Vec3 desired = TalismanProjectileSupport.safeDirection(
                aimPoint.m_82546_(projectile.m_20182_()));
        Vec3 current = TalismanProjectileSupport.safeDirection(velocity);
        double steerableDistance = Math.min(targetDistance, projectile.m_20182_().m_82554_(aimPoint));
        // Within six ticks of travel the projectile turns fully onto the desired direction;
        // farther away it keeps 22 percent of its heading. At speed 1.0, a target 5 blocks off
        // snaps and one 10 blocks off blends.
        double desiredWeight = steerableDistance <= speed * FULL_LEAD_TICKS
                ? 1.0 : HOMING_TURN_WEIGHT;
        Vec3 steered = current.m_82490_(1.0 - desiredWeight)
                .m_82549_(desired.m_82490_(desiredWeight));
        Vec3 delta = TalismanProjectileSupport.safeDirection(steered).m_82490_(speed);
        projectile.m_20256_(delta);
        updateRotation(projectile, delta);
        projectile.f_19812_ = true;
    }

    /**
     * Searches always run on the first tick of an unsplit projectile and on the first two ticks of
     * a split one. Otherwise the check passes on one tick in four, with the phase shifted by the
     * entity's own values.
     */
    private static boolean shouldSearchForTarget(TalismanProjectileEntity projectile) {
        // Search right after spawning or splitting; otherwise only every few ticks.
        if (projectile.splitGeneration == 0 && projectile.lifetimeTicks == 1) {
            return true;
        }
        if (projectile.splitGeneration > 0 && projectile.lifetimeTicks <= 2) {
            return true;
        }
        return Math.floorMod(projectile.f_19797_ + projectile.m_19879_(),
                HOMING_REACQUIRE_INTERVAL_TICKS) == 0;
    }

    /**
     * Only candidates with a positive dot product count as ahead; targets beside or behind the
     * projectile are excluded.
     */
    private static boolean isForwardCandidate(
            TalismanProjectileEntity projectile, LivingEntity candidate) {
        Vec3 forward = TalismanProjectileSupport.safeDirection(projectile.m_20184_());
        Vec3 toTarget = candidate.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        return toTarget.m_82526_(forward) > FORWARD_EPSILON;
    }

    private static long homingAngleBucket(
            TalismanProjectileEntity projectile, LivingEntity candidate) {
        Vec3 toTarget = candidate.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        double distance = toTarget.m_82553_();
        // A target at the projectile's centre, or at a non-finite distance, gets bucket 0 and
        // sorts first.
        if (!Double.isFinite(distance) || distance <= FORWARD_EPSILON) return 0;
        Vec3 forward = TalismanProjectileSupport.safeDirection(projectile.m_20184_());
        double cosine = Mth.m_14008_(toTarget.m_82526_(forward) / distance, -1.0, 1.0);
        return Math.round(Math.acos(cosine) / HOMING_ANGLE_BUCKET_RADIANS);
    }

    /**
     * Shortens the step to the remaining travel budget and, while splits remain, to the point
     * where travelled distance reaches 2. For example, travelled 1.5 with a 1.0 step gives a 0.5
     * step that reaches the split.
     */
    static FlightStep planStep(TalismanProjectileEntity projectile, Vec3 delta) {
        double length = delta.m_82553_();
        double remainingTravel = 256.0 - projectile.travelledDistance;
        double stepLength = Math.min(length, remainingTravel);
        // Computed from the full delta before any split truncation, so both flags can be true
        // while the movement stops at the split; the 1e-8 slack counts near-exact arrivals.
        boolean reachesTravelLimit = length >= remainingTravel - 1.0e-8;
        boolean reachesSplit = false;
        if (projectile.remainingSplitApplications > 0) {
            double remainingSplitDistance =
                    2.0 - projectile.travelledDistance;
            // Once travelled distance passes 2, this is negative and no split is reported.
            if (remainingSplitDistance >= 0.0 && remainingSplitDistance <= stepLength) {
                stepLength = remainingSplitDistance;
                reachesSplit = true;
            }
        }
        // max guards against a negative length once travelled distance exceeds the 256 limit.
        Vec3 truncated = TalismanProjectileSupport
                .safeDirection(delta)
                .m_82490_(Math.max(0.0, stepLength));
        return new FlightStep(truncated, reachesTravelLimit, reachesSplit);
    }

    static HitResult traceHit(ServerLevel server, TalismanProjectileEntity projectile,
                               Vec3 delta, Vec3 authoritativeVelocity,
                               boolean endpointSplitPending) {
        // The hit lookup reads the projectile's velocity, so the planned delta is set for the
        // query, and the finally block restores the authoritative velocity even if the query
        // throws.
        projectile.m_20256_(delta);
        HitResult exactHit;
        try {
            exactHit = ProjectileUtil.m_278158_(
                    projectile, projectile::canHitTarget);
        } finally { projectile.m_20256_(authoritativeVelocity); }
        // When a split is pending on a missed step, also probe slightly past
        // the step endpoint for a block collider.
        if (exactHit.m_6662_() != HitResult.Type.MISS
                || !endpointSplitPending
                || delta.m_82556_() < 1.0e-12) {
            return exactHit;
        }
        // The probe is only traced when its whole path is loaded.
        Vec3 origin = projectile.m_20182_();
        // Extends the ray a tiny distance past the endpoint, so a block face lying exactly at the
        // split point is still hit.
        Vec3 endpoint = origin.m_82549_(delta).m_82549_(
                TalismanProjectileSupport.safeDirection(delta)
                        .m_82490_(SPLIT_ENDPOINT_COLLISION_EPSILON));
        if (!TalismanProjectileSupport.isRayPathLoaded(server, origin, endpoint)) {
            return exactHit;
        }
        HitResult endpointBlockHit = server.m_45547_(new ClipContext(
                origin, endpoint, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile));
        // The probe's block hit replaces only a miss; an entity or block hit from the exact trace
        // is never overridden.
        return endpointBlockHit.m_6662_() == HitResult.Type.MISS
                ? exactHit : endpointBlockHit;
    }

    /**
     * Leads the target by its velocity times the travel time, phased in by smoothstep. At distance
     * 4 and speed 1 this gives 4 ticks and blend 0.5, so the lead is velocity times 2; at 8 ticks
     * the blend is 1. The lead is capped at 6 blocks.
     */
    private static Vec3 predictiveAimPoint(
            ServerLevel server, TalismanProjectileEntity projectile,
            LivingEntity target, double speed) {
        Vec3 targetCenter = target.m_20191_().m_82399_();
        double travelTicks = Mth.m_14008_(
                projectile.m_20182_().m_82554_(targetCenter) / speed,
                0.0, MAX_TARGET_LEAD_TICKS);
        Vec3 targetVelocity = target.m_20184_();
        // Phase in the lead with a smoothstep over the travel time.
        double blend = Mth.m_14008_(
                (travelTicks - PURE_PURSUIT_TICKS)
                        / (FULL_LEAD_TICKS - PURE_PURSUIT_TICKS),
                0.0, 1.0);
        blend = blend * blend * (3.0 - 2.0 * blend);
        Vec3 lead = TalismanProjectileSupport.finite(targetVelocity)
                ? targetVelocity.m_82490_(travelTicks * blend)
                : Vec3.f_82478_;
        if (lead.m_82556_() > MAX_TARGET_LEAD_DISTANCE * MAX_TARGET_LEAD_DISTANCE) {
            lead = lead.m_82541_().m_82490_(MAX_TARGET_LEAD_DISTANCE);
        }
        Vec3 predicted = targetCenter.m_82549_(lead);
        // Falls back to the target centre when the predicted point is blocked or unloaded.
        return hasClearPath(server, projectile, predicted) ? predicted : targetCenter;
    }

    private static boolean canHomeOnto(
            ServerLevel server, TalismanProjectileEntity projectile, LivingEntity candidate) {
        if (!projectile.canTrackHomingTarget(candidate)) return false;
        Vec3 targetCenter = candidate.m_20191_().m_82399_();
        return hasClearPath(server, projectile, targetCenter);
    }

    private static boolean hasClearPath(
            ServerLevel server, TalismanProjectileEntity projectile, Vec3 point) {
        Vec3 start = projectile.m_20182_();
        // An unloaded path counts as blocked, so no trace is run through unloaded terrain.
        if (!TalismanProjectileSupport.isRayPathLoaded(server, start, point)) return false;
        ClipContext clip = new ClipContext(start, point,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile);
        return server.m_45547_(clip).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Yaw comes from the x and z components and pitch from the negated y over the horizontal
     * length. The prior-rotation fields are set to the same angles so the new facing is not
     * interpolated from the old one.
     */
    static void updateRotation(TalismanProjectileEntity projectile, Vec3 delta) {
        Vec3 direction = TalismanProjectileSupport.safeDirection(delta);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        projectile.m_146922_((float)(Mth.m_14136_(direction.f_82479_, direction.f_82481_)
                * 57.2957763671875));
        projectile.m_146926_((float)(Mth.m_14136_(-direction.f_82480_, horizontal)
                * 57.2957763671875));
        projectile.f_19859_ = projectile.m_146908_();
        projectile.f_19860_ = projectile.m_146909_();
    }

    /**
     * movement may be shorter than the requested delta; each flag reports whether this step
     * reaches the travel limit or the split distance.
     */
    record FlightStep(Vec3 movement, boolean reachesTravelLimit, boolean reachesSplitDistance) { }
}
