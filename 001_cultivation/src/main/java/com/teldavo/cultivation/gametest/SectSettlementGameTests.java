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
 * Game tests for sect settlement: foundation edge trim, handoff from a worldgen worker thread, and
 * deferred sect work that must survive a SavedData rebuild or a chunk unload. Every test shares
 * SectSavedData with the level, so each one clears its own sect's deferred rows before staging
 * anything.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    private static final int GENERATED_MAZE_RADIUS_SHRINK = 2;

    private static final int NPC_PERFORMANCE_CLEAR_HEIGHT = 12;

    private static final BlockPos RECRUIT_B_BOUNDARY_TEST_OFFSET = new BlockPos(9, 0, 1);

    private static final Method CLEAR_SECT_GROUNDS = findClearSectGroundsMethod();

    private static final int REMOTE_SOURCE_LANE_CHUNK_Z = 4096;

    private static final int REMOTE_SOURCE_LANE_STRIDE = 128;

    private static final int DELAYED_SOURCE_LANE_INDEX = 64;

    private SectSettlementGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 1, m_177042_ = 100)
    public static void waterfrontBuildingFoundationKeepsLevelFlatPerimeter(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(new BlockPos(8, 8, 8));
        int sizeX = 6;
        int sizeZ = 6;
        long seed = 104209097814029L;
        // Insertion order matters. The running index gives each column its bed depth, so the same
        // layout is built on every run.
        Set<BlockPos> perimeter = new LinkedHashSet<>();
        for (int x = origin.m_123341_(); x < origin.m_123341_() + sizeX; x++) {
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() - 1));
            perimeter.add(new BlockPos(x, origin.m_123342_(), origin.m_123343_() + sizeZ));
        }
        for (int z = origin.m_123343_(); z < origin.m_123343_() + sizeZ; z++) {
            perimeter.add(new BlockPos(origin.m_123341_() - 1, origin.m_123342_(), z));
            perimeter.add(new BlockPos(origin.m_123341_() + sizeX, origin.m_123342_(), z));
        }
        // Both loops cover only the footprint span, so the four diagonal corners are added here.
        // With them the ring has 6*2 + 6*2 + 4 = 28 columns.
        perimeter.add(origin.m_7918_(-1, 0, -1));
        perimeter.add(origin.m_7918_(sizeX, 0, -1));
        perimeter.add(origin.m_7918_(-1, 0, sizeZ));
        perimeter.add(origin.m_7918_(sizeX, 0, sizeZ));

        // sizeX / 2 = 3, so the road stair sits at the middle of the -z edge. It is passed to the
        // trim as an exclusion and must come out unchanged.
        BlockPos roadOpening = origin.m_7918_(sizeX / 2, 0, -1);
        Map<BlockPos, Integer> bedHeights = new LinkedHashMap<>();
        int index = 0;
        // Each edge column gets a stone bed at a varying depth, with water above it on every other column.
        for (BlockPos edge : perimeter) {
            // floorMod(index, 4) is in 0..3, so the bed lies 2 to 5 below origin Y. For example,
            // index 5 gives origin Y - 3.
            int bedY = origin.m_123342_() - 2 - Math.floorMod(index, 4);
            bedHeights.put(edge, bedY);
            for (int y = bedY + 1; y <= origin.m_123342_() + 2; y++) {
                // Below origin Y, odd columns get the first state and even columns the second. At
                // origin Y and above, every column gets the second state.
                BlockState fixtureState = y < origin.m_123342_() && (index & 1) == 1
                    ? Blocks.f_49990_.m_49966_()
                    : Blocks.f_50016_.m_49966_();
                level.m_7731_(new BlockPos(edge.m_123341_(), y, edge.m_123343_()), fixtureState, 3);
            }
            level.m_7731_(new BlockPos(edge.m_123341_(), bedY, edge.m_123343_()),
                Blocks.f_50069_.m_49966_(), 3);
            index++;
        }
        level.m_7731_(roadOpening, Blocks.f_50194_.m_49966_(), 3);
        // This is the first column inserted (index 0), so its bed is at origin Y - 2 and this
        // block sits at origin Y - 1. That is the only support cell the check below looks at, so
        // the trim must replace it.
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
            helper.m_246336_(level.m_8055_(edge).m_60713_(Blocks.f_50387_),
                "Every non-road foundation edge must be flat at one baseY: " + edge);
            helper.m_246336_(!level.m_8055_(edge).m_60713_(Blocks.f_50641_),
                "Slope/water sampling must never reintroduce a saw-tooth edge stair: " + edge);
            int bedY = bedHeights.get(edge);
            // Every cell strictly between the edge and the bed must be one of the two support
            // blocks. The bed itself is checked separately and must stay unchanged.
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

        // Snapshot every edge column, place the trim again and require an identical result.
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
                "Foundation edge placement must be deterministic and idempotent at "
                    + entry.getKey());
        }
        // Placement runs synchronously, so the test can pass as soon as the checks hold.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 1, m_177042_ = 200)
    public static void sectNWorldgenWorkerHandoffCompletesWithoutFreeze(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos treasuryPos = helper.m_177449_(new BlockPos(4, 3, 4));
        BlockPos gatehouseOrigin = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos npcSpawnPos = helper.m_177449_(new BlockPos(8, 3, 5));
        // The id is the dimension id, then ":x,z". The trailing "|" added when clearing ends the
        // id, so a prefix ending in ",12" cannot also match ",120".
        String probeSectId = level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();

        SectSavedData.get(level).clearDeferredSectWorkForGameTest(probeSectId + "|");

        // The container and the floor block are placed before staging starts, so the worker sees
        // the treasury and the NPC has ground under it.
        level.m_7731_(treasuryPos, Blocks.f_50087_.m_49966_(), 3);
        level.m_7731_(npcSpawnPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        long seed = 104209095641854L;
        // Stage the sect work from a worldgen worker thread; the server tick must then apply it.
        CompletableFuture<SectSettlementFeature.SectNWorldgenThreadProbe> workerResult =
            CompletableFuture.supplyAsync(
                () -> SectSettlementFeature.stageSectNWorldgenThreadProbeForGameTest(
                    level, seed, center, treasuryPos, gatehouseOrigin, npcSpawnPos),
                Util.m_183991_());
        // This is re-evaluated every tick. It keeps failing until the future is done, so the
        // worker and the server-tick apply must both finish inside the 200-tick limit.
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
            // The only rules asserted are these: 8 entries, entry 0 equal to 1, entries 2 and 3
            // equal, and entry 4 positive and equal to entry 5.
            helper.m_246336_(radiusAudit.length == 8 && radiusAudit[0] == 1L,
                "I6 probe must select a protection-array plan");
            helper.m_246336_(radiusAudit[2] == radiusAudit[3],
                "Every included building AABB must fit the bounded generated-array radius");
            helper.m_246336_(radiusAudit[4] > 0L && radiusAudit[4] == radiusAudit[5],
                "Every planned pillared gatehouse must remain outside that fitted radius");

            SectSavedData data = SectSavedData.get(level);
            helper.m_246336_(data.buildingTypeCountForGameTest(probe.sectId(),
                    "pillared_gatehouse") == 1,
                "Server tick must register the staged pillared gatehouse");
            helper.m_246336_(data.treasuryContainerPositions(probe.sectId()).contains(treasuryPos),
                "Server tick must inspect and register the staged treasury container");
            List<WanderingCultivatorEntity> members = level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(npcSpawnPos).m_82400_(4.0),
                npc -> probe.sectId().equals(npc.getSectId()));
            helper.m_246336_(members.size() == 1,
                "Server tick must spawn exactly one staged sect NPC, got " + members.size());
            WanderingCultivatorEntity npc = members.get(0);
            helper.m_246336_(npc.getCultivatorNameFormat() >= 2,
                "NPC name allocation must finish on the server thread");
            helper.m_246336_(!npc.getCultivatorName().getString().isBlank()
                    && data.usedCultivatorNameCountForGameTest() > 0,
                "Spawned sect NPC must expose and globally reserve its allocated unique name");
            // The NPC and the deferred rows are removed so later tests in the same world start
            // without this sect.
            npc.m_146870_();
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_restart_recovery",
        m_177047_ = 1, m_177042_ = 600)
    public static void sectNDurableQueueRecoversAcrossSavedDataRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3072, 3, 384));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        // These are one-element arrays so the sequence lambdas can assign values that later steps
        // read.
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] chunkDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkDiskImage = new CompoundTag[1];
        SectSavedData data = SectSavedData.get(level);

        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();

        // The work chunk is forced loaded because its chunk NBT carries the replay payload that
        // the load hook reads later.
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Restart fixture must load the target chunk whose NBT owns the replay payload");
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Restart fixture must begin with its payload-authority chunk loaded"))
            .m_177562_(() -> {
        // The runtime is reset again inside the sequence, because ticks between setup and this
        // step may already have run the spawner.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
        probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
            level, 104209095655425L, center, piecePos, npcPos, "restart");
        helper.m_246336_(probe[0].initializationQueued() && probe[0].npcQueued(),
            "Both restart-recovery tasks must enter the process-local scheduling view");

        // Save the chunk through the real ChunkDataEvent hook so the pending work lands in chunk NBT.
        chunkDiskImage[0] = new CompoundTag();
        // The save hook writes pending work into a detached tag, which stands in for the chunk on
        // disk. The outbox is then flushed so both rows exist in SavedData.
        SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, chunkDiskImage[0]));
        SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
        helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                && data.isDeferredSectWorkIncomplete(probe[0].npcKey()),
            "Durable flush must stage both jobs without executing either one");

        // The data is saved and reloaded to mimic a server restart. The snapshot is then copied
        // back into the live instance, since the level keeps using that object.
        CompoundTag diskImage = new CompoundTag();
        data.m_7176_(diskImage);
        SectSavedData rebuilt = SectSavedData.load(diskImage);
        helper.m_246336_(rebuilt.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                && rebuilt.isDeferredSectWorkIncomplete(probe[0].npcKey()),
            "SectSavedData.load must reconstruct both durable INCOMPLETE rows");

        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.restoreDeferredSectWorkSnapshotForGameTest(rebuilt.deferredSectWorkSnapshotForGameTest());
        SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
            chunkDiskImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
        // Ground is placed under the NPC spot before replay, so the dependent spawn has a floor.
        level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "A fresh scheduling view must replay SavedData rows through "
                    + "initialization then the explicitly dependent NPC"))
            .m_177562_(() -> {
        // Rebuild once more from the completed state; the tombstones must block any second replay.
        completedChunkDiskImage[0] = new CompoundTag();
        // The completed state goes through the same save, rebuild and load cycle. Only the
        // COMPLETED rows should stop the work from running a second time.
        SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(new ChunkDataEvent.Save(
            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, completedChunkDiskImage[0]));
        CompoundTag completedDiskImage = new CompoundTag();
        data.m_7176_(completedDiskImage);
        SectSavedData rebuiltCompleted = SectSavedData.load(completedDiskImage);
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.restoreDeferredSectWorkSnapshotForGameTest(rebuiltCompleted.deferredSectWorkSnapshotForGameTest());
        SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(new ChunkDataEvent.Load(
            level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
            completedChunkDiskImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
            }).m_177546_(8, () -> {
        // The try/finally makes sure cleanup runs even when an assertion in the final step throws.
        try {
            helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(),
                    "treasure_pavilion") == 1,
                "COMPLETED per-step tombstone must prevent duplicate building registration");
            List<WanderingCultivatorEntity> members = level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(npcPos).m_82400_(8.0),
                npc -> probe[0].sectId().equals(npc.getSectId()));
            helper.m_246336_(members.size() == 1,
                "COMPLETED NPC tombstone must prevent duplicate replay after another rebuild");
        } finally {
            cleanupSectNDurableProbe(level, data, probe[0], workChunk);
        }
    }).m_177543_();
    }

    /*
     * Work is staged while its chunk is unloaded, must stay INCOMPLETE with no entity,
     * and is applied once a forced ticket reloads the chunk.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_chunk_reload",
        m_177047_ = 1, m_177042_ = 600)
    public static void sectNDurableQueueSurvivesRealChunkUnloadReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(3328, 3, 640));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];
        SectSavedData data = SectSavedData.get(level);

        // Rows from an earlier run at this fixed position are cleared first. The position and the
        // seed are fixed, so the keys repeat from run to run.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Chunk lifecycle fixture must begin with a real forced-chunk ticket");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                "Forced remote work chunk must become actually loaded"))
            .m_177562_(() -> discardExistingSectNDurableNpc(level, center, "chunk_reload"))
            .m_177552_(() -> helper.m_246336_(
                !hasExistingSectNDurableNpc(level, center, "chunk_reload"),
                "Reusable-world setup must fully retire an old deterministic NPC before unload"))
            .m_177562_(() -> {
        // Releasing the forced ticket is what lets the chunk reach the null (unloaded) state
        // checked next.
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
            "Chunk lifecycle fixture must remove its real forced-chunk ticket");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                "Chunk lifecycle fixture must reach a genuine unloaded state"))
            .m_177562_(() -> {
        // Staging happens only after the chunk is confirmed unloaded, so the work is recorded
        // without a loaded chunk to apply it to.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest(probeSectPrefix(level, center));
        probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
            level, 104209095655426L, center, piecePos, npcPos, "chunk_reload");
            }).m_177546_(12, () -> {
        helper.m_246336_(data.isDeferredSectWorkIncomplete(probe[0].initializationKey())
                && data.isDeferredSectWorkIncomplete(probe[0].npcKey())
                && level.m_8791_(probe[0].npcId()) == null,
            "Unloaded work and its dependent NPC must remain durable INCOMPLETE");

        // The reload ticket is requested only after the INCOMPLETE state and the absent entity
        // have been confirmed.
        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
            "Durable chunk work must accept a real reload ticket");
        // Ground under the NPC spot is placed in the same step as the reload request, so the
        // dependent spawn has a floor once initialization completes.
        level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "Reload must finish initialization first and then spawn its dependent NPC"))
            .m_177562_(() -> {
        try {
            helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(),
                    "treasure_pavilion") == 1,
                "Real chunk reload must apply the initialization postcondition once");
        } finally {
            cleanupSectNDurableProbe(level, data, probe[0], workChunk);
        }
    }).m_177543_();
    }

}
