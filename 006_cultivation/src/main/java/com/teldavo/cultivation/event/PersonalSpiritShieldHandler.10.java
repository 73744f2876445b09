/*
 * Holds per-shield state for personal spirit shields in static concurrent maps keyed by dimension
 * and entity id, and answers which comes first along a projectile's segment: a barrier contact, an
 * entity hit or solid terrain. The ordering checks compare positions along the segment, and
 * anything within 1.0E-7 of the barrier is a tie settled by which block was hit. Most remaining
 * methods are test hooks that look up a ShieldState and return an empty set, zero, null or false
 * when none exists. The hooks that change state set the game test owner lease and owner reference
 * before they drive staging, repair or a barrier refresh. Pending cleanup and ready chunk work are
 * tracked separately per dimension.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Mutable state for each shield, one entry per ShieldKey; every test hook starts from a lookup
     * here.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Ripple bookkeeping per shield. A gate only counts for the tick stored in it (see
     * currentRippleGateForTest), and resetRippleGateForTest removes it outright.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Released barrier positions still waiting for world cleanup, grouped under a key built by
     * pendingCleanupKey from the dimension and a position; releaseBarrierAsUnloadedForGameTest
     * adds entries.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    /**
     * Per dimension, chunks with queued work, stored as packed longs of the block x and z shifted
     * right by 4; for example block x 37, z -5 falls in chunk 2, -1.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Contact of a segment with a personal shield. fraction places the hit along the probing
     * segment and is compared against terrain hits in hardTerrainPrecedesContact.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction,
                                     boolean terrainBacked) {
        /**
         * Short form with no shell cell and terrainBacked false, so the tie check in
         * hardTerrainPrecedesContact has no cell to exempt.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * Result of probeActiveBucketHardCapForGameTest. firstRejectedAttempt counts from one and
     * stays -1 when every attempt was admitted.
     */
    public record PhysicalBarrierBucketAdmissionProbe(int attemptedBuckets, int acceptedBuckets, int activeBuckets,
                                                      int maxObservedBuckets, int firstRejectedAttempt) {}
    /**
     * Probe counts for two reservations in tick 17 and one in tick 18.
     */
    public record DharmaRepairBudgetProbe(int firstSameTick, int secondSameTick, int nextTick) {}
    public record PhysicalBarrierContactProbe(BlockPos shellBlockPos, Vec3 hitPos, double fraction) {}

    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
                                      Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
                                      Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks,
                                      Set<BlockPos> releasedBlocks) {
        /**
         * The compact constructor reassigns each parameter to the result of immutableBlockSet, so
         * the record stores those results rather than the sets the caller passed in.
         */
        public BarrierUpdateResult {
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
        }
    }
    /**
     * The same entity gets separate state in each dimension because the dimension is part of the
     * key.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * Internal contact result. It becomes a PhysicalBarrierContactProbe with terrainBacked
     * dropped.
     */
    private record PhysicalBlockContact(BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
    }

    /**
     * tick starts at Long.MIN_VALUE, so a new gate does not match the current tick and reads as
     * absent until a tick is stored.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Any null argument gives false, so terrain is treated as not preceding the barrier. No known
     * terminal hit is passed on.
     */
    public static boolean hardTerrainPrecedesProjectileBarrier(ServerLevel level, Entity projectile, Vec3 start,
                                                               Vec3 end, SectProtectionDomeHandler.BarrierHit barrier) {
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        return hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, null);
    }

    /**
     * The entity terminal check runs first and short-circuits. Terrain is checked only when it
     * fails, with the terminal hit passed along so a closer terminal block can stand in for the
     * traced one.
     */
    public static boolean terminalContactPrecedesProjectileBarrier(ServerLevel level, Entity projectile, Vec3 start,
                                                                   Vec3 end, SectProtectionDomeHandler.BarrierHit barrier,
                                                                   HitResult terminalHit) {
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        return entityTerminalPrecedesBarrier(start, end, barrier, terminalHit)
                || hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, terminalHit);
    }

    private static boolean hardTerrainPrecedesBarrierContact(ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
                                                             SectProtectionDomeHandler.BarrierHit barrier,
                                                             HitResult knownTerminalHit) {
        // A null barrier gives true here. The public entry points screen out nulls themselves and
        // return false, so they never reach this branch.
        if (barrier == null) {
            return true;
        }
        // Only the presence of a personal hit chooses personal-shield tie rules. A dome hit
        // without one falls back to sect barrier rules.
        PersonalBarrierHit personal = barrier.personalShieldHit();
        return hardTerrainPrecedesContact(level, projectile, start, end, barrier.fraction(),
                personal == null ? null : personal.shellBlockPos(), personal != null, knownTerminalHit);
    }

    private static boolean hardTerrainPrecedesContact(ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
                                                      double barrierFraction, BlockPos authoritativePersonalCell,
                                                      boolean personalShield, HitResult knownTerminalHit) {
        // Trace colliders only, ignoring fluids, with the projectile as the clip context entity.
        HitResult solid = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile));
        // A known terminal block hit wins when it lies closer along the segment than the clip result.
        if (knownTerminalHit instanceof BlockHitResult terminalBlock
                && (solid.m_6662_() != HitResult.Type.BLOCK
                || segmentFraction(start, end, knownTerminalHit.m_82450_())
                < segmentFraction(start, end, solid.m_82450_()))) {
            solid = terminalBlock;
        }
        // Nothing solid on the segment means terrain cannot come first.
        if (solid.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockHitResult blockHit = (BlockHitResult) solid;
        BlockState state = level.m_8055_(blockHit.m_82425_());
        // For a dome, hitting the sect barrier block itself is the barrier contact, not terrain in
        // front of it.
        if (!personalShield && state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
            return false;
        }
        // Example: if the solid hit sits at 0.3 and the barrier at 0.5, then 0.3 < 0.5 - 1.0E-7,
        // so terrain comes first and the result is true.
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        if (solidFraction < barrierFraction - 1.0E-7D) {
            return true;
        }
        // Terrain clearly beyond the barrier lets the barrier win.
        if (solidFraction > barrierFraction + 1.0E-7D) {
            return false;
        }
        // Tie case. The cell the personal hit already names is the barrier itself, so it never
        // counts as terrain.
        if (personalShield) {
            if (authoritativePersonalCell != null && authoritativePersonalCell.equals(blockHit.m_82425_())) {
                return false;
            }
            // At a tie, any other block counts as terrain unless it is itself a physical personal
            // barrier.
            return !isPhysicalPersonalShieldBarrier(state);
        }
        return !state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
    }


    /**
     * Gives a new LinkedHashSet copy of the placed blocks in their stored order. It is empty when
     * the flag read from the entity's level is set or no state exists.
     */
    public static Set<BlockPos> activeBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return Set.of();
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Set.of() : new LinkedHashSet<>(state.placedBarrierBlocks);
    }

    /**
     * Computes the shape fresh from the entity, independent of any stored ShieldState.
     */
    public static Set<BlockPos> ordinaryBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null) {
            return Set.of();
        }
        return Set.copyOf(computePersonalBarrierBlocks(entity));
    }

    public static int lastPhysicalBarrierQueryProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastPhysicalBarrierQueryProbeCount;
    }

    /**
     * Wraps start and end in a PredictedSweep and tests a single shell cell, passing 0.0D as the
     * last argument. It returns null on any null input or when there is no contact.
     */
    public static PhysicalBarrierContactProbe physicalBarrierContactForGameTest(Entity projectile, Vec3 start,
                                                                                Vec3 end, BlockPos shellBlockPos) {
        if (projectile == null || start == null || end == null || shellBlockPos == null) {
            return null;
        }
        PhysicalBlockContact contact = physicalBarrierBlockContact(projectile,
                new ProjectileCountermeasureRules.PredictedSweep(start, end), shellBlockPos, 0.0D);
        return contact == null ? null
                : new PhysicalBarrierContactProbe(contact.shellBlockPos(), contact.hitPos(), contact.fraction());
    }

    public static int physicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.activeBarrierQueryBuckets.size();
    }

    public static int maxObservedPhysicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.maxObservedPhysicalBarrierBucketCount;
    }

    /**
     * Negative counts are rejected before any positions are built. Otherwise that many positions,
     * 4 blocks apart, go to the destination budget check.
     */
    public static boolean dharmaDestinationBucketBudgetAcceptsForGameTest(int distinctBucketCount) {
        if (distinctBucketCount < 0) {
            return false;
        }
        return dharmaDestinationFitsBucketBudget(
                distinctPhysicalBarrierBucketPositionsForGameTest(distinctBucketCount));
    }

    /**
     * Uses a new ShieldState, so live shields are untouched. Even indices go through placed-block
     * admission and odd ones through terrain contact admission. Example: with 5 attempts, indices
     * 0, 2 and 4 are placed; if index 3 is the first refused, firstRejectedAttempt is 4.
     */
    public static PhysicalBarrierBucketAdmissionProbe probeActiveBucketHardCapForGameTest(int distinctBucketAttempts) {
        // Negative input clamps to zero, which gives zero counts and -1.
        int attempts = Math.max(0, distinctBucketAttempts);
        ShieldState isolated = new ShieldState();
        int accepted = 0;
        int firstRejectedAttempt = -1;
        for (int index = 0; index < attempts; index++) {
            BlockPos pos = distinctPhysicalBarrierBucketPositionForGameTest(index);
            boolean admitted = (index & 1) == 0
                    ? addPlacedBarrierBlock(isolated, pos)
                    : addDharmaTerrainContactBlock(isolated, pos);
            if (admitted) {
                accepted++;
            } else if (firstRejectedAttempt < 0) {
                firstRejectedAttempt = index + 1;
            }
        }
        return new PhysicalBarrierBucketAdmissionProbe(attempts, accepted,
                isolated.activeBarrierQueryBuckets.size(),
                isolated.maxObservedPhysicalBarrierBucketCount, firstRejectedAttempt);
    }

    /**
     * On isolated state, makes two reservations in tick 17 (37, then 32) and one in tick 18. This
     * shows what a second request in the same tick receives and what a new tick grants.
     */
    public static DharmaRepairBudgetProbe probeDharmaRepairBudgetForGameTest() {
        ShieldState isolated = new ShieldState();
        int first = reserveDharmaRepairProbes(isolated, 17L, 37);
        int second = reserveDharmaRepairProbes(isolated, 17L, 32);
        int next = reserveDharmaRepairProbes(isolated, 18L, 32);
        return new DharmaRepairBudgetProbe(first, second, next);
    }

    /**
     * Moves the budget tick one before the current game time and zeroes the last probe count, so
     * the stored budget tick no longer matches the current tick.
     */
    public static boolean makeNextDharmaRepairTickDueForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) {
            return false;
        }
        state.dharmaRepairBudgetTick = level.m_46467_() - 1L;
        state.lastDharmaRepairProbeCount = 0;
        return true;
    }

    private static Set<BlockPos> distinctPhysicalBarrierBucketPositionsForGameTest(int count) {
        Set<BlockPos> positions = new LinkedHashSet<>(count);
        for (int index = 0; index < count; index++) {
            positions.add(distinctPhysicalBarrierBucketPositionForGameTest(index));
        }
        return positions;
    }

    /**
     * Index 3 maps to (12, 0, 0); each index steps 4 blocks along x.
     */
    private static BlockPos distinctPhysicalBarrierBucketPositionForGameTest(int index) {
        return new BlockPos(index << 2, 0, 0);
    }

    /**
     * Leases the owner, seeds the committed set, rolls back old staging, then claims every
     * destination. It keeps going after a failed claim but returns false if any claim failed.
     */
    public static boolean replaceDeferredDharmaStagingForGameTest(LivingEntity owner,
                                                                 Set<BlockPos> destinationClaims) {
        if (owner == null || destinationClaims == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null) {
            return false;
        }
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        // Seeds the committed set from placed blocks only when it is empty, so later calls keep
        // the first committed snapshot.
        if (state.dharmaCommittedBarrierBlocks.isEmpty()) {
            state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
        }
        // Rolls back before claiming, so staging from an earlier call does not build up.
        rollbackDharmaStaging(level, ownerKey, state);
        boolean complete = true;
        for (BlockPos pos : destinationClaims) {
            if (!claimPersonalBarrierBlock(level, ownerKey, state, pos, true)) {
                complete = false;
            } else if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                state.dharmaStagingBarrierBlocks.add(pos.m_7949_());
            }
        }
        return complete;
    }

    /**
     * Set.copyOf gives an unmodifiable snapshot, and it throws if the stored set holds null.
     */
    public static Set<BlockPos> dharmaCommittedBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedBarrierBlocks);
    }

    public static Set<BlockPos> dharmaStagingBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingBarrierBlocks);
    }

    public static Set<BlockPos> dharmaTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaCommittedTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaStagingTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingTerrainContactBlocks);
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
     * Clears the budget tick to Long.MIN_VALUE and the used-probe count to zero, so the next
     * reservation starts with a fresh count.
     */
    public static boolean advanceDharmaRepairBudgetForGameTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null) {
            return false;
        }
        state.dharmaRepairBudgetTick = Long.MIN_VALUE;
        state.dharmaRepairProbesUsedThisTick = 0;
        return true;
    }

    /**
     * Requires built geometry and a position that is among the desired blocks. Queue and
     * membership set are cleared together so they stay in step, then only pos is queued.
     */
    public static boolean isolateDharmaRepairForGameTest(LivingEntity entity, BlockPos pos) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null || pos == null || state.dharmaBarrierGeometry == null
                || !state.dharmaDesiredBarrierBlocks.contains(pos)) {
            return false;
        }
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        queueDharmaRepair(state, pos, false);
        return true;
    }

    public static boolean dharmaBarrierRepairQueuedForTest(LivingEntity entity, BlockPos pos) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null && pos != null && state.dharmaBarrierRepairQueued.contains(pos);
    }

    /**
     * Long.MIN_VALUE is the smallest possible tick value for the next refresh.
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
        if (entity != null) {
            PERSONAL_RIPPLE_GATES.remove(key(entity));
        }
    }

    /**
     * Returns the gate only when its tick equals the level's current m_46467_ value. An older gate
     * reads as absent, so the ripple hooks report 0 or null after that tick.
     */
    private static RippleGate currentRippleGateForTest(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        RippleGate gate = PERSONAL_RIPPLE_GATES.get(key(entity));
        return gate == null || gate.tick != entity.m_9236_().m_46467_() ? null : gate;
    }

    /**
     * excludedOwnerId lets the search skip one owner's shield.
     */
    public static UUID barrierOwnerAtForGameTest(ServerLevel level, BlockPos pos, UUID excludedOwnerId) {
        if (level == null || pos == null) {
            return null;
        }
        ShieldLookup lookup = findPersonalShieldAt(level, pos, excludedOwnerId);
        return lookup == null ? null : lookup.key().entityId();
    }

    /**
     * Acts out a release for an unloaded area: removes the block from this shield's placed set,
     * then queues it for cleanup in the owner's dimension. It returns false when removal fails.
     */
    public static boolean releaseBarrierAsUnloadedForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null || !removePlacedBarrierBlock(state, pos)) {
            return false;
        }
        enqueuePendingBarrierCleanup(level.m_46472_(), pos);
        return true;
    }

    /**
     * Counts the positions stored under the cleanup key derived from pos, or 0 when there is no
     * entry.
     */
    public static int pendingBarrierCleanupCountForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(pendingCleanupKey(level.m_46472_(), pos));
        return pending == null ? 0 : pending.size();
    }

    public static boolean readyChunkWorkQueuedForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
        return readyChunks != null && readyChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4,
                pos.m_123343_() >> 4));
    }

    /**
     * Only positions passing m_46749_ and holding a personal barrier block qualify. The result is
     * true when DHARMA_VERIFICATION_VISIBLE reads false afterwards.
     */
    public static boolean normalizeLegacyBarrierVisibilityForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46749_(pos)
                || !level.m_8055_(pos).m_60713_(
                ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return false;
        }
        ensureBarrierVerificationVisibility(level, pos, false);
        return !level.m_8055_(pos).m_61143_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE);
    }

    /**
     * Processes the whole chunk containing pos and returns that call's count.
     */
    public static int processPendingBarrierCleanupForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        return processPendingBarrierCleanup(level, new ChunkPos(pos));
    }

    /**
     * Null inputs or an attack that is not blockable never try a save. After a save, a value from
     * m_21223_ below 1.0 is raised to 1.0 through m_21153_.
     */
    public static boolean tryLethalSaveFromDeath(LivingEntity target, DamageSource source) {
        boolean saved = target != null && source != null && isBlockableAttack(target, source)
                && tryLethalSave(target, source);
        if (saved && target.m_21223_() < 1.0F) {
            target.m_21153_(1.0F);
        }
        return saved;
    }

    public static int barrierBlockUpdateFlagsForTest() {
        // Notify clients (2) and skip neighbour shape updates (16).
        return 18;
    }

    /**
     * Throws instead of returning false. It creates state when missing and ignores whether
     * addPlacedBarrierBlock admitted the position, so the owner and armed leases are set either
     * way.
     */
    public static void claimBarrierBlockForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null || !(owner.m_9236_() instanceof ServerLevel level)
                || !isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            throw new IllegalArgumentException("GameTest barrier claim requires a live owner and physical barrier");
        }
        ShieldState state = SHIELDS.computeIfAbsent(key(owner), ignored -> new ShieldState());
        addPlacedBarrierBlock(state, pos);
        state.gameTestOwnerLease = true;
        state.gameTestBarrierArmedLease = true;
        state.gameTestOwnerReference = owner;
    }

    public static BarrierUpdateResult lastBarrierUpdateForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return null;
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierUpdate;
    }

    /**
     * Sets the owner lease and reference, then runs the full barrier and living-collision update.
     * It returns null when the shield has no state.
     */
    public static BarrierUpdateResult refreshBarrierForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null) {
            return null;
        }
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = entity;
        return updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, entity, state);
    }
}
