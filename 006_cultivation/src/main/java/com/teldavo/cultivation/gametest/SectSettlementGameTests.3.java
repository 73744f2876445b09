package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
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
     * Far enough from the test structure that it should never be resident; the first assertion
     * fails the test early if it already is.
     */
    private static final ChunkPos HYDRATE_RESIDENCY_FAR_CHUNK = new ChunkPos(4096, 4096);
    /**
     * Volatile so writes made on the server tick thread are seen by any other thread that reads
     * these statics.
     */
    private static volatile SectSettlementFeature.SectNDurableWorkProbe hydrateResidencyProbe;
    private static volatile ChunkPos hydrateResidencyWorkChunk;

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_hydrate_residency",
            m_177047_ = 1L,
            m_177042_ = 900)
    public static void sectNHydrateDefersNonResidentCompletedRowsUntilRealLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        ChunkPos farChunk = HYDRATE_RESIDENCY_FAR_CHUNK;
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        // One-element holder because the lambdas need an effectively final local, while the probe
        // is only created in a later step.
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        String spawnClaim = "sect_n_durable_hydrate_residency";

        // Clear leftovers from earlier runs before anything is staged, so stale rows, sect records
        // or NPCs cannot satisfy or break the assertions below.
        data.clearDeferredSectWorkForGameTest(prefix);
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "hydrate_residency");
        // Published before the sequence starts, so the value is already set by the time any step
        // runs.
        hydrateResidencyWorkChunk = workChunk;

        // The work chunk is forced resident; the far chunk is left unforced.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        level.m_8602_(farChunk.f_45578_, farChunk.f_45579_, false);
        helper.m_177425_().m_177552_(
                () -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_)
                                != null
                                && level.m_7726_()
                                                .m_7131_(farChunk.f_45578_, farChunk.f_45579_)
                                        == null,
                        "Fixture needs the work chunk resident and the far chunk genuinely absent")
        ).m_177546_(5, () -> {
            // Repeated once residency is confirmed, so anything restored for the work chunk while
            // it became resident is gone before staging.
            data.clearDeferredSectWorkForGameTest(prefix);
            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
            discardExistingSectNDurableNpc(level, center, "hydrate_residency");
        })
        // Stage the probe, which creates every authoritative building/NPC postcondition.
        .m_177562_(() -> {
            // Both blocks must be in place before staging, because the probe's postconditions are
            // checked against them.
            level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
            level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            probe[0] =
                    SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, 104_209_136_549_889L, center, piecePos, npcPos, "hydrate_residency");
            // Mirrors the local holder into the static field.
            hydrateResidencyProbe = probe[0];
        })
        .m_177552_(
                () -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && data.buildingTypeCountForGameTest(
                                        probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                        "Fixture must first complete every authoritative building/NPC postcondition")
        )
        // Save through the chunk save path and flush the outbox, then rewrite the durable
        // rows' chunk coordinate to the far chunk, which is not resident at load time. Only
        // the row chunk coordinate changes; the rest of each row keeps its real values.
        .m_177562_(
                () -> {
                    // Scratch tag for the save event. The durable rows are read back from the
                    // saved data, not from this tag.
                    CompoundTag completedChunkImage = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    completedChunkImage));
                    // The flush must come before the snapshot, or the snapshot may miss the rows
                    // the save just produced.
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    CompoundTag completedGlobalImage = data.deferredSectWorkSnapshotForGameTest();
                    // Both rows must exist before the rewrite. Otherwise the rewrite changes
                    // nothing and the later "stay COMPLETED" checks would have nothing to test.
                    requireDeferredGlobalRow(helper, completedGlobalImage,
                            probe[0].initializationKey());
                    requireDeferredGlobalRow(helper, completedGlobalImage, probe[0].npcKey());
                    CompoundTag rewrittenGlobalImage =
                            rewriteGlobalRowsChunkPos(
                                    helper,
                                    completedGlobalImage,
                                    Set.of(probe[0].initializationKey(), probe[0].npcKey()),
                                    farChunk.m_45588_());
                    // Runtime is reset before the restore so hydration starts only from the
                    // rewritten image, as after a restart.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(rewrittenGlobalImage);
                })
        // Before any real load of the far chunk, both COMPLETED rows stay COMPLETED with no
        // runtime work, no replay and zero not-ready observations, while their recovery
        // intents are armed.
        .m_177546_(
                40,
                () -> helper.m_246336_(
                        !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(prefix)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                                .validationNotReadyObservationsForGameTest(
                                                        probe[0].initializationKey())
                                        == 0
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                                .validationNotReadyObservationsForGameTest(
                                                        probe[0].npcKey())
                                        == 0
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                                .replayCountForGameTest(prefix)
                                        == 0
                                && data.deferredSectWorkStateForGameTest(
                                                                        probe[0]
                                                                                .initializationKey())
                                                == SectSavedData.DeferredSectWorkState
                                                        .COMPLETED
                                        && data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                                                == SectSavedData.DeferredSectWorkState.COMPLETED
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                                .hasRecoveryIntentForGameTest(
                                                        level,
                                                        farChunk,
                                                        probe[0].initializationKey())
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                                .hasRecoveryIntentForGameTest(
                                                        level, farChunk, probe[0].npcKey()),
                        "Hydrate must not queue validation for COMPLETED rows whose chunk is not"
                                + " resident (no runtime work, zero not-ready observations, no"
                                + " replay, rows stay COMPLETED) while still arming their recovery"
                                + " intents"))
        // Force the far chunk resident, a real load.
        .m_177562_(() -> level.m_8602_(farChunk.f_45578_, farChunk.f_45579_, true))
        .m_177552_(
                () -> helper.m_246336_(
                        level.m_7726_().m_7131_(farChunk.f_45578_, farChunk.f_45579_) != null,
                        "Far chunk must become resident once forced"))
        // The real load wakes both rows: they are verified without replay and pruned, while
        // the building and NPC membership remain.
        .m_177552_(
                () -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(prefix) == 0
                                && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                                        prefix)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                                .replayCountForGameTest(prefix)
                                        == 0
                                && data.buildingTypeCountForGameTest(
                                        probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()),
                        "The real far-chunk load must wake both deferred rows, verify the still-present"
                                + " postconditions without any replay, compact, and prune them"))
        // The converged state must stay idle for 40 ticks. Cleanup runs in the finally block
        // so a failing assertion cannot leave the forced chunk or the fixture behind.
        .m_177546_(
                40,
                () -> {
                    // try/finally so cleanup runs whether or not the assertion throws.
                    try {
                        helper.m_246336_(
                                data.deferredSectWorkCountForGameTest(prefix) == 0
                                        && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                                                prefix),
                                "Converged rows must stay pruned and queues idle for 40 ticks");
                    } finally {
                        // The far chunk is released before probe cleanup so it is not left forced
                        // when the batch ends.
                        level.m_8602_(farChunk.f_45578_, farChunk.f_45579_, false);
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
        .m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_compaction_replay",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void sectNCompactionDoesNotPermitDuplicateGeneration(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // Samples are taken at every stage so a failure message shows how rows and bodies changed
        // over the test.
        SectNReadOnlyDiagnostic diagnostic =
                new SectNReadOnlyDiagnostic(helper, data, "compact", center, npcPos);
        diagnostic.watch(SectSettlementFeature.sectNDurableNpcIdForGameTest(
                level, center, "compact"));
        diagnostic.sample("before-fixture-cleanup");
        // The trailing "|" limits the sweep to keys of this sect. A sect id that merely starts
        // with the same characters is not matched, so "s1|" clears "s1|x" but not "s12|x".
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "compact");
        diagnostic.sample("after-fixture-cleanup");
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        // Holds the body spawned by the first run, for the identity check after replay.
        WanderingCultivatorEntity[] originalBody = new WanderingCultivatorEntity[1];
        helper.m_177425_().m_177552_(
                        () -> helper.m_246336_(
                                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                                "Compaction fixture must load its target chunk"))
                .m_177562_(
                        () -> {
                            level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                            level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                            probe[0] =
                                    SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                                            level, 104_209_095_720_963L, center, piecePos, npcPos, "compact");
                            diagnostic.watch(probe[0].npcId(), probe[0].initializationKey(), probe[0].npcKey());
                            diagnostic.sample("first-staged");
                        })
                .m_177552_(
                        () -> helper.m_246336_(
                                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                        && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                        && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                                "Compaction fixture must first complete"))
                .m_177562_(
                        () -> {
                            // Round-trip the chunk save, the durable snapshot and the chunk load.
                            originalBody[0] = (WanderingCultivatorEntity) level.m_8791_(probe[0].npcId());
                            diagnostic.sample("first-completed");
                            // The chunk image must outlive the snapshot reset, because the load
                            // below reads it back.
                            CompoundTag chunkImage = new CompoundTag();
                            SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                                    new ChunkDataEvent.Save(
                                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkImage));
                            CompoundTag diskImage = data.deferredSectWorkSnapshotForGameTest();
                            // Snapshot, reset, then restore, in that order, mimics a restart.
                            // Reversing reset and restore would wipe the restored rows.
                            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                            data.restoreDeferredSectWorkSnapshotForGameTest(diskImage);
                            // The load replays the saved chunk image after the restore, so it sees
                            // the restored durable state rather than the live one.
                            SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                                    new ChunkDataEvent.Load(
                                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                            chunkImage,
                                            ChunkStatus.ChunkType.LEVELCHUNK));
                            diagnostic.sample("manual-load-post");
                        })
                .m_177552_(
                        () -> helper.m_246336_(
                                data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                                "Verified rows must retire instead of retaining full payload tombstones"))
                .m_177562_(
                        () -> {
                            // Simulate the post-restart runtime while retaining only the pruned generation
                            // proof.
                            SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                            diagnostic.sample("compacted-before-replay");
                            // Staging again with identical inputs. Both parts must queue, which
                            // shows the pruned proof does not block replay. Duplicates must
                            // instead be prevented when the queued work runs.
                            SectSettlementFeature.SectNDurableWorkProbe replay =
                                    SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                                            level, 104_209_095_720_963L, center, piecePos, npcPos, "compact");
                            helper.m_246336_(
                                    replay.initializationQueued() && replay.npcQueued(),
                                    "Pruned proof must permit deterministic idempotent replay");
                            diagnostic.sample("replay-staged");
                        })
                .m_177546_(
                        20,
                        () -> {
                            try {
                                // Only loaded bodies for this sect and NPC id are counted, so
                                // other entities in the level do not affect the count.
                                List<WanderingCultivatorEntity> members =
                                        loadedSectProbeBodies(level, probe[0].sectId(), probe[0].npcId());
                                diagnostic.sample("before-original-count-assert");
                                // Exactly one body. Zero means the original was lost, two means
                                // the replay spawned again.
                                helper.m_246336_(
                                        members.size() == 1,
                                        "Deterministic replay after compaction must not double-spawn an NPC"
                                                + "; loaded bodies=" + describeSectProbeBodies(members));
                                // Reference equality: a fresh body with the same id must fail
                                // here, not only a second body.
                                helper.m_246336_(
                                        members.get(0) == originalBody[0],
                                        "Compaction replay must preserve the original physical NPC body");
                                assertCanonicalSectProbeBody(
                                        helper,
                                        level,
                                        data,
                                        probe[0].sectId(),
                                        probe[0].npcId(),
                                        originalBody[0]);
                                // The building count stays at one after replay, so re-registering
                                // the same building must not add a second entry.
                                helper.m_246336_(
                                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1,
                                        "Set-idempotent building registration must remain exactly one");
                            } finally {
                                // Cleanup runs in finally so a failed assertion does not leave the
                                // probe's rows, records or body for later tests.
                                diagnostic.sample("before-original-cleanup");
                                cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                                diagnostic.sample("after-original-cleanup");
                            }
                        })
                .m_177543_();
    }

    /**
     * The same cleanup runs before and after the batch, so each batch both starts and ends without
     * pending entity-storage fixtures, even after a failed test.
     */
    @BeforeBatch(m_177037_ = "sect_n_entity_storage_pending")
    public static void beforeSectNPendingEntityStorageBatch(ServerLevel level) {
        cleanupPendingEntityStorageFixture();
    }

    @AfterBatch(m_177036_ = "sect_n_entity_storage_pending")
    public static void afterSectNPendingEntityStorageBatch(ServerLevel level) {
        cleanupPendingEntityStorageFixture();
    }
}
