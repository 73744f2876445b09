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
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the mod namespace, and template names are used without a class-name prefix.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class SectSettlementGameTests {
    private static final int GENERATED_MAZE_RADIUS_SHRINK = 2;
    private static final int NPC_PERFORMANCE_CLEAR_HEIGHT = 12;
    private static final int CULTIVATOR_NAME_TEST_SEARCH_LIMIT = 1000000;
    private static final BlockPos RECRUIT_B_BOUNDARY_TEST_OFFSET = new BlockPos(9, 0, 1);
    private static final String SECT_N_ENTITY_STORAGE_PENDING_BATCH = "sect_n_entity_storage_pending";
    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();
    private static PendingEntityStorageFixture pendingEntityStorageFixture;
    private static final int REMOTE_SOURCE_LANE_CHUNK_Z = 4096;
    private static final int REMOTE_SOURCE_LANE_STRIDE = 128;
    private static final int DELAYED_SOURCE_LANE_INDEX = 64;

    private SectSettlementGameTests() {}

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177047_ = 1L,
        m_177042_ = 100
    )
    public static void waterfrontBuildingFoundationKeepsLevelFlatPerimeter(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(8, 8, 8));
        int sizeX = 6;
        int sizeZ = 6;
        long seed = 104209097814029L;
        // The LinkedHashSet keeps insertion order, so each edge gets the same index, bed height
        // and fill on every run. There are 6 + 6 + 6 + 6 + 4 corners = 28 positions.
        Set<BlockPos> perimeter = new LinkedHashSet<>();
        for (int x = origin.m_123341_(); x < origin.m_123341_() + sizeX; x++) {
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() - 1));
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() + sizeZ));
        }
        for (int z = origin.m_123343_(); z < origin.m_123343_() + sizeZ; z++) {
            perimeter.add(new BlockPos(origin.m_123341_() - 1, origin.m_123342_(), z));
            perimeter.add(new BlockPos(origin.m_123341_() + sizeX, origin.m_123342_(), z));
        }
        perimeter.add(origin.m_7918_(-1, 0, -1));
        perimeter.add(origin.m_7918_(sizeX, 0, -1));
        perimeter.add(origin.m_7918_(-1, 0, sizeZ));
        perimeter.add(origin.m_7918_(sizeX, 0, sizeZ));

        // The opening is origin + (3,0,-1), one of the perimeter entries. Because it is excluded
        // from trimming, its placed block must stay as it is.
        BlockPos roadOpening = origin.m_7918_(sizeX / 2, 0, -1);
        Map<BlockPos, Integer> bedHeights = new LinkedHashMap<>();
        int index = 0;
        for (BlockPos edge : perimeter) {
            // Each bed sits 2 to 5 blocks below the origin, cycling with the index. For example,
            // index 5 gives originY - 2 - 1 = originY - 3. This gives the trim uneven ground to
            // bridge.
            int bedY = origin.m_123342_() - 2 - Math.floorMod(index, 4);
            bedHeights.put(edge, bedY);
            for (int y = bedY + 1; y <= origin.m_123342_() + 2; y++) {
                // Only odd-indexed columns below the origin get the first state. Even columns and
                // everything at or above the origin get the second.
                BlockState fixtureState = y < origin.m_123342_() && (index & 1) == 1
                    ? Blocks.f_49990_.m_49966_()
                    : Blocks.f_50016_.m_49966_();
                level.m_7731_(new BlockPos(edge.m_123341_(), y, edge.m_123343_()), fixtureState, 3);
            }
            level.m_7731_(new BlockPos(edge.m_123341_(), bedY, edge.m_123343_()), Blocks.f_50069_.m_49966_(), 3);
            index++;
        }
        level.m_7731_(roadOpening, Blocks.f_50194_.m_49966_(), 3);
        // Index 0 is origin + (0,0,-1), whose bed is originY - 2. The block is therefore placed at
        // originY - 1, directly on the bed.
        BlockPos thinGeometry = origin.m_7918_(0, 0, -1);
        int thinGeometryY = bedHeights.get(thinGeometry) + 1;
        level.m_7731_(new BlockPos(thinGeometry.m_123341_(), thinGeometryY, thinGeometry.m_123343_()),
            Blocks.f_152588_.m_49966_(), 3);

        SectSettlementFeature.placeFoundationEdgeTrimForGameTest(
            level, origin, sizeX, sizeZ, seed, Set.of(roadOpening));

        for (BlockPos edge : perimeter) {
            if (edge.equals(roadOpening)) {
                continue;
            }
            // Every edge except the road opening must end with the same top block at the origin's
            // Y.
            helper.m_246336_(level.m_8055_(edge).m_60713_(Blocks.f_50387_),
                "Every non-road foundation edge must be flat at one baseY: " + edge);
            helper.m_246336_(!level.m_8055_(edge).m_60713_(Blocks.f_50641_),
                "Slope/water sampling must never reintroduce a saw-tooth edge stair: " + edge);
            int bedY = bedHeights.get(edge);
            // Each column between the edge and its bed must be filled with one of the two support
            // states, leaving no gap down to the preserved bed block.
            for (int y = origin.m_123342_() - 1; y > bedY; y--) {
                BlockState support = level.m_8055_(new BlockPos(edge.m_123341_(), y, edge.m_123343_()));
                helper.m_246336_(support.m_60713_(Blocks.f_50222_) || support.m_60713_(Blocks.f_50223_),
                    "Foundation support must reach the preserved terrain/waterbed at "
                        + edge.m_123341_() + "," + y + "," + edge.m_123343_());
            }
            helper.m_246336_(level.m_8055_(new BlockPos(edge.m_123341_(), bedY, edge.m_123343_()))
                .m_60713_(Blocks.f_50069_), "Support placement must preserve the first solid terrain block");
        }
        helper.m_246336_(level.m_8055_(roadOpening).m_60713_(Blocks.f_50194_),
            "An intentional road-connection stair must remain untouched");

        // This snapshots every touched column from its bed up to origin + 2 after the first pass.
        // The second pass with the same seed must leave every one of these states unchanged.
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

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177047_ = 1L,
        m_177042_ = 200
    )
    public static void sectNWorldgenWorkerHandoffCompletesWithoutFreeze(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos treasuryPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos gatehouseOrigin = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos npcSpawnPos = helper.m_177449_(new BlockPos(8, 3, 5));
        String probeSectId = level.m_46472_().m_135782_() + ":" + center.m_123341_() + ","
            + center.m_123343_();
        // Deferred work is cleared using the sect id followed by "|" as the key prefix. This keeps
        // earlier runs at the same position from interfering.
        SectSavedData.get(level).clearDeferredSectWorkForGameTest(probeSectId + "|");
        level.m_7731_(treasuryPos, Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(npcSpawnPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        long seed = 104209095641854L;

        // The probe is staged from a task on the Util executor, not the test's own thread. The
        // thread-name check below confirms it ran on a "Worker-" thread.
        CompletableFuture<SectSettlementFeature.SectNWorldgenThreadProbe> workerResult =
            CompletableFuture.supplyAsync(
                () -> SectSettlementFeature.stageSectNWorldgenThreadProbeForGameTest(
                    level, seed, center, treasuryPos, gatehouseOrigin, npcSpawnPos),
                Util.m_183991_());

        helper.m_177361_(() -> {
            helper.m_246336_(workerResult.isDone(),
                "SECT-N worldgen worker handoff must finish before the 200-tick timeout");
            helper.m_246336_(!workerResult.isCompletedExceptionally(),
                "SECT-N worldgen worker handoff must not touch SavedData/entity state off-thread");
            SectSettlementFeature.SectNWorldgenThreadProbe probe = workerResult.join();
            helper.m_246336_(probe.workerThread().startsWith("Worker-"),
                "Probe must execute with Minecraft worldgen-worker semantics, got " + probe.workerThread());
            helper.m_246336_(probe.gatehouseQueued() && probe.treasuryQueued() && probe.npcQueued(),
                "Worldgen worker must atomically stage gatehouse, treasury and NPC work");
            long[] radiusAudit = probe.radiusAudit();
            // The probe's audit array must have eight entries, and its first entry being 1 marks a
            // protection-array plan. Entries 2/3 and 4/5 are compared in pairs according to the
            // messages below.
            helper.m_246336_(radiusAudit.length == 8 && radiusAudit[0] == 1L,
                "I6 probe must select a protection-array plan");
            helper.m_246336_(radiusAudit[2] == radiusAudit[3],
                "Every included building AABB must fit the bounded generated-array radius");
            helper.m_246336_(radiusAudit[4] > 0L && radiusAudit[4] == radiusAudit[5],
                "Every planned pillared gatehouse must remain outside that fitted radius");
            SectSavedData data = SectSavedData.get(level);
            helper.m_246336_(data.buildingTypeCountForGameTest(
                probe.sectId(), "pillared_gatehouse") == 1,
                "Server tick must register the staged pillared gatehouse");
            helper.m_246336_(data.treasuryContainerPositions(probe.sectId()).contains(treasuryPos),
                "Server tick must inspect and register the staged treasury container");
            List<WanderingCultivatorEntity> members = level.m_6443_(
                WanderingCultivatorEntity.class,
                new AABB(npcSpawnPos).m_82400_(4.0),
                candidate -> probe.sectId().equals(candidate.getSectId()));
            helper.m_246336_(members.size() == 1,
                "Server tick must spawn exactly one staged sect NPC, got " + members.size());
            WanderingCultivatorEntity npc = members.get(0);
            helper.m_246336_(npc.getCultivatorNameFormat() >= 2,
                "NPC name allocation must finish on the server thread");
            helper.m_246336_(!npc.getCultivatorName().getString().isBlank()
                    && data.usedCultivatorNameCountForGameTest() > 0,
                "Spawned sect NPC must expose and globally reserve its allocated unique name");
            // The NPC, the deferred work and the generated sect record are removed so the next run
            // of this test starts without them.
            npc.m_146870_();
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        });
    }

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_restart_recovery",
        m_177047_ = 1L,
        m_177042_ = 600
    )
    public static void sectNDurableQueueRecoversAcrossSavedDataRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(0x0C00, 3, 0x0180));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        // These are one-element arrays so the sequenced lambdas can write values that later steps
        // read. Captured locals must be effectively final.
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] chunkDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkDiskImage = new CompoundTag[1];
        SectSavedData data = SectSavedData.get(level);
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // The chunk is force-loaded first because its NBT carries the replay payload that the save
        // and load events below use.
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Restart fixture must load the target chunk whose NBT owns the replay payload");

        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Restart fixture must begin with its payload-authority chunk loaded"))
            .m_177562_(() -> {
                // The runtime is reset and this sect's rows are cleared again inside the sequence.
                // This ensures only the probe staged here is in flight.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104209095655425L, center, piecePos, npcPos, "restart");
                helper.m_246336_(probe[0].initializationQueued() && probe[0].npcQueued(),
                    "Both restart-recovery tasks must enter the process-local scheduling view");
                chunkDiskImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        chunkDiskImage[0]));
                // The flush must only record both jobs, not run them. The next assertion requires
                // both to still be INCOMPLETE.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                        && data.isDeferredSectWorkIncomplete(probe[0].npcKey()),
                    "Durable flush must stage both jobs without executing either one");

                // This simulates a restart: the live data is serialized and reloaded into a
                // separate instance, the runtime view is reset, and only the rebuilt rows are
                // copied back. If either job ran before this point, the INCOMPLETE checks above
                // would fail.
                CompoundTag diskImage = new CompoundTag();
                data.m_7176_(diskImage);
                SectSavedData rebuilt = SectSavedData.load(diskImage);
                helper.m_246336_(rebuilt.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                        && rebuilt.isDeferredSectWorkIncomplete(probe[0].npcKey()),
                    "SectSavedData.load must reconstruct both durable INCOMPLETE rows");
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(
                    rebuilt.deferredSectWorkSnapshotForGameTest());
                // The chunk NBT written before the rebuild is replayed here, so the payload owned
                // by the chunk is seen again by a fresh scheduling view rather than by leftover
                // runtime state.
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), chunkDiskImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "A fresh scheduling view must replay SavedData rows through initialization then the explicitly dependent NPC"))
            .m_177562_(() -> {
                // A second round trip after both jobs completed. The COMPLETED rows and the saved
                // chunk payload must survive it and must not queue the same work again.
                completedChunkDiskImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        completedChunkDiskImage[0]));
                CompoundTag completedDiskImage = new CompoundTag();
                data.m_7176_(completedDiskImage);
                SectSavedData rebuiltCompleted = SectSavedData.load(completedDiskImage);
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(
                    rebuiltCompleted.deferredSectWorkSnapshotForGameTest());
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                        completedChunkDiskImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177546_(8, () -> {
                try {
                    // Counts stay at exactly one only if the per-step tombstones kept both replays
                    // from running a second time.
                    helper.m_246336_(data.buildingTypeCountForGameTest(
                            probe[0].sectId(), "treasure_pavilion") == 1,
                        "COMPLETED per-step tombstone must prevent duplicate building registration");
                    List<WanderingCultivatorEntity> members = level.m_6443_(
                        WanderingCultivatorEntity.class,
                        new AABB(npcPos).m_82400_(8.0),
                        npc -> probe[0].sectId().equals(npc.getSectId()));
                    helper.m_246336_(members.size() == 1,
                        "COMPLETED NPC tombstone must prevent duplicate replay after another rebuild");
                } finally {
                    // This is in a finally block so the probe's records and chunk state are
                    // released even when an assertion above fails.
                    cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                }
            })
            .m_177543_();
    }

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_chunk_reload",
        m_177047_ = 1L,
        m_177042_ = 600
    )
    public static void sectNDurableQueueSurvivesRealChunkUnloadReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(0x0D00, 3, 0x0280));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        SectSavedData data = SectSavedData.get(level);
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Chunk lifecycle fixture must begin with a real forced-chunk ticket");

        helper.m_177425_().m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Forced remote work chunk must become actually loaded"))
            .m_177562_(() -> discardExistingSectNDurableNpc(level, center, "chunk_reload"))
            .m_177552_(() -> helper.m_246336_(
                !hasExistingSectNDurableNpc(level, center, "chunk_reload"),
                "Reusable-world setup must fully retire an old deterministic NPC before unload"))
            .m_177562_(() -> {
                // Removing the ticket is what lets the next step observe a genuinely unloaded
                // chunk, rather than one kept alive by this test.
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
                    "Chunk lifecycle fixture must remove its real forced-chunk ticket");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                "Chunk lifecycle fixture must reach a genuine unloaded state"))
            .m_177562_(() -> {
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
                // Staging happens while the chunk is confirmed unloaded, so neither job can run
                // until the reload ticket below is added.
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104209095655426L, center, piecePos, npcPos, "chunk_reload");
            })
            .m_177546_(12, () -> {
                // After 12 more ticks, both rows must still be INCOMPLETE and no NPC may exist.
                // Work staged for an unloaded chunk has to wait for that chunk.
                helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                        && data.isDeferredSectWorkIncomplete(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) == null,
                    "Unloaded work and its dependent NPC must remain durable INCOMPLETE");
                // Re-adding the ticket drives the real reload path. That path must run
                // initialization before the dependent NPC.
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                    "Durable chunk work must accept a real reload ticket");
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "Reload must finish initialization first and then spawn its dependent NPC"))
            .m_177562_(() -> {
                try {
                    helper.m_246336_(data.buildingTypeCountForGameTest(
                            probe[0].sectId(), "treasure_pavilion") == 1,
                        "Real chunk reload must apply the initialization postcondition once");
                } finally {
                    // Cleanup runs even if the single-application check fails, so later tests do
                    // not inherit the probe or its forced chunk.
                    cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                }
            })
            .m_177543_();
    }

}
