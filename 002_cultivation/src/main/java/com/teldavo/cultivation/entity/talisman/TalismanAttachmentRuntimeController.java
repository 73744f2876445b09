/*
 * Runs the server-side life of a talisman fixed to a block or a living entity: it checks the
 * encoded plan, keeps the anchor valid, waits for the plan's trigger and executes it once.
 * classifyPlan turns the encoded plan into a trigger type, a damage flag and a maintenance flag,
 * and most entry points run it first if planValidated is still false. A scheduler calls
 * runScheduledTriggerCheck once nextTriggerScanAt is reached. That check refreshes the anchor and
 * owner, then dispatches on the trigger's runtime primitive, either to the trigger lanes or to the
 * mechanism and divine-sense paths here. Redstone power changes and divine-sense waves set pending
 * flags and move the next scan to the current tick. Success, lost support, recovery and player
 * destruction all end in terminateAndDiscard.
 */
package com.teldavo.cultivation.entity.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanBlockInteractionTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanMechanismTriggerRuntime;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds per-attachment state that the owning entity reads and writes through package-private
 * fields and accessors. The trigger lanes object is given this instance when it is built.
 */
final class TalismanAttachmentRuntimeController {
    /**
     * Upper bound for the doubling delay between failed execution attempts.
     */
    private static final int MAX_EXECUTION_RETRY_TICKS = 100;
    /**
     * Delay for idle or dormant rechecks. It is also the orphanTicks limit before a living anchor
     * is given up.
     */
    private static final int DORMANT_RETRY_TICKS = 100;
    /**
     * A restored scan time further ahead than this is pulled back by normalizeNextTriggerScan.
     */
    private static final int MAX_SAVED_SCHEDULE_AHEAD_TICKS = 100;
    /**
     * A block anchor tolerates this many consecutive missing-support scans and is discarded on the
     * next one.
     */
    private static final int MISSING_SUPPORT_GRACE_SCANS = 2;

    private final TalismanAttachmentEntity attachment;
    @Nullable
    UUID ownerUuid;
    /**
     * Starts random and is replaced by the context's lineage in configure.
     */
    UUID lineageId = UUID.randomUUID();
    int cursor;
    int depth;
    boolean resolved;
    int orphanTicks;

    private boolean planValidated;
    private boolean planInvalid;
    @Nullable
    private TalismanTriggerType validatedTrigger;
    /**
     * Long.MIN_VALUE means "not yet scheduled"; normalizeNextTriggerScan replaces it with now plus
     * the per-entity phase.
     */
    long nextTriggerScanAt = Long.MIN_VALUE;
    boolean pendingDivineSense;
    boolean mechanismStateInitialized;
    boolean mechanismPowered;
    boolean pendingMechanismEdge;
    int missingSupportScans;
    /**
     * Passed to the scheduler. It is true for idle or dormant rechecks and false when there is
     * real trigger work to run.
     */
    boolean maintenanceScan;
    /**
     * Delay for the next failed-execution retry. It doubles after each failure and drops back to 1
     * whenever a new signal arrives.
     */
    int executionRetryTicks = 1;
    boolean damagingPlan;

    private final TalismanAttachmentTriggerLanes triggerLanes;

    TalismanAttachmentRuntimeController(TalismanAttachmentEntity attachment) {
        this.attachment = attachment;
        this.triggerLanes = new TalismanAttachmentTriggerLanes(attachment, this);
    }

