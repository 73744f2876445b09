package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for deferred sect work journals across chunk save, unload and reload. Each test
 * clears its own sect-prefixed rows and runtime queues before it starts and again when it
 * finishes, so a failed run cannot leave rows that satisfy a later wait.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_unload_final_save", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNRealUnloadFinalSaveRetainsIncompleteAndCompletedJournals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(256 * 15, 3, 72 * 16));
        BlockPos incompletePos = center.m_7918_(2, 0, 2);
        BlockPos completedPos = center.m_7918_(5, 0, 5);
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        String missingDependency = prefix + "missing_dependency";
        SectSavedData data = SectSavedData.get(level);
        // Single-element arrays let the sequence lambdas share values. Each later step reads what
        // an earlier step stored, so the step order matters.
        SectSettlementFeature.SectNUnloadIntentProbe[] incompleteProbe = new SectSettlementFeature.SectNUnloadIntentProbe[1];
        SectSettlementFeature.SectNUnloadIntentProbe[] completedProbe = new SectSettlementFeature.SectNUnloadIntentProbe[1];
        CompoundTag[] unloadImage = new CompoundTag[1];
        CompoundTag[] globalImage = new CompoundTag[1];
        CompoundTag[] savedIncompleteRow = new CompoundTag[1];
        CompoundTag[] savedCompletedRow = new CompoundTag[1];

        data.clearDeferredSectWorkForGameTest(prefix);
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // While this forced ticket exists, the chunk stays loaded. Releasing it below without
        // saving is what makes the server perform the unload and its final save itself.
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                "Unload-final-save fixture must begin with a real forced ticket");
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Unload-final-save payload-authority chunk must become loaded"))
            .m_177562_(() -> {
                // The cleanup is repeated after the chunk has loaded, because loading a chunk can
                // recreate rows from its saved image (the third test relies on that).
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.clearDeferredSectWorkForGameTest(prefix);
                discardExistingSectNDurableNpc(level, center, "unload_incomplete");
                discardExistingSectNDurableNpc(level, center, "unload_completed");
                // Both probes share the same missing dependency, so neither can spawn its NPC
                // during replay. The final step checks that no NPC was created.
                incompleteProbe[0] = SectSettlementFeature.stageSectNUnloadIntentProbeForGameTest(
                    level, 104209095852033L, center, incompletePos,
                    "unload_incomplete", missingDependency);
                completedProbe[0] = SectSettlementFeature.stageSectNUnloadIntentProbeForGameTest(
                    level, 104209095852034L, center, completedPos,
                    "unload_completed", missingDependency);
                helper.m_246336_(incompleteProbe[0].queued() && completedProbe[0].queued(),
                    "Both production NPC intents must enter the scheduler");
            })
            .m_177552_(() -> helper.m_246336_(
                data.deferredSectWorkSnapshot(incompleteProbe[0].key()) != null
                    && data.deferredSectWorkSnapshot(completedProbe[0].key()) != null,
                "ServerTick.END must stage both transient journals before unload"))
            .m_177562_(() -> {
                long frozenTick = Long.MAX_VALUE;
                // Both fixtures get the same retry and step evidence, and the second is then
                // completed. The saved rows therefore differ only in state.
                helper.m_246336_(data.recordDeferredSectWorkRetry(incompleteProbe[0].key(), frozenTick) > 0
                        && data.markDeferredSectWorkStepCompleted(incompleteProbe[0].key(), "unload_saved_step"),
                    "INCOMPLETE fixture must carry retry and step journal evidence");
                // Syncing after each mutation copies the journal into the chunk-side intent. The
                // check below needs the chunk marked as needing a save, or the unload would write
                // no image.
                SectSettlementFeature.DeferredSectNpcSpawner.syncChunkIntentForGameTest(
                    level.m_7654_(), data, incompleteProbe[0].key());
                helper.m_246336_(data.recordDeferredSectWorkRetry(completedProbe[0].key(), frozenTick) > 0
                        && data.markDeferredSectWorkStepCompleted(completedProbe[0].key(), "unload_saved_step")
                        && data.completeDeferredSectWork(completedProbe[0].key()),
                    "COMPLETED fixture must carry the same full journal before completion");
                SectSettlementFeature.DeferredSectNpcSpawner.syncChunkIntentForGameTest(
                    level.m_7654_(), data, completedProbe[0].key());
                helper.m_246336_(level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_).m_6344_(),
                    "Journal mutation must make the real chunk require a final save");
                // Drop the ticket without saving so the unload performs the final save itself.
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
                    "Fixture must remove its real ticket without manually saving first");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                "Fixture must reach a genuine unloaded state"))
            .m_177552_(() -> helper.m_246336_(
                SectSettlementFeature.DeferredSectNpcSpawner.unloadSaveImageForGameTest(level, workChunk) != null
                    && SectSettlementFeature.DeferredSectNpcSpawner.unloadEvictionSettledForGameTest(level, workChunk),
                "Natural final save must finish before runtime intent eviction"))
            .m_177562_(() -> {
                // This runs only after the save image exists and eviction has settled, so the rows
                // are read from the image the unload actually wrote.
                unloadImage[0] =
                    SectSettlementFeature.DeferredSectNpcSpawner.unloadSaveImageForGameTest(level, workChunk);
                savedIncompleteRow[0] = requireChunkIntentRow(helper, unloadImage[0], incompleteProbe[0].key());
                savedCompletedRow[0] = requireChunkIntentRow(helper, unloadImage[0], completedProbe[0].key());
                assertSavedJournalState(helper, savedIncompleteRow[0], "INCOMPLETE",
                    "Natural final save must retain the INCOMPLETE journal");
                assertSavedJournalState(helper, savedCompletedRow[0], "COMPLETED",
                    "Natural final save must retain the COMPLETED journal");
                // These snapshots are taken after runtime eviction. They must still match the rows
                // in the saved image.
                SectSavedData.DeferredSectWorkSnapshot evictedIncomplete =
                    data.deferredSectWorkSnapshot(incompleteProbe[0].key());
                SectSavedData.DeferredSectWorkSnapshot evictedCompleted =
                    data.deferredSectWorkSnapshot(completedProbe[0].key());
                assertRestoredJournalMatches(helper, evictedIncomplete, savedIncompleteRow[0], "INCOMPLETE");
                assertRestoredJournalMatches(helper, evictedCompleted, savedCompletedRow[0], "COMPLETED");
                globalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                // Simulate a fresh server start, then load the same chunk again from disk.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                // The global image is restored before the chunk is reloaded, so the load handler
                // merges chunk rows onto the restored data, as it would after a restart.
                data.restoreDeferredSectWorkSnapshotForGameTest(globalImage[0]);
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                    "Fresh-JVM simulation must naturally reload the same disk chunk");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                    && data.deferredSectWorkSnapshot(incompleteProbe[0].key()) != null
                    && !data.deferredSectWorkSnapshot(incompleteProbe[0].key()).payload().m_128456_()
                    && data.deferredSectWorkSnapshot(completedProbe[0].key()) != null
                    && !data.deferredSectWorkSnapshot(completedProbe[0].key()).payload().m_128456_(),
                "ChunkDataEvent.Load plus ordinary ServerTick.END must restore both payloads"))
            .m_177562_(() -> {
                assertRestoredJournalMatches(helper,
                    data.deferredSectWorkSnapshot(incompleteProbe[0].key()), savedIncompleteRow[0], "INCOMPLETE");
                assertRestoredJournalMatches(helper,
                    data.deferredSectWorkSnapshot(completedProbe[0].key()), savedCompletedRow[0], "COMPLETED");
                // Only the INCOMPLETE row is released. The wait that follows expects its attempts
                // to still equal the saved count, because waiting on the missing dependency is not
                // a hard failure. The restored COMPLETED row must fall back to INCOMPLETE on its
                // own once it finds the postcondition missing.
                helper.m_246336_(data.makeDeferredSectWorkEligibleForGameTest(incompleteProbe[0].key()),
                    "INCOMPLETE journal must be releasable for ordinary retry");
                SectSettlementFeature.DeferredSectNpcSpawner.syncChunkIntentForGameTest(
                    level.m_7654_(), data, incompleteProbe[0].key());
            })
            .m_177552_(() -> helper.m_246336_(
                data.deferredSectWorkAttemptsForGameTest(incompleteProbe[0].key())
                        == savedIncompleteRow[0].m_128451_("attempts")
                    && data.deferredSectWorkStateForGameTest(completedProbe[0].key())
                        == SectSavedData.DeferredSectWorkState.INCOMPLETE,
                "Dependency waiting must preserve the hard-failure count while restored COMPLETED work validates, confirms the missing postcondition, and reopens"))
            .m_177562_(() -> {
                // The finally block clears rows, runtime state and the ticket even when the
                // assertion throws, so the chunk is not left force-loaded.
                try {
                    helper.m_246336_(level.m_8791_(incompleteProbe[0].npcId()) == null
                            && level.m_8791_(completedProbe[0].npcId()) == null,
                        "Blocked replay probes must not create an unintended NPC");
                } finally {
                    data.clearDeferredSectWorkForGameTest(prefix);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
                }
            })
            .m_177543_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_retry_window", m_177047_ = 1L, m_177042_ = 2400)
    public static void sectNRetryBudgetUsesElapsedTicksAndRetainsIncompleteWork(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(224 * 16, 3, 56 * 16));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] parkedChunkImage = new CompoundTag[1];
        CompoundTag[] parkedGlobalImage = new CompoundTag[1];
        SectSavedData data = SectSavedData.get(level);
        // Rows for this sect are keyed with the sect id followed by "|". Clearing that prefix
        // removes leftovers from earlier runs.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Retry-budget fixture must keep its failure target loaded");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Retry-window fixture must become loaded"))
            .m_177562_(() -> {
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104209095655427L, center, piecePos, npcPos, "retry_window");
                // Forcing initialization to fail makes every initialization attempt a hard
                // failure. The NPC work depends on it and can only wait.
                SectSettlementFeature.DeferredSectNpcSpawner
                    .forceInitializationFailureForGameTest(probe[0].initializationKey(), true);
            })
            .m_177546_(1900, () -> {
                int initializationAttempts = data.deferredSectWorkAttemptsForGameTest(probe[0].initializationKey());
                int npcAttempts = data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey());
                helper.m_246336_(initializationAttempts == 8,
                    "Initialization must park at the eight-hard-failure cap, got "
                        + initializationAttempts);
                helper.m_246336_(npcAttempts == 0,
                    "NPC dependency waiting must consume zero hard failures, got " + npcAttempts);
                int[] queueSizes = SectSettlementFeature.DeferredSectNpcSpawner.runtimeQueueSizesForGameTest();
                helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                        && data.isDeferredSectWorkIncomplete(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) == null
                        && queueSizes[0] == 0 && queueSizes[1] == 0
                        && SectSettlementFeature.DeferredSectNpcSpawner.waitingNpcCountForGameTest(
                            probe[0].sectId() + "|") == 0,
                    "Hard-failed initialization and its blocked dependent must leave every runtime queue while retaining durable outbox evidence");

                String dedupeKey = probe[0].sectId() + "|retry_dedupe";
                CompoundTag dedupePayload = new CompoundTag();
                dedupePayload.m_128359_("probe", "same_tick");
                helper.m_246336_(data.stageDeferredSectWork("gametest", dedupeKey, dedupePayload,
                        level.m_46472_(), workChunk), "Same-tick retry fixture must stage an isolated durable row");
                // Worked numbers, with T as the current tick: 65 retries at T count once, giving
                // attempts 1 and next eligible T+20. A retry at T+20 gives attempts 2 and next
                // eligible T+60, a 40-tick delay. The last argument, 8, is the cap.
                long sameTick = level.m_7654_().m_129783_().m_46467_();
                // Repeated retries within one tick must count as a single attempt.
                int before = data.recordDeferredSectWorkRetry(dedupeKey, sameTick, 8);
                for (int i = 0; i < 64; i++) {
                    data.recordDeferredSectWorkRetry(dedupeKey, sameTick, 8);
                }
                SectSavedData.DeferredSectWorkSnapshot firstRetry = data.deferredSectWorkSnapshot(dedupeKey);
                helper.m_246336_(firstRetry != null
                        && data.deferredSectWorkAttemptsForGameTest(dedupeKey) == before
                        && before == 1
                        && firstRetry.nextEligibleTick() == sameTick + 20L,
                    "Repeated same-tick observations must consume one attempt and schedule the 20-tick base delay");
                int secondAttempt = data.recordDeferredSectWorkRetry(dedupeKey, sameTick + 20L, 8);
                SectSavedData.DeferredSectWorkSnapshot secondRetry = data.deferredSectWorkSnapshot(dedupeKey);
                helper.m_246336_(secondRetry != null
                        && secondAttempt == 2
                        && secondRetry.nextEligibleTick() == sameTick + 60L,
                    "The second hard failure must double its delay to 40 ticks");
                // The dedupe row is removed so it is not written into the chunk image saved next.
                data.clearDeferredSectWorkForGameTest(dedupeKey);

                parkedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        parkedChunkImage[0]));
                // The outbox is flushed so that the global snapshot holds the same rows as the
                // chunk image.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                parkedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                // Reset the initialization row's retry state in the saved chunk image so the
                // load must keep the newer global hard-failure count.
                ListTag staleRows = parkedChunkImage[0].m_128437_("teldavoSectDeferredWork", 10);
                boolean weakenedInitialization = false;
                for (int index = 0; index < staleRows.size(); index++) {
                    CompoundTag row = staleRows.m_128728_(index);
                    if (probe[0].initializationKey().equals(row.m_128461_("key"))) {
                        row.m_128405_("attempts", 0);
                        // Long.MIN_VALUE makes the chunk-side row look older than any real retry.
                        // The load must keep the global count of 8, not this stale 0.
                        row.m_128356_("lastAttemptTick", Long.MIN_VALUE);
                        row.m_128356_("nextEligibleTick", Long.MIN_VALUE);
                        weakenedInitialization = true;
                    }
                }
                helper.m_246336_(weakenedInitialization,
                    "Retry fixture must locate and weaken the stale chunk-side row");
                // The order is reset runtime, restore global data, then load the chunk image. This
                // mirrors a restart where disk data meets empty queues.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(parkedGlobalImage[0]);
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), parkedChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177546_(60, () -> {
                try {
                    int[] queueSizes = SectSettlementFeature.DeferredSectNpcSpawner.runtimeQueueSizesForGameTest();
                    helper.m_246336_(data.deferredSectWorkAttemptsForGameTest(probe[0].initializationKey()) == 8
                            && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                            && queueSizes[0] == 0 && queueSizes[1] == 0
                            && SectSettlementFeature.DeferredSectNpcSpawner.waitingNpcCountForGameTest(
                                probe[0].sectId() + "|") == 0,
                        "A true Load must preserve the global hard-failure cap and restore no per-tick or cold waiter");
                } finally {
                    // The forced failure is turned off in finally so the flag cannot carry into
                    // other tests.
                    SectSettlementFeature.DeferredSectNpcSpawner
                        .forceInitializationFailureForGameTest(probe[0].initializationKey(), false);
                    cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                }
            })
            .m_177543_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_chunk_intent_publication", m_177047_ = 1L, m_177042_ = 300)
    public static void sectNChunkImageRecoversWorkMissingFromSavedData(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "chunk_intent");
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Chunk-intent fixture must load its target chunk"))
            .m_177562_(() -> {
                // The piece block, and a block under the NPC position, are placed before staging
                // the probe.
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104209095720961L, center, piecePos, npcPos, "chunk_intent");
                // The chunk image must hold both intents while the saved data has no row yet;
                // loading that image alone must then restore the work.
                CompoundTag chunkDiskImage = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        chunkDiskImage));
                ListTag intents = chunkDiskImage.m_128437_("teldavoSectDeferredWork", 10);
                helper.m_246336_(intents.size() == 2,
                    "The chunk image must carry both initialization and NPC durable intents");
                // At this point the intents exist only in the chunk image, with no saved-data row.
                // This is the state a crash before the outbox flush would leave.
                helper.m_246336_(data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                    "Crash image must be captured before any SavedData row exists");
                // Runtime queues are emptied before the load, so only the chunk image can bring
                // the work back.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkDiskImage,
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "Chunk-local intents must recreate the missing durable rows and converge"))
            .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
            .m_177543_();
    }

}
