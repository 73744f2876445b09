package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.stream.Stream;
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
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Held statically so the batch hooks can clean up a fixture whose test failed or timed out
     * before its own finally block ran. It is set at line 128.
     */
    private static PendingEntityStorageFixture pendingEntityStorageFixture;

    /** Compaction must protect verified proof without accumulating full payload rows. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_compaction_replay", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompactionDoesNotPermitDuplicateGeneration(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // The trailing "|" limits the clear to this sect's own rows. For example, clearing
        // "sect1|" leaves rows under "sect12|" untouched.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "compact");
        // One-element arrays let later sequence steps write values that earlier-built lambdas
        // read. Captured locals must be effectively final.
        final SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];

        // The target chunk must be loaded before any block is placed or work is staged in it.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(level.m_7726_()
                        .m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Compaction fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(),
                            3);
                    // The same constant and positions are used again at line 78 so the replay
                    // stages identical keys. Only then can duplicate generation be detected.
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                            104209095720963L, center, piecePos, npcPos, "compact");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                        && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Compaction fixture must first complete"))
                .m_177562_(() -> {
                    CompoundTag chunkImage = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkImage));
                    CompoundTag diskImage = data.deferredSectWorkSnapshotForGameTest();
                    // The runtime is reset and the saved rows are restored, as a restart would do.
                    // The chunk load then runs last so recovery sees only what was persisted.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(diskImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkImage,
                            ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "Verified rows must retire instead of retaining full payload tombstones"))
                .m_177562_(() -> {
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.SectNDurableWorkProbe replay =
                            SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                                    104209095720963L, center, piecePos, npcPos, "compact");
                    // The rows were pruned, so both jobs must be accepted again. The checks 20
                    // ticks later prove that accepting them causes no second NPC or building.
                    helper.m_246336_(replay.initializationQueued() && replay.npcQueued(),
                            "Pruned proof must permit deterministic idempotent replay");
                })
                .m_177546_(20, () -> {
                    try {
                        var members = level.m_6443_(WanderingCultivatorEntity.class,
                                new AABB(npcPos).m_82400_(8.0),
                                npc -> probe[0].sectId().equals(npc.getSectId()));
                        // Members are filtered by sect id within 8 blocks of the NPC position. A
                        // second spawn from the replay would make the size 2.
                        helper.m_246336_(members.size() == 1,
                                "Deterministic replay after compaction must not double-spawn an NPC");
                        helper.m_246336_(data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion") == 1,
                                "Set-idempotent building registration must remain exactly one");
                    } finally {
                        // Cleanup runs even when an assertion above throws, so probe rows and
                        // entities do not outlive the test.
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }

    /**
     * Cleanup runs both before and after the batch, so a fixture left by a crashed or timed-out
     * run cannot leak into the next one.
     */
    @BeforeBatch(m_177037_ = "sect_n_entity_storage_pending")
    public static void beforeSectNPendingEntityStorageBatch(ServerLevel level) {
        cleanupPendingEntityStorageFixture();
    }

    @AfterBatch(m_177036_ = "sect_n_entity_storage_pending")
    public static void afterSectNPendingEntityStorageBatch(ServerLevel level) {
        cleanupPendingEntityStorageFixture();
    }

    /**
     * A registered-but-not-ready entity file is not a spawn failure and must not enter the
     * hard-retry path. The persisted body is only relied on after the file becomes ready and
     * the live world admits that body.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_entity_storage_pending", m_177047_ = 1L, m_177042_ = 700)
    public static void sectNPendingEntityStorageWaitsWithoutRetryOrReplay(GameTestHelper helper) {
        // Leftovers are cleared before a new fixture replaces the static reference.
        cleanupPendingEntityStorageFixture();
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        PendingEntityStorageFixture context = new PendingEntityStorageFixture(level, data, names,
                center, piecePos, npcPos);
        pendingEntityStorageFixture = context;
        final SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        final CompoundTag[] chunkImage = new CompoundTag[1];
        final CompoundTag[] globalImage = new CompoundTag[1];
        final CompoundTag[] persistedNpcImage = new CompoundTag[1];
        final WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        // Clear only this fixture's prefix and leftovers before staging a new tree.
        data.clearDeferredSectWorkForGameTest(context.deferredPrefix);
        data.removeGeneratedSectRecordForGameTest(context.sectId);
        discardPendingEntityStorageBodies(context);
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                        && level.m_143319_(workChunk.m_45588_()),
                        "Local fixture requires its entity chunk to be fully resident"))
                .m_177562_(() -> {
                    // This is set before any block changes, so cleanup restores them even if a
                    // later line of this step throws.
                    context.blocksMutated = true;
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(),
                            3);
                    level.m_7731_(context.npcSupportPos, Blocks.f_50069_.m_49966_(),
                            3);
                    // PENDING is forced before staging so that the very first NPC attempt meets
                    // unready entity storage.
                    SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(level, npcPos, true);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                            104209113677825L, center, piecePos, npcPos,
                            "entity_storage_pending");
                    helper.m_246336_(probe[0].initializationQueued() && probe[0].npcQueued(),
                            "PENDING fixture must stage both production durable jobs");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey()),
                        "Entity-storage PENDING must not block the non-entity initialization"))
                .m_177546_(30, () -> {
                    try {
                        helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                                        == SectSavedData.DeferredSectWorkState.INCOMPLETE
                                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0,
                                "PENDING spawn must stay INCOMPLETE with zero hard retries");
                        helper.m_246336_(level.m_8791_(probe[0].npcId()) == null
                                        && !data.hasSpawnClaim(probe[0].sectId(),
                                        "sect_n_durable_entity_storage_pending")
                                        && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId()),
                                "PENDING storage must not create, claim, or register a replacement body");
                        // Exactly one runtime task must remain, with no replays and no waiting
                        // NPCs. Polling must not multiply work.
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(probe[0].npcKey()) == 0
                                        && SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(probe[0].npcKey())
                                        && SectSettlementFeature.DeferredSectNpcSpawner.waitingNpcCountForGameTest(probe[0].npcKey()) == 0,
                                "PENDING polling must retain one bounded task without replay fan-out");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "PENDING polling must not allocate a detached NPC name");
                    } finally {
                        SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(level, npcPos, false);
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Releasing PENDING must converge to the one deterministic body"))
                .m_177562_(() -> {
                    WanderingCultivatorEntity npc = (WanderingCultivatorEntity) level.m_8791_(
                            probe[0].npcId());
                    helper.m_246336_(npc != null && npc.hasLevelCallbackAttached(),
                            "The first body must pass vanilla UUID admission before persistence");
                    context.trackReservedBody(npc);
                    assertNameReservations(helper, names, context.expectedNameReservations(),
                            "The first admitted body must reserve only its own production name keys");
                    // The completed body is saved here so it can be rebuilt later, as if it were
                    // read back from its entity file.
                    persistedNpcImage[0] = new CompoundTag();
                    npc.m_20240_(persistedNpcImage[0]);

                    chunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkImage[0]));
                    // The outbox is flushed before the snapshot so that the global image already
                    // holds the COMPLETED row. Without the flush, the split-save check at line 214
                    // would have no global completion to compare against.
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    globalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    helper.m_246336_("COMPLETED".equals(requireChunkIntentRow(helper,
                                    chunkImage[0], probe[0].npcKey()).m_128461_("state"))
                                    && "COMPLETED".equals(requireDeferredGlobalRow(helper,
                                    globalImage[0], probe[0].npcKey()).m_128461_("state")),
                            "Both crash authorities must persist the completed NPC row");

                    // Reproduce the crash window: the global row records completion while an
                    // older chunk blob still contains the pre-completion row, and the entity
                    // storage is held PENDING again before the chunk data is reloaded.
                    rewriteChunkIntentState(chunkImage[0], probe[0].npcKey(), "INCOMPLETE");
                    helper.m_246336_("INCOMPLETE".equals(requireChunkIntentRow(helper,
                                            chunkImage[0], probe[0].npcKey()).m_128461_("state"))
                                    && "COMPLETED".equals(requireDeferredGlobalRow(helper,
                                            globalImage[0], probe[0].npcKey()).m_128461_("state")),
                            "Split-save fixture must retain an older chunk row beside global completion");

                    // The live body is removed so that the only source for it afterwards is the
                    // saved image at line 197. Replay would otherwise be hidden by an
                    // already-present entity.
                    npc.m_146870_();
                    // The order matters. Runtime state is dropped first, then only the global
                    // snapshot is restored, and storage is forced PENDING before the chunk load.
                    // Recovery therefore meets an INCOMPLETE chunk row beside a COMPLETED global
                    // row, with no body visible.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(globalImage[0]);
                    SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(level, npcPos, true);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkImage[0],
                            ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177546_(80, () -> {
                    try {
                        helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                                "Persisted body must remain invisible while its entity file is PENDING");
                        helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                                        == SectSavedData.DeferredSectWorkState.COMPLETED
                                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0,
                                "PENDING validation must retain COMPLETED proof and retry budget");
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(probe[0].npcKey()) == 0,
                                "PENDING validation must never downgrade and replay a missing body");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "PENDING validation must not allocate a replacement identity");
                    } finally {
                        // Storage is released before the body is rebuilt, matching the rule that
                        // the saved body counts only once its file is ready.
                        SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(level, npcPos, false);
                    }

                    restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    helper.m_246336_(restoredBody[0] != null,
                            "Persisted NPC image must be loadable after entity storage becomes ready");
                    // The body is tracked before loading so cleanup can discard it if the load
                    // fails. It is tracked as reserved only after its saved data is in place.
                    context.trackBody(restoredBody[0]);
                    restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                    context.trackReservedBody(restoredBody[0]);
                    // The UUID must match and there must be no level callback yet. This proves the
                    // body is not admitted before line 256.
                    helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_())
                                    && !restoredBody[0].hasLevelCallbackAttached(),
                            "Reloaded body must retain its deterministic UUID before admission");

                    // Admit the persisted body through the level's persistent entity manager,
                    // the same path chunk-loaded entities take.
                    persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                    helper.m_246336_(!restoredBody[0].m_213877_()
                                    && restoredBody[0].hasLevelCallbackAttached(),
                            "The persisted body must pass the real chunk-entity admission path");
                    assertNameReservations(helper, names, context.expectedNameReservations(),
                            "Persisted-body admission must reuse the original name reservation");

                    // Recovery now sees the visible body and must verify it without replaying
                    // the spawn.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkImage[0],
                            ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_8791_(probe[0].npcId()) == restoredBody[0]
                        && data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "Visible persisted body must verify and compact without replay"))
                .m_177562_(() -> {
                    try {
                        var bodies = level.m_6443_(WanderingCultivatorEntity.class,
                                new AABB(npcPos).m_82400_(8.0),
                                npc -> probe[0].npcId().equals(npc.m_20148_()));
                        // The body is matched by UUID in the area, so any duplicate with the
                        // deterministic UUID would fail the size check.
                        helper.m_246336_(bodies.size() == 1 && bodies.get(0) == restoredBody[0],
                                "Entity-storage recovery must finish with exactly one canonical body");
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(probe[0].npcKey()) == 0,
                                "Successful visibility recovery must preserve zero replay count");
                        assertNameReservations(helper, names, context.expectedNameReservations(),
                                "Successful visibility recovery must preserve exact name authority");
                    } finally {
                        // Cleanup sits in finally so a failed assertion still rolls back blocks,
                        // bodies and name keys.
                        cleanupPendingEntityStorageFixture();
                    }
                    // Compare against the fixture's own baseline so that unrelated reservations
                    // do not affect this check.
                    assertNameReservations(helper, names, context.nameBaseline,
                            "Entity-storage cleanup must roll back only test-touched name keys");
                })
                .m_177543_();
    }
}
