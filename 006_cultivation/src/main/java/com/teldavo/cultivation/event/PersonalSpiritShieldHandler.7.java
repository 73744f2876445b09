/*
 * Tracks personal spirit shields per dimension and entity in static maps, and keeps their barrier
 * blocks in step with the world through chunk loading, block removal and server shutdown. Chunk
 * load events only record chunk keys that have pending cleanup or dharma repair work.
 * drainReadyChunkWork later takes up to eight of those keys per level, hands pending cleanup to
 * DomeShellScheduler and queues dharma repairs for deferred, placed and terrain-contact blocks.
 * Removing a shield releases its placed blocks inside a navigation batch and publishes a REMOVED
 * update. Ripples are throttled per shield and tick, snapped to the nearest indexed barrier or
 * terrain-contact block, and sent to the whole dimension.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.DomeShellScheduler;
import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectShieldRipplePacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Keyed by hit; this is a plain HashMap, unlike the other maps, and onServerStopped empties
     * it.
     */
    private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
    /**
     * Live shield state per dimension and entity. Each lookup below scans every entry and filters
     * by dimension, so its cost grows with the shield count across all dimensions.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * One throttle per shield; entries persist across ticks and reset themselves when the game
     * time changes.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Barrier positions awaiting cleanup, grouped by dimension and packed chunk key.
     * processPendingBarrierCleanup removes a chunk's whole set in one step.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP =
            new ConcurrentHashMap<>();
    /**
     * Chunks that loaded while holding pending barrier work. Only the chunk key
     * is recorded on load; block-level work happens in the bounded drain below.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK =
            new ConcurrentHashMap<>();
    /**
     * Survives onServerStopping and is emptied only in onServerStopped.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS =
            new ConcurrentHashMap<>();
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object itself rather than its UUID.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
            new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS =
            new ConcurrentHashMap<>();

    /**
     * Describes one barrier change for listeners; revision is taken from the shield's
     * barrierRevision counter.
     */
    public record BarrierUpdateResult(UUID shieldOwnerId,
                                      long revision,
                                      BarrierUpdateOutcome outcome,
                                      Vec3 targetCenter,
                                      Set<BlockPos> previousBlocks,
                                      Set<BlockPos> desiredBlocks,
                                      Set<BlockPos> activeBlocks,
                                      Set<BlockPos> claimedBlocks,
                                      Set<BlockPos> releasedBlocks) {
        /**
         * Each field holds whatever immutableBlockSet returns for its argument, before the record
         * is exposed to listeners.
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
     * removeShieldInBatch publishes REMOVED when a shield is torn down.
     */
    public enum BarrierUpdateOutcome { STABLE, COMMITTED, DEFERRED, REMOVED }

    /**
     * The same entity in two dimensions yields two distinct keys and two independent shields.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}
    /**
     * chunkPos is the packed long form, matching the value onChunkLoaded reads from the loading
     * chunk.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {}

    /**
     * Per-shield, per-tick ripple throttle: within one game tick only a ripple
     * larger than any already sent is emitted.
     */
    private static final class RippleGate {
        /**
         * Starting at Long.MIN_VALUE makes the first call at any real game time reset the gate.
         */
        private long tick = Long.MIN_VALUE;
        /**
         * Largest radius sent during the current tick; reset to 0, so any positive radius passes
         * once per new tick.
         */
        private int radius;
        /**
         * Block of the last contact that was sent this tick.
         */
        private BlockPos contact;
        /**
         * Packets sent in the current tick; reset together with radius.
         */
        private int emittedPackets;
    }

    /**
     * Derives the same key onChunkLoaded builds, by shifting the block's horizontal coordinates
     * right by four; for example 37 >> 4 = 2 and -1 >> 4 = -1, so negative coordinates land in the
     * chunk below zero.
     */
    private static PendingBarrierCleanupKey pendingCleanupKey(ResourceKey<Level> dimension, BlockPos pos) {
        return new PendingBarrierCleanupKey(
                dimension,
                net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
        );
    }

    /**
     * Acts only on server levels. A chunk with neither pending cleanup nor dharma work costs only
     * the map lookup plus a scan of SHIELDS in hasDharmaChunkWork.
     */
    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        net.minecraft.world.level.ChunkPos chunkPos = event.getChunk().m_7697_();
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(level.m_46472_(), chunkPos.m_45588_());
        boolean hasPendingCleanup = PENDING_BARRIER_CLEANUP.containsKey(cleanupKey);
        boolean hasDharmaWork = hasDharmaChunkWork(level, chunkPos);
        if (!hasPendingCleanup && !hasDharmaWork) {
            return;
        }
        // Only mark the chunk as ready; block reads and writes happen in drainReadyChunkWork.
        READY_CHUNK_WORK.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(chunkPos.m_45588_());
    }

    /**
     * Ready keys are removed as they are visited, and a key is processed only when this call's
     * remove succeeds. Chunks that are no longer resident are dropped rather than requeued; a
     * later load event marks them again.
     */
    private static void drainReadyChunkWork(MinecraftServer server) {
        // At most eight ready chunks are handled per level and call.
        for (ServerLevel level : server.m_129785_()) {
            Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
            if (readyChunks == null || readyChunks.isEmpty()) continue;
            Iterator<Long> iterator = readyChunks.iterator();
            int inspected = 0;
            while (inspected < 8 && iterator.hasNext()) {
                long chunkLong = iterator.next();
                // A false result means the key was already taken, so it neither uses one of the
                // eight slots nor gets processed.
                if (!readyChunks.remove(chunkLong)) continue;
                inspected++;
                net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(chunkLong);
                // Skipping here leaves the chunk's PENDING_BARRIER_CLEANUP entry in place, so the
                // work survives until the chunk loads again.
                if (!ChunkResidency.isResident(level, chunkPos.f_45578_, chunkPos.f_45579_)) continue;
                // Pending cleanup is handed off before dharma repairs are queued for the same
                // chunk.
                processPendingBarrierCleanup(level, chunkPos);
                activateDharmaChunkRepairs(level, chunkPos);
            }
        }
    }

    /**
     * Returns true at the first shield in this dimension that has dharma geometry and indexes any
     * deferred, placed or terrain-contact block under the chunk key. Shields without geometry
     * never count.
     */
    private static boolean hasDharmaChunkWork(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) continue;
            if (state.dharmaDeferredBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.placedBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.dharmaTerrainContactBlocksByChunk.containsKey(chunkKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deferred blocks are removed from their index as they are queued, so each is queued once.
     * Placed and terrain-contact sets stay indexed and are iterated over copies, so the loops do
     * not depend on changes queueDharmaRepair may make to them. Every repair is queued with true
     * as its third argument.
     */
    private static void activateDharmaChunkRepairs(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) continue;
            Set<BlockPos> deferred = state.dharmaDeferredBarrierBlocksByChunk.remove(chunkKey);
            if (deferred != null) {
                for (BlockPos pos : deferred) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> placed = state.placedBarrierBlocksByChunk.get(chunkKey);
            if (placed != null) {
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
     * Transient maps are cleared first. Each shield is then removed while the server can still
     * resolve its level.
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
        // Iterating a copy lets removeShieldInBatch delete entries from SHIELDS while the loop
        // runs.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            // A shield whose dimension has no level is skipped here and is dropped by
            // onServerStopped.
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            if (level != null) removeShield(level, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Empties every map, including NATIVE_CHARGES, LETHAL_SAVE_READY, PENDING_BARRIER_CLEANUP and
     * any shields left behind because their level was missing. Since the maps are static, this
     * keeps state from carrying into a later server in the same JVM.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NATIVE_CHARGES.clear();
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
     * Returns 0 on every path. If the lookup yields no chunk, the pending set stays keyed and
     * nothing is scheduled.
     */
    private static int processPendingBarrierCleanup(ServerLevel level,
                                                      net.minecraft.world.level.ChunkPos chunkPos) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null) {
            return 0;
        }
        // 不直接改方块：有待清理记录时把该分片交给分批排程器处理。
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.remove(
                new PendingBarrierCleanupKey(level.m_46472_(), chunkPos.m_45588_()));
        if (pending != null && !pending.isEmpty()) {
            DomeShellScheduler.enqueue(level, chunkPos);
        }
        return 0;
    }

    /**
     * Returns true when the position no longer holds a personal barrier or the block set succeeds.
     * Returns false for null input, an unavailable chunk, a claim by a live shield, or a failed
     * set.
     */
    public static boolean removeOrphanPersonalBarrier(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return false;
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) return true;
        // A claimed block is kept; only its verification-visible flag is cleared.
        if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
            ensureBarrierVerificationVisibility(level, pos, false);
            return false;
        }
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        // Pending cleanup is forgotten only after a successful set, so a failed set leaves the
        // position scheduled.
        if (removed) {
            forgetPendingBarrierCleanup(level.m_46472_(), pos);
        }
        return removed;
    }

    /**
     * Every shield in this dimension that lists the position as placed is notified, so overlapping
     * claims are all handled. Dharma shields queue a repair for that exact block; the others only
     * set personalBarrierDirty.
     */
    public static void onPhysicalBarrierRemoved(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (!state.placedBarrierBlocks.contains(pos)) continue;
            if (state.dharmaBarrierGeometry != null) {
                queueDharmaRepair(state, pos, true);
            } else {
                state.personalBarrierDirty = true;
            }
        }
    }

    /**
     * Shields in other dimensions never count, and neither does the owner's own key. A match
     * requires the exact position in another shield's placed set.
     */
    private static boolean isPersonalBarrierClaimedByOther(ResourceKey<Level> dimension,
                                                            ShieldKey ownerKey,
                                                            BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (key.equals(ownerKey) || !key.dimension().equals(dimension)) continue;
            if (entry.getValue().placedBarrierBlocks.contains(pos)) return true;
        }
        return false;
    }

    /**
     * Resolves the current state from the chunk and does nothing when the chunk lookup returns
     * null.
     */
    private static void ensureBarrierVerificationVisibility(ServerLevel level,
                                                            BlockPos pos,
                                                            boolean ignoredRequestedDharmaVisibility) {
        if (level == null || pos == null) return;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return;
        ensureBarrierVerificationVisibility(level, pos, chunk.m_8055_(pos));
    }

    /**
     * Clears the verification-visible flag of a personal barrier block if it is set.
     */
    private static void ensureBarrierVerificationVisibility(ServerLevel level,
                                                            BlockPos pos,
                                                            BlockState current) {
        // Returns before writing unless the block is a personal barrier with the flag set, so
        // unflagged blocks get no block update.
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) return;
        if (!current.m_61143_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE)) return;
        level.m_7731_(pos, current.m_61124_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false), 18);
    }

    /**
     * try-with-resources closes the batch even when removal throws.
     */
    private static void removeShield(ServerLevel level, ShieldKey key, ShieldState state) {
        try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
            removeShieldInBatch(level, key, state);
        }
    }

    /**
     * The SHIELDS entry is removed only while it still maps to this state object. Placed blocks
     * are released from an insertion-ordered copy taken before any index is cleared, so releases
     * see the full set. The copy then serves as both previous and released blocks in the REMOVED
     * result.
     */
    private static void removeShieldInBatch(ServerLevel level, ShieldKey key, ShieldState state) {
        syncShieldRemoved(level, key);
        SHIELDS.remove(key, state);
        state.personalBarrierSignature = null;
        state.personalBarrierDirty = true;
        state.personalBarrierAuditOrder.clear();
        state.personalBarrierAuditCursor = 0;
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
        // The pre-increment value is published; a shield at revision 7 publishes revision 8.
        // Desired, active and claimed sets are empty because nothing remains.
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), state.barrierRevision += 1L, BarrierUpdateOutcome.REMOVED,
                Vec3.f_82478_, placed, Set.of(), Set.of(), Set.of(), placed);
        publishBarrierUpdate(state, result);
        // Listeners are cleared after publishing, so each receives the REMOVED update once before
        // it is detached.
        state.barrierUpdateListeners.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
    }

    /**
     * With dharma geometry, the point one unit outward from the envelope centre is projected
     * outside the envelope. Otherwise the contact is the entity centre plus the outward direction
     * times the barrier radius; for example, centre (0,64,0), outward (1,0,0) and radius 2 give
     * (2,64,0). The result then snaps to the nearest indexed block centre, or stays as computed
     * when none is found.
     */
    private static Vec3 resolvePersonalRippleContact(ServerLevel level, ShieldState state,
                                                        LivingEntity target, Vec3 direction) {
        Vec3 outward = safeNormal(direction, target.m_20154_());
        Vec3 desiredContact;
        if (state.dharmaBarrierGeometry != null) {
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            desiredContact = geometry.projectOutside(
                    geometry.envelopeCenter().m_82549_(outward), 0.0, outward);
        } else {
            desiredContact = centerOf(target).m_82549_(outward.m_82490_(
                    personalBarrierRadius(target)));
        }
        Vec3 indexedContact = nearestIndexedBarrierCenter(level, state, desiredContact);
        return indexedContact == null ? desiredContact : indexedContact;
    }

    /**
     * Without dharma geometry, the normal is the direction from the entity centre to the contact,
     * with fallback used when safeNormal cannot use that vector.
     */
    private static Vec3 personalRippleSurfaceNormal(ShieldState state, LivingEntity target,
                                                      Vec3 contact, Vec3 fallback) {
        if (state.dharmaBarrierGeometry != null) {
            return state.dharmaBarrierGeometry.surfaceNormalAt(contact, fallback);
        }
        return safeNormal(contact.m_82546_(centerOf(target)), fallback);
    }

    private static boolean emitPersonalBarrierRipple(ServerLevel level, ShieldKey key,
                                                       Vec3 contact, Vec3 surfaceNormal,
                                                       Entity attackSource) {
        // Non-finite coordinates are rejected before any gate state changes.
        if (level == null || key == null || contact == null
                || !Double.isFinite(contact.f_82479_)
                || !Double.isFinite(contact.f_82480_)
                || !Double.isFinite(contact.f_82481_)) return false;
        // Both sword entity types use a fixed radius of 4; every other source takes its radius
        // from SectProtectionDomeHandler.
        int radius = attackSource instanceof SkySplittingSwordAuraEntity
                ? 4
                : attackSource instanceof NatalSwordEntity
                ? 4
                : SectProtectionDomeHandler.personalSpiritShieldRippleRadius(attackSource);
        long gameTime = level.m_46467_();
        RippleGate gate = PERSONAL_RIPPLE_GATES.computeIfAbsent(key, ignored -> new RippleGate());
        if (gate.tick != gameTime) {
            gate.tick = gameTime;
            gate.radius = 0;
            gate.emittedPackets = 0;
            gate.contact = null;
        }
        // Only a strictly larger ripple passes within one tick. Radii 2, 4, 4 in the same tick
        // send the first two and drop the third.
        if (radius <= gate.radius) return false;
        gate.radius = radius;
        gate.contact = net.minecraft.core.BlockPos.m_274446_(contact);
        gate.emittedPackets++;
        ShieldState state = SHIELDS.get(key);
        List<BlockPos> cells = new ArrayList<>();
        BlockPos center = net.minecraft.core.BlockPos.m_274446_(contact);
        // Cells are scanned over the bounding cube, (2r+1)^3 positions, which is 729 for radius 4,
        // then filtered by distance. Cells are found only while the shield is still registered.
        if (state != null) {
            // Barrier and terrain-contact cells within the ripple's Manhattan radius.
            for (BlockPos cell : BlockPos.m_121940_(
                            center.m_7918_(-radius, -radius, -radius),
                            center.m_7918_(radius, radius, radius))) {
                if (cell.m_123333_(center) > radius) continue;
                if (state.placedBarrierBlocks.contains(cell)
                        || state.dharmaTerrainContactBlocks.contains(cell)) {
                    cells.add(cell.m_7949_());
                }
            }
        }
        // The packet carries at least one cell, the centre, when no barrier or terrain cell lies
        // in range.
        if (cells.isEmpty()) cells.add(center);
        // Every player in the dimension receives the packet, not only those near the shield.
        ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                new SectShieldRipplePacket(center, radius, surfaceNormal, cells));
        return true;
    }

    /**
     * Buckets are block coordinates shifted right by two, which makes them four-block cubes; block
     * x 9 gives bucket 2, so buckets 1 to 3 cover x 4 to 15. Physical entries count only while
     * their block is still a personal barrier. Terrain entries are skipped when the chunk is
     * missing or the state's m_60795_ test holds. Returns the winner's centre, or null when no
     * candidate passes.
     */
    private static Vec3 nearestIndexedBarrierCenter(ServerLevel level, ShieldState state, Vec3 target) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        BlockPos targetBlock = BlockPos.m_274446_(target);
        int bucketX = targetBlock.m_123341_() >> 2;
        int bucketY = targetBlock.m_123342_() >> 2;
        int bucketZ = targetBlock.m_123343_() >> 2;
        /*
         * Searches the 3x3x3 neighbourhood of four-block buckets around the
         * target, over both placed barrier blocks and terrain-contact blocks.
         * Ties are broken by the smaller packed block position.
         */
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Packs the three bucket coordinates into the key that both bucket indexes
                    // use.
                    long bucket = BlockPos.m_121882_(bucketX + dx, bucketY + dy, bucketZ + dz);
                    Set<BlockPos> physical = state.placedBarrierBlocksByBucket.get(bucket);
                    if (physical != null) {
                        for (BlockPos pos : physical) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            if (chunk == null || !chunk.m_8055_(pos)
                                    .m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) continue;
                            double distance = Vec3.m_82512_(pos).m_82557_(target);
                            // A candidate wins when it is more than 1.0E-7 closer; within that
                            // tolerance the tie rule applies.
                            if (distance < nearestDistance - 1.0E-7
                                    || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                    && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                                nearestDistance = distance;
                                nearest = pos;
                            }
                        }
                    }
                    // Terrain-contact candidates compete with physical ones under the same
                    // distance and tie rules.
                    Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByBucket.get(bucket);
                    if (terrain != null) {
                        for (BlockPos pos : terrain) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            if (chunk == null || chunk.m_8055_(pos).m_60795_()) continue;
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
        }
        return nearest == null ? null : Vec3.m_82512_(nearest);
    }

}
