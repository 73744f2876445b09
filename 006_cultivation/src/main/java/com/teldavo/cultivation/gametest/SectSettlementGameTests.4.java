package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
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
     * Held statically so the cleanup at the start of the next run can tear down a fixture that an
     * earlier failed run left behind.
     */
    private static PendingEntityStorageFixture pendingEntityStorageFixture;

    /**
     * Checks that a durable sect NPC job whose entity storage is PENDING waits without retry or
     * replay, and that the persisted body is later admitted through the chunk-entity path exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_entity_storage_pending", m_177047_ = 1L, m_177042_ = 700)
    public static void sectNPendingEntityStorageWaitsWithoutRetryOrReplay(GameTestHelper helper) {
        // Clear any leftover fixture first, so stray bodies or name keys from a previous run
        // cannot skew the counters and reservations checked below.
        cleanupPendingEntityStorageFixture();
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        PendingEntityStorageFixture context = new PendingEntityStorageFixture(
                level, data, names, center, piecePos, npcPos);
        pendingEntityStorageFixture = context;
        // One-element arrays let the sequence lambdas pass values between steps, since lambdas can
        // only capture effectively final locals.
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] chunkImage = new CompoundTag[1];
        CompoundTag[] globalImage = new CompoundTag[1];
        CompoundTag[] persistedNpcImage = new CompoundTag[1];
        WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        // Reset durable work, the sect record, bodies and spawner runtime so that attempt and
        // replay counters start at zero for this run.
        data.clearDeferredSectWorkForGameTest(context.deferredPrefix);
        data.removeGeneratedSectRecordForGameTest(context.sectId);
        discardPendingEntityStorageBodies(context);
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // Staging waits until the work chunk is present and its entities are loaded, so any
        // PENDING seen later comes only from the forced flag.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                                && level.m_143319_(workChunk.m_45588_()),
                        "Local fixture requires its entity chunk to be fully resident"))
                .m_177562_(() -> {
                    // Mark the blocks as mutated before writing them, so cleanup restores them
                    // even if a later assertion fails.
                    context.blocksMutated = true;
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(context.npcSupportPos, Blocks.f_50069_.m_49966_(), 3);
                    // Force entity storage to PENDING before staging, so the NPC job meets PENDING
                    // on its very first spawner pass.
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .forceEntityStoragePendingForGameTest(level, npcPos, true);
                    // The fixed seed keeps the job keys and the NPC UUID deterministic across
                    // runs.
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, 104_209_113_677_825L, center, piecePos, npcPos,
                            "entity_storage_pending");
                    helper.m_246336_(probe[0].initializationQueued() && probe[0].npcQueued(),
                            "PENDING fixture must stage both production durable jobs");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey()),
                        "Entity-storage PENDING must not block the non-entity initialization"))
                // Keep the storage transition PENDING across several spawner passes before checking counters.
                .m_177546_(30, () -> {
                    // The finally block releases PENDING even when an assertion fails, so later
                    // steps and cleanup are not stuck behind forced storage.
                    try {
                        helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                                        == SectSavedData.DeferredSectWorkState.INCOMPLETE
                                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0,
                                "PENDING spawn must stay INCOMPLETE with zero hard retries");
                        // A PENDING wait must leave no trace: no live entity, no spawn claim and
                        // no member registration.
                        helper.m_246336_(level.m_8791_(probe[0].npcId()) == null
                                        && !data.hasSpawnClaim(probe[0].sectId(),
                                        "sect_n_durable_entity_storage_pending")
                                        && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId()),
                                "PENDING storage must not create, claim, or register a replacement body");
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].npcKey()) == 0
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .hasRuntimeWorkForGameTest(probe[0].npcKey())
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .waitingNpcCountForGameTest(probe[0].npcKey()) == 0,
                                "PENDING polling must retain one bounded task without replay fan-out");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "PENDING polling must not allocate a detached NPC name");
                    } finally {
                        SectSettlementFeature.DeferredSectNpcSpawner
                                .forceEntityStoragePendingForGameTest(level, npcPos, false);
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Releasing PENDING must converge to the one deterministic body"))
                .m_177562_(() -> {
                    // The cast holds because the previous step only passes once this UUID resolves
                    // to a WanderingCultivatorEntity.
                    WanderingCultivatorEntity npc = (WanderingCultivatorEntity) level.m_8791_(probe[0].npcId());
                    helper.m_246336_(npc != null && npc.hasLevelCallbackAttached(),
                            "The first body must pass vanilla UUID admission before persistence");
                    // Track the body so cleanup can discard it and roll back its name keys.
                    context.trackReservedBody(npc);
                    assertNameReservations(helper, names, context.expectedNameReservations(),
                            "The first admitted body must reserve only its own production name keys");
                    // The NPC image is saved before the body is discarded, so a fresh body can be
                    // rebuilt from it later.
                    persistedNpcImage[0] = new CompoundTag();
                    npc.m_20240_(persistedNpcImage[0]);
                    chunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(level.m_6325_(
                                    workChunk.f_45578_, workChunk.f_45579_), level, chunkImage[0]));
                    // Flush the durable outbox before taking the global snapshot.
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    globalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    // Both rows must be COMPLETED first; otherwise rewriting the chunk row below
                    // would not model a split save.
                    helper.m_246336_("COMPLETED".equals(
                                    requireChunkIntentRow(helper, chunkImage[0], probe[0].npcKey()).m_128461_("state"))
                                    && "COMPLETED".equals(
                                    requireDeferredGlobalRow(helper, globalImage[0], probe[0].npcKey()).m_128461_("state")),
                            "Both crash authorities must persist the completed NPC row");

                    // Simulate a split save: the chunk row is older than the global completion.
                    rewriteChunkIntentState(chunkImage[0], probe[0].npcKey(), "INCOMPLETE");
                    helper.m_246336_("INCOMPLETE".equals(
                                    requireChunkIntentRow(helper, chunkImage[0], probe[0].npcKey()).m_128461_("state"))
                                    && "COMPLETED".equals(
                                    requireDeferredGlobalRow(helper, globalImage[0], probe[0].npcKey()).m_128461_("state")),
                            "Split-save fixture must retain an older chunk row beside global completion");

                    // Discard the live body and reset the runtime to mimic a restart, so nothing
                    // from the first admission can satisfy the reload checks.
                    npc.m_146870_();
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // Restore the COMPLETED global row, force PENDING again, then load the older
                    // INCOMPLETE chunk row, so the global completion and the stale chunk row meet
                    // while the body cannot yet be seen.
                    data.restoreDeferredSectWorkSnapshotForGameTest(globalImage[0]);
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .forceEntityStoragePendingForGameTest(level, npcPos, true);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                            chunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177546_(80, () -> {
                    // PENDING is released in finally so that the rebuild below and any failure
                    // path both see ready storage.
                    try {
                        // While PENDING, the COMPLETED row must be neither dropped nor replayed.
                        helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                                "Persisted body must remain invisible while its entity file is PENDING");
                        // Attempts must still be zero, because the PENDING wait must not spend the
                        // retry budget.
                        helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                                        == SectSavedData.DeferredSectWorkState.COMPLETED
                                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0,
                                "PENDING validation must retain COMPLETED proof and retry budget");
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].npcKey()) == 0,
                                "PENDING validation must never downgrade and replay a missing body");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "PENDING validation must not allocate a replacement identity");
                    } finally {
                        SectSettlementFeature.DeferredSectNpcSpawner
                                .forceEntityStoragePendingForGameTest(level, npcPos, false);
                    }
                    // Load a fresh body from the persisted image instead of reusing the discarded one.
                    restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    helper.m_246336_(restoredBody[0] != null,
                            "Persisted NPC image must be loadable after entity storage becomes ready");
                    // Track the body before loading it, so cleanup can remove it even if loading
                    // or the next assertions fail.
                    context.trackBody(restoredBody[0]);
                    restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                    context.trackReservedBody(restoredBody[0]);
                    // The UUID must match and no level callback may be attached yet; this proves
                    // the body comes from the image and is not yet admitted.
                    helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_())
                                    && !restoredBody[0].hasLevelCallbackAttached(),
                            "Reloaded body must retain its deterministic UUID before admission");
                    // Adding the body through the persistent entity manager drives the same
                    // admission path a chunk load uses, not a fresh spawn.
                    persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                    helper.m_246336_(!restoredBody[0].m_213877_() && restoredBody[0].hasLevelCallbackAttached(),
                            "The persisted body must pass the real chunk-entity admission path");
                    assertNameReservations(helper, names, context.expectedNameReservations(),
                            "Persisted-body admission must reuse the original name reservation");
                    // Load the stale chunk row again, now with the body visible. It should verify
                    // against the body and compact the row, not replay it.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                            chunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_8791_(probe[0].npcId()) == restoredBody[0]
                                && data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "Visible persisted body must verify and compact without replay"))
                .m_177562_(() -> {
                    try {
                        // Recovery must end with one canonical body and no replacement.
                        List<WanderingCultivatorEntity> bodies =
                                loadedSectProbeBodies(level, probe[0].sectId(), probe[0].npcId());
                        // Only one loaded body may carry this sect and UUID, and it must be the
                        // restored instance, not a replacement.
                        helper.m_246336_(bodies.size() == 1 && bodies.get(0) == restoredBody[0],
                                "Entity-storage recovery must finish with exactly one canonical body; loaded bodies="
                                        + describeSectProbeBodies(bodies));
                        assertCanonicalSectProbeBody(
                                helper, level, data, probe[0].sectId(), probe[0].npcId(), restoredBody[0]);
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].npcKey()) == 0,
                                "Successful visibility recovery must preserve zero replay count");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "Successful visibility recovery must preserve exact name authority");
                    } finally {
                        // Cleanup runs in finally, so the fixture is torn down even when an
                        // assertion above fails.
                        cleanupPendingEntityStorageFixture();
                    }
                    // Cleanup must restore the baseline name reservations.
                    assertNameReservations(helper, names, context.nameBaseline,
                            "Entity-storage cleanup must roll back only test-touched name keys");
                })
                .m_177543_();
    }

}
