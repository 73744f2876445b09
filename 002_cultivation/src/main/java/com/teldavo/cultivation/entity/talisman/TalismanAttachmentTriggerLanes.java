/*
 * Decides when a talisman attachment fires. Each run method either polls the world (nearby
 * hostiles, incoming projectiles, sphere-boundary crossings, sustained gazes, a new day) or
 * consumes the one pending signal that was offered from outside, then passes a chosen target and
 * direction point to the shared execute step. When nothing qualifies, the polling methods
 * reschedule through the host controller. The execute step claims a per-target slot when asked,
 * calls TalismanExecutor, and then either commits and discards the attachment or rolls back and
 * asks the host for a retry. The offer methods check an incoming event, store it as the single
 * pending signal and queue the attachment with the runtime scheduler, while boundary positions and
 * the last seen day are saved and restored separately from that signal.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanAttachmentTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds per-attachment trigger state and works only through the attachment and its host
 * controller, whose scheduling fields (executionRetryTicks, nextTriggerScanAt, maintenanceScan) it
 * writes directly.
 */
final class TalismanAttachmentTriggerLanes {
    /**
     * Caps how many entities the boundary and gaze scans track each pass, and how many boundary
     * rows are saved or restored.
     */
    private static final int MAX_POLL_OBSERVATIONS = 64;
    private static final int PROJECTILE_RESCAN_TICKS = 2;
    private static final int BOUNDARY_RESCAN_TICKS = 2;
    private static final int GAZE_RESCAN_TICKS = 5;
    private static final int GAZE_REQUIRED_TICKS = 10;
    private static final int DAWN_RESCAN_TICKS = 20;
    /**
     * Extra reach beyond the trigger radius, so entities just outside the sphere already have a
     * recorded position when they cross into it.
     */
    private static final double BOUNDARY_TRACK_MARGIN = 24.0D;
    /**
     * Minimum dot product between the normalised look vector and the direction to the paper, which
     * is roughly an 11.5 degree cone.
     */
    private static final double GAZE_DOT_THRESHOLD = 0.98D;

    private static final String BOUNDARY_INITIALIZED = "BoundaryInitialized";
    private static final String BOUNDARY_POSITIONS = "BoundaryPositions";
    private static final String LAST_DAWN_DAY = "LastDawnDay";
    private static final String ENTITY_UUID = "Entity";
    private static final String POSITION_X = "X";
    private static final String POSITION_Y = "Y";
    private static final String POSITION_Z = "Z";

    private final TalismanAttachmentEntity attachment;
    private final TalismanAttachmentRuntimeController host;
    /**
     * At most one externally offered signal at a time; while one is held, the offer methods refuse
     * any further offers.
     */
    private @Nullable TalismanAttachmentSignal pendingEventSignal;
    /**
     * Created lazily and handed to findAntiAirTarget, which owns what it stores; it is only
     * cleared here and never set back to null.
     */
    private @Nullable Map<UUID, Integer> antiAirObservations;
    /**
     * Last recorded position per candidate UUID from the previous boundary scan; it is replaced as
     * a whole on every scan.
     */
    private final Map<UUID, Vec3> boundaryPositions = new LinkedHashMap<>();
    /**
     * Tick at which each current gazer was first seen looking at the paper; entries for entities
     * that stop gazing are dropped.
     */
    private final Map<UUID, Long> gazeStartedAt = new LinkedHashMap<>();
    private boolean boundaryInitialized;
    /**
     * Long.MIN_VALUE means no day has been recorded yet, so the next dawn poll only records the
     * day and does not fire.
     */
    private long lastDawnDay = Long.MIN_VALUE;

    TalismanAttachmentTriggerLanes(TalismanAttachmentEntity attachment, TalismanAttachmentRuntimeController host) {
        this.attachment = attachment;
        this.host = host;
    }

    /**
     * Returns every lane to its initial state, including the first-scan flag for boundaries and
     * the dawn sentinel.
     */
    void reset() {
        pendingEventSignal = null;
        clearAntiAirObservations();
        boundaryPositions.clear();
        gazeStartedAt.clear();
        boundaryInitialized = false;
        lastDawnDay = Long.MIN_VALUE;
    }

