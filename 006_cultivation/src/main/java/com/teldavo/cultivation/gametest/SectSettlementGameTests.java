package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement: foundation edge trim on uneven ground, the worldgen-worker
 * handoff, and the durable deferred-work queue across a SavedData rebuild and a real chunk unload
 * and reload.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    private static final int GENERATED_MAZE_RADIUS_SHRINK = 2;
    private static final int NPC_PERFORMANCE_CLEAR_HEIGHT = 12;
    private static final int CULTIVATOR_NAME_TEST_SEARCH_LIMIT = 1_000_000;
    private static final BlockPos RECRUIT_B_BOUNDARY_TEST_OFFSET = new BlockPos(9, 0, 1);
    private static final ChunkPos HYDRATE_RESIDENCY_FAR_CHUNK = new ChunkPos(4096, 4096);
    private static final String SECT_N_ENTITY_STORAGE_PENDING_BATCH = "sect_n_entity_storage_pending";
    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();
    private static PendingEntityStorageFixture pendingEntityStorageFixture;
    private static volatile SectSettlementFeature.SectNDurableWorkProbe retryWindowProbe;
    private static volatile ChunkPos retryWindowWorkChunk;
    private static volatile SectSettlementFeature.SectNDurableWorkProbe hydrateResidencyProbe;
    private static volatile ChunkPos hydrateResidencyWorkChunk;
    private static final int REMOTE_SOURCE_LANE_CHUNK_Z = 4096;
    private static final int REMOTE_SOURCE_LANE_STRIDE = 128;
    private static final int DELAYED_SOURCE_LANE_INDEX = 64;

    private SectSettlementGameTests() {
    }

    /**
     * The perimeter is the one-block ring around a 6x6 footprint, corners included: 6+6+6+6 side
     * cells plus 4 corners makes 28 positions. LinkedHashSet keeps insertion order, so each edge
     * always gets the same index.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 1L, m_177042_ = 100)
    public static void waterfrontBuildingFoundationKeepsLevelFlatPerimeter(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(8, 8, 8));
        int sizeX = 6;
        int sizeZ = 6;
        long seed = 104209097814029L;
        Set<BlockPos> perimeter = new LinkedHashSet<>();
        for (int x = origin.m_123341_(); x < origin.m_123341_() + sizeX; x++) {
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() - 1));
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() + sizeZ));
        }
        for (int z = origin.m_123343_(); z < origin.m_123343_() + sizeZ; z++) {
            perimeter.add(new BlockPos(origin.m_123341_() - 1, origin.m_123342_(), z));
            perimeter.add(new BlockPos(origin.m_123341_() + sizeX, origin.m_123342_(), z));
        }
        // The side loops cover x and z only inside the footprint, so the four diagonal corners
        // have to be added separately.
        perimeter.add(origin.m_7918_(-1, 0, -1));
        perimeter.add(origin.m_7918_(sizeX, 0, -1));
        perimeter.add(origin.m_7918_(-1, 0, sizeZ));
        perimeter.add(origin.m_7918_(sizeX, 0, sizeZ));
        // The road entrance is the intentional exception to the flat trim.
        BlockPos roadOpening = origin.m_7918_(sizeX / 2, 0, -1);
        Map<BlockPos, Integer> bedHeights = new LinkedHashMap<>();
        int index = 0;
        for (BlockPos edge : perimeter) {
            // Beds step 2, 3, 4, 5, then 2 again below origin Y as the index cycles. For example,
            // index 5 gives a bed at originY - 3, so supports of several depths are exercised.
            int bedY = origin.m_123342_() - 2 - Math.floorMod(index, 4);
            bedHeights.put(edge, bedY);
            for (int y = bedY + 1; y <= origin.m_123342_() + 2; y++) {
                // Odd-indexed edges get the alternate state below origin Y and even ones are
                // cleared. Half the columns therefore differ in fill under the trim, and
                // everything from the bed up to originY + 2 starts in a known state.
                BlockState fixtureState = y < origin.m_123342_() && (index & 1) == 1
                        ? Blocks.f_49990_.m_49966_()
                        : Blocks.f_50016_.m_49966_();
                level.m_7731_(new BlockPos(edge.m_123341_(), y, edge.m_123343_()), fixtureState, 3);
            }
            level.m_7731_(new BlockPos(edge.m_123341_(), bedY, edge.m_123343_()), Blocks.f_50069_.m_49966_(), 3);
            index++;
        }
        // This must come after the loop, which has already written the cleared state into this
        // cell, since the road opening is on the perimeter.
        level.m_7731_(roadOpening, Blocks.f_50194_.m_49966_(), 3);
        // A thin block resting on one edge's bed before the trim runs.
        BlockPos thinGeometry = origin.m_7918_(0, 0, -1);
        // origin + (0,0,-1) is the first edge added, index 0, so its bed is originY - 2. The thin
        // block therefore sits at originY - 1, directly under the trim height.
        int thinGeometryY = bedHeights.get(thinGeometry) + 1;
        level.m_7731_(new BlockPos(thinGeometry.m_123341_(), thinGeometryY, thinGeometry.m_123343_()),
                Blocks.f_152588_.m_49966_(), 3);

        SectSettlementFeature.placeFoundationEdgeTrimForGameTest(
                level, origin, sizeX, sizeZ, seed, Set.of(roadOpening));

        for (BlockPos edge : perimeter) {
            if (edge.equals(roadOpening)) {
                continue;
            }
            helper.m_246336_(level.m_8055_(edge).m_60713_(Blocks.f_50387_),
                    "Every non-road foundation edge must be flat at one baseY: " + edge);
            helper.m_246336_(!level.m_8055_(edge).m_60713_(Blocks.f_50641_),
                    "Slope/water sampling must never reintroduce a saw-tooth edge stair: " + edge);
            int bedY = bedHeights.get(edge);
            // Every cell strictly between the bed and origin Y must be one of the two support
            // states. For a bed at originY - 5, that means originY - 1 down to originY - 4.
            for (int y = origin.m_123342_() - 1; y > bedY; y--) {
                BlockState support = level.m_8055_(new BlockPos(edge.m_123341_(), y, edge.m_123343_()));
                helper.m_246336_(support.m_60713_(Blocks.f_50222_) || support.m_60713_(Blocks.f_50223_),
                        "Foundation support must reach the preserved terrain/waterbed at "
                                + edge.m_123341_() + "," + y + "," + edge.m_123343_());
            }
            helper.m_246336_(level.m_8055_(new BlockPos(edge.m_123341_(), bedY, edge.m_123343_()))
                            .m_60713_(Blocks.f_50069_),
                    "Support placement must preserve the first solid terrain block");
        }
        helper.m_246336_(level.m_8055_(roadOpening).m_60713_(Blocks.f_50194_),
                "An intentional road-connection stair must remain untouched");

        // Converge, then prove the public geometry pass is idempotent.
        Map<BlockPos, BlockState> converged = new LinkedHashMap<>();
        for (BlockPos edge : perimeter) {
            int bedY = bedHeights.get(edge);
            for (int y = bedY; y <= origin.m_123342_() + 2; y++) {
                BlockPos at = new BlockPos(edge.m_123341_(), y, edge.m_123343_());
                converged.put(at, level.m_8055_(at));
            }
        }
        SectSettlementFeature.placeFoundationEdgeTrimForGameTest(
                level, origin, sizeX, sizeZ, seed, Set.of(roadOpening));
        for (Map.Entry<BlockPos, BlockState> entry : converged.entrySet()) {
            helper.m_246336_(level.m_8055_(entry.getKey()).equals(entry.getValue()),
                    "Foundation edge placement must be deterministic and idempotent at " + entry.getKey());
        }
        helper.m_177412_();
    }

    /**
     * The probe sect id is the dimension followed by the center x,z. The trailing '|' bounds the
     * prefix so that only keys under this exact id are cleared.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 1L, m_177042_ = 200)
    public static void sectNWorldgenWorkerHandoffCompletesWithoutFreeze(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos treasuryPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos gatehouseOrigin = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos npcSpawnPos = helper.m_177449_(new BlockPos(8, 3, 5));
        // Owned deterministic probe identity: drain only this probe's deferred
        // work instead of touching unrelated world sects.
        String probeSectId = level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
        // Leftovers from an earlier failed run are cleared here. The cleanup at the end of the
        // poll below runs only when every assertion passes, so nothing is removed after a timeout.
        SectSavedData.get(level).clearDeferredSectWorkForGameTest(probeSectId + "|");

        // Treasury container and solid ground under the NPC spawn.
        level.m_7731_(treasuryPos, Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(npcSpawnPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);

        long seed = 104209095641854L;
        // Staging runs on the worldgen worker executor, off the server thread. Any exception it
        // throws completes the future exceptionally, and the poll below rejects that.
        CompletableFuture<SectSettlementFeature.SectNWorldgenThreadProbe> workerResult = CompletableFuture.supplyAsync(
                () -> SectSettlementFeature.stageSectNWorldgenThreadProbeForGameTest(
                        level, seed, center, treasuryPos, gatehouseOrigin, npcSpawnPos),
                Util.m_183991_());

        // Poll every tick until the worker result and server-side effects are observed.
        helper.m_177361_(() -> {
            helper.m_246336_(workerResult.isDone(),
                    "SECT-N worldgen worker handoff must finish before the 200-tick timeout");
            helper.m_246336_(!workerResult.isCompletedExceptionally(),
                    "SECT-N worldgen worker handoff must not touch SavedData/entity state off-thread");
            // join() is reached only after the done and not-exceptional checks, so it cannot block
            // the server tick or throw.
            SectSettlementFeature.SectNWorldgenThreadProbe probe = workerResult.join();
            helper.m_246336_(probe.workerThread().startsWith("Worker-"),
                    "Probe must execute with Minecraft worldgen-worker semantics, got " + probe.workerThread());
            helper.m_246336_(probe.gatehouseQueued() && probe.treasuryQueued() && probe.npcQueued(),
                    "Worldgen worker must atomically stage gatehouse, treasury and NPC work");
            long[] radiusAudit = probe.radiusAudit();
            // The audit must have exactly 8 entries before indices 2 to 5 are read. The checks
            // that follow compare them in pairs as each message states.
            helper.m_246336_(radiusAudit.length == 8 && radiusAudit[0] == 1L,
                    "I6 probe must select a protection-array plan");
            helper.m_246336_(radiusAudit[2] == radiusAudit[3],
                    "Every included building AABB must fit the bounded generated-array radius");
            helper.m_246336_(radiusAudit[4] > 0L && radiusAudit[4] == radiusAudit[5],
                    "Every planned pillared gatehouse must remain outside that fitted radius");

            SectSavedData data = SectSavedData.get(level);
            helper.m_246336_(data.buildingTypeCountForGameTest(probe.sectId(), "pillared_gatehouse") == 1,
                    "Server tick must register the staged pillared gatehouse");
            helper.m_246336_(data.treasuryContainerPositions(probe.sectId()).contains(treasuryPos),
                    "Server tick must inspect and register the staged treasury container");
            List<WanderingCultivatorEntity> members = loadedSectProbeBodies(level, probe.sectId(), null);
            helper.m_246336_(members.size() == 1,
                    "Server tick must spawn exactly one staged sect NPC, got " + members.size()
                            + "; loaded bodies=" + describeSectProbeBodies(members));
            WanderingCultivatorEntity npc = members.get(0);
            assertCanonicalSectProbeBody(helper, level, data, probe.sectId(), npc.m_20148_(), npc);
            helper.m_246336_(npc.getCultivatorNameFormat() >= 2,
                    "NPC name allocation must finish on the server thread");
            helper.m_246336_(!npc.getCultivatorName().getString().isBlank()
                            && data.usedCultivatorNameCountForGameTest() > 0,
                    "Spawned sect NPC must expose and globally reserve its allocated unique name");

            // This cleanup sits inside the polled block and only runs once every assertion above
            // has passed in the same tick.
            npc.m_146870_();
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        });
    }

    /**
     * One-element arrays let the sequence lambdas pass the probe, the entity and the disk images
     * from one step to the next.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_restart_recovery", m_177047_ = 1L, m_177042_ = 600)
    public static void sectNDurableQueueRecoversAcrossSavedDataRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3072, 3, 384));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        WanderingCultivatorEntity[] originalBody = new WanderingCultivatorEntity[1];
        CompoundTag[] chunkDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkDiskImage = new CompoundTag[1];
        SectSavedData data = SectSavedData.get(level);
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        // The runtime is reset before the forced load, and again at staging after the chunk is
        // loaded, so the probe starts from an empty scheduling view.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                "Restart fixture must load the target chunk whose NBT owns the replay payload");
        // Each wait step is retried every tick until it passes, and each execute step runs once.
        // The payload chunk must be confirmed loaded before staging, because the chunk save below
        // reads from it.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Restart fixture must begin with its payload-authority chunk loaded"))
                .m_177562_(() -> {
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level, 104209095655425L,
                            center, piecePos, npcPos, "restart");
                    helper.m_246336_(probe[0].initializationQueued() && probe[0].npcQueued(),
                            "Both restart-recovery tasks must enter the process-local scheduling view");
                    chunkDiskImage[0] = new CompoundTag();
                    // The chunk payload is captured before the durable flush and the SavedData
                    // serialisation. Replaying it later stands in for the chunk NBT that a restart
                    // would read back.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkDiskImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    // Both rows must still be INCOMPLETE after the flush. If either is already
                    // completed, the flush ran work instead of only staging it, and the replay
                    // below would prove nothing.
                    helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                                    && data.isDeferredSectWorkIncomplete(probe[0].npcKey()),
                            "Durable flush must stage both jobs without executing either one");
                    // Simulate a restart: rebuild SavedData from its own disk image and
                    // replay the chunk payload into a fresh runtime.
                    CompoundTag diskImage = new CompoundTag();
                    data.m_7176_(diskImage);
                    SectSavedData rebuilt = SectSavedData.load(diskImage);
                    helper.m_246336_(rebuilt.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                                    && rebuilt.isDeferredSectWorkIncomplete(probe[0].npcKey()),
                            "SectSavedData.load must reconstruct both durable INCOMPLETE rows");
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // The rebuilt rows are copied into the live instance rather than used
                    // directly, because every later assertion and the spawner read the SavedData
                    // that is attached to the level.
                    data.restoreDeferredSectWorkSnapshotForGameTest(rebuilt.deferredSectWorkSnapshotForGameTest());
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkDiskImage[0],
                            ChunkStatus.ChunkType.LEVELCHUNK));
                    // The support block is placed only after the replay has been queued. The NPC
                    // step is therefore judged on a later tick, after initialization has had its
                    // chance to run first.
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                })
                .m_177552_(() -> helper.m_246336_(data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "A fresh scheduling view must replay SavedData rows through initialization then the explicitly dependent NPC"))
                .m_177562_(() -> {
                    // Rebuild again from the completed state; the tombstones must block a second replay.
                    originalBody[0] = (WanderingCultivatorEntity) level.m_8791_(probe[0].npcId());
                    completedChunkDiskImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, completedChunkDiskImage[0]));
                    CompoundTag completedDiskImage = new CompoundTag();
                    data.m_7176_(completedDiskImage);
                    SectSavedData rebuiltCompleted = SectSavedData.load(completedDiskImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(
                            rebuiltCompleted.deferredSectWorkSnapshotForGameTest());
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
                            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), completedChunkDiskImage[0],
                            ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177546_(8, () -> {
                    try {
                        helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1,
                                "COMPLETED per-step tombstone must prevent duplicate building registration");
                        List<WanderingCultivatorEntity> members = loadedSectProbeBodies(level, probe[0].sectId(),
                                probe[0].npcId());
                        helper.m_246336_(members.size() == 1,
                                "COMPLETED NPC tombstone must prevent duplicate replay after another rebuild; loaded bodies="
                                        + describeSectProbeBodies(members));
                        // This is a reference comparison: replay must keep the existing entity,
                        // not spawn an equal replacement.
                        helper.m_246336_(members.get(0) == originalBody[0],
                                "Completed-row replay must preserve the original physical NPC body");
                        assertCanonicalSectProbeBody(helper, level, data, probe[0].sectId(), probe[0].npcId(),
                                originalBody[0]);
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }

    /**
     * The order matters. The chunk is loaded to retire an old NPC, then unloaded, and the work is
     * staged only once the chunk is confirmed unloaded. It is reloaded only after the INCOMPLETE
     * state has been checked.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_chunk_reload", m_177047_ = 1L, m_177042_ = 600)
    public static void sectNDurableQueueSurvivesRealChunkUnloadReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3328, 3, 640));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        SectSavedData data = SectSavedData.get(level);
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                "Chunk lifecycle fixture must begin with a real forced-chunk ticket");
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Forced remote work chunk must become actually loaded"))
                .m_177562_(() -> discardExistingSectNDurableNpc(level, center, "chunk_reload"))
                .m_177552_(() -> helper.m_246336_(!hasExistingSectNDurableNpc(level, center, "chunk_reload"),
                        "Reusable-world setup must fully retire an old deterministic NPC before unload"))
                .m_177562_(() -> helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
                        "Chunk lifecycle fixture must remove its real forced-chunk ticket"))
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Chunk lifecycle fixture must reach a genuine unloaded state"))
                .m_177562_(() -> {
                    // Stage the work while its chunk is unloaded.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level, 104209095655426L,
                            center, piecePos, npcPos, "chunk_reload");
                })
                .m_177546_(12, () -> {
                    // This runs 12 ticks after staging while the chunk is still unloaded. Both
                    // rows must remain INCOMPLETE and no entity with the probe id may exist,
                    // otherwise the work ran without its chunk.
                    helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                                    && data.isDeferredSectWorkIncomplete(probe[0].npcKey())
                                    && level.m_8791_(probe[0].npcId()) == null,
                            "Unloaded work and its dependent NPC must remain durable INCOMPLETE");
                    // The ticket is re-added before the support block is set. The completion check
                    // that follows then covers the real load path, not the staging call.
                    helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                            "Durable chunk work must accept a real reload ticket");
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                })
                .m_177552_(() -> helper.m_246336_(data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Reload must finish initialization first and then spawn its dependent NPC"))
                .m_177562_(() -> {
                    // The finally block releases the forced chunk and probe records even if the
                    // single-registration check fails.
                    try {
                        helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1,
                                "Real chunk reload must apply the initialization postcondition once");
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }
}