    /**
     * Resets all runtime state for a freshly placed attachment. A null context falls back to the
     * root context.
     */
    void configure(@Nullable LivingEntity owner, TalismanExecutionGuard.Context context) {
        ownerUuid = owner == null ? null : owner.m_20148_();
        TalismanExecutionGuard.Context safeContext = context == null ? TalismanExecutionGuard.Context.root() : context;
        lineageId = safeContext.lineageId();
        // Depth is clamped to 0..3, so a context depth of -1 becomes 0 and a depth of 7 becomes 3.
        depth = Mth.m_14045_(safeContext.depth(), 0, 3);
        cursor = 0;
        resolved = false;
        orphanTicks = 0;
        resetMechanismState();
        classifyPlan();
        // Outside a server level the scan time stays unscheduled, and onAddedToServer assigns it
        // later.
        nextTriggerScanAt = attachment.m_9236_() instanceof ServerLevel server
                ? safeAdd(sharedGameTime(server), initialScanPhase())
                : Long.MIN_VALUE;
        pendingDivineSense = false;
        missingSupportScans = 0;
        executionRetryTicks = 1;
        triggerLanes.reset();
    }

    /**
     * Only moves living-anchored attachments along with their anchor. If the anchor is missing, it
     * returns silently and leaves termination to the scheduled refreshLivingAnchor with its orphan
     * count.
     */
    void tickServer(ServerLevel server) {
        if (resolved) {
            terminateAndDiscard();
            return;
        }
        UUID anchorUuid = attachment.anchorLivingUuidInternal();
        if (attachment.configuredAnchorKind() != TalismanAttachmentEntity.AnchorKind.LIVING || anchorUuid == null) {
            return;
        }
        if (!(server.m_8791_(anchorUuid) instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_()) {
            return;
        }
        attachment.followAnchor(living);
    }

    /**
     * Re-registers a loaded or restored attachment. It clamps a saved scan time first, so the
     * scheduler never gets an entry more than 100 ticks ahead.
     */
    void onAddedToServer(ServerLevel server) {
        if (resolved) {
            terminateAndDiscard();
            return;
        }
        if (!planValidated) {
            classifyPlan();
        }
        long now = sharedGameTime(server);
        normalizeNextTriggerScan(now);
        // Externally signalled triggers with no pending signal are not put on the scheduler.
        // Mechanism and block-interaction registration below happens whatever this returns.
        if (schedulerWorkRequired()) {
            TalismanAttachmentRuntimeScheduler.register(
                    server,
                    attachment.m_20148_(),
                    nextTriggerScanAt,
                    maintenanceScan
            );
        }
        TalismanMechanismTriggerRuntime.register(attachment);
        // Runs after register so the mechanism runtime already tracks this attachment when it
        // reconciles the loaded power state.
        TalismanMechanismTriggerRuntime.reconcileLoaded(attachment);
        TalismanBlockInteractionTriggerRuntime.register(attachment);
    }

    void onRemovedFromServer() {
        TalismanMechanismTriggerRuntime.unregister(attachment);
        TalismanBlockInteractionTriggerRuntime.unregister(attachment);
        // For a chunk unload, or when the level is not a server level, the scheduler entry is left
        // in place. Every other removal reason drops it.
        if (attachment.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || !(attachment.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        TalismanAttachmentRuntimeScheduler.unregister(server, attachment.m_20148_());
    }

    /**
     * The order matters. A scan that is not yet due returns before any anchor or owner work, and
     * time stasis is checked only after the anchor was refreshed and an owner found.
     */
    void runScheduledTriggerCheck(long now) {
        if (!(attachment.m_9236_() instanceof ServerLevel server)
                || resolved
                || attachment.m_213877_()) {
            return;
        }
        normalizeNextTriggerScan(now);
        if (now < nextTriggerScanAt) {
            return;
        }
        // A null result covers a bad anchor, an invalid plan, or a missing or unaffectable owner.
        // All of these wait 100 ticks as a maintenance scan.
        LivingEntity activeOwner = prepareScheduledCheck(server);
        if (activeOwner == null) {
            maintenanceScan = true;
            scheduleNext(now, DORMANT_RETRY_TICKS);
            return;
        }
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(attachment)) {
            maintenanceScan = true;
            // While time is stopped the check is retried every tick, so the attachment reacts as
            // soon as time resumes.
            scheduleNext(now, 1);
            return;
        }
        dispatchScheduledPrimitive(server, activeOwner, now);
    }

    /**
     * Maps the trigger's runtime primitive to the code that waits for it. A null primitive is
     * treated like a dormant plan.
     */
    private void dispatchScheduledPrimitive(ServerLevel server, LivingEntity owner, long now) {
        TalismanTriggerType.RuntimePrimitive primitive = validatedTrigger == null
                ? null : validatedTrigger.runtimePrimitive();
        if (primitive == null) {
            maintenanceScan = true;
            scheduleNext(now, DORMANT_RETRY_TICKS);
            return;
        }
        switch (primitive) {
            case PROXIMITY, ANTI_AIR -> {
                maintenanceScan = false;
                triggerLanes.runProximity(server, owner, validatedTrigger, damagingPlan, now);
            }
            case EXTERNAL_SIGNAL -> {
                // An external-signal trigger only fires when a divine-sense wave is pending.
                // Otherwise it sleeps for the dormant delay.
                if (pendingDivineSense) { maintenanceScan = false; runPendingDivineSense(owner, now); }
                else { maintenanceScan = true; scheduleNext(now, DORMANT_RETRY_TICKS); }
            }
            case REDSTONE_RISING_EDGE, REDSTONE_FALLING_EDGE -> runMechanismLane(owner, now);
            case BLOCK_INTERACTION_INTENT -> triggerLanes.runBlockInteraction(server, owner, validatedTrigger, damagingPlan, now);
            case ATTACHMENT_EVENT -> triggerLanes.runAttachmentEvent(server, owner, validatedTrigger, damagingPlan, now);
            case HOSTILE_PROJECTILE -> triggerLanes.runHostileProjectile(server, owner, validatedTrigger, damagingPlan, now);
            case BOUNDARY_CROSSING -> triggerLanes.runBoundaryCrossing(server, owner, validatedTrigger, damagingPlan, now);
            case HOSTILE_GAZE -> triggerLanes.runHostileGaze(server, owner, validatedTrigger, damagingPlan, now);
            case DAWN -> triggerLanes.runDawn(server, owner, validatedTrigger, now);
            // Passive-event triggers cannot fire from an attachment, so the plan is marked
            // invalid. From then on prepareScheduledCheck returns null and the attachment only
            // gets maintenance scans.
            case PASSIVE_EVENT -> { planInvalid = true; maintenanceScan = true; scheduleNext(now, DORMANT_RETRY_TICKS); }
            default -> {
            }
        }
    }

    /**
     * With no pending redstone edge, the lane polls every 10 ticks instead of the 100-tick dormant
     * delay.
     */
    private void runMechanismLane(LivingEntity owner, long now) {
        if (pendingMechanismEdge) {
            maintenanceScan = false;
            runPendingMechanism(owner, now);
        } else {
            maintenanceScan = true;
            scheduleNext(now, 10);
        }
    }

    @Nullable
    private LivingEntity prepareScheduledCheck(ServerLevel server) {
        if (!planValidated) {
            validateSavedPlan();
        }
        if (!refreshAnchor(server) || planInvalid) {
            return null;
        }
        // Redstone triggers re-read the loaded power state on every scan, before the owner is
        // checked.
        if (isRedstonePrimitive()) TalismanMechanismTriggerRuntime.reconcileLoaded(attachment);
        if (ownerUuid == null) return null;
        LivingEntity activeOwner = resolveOwner(server);
        // The owner must be present, pass the m_6084_ check and pass canOrdinaryAffect against
        // itself, or no trigger is evaluated.
        if (activeOwner == null || !activeOwner.m_6084_()
                || !SoulStateHandler.canOrdinaryAffect(activeOwner, activeOwner)) {
            return null;
        }
        return activeOwner;
    }

    /**
     * A block anchor fires along its face normal, and a living anchor along the owner's m_20154_
     * vector. After a failure pendingDivineSense stays set, so the backed-off rescan tries again.
     */
    private void runPendingDivineSense(LivingEntity owner, long now) {
        Vec3 direction = attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                ? Vec3.m_82528_(attachment.configuredAnchorFace().m_122436_())
                : owner.m_20154_();
        if (TalismanExecutor.executeAttached(
                attachment,
                owner,
                null,
                direction,
                TalismanTriggerType.DIVINE_SENSE
        )) {
            terminateAndDiscard();
        } else {
            scheduleExecutionRetry(now);
        }
    }

    /**
     * Always uses the anchor face, because isMechanismTrigger only accepts block anchors. On
     * failure the pending edge is kept for the retry.
     */
    private void runPendingMechanism(LivingEntity owner, long now) {
        Vec3 direction = Vec3.m_82528_(attachment.configuredAnchorFace().m_122436_());
        if (TalismanExecutor.executeAttached(
                attachment,
                owner,
                null,
                direction,
                validatedTrigger
        )) {
            pendingMechanismEdge = false;
            terminateAndDiscard();
        } else {
            scheduleExecutionRetry(now);
        }
    }

    private boolean validateSavedPlan() {
        classifyPlan();
        return !planInvalid;
    }

    /**
     * The plan is invalid when decoding fails, when no attachment trigger resolves, or when the
     * trigger does not support this anchor kind. Decode failure also leaves damagingPlan false.
     * maintenanceScan is overwritten here, so calling this again resets any lane-set value.
     */
    void classifyPlan() {
        Optional<TalismanExecutor.PreparedPlan> prepared = TalismanExecutor.prepareEncoded(attachment.encodedPlanInternal());
        Optional<TalismanTriggerType> trigger = prepared
                .flatMap(TalismanExecutor::resolveAttachmentTrigger)
                .filter(candidate -> attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK
                        ? candidate.supportsBlockAnchor()
                        : candidate.supportsLivingAnchor());
        validatedTrigger = trigger.orElse(null);
        planValidated = true;
        planInvalid = trigger.isEmpty();
        damagingPlan = prepared.map(value -> value.compiled()
                        .hasManifestationCapability(TalismanManifestationCapability.DAMAGE))
                .orElse(false);
        maintenanceScan = planInvalid
                || validatedTrigger != null && validatedTrigger.maintenanceWhenIdle();
    }

    private boolean refreshAnchor(ServerLevel server) {
        if (attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK) {
            return refreshBlockAnchor(server);
        }
        return refreshLivingAnchor(server);
    }

    /**
     * A chunk that is not loaded returns false without counting as missing support. Chunk
     * coordinates come from shifting by 4, so block x 37 maps to chunk 2.
     */
    private boolean refreshBlockAnchor(ServerLevel server) {
        BlockPos position = attachment.anchorBlockPos();
        if (server.m_7726_().m_7131_(position.m_123341_() >> 4, position.m_123343_() >> 4) == null) {
            return false;
        }
        // Every consecutive scan whose block passes m_60795_ adds one. The third such scan in a
        // row (count 3 > 2) discards the attachment, and any good scan resets the count.
        if (server.m_8055_(position).m_60795_()) {
            missingSupportScans++;
            if (missingSupportScans > MISSING_SUPPORT_GRACE_SCANS) {
                terminateAndDiscard();
            }
            return false;
        }
        missingSupportScans = 0;
        return true;
    }

    /**
     * An anchor that is gone, fails the state checks or sits in another level counts as orphaned.
     */
    private boolean refreshLivingAnchor(ServerLevel server) {
        UUID anchorUuid = attachment.anchorLivingUuidInternal();
        Entity anchor = anchorUuid == null ? null : server.m_8791_(anchorUuid);
        if (!(anchor instanceof LivingEntity living) || !living.m_6084_() || living.m_213877_() || living.m_9236_() != server) {
            if (orphanTicks >= DORMANT_RETRY_TICKS) {
                terminateAndDiscard();
            } else {
                // The first orphaned scan sets orphanTicks to 100 and the next one discards the
                // attachment. The attachment is therefore removed on the second consecutive failed
                // check, and a success resets the count.
                orphanTicks = Math.min(DORMANT_RETRY_TICKS, orphanTicks + DORMANT_RETRY_TICKS);
            }
            return false;
        }
        LivingEntity owner = resolveOwner(server);
        // If the owner can be found but cannot affect the anchor, the attachment ends at once. An
        // owner that is absent does not block the anchor refresh.
        if (owner != null && !SoulStateHandler.canOrdinaryAffect(owner, living)) {
            terminateAndDiscard();
            return false;
        }
        orphanTicks = 0;
        attachment.followAnchor(living);
        return true;
    }

    /**
     * Returns null for an unknown UUID or a non-living entity. It does not check whether the
     * entity is alive.
     */
    @Nullable
    LivingEntity resolveOwner(ServerLevel server) {
        if (ownerUuid == null) {
            return null;
        }
        Entity entity = server.m_8791_(ownerUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    boolean isMechanismTrigger() {
        if (!planValidated) classifyPlan();
        return !planInvalid && isRedstonePrimitive()
                && attachment.configuredAnchorKind() == TalismanAttachmentEntity.AnchorKind.BLOCK;
    }

    boolean isBlockInteractionTrigger() {
        if (!planValidated) classifyPlan();
        return triggerLanes.isBlockInteractionTrigger(validatedTrigger, planInvalid);
    }

    private boolean isRedstonePrimitive() {
        if (validatedTrigger == null) return false;
        return validatedTrigger.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.REDSTONE_RISING_EDGE
                || validatedTrigger.runtimePrimitive() == TalismanTriggerType.RuntimePrimitive.REDSTONE_FALLING_EDGE;
    }

    /**
     * Ignored unless this is an active block-anchored redstone trigger. A new matching edge pulls
     * the next scan to now and offers it to the scheduler as non-maintenance work.
     */
    void observeMechanismPower(boolean powered) {
        if (!(attachment.m_9236_() instanceof ServerLevel server)
                || !isMechanismTrigger()
                || resolved
                || attachment.m_213877_()) {
            return;
        }
        boolean newlyPending = updateMechanismPower(powered);
        if (!newlyPending) return;
        maintenanceScan = false;
        executionRetryTicks = 1;
        nextTriggerScanAt = sharedGameTime(server);
        TalismanAttachmentRuntimeScheduler.offer(server, attachment.m_20148_(), false);
    }

    /**
     * The first observation only records a baseline. For a rising-edge trigger, false then true
     * sets the edge pending. A second true, or another edge while one is already pending, returns
     * false and so does not offer again.
     */
    private boolean updateMechanismPower(boolean powered) {
        if (!mechanismStateInitialized) {
            mechanismStateInitialized = true;
            mechanismPowered = powered;
            return false;
        }
        boolean expectedTransition = validatedTrigger != null && (validatedTrigger.runtimePrimitive()
                == TalismanTriggerType.RuntimePrimitive.REDSTONE_RISING_EDGE
                ? !mechanismPowered && powered
                : validatedTrigger.runtimePrimitive()
                        == TalismanTriggerType.RuntimePrimitive.REDSTONE_FALLING_EDGE
                && mechanismPowered && !powered);
        boolean newlyPending = expectedTransition && !pendingMechanismEdge;
        if (newlyPending) {
            pendingMechanismEdge = true;
        }
        mechanismPowered = powered;
        return newlyPending;
    }

    /**
     * Accepts only waves from the owner and only for a valid DIVINE_SENSE plan. The pending flag
     * is set even outside a server level, but scheduling only happens on a server.
     */
    boolean offerDivineSenseWave(UUID scannerUuid) {
        if (scannerUuid == null
                || !scannerUuid.equals(ownerUuid)
                || resolved
                || attachment.m_213877_()) {
            return false;
        }
        if (!planValidated) {
            classifyPlan();
        }
        if (planInvalid || validatedTrigger != TalismanTriggerType.DIVINE_SENSE) {
            return false;
        }
        pendingDivineSense = true;
        maintenanceScan = false;
        executionRetryTicks = 1;
        if (attachment.m_9236_() instanceof ServerLevel server) {
            nextTriggerScanAt = sharedGameTime(server);
            TalismanAttachmentRuntimeScheduler.offer(server, attachment.m_20148_(), false);
        }
        return true;
    }

    /**
     * Decision and pending state live in the trigger lanes. The plan is classified first so the
     * lanes see the current trigger and validity.
     */
    boolean offerBlockInteraction(
            UUID actorUuid,
            TalismanExecutionGuard.Context context,
            long offeredAt
    ) {
        if (!planValidated) classifyPlan();
        return triggerLanes.offerBlockInteraction(
                actorUuid, context, offeredAt, validatedTrigger, planInvalid);
    }

    boolean offerAttachmentEvent(
            TalismanTriggerType trigger, @Nullable UUID actorUuid, Vec3 eventOrigin,
            TalismanExecutionGuard.Context context, long offeredAt) {
        if (!planValidated) classifyPlan();
        return triggerLanes.offerAttachmentEvent(trigger, actorUuid, eventOrigin,
                context, offeredAt, validatedTrigger, planInvalid);
    }

    /**
     * Only the owner of a live block-anchored attachment gets an item. It rebuilds the item from
     * the decoded plan, or falls back to an inert recovery item built from the raw encoded data
     * when decoding fails.
     */
    ItemStack recoverySnapshot(UUID requester) {
        if (requester == null
                || !requester.equals(ownerUuid)
                || attachment.configuredAnchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK
                || resolved
                || attachment.m_213877_()) {
            return ItemStack.f_41583_;
        }
        ItemStack canonical = TalismanExecutor.prepareEncoded(attachment.encodedPlanInternal())
                .map(TalismanExecutor.PreparedPlan::plan)
                .map(InscribedTalismanItem::create)
                .orElse(ItemStack.f_41583_);
        return canonical.m_41619_()
                ? InscribedTalismanItem.createInertRecovery(attachment.encodedPlanInternal())
                : canonical;
    }

    /**
     * The supplied stack must match a freshly rebuilt snapshot in count and by m_150942_. A stack
     * taken against a different plan state is rejected, and the attachment is discarded only on a
     * match.
     */
    boolean commitRecovery(UUID requester, ItemStack expected) {
        if (expected == null
                || expected.m_41619_()
                || requester == null
                || !requester.equals(ownerUuid)
                || attachment.configuredAnchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK
                || resolved
                || attachment.m_213877_()) {
            return false;
        }
        ItemStack current = recoverySnapshot(requester);
        if (current.m_41613_() != expected.m_41613_()
                || !ItemStack.m_150942_(current, expected)) {
            return false;
        }
        terminateAndDiscard();
        return true;
    }

    /**
     * Only block-anchored attachments can be broken this way, and no owner check is made.
     */
    boolean destroyByPlayer() {
        if (attachment.configuredAnchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK
                || resolved
                || attachment.m_213877_()) {
            return false;
        }
        terminateAndDiscard();
        return true;
    }

    /**
     * resolved is set first, so tickServer, scheduled checks and offers return early from then on.
     * Unregistering needs a server level, but the discard always happens.
     */
    void terminateAndDiscard() {
        resolved = true;
        if (attachment.m_9236_() instanceof ServerLevel server) {
            TalismanMechanismTriggerRuntime.unregister(attachment);
            TalismanBlockInteractionTriggerRuntime.unregister(attachment);
            TalismanAttachmentRuntimeScheduler.unregister(server, attachment.m_20148_());
        }
        attachment.m_146870_();
    }

    /**
     * After this the next power observation only sets a baseline and cannot count as an edge.
     */
    void resetMechanismState() {
        mechanismStateInitialized = false;
        mechanismPowered = false;
        pendingMechanismEdge = false;
    }

    void restorePendingEventSignal(@Nullable CompoundTag tag) {
        triggerLanes.restorePending(tag, validatedTrigger, planInvalid);
    }

    void restorePollingState(@Nullable CompoundTag tag) {
        triggerLanes.restorePollingState(tag);
    }

    @Nullable
    CompoundTag savePendingEventSignal() {
        return triggerLanes.savePending();
    }

    CompoundTag savePollingState() {
        return triggerLanes.savePollingState();
    }

    /**
     * With now = 1000 the latest allowed scan is 1100. A saved value of 5000 or Long.MIN_VALUE
     * becomes 1000 plus the 1..10 phase, while 1050 is kept.
     */
    private void normalizeNextTriggerScan(long now) {
        long latest = safeAdd(now, MAX_SAVED_SCHEDULE_AHEAD_TICKS);
        if (nextTriggerScanAt == Long.MIN_VALUE || nextTriggerScanAt > latest) {
            nextTriggerScanAt = safeAdd(now, initialScanPhase());
        }
    }

    /**
     * Delays below 1 become 1, so a rescheduled scan is always at least one tick after now.
     */
    void scheduleNext(long now, int delayTicks) {
        nextTriggerScanAt = safeAdd(now, Math.max(1, delayTicks));
    }

    /**
     * Successive failures wait 1, 2, 4, 8, 16, 32, 64, then 100 ticks. 128 is capped to 100, and
     * every retry after that also waits 100.
     */
    void scheduleExecutionRetry(long now) {
        maintenanceScan = false;
        scheduleNext(now, executionRetryTicks);
        executionRetryTicks = Math.min(
                MAX_EXECUTION_RETRY_TICKS,
                executionRetryTicks * 2
        );
    }

    // Spreads first scans of different attachments over 1..10 ticks.
    private int initialScanPhase() {
        // A UUID hash of -7 gives floorMod(-7, 10) = 3, so the phase is 4. Negative hashes still
        // land in 1..10.
        return 1 + Math.floorMod(attachment.m_20148_().hashCode(), 10);
    }

    void clearAntiAirObservations() {
        triggerLanes.clearAntiAirObservations();
    }

    /**
     * Saturates instead of overflowing, and a negative delta counts as 0. For base Long.MAX_VALUE
     * - 5 and delta 10 the result is Long.MAX_VALUE.
     */
    private static long safeAdd(long base, long delta) {
        return base > Long.MAX_VALUE - Math.max(0L, delta)
                ? Long.MAX_VALUE : base + Math.max(0L, delta);
    }

    /**
     * Reads the tick counter through the level's server chain. Every nextTriggerScanAt value is
     * compared against this source.
     */
    private static long sharedGameTime(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Builds a context from the stored lineage and the depth clamped in configure.
     */
    TalismanExecutionGuard.Context executionContext() {
        return new TalismanExecutionGuard.Context(lineageId, depth);
    }

    @Nullable
    UUID ownerUuid() {
        return ownerUuid;
    }

    void setOwnerUuid(@Nullable UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    int cursor() {
        return cursor;
    }

    boolean isResolved() {
        return resolved;
    }

    long nextTriggerScanAt() {
        return nextTriggerScanAt;
    }

    boolean maintenanceScan() {
        return maintenanceScan;
    }

    /**
     * Invalid plans and triggers that are not externally signalled always need scans. An
     * externally signalled trigger only needs one while a lane signal is pending.
     */
    boolean schedulerWorkRequired() {
        if (resolved || attachment.m_213877_()) {
            return false;
        }
        if (!planValidated) classifyPlan();
        return planInvalid
                || !triggerLanes.isExternallySignalledTrigger(validatedTrigger, planInvalid)
                || triggerLanes.hasPendingEventSignal();
    }

    /**
     * A resolved attachment never reports a pending signal, whatever the lanes still hold.
     */
    boolean hasPendingTriggerSignalForGameTest() {
        return !resolved && triggerLanes.hasPendingEventSignal();
    }
}