    /**
     * Fires on the nearest valid hostile in range, or on whatever findAntiAirTarget picks when the
     * trigger's runtime primitive is ANTI_AIR.
     */
    void runProximity(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        boolean antiAir = trigger != null
                && trigger.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.ANTI_AIR;
        LivingEntity target = antiAir
                ? TalismanAttachmentTriggerRuntime.findAntiAirTarget(
                server,
                attachment,
                owner,
                antiAirObservations()
        )
                : nearestProximityTarget(server, owner, trigger);
        // With no target found, it rescans after 10 ticks with the retry counter reset to 1. This
        // also happens when the trigger is not a PROXIMITY primitive with a positive radius.
        if (target == null) {
            host.executionRetryTicks = 1;
            host.scheduleNext(now, 10);
            return;
        }
        // Only anti-air damaging plans use the per-target claim lane; ordinary proximity firing
        // never claims its target.
        execute(server, owner, target, target.m_146892_(), trigger, antiAir && damagingPlan, now,
                attachment.executionContext());
    }

    /**
     * Looks for a live projectile heading toward the paper with a hostile living owner, and fires
     * at that shooter.
     */
    void runHostileProjectile(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        double radius = trigger == null ? 0.0D : trigger.proximityRadius();
        // A missing trigger or a non-positive radius means this lane cannot detect anything, so it
        // just polls again every two ticks.
        if (radius <= 0.0D) {
            host.scheduleNext(now, PROJECTILE_RESCAN_TICKS);
            return;
        }

        Vec3 origin = attachment.activationOrigin();
        AABB scan = new AABB(origin, origin).m_82400_(radius);
        // The search excludes the attachment itself. Projectiles that descend from talismans are
        // skipped so that talisman output cannot set off another attachment.
        @Nullable Entity threat = server.m_6249_((Entity) attachment, scan, projectile -> {
            if (!projectile.m_6084_() || projectile.m_213877_()
                    || !ProjectileCountermeasureRules.isEntityProjectile(projectile)
                    || TalismanPassiveRouter.isTalismanDescendantEntity(projectile)) {
                return false;
            }
            LivingEntity projectileOwner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, server);
            if (projectileOwner == null || !validHostileTarget(owner, projectileOwner)) {
                return false;
            }
            // Only projectiles moving towards the paper with an unobstructed path count as threats.
            Vec3 movement = ProjectileCountermeasureRules.predictedSweep(server, projectile).movement();
            Vec3 towardPaper = origin.m_82546_(projectile.m_20182_());
            // The 1.0E-8 guards reject a stationary projectile or one sitting on the origin. A
            // positive dot product means the predicted movement has some component toward the
            // paper.
            return movement.m_82556_() > 1.0E-8D
                    && towardPaper.m_82556_() > 1.0E-8D
                    && movement.m_82526_(towardPaper) > 0.0D
                    && hasClearLine(server, projectile.m_20182_(), origin, projectile);
        }).stream()
                .min(Comparator.comparingDouble((Entity projectile) -> projectile.m_20238_(origin))
                        .thenComparing(Entity::m_20148_))
                .orElse(null);
        LivingEntity shooter = ProjectileCountermeasureRules.resolveLivingOwner(threat, server);
        if (threat == null || shooter == null) {
            host.executionRetryTicks = 1;
            host.scheduleNext(now, PROJECTILE_RESCAN_TICKS);
            return;
        }
        // The shooter becomes the target, but the direction is aimed at the projectile's current
        // position rather than at the shooter.
        execute(server, owner, shooter, threat.m_20182_(), trigger, damagingPlan, now,
                attachment.executionContext());
    }

    /**
     * Fires when a valid hostile moves across the sphere of the trigger radius around the surface
     * position, in either direction, between two scans.
     */
    void runBoundaryCrossing(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        double radius = trigger == null ? 0.0D : trigger.proximityRadius();
        if (radius <= 0.0D) {
            host.scheduleNext(now, BOUNDARY_RESCAN_TICKS);
            return;
        }

        Vec3 center = attachment.surfacePosition();
        AABB scan = new AABB(center, center).m_82400_(radius + BOUNDARY_TRACK_MARGIN);
        // Candidates are ordered nearest-first with a UUID tie-break and cut to 64. The first
        // crossing found in that order is therefore the nearest one.
        List<LivingEntity> candidates = server.m_6443_(
                        LivingEntity.class,
                        scan,
                        candidate -> validHostileTarget(owner, candidate)
                ).stream()
                .sorted(Comparator.comparingDouble((LivingEntity candidate) -> candidate.m_20238_(center))
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_POLL_OBSERVATIONS)
                .toList();

        Map<UUID, Vec3> next = new LinkedHashMap<>();
        LivingEntity crossing = null;
        // Every candidate's current position is recorded even after a crossing is found, so the
        // next scan has a full baseline.
        for (LivingEntity candidate : candidates) {
            Vec3 current = candidate.m_20182_();
            next.put(candidate.m_20148_(), current);
            if (!boundaryInitialized || crossing != null) {
                continue;
            }
            Vec3 previous = boundaryPositions.get(candidate.m_20148_());
            if (previous == null) {
                // A candidate with no stored position falls back to its f_19854_/f_19855_/f_19856_
                // coordinates. This lets a newly tracked entity still register a crossing.
                previous = new Vec3(candidate.f_19854_, candidate.f_19855_, candidate.f_19856_);
            }
            if (crossesSphereBoundary(previous, current, center, radius)) {
                crossing = candidate;
            }
        }
        // Entities that left the scan box are dropped here, so their later return has no stored
        // previous position.
        boundaryPositions.clear();
        boundaryPositions.putAll(next);

        // The first scan only records positions so that later scans can detect crossings.
        if (!boundaryInitialized) {
            boundaryInitialized = true;
            host.scheduleNext(now, BOUNDARY_RESCAN_TICKS);
            return;
        }
        if (crossing == null) {
            host.executionRetryTicks = 1;
            host.scheduleNext(now, BOUNDARY_RESCAN_TICKS);
            return;
        }
        execute(server, owner, crossing, crossing.m_146892_(), trigger, damagingPlan, now,
                attachment.executionContext());
    }

    /**
     * Fires on a hostile that has looked at the paper, with a clear line, for at least
     * GAZE_REQUIRED_TICKS.
     */
    void runHostileGaze(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        double radius = trigger == null ? 0.0D : trigger.proximityRadius();
        Vec3 paper = attachment.activationOrigin();
        // A non-positive radius gives an empty gazer list instead of returning early. Running the
        // rest with that list still clears all gaze timers.
        List<LivingEntity> currentGazers = radius <= 0.0D ? List.of() : server.m_6443_(
                        LivingEntity.class,
                        new AABB(paper, paper).m_82400_(radius),
                        candidate -> validHostileTarget(owner, candidate)
                                && isGazingAt(server, candidate, paper)
                ).stream()
                .sorted(Comparator.comparingDouble((LivingEntity candidate) -> candidate.m_20238_(paper))
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_POLL_OBSERVATIONS)
                .toList();

        Set<UUID> currentIds = currentGazers.stream()
                .map(Entity::m_20148_)
                .collect(Collectors.toSet());
        // Removing gazers who looked away restarts their timer, so the gaze must be unbroken
        // across scans.
        gazeStartedAt.keySet().removeIf(uuid -> !currentIds.contains(uuid));

        LivingEntity gazer = null;
        for (LivingEntity candidate : currentGazers) {
            // Example: first seen gazing at tick 100, the entity stays recorded at 100. Scans at
            // 105 and 110 follow, and at 110 the difference reaches 10, so it fires.
            long started = gazeStartedAt.computeIfAbsent(candidate.m_20148_(), ignored -> now);
            if (now - started >= GAZE_REQUIRED_TICKS) {
                gazer = candidate;
                break;
            }
        }
        if (gazer == null) {
            host.executionRetryTicks = 1;
            host.scheduleNext(now, GAZE_RESCAN_TICKS);
            return;
        }
        execute(server, owner, gazer, gazer.m_146892_(), trigger, damagingPlan, now,
                attachment.executionContext());
    }

    /**
     * Fires at most once per new day counter value, and only after one earlier observation. It
     * never uses the target claim lane.
     */
    void runDawn(ServerLevel server, LivingEntity owner, @Nullable TalismanTriggerType trigger, long now) {
        // While the dimension type's m_63967_ flag is set, the recorded day is forgotten, so
        // firing later needs a fresh baseline first.
        if (server.m_6042_().m_63967_()) {
            lastDawnDay = Long.MIN_VALUE;
            host.scheduleNext(now, DAWN_RESCAN_TICKS);
            return;
        }
        // floorDiv keeps day numbers correct for negative times. Example: a time of 47,000 gives
        // day 1 and a time of -1 gives day -1.
        long day = Math.floorDiv(server.m_46468_(), 24_000L);
        if (lastDawnDay == Long.MIN_VALUE) {
            lastDawnDay = day;
            host.scheduleNext(now, DAWN_RESCAN_TICKS);
            return;
        }
        if (day <= lastDawnDay) {
            // If time runs backwards, the lower day is adopted so that a later increase past it is
            // detected again.
            if (day < lastDawnDay) {
                lastDawnDay = day;
            }
            host.scheduleNext(now, DAWN_RESCAN_TICKS);
            return;
        }

        // The day is recorded before the m_45527_ check at the origin block, so a day that fails
        // the check is used up and not retried.
        lastDawnDay = day;
        if (!server.m_45527_(BlockPos.m_274446_(attachment.activationOrigin()))) {
            host.scheduleNext(now, DAWN_RESCAN_TICKS);
            return;
        }
        execute(server, owner, null, attachment.activationOrigin(), trigger, false, now,
                attachment.executionContext());
    }

    /**
     * Consumes the pending attachment-event signal. It is dropped whenever its trigger no longer
     * matches or its required target cannot be resolved.
     */
    void runAttachmentEvent(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        // Reference comparison on enum constants. A signal whose trigger changed since it was
        // offered is discarded instead of run.
        if (pendingEventSignal == null || pendingEventSignal.trigger() != trigger) {
            clearPending();
            return;
        }
        LivingEntity target = resolveEventTarget(server, owner, trigger, pendingEventSignal.targetUuid());
        if (trigger != null && trigger.requiresLivingTarget() && target == null) {
            clearPending();
            return;
        }
        // An explosion signal that named a UUID now unresolved or invalid is dropped. One that
        // named no UUID still fires without a target.
        if (trigger == TalismanTriggerType.NEARBY_EXPLOSION
                && pendingEventSignal.targetUuid() != null && target == null) {
            clearPending();
            return;
        }
        execute(
                server,
                owner,
                target,
                pendingEventSignal.eventOrigin(),
                trigger,
                damagingPlan && target != null,
                now,
                pendingEventSignal.context()
        );
    }

    /**
     * Consumes a pending block-interaction signal, which needs its actor to still resolve to a
     * player who passes the interaction checks.
     */
    void runBlockInteraction(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            boolean damagingPlan,
            long now
    ) {
        if (pendingEventSignal == null || pendingEventSignal.trigger() != trigger) {
            clearPending();
            return;
        }
        @Nullable Entity resolvedTarget = pendingEventSignal.targetUuid() == null
                ? null
                : server.m_8791_(pendingEventSignal.targetUuid());
        if (!(resolvedTarget instanceof ServerPlayer actor)
                || !validBlockInteractionTarget(owner, actor, trigger)) {
            clearPending();
            return;
        }
        execute(
                server,
                owner,
                actor,
                actor.m_146892_(),
                trigger,
                damagingPlan,
                now,
                pendingEventSignal.context()
        );
    }

    /**
     * The shared firing step. On success it commits any claim, clears the pending signal and ends
     * the attachment; on failure it rolls back the claim and schedules a retry.
     */
    private void execute(
            ServerLevel server,
            LivingEntity owner,
            @Nullable LivingEntity target,
            Vec3 directionPoint,
            @Nullable TalismanTriggerType trigger,
            boolean useTargetLane,
            long now,
            TalismanExecutionGuard.Context context
    ) {
        // The claim is asked for only on the target lane with a non-null target; otherwise claim
        // stays null and every claim branch below is skipped.
        TalismanAttachmentRuntimeScheduler.TargetClaim claim = useTargetLane && target != null
                ? TalismanAttachmentRuntimeScheduler.tryClaimTarget(
                server,
                target.m_20148_(),
                now
        )
                : null;
        // A denied claim returns without executing and waits at least one tick, or until the
        // scheduler's retryAt if that is later. A held signal is kept and the maintenance scan is
        // turned off.
        if (claim != null && !claim.granted()) {
            if (pendingEventSignal != null) {
                host.maintenanceScan = false;
            }
            host.nextTriggerScanAt = Math.max(now + 1L, claim.retryAt());
            return;
        }

        // The direction is the vector from the activation origin to the direction point, and it is
        // not normalised here.
        Vec3 direction = directionPoint == null
                ? Vec3.f_82478_
                : directionPoint.m_82546_(attachment.activationOrigin());
        // Fall back to the anchor face or the owner's look direction when no usable direction exists.
        if (direction.m_82556_() < 1.0E-8D) {
            // Example: a block anchor on a face whose m_122436_ is (0, 1, 0) yields direction (0,
            // 1, 0).
            direction = attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                    ? Vec3.m_82528_(attachment.configuredAnchorFace().m_122436_())
                    : owner.m_20154_();
        }
        boolean executed = TalismanExecutor.executeAttached(
                attachment,
                owner,
                target,
                direction,
                trigger,
                context
        );
        if (executed) {
            if (claim != null) {
                TalismanAttachmentRuntimeScheduler.commitTarget(server, claim);
            }
            pendingEventSignal = null;
            // Success ends this attachment through the host, so nothing after this should rely on
            // it staying active.
            host.terminateAndDiscard();
        } else {
            if (claim != null) {
                TalismanAttachmentRuntimeScheduler.rollbackTarget(server, claim);
            }
            host.scheduleExecutionRetry(now);
        }
    }

    /**
     * Accepts a block interaction only for block-anchored block-interaction triggers, with a guard
     * depth of at most 3 and no signal already held.
     */
    boolean offerBlockInteraction(
            UUID actorUuid,
            TalismanExecutionGuard.Context context,
            long offeredAt,
            @Nullable TalismanTriggerType trigger,
            boolean planInvalid
    ) {
        if (actorUuid == null || context == null || context.depth() > 3
                || host.resolved || attachment.m_213877_() || pendingEventSignal != null
                || !isBlockInteractionTrigger(trigger, planInvalid)) {
            return false;
        }
        // When the owner or the actor cannot be resolved yet, the offer is still taken;
        // runBlockInteraction checks the actor again before firing.
        if (attachment.m_9236_() instanceof ServerLevel server) {
            @Nullable LivingEntity owner = host.resolveOwner(server);
            @Nullable Entity target = server.m_8791_(actorUuid);
            if (owner != null && target instanceof ServerPlayer actor
                    && !validBlockInteractionTarget(owner, actor, trigger)) {
                return false;
            }
            if (owner != null && target != null && !(target instanceof ServerPlayer)) {
                return false;
            }
        }
        // The event origin is the attachment's own surface position, not where the actor is.
        pendingEventSignal = new TalismanAttachmentSignal(
                trigger,
                actorUuid,
                attachment.surfacePosition(),
                context,
                offeredAt
        );
        activatePendingSignal();
        return true;
    }

    /**
     * Accepts an ATTACHMENT_EVENT trigger only when it equals the plan's validated trigger, the
     * plan is valid, the guard depth is at most 3 and no signal is already held.
     */
    boolean offerAttachmentEvent(
            TalismanTriggerType offeredTrigger,
            @Nullable UUID actorUuid,
            Vec3 eventOrigin,
            TalismanExecutionGuard.Context context,
            long offeredAt,
            @Nullable TalismanTriggerType validatedTrigger,
            boolean planInvalid
    ) {
        if (offeredTrigger == null || eventOrigin == null || context == null || context.depth() > 3
                || host.resolved || attachment.m_213877_() || pendingEventSignal != null
                || planInvalid || validatedTrigger != offeredTrigger
                || offeredTrigger.runtimePrimitive() != TalismanTriggerType.RuntimePrimitive.ATTACHMENT_EVENT) {
            return false;
        }
        // A support left-click only counts when it lands on the block the attachment is anchored
        // to.
        if (offeredTrigger == TalismanTriggerType.LEFT_CLICK_SUPPORT
                && (attachment.configuredAnchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK
                || !attachment.anchorBlockPos().equals(BlockPos.m_274446_(eventOrigin)))) {
            return false;
        }
        // Actor checks run only when an actor UUID is given and the level is a ServerLevel. An
        // unresolved owner lets the offer through and leaves validation to the run step.
        if (attachment.m_9236_() instanceof ServerLevel server && actorUuid != null) {
            @Nullable LivingEntity owner = host.resolveOwner(server);
            @Nullable Entity actor = server.m_8791_(actorUuid);
            if (owner != null && offeredTrigger == TalismanTriggerType.NEARBY_EXPLOSION
                    && !(actor instanceof LivingEntity living && validHostileTarget(owner, living))) {
                return false;
            }
            if (owner != null && offeredTrigger.requiresLivingTarget()
                    && !(actor instanceof LivingEntity hostileActor
                    && validHostileTarget(owner, hostileActor))) {
                return false;
            }
        }
        try {
            pendingEventSignal = new TalismanAttachmentSignal(
                    offeredTrigger,
                    actorUuid,
                    eventOrigin,
                    context,
                    offeredAt
            );
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        activatePendingSignal();
        return true;
    }

    /**
     * Makes a newly stored signal run on the next scan: the retry count resets to 1, the
     * maintenance scan is turned off, and the scan time is set to m_46467_ of the server's
     * m_129783_ level.
     */
    private void activatePendingSignal() {
        host.maintenanceScan = false;
        host.executionRetryTicks = 1;
        if (attachment.m_9236_() instanceof ServerLevel server) {
            host.nextTriggerScanAt = server.m_7654_().m_129783_().m_46467_();
            TalismanAttachmentRuntimeScheduler.offer(server, attachment.m_20148_(), false);
        }
    }

    /**
     * Block-interaction intent triggers count only on block anchors; isExternallySignalledTrigger
     * makes no anchor check.
     */
    boolean isBlockInteractionTrigger(@Nullable TalismanTriggerType trigger, boolean planInvalid) {
        return !planInvalid
                && trigger != null
                && trigger.runtimePrimitive()
                == TalismanTriggerType.RuntimePrimitive.BLOCK_INTERACTION_INTENT
                && attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK;
    }

    boolean isExternallySignalledTrigger(@Nullable TalismanTriggerType trigger, boolean planInvalid) {
        return !planInvalid
                && trigger != null
                && (trigger.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.BLOCK_INTERACTION_INTENT
                || trigger.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.ATTACHMENT_EVENT);
    }

    /**
     * A saved signal is restored only when the current plan still takes external signals;
     * otherwise any stored signal is discarded.
     */
    void restorePending(
            @Nullable CompoundTag tag,
            @Nullable TalismanTriggerType trigger,
            boolean planInvalid
    ) {
        pendingEventSignal = isExternallySignalledTrigger(trigger, planInvalid)
                ? TalismanAttachmentSignal.load(tag, trigger).orElse(null)
                : null;
        if (pendingEventSignal != null) {
            host.maintenanceScan = false;
        }
    }

    @Nullable CompoundTag savePending() {
        return pendingEventSignal == null ? null : pendingEventSignal.save();
    }

    boolean hasPendingEventSignal() {
        return pendingEventSignal != null;
    }

    /**
     * Rows are sorted by UUID and capped at 64, so the same map always produces the same tag. The
     * dawn key and the positions list are left out when they carry no data.
     */
    CompoundTag savePollingState() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_(BOUNDARY_INITIALIZED, boundaryInitialized);
        if (lastDawnDay != Long.MIN_VALUE) {
            tag.m_128356_(LAST_DAWN_DAY, lastDawnDay);
        }
        ListTag positions = new ListTag();
        boundaryPositions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_POLL_OBSERVATIONS)
                .forEach(entry -> {
                    CompoundTag row = new CompoundTag();
                    row.m_128362_(ENTITY_UUID, entry.getKey());
                    row.m_128347_(POSITION_X, entry.getValue().f_82479_);
                    row.m_128347_(POSITION_Y, entry.getValue().f_82480_);
                    row.m_128347_(POSITION_Z, entry.getValue().f_82481_);
                    positions.add(row);
                });
        if (!positions.isEmpty()) {
            tag.m_128365_(BOUNDARY_POSITIONS, positions);
        }
        return tag;
    }

    /**
     * Missing keys fall back to defaults: not initialised, no dawn day and an empty position map.
     */
    void restorePollingState(@Nullable CompoundTag tag) {
        boundaryPositions.clear();
        boundaryInitialized = tag != null && tag.m_128471_(BOUNDARY_INITIALIZED);
        // NBT type ids: 4 = long, 9 = list, 10 = compound.
        lastDawnDay = tag != null && tag.m_128425_(LAST_DAWN_DAY, 4)
                ? tag.m_128454_(LAST_DAWN_DAY)
                : Long.MIN_VALUE;
        if (tag == null || !tag.m_128425_(BOUNDARY_POSITIONS, 9)) {
            return;
        }
        ListTag rows = tag.m_128437_(BOUNDARY_POSITIONS, 10);
        // Rows without a UUID and rows whose position fails finiteWorldPosition are skipped. A
        // repeated UUID keeps its first row, and loading stops once 64 entries are held.
        for (int index = 0; index < rows.size() && boundaryPositions.size() < MAX_POLL_OBSERVATIONS; index++) {
            CompoundTag row = rows.m_128728_(index);
            if (!row.m_128403_(ENTITY_UUID)) {
                continue;
            }
            Vec3 position = new Vec3(
                    row.m_128459_(POSITION_X),
                    row.m_128459_(POSITION_Y),
                    row.m_128459_(POSITION_Z)
            );
            if (finiteWorldPosition(position)) {
                boundaryPositions.putIfAbsent(row.m_128342_(ENTITY_UUID), position);
            }
        }
    }

    /**
     * Empties the map but keeps it allocated for reuse.
     */
    void clearAntiAirObservations() {
        if (antiAirObservations != null) {
            antiAirObservations.clear();
        }
    }

    private Map<UUID, Integer> antiAirObservations() {
        if (antiAirObservations == null) {
            antiAirObservations = new HashMap<>();
        }
        return antiAirObservations;
    }

    /**
     * Returns the valid hostile in the trigger box that is nearest to the surface position, with a
     * UUID tie-break, or null when triggerBounds gives no box.
     */
    private @Nullable LivingEntity nearestProximityTarget(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger
    ) {
        @Nullable AABB scan = triggerBounds(trigger);
        if (scan == null) {
            return null;
        }
        return server.m_6443_(
                        LivingEntity.class,
                        scan,
                        candidate -> validHostileTarget(owner, candidate)
                ).stream()
                .min(Comparator.comparingDouble(
                                (LivingEntity candidate) -> candidate.m_20238_(attachment.surfacePosition()))
                        .thenComparing(Entity::m_20148_))
                .orElse(null);
    }

    /**
     * Returns null unless the trigger is a PROXIMITY primitive with a positive radius; the box is
     * a cube around the surface position.
     */
    private @Nullable AABB triggerBounds(@Nullable TalismanTriggerType trigger) {
        if (trigger == null
                || trigger.runtimePrimitive() != TalismanTriggerType.RuntimePrimitive.PROXIMITY
                || trigger.proximityRadius() <= 0.0D) {
            return null;
        }
        Vec3 origin = attachment.surfacePosition();
        return new AABB(origin, origin).m_82400_(trigger.proximityRadius());
    }

    /**
     * Returns null for a missing trigger, a NONE target policy, a missing UUID, or an entity that
     * is not a valid living hostile.
     */
    private static @Nullable LivingEntity resolveEventTarget(
            ServerLevel server,
            LivingEntity owner,
            @Nullable TalismanTriggerType trigger,
            @Nullable UUID targetUuid
    ) {
        if (trigger == null
                || trigger.targetPolicy() == TalismanTriggerType.TargetPolicy.NONE) {
            return null;
        }
        @Nullable Entity entity = targetUuid == null ? null : server.m_8791_(targetUuid);
        return entity instanceof LivingEntity living && validHostileTarget(owner, living)
                ? living
                : null;
    }

    /**
     * Shared hostility test for every polled lane and for event actors. It excludes the owner,
     * other levels, talisman-descended or suppressed entities, friendly summons, and targets
     * barred by soul-state or sect rules.
     */
    private static boolean validHostileTarget(LivingEntity owner, LivingEntity target) {
        return target != null
                && target != owner
                && target.m_6084_()
                && !target.m_5833_()
                && target.m_9236_() == owner.m_9236_()
                && !TalismanPassiveRouter.isTalismanDescendantEntity(target)
                && !TalismanPassiveRouter.isTalismanObservableEdgeSuppressed(target)
                && !SummonOwnerRules.isFriendlyTo(owner, target)
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target);
    }

    /**
     * Looser than validHostileTarget because only players are checked here. A NONE policy accepts
     * any player in the same level, including the owner; the hostile policies exclude the owner
     * and apply only the soul-state and sect rules.
     */
    private static boolean validBlockInteractionTarget(
            LivingEntity owner,
            ServerPlayer target,
            @Nullable TalismanTriggerType trigger
    ) {
        if (trigger == null || !target.m_6084_() || target.m_5833_()
                || target.m_9236_() != owner.m_9236_()) {
            return false;
        }
        return switch (trigger.targetPolicy()) {
            case NONE -> true;
            case REQUIRED_HOSTILE, OPTIONAL_HOSTILE -> target != owner
                    && SoulStateHandler.canOrdinaryAffect(owner, target)
                    && SectCombatHandler.canTargetOffensiveEffect(owner, target);
        };
    }

    private boolean isGazingAt(ServerLevel level, LivingEntity candidate, Vec3 paper) {
        Vec3 towardPaper = paper.m_82546_(candidate.m_146892_());
        // A candidate whose m_146892_ point is practically on the paper counts as gazing, with no
        // look or line check.
        if (towardPaper.m_82556_() < 1.0E-8D) {
            return true;
        }
        Vec3 look = candidate.m_20154_();
        return look.m_82556_() > 1.0E-8D
                && look.m_82541_().m_82526_(towardPaper.m_82541_()) >= GAZE_DOT_THRESHOLD
                && hasClearLine(level, candidate.m_146892_(), paper, candidate);
    }

    private static boolean hasClearLine(ServerLevel level, Vec3 start, Vec3 end, Entity context) {
        Vec3 delta = end.m_82546_(start);
        // Refuse the line if any sampled point along it lies in an unloaded chunk.
        int samples = Math.max(1, (int) Math.ceil(delta.m_82553_() / 8.0D));
        for (int sample = 0; sample <= samples; sample++) {
            BlockPos position = BlockPos.m_274446_(start.m_82549_(delta.m_82490_((double) sample / samples)));
            if (level.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4) == null) {
                return false;
            }
        }
        // Only block colliders block the line; fluids are ignored, and the given entity is passed
        // as the ClipContext entity.
        return level.m_45547_(new ClipContext(
                        start,
                        end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        context
                ))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Counts a crossing when the segment from start to end enters, leaves or passes through the
     * closed sphere of the given radius.
     */
    private static boolean crossesSphereBoundary(Vec3 start, Vec3 end, Vec3 center, double radius) {
        double radiusSqr = radius * radius;
        boolean startInside = start.m_82557_(center) <= radiusSqr;
        boolean endInside = end.m_82557_(center) <= radiusSqr;
        if (startInside != endInside) {
            return true;
        }
        // Both ends inside means the movement stayed within the sphere.
        if (startInside) {
            return false;
        }
        // Both ends outside: the segment still crosses if its closest point to the center is inside.
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < 1.0E-10D) {
            return false;
        }
        // t is the clamped projection of the center onto the segment. Example: center at the
        // origin, radius 5, start (-10, 0, 0) and end (10, 0, 0) give t = 200 / 400 = 0.5, so the
        // closest point (0, 0, 0) is inside and the result is true.
        double t = Math.max(0.0D, Math.min(1.0D,
                center.m_82546_(start).m_82526_(segment) / lengthSqr));
        return start.m_82549_(segment.m_82490_(t)).m_82557_(center) <= radiusSqr;
    }

    /**
     * Accepts only finite coordinates with |x| and |z| at most 60,000,000 and |y| at most 4,096,
     * which keeps corrupted saved rows out of the boundary map.
     */
    private static boolean finiteWorldPosition(Vec3 position) {
        return position != null && Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_)
                && Double.isFinite(position.f_82481_) && Math.abs(position.f_82479_) <= 60_000_000.0D
                && Math.abs(position.f_82481_) <= 60_000_000.0D && Math.abs(position.f_82480_) <= 4_096.0D;
    }

    /**
     * Drops the signal and resets the host's retry and maintenance flags, without executing or
     * rescheduling.
     */
    private void clearPending() {
        pendingEventSignal = null;
        host.executionRetryTicks = 1;
        host.maintenanceScan = false;
    }
}
