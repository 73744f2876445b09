/*
 * Keeps per-entity personal shield state in static concurrent maps keyed by dimension and entity
 * UUID, and absorbs barrier hits against that state. activateFilledDharmaShield,
 * onDharmaBodyStateChanged and the GameTest arming seam create or refresh a ShieldState, rebuild
 * its barrier through updatePersonalBarrierBlocks, and tear it down with removeShield or park it
 * with parkDepletedDharmaShield. The lookup methods scan SHIELDS for a state in the queried
 * dimension whose placed-barrier or terrain-contact set holds a position, and break ties by the
 * lowest owner UUID so the choice does not depend on map order. consumePersonalBarrierHit is
 * reached through a chain of overloads that fill in defaults. It resolves the owner, may buy
 * shield value with qi, subtracts the hit, then syncs status and emits ripple, particles and
 * sound. Most public methods are test seams that read or write the same maps.
 */
package com.teldavo.cultivation.event;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/**
 * Registered with the event bus for the mod id; every map shown here is static, so one shield
 * registry is shared by every server level, and entries are kept apart only by the dimension in
 * their keys.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Snapshot of one barrier rebuild: owner, revision, outcome, target center and the previous,
     * desired, active, claimed and released block sets; updatePersonalBarrierBlocks returns it and
     * BarrierUpdateListener receives it.
     */
    public record BarrierUpdateResult(
            UUID shieldOwnerId,
            long revision,
            BarrierUpdateOutcome outcome,
            Vec3 targetCenter,
            Set<BlockPos> previousBlocks,
            Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks,
            Set<BlockPos> releasedBlocks
    ) {
        /**
         * Passes each of the five set components through immutableBlockSet before they are stored,
         * so the record keeps that helper's result rather than the caller's set.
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
     * Outcomes of cleanupUnindexedOwner as reported by simulateOwnerIndexMissForGameTest;
     * NO_SHIELD is also returned directly when the owner is null, not in a ServerLevel, or has no
     * state.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    /**
     * Callback stored per ShieldState in barrierUpdateListeners; it can only be attached while a
     * state exists for the owner.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    /**
     * Block sets awaiting cleanup, keyed by PendingBarrierCleanupKey; clearForGameTest drops every
     * entry whose key dimension matches the cleared level.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();

    /**
     * Shield identity: the same entity UUID in two dimensions maps to two independent states.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * Lookup result carrying both key and state, so callers need no second SHIELDS read that could
     * miss a concurrently removed entry.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * Main registry. ConcurrentHashMap iteration is weakly consistent, so the lookup scans below
     * can run while other code adds or removes entries.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Per-dimension set of long values; clearForGameTest removes the whole set for a level.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Per-entity long values; clearLethalSaveCooldownForTest removes an owner's entry.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * Pending transfers keyed by owner UUID. Each entry records a sourceDimension, which
     * clearForGameTest matches on. The entry is dropped when the dharma body is no longer active
     * or the shield is cleared for a test.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();

    /**
     * Returns false unless the target is in a ServerLevel and already has a state; otherwise the
     * result of refreshDharmaBarrierForQuery decides.
     */
    public static boolean refreshBarrierForProjectileQueryForGameTest(LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey key = key(target);
        ShieldState state = SHIELDS.get(key);
        return state != null && refreshDharmaBarrierForQuery(level, key, target, state);
    }

    /**
     * The contains check keeps a listener from being registered twice, so each barrier update
     * notifies it at most once. Returns false when no state exists yet, so tests must arm a shield
     * first.
     */
    public static boolean addBarrierUpdateListenerForGameTest(LivingEntity owner,
                                                             BarrierUpdateListener listener) {
        if (owner == null || listener == null || owner.m_9236_().f_46443_) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state == null) {
            return false;
        }
        if (!state.barrierUpdateListeners.contains(listener)) {
            state.barrierUpdateListeners.add(listener);
        }
        return true;
    }

    /**
     * Silently does nothing when the owner has no state or the level's f_46443_ flag is set.
     */
    public static void removeBarrierUpdateListenerForGameTest(LivingEntity owner,
                                                             BarrierUpdateListener listener) {
        if (owner == null || listener == null || owner.m_9236_().f_46443_) {
            return;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state != null) {
            state.barrierUpdateListeners.remove(listener);
        }
    }

    /**
     * Returns the raw stored value without clamping, unlike shieldValueForPresentation; 0 when no
     * state exists.
     */
    public static double shieldValueForTest(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return 0.0D;
        }
        ShieldState state = SHIELDS.get(key(owner));
        return state == null ? 0.0D : state.shieldValue;
    }

    /**
     * Throws outside a GameTest server. Rejects NaN and infinite values, then clamps into [0,
     * maximum]: with maximum 100, 150 stores 100 and -5 stores 0.
     */
    public static boolean setShieldValueForGameTest(LivingEntity owner, double value) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        if (owner == null || owner.m_9236_().f_46443_ || !Double.isFinite(value)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state == null) {
            return false;
        }
        state.shieldValue = Math.max(0.0D, Math.min(value, maximumShieldValue(owner)));
        return true;
    }

    /**
     * Long.MIN_VALUE is the sentinel for a null owner, the f_46443_ flag, or no state.
     */
    public static long shieldUpkeepTickForTest(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return Long.MIN_VALUE;
        }
        ShieldState state = SHIELDS.get(key(owner));
        return state == null ? Long.MIN_VALUE : state.lastUpkeepTick;
    }

    public static boolean hasPendingDharmaTransferForGameTest(UUID ownerId) {
        return ownerId != null && PENDING_DHARMA_SHIELD_TRANSFERS.containsKey(ownerId);
    }

    public static double shieldMaximumForTest(LivingEntity owner) {
        return maximumShieldValue(owner);
    }

    /**
     * Matches the 20.0 that a paid trigger adds in consumePersonalBarrierHit.
     */
    public static double shieldPerTriggerPaymentForTest() {
        return 20.0D;
    }

    /**
     * Returns early unless the owner passes m_6084_, is in a ServerLevel, has an active dharma
     * state, has the personal shield enabled and has a positive maximum. It then fills the shield
     * to the maximum and stamps the upkeep, touched and observed ticks with the same level time.
     * The barrier is rebuilt before the egress map is cleared and status is synced.
     */
    public static void activateFilledDharmaShield(LivingEntity owner) {
        if (owner == null || !owner.m_6084_() || !(owner.m_9236_() instanceof ServerLevel level)
                || !DharmaBodyManifestationHandler.hasActiveState(owner) || !hasPersonalShieldEnabled(owner)) {
            return;
        }
        double maximum = maximumShieldValue(owner);
        if (maximum <= 0.0D) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        long now = level.m_46467_();
        state.shieldValue = maximum;
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        syncShieldStatus(level, owner, state, true);
    }

    /**
     * Inactive dharma drops any pending transfer first. An owner failing m_6084_ or with the
     * shield disabled loses its state. With no state, a new one is created only while dharma is
     * active, and it is parked at once rather than filled. An existing state is clamped and then
     * parked or removed when empty. Otherwise its barrier is rebuilt and synced.
     */
    public static void onDharmaBodyStateChanged(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        boolean active = DharmaBodyManifestationHandler.hasActiveState(owner);
        if (!active) {
            PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        }
        if (!owner.m_6084_() || !hasPersonalShieldEnabled(owner)) {
            if (state != null) {
                removeShield(level, key, state);
            }
            return;
        }
        // Creating the state here records upkeep and observed ticks but leaves the touched tick
        // and value as ShieldState's defaults.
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
        // Clamping first means a maximum that has shrunk below the stored value cannot keep an
        // overfilled shield alive.
        clampShieldValue(owner, state);
        if (state.shieldValue <= 0.0D) {
            if (active) {
                parkDepletedDharmaShield(level, key, owner, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        // Runs after the egress map is cleared, so accepted living positions are re-evaluated
        // against the rebuilt barrier.
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, true);
    }

    /**
     * Clamps for display: a stored 130 with maximum 100 shows 100, and a negative value shows 0.
     */
    static double shieldValueForPresentation(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return 0.0D;
        }
        ShieldState state = SHIELDS.get(key(owner));
        return state == null ? 0.0D : Math.min(maximumShieldValue(owner),
                Math.max(0.0D, state.shieldValue));
    }

    static double shieldMaximumForPresentation(LivingEntity owner) {
        return maximumShieldValue(owner);
    }

    /**
     * Throws outside a GameTest server or for an owner outside a ServerLevel. Raises the value to
     * at least 40 and never lowers it: 10 becomes 40 and 55 stays 55. The lease and reference let
     * consumePersonalBarrierHit fall back to this owner when the level's m_8791_ lookup does not
     * return a living entity.
     */
    public static BarrierUpdateResult armOrdinaryShieldAndUpdateForGameTest(LivingEntity owner) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("armOrdinaryShieldAndUpdateForGameTest is gametest-only");
        }
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalStateException("Server-side owner required");
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        long now = level.m_46467_();
        state.shieldValue = Math.max(state.shieldValue, 40.0D);
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        return updatePersonalBarrierBlocks(level, key, owner, state);
    }

    /**
     * Drops the pending transfer before removing state, so clearing for a test leaves neither
     * behind.
     */
    public static void clearShieldForTest(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    public static void clearLethalSaveCooldownForTest(LivingEntity owner) {
        if (owner != null) {
            LETHAL_SAVE_READY.remove(owner.m_20148_());
        }
    }

    /**
     * Iterates a copied entry list, so removeShield calls never run against the live entry set.
     * Only entries for this level's dimension are touched, and the other maps are pruned by the
     * same dimension.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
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

    /**
     * Reports NO_SHIELD without side effects when no state exists; otherwise cleanupUnindexedOwner
     * decides using the current level time.
     */
    public static OwnerLookupCleanupResult simulateOwnerIndexMissForGameTest(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return OwnerLookupCleanupResult.NO_SHIELD;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            return OwnerLookupCleanupResult.NO_SHIELD;
        }
        return cleanupUnindexedOwner(level, key, state, level.m_46467_());
    }

    /**
     * Skips other dimensions, the target's own shield (when targetId is non-null) and shields
     * whose placed barrier lacks pos. Among the remaining shields that can intercept, the smallest
     * UUID by compareTo wins, so two overlapping shields always resolve to the same owner whatever
     * the map order.
     */
    private static ShieldLookup findPersonalShieldAt(ServerLevel level, BlockPos pos, UUID targetId) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || targetId != null && targetId.equals(entry.getKey().entityId())
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(entry.getKey().entityId());
            if (!shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                continue;
            }
            if (selected == null
                    || entry.getKey().entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(entry.getKey(), entry.getValue());
            }
        }
        return selected;
    }

    /**
     * Same selection rule, but a shield is skipped when the attacker belongs to its owner or when
     * sourceMayContestPersonalShield refuses. The owner goes through resolvedShieldOwner before
     * the intercept check.
     */
    private static ShieldLookup findPersonalShieldAt(ServerLevel level, BlockPos pos,
                                                    Entity attacker) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || !state.placedBarrierBlocks.contains(pos)
                    || sourceBelongsToShieldOwner(level, attacker, key, state)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(level, attacker, owner)) {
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
     * Matches against dharmaTerrainContactBlocks instead of placed barrier blocks. The chunk is
     * fetched at most once, and only after the first candidate is found. If that chunk is missing,
     * or the block state at pos passes m_60795_, the whole lookup returns null for every shield.
     */
    private static ShieldLookup findPersonalTerrainShieldAt(ServerLevel level, BlockPos pos,
                                                            Entity source) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        boolean chunkChecked = false;
        LevelChunk chunk = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || !state.dharmaTerrainContactBlocks.contains(pos)) {
                continue;
            }
            if (!chunkChecked) {
                chunkChecked = true;
                chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                    return null;
                }
            }
            if (sourceBelongsToShieldOwner(level, source, key, state)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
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
     * Slab test of the segment against the block's unit cube grown by margin on each side; returns
     * the entry point, or null on a miss. Example: start (0,0.5,0.5), end (4,0.5,0.5), block
     * (2,0,0), margin 0 gives x interval [0.5,0.75], and the y and z slabs pass as parallel, so
     * t=0.5 yields (2,0.5,0.5). A start inside the box keeps t=0 and returns start itself.
     */
    private static Vec3 segmentHitPoint(Vec3 start, Vec3 end, BlockPos block, double margin) {
        double minX = block.m_123341_() - margin;
        double minY = block.m_123342_() - margin;
        double minZ = block.m_123343_() - margin;
        double maxX = block.m_123341_() + 1.0D + margin;
        double maxY = block.m_123342_() + 1.0D + margin;
        double maxZ = block.m_123343_() + 1.0D + margin;
        Vec3 delta = end.m_82546_(start);
        double[] interval = new double[]{0.0D, 1.0D};
        if (!clipAxis(start.f_82479_, delta.f_82479_, minX, maxX, interval)) return null;
        if (!clipAxis(start.f_82480_, delta.f_82480_, minY, maxY, interval)) return null;
        if (!clipAxis(start.f_82481_, delta.f_82481_, minZ, maxZ, interval)) return null;
        double t = Math.max(0.0D, Math.min(1.0D, interval[0]));
        return start.m_82549_(delta.m_82490_(t));
    }

    // Narrows the segment parameter interval to the slab [min, max] on one axis.
    private static boolean clipAxis(double start, double delta, double min, double max,
                                   double[] interval) {
        // Near-zero movement on an axis is treated as parallel: the segment hits only if the start
        // already lies inside that slab, which also avoids dividing by zero.
        if (Math.abs(delta) < 1.0E-7D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        // Moving in the negative direction reaches max before min, so the pair is swapped to keep
        // entry before exit.
        if (t1 > t2) {
            double temporary = t1;
            t1 = t2;
            t2 = temporary;
        }
        // Intersects with the interval kept from previous axes; an empty intersection means the
        // segment misses the box.
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    /**
     * Each overload forwards with one more default: null target override, impact block, source and
     * attacker, and finally allowPurchase true.
     */
    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     Vec3 contact, float charge, boolean projectileHit) {
        return consumePersonalBarrierHit(level, lookup, null, null, contact, charge, projectileHit);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, null);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, providedSource, null);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource, LivingEntity actualAttacker) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, providedSource, actualAttacker, true);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource, LivingEntity actualAttacker,
                                                     boolean allowPurchase) {
        // Rejects a missing lookup, a contact that fails finite(), and a non-finite or
        // non-positive charge before touching any state.
        if (level == null || lookup == null || !finite(contact)
                || !Float.isFinite(charge) || charge <= 0.0F) {
            return false;
        }
        // The override is trusted only if it is in this level and has the key's UUID. Otherwise
        // the owner is looked up with m_8791_ and falls back to the GameTest reference while a
        // lease is set.
        LivingEntity target = targetOverride;
        if (target == null || target.m_9236_() != level
                || !lookup.key().entityId().equals(target.m_20148_())) {
            Entity indexedTarget = level.m_8791_(lookup.key().entityId());
            target = indexedTarget instanceof LivingEntity living
                    ? living
                    : lookup.state().gameTestOwnerLease
                    ? lookup.state().gameTestOwnerReference
                    : null;
        }
        // An owner that cannot be resolved or no longer qualifies tears down the shield, and the
        // hit is reported as not absorbed.
        if (target == null || !target.m_6084_() || !hasPersonalShieldEnabled(target)) {
            removeShield(level, lookup.key(), lookup.state());
            return false;
        }
        clampShieldValue(target, lookup.state());
        boolean dharmaCast = DharmaBodyManifestationHandler.hasActiveState(target);
        // Outside a dharma body, each trigger may buy extra shield value with qi.
        boolean paidTrigger = allowPurchase && !dharmaCast
                && spendQi(target, 10L);
        // The purchase runs before the emptiness check, so an empty non-dharma shield can be
        // revived by a hit if spendQi succeeds for 10 qi.
        if (paidTrigger) {
            addShieldValue(target, lookup.state(), 20.0D);
        }
        // A shield that is empty after any purchase is parked under dharma or removed otherwise,
        // and the hit passes through.
        if (lookup.state().shieldValue <= 0.0D) {
            if (dharmaCast) {
                parkDepletedDharmaShield(level, lookup.key(), target, lookup.state());
            } else {
                removeShield(level, lookup.key(), lookup.state());
            }
            return false;
        }
        long now = level.m_46467_();
        lookup.state().normal = personalHitDirection(lookup.state(), target, impactBlock, contact,
                providedSource);
        lookup.state().lastTouchedTick = now;
        lookup.state().lastOwnerObservedTick = now;
        // Only a missing upkeep tick is initialised here; an existing one is left running.
        if (lookup.state().lastUpkeepTick <= 0L) {
            lookup.state().lastUpkeepTick = now;
        }
        updatePersonalBarrierBlocksAndLivingCollisions(level, lookup.key(), target, lookup.state());
        // With purchase allowed, every hit costs at least 1, so a charge of 0.3 absorbs 1.
        // Absorption is capped by the remaining value: a shield of 5 hit for 8 absorbs 5, drops to
        // 0 and becomes depleted.
        float absorbedCharge = allowPurchase ? Math.max(1.0F, charge) : charge;
        double absorbedValue = Math.min(absorbedCharge, lookup.state().shieldValue);
        float absorbed = (float) absorbedValue;
        double beforeHit = lookup.state().shieldValue;
        lookup.state().shieldValue = Math.max(0.0D, lookup.state().shieldValue - absorbedValue);
        // True only when this hit emptied the shield, not when it was already empty.
        boolean depleted = beforeHit > 0.0D && lookup.state().shieldValue <= 0.0D;
        // Under dharma, charge beyond the remaining value is drained from qi: in the 5-versus-8
        // example, 3.
        if (dharmaCast) {
            float overflow = Math.max(0.0F, absorbedCharge - absorbed);
            if (overflow > 0.0F) {
                drainQiForDharmaShellOverflow(target, overflow);
            }
        }
        notifyNpcAttacker(target, providedSource, actualAttacker);
        offerPersonalShieldTrigger(target, providedSource, depleted);
        // Status is synced only while value remains; an emptied shield is parked or removed at the
        // end instead.
        if (lookup.state().shieldValue > 0.0D) {
            syncShieldStatus(level, target, lookup.state(), true);
        }
        // The ripple is placed at the impact block via Vec3.m_82512_ when one is given, and
        // otherwise resolved from the state and the hit normal.
        Vec3 ripple = impactBlock == null
                ? resolvePersonalRippleContact(level, lookup.state(), target, lookup.state().normal)
                : Vec3.m_82512_(impactBlock);
        // The normal is recomputed against the final ripple point and stored with it, so later
        // hits and the particles use the surface actually struck.
        lookup.state().normal = personalRippleSurfaceNormal(lookup.state(), target,
                ripple, lookup.state().normal);
        lookup.state().lastBarrierContact = ripple;
        emitPersonalBarrierRipple(level, lookup.key(), ripple, lookup.state().normal, providedSource);
        spawnImpactParticles(target, lookup.state().normal, absorbed, false);
        playBlockSound(level, target, false);
        // Any hit that got this far returns true even if it emptied the shield, because the hit
        // was still absorbed; only the state's fate differs.
        if (lookup.state().shieldValue <= 0.0D) {
            if (dharmaCast) {
                parkDepletedDharmaShield(level, lookup.key(), target, lookup.state());
            } else {
                removeShield(level, lookup.key(), lookup.state());
            }
        }
        return true;
    }

}
