/*
 * Keeps a server-side registry of personal spirit shields, keyed by dimension and owner entity id,
 * whose ShieldState records the barrier blocks each shield has placed, indexed by position, by
 * 4-block bucket and by chunk. Public queries use that registry and the live block state to answer
 * whether a block is a barrier, whether a shield claims it, who owns it, and whether a living
 * entity or projectile may pass. Cleanup removes barrier blocks that no shield claims and
 * re-queues those it cannot reach or replace yet. Hit ripples are throttled per shield and game
 * tick. Server-stopping tears down every resolvable shield, and server-stopped then clears all
 * static maps.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.LinkedHashSet;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Every live shield state, keyed by dimension and owner id; most lookups scan all entries and
     * filter by dimension, so their cost grows with the number of shields across all dimensions.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * One ripple throttle per shield, created on first use in emitPersonalBarrierRipple and
     * cleared on server stopping and stopped.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Barrier positions waiting to be removed, grouped by dimension and packed chunk key;
     * processPendingBarrierCleanup drains one chunk's set per call.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Only cleared here on server stopped, not while stopping.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the LivingEntity object itself rather than its UUID.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to the shield whose interior it is rolling back; hasDharmaEgress treats a
     * matching entry as permission to leave that shield.
     */
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();

    /**
     * Snapshot of one barrier change handed to a shield's listeners; removeShield builds one whose
     * previous and released sets are the blocks the shield held and whose desired, active and
     * claimed sets are empty.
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
         * Each of the five block sets passes through immutableBlockSet before the fields are
         * assigned; the id, revision, outcome and target center are stored as given.
         */
        public BarrierUpdateResult {
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
        }
    }

    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        /**
         * removeShield reports this outcome together with Vec3.f_82478_ as the target center.
         */
        REMOVED
    }

    /**
     * Equality uses both fields, so the same entity in two dimensions has two separate shields.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    /**
     * chunkPos holds the packed long key from ChunkPos.m_45588_, the same key form the per-chunk
     * maps use.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {}

    /** Per-shield, per-tick throttle so only the strongest ripple of a tick is emitted. */
    private static final class RippleGate {
        /**
         * Starts at Long.MIN_VALUE so the first call at any real game time resets the gate.
         */
        private long tick = Long.MIN_VALUE;
        /**
         * Largest ripple radius emitted in the current tick; reset to 0, so any positive radius is
         * accepted first.
         */
        private int radius;
        private BlockPos contact;
        /**
         * Counts ripples accepted this tick; because each accepted radius must exceed the previous
         * one, several can pass in one tick when radii keep rising.
         */
        private int emittedPackets;
    }

    /**
     * Returns true as soon as one shield in this level that has dharma geometry indexes deferred,
     * placed or terrain-contact blocks for the chunk; shields without geometry are ignored even
     * when they hold placed blocks there.
     */
    private static boolean hasDharmaChunkWork(ServerLevel level, ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry != null
                    && (state.dharmaDeferredBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.placedBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.dharmaTerrainContactBlocksByChunk.containsKey(chunkKey))) {
                return true;
            }
        }
        return false;
    }

    /**
     * For every shield in the level that has dharma geometry, queues a repair for each block it
     * tracks in the given chunk: deferred blocks, placed barrier blocks and terrain-contact
     * blocks.
     */
    private static void activateDharmaChunkRepairs(ServerLevel level, ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) {
                continue;
            }
            // Deferred blocks are removed from the index, not just read, so a later call for the
            // same chunk does not queue them again; placed and terrain blocks stay indexed.
            Set<BlockPos> deferred = state.dharmaDeferredBarrierBlocksByChunk.remove(Long.valueOf(chunkKey));
            if (deferred != null) {
                for (BlockPos pos : deferred) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> placed = state.placedBarrierBlocksByChunk.get(chunkKey);
            if (placed != null) {
                // Iterates a copy so that changes to the indexed set while repairs are queued
                // cannot disturb the loop.
                for (BlockPos pos : new ArrayList<>(placed)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByChunk.get(chunkKey);
            if (terrain != null) {
                for (BlockPos pos : new ArrayList<>(terrain)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
        }
    }

    /**
     * Clears the transient maps first, then removes each shield whose dimension still resolves to
     * a level; pending barrier cleanup and lethal-save entries are left for onServerStopped.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PERSONAL_RIPPLE_GATES.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
        READY_CHUNK_WORK.clear();
        // Iterates a copy of the entries because removeShield takes entries out of SHIELDS during
        // the loop.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            // A shield whose level lookup returns null is skipped here and only dropped when
            // SHIELDS is cleared on server stopped.
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Clears all ten static maps, including shields that could not be removed while stopping
     * because their level did not resolve.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SHIELDS.clear();
        PERSONAL_RIPPLE_GATES.clear();
        LETHAL_SAVE_READY.clear();
        PENDING_BARRIER_CLEANUP.clear();
        READY_CHUNK_WORK.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
    }

    /**
     * Drains the pending set for one chunk and returns how many positions were replaced. Each
     * position is re-queued when its chunk lookup returns null or the replacement fails; it is
     * kept, with its verification overlay hidden, while any shield claims it; and it is dropped
     * when the block is no longer a barrier.
     */
    private static int processPendingBarrierCleanup(ServerLevel level, ChunkPos chunkPos) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        // If the chunk itself cannot be fetched, nothing is drained and the pending entry stays in
        // place.
        if (chunk == null) {
            return 0;
        }
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(
                level.m_46472_(),
                chunkPos.m_45588_());
        // The set is removed from the map before the loop, so re-queued positions go into a fresh
        // set rather than into the one being iterated.
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.remove(cleanupKey);
        if (pending == null || pending.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (BlockPos pos : pending) {
            // Shifting right by 4 turns block coordinates into chunk coordinates and floors
            // negatives, e.g. x = -17 gives chunk -2.
            LevelChunk currentChunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (currentChunk == null) {
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
                continue;
            }
            if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
                ensureBarrierVerificationVisibility(level, pos, false);
                continue;
            }
            BlockState current = currentChunk.m_8055_(pos);
            if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                continue;
            }
            // The replacement state is the default state of Blocks.f_50016_, written with flag 18;
            // a false return keeps the position pending.
            if (level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18)) {
                removed++;
            } else {
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            }
        }
        return removed;
    }

    /**
     * Returns true once the position no longer holds a barrier, which includes a block that was
     * already gone. Returns false for null input, a chunk that cannot be fetched, a block some
     * shield still claims (its overlay is hidden instead), or a failed replacement.
     */
    public static boolean removeOrphanPersonalBarrier(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return true;
        }
        if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
            ensureBarrierVerificationVisibility(level, pos, false);
            return false;
        }
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        if (removed) {
            // The position is dropped from pending cleanup so a later chunk pass does not handle
            // it again.
            forgetPendingBarrierCleanup(level.m_46472_(), pos);
        }
        return removed;
    }

    /**
     * Queues a repair in every shield with dharma geometry in this dimension that claims the
     * position, so a position claimed by two such shields is queued twice; shields without
     * geometry ignore the removal.
     */
    public static void onPhysicalBarrierRemoved(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry != null && state.placedBarrierBlocks.contains(pos)) {
                queueDharmaRepair(state, pos, true);
            }
        }
    }

    /**
     * Linear scan over all shields, skipping the owner's own key and other dimensions.
     */
    private static boolean isPersonalBarrierClaimedByOther(
            ResourceKey<Level> dimension,
            ShieldKey ownerKey,
            BlockPos pos
    ) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (key.equals(ownerKey)
                    || !key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.placedBarrierBlocks.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Hides the verification overlay of a loaded barrier block; the requested visibility is not used. */
    private static void ensureBarrierVerificationVisibility(
            ServerLevel level,
            BlockPos pos,
            boolean ignoredRequestedDharmaVisibility
    ) {
        if (level == null || pos == null) {
            return;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return;
        }
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return;
        }
        // The block is only rewritten while the property is true, which avoids a block update when
        // the overlay is already hidden.
        boolean visible = current.m_61143_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE);
        if (!visible) {
            return;
        }
        level.m_7731_(
                pos,
                current.m_61124_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false),
                18);
    }

    /**
     * Teardown order: announce the removal, unmap the shield, release every block it held, clear
     * all indexes and queues, then publish a final REMOVED result before dropping the listeners,
     * so they get this last update but nothing after it.
     */
    private static void removeShield(ServerLevel level, ShieldKey key, ShieldState state) {
        syncShieldRemoved(level, key);
        // The two-argument remove only unmaps the entry while it still maps to this state, so a
        // newer state stored under the same key is kept.
        SHIELDS.remove(key, state);
        // The copy is taken before releasing because state.placedBarrierBlocks is cleared
        // afterwards, and the copy is also reported as the previous and released blocks.
        Set<BlockPos> placed = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : placed) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        state.placedBarrierBlocks.clear();
        state.placedBarrierBlocksByBucket.clear();
        state.placedBarrierBlocksByChunk.clear();
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        clearDharmaTerrainContactBlocks(state);
        state.activeBarrierQueryBuckets.clear();
        clearDharmaRepairQueues(state);
        // The pre-increment gives the result the new revision, e.g. a shield at revision 7
        // publishes 8.
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(),
                ++state.barrierRevision,
                BarrierUpdateOutcome.REMOVED,
                Vec3.f_82478_,
                placed,
                Set.of(),
                Set.of(),
                Set.of(),
                placed);
        publishBarrierUpdate(state, result);
        state.barrierUpdateListeners.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
    }

    /**
     * With dharma geometry, the point one unit out from the envelope center along the normalized
     * direction is projected outside the envelope; otherwise the contact lies on a sphere of
     * personalBarrierRadius around the target's center. The result then snaps to the nearest
     * indexed barrier block center when one is found in the neighbourhood.
     */
    private static Vec3 resolvePersonalRippleContact(
            ServerLevel level,
            ShieldState state,
            LivingEntity target,
            Vec3 direction
    ) {
        // When the given direction cannot be used, safeNormal falls back to the target's m_20154_
        // vector.
        Vec3 outward = safeNormal(direction, target.m_20154_());
        Vec3 desiredContact;
        if (state.dharmaBarrierGeometry != null) {
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            desiredContact = geometry.projectOutside(geometry.envelopeCenter().m_82549_(outward), 0.0, outward);
        } else {
            desiredContact = centerOf(target).m_82549_(outward.m_82490_(personalBarrierRadius(target)));
        }
        Vec3 indexedContact = nearestIndexedBarrierCenter(level, state, desiredContact);
        return indexedContact == null ? desiredContact : indexedContact;
    }

    private static Vec3 personalRippleSurfaceNormal(
            ShieldState state,
            LivingEntity target,
            Vec3 contact,
            Vec3 fallback
    ) {
        if (state.dharmaBarrierGeometry != null) {
            return state.dharmaBarrierGeometry.surfaceNormalAt(contact, fallback);
        }
        // Without geometry, the normal points from the target's center to the contact, with the
        // fallback passed to safeNormal for the degenerate case.
        return safeNormal(contact.m_82546_(centerOf(target)), fallback);
    }

    /**
     * Returns false for a null level, key or contact and for any non-finite coordinate. Otherwise
     * it emits a ripple only when its radius is strictly larger than every ripple already emitted
     * for this shield in the current game tick; e.g. radii 3, 3, 5 within one tick emit the first
     * and third.
     */
    private static boolean emitPersonalBarrierRipple(
            ServerLevel level,
            ShieldKey key,
            Vec3 contact,
            Vec3 surfaceNormal,
            Entity attackSource
    ) {
        if (level == null || key == null || contact == null
                || !Double.isFinite(contact.f_82479_)
                || !Double.isFinite(contact.f_82480_)
                || !Double.isFinite(contact.f_82481_)) {
            return false;
        }
        int radius = SectProtectionDomeHandler
                .personalSpiritShieldRippleRadius(attackSource);
        long gameTime = level.m_46467_();
        RippleGate gate = PERSONAL_RIPPLE_GATES.computeIfAbsent(
                key,
                ignored -> new RippleGate());
        // A new game tick resets the gate, so the first positive radius of each tick always
        // passes.
        if (gate.tick != gameTime) {
            gate.tick = gameTime;
            gate.radius = 0;
            gate.emittedPackets = 0;
            gate.contact = null;
        }
        // A radius of 0 or less is never emitted, because the gate radius is at least 0.
        if (radius <= gate.radius) {
            return false;
        }
        gate.radius = radius;
        gate.contact = BlockPos.m_274446_(contact);
        gate.emittedPackets++;
        SectProtectionDomeHandler.spawnPersonalSpiritShieldRipple(
                level,
                contact,
                surfaceNormal,
                false,
                attackSource);
        return true;
    }

    /**
     * Finds the closest loaded barrier or terrain-contact block in the 3x3x3 neighbourhood of
     * 4-block buckets around the target; ties go to the smaller packed position.
     */
    private static Vec3 nearestIndexedBarrierCenter(
            ServerLevel level,
            ShieldState state,
            Vec3 target
    ) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        BlockPos targetBlock = BlockPos.m_274446_(target);
        // Shifting right by 2 gives the 4-block bucket coordinate and floors negatives, e.g. y =
        // -5 gives bucket -2.
        int bucketX = targetBlock.m_123341_() >> 2;
        int bucketY = targetBlock.m_123342_() >> 2;
        int bucketZ = targetBlock.m_123343_() >> 2;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The bucket coordinates are packed into the same long form used as keys of
                    // the bucket indexes.
                    long bucket = BlockPos.m_121882_(
                            bucketX + dx,
                            bucketY + dy,
                            bucketZ + dz);
                    Set<BlockPos> physical = state.placedBarrierBlocksByBucket
                            .get(bucket);
                    if (physical != null) {
                        for (BlockPos pos : physical) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            // Indexed positions count only while their chunk can be fetched and
                            // the block is still a barrier.
                            if (chunk == null || !chunk.m_8055_(pos).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                                continue;
                            }
                            double distance = Vec3.m_82512_(pos).m_82557_(target);
                            // A candidate wins when it is closer by more than 1.0E-7; within that
                            // tolerance the smaller m_121878_ long wins, so the result does not
                            // depend on set iteration order.
                            if (distance < nearestDistance - 1.0E-7
                                    || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                    && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                                nearestDistance = distance;
                                nearest = pos;
                            }
                        }
                    }
                    // Terrain-contact blocks are checked even when the bucket has no barrier
                    // blocks.
                    Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByBucket
                            .get(bucket);
                    if (terrain == null) {
                        continue;
                    }
                    for (BlockPos pos : terrain) {
                        LevelChunk chunk = level.m_7726_().m_7131_(
                                SectionPos.m_123171_(pos.m_123341_()),
                                SectionPos.m_123171_(pos.m_123343_()));
                        // A terrain-contact block is skipped when its chunk cannot be fetched or
                        // its state's m_60795_ returns true.
                        if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                            continue;
                        }
                        double distance = Vec3.m_82512_(pos).m_82557_(target);
                        if (distance < nearestDistance - 1.0E-7
                                || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                            nearestDistance = distance;
                            nearest = pos;
                        }
                    }
                }
            }
        }
        return nearest == null ? null : Vec3.m_82512_(nearest);
    }

    /**
     * True for a physical barrier block, and also for any position a shield in this dimension
     * still claims even when the block there is not a barrier.
     */
    public static boolean isPersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        if (isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return true;
        }
        return isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    public static boolean isPhysicalPersonalShieldBarrier(BlockState state) {
        return state != null && state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * Needs both the claim by this owner's shield in the level's dimension and a barrier block
     * actually present at the position.
     */
    public static boolean isPersonalBarrierOwnedBy(Level level, BlockPos pos, Entity shieldOwner) {
        if (level == null || pos == null || shieldOwner == null) {
            return false;
        }
        ShieldState state = SHIELDS.get(new ShieldKey(level.m_46472_(), shieldOwner.m_20148_()));
        return state != null
                && state.placedBarrierBlocks.contains(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * Any claim by any shield in the dimension counts, whoever owns it.
     */
    private static boolean isPersonalShieldBlockClaimed(ResourceKey<Level> dimension, BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Stricter than isPersonalShieldBlock: the block must be a physical barrier and also be
     * claimed.
     */
    public static boolean isPersonalBarrierClaimed(Level level, BlockPos pos) {
        return level != null
                && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                && isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /**
     * Only positions holding a physical barrier can be passed at all; living entities are then
     * checked against dharma envelopes, and any other entity passes only when
     * entityOwnerMatchesShield accepts it.
     */
    public static boolean entityMayPassPersonalShield(Level level, BlockPos pos, Entity entity) {
        if (!isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        if (entity instanceof LivingEntity living) {
            return livingMayPassPersonalShield(level, pos, living);
        }
        return entityOwnerMatchesShield(level, pos, entity);
    }

    /**
     * Returns true for a non-server level or a null entity. Otherwise every dharma shield in the
     * dimension that claims the position, other than the entity's own, must contain the entity's
     * collision-box center inflated by livingDharmaCollisionInflation; the first shield that does
     * not contain it refuses passage.
     */
    private static boolean livingMayPassPersonalShield(Level level, BlockPos pos, LivingEntity living) {
        if (!(level instanceof ServerLevel serverLevel) || living == null) {
            return true;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null
                    || !state.placedBarrierBlocks.contains(pos)
                    || sourceBelongsToShieldOwner(serverLevel, living, key, state)) {
                continue;
            }
            AABB collisionBounds = living.m_20191_();
            Vec3 collisionCenter = collisionBounds.m_82399_();
            double physicalRadius = livingDharmaCollisionInflation(living);
            if (!geometry.contains(collisionCenter, physicalRadius)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A rollback entry for this shield grants egress at once. Otherwise an egress window must
     * still be open and the inflated collision center must stay inside the envelope; e.g. with
     * expiry 100, now = 100 passes and now = 101 fails.
     */
    private static boolean hasDharmaEgress(ShieldKey shieldKey, ShieldState state, LivingEntity living, long now) {
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        if (geometry == null || living == null) {
            return false;
        }
        UUID entityId = living.m_20148_();
        if (shieldKey.equals(DHARMA_INTERIOR_ROLLBACKS.get(entityId))) {
            return true;
        }
        Vec3 center = living.m_20191_().m_82399_();
        Long expiry = state.dharmaLivingEgressUntil.get(entityId);
        double inflation = livingDharmaCollisionInflation(living);
        if (expiry != null && expiry >= now && geometry.contains(center, inflation)) {
            return true;
        }
        // Egress window expired or the entity left the envelope.
        state.dharmaLivingEgressUntil.remove(entityId);
        return false;
    }

    public static boolean projectileMayPassPersonalShield(
            Level level,
            BlockPos pos,
            Projectile projectile
    ) {
        // Projectiles bypass the dharma envelope checks and pass only when their owner matches the
        // shield.
        return projectile != null && entityOwnerMatchesShield(level, pos, projectile);
    }

    private static boolean isPassablePersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        return isPhysicalPersonalShieldBarrier(state);
    }

}
