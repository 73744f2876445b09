/*
 * Sends the guardian to stand between its owner and the most urgent hostile projectile.
 * findCandidate scans a box grown by SCAN_RADIUS around the owner. candidate keeps only live
 * projectiles whose shooter may harm the owner, that are heading toward the owner, arrive within
 * 30 ticks and pass close enough to hit. Because m_8045_ reruns m_8036_, the chosen projectile and
 * its station are recomputed on every check, and the goal gives way as soon as an actionable
 * retaliation threat appears. hasInboundThreat lets the follow goal yield while a projectile
 * qualifies, and the GameTest helpers expose the same selection.
 */
package com.teldavo.cultivation.entity.summon.ai;

import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WoodenGuardianInterceptGoal extends Goal {
    private static final double SCAN_RADIUS = 20.0;
    private static final double MAX_APPROACH_TICKS = 30.0;
    private static final double INTERCEPT_STANDOFF = 1.75;
    private static final double INTERCEPT_SPEED_MODIFIER = 1.25;
    private static final double PROTECTIVE_STEP = 0.13;
    private static final int REPATH_INTERVAL_TICKS = 2;

    private final WoodenGuardianEntity guardian;
    private LivingEntity owner;
    private Candidate candidate;
    private int repathTicks;

    public WoodenGuardianInterceptGoal(WoodenGuardianEntity guardian) {
        this.guardian = guardian;
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!guardian.isActivePhase() || guardian.activeAge() < 8) {
            return false;
        }
        if (!(guardian.m_9236_() instanceof ServerLevel server)) {
            return false;
        }

        owner = guardian.owner(server);
        // A retaliation threat takes priority, and candidate is cleared so m_8037_ cannot act on a
        // stale projectile.
        if (owner != null && guardian.actionableRetaliationThreat(server) != null) {
            candidate = null;
            return false;
        }

        // With no owner there is nothing to protect, so no scan is run.
        candidate = owner == null ? null : findCandidate(server, guardian, owner);
        return candidate != null;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        repathTicks = 0;
        guardian.setGuardMode(WoodenGuardianEntity.GuardMode.INTERCEPT);
    }

    @Override
    public void m_8037_() {
        if (owner == null || candidate == null || !(guardian.m_9236_() instanceof ServerLevel server)) {
            return;
        }

        guardian.m_21563_().m_24960_(candidate.projectile, 30.0F, 30.0F);
        // 0.1764 is 0.42 squared, the same figure passed to protectiveStepToward; at that range
        // the guardian stops pathing and holds the station.
        if (guardian.m_20238_(candidate.station) <= 0.17639999999999997) {
            guardian.m_21573_().m_26573_();
            repathTicks = 0;
            return;
        }

        // A successful protectiveStepToward nudge of 0.13 replaces pathfinding for this tick, and
        // the reset counter makes the next tick repath if stepping then fails.
        if (guardian.protectiveStepToward(server, candidate.station, PROTECTIVE_STEP, 0.42)) {
            repathTicks = 0;
            return;
        }

        // Repaths every 2 ticks at speed 1.25, far more often than the follow goal, because the
        // station is recomputed from the projectile's current velocity.
        if (--repathTicks <= 0 || guardian.m_21573_().m_26571_()) {
            repathTicks = REPATH_INTERVAL_TICKS;
            guardian.moveToGuardPoint(server, candidate.station, INTERCEPT_SPEED_MODIFIER);
        }
    }

    @Override
    public void m_8041_() {
        owner = null;
        candidate = null;
        repathTicks = 0;
        guardian.m_21573_().m_26573_();
        if (guardian.guardMode() == WoodenGuardianEntity.GuardMode.INTERCEPT) {
            guardian.setGuardMode(WoodenGuardianEntity.GuardMode.IDLE);
        }
    }

    private static Candidate findCandidate(
            ServerLevel server, WoodenGuardianEntity guardian, LivingEntity protectedOwner) {
        // The aim point sits 0.52 times m_20206_ above the owner's m_20182_ position;
        // canInterceptForGameTest builds it the same way.
        Vec3 ownerCenter = protectedOwner.m_20182_().m_82520_(0.0, protectedOwner.m_20206_() * 0.52, 0.0);
        AABB scan = protectedOwner.m_20191_().m_82400_(SCAN_RADIUS);
        // ProjectileCountermeasureRules.isEntityProjectile decides which entities in the box count
        // as projectiles.
        List<Entity> projectiles = server.m_6249_(
                guardian,
                scan,
                ProjectileCountermeasureRules::isEntityProjectile);

        // Soonest arrival first, then the closest miss, then entity id for a stable order.
        return projectiles.stream()
                .map(projectile -> candidate(server, protectedOwner, ownerCenter, projectile))
                .filter(value -> value != null)
                .min(Comparator.comparingDouble(Candidate::approachTicks)
                        .thenComparingDouble(Candidate::missDistanceSqr)
                        .thenComparingInt(value -> value.projectile().m_19879_()))
                .orElse(null);
    }

    private static Candidate candidate(
            ServerLevel server, LivingEntity protectedOwner, Vec3 ownerCenter, Entity projectile) {
        if (!projectile.m_6084_()) {
            return null;
        }

        LivingEntity projectileOwner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, server);
        // Skips projectiles with no resolvable living shooter and those whose shooter
        // SummonOwnerRules.canHarm rejects against the protected owner.
        if (projectileOwner == null || !SummonOwnerRules.canHarm(server, projectileOwner, protectedOwner)) {
            return null;
        }

        Vec3 velocity = projectile.m_20184_();
        double speedSqr = velocity.m_82556_();
        // Near-stationary or non-finite velocities are dropped here, before speedSqr is used as a
        // divisor.
        if (!Double.isFinite(speedSqr) || speedSqr < 1.0E-5) {
            return null;
        }

        // Ticks until the projectile's straight path passes closest to the owner's center.
        Vec3 toOwner = ownerCenter.m_82546_(projectile.m_20182_());
        double dot = toOwner.m_82526_(velocity);
        // A dot product of zero or less means the projectile is moving sideways to or away from
        // the owner.
        if (dot <= 0.0) {
            return null;
        }

        // Ticks to the closest approach: a projectile 10 away heading straight in at 1 per tick
        // gives dot 10 and speedSqr 1, so 10 ticks, inside the 30-tick limit; at 0.25 per tick it
        // gives 2.5 / 0.0625 = 40 and is ignored.
        double approachTicks = dot / speedSqr;
        if (!Double.isFinite(approachTicks) || approachTicks < 0.0 || approachTicks > MAX_APPROACH_TICKS) {
            return null;
        }

        Vec3 closest = projectile.m_20182_().m_82549_(velocity.m_82490_(approachTicks));
        double missDistanceSqr = closest.m_82557_(ownerCenter);
        // The hit corridor grows with m_20205_: a value of 0.6 gives 0.6 * 0.6 + 0.85 = 1.21, so
        // missDistanceSqr must be at most 1.4641.
        double corridor = protectedOwner.m_20205_() * 0.6 + 0.85;
        if (missDistanceSqr > corridor * corridor) {
            return null;
        }

        Vec3 horizontal = new Vec3(velocity.f_82479_, 0.0, velocity.f_82481_);
        // A projectile falling straight down has no horizontal velocity, so the direction from the
        // projectile to the owner's center is used instead; if that is also near zero, no station
        // can be placed.
        if (horizontal.m_82556_() < 1.0E-6) {
            horizontal = ownerCenter.m_82546_(projectile.m_20182_());
        }
        if (horizontal.m_82556_() < 1.0E-6) {
            return null;
        }

        // Stand in front of the owner, facing the incoming projectile.
        Vec3 station = protectedOwner.m_20182_()
                .m_82546_(horizontal.m_82541_().m_82490_(INTERCEPT_STANDOFF));
        // The station is 1.75 back along the incoming direction: with the owner at x=0 and the
        // projectile flying toward +x, it sits at x=-1.75, on the shooter's side, with its height
        // taken from the owner's m_20186_ value.
        station = new Vec3(station.f_82479_, protectedOwner.m_20186_(), station.f_82481_);
        return new Candidate(projectile, station, approachTicks, missDistanceSqr);
    }

    /**
     * Returns false for null arguments instead of failing, then applies the single-projectile
     * filter without running the area scan.
     */
    public static boolean canInterceptForGameTest(
            ServerLevel server, LivingEntity protectedOwner, Entity projectile) {
        if (server == null || protectedOwner == null || projectile == null) {
            return false;
        }
        Vec3 ownerCenter = protectedOwner.m_20182_().m_82520_(0.0, protectedOwner.m_20206_() * 0.52, 0.0);
        return candidate(server, protectedOwner, ownerCenter, projectile) != null;
    }

    public static boolean hasInboundThreat(
            ServerLevel server, WoodenGuardianEntity guardian, LivingEntity protectedOwner) {
        return server != null
                && guardian != null
                && protectedOwner != null
                && findCandidate(server, guardian, protectedOwner) != null;
    }

    /**
     * Holds the chosen projectile and where to stand, plus the two sort keys that findCandidate
     * orders by.
     */
    private record Candidate(Entity projectile, Vec3 station, double approachTicks, double missDistanceSqr) {
    }

    public record GameTestSelection(
            UUID projectileId, Vec3 station, double approachTicks, double missDistanceSqr) {
    }

    public static boolean canFindInterceptForGameTest(
            ServerLevel server, WoodenGuardianEntity guardian, LivingEntity protectedOwner) {
        return hasInboundThreat(server, guardian, protectedOwner);
    }

    /**
     * Reports the same choice as findCandidate, with the projectile given by m_20148_; it returns
     * null for null arguments or when nothing qualifies.
     */
    public static GameTestSelection selectionForGameTest(
            ServerLevel server, WoodenGuardianEntity guardian, LivingEntity protectedOwner) {
        if (server == null || guardian == null || protectedOwner == null) {
            return null;
        }
        Candidate selected = findCandidate(server, guardian, protectedOwner);
        return selected == null
                ? null
                : new GameTestSelection(
                        selected.projectile().m_20148_(),
                        selected.station(),
                        selected.approachTicks(),
                        selected.missDistanceSqr());
    }
}
