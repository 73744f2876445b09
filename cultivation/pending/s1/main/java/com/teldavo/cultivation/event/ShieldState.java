package com.teldavo.cultivation.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The live state of one personal spirit shield, kept by {@link PersonalSpiritShieldHandler} per
 * dimension and owner: the shield's value and facing, upkeep and sync bookkeeping, the physical
 * barrier blocks it has placed (by spatial bucket and chunk), and the Dharma-body barrier it is
 * building (desired, staging and committed blocks, terrain contacts, repair queue, deferred
 * blocks of unloaded chunks, and the scheduler's moving work).
 *
 * <p>The handler's older copies held this as a private nested class; the newest handler uses it
 * as a class of its package, with the same fields, plus the audit cursor and signature it uses
 * to re-check an ordinary shield's placed blocks.
 */
final class ShieldState {
    double shieldValue;
    /** Same +Z default that safeNormal uses as its last resort. */
    Vec3 normal = new Vec3(0.0, 0.0, 1.0);
    long lastUpkeepTick;
    long lastTouchedTick;
    /** -1 means the owner was never observed; cleanup treats that as stale. */
    long lastOwnerObservedTick = -1L;
    /** Long.MIN_VALUE marks "never synced", which triggers the first-sync path. */
    long lastStatusSyncTick = Long.MIN_VALUE;
    double lastSyncedShieldValue = -1.0;
    double lastSyncedShieldMaximum = -1.0;
    long barrierRevision;
    PersonalSpiritShieldHandler.BarrierUpdateResult lastBarrierUpdate;
    boolean gameTestOwnerLease;
    boolean gameTestBarrierArmedLease;
    LivingEntity gameTestOwnerReference;
    DharmaBodyProtectionGeometry.GeometryKey dharmaGeometryKey;
    DharmaBodyProtectionGeometry.GeometryKey dharmaRejectedGeometryKey;
    DharmaBodyProtectionGeometry dharmaBarrierGeometry;
    long nextDharmaIntruderSweepTick = Long.MIN_VALUE;
    final Map<UUID, Long> dharmaLivingEgressUntil = new HashMap<>();
    Set<BlockPos> dharmaDesiredBarrierBlocks = Set.of();
    boolean dharmaBarrierNeedsRetry;
    long nextDharmaBarrierRetryTick = Long.MIN_VALUE;
    long nextDharmaMovementRefreshTick = Long.MIN_VALUE;
    long dharmaBarrierDesiredVisitCount;
    final ArrayDeque<BlockPos> dharmaBarrierRepairQueue = new ArrayDeque<>();
    final Set<BlockPos> dharmaBarrierRepairQueued = new LinkedHashSet<>();
    final Map<Long, Set<BlockPos>> dharmaDeferredBarrierBlocksByChunk = new HashMap<>();
    final Set<BlockPos> dharmaDeferredTransactionBlocks = new LinkedHashSet<>();
    /** The scheduler's pending moving-barrier work for this shield, or null. */
    Object dharmaMovingWork;
    Vec3 lastBarrierContact;
    int lastPhysicalBarrierQueryProbeCount;
    int lastDharmaRepairProbeCount;
    long dharmaRepairBudgetTick = Long.MIN_VALUE;
    int dharmaRepairProbesUsedThisTick;
    int maxObservedPhysicalBarrierBucketCount;
    final Set<BlockPos> dharmaCommittedBarrierBlocks = new LinkedHashSet<>();
    final Set<BlockPos> dharmaStagingBarrierBlocks = new LinkedHashSet<>();
    final Set<BlockPos> dharmaTerrainContactBlocks = new LinkedHashSet<>();
    final Set<BlockPos> dharmaCommittedTerrainContactBlocks = new LinkedHashSet<>();
    final Set<BlockPos> dharmaStagingTerrainContactBlocks = new LinkedHashSet<>();
    final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByBucket = new HashMap<>();
    final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByChunk = new HashMap<>();
    final Set<BlockPos> placedBarrierBlocks = new LinkedHashSet<>();
    final Map<Long, Set<BlockPos>> placedBarrierBlocksByBucket = new HashMap<>();
    final Map<Long, Set<BlockPos>> placedBarrierBlocksByChunk = new HashMap<>();
    final Set<Long> activeBarrierQueryBuckets = new LinkedHashSet<>();
    final List<PersonalSpiritShieldHandler.BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    /** Whether the ordinary barrier must be rebuilt even if its signature is unchanged. */
    boolean personalBarrierDirty;
    /** The geometry the ordinary barrier was last built for, or null. */
    Object personalBarrierSignature;
    /** The placed blocks in audit order, and where the next audit resumes. */
    final List<BlockPos> personalBarrierAuditOrder = new ArrayList<>();
    int personalBarrierAuditCursor;
}
