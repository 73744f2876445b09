/*
 * Keeps per-entity personal spirit shield state in static concurrent maps keyed by dimension and
 * entity id, and exposes the entry points that create, refill, park or remove a shield when the
 * dharma body changes. The SHIELDS map is the shared hub: activation and state-change handlers
 * write shield values and ticks into it and call the barrier-update and status-sync helpers, and
 * the position lookups scan it to find which shield owns a given barrier or terrain block. Side
 * maps hold ripple gates, pending barrier cleanups per chunk, ready chunk work, lethal-save
 * entries and pending dharma shield transfers. Most public methods are test or GameTest hooks that
 * read snapshots of this state or reset single fields so a scenario can be driven step by step.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Entries are keyed by dimension plus entity id, so the same entity in two dimensions gets two
     * independent states; every lookup below filters by the level's m_46472_() key first.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * One gate per shield key. The gate holds what was last recorded for one tick, and readers
     * treat it as empty unless its tick equals the current one.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Positions awaiting cleanup, grouped under the key built by pendingCleanupKey from a
     * dimension and a position; clearForGameTest drops every group of a dimension at once.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    /**
     * Per dimension, a set of chunk positions packed into longs by ChunkPos.m_45589_;
     * readyChunkWorkQueuedForGameTest builds the same packed form to test membership.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Keyed by entity UUID only, not by dimension; clearLethalSaveCooldownForTest works by
     * removing the entity's entry here.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID. An entry is dropped as soon as the dharma body is seen inactive, and
     * by clearForGameTest for transfers whose source dimension is cleared.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();

    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
                                      Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
                                      Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks,
                                      Set<BlockPos> releasedBlocks) {
        /**
         * Each of the five block sets is passed through immutableBlockSet before the fields are
         * assigned, so every result, whoever builds it, carries sets that went through the same
         * normalisation.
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
     * RETAINED_RECENT and REMOVED_STALE come from cleanupUnindexedOwner; NO_SHIELD is also
     * returned directly by simulateOwnerIndexMissForGameTest when the entity is not on a
     * ServerLevel or has no state.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    /**
     * Mutable record of ripple output. tick starts at Long.MIN_VALUE so a fresh gate matches no
     * real tick and reads as absent until it is first written.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Like the accessors that follow, a null entity or missing state yields an empty result;
     * Set.copyOf returns an unmodifiable snapshot, so the caller never sees later changes to the
     * live set.
     */
    public static Set<BlockPos> dharmaStagingBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingBarrierBlocks);
    }

    public static Set<BlockPos> dharmaTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaCommittedTerrainContactBlocksForTest(
            LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null
                ? Set.of()
                : Set.copyOf(state.dharmaCommittedTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaStagingTerrainContactBlocksForTest(
            LivingEntity entity
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null
                ? Set.of()
                : Set.copyOf(state.dharmaStagingTerrainContactBlocks);
    }

    public static long dharmaBarrierDesiredVisitCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0L : state.dharmaBarrierDesiredVisitCount;
    }

    public static int dharmaBarrierRepairQueueSizeForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.dharmaBarrierRepairQueue.size();
    }

    public static int lastDharmaRepairProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastDharmaRepairProbeCount;
    }

    /**
     * Stores Long.MIN_VALUE as the budget tick so it matches no real tick, and zeroes the
     * used-probe count; returns false only when the entity has no shield state.
     */
    public static boolean advanceDharmaRepairBudgetForGameTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null) return false;
        state.dharmaRepairBudgetTick = Long.MIN_VALUE;
        state.dharmaRepairProbesUsedThisTick = 0;
        return true;
    }

    /**
     * Refuses unless the state has barrier geometry and the position is one of the desired barrier
     * blocks.
     */
    public static boolean isolateDharmaRepairForGameTest(
            LivingEntity entity,
            BlockPos pos
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null
                || pos == null
                || state.dharmaBarrierGeometry == null
                || !state.dharmaDesiredBarrierBlocks.contains(pos)) {
            return false;
        }
        // The queue and the queued-set are cleared together so they stay in step before the single
        // position is queued, leaving it as the only pending repair.
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        queueDharmaRepair(state, pos, false);
        return true;
    }

    public static boolean dharmaBarrierRepairQueuedForTest(
            LivingEntity entity,
            BlockPos pos
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null
                && pos != null
                && state.dharmaBarrierRepairQueued.contains(pos);
    }

    /**
     * Long.MIN_VALUE is the lowest possible tick, so the stored next-refresh tick lies before any
     * real tick.
     */
    public static void forceDharmaMovementRefreshDueForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state != null) {
            state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        }
    }

    public static boolean dharmaBarrierNeedsRetryForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null && state.dharmaBarrierNeedsRetry;
    }

    public static Vec3 lastBarrierContactForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierContact;
    }

    public static int lastRippleRadiusForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.radius;
    }

    public static int emittedRipplePacketsForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.emittedPackets;
    }

    public static BlockPos lastRippleContactForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? null : gate.contact;
    }

    public static void resetRippleGateForTest(LivingEntity entity) {
        if (entity != null) PERSONAL_RIPPLE_GATES.remove(key(entity));
    }

    /**
     * Returns the gate only when its tick equals the level's current m_46467_() value, so a gate
     * from an earlier tick makes the three ripple accessors above report 0 or null.
     */
    private static RippleGate currentRippleGateForTest(LivingEntity entity) {
        if (entity == null) return null;
        RippleGate gate = PERSONAL_RIPPLE_GATES.get(key(entity));
        return gate != null && gate.tick == entity.m_9236_().m_46467_() ? gate : null;
    }

    /**
     * Delegates to the UUID-excluding overload, so the lowest-owner-id tie rule applies; null
     * level or position gives null.
     */
    public static UUID barrierOwnerAtForGameTest(
            ServerLevel level,
            BlockPos pos,
            UUID excludedOwnerId
    ) {
        if (level == null || pos == null) return null;
        ShieldLookup lookup = findPersonalShieldAt(level, pos, excludedOwnerId);
        return lookup == null ? null : lookup.key().entityId();
    }

    /**
     * Only a position actually recorded as placed for this owner is released; once it leaves the
     * state it is queued for cleanup under the owner's dimension.
     */
    public static boolean releaseBarrierAsUnloadedForGameTest(
            LivingEntity owner,
            BlockPos position
    ) {
        if (owner == null || position == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null || !removePlacedBarrierBlock(state, position)) return false;
        enqueuePendingBarrierCleanup(level.m_46472_(), position);
        return true;
    }

    public static int pendingBarrierCleanupCountForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return 0;
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(
                pendingCleanupKey(level.m_46472_(), position)
        );
        return pending == null ? 0 : pending.size();
    }

    /**
     * Block x and z shifted right by 4 give the chunk coordinates; the arithmetic shift keeps
     * negatives correct, e.g. x = 35, z = -1 gives chunk 2, -1.
     */
    public static boolean readyChunkWorkQueuedForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return false;
        Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
        return readyChunks != null
                && readyChunks.contains(ChunkPos.m_45589_(
                        position.m_123341_() >> 4,
                        position.m_123343_() >> 4
                ));
    }

    /**
     * Returns false unless the m_46749_ check passes and the block there is the personal barrier
     * block; after ensureBarrierVerificationVisibility runs with false, it reports whether
     * DHARMA_VERIFICATION_VISIBLE is now off.
     */
    public static boolean normalizeLegacyBarrierVisibilityForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null
                || !level.m_46749_(position)
                || !level.m_8055_(position).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return false;
        }
        ensureBarrierVerificationVisibility(level, position, false);
        return !level.m_8055_(position).m_61143_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE
        );
    }

    /**
     * Processes cleanup for the whole chunk that contains the position, not just that block.
     */
    public static int processPendingBarrierCleanupForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return 0;
        return processPendingBarrierCleanup(level, new ChunkPos(position));
    }

    /**
     * The && chain short-circuits, so tryLethalSave runs only after both arguments are non-null
     * and isBlockableAttack accepts the attack.
     */
    public static boolean tryLethalSaveFromDeath(
            LivingEntity target,
            DamageSource source
    ) {
        boolean saved = target != null
                && source != null
                && isBlockableAttack(target, source)
                && tryLethalSave(target, source);
        // After a save, an m_21223_() value below 1.0 is raised with m_21153_(1.0F); a value of
        // 1.0 or more is left unchanged.
        if (saved && target.m_21223_() < 1.0F) {
            target.m_21153_(1.0F);
        }
        return saved;
    }

    public static int barrierBlockUpdateFlagsForTest() {
        return 18;
    }

    /**
     * Unlike the other hooks it throws instead of returning false. It creates the state if
     * missing, records the position as placed, and sets both leases plus a direct owner reference.
     */
    public static void claimBarrierBlockForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            throw new IllegalArgumentException("GameTest barrier claim requires a live owner and physical barrier");
        }
        ShieldState state = SHIELDS.computeIfAbsent(key(owner), ignored -> new ShieldState());
        addPlacedBarrierBlock(state, pos);
        state.gameTestOwnerLease = true;
        state.gameTestBarrierArmedLease = true;
        state.gameTestOwnerReference = owner;
    }
    /**
     * Returns null when f_46443_ is set on the entity's level, as do the shield value, upkeep and
     * listener hooks below.
     */
    public static BarrierUpdateResult lastBarrierUpdateForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierUpdate;
    }

    /**
     * Sets the owner lease and owner reference on the state before delegating to the combined
     * barrier and living-collision update, whose result is returned.
     */
    public static BarrierUpdateResult refreshBarrierForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return null;
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null) return null;
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = entity;
        return updatePersonalBarrierBlocksAndLivingCollisions(
                level,
                shieldKey,
                entity,
                state
        );
    }
    public static boolean refreshBarrierForProjectileQueryForGameTest(LivingEntity entity) {
        if (entity == null
                || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        return state != null && refreshDharmaBarrierForQuery(
                level, shieldKey, entity, state
        );
    }

    /**
     * The contains check keeps a listener from being registered twice; equality is the listener's
     * own equals.
     */
    public static boolean addBarrierUpdateListenerForGameTest(LivingEntity entity, BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return false;
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) return false;
        if (!state.barrierUpdateListeners.contains(listener)) state.barrierUpdateListeners.add(listener);
        return true;
    }

    public static void removeBarrierUpdateListenerForGameTest(LivingEntity entity, BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return;
        ShieldState state = SHIELDS.get(key(entity));
        if (state != null) state.barrierUpdateListeners.remove(listener);
    }

    public static double shieldValueForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? 0.0 : state.shieldValue;
    }

    /**
     * Long.MIN_VALUE doubles as the answer for a client-side level, a null entity and a missing
     * state.
     */
    public static long shieldUpkeepTickForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return Long.MIN_VALUE;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Long.MIN_VALUE : state.lastUpkeepTick;
    }

    public static boolean hasPendingDharmaTransferForGameTest(UUID playerId) {
        return playerId != null && PENDING_DHARMA_SHIELD_TRANSFERS.containsKey(playerId);
    }

    public static double shieldMaximumForTest(LivingEntity entity) {
        return maximumShieldValue(entity);
    }

    public static double shieldPerTriggerPaymentForTest() {
        return 20.0;
    }

    /** Fills the shield to its maximum and raises its barrier while the dharma body is active. */
    public static void activateFilledDharmaShield(LivingEntity owner) {
        // Each guard exits before any state is created, so a dead, client-side, inactive or
        // disabled owner leaves SHIELDS untouched.
        if (owner == null || !owner.m_6084_()
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !DharmaBodyManifestationHandler.hasActiveState(owner)
                || !hasPersonalShieldEnabled(owner)) {
            return;
        }
        double maximum = maximumShieldValue(owner);
        // Checked before computeIfAbsent, so a non-positive maximum never adds an entry.
        if (maximum <= 0.0) return;
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(
                key,
                ignored -> new ShieldState()
        );
        // All three ticks are set to the same tick so upkeep, touch and owner-observation timing
        // restart together with the full value.
        long now = level.m_46467_();
        state.shieldValue = maximum;
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        // The barrier is rebuilt before egress entries are cleared and the status is synced, so
        // the sync reports the refreshed barrier.
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        syncShieldStatus(level, owner, state, true);
    }

    public static void onDharmaBodyStateChanged(LivingEntity owner) {
        if (owner == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        boolean active =
                DharmaBodyManifestationHandler.hasActiveState(owner);
        // The pending transfer is dropped whenever the body is inactive, even if the shield itself
        // survives below.
        if (!active) {
            PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        }
        if (!owner.m_6084_() || !hasPersonalShieldEnabled(owner)) {
            if (state != null) removeShield(level, key, state);
            return;
        }
        // With no existing state, one is created only for an active body, seeded with the current
        // tick, and immediately parked as depleted since its value starts at zero.
        if (state == null) {
            if (active) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, owner, state);
            }
            return;
        }
        // An existing state is clamped first; a depleted shield is parked while the body is active
        // and removed otherwise, and only a positive shield gets its barrier refreshed.
        clampShieldValue(owner, state);
        if (state.shieldValue <= 0.0) {
            if (active) {
                parkDepletedDharmaShield(level, key, owner, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, true);
    }

    /**
     * Clamps into 0..maximum, e.g. a stored value of -5 with maximum 100 shows 0, and 150 shows
     * 100.
     */
    static double shieldValueForPresentation(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null
                ? 0.0
                : Math.min(
                        maximumShieldValue(entity),
                        Math.max(0.0, state.shieldValue)
                );
    }

    static double shieldMaximumForPresentation(LivingEntity entity) {
        return maximumShieldValue(entity);
    }

    public static void clearShieldForTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(entity.m_20148_());
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    public static void clearLethalSaveCooldownForTest(LivingEntity entity) {
        if (entity != null) {
            LETHAL_SAVE_READY.remove(entity.m_20148_());
        }
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        // Iterates a snapshot list taken before any removal, so the shields visited are fixed even
        // as removeShield runs.
        List<Map.Entry<ShieldKey, ShieldState>> entries = new ArrayList<>(SHIELDS.entrySet());
        for (Map.Entry<ShieldKey, ShieldState> entry : entries) {
            if (entry.getKey().dimension().equals(level.m_46472_())) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
        PENDING_BARRIER_CLEANUP.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
        READY_CHUNK_WORK.remove(level.m_46472_());
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet().removeIf(entry ->
                entry.getValue().sourceDimension().equals(level.m_46472_()));
    }

    public static OwnerLookupCleanupResult simulateOwnerIndexMissForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return OwnerLookupCleanupResult.NO_SHIELD;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return OwnerLookupCleanupResult.NO_SHIELD;
        return cleanupUnindexedOwner(level, key, state, level.m_46467_());
    }

    /**
     * Finds the interceptable shield whose barrier occupies the position, skipping
     * the excluded owner; ties resolve to the lowest owner id.
     */
    private static ShieldLookup findPersonalShieldAt(
            ServerLevel level,
            BlockPos pos,
            UUID excludedOwnerId
    ) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || (excludedOwnerId != null
                            && excludedOwnerId.equals(entry.getKey().entityId()))
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            // The owner is resolved by entity id on this level; the result may be null and is
            // passed as-is to shieldStateCanIntercept.
            Entity indexedOwner = level.m_8791_(entry.getKey().entityId());
            if (!shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                continue;
            }
            // Keeping the smallest UUID makes the choice independent of map iteration order when
            // several shields claim the same block.
            if (selected == null
                    || entry.getKey().entityId().compareTo(
                    selected.key().entityId()) < 0) {
                selected = new ShieldLookup(entry.getKey(), entry.getValue());
            }
        }
        return selected;
    }

    /**
     * Source-aware variant: skips shields that sourceBelongsToShieldOwner attributes to the
     * source, resolves the owner through resolvedShieldOwner, and also requires
     * sourceMayContestPersonalShield.
     */
    private static ShieldLookup findPersonalShieldAt(
            ServerLevel level,
            BlockPos pos,
            Entity source
    ) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || sourceBelongsToShieldOwner(level, source, key, state)
                    || !state.placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner =
                    resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(level, source, owner)) {
                continue;
            }
            if (selected == null
                    || key.entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }

    /**
     * Terrain variant: matches dharmaTerrainContactBlocks instead of placed barrier blocks, with
     * the same filters and lowest-UUID tie rule as the source-aware lookup.
     */
    private static ShieldLookup findPersonalTerrainShieldAt(
            ServerLevel level,
            BlockPos pos,
            Entity source
    ) {
        // The chunk is fetched through m_7726_().m_7131_ using SectionPos.m_123171_ of x and z.
        LevelChunk chunk = level.m_7726_().m_7131_(
                SectionPos.m_123171_(pos.m_123341_()),
                SectionPos.m_123171_(pos.m_123343_()));
        // A null chunk, or a block whose state passes m_60795_, returns null before any shield is
        // scanned.
        if (chunk == null || chunk.m_8055_(pos).m_60795_()) return null;
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || sourceBelongsToShieldOwner(
                    level, source, key, state)
                    || !state.dharmaTerrainContactBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner =
                    resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(
                    level, source, owner)) {
                continue;
            }
            if (selected == null || key.entityId().compareTo(
                    selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }
}
