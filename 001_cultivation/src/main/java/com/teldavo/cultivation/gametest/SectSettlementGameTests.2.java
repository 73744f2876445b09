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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Uses the real chunk-unload save hook and fresh runtime recovery.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_unload_final_save", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNRealUnloadFinalSaveRetainsIncompleteAndCompletedJournals(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3840, 3, 1152));
        BlockPos incompletePos = center.m_7918_(2, 0, 2);
        BlockPos completedPos = center.m_7918_(5, 0, 5);
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        String missingDependency = prefix + "missing_dependency";
        SectSavedData data = SectSavedData.get(level);
        // Single-element arrays act as holders because the lambdas below can only capture
        // effectively final locals.
        var incompleteProbe = new SectSettlementFeature.SectNUnloadIntentProbe[1];
        var completedProbe = new SectSettlementFeature.SectNUnloadIntentProbe[1];
        var unloadImage = new CompoundTag[1];
        var globalImage = new CompoundTag[1];
        var savedIncompleteRow = new CompoundTag[1];
        var savedCompletedRow = new CompoundTag[1];
        // Rows under this prefix and runtime state left by other runs are cleared, so the counts
        // and snapshots below see only this fixture.
        data.clearDeferredSectWorkForGameTest(prefix);
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                "Unload-final-save fixture must begin with a real forced ticket");

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Unload-final-save payload-authority chunk must become loaded"))
                .m_177562_(() -> {
                    // Rows and runtime are cleared a second time now that the chunk is loaded.
                    // Loading the chunk may republish intents from an earlier run's chunk image.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.clearDeferredSectWorkForGameTest(prefix);
                    // Leftover NPCs from earlier runs are removed first. The final check requires
                    // that neither probe NPC exists.
                    discardExistingSectNDurableNpc(level, center, "unload_incomplete");
                    discardExistingSectNDurableNpc(level, center, "unload_completed");
                    incompleteProbe[0] = SectSettlementFeature.stageSectNUnloadIntentProbeForGameTest(
                            level, 104209095852033L, center, incompletePos, "unload_incomplete", missingDependency);
                    completedProbe[0] = SectSettlementFeature.stageSectNUnloadIntentProbeForGameTest(
                            level, 104209095852034L, center, completedPos, "unload_completed", missingDependency);
                    helper.m_246336_(incompleteProbe[0].queued() && completedProbe[0].queued(),
                            "Both production NPC intents must enter the scheduler");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkSnapshot(incompleteProbe[0].key()) != null
                                && data.deferredSectWorkSnapshot(completedProbe[0].key()) != null,
                        "ServerTick.END must stage both transient journals before unload"))
                .m_177562_(() -> {
                    // Both fixtures record their retry at this same tick value.
                    final long frozenTick = Long.MAX_VALUE;
                    // The INCOMPLETE fixture records a retry and a finished step but is never
                    // completed. The COMPLETED fixture below gets the same two mutations plus
                    // completion, so the two rows differ only in state.
                    helper.m_246336_(
                            data.recordDeferredSectWorkRetry(incompleteProbe[0].key(), frozenTick) > 0
                                    && data.markDeferredSectWorkStepCompleted(incompleteProbe[0].key(), "unload_saved_step"),
                            "INCOMPLETE fixture must carry retry and step journal evidence");
                    // The sync copies the mutated journal into the chunk intent before unload, so
                    // the unload save carries the retry and step evidence.
                    SectSettlementFeature.DeferredSectNpcSpawner.syncChunkIntentForGameTest(
                            level.m_7654_(), data, incompleteProbe[0].key());
                    helper.m_246336_(
                            data.recordDeferredSectWorkRetry(completedProbe[0].key(), frozenTick) > 0
                                    && data.markDeferredSectWorkStepCompleted(completedProbe[0].key(), "unload_saved_step")
                                    && data.completeDeferredSectWork(completedProbe[0].key()),
                            "COMPLETED fixture must carry the same full journal before completion");
                    SectSettlementFeature.DeferredSectNpcSpawner.syncChunkIntentForGameTest(
                            level.m_7654_(), data, completedProbe[0].key());
                    // Both journals were mutated and synced to the chunk intent above. The chunk
                    // must therefore be dirty, or the unload would write no final image.
                    helper.m_246336_(level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_).m_6344_(),
                            "Journal mutation must make the real chunk require a final save");
                    // The ticket is released with no explicit save, so the only save the journals
                    // can get is the one on the natural unload path.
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
                    unloadImage[0] = SectSettlementFeature.DeferredSectNpcSpawner.unloadSaveImageForGameTest(level, workChunk);
                    savedIncompleteRow[0] = requireChunkIntentRow(helper, unloadImage[0], incompleteProbe[0].key());
                    savedCompletedRow[0] = requireChunkIntentRow(helper, unloadImage[0], completedProbe[0].key());
                    assertSavedJournalState(helper, savedIncompleteRow[0],
                            "INCOMPLETE", "Natural final save must retain the INCOMPLETE journal");
                    assertSavedJournalState(helper, savedCompletedRow[0],
                            "COMPLETED", "Natural final save must retain the COMPLETED journal");

                    // After eviction, the SavedData rows must still match what the chunk save
                    // wrote.
                    var evictedIncomplete = data.deferredSectWorkSnapshot(incompleteProbe[0].key());
                    var evictedCompleted = data.deferredSectWorkSnapshot(completedProbe[0].key());
                    assertRestoredJournalMatches(helper, evictedIncomplete,
                            savedIncompleteRow[0], "INCOMPLETE");
                    assertRestoredJournalMatches(helper, evictedCompleted,
                            savedCompletedRow[0], "COMPLETED");
                    globalImage[0] = data.deferredSectWorkSnapshotForGameTest();

                    // Fresh-JVM simulation: runtime knowledge is discarded and
                    // only the SavedData image is restored.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(globalImage[0]);
                    // The chunk is forced again so that it is read back from disk. The payloads
                    // checked next must come from that reload.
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
                            data.deferredSectWorkSnapshot(incompleteProbe[0].key()),
                            savedIncompleteRow[0], "INCOMPLETE");
                    assertRestoredJournalMatches(helper,
                            data.deferredSectWorkSnapshot(completedProbe[0].key()),
                            savedCompletedRow[0], "COMPLETED");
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
                        "Dependency waiting must preserve the hard-failure count while restored "
                                + "COMPLETED work validates, confirms the missing postcondition, and reopens"))
                .m_177562_(() -> {
                    // The cleanup in the finally block runs even if the NPC check fails. It clears
                    // rows under the prefix, resets the runtime and releases the forced chunk.
                    try {
                        helper.m_246336_(
                                level.m_8791_(incompleteProbe[0].npcId()) == null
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

    /** Real elapsed ticks govern every exponential outbox retry window. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_retry_window", m_177047_ = 1L, m_177042_ = 2400)
    public static void sectNRetryBudgetUsesElapsedTicksAndRetainsIncompleteWork(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3584, 3, 896));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        var probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        var parkedChunkImage = new CompoundTag[1];
        var parkedGlobalImage = new CompoundTag[1];
        SectSavedData data = SectSavedData.get(level);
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
                    // Initialization is forced to fail on every attempt, so it keeps failing until
                    // it parks at the cap.
                    SectSettlementFeature.DeferredSectNpcSpawner.forceInitializationFailureForGameTest(
                            probe[0].initializationKey(), true);
                })
                .m_177546_(1900, () -> {
                    int initializationAttempts =
                            data.deferredSectWorkAttemptsForGameTest(probe[0].initializationKey());
                    int npcAttempts = data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey());
                    helper.m_246336_(
                            initializationAttempts == 8,
                            "Initialization must park at the eight-hard-failure cap, got "
                                    + initializationAttempts);
                    // The NPC only waits on its parent, so it must have zero hard failures even
                    // while the parent is failing.
                    helper.m_246336_(
                            npcAttempts == 0,
                            "NPC dependency waiting must consume zero hard failures, got "
                                    + npcAttempts);
                    // The cap must remove parked work from the live runtime
                    // scheduler, cascading through the parent-dependent NPC even
                    // though that dependent has zero retry attempts. Only the
                    // durable outbox may retain the evidence of both intents.
                    int[] queueSizes = SectSettlementFeature.DeferredSectNpcSpawner.runtimeQueueSizesForGameTest();
                    // Both rows must stay INCOMPLETE in the durable outbox, while the live queues
                    // and the waiter count for this sect must be empty. Parking the parent must
                    // also drop the dependent NPC from the runtime.
                    helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                                    && data.isDeferredSectWorkIncomplete(probe[0].npcKey())
                                    && level.m_8791_(probe[0].npcId()) == null
                                    && queueSizes[0] == 0 && queueSizes[1] == 0
                                    && SectSettlementFeature.DeferredSectNpcSpawner.waitingNpcCountForGameTest(
                                    probe[0].sectId() + "|") == 0,
                            "Hard-failed initialization and its blocked dependent must leave "
                                    + "every runtime queue while retaining durable outbox evidence");

                    // Sixty-four same-tick observations must consume exactly one
                    // retry event; a later tick may take the next attempt.
                    String dedupeKey = probe[0].sectId() + "|retry_dedupe";
                    CompoundTag dedupePayload = new CompoundTag();
                    dedupePayload.m_128359_("probe", "same_tick");
                    // The row is staged under its own key, so the dedupe checks do not touch the
                    // probe's initialization or NPC rows.
                    helper.m_246336_(
                            data.stageDeferredSectWork("gametest", dedupeKey, dedupePayload,
                                    level.m_46472_(), workChunk),
                            "Same-tick retry fixture must stage an isolated durable row");
                    long sameTick = level.m_7654_().m_129783_().m_46467_();
                    // The first call consumes the one retry for this tick. The 64 calls that
                    // follow reuse the same tick, so the attempt count must stay at the first
                    // return value of 1.
                    int before = data.recordDeferredSectWorkRetry(dedupeKey, sameTick, 8);
                    for (int i = 0; i < 64; i++) {
                        data.recordDeferredSectWorkRetry(dedupeKey, sameTick, 8);
                    }
                    var firstRetry = data.deferredSectWorkSnapshot(dedupeKey);
                    helper.m_246336_(firstRetry != null
                                    && data.deferredSectWorkAttemptsForGameTest(dedupeKey) == before
                                    && before == 1
                                    && firstRetry.nextEligibleTick() == sameTick + 20L,
                            "Repeated same-tick observations must consume one attempt and "
                                    + "schedule the 20-tick base delay");
                    // Worked example: the first failure at tick T sets the next eligible tick to
                    // T+20. A failure at T+20 doubles the delay to 40, so the next eligible tick
                    // is T+60 and the attempt count is 2.
                    int secondAttempt = data.recordDeferredSectWorkRetry(dedupeKey, sameTick + 20L, 8);
                    var secondRetry = data.deferredSectWorkSnapshot(dedupeKey);
                    helper.m_246336_(secondRetry != null
                                    && secondAttempt == 2
                                    && secondRetry.nextEligibleTick() == sameTick + 60L,
                            "The second hard failure must double its delay to 40 ticks");
                    // The dedupe row is removed before any chunk image is captured, so the
                    // stale-image check sees only the probe rows.
                    data.clearDeferredSectWorkForGameTest(dedupeKey);

                    // Simulate a stale chunk image being loaded after a newer
                    // SavedData already parked the same stable work.
                    parkedChunkImage[0] = new CompoundTag();
                    // The chunk image is captured before the outbox flush and the global snapshot.
                    // This makes the chunk image the older copy of the same parked rows.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                            level, parkedChunkImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    parkedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    // Type 10 is the NBT compound tag id, so each list entry is read as a row
                    // compound.
                    ListTag staleRows = parkedChunkImage[0].m_128437_("teldavoSectDeferredWork", 10);
                    boolean weakenedInitialization = false;
                    for (int index = 0; index < staleRows.size(); index++) {
                        CompoundTag row = staleRows.m_128728_(index);
                        if (probe[0].initializationKey().equals(row.m_128461_("key"))) {
                            // Weaken the stale chunk-side row to zero attempts and the earliest ticks.
                            row.m_128405_("attempts", 0);
                            row.m_128356_("lastAttemptTick", Long.MIN_VALUE);
                            row.m_128356_("nextEligibleTick", Long.MIN_VALUE);
                            weakenedInitialization = true;
                        }
                    }
                    // If no row matched, the reload check would pass without testing anything, so
                    // the fixture asserts that it found and weakened the row.
                    helper.m_246336_(weakenedInitialization,
                            "Retry fixture must locate and weaken the stale chunk-side row");
                    // Order matters here. The runtime is reset, then the newer SavedData image is
                    // restored, and only then is the stale chunk image loaded, so Load meets an
                    // existing parked row.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(parkedGlobalImage[0]);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                            parkedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177546_(60, () -> {
                    try {
                        int[] queueSizes = SectSettlementFeature.DeferredSectNpcSpawner.runtimeQueueSizesForGameTest();
                        // The NPC row must still show zero attempts. Waiting on a parked parent
                        // must not count as a hard failure, even after a reload.
                        helper.m_246336_(
                                data.deferredSectWorkAttemptsForGameTest(probe[0].initializationKey()) == 8
                                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                                        && queueSizes[0] == 0 && queueSizes[1] == 0
                                        && SectSettlementFeature.DeferredSectNpcSpawner.waitingNpcCountForGameTest(
                                        probe[0].sectId() + "|") == 0,
                                "A true Load must preserve the global hard-failure cap and restore "
                                        + "no per-tick or cold waiter");
                    } finally {
                        // The forced failure is switched off in the finally block, so it cannot
                        // leak into later tests even when the check above fails.
                        SectSettlementFeature.DeferredSectNpcSpawner.forceInitializationFailureForGameTest(
                                probe[0].initializationKey(), false);
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }

    /**
     * Recovers durable work from a chunk image captured before any SavedData
     * row exists, proving recovery came from the chunk-local image.
     */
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
        var probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Chunk-intent fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, 104209095720961L, center, piecePos, npcPos, "chunk_intent");
                    // The image is taken right after staging. The count check below proves that
                    // SavedData has no row yet, so any recovery must come from this image.
                    CompoundTag chunkDiskImage = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkDiskImage));
                    ListTag intents = chunkDiskImage.m_128437_(
                            "teldavoSectDeferredWork", 10);
                    helper.m_246336_(intents.size() == 2,
                            "The chunk image must carry both initialization and NPC durable intents");
                    helper.m_246336_(data.deferredSectWorkCountForGameTest(
                                    probe[0].sectId() + "|") == 0,
                            "Crash image must be captured before any SavedData row exists");
                    // The runtime is reset before Load, so the rows and the NPC checked next can
                    // only be rebuilt from the chunk-local intents.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkDiskImage,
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
