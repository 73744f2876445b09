/*
 * Keeps one personal shield state per dimension and entity in concurrent maps, and turns incoming
 * damage into shield absorption, barrier block reconciliation, ripples and talisman triggers. On a
 * dimension change, a player with an active dharma manifestation has the shield's value, normal
 * and tick stamps staged in a pending map; the same event then takes that snapshot back out to
 * rebuild the state in the destination. At the end of each server tick, chunk work is drained.
 * Every 40 ticks, stale transfers, ripple gates and cooldowns are pruned, and shields whose level
 * or owner is gone are dropped. Barrier updates send dharma owners through geometry refresh,
 * moving work or repair, and other owners through a signature check plus a rotating audit.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.DomeShellScheduler;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * One state per (dimension, entity) pair, so the same entity has separate entries in different
     * dimensions. The concurrent map lets onServerTick remove entries through its iterator while
     * other code may still touch the map.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Ripple gates share the shield key. onServerTick removes a gate once its tick is more than
     * two game ticks behind its own level's time, or once that level is gone.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID alone, so staging again before the snapshot is consumed overwrites the
     * earlier one. onServerTick discards entries staged more than 200 server ticks ago.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();

    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
                                      Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
                                      Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks,
                                      Set<BlockPos> releasedBlocks) {
        /**
         * Passes all five block sets through immutableBlockSet, so the record holds the sets that
         * method returns rather than the ones the caller passed in.
         */
        public BarrierUpdateResult {
            previousBlocks = immutableBlockSet(previousBlocks);
            desiredBlocks = immutableBlockSet(desiredBlocks);
            activeBlocks = immutableBlockSet(activeBlocks);
            claimedBlocks = immutableBlockSet(claimedBlocks);
            releasedBlocks = immutableBlockSet(releasedBlocks);
        }
    }

    /**
     * STABLE is the outcome reported when a low dharma shield skips barrier work entirely, with
     * every block set empty.
     */
    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    /**
     * Record equality lets keys built separately in different handlers find the same map entry.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * stagedServerTick comes from the server tick count, not game time, because onServerTick
     * measures its age against that same counter.
     */
    private record PendingDharmaShieldTransfer(ResourceKey<Level> sourceDimension, double shieldValue, Vec3 normal,
                                               long lastUpkeepTick, long lastTouchedTick, int stagedServerTick) {
    }

    /**
     * tick starts at Long.MIN_VALUE, so a gate that has never recorded a tick is always older than
     * the prune cutoff and is removed on the next housekeeping pass.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Moves or discards the player's shield when they change dimension; a dharma shield carries
     * over, and any other shield is simply removed from the old level.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players attached to a running server are handled, because levels are
        // looked up through that server.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) {
            return;
        }
        UUID playerId = player.getUUID();
        ShieldKey sourceKey = new ShieldKey(event.getFrom(), playerId);
        ServerLevel oldLevel = player.getServer().getLevel(event.getFrom());
        ShieldState oldState = SHIELDS.get(sourceKey);
        // Three cases: with dharma active and the old level loaded, the shield is staged and
        // removed; with the level loaded but no dharma, it is just removed; with no old level,
        // only the map entry is dropped, and only if it still maps to oldState.
        if (oldState != null) {
            if (DharmaBodyManifestationHandler.hasActiveState(player) && oldLevel != null) {
                stageDharmaDimensionTransfer(player, oldLevel, sourceKey, oldState);
            } else if (oldLevel != null) {
                removeShield(oldLevel, sourceKey, oldState);
            } else {
                SHIELDS.remove(sourceKey, oldState);
            }
        }

        // The pending snapshot is removed before any early return, so a stale transfer can never
        // be applied on a later dimension change.
        PendingDharmaShieldTransfer transfer = PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (!DharmaBodyManifestationHandler.hasActiveState(player)) {
            return;
        }
        // The rebuild only happens if the player already stands in a server level matching the
        // event's destination.
        if (!(player.level() instanceof ServerLevel destination) || !destination.dimension().equals(event.getTo())) {
            return;
        }
        double maximum = maximumShieldValue(player);
        // A snapshot counts only if it was staged from this event's source dimension. Its value is
        // clamped to [0, maximum]: with maximum 100, a stored 150 becomes 100 and a stored -5
        // becomes 0. Without a valid snapshot, the shield starts at 0 and is parked.
        boolean validTransfer = transfer != null && transfer.sourceDimension().equals(event.getFrom());
        double restoredValue = validTransfer ? Math.min(maximum, Math.max(0.0D, transfer.shieldValue())) : 0.0D;

        ShieldKey destinationKey = new ShieldKey(destination.dimension(), playerId);
        // Any shield already recorded for the destination is removed first, so the restored state
        // does not sit on top of its old barrier blocks.
        ShieldState displaced = SHIELDS.get(destinationKey);
        if (displaced != null) {
            removeShield(destination, destinationKey, displaced);
        }
        ShieldState restored = new ShieldState();
        restored.shieldValue = restoredValue;
        restored.normal = validTransfer ? transfer.normal() : player.getLookAngle();
        // An upkeep tick of 0 or below counts as unset and falls back to the destination's game
        // time.
        restored.lastUpkeepTick = validTransfer && transfer.lastUpkeepTick() > 0L
                ? transfer.lastUpkeepTick()
                : destination.getGameTime();
        restored.lastTouchedTick = validTransfer
                ? transfer.lastTouchedTick()
                : destination.getGameTime();
        // Marks the owner as seen now, so housekeeping does not treat the new entry as ownerless.
        restored.lastOwnerObservedTick = destination.getGameTime();
        SHIELDS.put(destinationKey, restored);
        // Only a positive value rebuilds barrier blocks, seeds living positions and syncs status;
        // an empty dharma shield is parked instead.
        if (restored.shieldValue > 0.0D) {
            updatePersonalBarrierBlocksAndLivingCollisions(destination, destinationKey, player, restored);
            seedMissingDharmaLivingPositions(destination);
            syncShieldStatus(destination, player, restored, true);
        } else {
            parkDepletedDharmaShield(destination, destinationKey, player, restored);
        }
    }

    /**
     * The snapshot is built before removeShield runs, so it records the values as they were before
     * removal.
     */
    private static void stageDharmaDimensionTransfer(ServerPlayer player, ServerLevel sourceLevel, ShieldKey sourceKey,
                                                     ShieldState state) {
        PendingDharmaShieldTransfer transfer = new PendingDharmaShieldTransfer(
                sourceKey.dimension(),
                state.shieldValue,
                state.normal,
                state.lastUpkeepTick,
                state.lastTouchedTick,
            sourceLevel.getServer().getTickCount());
        PENDING_DHARMA_SHIELD_TRANSFERS.put(player.getUUID(), transfer);
        removeShield(sourceLevel, sourceKey, state);
    }

    /**
     * Handles only the END phase, so the work below runs once per server tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Chunk work drains on every tick, before the 40-tick housekeeping gate.
        drainReadyChunkWork(event.getServer());
        // Housekeeping below runs only every 40 server ticks.
        if (event.getServer().getTickCount() % 40 != 0) {
            return;
        }
        int serverTick = event.getServer().getTickCount();
        // Age is measured in server ticks: an entry staged at 1000 is kept at tick 1200 (age 200)
        // and removed at 1240 (age 240 > 200).
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet()
                .removeIf(pendingEntry -> serverTick - pendingEntry.getValue().stagedServerTick() > 200);
        // Cooldown expiry is measured against overworld game time, whichever dimension the
        // cooldowns belong to.
        pruneExpiredLethalSaveCooldowns(event.getServer().overworld().getGameTime());
        // Example: a gate with tick 500 is removed once its level's game time reaches 503, because
        // 500 < 501.
        PERSONAL_RIPPLE_GATES.entrySet().removeIf(gateEntry -> {
            ServerLevel gateLevel = event.getServer().getLevel(gateEntry.getKey().dimension());
            return gateLevel == null || gateEntry.getValue().tick < gateLevel.getGameTime() - 2L;
        });
        // An explicit iterator is used so entries can be removed in place while walking the map.
        Iterator<Map.Entry<ShieldKey, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShieldKey, ShieldState> entry = it.next();
            ServerLevel level = event.getServer().getLevel(entry.getKey().dimension());
            if (level == null) {
                it.remove();
                continue;
            }
            ShieldState state = entry.getValue();
            Entity owner = level.getEntity(entry.getKey().entityId());
            // An owner not found in the level is kept untouched while gameTestOwnerLease is set;
            // otherwise cleanupUnindexedOwner decides its fate.
            if (owner == null) {
                if (state.gameTestOwnerLease) {
                    continue;
                }
                cleanupUnindexedOwner(level, entry.getKey(), state, level.getGameTime());
                continue;
            }
            // An owner that is still indexed but already removed loses its shield at once.
            if (owner.isRemoved()) {
                removeShield(level, entry.getKey(), state);
                continue;
            }
            state.lastOwnerObservedTick = level.getGameTime();
        }
    }

    /**
     * Convenience overload that passes no explicit attacker.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 direction,
            boolean melee,
            boolean allowPartial,
            Entity source
    ) {
        return triggerAndAbsorb(target, incoming, direction, melee, allowPartial, source, null);
    }

    /**
     * Returns how much of incoming the shield absorbed, or 0 when it absorbs nothing. The work
     * runs in order: upkeep payment, barrier update, absorption, triggers, ripple, particles, then
     * depletion cleanup.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 direction,
            boolean melee,
            boolean allowPartial,
            Entity source,
            LivingEntity attacker
    ) {
        // NaN, infinite, zero or negative damage, and targets without the shield enabled, absorb
        // nothing and create no state.
        if (!Float.isFinite(incoming) || incoming <= 0.0f || !hasPersonalShieldEnabled(target)) {
            return 0.0f;
        }
        // When partial absorption is not allowed, coverage is checked before any shield state is
        // created.
        if (!allowPartial && !canCoverAfterTrigger(target, incoming)) {
            return 0.0f;
        }
        ShieldKey key = key(target);
        // The first hit on a shielded target creates its state here.
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        clampShieldValue(target, state);
        boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(target);
        // spendQi is called only without dharma, because of the short-circuit. A successful
        // payment of 10 qi adds 20 shield value; a dharma shield never pays this upkeep.
        boolean paid = !dharmaActive && spendQi(target, 10L);
        if (paid) {
            addShieldValue(target, state, 20.0D);
        } else if (state.shieldValue <= 0.0D) {
            if (target.level() instanceof ServerLevel level) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(level, key, target, state);
                } else {
                    removeShield(level, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
            return 0.0f;
        }
        // The hit direction becomes the shield normal, with the target's look angle as fallback.
        state.normal = safeNormal(direction, target.getLookAngle());
        if (target.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            // The upkeep tick is set only once, on the first server-side hit; later hits only
            // refresh the touched and observed ticks.
            if (state.lastUpkeepTick <= 0L) {
                state.lastUpkeepTick = now;
            }
            state.lastTouchedTick = now;
            state.lastOwnerObservedTick = now;
            updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        }
        // Absorption is capped by the remaining value: 30 damage against a 20 shield absorbs 20
        // and leaves 0.
        double absorbedValue = Math.min(incoming, state.shieldValue);
        float absorbed = (float) absorbedValue;
        // Catches a result that is zero after the float cast, and removes the shield rather than
        // keeping an entry that absorbs nothing.
        if (absorbed <= 0.0F) {
            if (target.level() instanceof ServerLevel level) {
                removeShield(level, key, state);
            } else {
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        double beforeAbsorption = state.shieldValue;
        state.shieldValue = Math.max(0.0D, state.shieldValue - absorbedValue);
        // True only when this hit took the shield from positive to empty. It is passed to the
        // trigger below so a broken shield is reported instead of a guard.
        boolean depletedByHit = beforeAbsorption > 0.0D && state.shieldValue <= 0.0D;
        notifyNpcAttacker(target, source, attacker);
        offerPersonalShieldTrigger(target, source, depletedByHit);
        if (target.level() instanceof ServerLevel level) {
            // Status is synced only while value remains; a depleted shield is handled by the
            // cleanup at the end.
            if (state.shieldValue > 0.0D) {
                syncShieldStatus(level, target, state, true);
            }
            // The normal is replaced by the surface normal at the resolved contact point, and that
            // contact is stored before the ripple is emitted.
            Vec3 rippleContact = resolvePersonalRippleContact(level, state, target, state.normal);
            state.normal = personalRippleSurfaceNormal(state, target, rippleContact, state.normal);
            state.lastBarrierContact = rippleContact;
            emitPersonalBarrierRipple(level, key, rippleContact, state.normal, source);
        }
        spawnImpactParticles(target, state.normal, absorbed, melee);
        if (melee) {
            applyMeleeShockwave(target);
        }
        // Depletion cleanup runs after the ripple and particles, so those effects still use the
        // state from this hit.
        if (state.shieldValue <= 0.0D) {
            if (target.level() instanceof ServerLevel level) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(level, key, target, state);
                } else {
                    removeShield(level, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
        }
        return absorbed;
    }

    /**
     * Only server players get triggers. Nothing is offered while a talisman execution context is
     * active or when the source descends from a talisman, so talisman damage does not set off
     * further talisman triggers.
     */
    private static void offerPersonalShieldTrigger(LivingEntity target, Entity source, boolean shieldDepleted) {
        if (!(target instanceof ServerPlayer player)
                || !(target.level() instanceof ServerLevel level)
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(source)) {
            return;
        }
        LivingEntity attacker = combatOwnerOf(level, source);
        // The contest check applies only when an attacker is known; an unknown attacker skips it.
        if (attacker != null && !canContestPersonalShield(level, target, attacker)) {
            return;
        }
        // A broken shield is reported even without an attacker, but a successful guard needs one.
        if (shieldDepleted) {
            TalismanTriggerEventRuntime.offerShieldBroken(player, attacker);
        } else if (attacker != null) {
            TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.SUCCESSFUL_GUARD, attacker);
        }
    }

    /**
     * Try-with-resources closes the navigation batch even when the update throws.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
            return updatePersonalBarrierBlocksInBatch(level, key, target, state);
        }
    }

    private static BarrierUpdateResult updatePersonalBarrierBlocksInBatch(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        // Dharma path: geometry refresh, moving work, or retry and local repair. Everything below
        // this block is the ordinary personal barrier.
        if (DharmaBodyManifestationHandler.hasActiveState(target)) {
            // While moving work is in flight, the previous result is returned and no new work is
            // started.
            if (state.dharmaMovingWork != null) {
                return state.lastBarrierUpdate;
            }
            DharmaBodyProtectionGeometry.GeometryKey geometryKey = DharmaBodyProtectionGeometry.cacheKey(target);
            long now = level.getGameTime();
            boolean geometryChanged = shouldRefreshDharmaGeometry(target, state, geometryKey, now);
            // When the geometry changed, a geometry already exists and both staging sets are
            // empty, the move is handed to DomeShellScheduler as background work and the last
            // result stands for now.
            if (geometryChanged
                    && state.dharmaBarrierGeometry != null
                    && state.dharmaStagingBarrierBlocks.isEmpty()
                    && state.dharmaStagingTerrainContactBlocks.isEmpty()) {
                var work = new DharmaMovingWork(level, key, target, state, geometryKey);
                state.dharmaMovingWork = work;
                DomeShellScheduler.personalWork(level, work);
                return state.lastBarrierUpdate;
            }
            // Any other geometry change rebuilds synchronously: staging is rolled back, repair
            // queues are cleared, and the next movement refresh is held off for 10 ticks.
            if (geometryChanged) {
                rollbackDharmaStaging(level, key, state);
                clearDharmaRepairQueues(state);
                DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(target);
                DharmaBodyProtectionGeometry.ShellMetrics metrics = geometry.shellMetrics(target);
                state.nextDharmaMovementRefreshTick = now + 10L;
                // Over budget, the key is recorded as rejected so shouldRefreshDharmaGeometry
                // ignores it, and retries are disabled by setting the retry tick to
                // Long.MAX_VALUE.
                if (metrics.budgetReached() || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
                    state.dharmaRejectedGeometryKey = geometryKey;
                    state.dharmaBarrierNeedsRetry = false;
                    state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
                    clearDharmaRepairQueues(state);
                    return deferDharmaBarrierUpdate(key, target, state, metrics.blocks());
                }
                // The accepted geometry is stored and a reconcile is flagged for this tick.
                state.dharmaRejectedGeometryKey = null;
                state.dharmaGeometryKey = geometryKey;
                state.dharmaBarrierGeometry = geometry;
                state.dharmaDesiredBarrierBlocks = metrics.blocks();
                state.dharmaBarrierNeedsRetry = true;
                state.nextDharmaBarrierRetryTick = now;
            }
            // With unchanged geometry, local repairs run first. The retry flag is cleared before
            // reconciling, so a pending retry reconciles once.
            if (!geometryChanged) {
                processDharmaLocalRepairs(level, key, state);
                if (state.dharmaBarrierNeedsRetry) {
                    state.dharmaBarrierNeedsRetry = false;
                    return reconcilePhysicalBarrierBlocks(level, key, target, state, state.dharmaDesiredBarrierBlocks, true);
                }
                return state.lastBarrierUpdate;
            }
            return reconcilePhysicalBarrierBlocks(level, key, target, state, state.dharmaDesiredBarrierBlocks, true);
        }
        // Non-dharma path: leftover dharma staging and geometry are cleared before the ordinary
        // barrier is handled.
        rollbackDharmaStaging(level, key, state);
        clearDharmaBarrierGeometry(state);
        if (!usesPhysicalBarrierBlocks(target)) {
            return suppressPhysicalBarrierBlocks(level, key, target, state);
        }
        // Reconciling is skipped only when the barrier is not dirty, the signature matches, a
        // previous result exists and this call's audit slice passes.
        PersonalBarrierSignature signature = personalBarrierSignature(target);
        if (!state.personalBarrierDirty && signature.equals(state.personalBarrierSignature)
                && state.lastBarrierUpdate != null
                && auditPersonalBarrierSlice(level, state)) {
            return state.lastBarrierUpdate;
        }
        state.personalBarrierSignature = signature;
        state.personalBarrierDirty = false;
        BarrierUpdateResult result = reconcilePhysicalBarrierBlocks(
                level, key, target, state, computePersonalBarrierBlocks(target), false);
        // The audit order is rebuilt from each fresh result, so later slices check the blocks just
        // reconciled.
        rebuildPersonalBarrierAuditOrder(state, result);
        return result;
    }

    /**
     * Exact record equality on these doubles means any change in center, radius or bounding box
     * forces a reconcile.
     */
    private record PersonalBarrierSignature(double cx, double cy, double cz, double radius,
                                            double minX, double minY, double minZ,
                                            double maxX, double maxY, double maxZ) {
    }

    private static PersonalBarrierSignature personalBarrierSignature(LivingEntity target) {
        Vec3 center = centerOf(target);
        AABB box = target.getBoundingBox();
        return new PersonalBarrierSignature(center.x, center.y, center.z,
                personalBarrierRadius(target), box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    // Checks a rotating slice of up to 8 positions per call; positions in unloaded chunks are skipped.
    private static boolean auditPersonalBarrierSlice(ServerLevel level, ShieldState state) {
        int size = state.personalBarrierAuditOrder.size();
        // With nothing to audit, the slice passes only if no barrier blocks are recorded as
        // placed.
        if (size == 0) {
            return state.placedBarrierBlocks.isEmpty();
        }
        for (int i = 0; i < 8; i++) {
            // The cursor wraps, so a short list is revisited: with size 5 and cursor 3, the slice
            // checks 3, 4, 0, 1, 2, 3, 4, 0.
            if (state.personalBarrierAuditCursor >= size) {
                state.personalBarrierAuditCursor = 0;
            }
            BlockPos pos = state.personalBarrierAuditOrder.get(state.personalBarrierAuditCursor++);
            // getChunkNow does not load chunks, so positions in unloaded chunks are passed over
            // rather than loaded.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                continue;
            }
            BlockState current = chunk.getBlockState(pos);
            // A placed position must still hold the barrier block. An unplaced position in the
            // order fails the audit if it has turned into air.
            if (state.placedBarrierBlocks.contains(pos)) {
                if (!current.is(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    return false;
                }
            } else if (current.isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Desired blocks come first, then placed blocks outside that set, each position once. With a
     * null result, only placed blocks are listed. The cursor restarts at 0.
     */
    private static void rebuildPersonalBarrierAuditOrder(ShieldState state, BarrierUpdateResult result) {
        state.personalBarrierAuditOrder.clear();
        if (result != null) {
            state.personalBarrierAuditOrder.addAll(result.desiredBlocks());
        }
        for (BlockPos pos : state.placedBarrierBlocks) {
            if (result != null && result.desiredBlocks().contains(pos)) {
                continue;
            }
            state.personalBarrierAuditOrder.add(pos);
        }
        state.personalBarrierAuditCursor = 0;
    }

    private static BarrierUpdateResult updatePersonalBarrierBlocksAndLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        // A dharma shield with no geometry and under 10% of its maximum (below 20 when the maximum
        // is 200) skips all block work and reports STABLE with empty sets.
        if (state.dharmaBarrierGeometry == null
                && DharmaBodyManifestationHandler.hasActiveState(target)
                && state.shieldValue < maximumShieldValue(target) * 0.1) {
            state.dharmaLivingEgressUntil.clear();
            return new BarrierUpdateResult(key.entityId(), state.barrierRevision,
                    BarrierUpdateOutcome.STABLE, centerOf(target), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }
        long revisionBefore = state.barrierRevision;
        DharmaBodyProtectionGeometry geometryBefore = state.dharmaBarrierGeometry;
        BarrierUpdateResult result = updatePersonalBarrierBlocks(level, key, target, state);
        // The living egress map is cleared whenever the update bumped the barrier revision or
        // swapped the geometry object.
        if (dharmaLivingSweepRequired(revisionBefore, state.barrierRevision, geometryBefore, state.dharmaBarrierGeometry)) {
            state.dharmaLivingEgressUntil.clear();
        }
        return result;
    }

    private static boolean dharmaLivingSweepRequired(
            long revisionBefore,
            long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter
    ) {
        // Geometry is compared by reference, so a new geometry object counts as a change even if
        // it describes the same shell.
        return revisionAfter != revisionBefore
                || geometryAfter != geometryBefore;
    }

    private static boolean shouldRefreshDharmaGeometry(
            LivingEntity owner,
            ShieldState state,
            DharmaBodyProtectionGeometry.GeometryKey currentKey,
            long now
    ) {
        // Returns true when the dharma barrier geometry should be rebuilt. A key already rejected
        // for budget never triggers a refresh, which prevents a rebuild loop on every call.
        if (currentKey.equals(state.dharmaRejectedGeometryKey)) {
            return false;
        }
        DharmaBodyProtectionGeometry.GeometryKey previousKey = state.dharmaGeometryKey;
        if (previousKey == null) {
            return true;
        }
        // A changed scale bucket or phase forces a refresh straight away, ignoring the movement
        // cooldown.
        if (previousKey.scaleBucket() != currentKey.scaleBucket()) {
            return true;
        }
        if (previousKey.phase() != currentKey.phase()) {
            return true;
        }
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        if (geometry == null) {
            return false;
        }
        // A squared drift of 64 or more (distance 8) refreshes at once. Smaller drifts must reach
        // (1.25 × scale)² and wait for the cooldown: with scale 2 the threshold is 6.25, so a
        // squared drift of 7 refreshes only once now reaches nextDharmaMovementRefreshTick.
        double driftSqr = geometry.playerAnchorDriftSqr(owner);
        if (driftSqr >= 64.0) {
            return true;
        }
        double threshold = 1.25 * geometry.scale();
        return driftSqr >= threshold * threshold && now >= state.nextDharmaMovementRefreshTick;
    }

}
