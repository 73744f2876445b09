package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect shell maintenance. Templates are looked up by name as written, without a
 * class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177042_ = 200
    )
    public static void sectShellMaintenanceIsBudgetedDurableAndNonDestructive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        Set<Long> stagedMetadata = new LinkedHashSet<>();
        // 4097 is one more than the 4096 rows ingested per tick. Exactly one row is left as an
        // ingestion tail, which must then survive the save/load round trip.
        for (int i = 0; i < 4097; i++) {
            // An x of 1,000,000 and up puts every position far from the test structure. Ingestion
            // must stage them without loading their chunks, so the tick applies 0 positions.
            stagedMetadata.add(new BlockPos(1_000_000 + i, 64, 1_000_000).m_121878_());
        }
        helper.m_246336_(
                live.enqueueRemovalBatch(stagedMetadata, new LinkedHashMap<>()) == 4097,
                "Teardown should transfer one large metadata batch without per-position ingestion"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 0
                        && live.ingestionCountForGameTest() == 1
                        && live.pendingCountForGameTest() == 4097,
                "One tick must ingest exactly 4096 metadata rows and never load remote chunks"
        );
        FormationShellMaintenanceSavedData stagedRestart =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(
                stagedRestart.ingestionCountForGameTest() == 1 && stagedRestart.pendingCountForGameTest() == 4097,
                "The bounded-ingestion tail and chunk buckets must both survive restart"
        );
        // The reloaded copy ingests the single tail row. The tail count must fall to 0 while all
        // 4097 rows stay pending, because their chunks remain unloaded.
        helper.m_246336_(
                stagedRestart.tickForGameTest(level) == 0
                        && stagedRestart.ingestionCountForGameTest() == 0
                        && stagedRestart.pendingCountForGameTest() == 4097,
                "The final ingestion row must leave no permanent tail without loading its remote chunk"
        );
        // The reloaded copy is a separate object, so both copies are cleared to keep any rows from
        // leaking into later phases.
        stagedRestart.clearForGameTest();
        live.clearForGameTest();

        BlockPos legacyPrecedencePos = helper.m_177449_(new BlockPos(15, 3, 15));
        BlockPos syntheticSourceCore = helper.m_177449_(new BlockPos(14, 3, 15));
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // There are three writes to one target: ordinary (f_50081_), legacy restore (f_50069_),
        // then ordinary again with a newer UUID (f_50174_). The legacy payload must win despite
        // arriving in the middle.
        live.enqueueRemoval(
                syntheticSourceCore,
                java.util.UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_())
        );
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50069_.m_49966_()));
        live.enqueueRemoval(
                syntheticSourceCore,
                java.util.UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50174_.m_49966_())
        );
        // The && chain runs in order. The saved mode is read before the tick consumes the row, and
        // mode 1 is what this test expects for the legacy-restore row. The block must end as the
        // legacy f_50069_, not the newer ordinary f_50174_.
        helper.m_246336_(
            maintenanceModeFor(live.saveForGameTest(), legacyPrecedencePos.m_121878_()) == 1
                && live.tickForGameTest(level) == 1
                && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50069_),
            "A newer ordinary UUID must never overwrite LEGACY_RESTORE payload precedence"
        );
        live.clearForGameTest();

        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // This ordinary removal has no restore payload, so the barrier is only removed.
        live.enqueueRemoval(List.of(legacyPrecedencePos.m_121878_()), Map.of());
        helper.m_246336_(
                live.tickForGameTest(level) == 1 && level.m_8055_(legacyPrecedencePos).m_60795_(),
                "Ordinary work without a payload should first remove the physical barrier"
        );
        // The legacy payload arrives after the ordinary row already left the cell empty. It must
        // still be applied rather than skipped as finished work.
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_()));
        helper.m_246336_(
                live.tickForGameTest(level) == 1 && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50081_),
                "A late authoritative legacy payload must restore a target already cleared to AIR"
        );
        live.clearForGameTest();
        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);

        // Two source cores share one target; once one of them turns stale, the
        // mixed row must compact without replaying its old payload.
        BlockPos replayCoreAPos = helper.m_177449_(new BlockPos(10, 3, 12));
        BlockPos replayCoreBPos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos replayTarget = helper.m_177449_(new BlockPos(14, 3, 12));
        placeSupported(level, replayCoreAPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, replayCoreBPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        BlockEntity replayBlockEntityA = level.m_7702_(replayCoreAPos);
        BlockEntity replayBlockEntityB = level.m_7702_(replayCoreBPos);
        helper.m_246336_(
                replayBlockEntityA instanceof FormationCorePlateBlockEntity
                        && replayBlockEntityB instanceof FormationCorePlateBlockEntity,
                "Mixed-generation replay fixture requires two source cores"
        );
        FormationCorePlateBlockEntity replayCoreA = (FormationCorePlateBlockEntity) replayBlockEntityA;
        FormationCorePlateBlockEntity replayCoreB = (FormationCorePlateBlockEntity) replayBlockEntityB;
        UUID replayJobA1 = java.util.UUID.randomUUID();
        UUID replayJobA2 = java.util.UUID.randomUUID();
        UUID replayJobB1 = java.util.UUID.randomUUID();
        replayCoreA.m_142466_(pendingShellJobImage(
                replayCoreA,
                replayJobA1,
                replayTarget,
                Blocks.f_50081_.m_49966_()
        ));
        replayCoreB.m_142466_(pendingShellJobImage(
                replayCoreB,
                replayJobB1,
                replayTarget,
                Blocks.f_50016_.m_49966_()
        ));
        // The handoff moves each core's pending job into the journal. Both jobs name the same
        // target, so one row must record two sources.
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(
                maintenanceSourceCountFor(live.saveForGameTest(), replayTarget.m_121878_()) == 2,
                "Both source cores must finish their real initial handoff before one turns stale"
        );
        // Giving core A a new job id for the same target makes A's journaled A1 row stale while
        // B's row stays current. Draining must drop the mixed row rather than apply either old
        // payload.
        replayCoreA.m_142466_(pendingShellJobImage(
                replayCoreA,
                replayJobA2,
                replayTarget,
                Blocks.f_50081_.m_49966_()
        ));
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                live.pendingCountForGameTest() == 0 && level.m_8055_(replayTarget).m_60795_(),
                "A mixed stale/current row must compact without replaying an old payload"
        );
        // After compaction both cores must republish, so the source count returns to 2. Only then
        // can the drain below restore A2's f_50081_ payload.
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(
                maintenanceSourceCountFor(live.saveForGameTest(), replayTarget.m_121878_()) == 2,
                "Stale-row compaction must rewind every still-owning source producer"
        );
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(replayTarget).m_60713_(Blocks.f_50081_),
                "Rebuilt source rows must recover the exact non-air payload"
        );
        // The checkpoint and reload are what acknowledge the rebuilt rows. Afterwards both cores'
        // pendingShellRemovals arrays must be empty.
        FormationShellMaintenanceSavedData replayConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        replayConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(
                replayConfirmed.pendingCountForGameTest() == 0
                        && replayCoreA.m_187480_().m_128467_("pendingShellRemovals").length == 0
                        && replayCoreB.m_187480_().m_128467_("pendingShellRemovals").length == 0,
                "Checkpointed rebuilt rows must ACK both current source outboxes"
        );
        live.clearForGameTest();

        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);
        // The random job id matches no job that the still-loaded core A owns, so the row must be
        // invalidated. The f_50174_ payload must never be applied, and the target stays empty.
        live.enqueueRemoval(
                replayCoreAPos,
                java.util.UUID.randomUUID(),
                List.of(replayTarget.m_121878_()),
                Map.of(replayTarget.m_121878_(), Blocks.f_50174_.m_49966_())
        );
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                live.pendingCountForGameTest() == 0 && level.m_8055_(replayTarget).m_60795_(),
                "A loaded core that no longer owns a target must invalidate a split-save stale row"
        );
        // Removes both replay cores and resets the target so later phases start without owners at
        // these cells.
        level.m_7471_(replayCoreAPos, false);
        level.m_7471_(replayCoreBPos, false);
        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);

        // 33 sources in distinct unloaded chunks each queue their own wake key;
        // one tick may probe only 32 of them.
        live.clearForGameTest();
        List<BlockPos> staleWakeTargets = new ArrayList<>();
        List<BlockPos> staleWakeSources = new ArrayList<>();
        List<UUID> staleWakeJobs = new ArrayList<>();
        BlockPos wakeProbeOrigin = helper.m_177449_(new BlockPos(0, 28, 0));
        ChunkPos wakeTargetChunk = new ChunkPos(wakeProbeOrigin);
        for (int index = 0; index < 33; index++) {
            // Lays the 33 targets out as 16 per row. Index 31 goes to (15, 28, 1) and index 32 to
            // (0, 28, 2).
            BlockPos target = helper.m_177449_(new BlockPos(index & 0xF, 28, index >> 4));
            level.m_7731_(target, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
            BlockPos source = remoteUnloadedSourceCore(
                    helper,
                    level,
                    wakeTargetChunk,
                    index,
                    target.m_123342_(),
                    "Stale-wake budget fixture requires 33 unloaded source chunks"
            );
            UUID job = UUID.randomUUID();
            staleWakeTargets.add(target);
            staleWakeSources.add(source);
            staleWakeJobs.add(job);
            live.enqueueRemoval(source, job, List.of(target.m_121878_()), Map.of());
        }
        // The first tick handles all 33 rows, and each one sleeps on its own source chunk instead
        // of loading it.
        helper.m_246336_(
                live.tickForGameTest(level) == 33 && live.sourceDeferredCountForGameTest() == 33,
                "Every stale-wake fixture row must first sleep on its distinct source chunk"
        );
        // Each source gets a wake signal. The first 32 then have their own job re-enqueued, which
        // the next check expects to leave their wake keys queued but empty. Only index 32 keeps
        // live deferred work, so it becomes the valid tail of a 33-key queue.
        for (int index = 0; index < staleWakeSources.size(); index++) {
            BlockPos source = staleWakeSources.get(index);
            live.onSourceChunkLoaded(level, new ChunkPos(source));
            if (index < 32) {
                live.enqueueRemoval(source, staleWakeJobs.get(index), List.of(staleWakeTargets.get(index).m_121878_()), Map.of());
            }
        }
        BlockPos validWakeSource = staleWakeSources.get(32);
        level.m_7731_(validWakeSource.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(
                live.queuedSourceWakeCountForGameTest() == 33,
                "Wake queue must retain 32 emptied keys plus one valid tail key"
        );
        // Wake keys are probed in queue order with a budget of 32. The 32 emptied keys use up the
        // whole first tick, so target 32 keeps its barrier until the following tick.
        helper.m_246336_(
                live.tickForGameTest(level) == 32
                        && live.queuedSourceWakeCountForGameTest() == 1
                        && live.sourceDeferredCountForGameTest() == 33
                        && level.m_8055_(staleWakeTargets.get(32)).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "One tick may probe only 32 source wake keys, including already-emptied keys"
        );
        // The second tick probes the valid tail key. It restores target 32 and leaves 32 rows
        // deferred.
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.queuedSourceWakeCountForGameTest() == 0
                        && live.sourceDeferredCountForGameTest() == 32
                        && level.m_8055_(staleWakeTargets.get(32)).m_60795_(),
                "The 33rd valid source wake key must remain for the following tick"
        );
        live.clearForGameTest();
        for (BlockPos target : staleWakeTargets) {
            level.m_7731_(target, Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7471_(validWakeSource.m_7495_(), false);

        // Exactly 257 targets in two 16x16 layers: 256 defer on the first tick
        // against the absent source and one on the next.
        List<Long> delayedAckTargets = new ArrayList<>();
        // Two 16x16 layers could hold 512 cells, but the guards stop at 257. The first layer gives
        // 256 cells, and the second gives only (0, 25, 0).
        for (int layer = 0; layer < 2 && delayedAckTargets.size() < 257; layer++) {
            for (int x = 0; x < 16 && delayedAckTargets.size() < 257; x++) {
                for (int z = 0; z < 16 && delayedAckTargets.size() < 257; z++) {
                    BlockPos target = helper.m_177449_(new BlockPos(x, 24 + layer, z));
                    level.m_7731_(target, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    delayedAckTargets.add(target.m_121878_());
                }
            }
        }
        helper.m_246336_(
                delayedAckTargets.size() == 257,
                "Source-wake budget fixture requires exactly 257 target positions"
        );
        BlockPos delayedAckTarget = BlockPos.m_122022_(delayedAckTargets.get(0));
        ChunkPos targetChunk = new ChunkPos(delayedAckTarget);
        // Index 64 keeps this source chunk apart from those used by indexes 0 to 32 in the
        // previous phase.
        BlockPos delayedSourceCorePos = remoteUnloadedSourceCore(
                helper,
                level,
                targetChunk,
                64,
                delayedAckTarget.m_123342_(),
                "Delayed-source fixture requires one currently unloaded source chunk"
        );
        UUID delayedSourceJob = UUID.randomUUID();
        live.enqueueRemoval(delayedSourceCorePos, delayedSourceJob, delayedAckTargets, Map.of());
        // At most 256 rows defer per tick on an absent source. The 257th waits for the next tick,
        // and no wake signal is queued yet.
        helper.m_246336_(
                live.tickForGameTest(level) == 256 && live.sourceDeferredCountForGameTest() == 256,
                "One maintenance tick must defer at most 256 rows on an absent source chunk"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 257
                        && live.queuedSourceWakeCountForGameTest() == 0,
                "The final absent-source row must defer on the next bounded tick"
        );
        // Placing a block in the source's chunk loads it. The wake signal therefore comes from the
        // chunk-load path, not a direct onSourceChunkLoaded call, and must be a single queued key
        // whatever the row count.
        level.m_7731_(delayedSourceCorePos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(
                live.queuedSourceWakeCountForGameTest() == 1 && live.sourceDeferredCountForGameTest() == 257,
                "The real ChunkEvent.Load path must only enqueue one O(1) wake signal"
        );
        // The wake restores 256 rows on this tick and 1 on the next, so the applied count goes
        // from 256 to 257.
        helper.m_246336_(
                live.tickForGameTest(level) == 256
                        && live.sourceDeferredCountForGameTest() == 1
                        && live.appliedCountForGameTest() == 256,
                "One tick may wake and restore at most 256 orphaned target rows"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 0
                        && live.appliedCountForGameTest() == 257,
                "The source-wake tail must finish on the following bounded tick"
        );
        for (long packed : delayedAckTargets) {
            helper.m_246336_(
                    level.m_8055_(BlockPos.m_122022_(packed)).m_60795_(),
                    "Every retired-source barrier must be restored without force-loading targets"
            );
        }
        // The live journal is cleared before draining the reloaded copy, so any compaction seen
        // comes only from the checkpointed state.
        FormationShellMaintenanceSavedData retiredSourceConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        live.clearForGameTest();
        retiredSourceConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(
                retiredSourceConfirmed.pendingCountForGameTest() == 0,
                "Retired-source cleanup must compact after its restored target crosses a checkpoint"
        );
        level.m_7471_(delayedSourceCorePos.m_7495_(), false);

        // 513 physical cells require two full 256-cell ticks plus one carry-over.
        List<Long> removalPositions = new ArrayList<>();
        // 513 is 2 × 256 + 1. Each y layer holds 64 cells, so y 4 to 11 give 512 and y 12 gives
        // the single carry-over cell.
        for (int y = 4; y <= 12 && removalPositions.size() < 513; y++) {
            for (int x = 0; x < 8 && removalPositions.size() < 513; x++) {
                for (int z = 0; z < 8 && removalPositions.size() < 513; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    level.m_7731_(pos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    removalPositions.add(pos.m_121878_());
                }
            }
        }
        helper.m_246336_(removalPositions.size() == 513, "Maintenance fixture must contain exactly 513 physical barrier positions");
        helper.m_246336_(live.enqueueRemoval(removalPositions, Map.of()) == 513, "Every fresh removal position should enter the durable journal");
        // Applied rows stay pending until they have crossed a save, so the first tick leaves all
        // 513 pending with 256 applied.
        helper.m_246336_(
                live.tickForGameTest(level) == 256
                        && live.pendingCountForGameTest() == 513
                        && live.appliedCountForGameTest() == 256,
                "One production-shaped tick must apply exactly 256 positions without compacting rows that have not crossed a disk boundary"
        );
        FormationShellMaintenanceSavedData restarted =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(
                restarted.pendingCountForGameTest() == 513 && restarted.appliedCountForGameTest() == 256,
                "Both disk-applied rows and the unprocessed tail must survive restart"
        );
        live.clearForGameTest();

        // A player block placed over a still-pending barrier row must survive replay.
        BlockPos playerReplacement = restarted.firstPendingPositionForGameTest();
        helper.m_246336_(
                removalPositions.contains(playerReplacement.m_121878_())
                        && level.m_8055_(playerReplacement).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The nondestructive replacement fixture must select a genuinely pending barrier row"
        );
        // A different block is placed over a pending barrier row before it is re-enqueued. Replay
        // must leave that block untouched.
        level.m_7731_(playerReplacement, Blocks.f_50074_.m_49966_(), 2);
        restarted.enqueueRemoval(List.of(playerReplacement.m_121878_()), Map.of());
        restarted.drainLoadedForGameTest(level);
        // The 256 rows applied before the reload compact, leaving 513 − 256 = 257. This process's
        // 257 applications stay pending until the next checkpoint.
        helper.m_246336_(
                restarted.pendingCountForGameTest() == 257 && restarted.appliedCountForGameTest() == 257,
                "Disk-applied rows should compact while this-process applications remain durable"
        );
        helper.m_246336_(
                level.m_8055_(playerReplacement).m_60713_(Blocks.f_50074_),
                "Replay must never overwrite a non-barrier block placed after the job was staged"
        );

        // A second reload moves this process's applied rows across a disk boundary, so they can
        // now compact to zero.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(restarted.pendingCountForGameTest() == 0, "A second disk reconstruction should validate and compact the applied tail");

        // The same coordinate is removed twice, then covered again by a
        // reactivated dome whose barrier must survive the disk-applied row.
        BlockPos corePos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos reusedShellPos = corePos.m_122025_(radius);
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        Map<Long, BlockState> reusedRestore = Map.of(
                reusedShellPos.m_121878_(),
                Blocks.f_50081_.m_49966_()
        );
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(
                restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "The first removal generation should become APPLIED"
        );
        // The same key is removed again in the same session. The APPLIED row must re-arm and apply
        // once more.
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(
                restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "A same-session removal generation at the same key must re-arm APPLIED work"
        );
        // After this reload the row is disk-APPLIED. The dome activated below then recreates a
        // barrier at the same cell.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(
                core.configureGeneratedSectArray("Durable Shell Maintenance Test", Map.of(protectionFlagPos, radius), radius),
                "Maintenance fixture dome should activate"
        );
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Reactivated dome should legally recreate the checkpointed shell position"
        );
        // Draining a disk-APPLIED row over an active dome barrier must keep the barrier. The row's
        // f_50081_ payload must move into the core's savedShellStates instead.
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Disk APPLIED removal must adopt/retain a new active dome barrier, not erase it"
        );
        helper.m_246336_(
                containsShellState(
                        core.m_187480_().m_128437_("savedShellStates", 10),
                        reusedShellPos
                ),
                "An already-owned active barrier must adopt the journal's non-air restore payload"
        );
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);

        // Legacy restore of a barrier cell still owned by the loaded core: the
        // core keeps ownership until the APPLIED row has crossed a checkpoint.
        BlockPos legacyRestorePos = corePos.m_122030_(radius);
        helper.m_246336_(level.m_8055_(legacyRestorePos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Legacy restore fixture requires a real owned barrier cell");
        restarted.enqueueLegacyRestore(
                corePos,
                Map.of(legacyRestorePos.m_121878_(), Blocks.f_49990_.m_49966_())
        );
        // The legacy restore costs one budgeted position. The core still lists the cell in
        // placedBarriers until the APPLIED row has been saved and reloaded.
        helper.m_246336_(restarted.tickForGameTest(level) == 1,
                "A loaded legacy restore should consume one budgeted journal position");
        helper.m_246336_(level.m_8055_(legacyRestorePos).m_60713_(Blocks.f_49990_),
                "Legacy restoration should restore the original visual block");
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"), legacyRestorePos.m_121878_()),
                "The source core must retain ownership until APPLIED is durable");
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(!containsPacked(core.m_187480_().m_128467_("placedBarriers"), legacyRestorePos.m_121878_()),
                "Disk-loaded APPLIED validation must release source ownership");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(legacyRestorePos.m_121878_()),
                "Restored water must use local event-layer shell collision");

        // Deactivation hands the core's shell work to the journal from get(level), not to the
        // reloaded copy, so that is the one drained here.
        core.deactivate();
        core.serverTick();
        FormationShellMaintenanceSavedData registered = FormationShellMaintenanceSavedData.get(level);
        registered.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Later deactivation must restore the payload adopted from disk APPLIED work"
        );
        // Only after this checkpoint must the core's outbox be empty: no removals, no removal
        // states and no job key.
        FormationShellMaintenanceSavedData acknowledged =
                FormationShellMaintenanceSavedData.loadForGameTest(registered.saveForGameTest());
        acknowledged.drainLoadedForGameTest(level);
        CompoundTag acknowledgedMaintenanceCore = core.m_187480_();
        helper.m_246336_(
                acknowledged.pendingCountForGameTest() == 0
                        && acknowledgedMaintenanceCore.m_128467_("pendingShellRemovals").length == 0
                        && acknowledgedMaintenanceCore.m_128437_(
                                "pendingShellRemovalStates",
                                10
                        ).isEmpty()
                        && !acknowledgedMaintenanceCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Checkpointed ordinary validation must preserve TORCH and ACK the source outbox"
        );

        // Resets every cell this phase changed so later tests on the same structure start empty.
        registered.clearForGameTest();
        level.m_7731_(playerReplacement, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyRestorePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(reusedShellPos, Blocks.f_50016_.m_49966_(), 2);

        helper.m_177412_();
    }

}
