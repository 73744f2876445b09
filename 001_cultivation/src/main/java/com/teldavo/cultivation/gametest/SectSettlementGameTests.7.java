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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Drives the real activation/deactivation paths through a bounded, generation-fenced journal.
     * The restart-proof fixture owns 513 barrier positions and checks the 256-position tick budget.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectShellMaintenanceIsBudgetedDurableAndNonDestructive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        // The saved data is fetched per level and outlives a single test, so the journal is
        // emptied first to make the absolute counts below hold.
        live.clearForGameTest();
        Set<Long> largeOrdinaryBatch = new LinkedHashSet<>();
        // 4097 is one more than the 4096-row ingestion budget, which leaves exactly one row for
        // the second tick.
        for (int i = 0; i < 4097; i++) {
            // The positions sit about a million blocks from the structure, so their chunks are not
            // loaded. A tick that returned nonzero here would mean a remote target was applied.
            largeOrdinaryBatch.add(new BlockPos(1_000_000 + i, 64, 1_000_000).m_121878_());
        }
        helper.m_246336_(live.enqueueRemovalBatch(largeOrdinaryBatch, new LinkedHashMap<>()) == 4097,
                "Teardown should transfer one large metadata batch without per-position ingestion");
        // The first tick ingests 4096 rows and applies none. One ingestion row stays queued, while
        // all 4097 rows are already counted as pending.
        helper.m_246336_(live.tickForGameTest(level) == 0
                && live.ingestionCountForGameTest() == 1
                && live.pendingCountForGameTest() == 4097,
                "One tick must ingest exactly 4096 metadata rows and never load remote chunks");
        // Saving and reloading between the two ingestion ticks checks that the one-row tail is
        // written to disk rather than held only in memory.
        FormationShellMaintenanceSavedData stagedRestart =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(stagedRestart.ingestionCountForGameTest() == 1
                        && stagedRestart.pendingCountForGameTest() == 4097,
                "The bounded-ingestion tail and chunk buckets must both survive restart");
        helper.m_246336_(stagedRestart.tickForGameTest(level) == 0
                        && stagedRestart.ingestionCountForGameTest() == 0
                        && stagedRestart.pendingCountForGameTest() == 4097,
                "The final ingestion row must leave no permanent tail without loading its remote chunk");
        stagedRestart.clearForGameTest();
        live.clearForGameTest();
        BlockPos legacyPrecedencePos = helper.m_177449_(new BlockPos(15, 3, 15));
        // No core block is placed here; the position only serves as the source key for the
        // ordinary removals.
        BlockPos syntheticSourceCore = helper.m_177449_(new BlockPos(14, 3, 15));
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // The sequence is ordinary removal, then legacy restore, then a newer ordinary removal
        // with a different payload. The row must still be in mode 1 afterwards, and the tick must
        // place the legacy payload.
        live.enqueueRemoval(syntheticSourceCore, UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_()));
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50069_.m_49966_()));
        live.enqueueRemoval(syntheticSourceCore, UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50174_.m_49966_()));
        helper.m_246336_(maintenanceModeFor(live.saveForGameTest(), legacyPrecedencePos.m_121878_()) == 1
                        && live.tickForGameTest(level) == 1
                        && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50069_),
                "A newer ordinary UUID must never overwrite LEGACY_RESTORE payload precedence");
        live.clearForGameTest();
        // Resetting the target before placing the barrier again gives a fresh physical barrier
        // with no payload attached.
        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        live.enqueueRemoval(List.of(legacyPrecedencePos.m_121878_()), Map.of());
        helper.m_246336_(live.tickForGameTest(level) == 1
                        && level.m_8055_(legacyPrecedencePos).m_60795_(),
                "Ordinary work without a payload should first remove the physical barrier");
        // The legacy payload arrives only after the ordinary row already cleared the target. It
        // must still be applied, even though the cell no longer holds a barrier.
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_()));
        helper.m_246336_(live.tickForGameTest(level) == 1
                        && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50081_),
                "A late authoritative legacy payload must restore a target already cleared to AIR");
        live.clearForGameTest();
        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);
        BlockPos replayCoreAPos = helper.m_177449_(new BlockPos(10, 3, 12));
        BlockPos replayCoreBPos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos replayTarget = helper.m_177449_(new BlockPos(14, 3, 12));
        placeSupported(level, replayCoreAPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, replayCoreBPos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        BlockEntity replayBlockEntityA = level.m_7702_(replayCoreAPos);
        BlockEntity replayBlockEntityB = level.m_7702_(replayCoreBPos);
        helper.m_246336_(replayBlockEntityA instanceof FormationCorePlateBlockEntity
                        && replayBlockEntityB instanceof FormationCorePlateBlockEntity,
                "Mixed-generation replay fixture requires two source cores");
        FormationCorePlateBlockEntity replayCoreA = (FormationCorePlateBlockEntity) replayBlockEntityA;
        FormationCorePlateBlockEntity replayCoreB = (FormationCorePlateBlockEntity) replayBlockEntityB;
        UUID replayJobA1 = UUID.randomUUID();
        UUID replayJobA2 = UUID.randomUUID();
        UUID replayJobB1 = UUID.randomUUID();
        // Both cores claim the same target, each with its own payload, so the journal row ends up
        // with two sources.
        replayCoreA.m_142466_(pendingShellJobImage(replayCoreA, replayJobA1, replayTarget,
                Blocks.f_50081_.m_49966_()));
        replayCoreB.m_142466_(pendingShellJobImage(replayCoreB, replayJobB1, replayTarget,
                Blocks.f_50016_.m_49966_()));
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(maintenanceSourceCountFor(live.saveForGameTest(),
                        replayTarget.m_121878_()) == 2,
                "Both source cores must finish their real initial handoff before one turns stale");
        // Loading a new job image into core A makes job A1 stale while B1 stays current. The drain
        // must then drop the whole mixed row and leave the target as it is rather than replay
        // either payload.
        replayCoreA.m_142466_(pendingShellJobImage(replayCoreA, replayJobA2, replayTarget,
                Blocks.f_50081_.m_49966_()));
        live.drainLoadedForGameTest(level);
        helper.m_246336_(live.pendingCountForGameTest() == 0
                        && level.m_8055_(replayTarget).m_60795_(),
                "A mixed stale/current row must compact without replaying an old payload");
        // Handing off again after compaction rebuilds the row from both cores' current outboxes.
        // This is why the source count is expected to return to 2.
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(maintenanceSourceCountFor(live.saveForGameTest(),
                        replayTarget.m_121878_()) == 2,
                "Stale-row compaction must rewind every still-owning source producer");
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(replayTarget).m_60713_(Blocks.f_50081_),
                "Rebuilt source rows must recover the exact non-air payload");
        // A reload counts as a checkpoint, and only after one may the rebuilt rows acknowledge and
        // empty both cores' pending outboxes.
        FormationShellMaintenanceSavedData replayConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        replayConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(replayConfirmed.pendingCountForGameTest() == 0
                        && replayCoreA.m_187480_().m_128467_("pendingShellRemovals").length == 0
                        && replayCoreB.m_187480_().m_128467_("pendingShellRemovals").length == 0,
                "Checkpointed rebuilt rows must ACK both current source outboxes");
        live.clearForGameTest();
        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);
        // The random job is not one that core A holds, so this row comes from a source that no
        // longer owns the target. It must be dropped without placing its payload.
        live.enqueueRemoval(replayCoreAPos, UUID.randomUUID(),
                List.of(replayTarget.m_121878_()),
                Map.of(replayTarget.m_121878_(), Blocks.f_50174_.m_49966_()));
        live.drainLoadedForGameTest(level);
        helper.m_246336_(live.pendingCountForGameTest() == 0
                        && level.m_8055_(replayTarget).m_60795_(),
                "A loaded core that no longer owns a target must invalidate a split-save stale row");
        level.m_7471_(replayCoreAPos, false);
        level.m_7471_(replayCoreBPos, false);
        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);
        live.clearForGameTest();
        List<BlockPos> staleWakeTargets = new ArrayList<>();
        List<BlockPos> staleWakeSources = new ArrayList<>();
        List<UUID> staleWakeJobs = new ArrayList<>();
        BlockPos wakeProbeOrigin = helper.m_177449_(new BlockPos(0, 28, 0));
        ChunkPos wakeTargetChunk = new ChunkPos(wakeProbeOrigin);
        // index & 15 and index >> 4 lay out x 0..15 over z rows 0..2. For example, index 32 lands
        // at x 0, z 2. Each index also gets a distinct unloaded source chunk.
        for (int index = 0; index < 33; index++) {
            BlockPos target = helper.m_177449_(new BlockPos(index & 15, 28, index >> 4));
            level.m_7731_(target, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
            BlockPos source = remoteUnloadedSourceCore(helper, level, wakeTargetChunk, index,
                    target.m_123342_(),
                    "Stale-wake budget fixture requires 33 unloaded source chunks");
            UUID job = UUID.randomUUID();
            staleWakeTargets.add(target);
            staleWakeSources.add(source);
            staleWakeJobs.add(job);
            live.enqueueRemoval(source, job, List.of(target.m_121878_()), Map.of());
        }
        helper.m_246336_(live.tickForGameTest(level) == 33
                        && live.sourceDeferredCountForGameTest() == 33,
                "Every stale-wake fixture row must first sleep on its distinct source chunk");
        for (int index = 0; index < staleWakeSources.size(); index++) {
            BlockPos source = staleWakeSources.get(index);
            // The load signal is sent before the row is re-enqueued, so the first 32 wake keys are
            // queued and then left empty. Only the last source keeps a deferred row behind its
            // key.
            live.onSourceChunkLoaded(level, new ChunkPos(source));
            if (index < 32) {
                live.enqueueRemoval(source, staleWakeJobs.get(index),
                        List.of(staleWakeTargets.get(index).m_121878_()), Map.of());
            }
        }
        BlockPos validWakeSource = staleWakeSources.get(32);
        // Writing into the last source's chunk loads it, so only that source can be resolved when
        // its wake key is reached.
        level.m_7731_(validWakeSource.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(live.queuedSourceWakeCountForGameTest() == 33,
                "Wake queue must retain 32 emptied keys plus one valid tail key");
        // The 32 emptied keys use the whole 32-key probe budget. The valid key and its barrier
        // therefore wait for the next tick.
        helper.m_246336_(live.tickForGameTest(level) == 32
                        && live.queuedSourceWakeCountForGameTest() == 1
                        && live.sourceDeferredCountForGameTest() == 33
                        && level.m_8055_(staleWakeTargets.get(32))
                                .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "One tick may probe only 32 source wake keys, including already-emptied keys");
        helper.m_246336_(live.tickForGameTest(level) == 1
                        && live.queuedSourceWakeCountForGameTest() == 0
                        && live.sourceDeferredCountForGameTest() == 32
                        && level.m_8055_(staleWakeTargets.get(32)).m_60795_(),
                "The 33rd valid source wake key must remain for the following tick");
        live.clearForGameTest();
        for (BlockPos target : staleWakeTargets) {
            level.m_7731_(target, Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7471_(validWakeSource.m_7495_(), false);
        List<Long> delayedAckTargets = new ArrayList<>();
        // Two layers of 16x16 give room for 512 cells. The size guard stops at 257, which is all
        // 256 cells of the first layer plus one cell of the second.
        for (int layer = 0; layer < 2 && delayedAckTargets.size() < 257; layer++) {
            for (int x = 0; x < 16 && delayedAckTargets.size() < 257; x++) {
                for (int z = 0; z < 16 && delayedAckTargets.size() < 257; z++) {
                    BlockPos target = helper.m_177449_(new BlockPos(x, 24 + layer, z));
                    level.m_7731_(target,
                            ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    delayedAckTargets.add(target.m_121878_());
                }
            }
        }
        helper.m_246336_(delayedAckTargets.size() == 257,
                "Source-wake budget fixture requires exactly 257 target positions");
        BlockPos delayedAckTarget = BlockPos.m_122022_(delayedAckTargets.get(0));
        ChunkPos targetChunk = new ChunkPos(delayedAckTarget);
        BlockPos delayedSourceCorePos = remoteUnloadedSourceCore(helper, level, targetChunk, 64,
                delayedAckTarget.m_123342_(),
                "Delayed-source fixture requires one currently unloaded source chunk");
        UUID delayedSourceJob = UUID.randomUUID();
        // One job with 257 targets and an unloaded source: deferral is capped at 256 rows per
        // tick, so the last row defers a tick later.
        live.enqueueRemoval(delayedSourceCorePos, delayedSourceJob, delayedAckTargets, Map.of());
        helper.m_246336_(live.tickForGameTest(level) == 256
                        && live.sourceDeferredCountForGameTest() == 256,
                "One maintenance tick must defer at most 256 rows on an absent source chunk");
        helper.m_246336_(live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 257
                        && live.queuedSourceWakeCountForGameTest() == 0,
                "The final absent-source row must defer on the next bounded tick");
        // Loading the source chunk must queue one wake entry and move no rows. The deferred count
        // therefore stays at 257 until the next tick.
        level.m_7731_(delayedSourceCorePos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(live.queuedSourceWakeCountForGameTest() == 1
                        && live.sourceDeferredCountForGameTest() == 257,
                "The real ChunkEvent.Load path must only enqueue one O(1) wake signal");
        helper.m_246336_(live.tickForGameTest(level) == 256
                        && live.sourceDeferredCountForGameTest() == 1
                        && live.appliedCountForGameTest() == 256,
                "One tick may wake and restore at most 256 orphaned target rows");
        helper.m_246336_(live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 0
                        && live.appliedCountForGameTest() == 257,
                "The source-wake tail must finish on the following bounded tick");
        for (long packed : delayedAckTargets) {
            helper.m_246336_(level.m_8055_(BlockPos.m_122022_(packed)).m_60795_(),
                    "Every retired-source barrier must be restored without force-loading targets");
        }
        // The reload is taken before the live data is cleared, so the restored rows cross a
        // checkpoint and can then compact to zero.
        FormationShellMaintenanceSavedData retiredSourceConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        live.clearForGameTest();
        retiredSourceConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(retiredSourceConfirmed.pendingCountForGameTest() == 0,
                "Retired-source cleanup must compact after its restored target crosses a checkpoint");
        level.m_7471_(delayedSourceCorePos.m_7495_(), false);

        List<Long> removalPositions = new ArrayList<>();
        // y 4..12 allows nine 8x8 layers (576 cells). Stopping at 513 fills y 4..11 (512 cells)
        // plus one cell at y 12.
        for (int y = 4; y <= 12 && removalPositions.size() < 513; y++) {
            for (int x = 0; x < 8 && removalPositions.size() < 513; x++) {
                for (int z = 0; z < 8 && removalPositions.size() < 513; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    level.m_7731_(pos,
                            ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    removalPositions.add(pos.m_121878_());
                }
            }
        }
        helper.m_246336_(removalPositions.size() == 513,
                "Maintenance fixture must contain exactly 513 physical barrier positions");
        helper.m_246336_(live.enqueueRemoval(removalPositions, Map.of()) == 513,
                "Every fresh removal position should enter the durable journal");
        // 256 of the 513 rows are applied. The pending count stays 513 because rows applied in
        // this process are kept until they have been saved.
        helper.m_246336_(live.tickForGameTest(level) == 256
                        && live.pendingCountForGameTest() == 513
                        && live.appliedCountForGameTest() == 256,
                "One production-shaped tick must apply exactly 256 positions without compacting rows that have not crossed a disk boundary");
        FormationShellMaintenanceSavedData restarted =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(restarted.pendingCountForGameTest() == 513
                        && restarted.appliedCountForGameTest() == 256,
                "Both disk-applied rows and the unprocessed tail must survive restart");
        live.clearForGameTest();
        // The first pending row after reload is one of the 257 rows not yet applied. That position
        // still holds a barrier, so replacing it models a player edit made after staging.
        BlockPos playerReplacement = restarted.firstPendingPositionForGameTest();
        helper.m_246336_(removalPositions.contains(playerReplacement.m_121878_())
                        && level.m_8055_(playerReplacement)
                                .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The nondestructive replacement fixture must select a genuinely pending barrier row");
        level.m_7731_(playerReplacement, Blocks.f_50074_.m_49966_(), 2);
        restarted.enqueueRemoval(List.of(playerReplacement.m_121878_()), Map.of());
        restarted.drainLoadedForGameTest(level);
        // The 256 rows that were applied before the save compact away, leaving 257. All 257 now
        // count as applied, including the replaced cell, which was skipped rather than
        // overwritten.
        helper.m_246336_(restarted.pendingCountForGameTest() == 257
                        && restarted.appliedCountForGameTest() == 257,
                "Disk-applied rows should compact while this-process applications remain durable");
        helper.m_246336_(level.m_8055_(playerReplacement).m_60713_(Blocks.f_50074_),
                "Replay must never overwrite a non-barrier block placed after the job was staged");

        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(restarted.pendingCountForGameTest() == 0,
                "A second disk reconstruction should validate and compact the applied tail");

        BlockPos corePos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        // The position lies at the dome radius from the core, so the dome activated later
        // recreates a barrier there.
        BlockPos reusedShellPos = corePos.m_122025_(radius);
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        Map<Long, BlockState> reusedRestore = Map.of(
                reusedShellPos.m_121878_(), Blocks.f_50081_.m_49966_());
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "The first removal generation should become APPLIED");
        // Placing the barrier again and enqueueing the same key starts a second generation. That
        // row must be applied again even though its earlier row was already APPLIED.
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "A same-session removal generation at the same key must re-arm APPLIED work");

        // Reloading before the dome activates turns the APPLIED row into a disk-loaded one. The
        // drain below must then leave the new active barrier in place and give its payload to the
        // core.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray("Durable Shell Maintenance Test",
                        Map.of(protectionFlagPos, radius), radius),
                "Maintenance fixture dome should activate");
        helper.m_246336_(level.m_8055_(reusedShellPos)
                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Reactivated dome should legally recreate the checkpointed shell position");
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(reusedShellPos)
                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Disk APPLIED removal must adopt/retain a new active dome barrier, not erase it");
        helper.m_246336_(containsShellState(core.m_187480_().m_128437_("savedShellStates", 10),
                        reusedShellPos),
                "An already-owned active barrier must adopt the journal's non-air restore payload");
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);

        BlockPos legacyRestorePos = corePos.m_122030_(radius);
        helper.m_246336_(level.m_8055_(legacyRestorePos)
                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Legacy restore fixture requires a real owned barrier cell");
        // This cell was placed by the active dome, so the core lists it in its placed barriers
        // until the APPLIED state has been saved.
        restarted.enqueueLegacyRestore(corePos,
                Map.of(legacyRestorePos.m_121878_(), Blocks.f_49990_.m_49966_()));
        helper.m_246336_(restarted.tickForGameTest(level) == 1,
                "A loaded legacy restore should consume one budgeted journal position");
        helper.m_246336_(level.m_8055_(legacyRestorePos).m_60713_(Blocks.f_49990_),
                "Legacy restoration should restore the original visual block");
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyRestorePos.m_121878_()),
                "The source core must retain ownership until APPLIED is durable");
        // Only after a reload does validating the APPLIED row remove the cell from the core's
        // placed barriers.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(!containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyRestorePos.m_121878_()),
                "Disk-loaded APPLIED validation must release source ownership");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(legacyRestorePos.m_121878_()),
                "Restored water must use local event-layer shell collision");

        // The tick after deactivation hands the core's removals to the level's journal. The drain
        // then restores the payload the core adopted from the disk APPLIED row.
        core.deactivate();
        core.serverTick();
        FormationShellMaintenanceSavedData registered = FormationShellMaintenanceSavedData.get(level);
        registered.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Later deactivation must restore the payload adopted from disk APPLIED work");
        // After a checkpoint, the journal must be empty and all three outbox fields on the core
        // cleared, while the restored block stays in place.
        FormationShellMaintenanceSavedData acknowledged =
                FormationShellMaintenanceSavedData.loadForGameTest(registered.saveForGameTest());
        acknowledged.drainLoadedForGameTest(level);
        CompoundTag acknowledgedMaintenanceCore = core.m_187480_();
        helper.m_246336_(acknowledged.pendingCountForGameTest() == 0
                        && acknowledgedMaintenanceCore.m_128467_("pendingShellRemovals").length == 0
                        && acknowledgedMaintenanceCore.m_128437_("pendingShellRemovalStates", 10).isEmpty()
                        && !acknowledgedMaintenanceCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Checkpointed ordinary validation must preserve TORCH and ACK the source outbox");

        // The journal is cleared and the cells changed outside the structure's layout are reset to
        // air, so the level data does not carry this test's rows or blocks into later tests.
        registered.clearForGameTest();
        level.m_7731_(playerReplacement, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyRestorePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(reusedShellPos, Blocks.f_50016_.m_49966_(), 2);
        helper.m_177412_();
    }

}
