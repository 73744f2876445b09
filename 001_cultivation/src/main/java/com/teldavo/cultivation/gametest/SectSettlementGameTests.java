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
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import com.teldavo.cultivation.event.SectDropMergeHandler;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.item.SectTokenItem;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;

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

/**
 * Game tests for durable deferred sect work. Each test stages a probe, captures chunk and global
 * images, simulates a restart by resetting runtime state and restoring those images, then checks
 * which postconditions get replayed.
 */

    /**
     * A COMPLETED row whose NPC entity is missing after a restart must downgrade and replay. A
     * second restart that sees every postcondition must then prune the rows.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_completed_split_brain",
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void sectNCompletedMissingEntityDowngradesAndReplays(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        long seed = 104_209_095_720_962L;
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // Clears leftover rows whose keys start with this sect's id plus "|", so counts checked
        // later include only this run's rows.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // Removes any NPC left by an earlier run, so the entity-absent check below cannot be
        // fooled by a stale entity.
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // Single-element holders let later lambda steps fill in values that earlier steps
        // captured, because captured locals must be effectively final.
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];

        // Every step below builds chunk events from this chunk, so it must be loaded first.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Split-brain fixture must load its target chunk"
                ))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, seed, center, piecePos, npcPos, "split_brain"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Fixture must first reach a complete in-memory transaction"
                ))
                .m_177562_(() -> {
                    // The chunk image and the global snapshot are both taken while the transaction
                    // is complete, so both record COMPLETED.
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    completedChunkImage[0]
                            )
                    );
                    completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    // Removing the NPC makes the entity image behave like an older one taken
                    // before the spawn, while the work rows still say COMPLETED.
                    Entity existing = level.m_8791_(probe[0].npcId());
                    if (existing instanceof WanderingCultivatorEntity npc) {
                        npc.m_146870_();
                    }

                    // Runtime queues are reset first so nothing from before the simulated restart
                    // survives. Global rows are restored before the chunk Load, so the load
                    // handler sees them.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    completedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                    // Checked in the same step as the Load. The replay is expected on a later
                    // tick, so a spawn inside the load handler would fail this assertion.
                    helper.m_246336_(
                            level.m_8791_(probe[0].npcId()) == null,
                            "Simulated older entity image must omit the completed deterministic NPC"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Loaded COMPLETED must downgrade and replay when its entity postcondition is absent"
                ))
                .m_177562_(() -> {
                    // A second save and restart, this time with both postconditions present. The
                    // rows must compact and prune, leaving a count of 0.
                    CompoundTag repairedChunkImage = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    repairedChunkImage
                            )
                    );
                    CompoundTag repairedImage = data.deferredSectWorkSnapshotForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(repairedImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    repairedChunkImage,
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "A later restart that observes both postconditions must compact and prune the rows"
                ))
                .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
                .m_177543_();
    }

    /**
     * Timeout of 900 covers two 60-tick waits plus several save and restart cycles.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_missing_building_convergence",
            m_177047_ = 1L,
            m_177042_ = 900
    )
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        long seed = 104_209_097_228_289L;
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] completedGlobalImage = new CompoundTag[1];
        CompoundTag[] repairedChunkImage = new CompoundTag[1];
        CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        int[] replayCountAfterRepair = new int[1];
        String spawnClaim = "sect_n_durable_missing_building";
        // This key places the target prefix after a different leading segment. The prune check
        // below shows that removing the target rows leaves this entry pending.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;

        data.clearDeferredSectWorkForGameTest(prefix);
        // Drops any SectRecord from an earlier run, so the building count of 1 checked later comes
        // only from this run.
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // The chunk must stay loaded through replays and both 60-tick waits. The assertion below
        // confirms the force took effect.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(
                level.m_8902_().contains(workChunk.m_45588_()),
                "Missing-building fixture must keep its recovery chunk forced"
        );

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Missing-building fixture chunk must become loaded"
                ))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, seed, center, piecePos, npcPos, "missing_building"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && data.buildingTypeCountForGameTest(
                                        probe[0].sectId(), "treasure_pavilion"
                                ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                        "Fixture must first complete every authoritative building/NPC postcondition"
                ))
                .m_177562_(() -> {
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    completedChunkImage[0]
                            )
                    );
                    // The crash image must still hold COMPLETED with "building" in completedSteps.
                    // The list type 8 is the NBT string tag type.
                    CompoundTag initializationRow = requireChunkIntentRow(
                            helper, completedChunkImage[0], probe[0].initializationKey()
                    );
                    helper.m_246336_(
                            "COMPLETED".equals(initializationRow.m_128461_("state"))
                                    && initializationRow.m_128437_("completedSteps", 8)
                                    .contains(StringTag.m_129297_("building")),
                            "Crash image must retain COMPLETED plus the stale building step"
                    );

                    // The outbox is flushed before the snapshot, because the assertion below
                    // requires a non-empty payload compound (NBT type 10) in the global row.
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    CompoundTag globalInitialization = requireDeferredGlobalRow(
                            helper, completedGlobalImage[0], probe[0].initializationKey()
                    );
                    helper.m_246336_(
                            globalInitialization.m_128425_("payload", 10)
                                    && !globalInitialization.m_128469_("payload")
                                    .m_128456_(),
                            "Global-first crash image must retain the full initialization outbox"
                    );
                    // Only the SectRecord is removed, so the deferred rows stay COMPLETED while
                    // their postconditions are gone.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Fixture must remove only the global SectRecord"
                    );
                    // Confirms the building, member and claim are all truly absent, so the replay
                    // that follows is measurable.
                    helper.m_246336_(
                            data.buildingTypeCountForGameTest(
                                    probe[0].sectId(), "treasure_pavilion"
                            ) == 0
                                    && !data.isRegisteredNpcMember(
                                            probe[0].sectId(), probe[0].npcId()
                                    )
                                    && !data.hasSpawnClaim(
                                            probe[0].sectId(), spawnClaim
                                    ),
                            "All global postconditions must really be absent before replay"
                    );

                    // Restart with the global image only and no chunk Load. The next check expects
                    // exactly one replay per key from the global outbox alone.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "The global recovery outbox alone must replay each missing postcondition once, "
                                + "restore building/member/claim, and drain every runtime queue"
                ))
                .m_177562_(() -> {
                    // Total replays for the prefix are recorded, so the 60-tick check can prove
                    // Save events added none.
                    replayCountAfterRepair[0] = SectSettlementFeature
                            .DeferredSectNpcSpawner.replayCountForGameTest(prefix);
                    // Two consecutive Saves, with the first image discarded. Repeated Saves must
                    // not trigger replay or change row state.
                    CompoundTag firstSave = new CompoundTag();
                    repairedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    firstSave
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    repairedChunkImage[0]
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    // With the record removed again, any replay caused by Save would show up as
                    // restored postconditions in the next check.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Save-gate phase must remove the repaired SectRecord again"
                    );
                })
                .m_177546_(60, () -> {
                    // Expects both rows to stay present (count 2) and COMPLETED, and the
                    // postconditions to stay missing. Only a Load may repair them.
                    helper.m_246336_(
                            SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(prefix) == replayCountAfterRepair[0]
                                    && data.buildingTypeCountForGameTest(
                                    probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(
                                    probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(
                                    probe[0].sectId(), spawnClaim)
                                    && data.deferredSectWorkCountForGameTest(prefix) == 2
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].initializationKey()
                            ) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].npcKey()
                            ) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && !SectSettlementFeature.DeferredSectNpcSpawner
                                    .hasRuntimeWorkForGameTest(prefix),
                            "Repeated Save events must leave missing postconditions untouched, keep both rows COMPLETED, "
                                    + "and add no replay warnings"
                    );
                    // A true restart with the saved chunk image and no global restore. Each key's
                    // replay count is compared against 1 again, so each phase expects a single
                    // replay per key.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    repairedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey())
                                == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "A fresh true Load must replay each missing postcondition exactly once"
                ))
                .m_177562_(() -> {
                    // Postconditions now hold, so this save, flush and Load must prune both target
                    // rows, bringing the prefix count to 0.
                    secondRepairChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    secondRepairChunkImage[0]
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    secondRepairChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                    // The unrelated validation is registered in the same step as the Load, before
                    // the prune is observed on a later tick.
                    helper.m_246336_(
                            SectSettlementFeature.DeferredSectNpcSpawner
                                    .holdUnrelatedDelayedValidationForGameTest(
                                            data.deferredSectWorkSnapshot(
                                                    probe[0].initializationKey()
                                            ),
                                            unrelatedPruneBlocker
                                    ),
                            "Prune regression must retain an unrelated delayed validation"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(prefix) == 0
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(unrelatedPruneBlocker),
                        "The next satisfied true Load must prune both target rows while an unrelated "
                                + "delayed validation remains pending"
                ))
                .m_177562_(() -> {
                    // Even after the global rows are pruned, the chunk image must still carry
                    // VERIFIED rows with non-empty payloads for recovery.
                    verifiedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    level,
                                    verifiedChunkImage[0]
                            )
                    );
                    CompoundTag verifiedInitialization = requireChunkIntentRow(
                            helper, verifiedChunkImage[0], probe[0].initializationKey()
                    );
                    CompoundTag verifiedNpc = requireChunkIntentRow(
                            helper, verifiedChunkImage[0], probe[0].npcKey()
                    );
                    helper.m_246336_(
                            "VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                                    && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                                    && verifiedInitialization.m_128425_("payload", 10)
                                    && !verifiedInitialization.m_128469_("payload")
                                    .m_128456_()
                                    && verifiedNpc.m_128425_("payload", 10)
                                    && !verifiedNpc.m_128469_("payload").m_128456_(),
                            "Both VERIFIED chunk rows must retain deterministic recovery payloads"
                    );

                    // Both the record and the global rows are removed, so the Load below has only
                    // the VERIFIED chunk payloads to recover from.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "VERIFIED recovery phase must remove the SectRecord"
                    );
                    data.clearDeferredSectWorkForGameTest(prefix);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    verifiedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey())
                                == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "VERIFIED payload alone must restore both global postconditions and converge"
                ))
                .m_177546_(60, () -> {
                    // Cleanup sits in finally so the chunk and probe are released even when this
                    // last assertion throws.
                    try {
                        helper.m_246336_(
                                SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(
                                                probe[0].initializationKey()
                                        ) == 1
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(
                                                probe[0].npcKey()
                                        ) == 1
                                        && !SectSettlementFeature
                                        .DeferredSectNpcSpawner
                                        .hasRuntimeWorkForGameTest(prefix),
                                "Converged recovery warnings and queues must remain stable for 60 ticks"
                        );
                    } finally {
                        cleanupSectNDurableProbe(
                                level, data, probe[0], workChunk
                        );
                    }
                })
                .m_177543_();
    }

/**
 * These tests all use the "sect_cleanup_empty" template and clear the state they create, because
 * saved data outlives a single test.
 */

    // ── SECT-N NPC 耐久流水的真实游戏内证明 ─────────────────────────

    /**
     * 完成、落盘、恢复并压缩之后，以相同参数确定性重放，不得重复生成 NPC 或重复登记建筑。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_compaction_replay", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompactionDoesNotPermitDuplicateGeneration(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // The trailing "|" ends the sect id, so clearing by prefix cannot also match a longer id:
        // a prefix ending ":8,8|" does not match ":8,80|".
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        // Runtime state is reset and any NPC left from an earlier run is discarded first. A
        // leftover with the same id would otherwise make the member count above 1.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "compact");
        // A single-element array lets the step lambdas share the probe that is only assigned in a
        // later step.
        final SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Compaction fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    // This seed and these positions must match the replay exactly, or the replay
                    // would not be deterministic and the duplicate checks would prove nothing.
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                            104_209_095_720_963L, center, piecePos, npcPos, "compact");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                        && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Compaction fixture must first complete"))
                .m_177562_(() -> {
                    CompoundTag chunkImage = new CompoundTag();
                    // The chunk is saved before the runtime reset so that the image reflects the
                    // completed work. It is loaded only after the global snapshot is restored, in
                    // the same order as a real reload.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level, chunkImage));
                    // 模拟卸载存盘：区块镜像与全局快照落盘后清空运行时，再从磁盘镜像恢复。
                    CompoundTag diskImage = data.deferredSectWorkSnapshotForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(diskImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    chunkImage, ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "Verified rows must retire instead of retaining full payload tombstones"))
                // 清空运行时后以相同参数重放，验证幂等。
                .m_177562_(() -> {
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.SectNDurableWorkProbe replay =
                            SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_095_720_963L, center, piecePos, npcPos, "compact");
                    // The replay must be accepted and queued, not refused. The later single-NPC
                    // and single-building checks then show that idempotency comes from the
                    // registration itself.
                    helper.m_246336_(replay.initializationQueued() && replay.npcQueued(),
                            "Pruned proof must permit deterministic idempotent replay");
                })
                .m_177546_(20, () -> {
                    // The finally block cleans up even when an assertion throws, so a failed run
                    // leaves no queued work, sect record or NPC behind for the next run.
                    try {
                        // NPCs are counted by sect id inside an 8-block inflated box around
                        // npcPos. A duplicate spawned under a different UUID would still be
                        // counted.
                        List<WanderingCultivatorEntity> members = level.m_6443_(
                                WanderingCultivatorEntity.class, new AABB(npcPos).m_82400_(8.0),
                                npc -> probe[0].sectId().equals(npc.getSectId()));
                        helper.m_246336_(members.size() == 1,
                                "Deterministic replay after compaction must not double-spawn an NPC");
                        helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(),
                                "treasure_pavilion") == 1,
                                "Set-idempotent building registration must remain exactly one");
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }

    /**
     * 生成大量历史并只回访其中一部分后，全局延迟工作的 NBT 镜像须按键保持有界。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // This clears all scale-history work by prefix before the test and again afterwards, so
        // repeated runs start from zero rows.
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");

        final int generated = 4096;
        final int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);

        helper.m_246336_(audit.generated() == generated && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        // With 4096 generated and 1024 revisited, exactly 3072 completed keys must stay in the
        // global index. Payload and journal rows must match that count one for one.
        helper.m_246336_(audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        // 按键平均的序列化字节数，用于判断镜像是否按键有界。
        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        // Bytes are averaged per key. The completed image holds all 4096 keys, so 2,097,152 bytes
        // would give 512 per key. The partial image keeps only the 3072 keys never revisited.
        // Math.max keeps a tiny image from averaging to 0.
        int completedPerKey = Math.max(1, completedBytes / generated);
        int partialPerKey = Math.max(1, partialBytes / (generated - revisited));
        helper.m_246336_(completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Rows that are never revisited must not grow after a restart. The per-key sizes of the
        // two images may differ by at most 64 bytes.
        helper.m_246336_(Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed="
                        + completedPerKey + ", partial=" + partialPerKey);

        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static int serializedNbtBytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before the size is read, so every written byte is counted.
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            return bytes.size();
        } catch (IOException exception) {
            // The checked exception is rethrown unchecked, which fails the test instead of
            // returning a false size.
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(GameTestHelper helper,
                                                     CompoundTag image, String key) {
        ListTag rows = image == null
                ? new ListTag() : image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + key);
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(GameTestHelper helper,
                                                        CompoundTag image, String key) {
        ListTag rows = image == null
                ? new ListTag() : image.m_128437_("deferredSectWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + key);
        return new CompoundTag();
    }

    private static void assertSavedJournalState(GameTestHelper helper, CompoundTag row,
                                                String expectedState,
                                                String message) {
        helper.m_246336_(expectedState.equals(row.m_128461_("state"))
                        && row.m_128425_("payload", 10)
                        && !row.m_128469_("payload").m_128456_()
                        && row.m_128451_("attempts") > 0
                        && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                        && row.m_128454_("nextEligibleTick") == ("INCOMPLETE".equals(
                                expectedState) ? Long.MAX_VALUE : Long.MIN_VALUE)
                        && row.m_128437_("completedSteps", 8)
                                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(GameTestHelper helper,
                                                     SectSavedData.DeferredSectWorkSnapshot restored,
                                                     CompoundTag savedRow,
                                                     String expectedState) {
        Set<String> savedSteps = new HashSet<>();
        ListTag rows = savedRow.m_128437_("completedSteps", 8);
        for (int index = 0; index < rows.size(); index++) {
            savedSteps.add(rows.m_128778_(index));
        }
        helper.m_246336_(restored != null
                        && expectedState.equals(restored.state().name())
                        && restored.payload().equals(savedRow.m_128469_("payload"))
                        && restored.attempts() == savedRow.m_128451_("attempts")
                        && restored.lastAttemptTick() == savedRow.m_128454_("lastAttemptTick")
                        && restored.nextEligibleTick() == savedRow.m_128454_("nextEligibleTick")
                        && restored.completedSteps().equals(savedSteps),
                "Reloaded " + expectedState
                        + " journal must retain payload, retry budget, and completed steps");
    }

    private static void cleanupSectNDurableProbe(ServerLevel level,
                                                 SectSavedData data,
                                                 SectSettlementFeature.SectNDurableWorkProbe probe,
                                                 ChunkPos workChunk) {
        // The probe is null if the staging step never ran. Runtime state and the chunk are still
        // torn down in that case.
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    private static String sectIdFor(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        // The result depends only on the chunk that contains the raw position, plus 4 on x and z,
        // and keeps the raw y. Every position in one chunk therefore gives the same center, and
        // workChunk is derived from that center.
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    private static void discardExistingSectNDurableNpc(ServerLevel level,
                                                       BlockPos center,
                                                       String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        // A direct lookup by id is tried first. If that finds nothing, an 8-block box around
        // center is scanned for an entity with the same UUID.
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        level.m_6443_(
                WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                candidate -> id.equals(candidate.m_20148_())).forEach(Entity::m_146870_);
    }

    private static boolean hasExistingSectNDurableNpc(ServerLevel level,
                                                      BlockPos center,
                                                      String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity) {
            return true;
        }
        return !level.m_6443_(
                WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }

    // ── worldgen 预过滤的真实游戏内证明 ────────────────────────────────

    /**
     * 逐 cell 断言：几何摘要确定可复现；每个被扫描的区块要么放置要么被预过滤；
     * 放置 cell 不会滤掉自己的目标区块，放置区块不超出影响半径，且远角被跳过。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        long worldSeed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Cells run from -6 to 6 on each axis, a 13 by 13 grid of origins spaced 32 apart, from
        // -192 to 192.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                int originX = cx * 32;
                int originZ = cz * 32;
                // The digest is computed twice with identical inputs, and any difference means the
                // geometry is not deterministic.
                long[] a = SectSettlementFeature.cellGeometryDigestForTest(worldSeed, originX, originZ);
                long[] b = SectSettlementFeature.cellGeometryDigestForTest(worldSeed, originX, originZ);
                helper.m_246336_(Arrays.equals(a, b),
                        "Cell geometry must be deterministic for the same seed/cell");

                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(
                        worldSeed, originX, originZ, 15);
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];
                // Every scanned chunk is counted exactly once, as either placing or skipped.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");
                if (placing > 0L) {
                    placingCellsChecked++;
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Placing chunks must lie within Chebyshev distance 12 of the target, while
                    // the two far corners at 13 must be skipped.
                    helper.m_246336_(maxPlacingCheby <= 12L,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    if (cornerNeSkipped && cornerSwSkipped) {
                        cornerCutCells++;
                    }
                }
            }
        }
        // At least one placing cell is required, or the per-cell checks would pass without testing
        // anything.
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        // Both far corners must be skipped in every placing cell, not just in some of them.
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the prefilter ("
                        + cornerCutCells + " of " + placingCellsChecked + ")");
        helper.m_177412_();
    }

    // ── 宗门 NPC 掉落合并的真实游戏内证明 ──────────────────────

    /**
     * 合并掉落须减少堆数、不超过最大堆叠、不丢件、不引入其他物品，不可堆叠物品保持单件。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        List<ItemStack> input = new ArrayList<>();
        // The input is 100 single stacks of the first item, two 40-stacks of the second and two
        // single units of the third. With a maximum stack of 64, merging gives 64+36 and 64+16
        // plus the two single units, six stacks in all.
        for (int i = 0; i < 100; i++) {
            input.add(new ItemStack(Items.f_151050_, 1));
        }
        input.add(new ItemStack(Items.f_42415_, 40));
        input.add(new ItemStack(Items.f_42415_, 40));
        input.add(new ItemStack(Items.f_42388_));
        input.add(new ItemStack(Items.f_42388_));

        int inputSize = input.size();
        List<ItemStack> merged = SectDropMergeHandler.mergeStacks(input);
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");

        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (ItemStack stack : merged) {
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(Items.f_42388_)) {
                swords += stack.m_41613_();
                // Units of the third item must stay one per stack even though two of them are
                // present.
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got " + merged.size());
        helper.m_177412_();
    }

    // ── 地府奈何桥起点的有界性 ──────────────────

    /**
     * 任意魂魄、任意到访次数得到的桥起点，都须落在出生点附近的有界范围内。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int min = NaiheBridgeBuilder.minOriginCoordinateForTest();
        int max = NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // Origins from every soul and visit are checked against the reported minimum and maximum.
        // The maximum itself must not exceed 1408.
        helper.m_246336_(max <= 1408,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + max);
        for (int sample = 0; sample < 256; sample++) {
            // The multipliers use sample + 1 so that sample 0 does not get zero high and low bits.
            // Long products wrap on overflow, which is fine because the values only need to be
            // distinct and repeatable: 256 souls times 40 visits gives 10240 origins.
            UUID soul = new UUID(-7046029254386353131L * (sample + 1),
                    -4417276706812531889L * (sample + 1) + 7L);
            for (int visit = 0; visit < 40; visit++) {
                int[] origin = NaiheBridgeBuilder.originSeedForTest(soul, visit);
                helper.m_246336_(origin[0] >= min && origin[0] <= max
                                && origin[1] >= min && origin[1] <= max,
                        "Every difu bridge origin must stay within the bounded near-spawn box, got ["
                                + origin[0] + ", " + origin[1] + "]");
            }
        }
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement: clearing vegetation from sect grounds, and activating,
 * recalibrating, reloading and re-registering a generated formation core. Each test places its own
 * blocks inside the shared "sect_cleanup_empty" structure.
 */

    /**
     * Plants a tree, a vine, grass, bamboo, a mushroom and a detached leaf block on flat ground,
     * plus one log column in a protected footprint. Cleanup must remove all vegetation but keep
     * only that log.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int groundY = center.m_123342_() - 1;
        // The bounds cover 21 by 21 columns, from center minus 10 to center plus 10 on X and Z,
        // and the level's full build height. For a center X of 100 that is X 90 to 110.
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10,
                level.m_141937_(),
                center.m_123343_() - 10,
                center.m_123341_() + 10,
                level.m_151558_() - 1,
                center.m_123343_() + 10);
        // This sentinel sits 30 blocks above ground and is placed before the ground is prepared.
        // The assertion below therefore proves preparation clears the column far above the tallest
        // fixture block at groundY + 16.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30, center.m_123343_() + 2);
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);

        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        // The trunk fills groundY + 1 to groundY + 13, so the canopy starting at + 11 overlaps its
        // top three blocks.
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        // The canopy is a 5 by 5 square per layer with |dx| + |dz| <= 3. Only the four corners,
        // where 2 + 2 = 4, are left out, so each layer has 21 blocks.
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }

        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);
        // The bamboo column is six blocks tall. The assertion checks groundY + 5, so clearing only
        // its base would not pass.
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);

        // The protected column sits at +5, +5 from the center, away from the tree. The footprint
        // set holds only its packed X/Z key, with no Y. A column counts as protected whatever the
        // height.
        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        Set<Long> protectedFootprint = new HashSet<>();
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        // The log column spans groundY + 1 to + 4. The leaves placed one block to its +X side fall
        // outside the footprint and must still be cleared.
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        // The protected footprint is passed in rather than read from the world. Only this set
        // tells the log column apart from the natural trunk.
        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        // Each vegetation feature is probed at one position, mostly part way up, so a cleanup that
        // stops at ground level fails here.
        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");

        // Only the middle of the protected log column is checked.
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ, "leaves beside protected template log");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // The four array slots are each three blocks from the core. Later tests reuse the same
        // layout, so slot positions match across tests.
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        // With radius 73, the maze flag is expected at 71. The maze radius is always the
        // protection radius minus 2.
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 85801L, corePos, true, plannedRadius);
        // Every slot is claimed for the sect, and the core is registered with the radius, before
        // the core is configured. Lazy activation and recalibration read this same saved data.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(FormationType.MAZE),
                "Generated array should enable maze formation");
        // The rejuvenation slot is replaced by a spirit vein core, asserted below. No rejuvenation
        // flag exists, so that formation must stay off.
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Maze flag radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(level.m_8055_(secondSpiritCorePos).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()),
                "Generated rejuvenation slot should be an immortal spirit vein core");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreLazyActivatesFromSectData(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 81;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86201L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Nothing configures the core directly here. A single server tick must be enough to
        // activate it from saved sect data alone.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        core.serverTick();
        // Exactly two flags are expected, protection and maze. The spirit core slots are not
        // counted as flags.
        helper.m_246336_(core.scanFlagsCount() == 2, "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Lazy activation should enable sect protection");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Lazy sect protection radius should match generated sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Lazy maze radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Lazy activation should not enable rejuvenation without a generated rejuvenation flag");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedActiveArrayRecalibratesFromSectData(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        // The stale radius 31 gives a maze radius of 29. The corrected radius 92 gives 90.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86202L, corePos, true, staleRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, staleRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, staleRadius), staleRadius);
        helper.m_246336_(configured, "Generated sect array core should start active with stale radius");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == staleRadius,
                "Test setup should leave the protection flag at the stale radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == staleRadius - 2,
                "Test setup should leave the maze flag two blocks smaller than the stale protection radius");

        // Re-registering the same core with a new radius updates saved data only. The core keeps
        // radius 31 until the configure call below.
        data.registerCore(sect.id, corePos, correctedRadius);
        // The core is already active. This call must still return true and apply the saved radius,
        // not skip the active core.
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");

        // Protection still yields exactly one sphere. It is centered on the core plate, not on the
        // flag, and uses the corrected radius.
        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = core.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1,
                "Recalibrated sect protection should still have one sphere for its generated flag");
        helper.m_246336_(protectionSpheres.get(0).center().equals(corePos),
                "Recalibrated sect protection sphere should be centered on the linked core plate (v0.1.996)");
        helper.m_246336_(protectionSpheres.get(0).radius() == correctedRadius,
                "Recalibrated sect protection sphere should use the corrected sect radius");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedInactiveConfiguredArrayDoesNotAutoReactivate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 86203L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Activation goes through saved data, the same path the inactive check uses below.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        // An explicit deactivation must persist. A second call with unchanged saved data must
        // return false and leave the core inactive.
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

        boolean reactivated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(!reactivated, "Configured inactive generated core should not silently auto-reactivate");
        helper.m_246336_(!core.isActive(), "Configured inactive generated core should remain inactive");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayFlagSpheresSurviveCoreReload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray("Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The core is saved to a tag and loaded into a new entity that is never placed in the
        // level. Its protection sphere and maze radius must come from the tag alone.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1,
                "Reloaded sect protection should keep one sphere for its flag");
        FormationCorePlateBlockEntity.FormationSphere sphere = protectionSpheres.get(0);
        helper.m_246336_(sphere.center().equals(corePos),
                "Reloaded sect protection sphere should be centered on the linked core plate (v0.1.996)");
        helper.m_246336_(sphere.radius() == plannedRadius,
                "Reloaded sect protection sphere radius should match generated sect radius");
        helper.m_246336_(reloaded.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Reloaded maze flag radius should stay two blocks smaller than sect protection radius");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void activeSectProtectionReregistersAfterTransientRemoval(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray("Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                "Activated sect protection dome should be registered before transient removal");

        // The first call must unregister the runtime dome. Registration is checked again only
        // after the server tick. The core's active state must survive without any manual
        // reactivation.
        core.m_7651_();
        helper.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core),
                "Transient removal should unregister the runtime dome");

        core.m_6339_();
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        // Each of these cells is exactly radius cells from the core along one axis, so each lies
        // on the shell.
        BlockPos waterPos = corePos.m_122030_(radius);
        BlockPos cropPos = corePos.m_122025_(radius);
        BlockPos solidShellPos = corePos.m_122020_(radius);
        // Age 5 is a value the test can tell apart, so line 78 can show the shell left the crop
        // state alone.
        BlockState wheatAgeFive = ((CropBlock) Blocks.f_50092_).m_52289_(5);
        level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropPos, wheatAgeFive, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        // The flag offset of 2 lies inside the radius, and the same radius is given both for the
        // flag and for the array.
        boolean configured = core.configureGeneratedSectArray("Visual Shell Test",
                Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");
        helper.m_246336_(core.isProtectedShellBlock(waterPos.m_121878_()),
                "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropPos.m_121878_()),
                "Crop shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()),
                "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(),
                "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterPos.m_121878_()),
                "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropPos.m_121878_()),
                "Crop shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(level.m_8055_(waterPos).m_60713_(Blocks.f_49990_),
                "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropPos).m_60713_(Blocks.f_50092_),
                "Sect protection shell should not replace farmland crops");
        helper.m_246336_(level.m_8055_(cropPos).m_61143_(CropBlock.f_52244_) == 5,
                "Sect protection shell should preserve crop age");
        helper.m_246336_(!level.m_8055_(waterPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Crop shell cell should not become the physical barrier block");

        // The saved tag must list no unchanged cells, which keeps core NBT small however many
        // shell cells there are.
        CompoundTag compactShellMetadata = core.m_187480_();
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(!containsShellState(savedShellStates, waterPos)
                && !containsShellState(savedShellStates, cropPos)
                && !containsShellState(savedShellStates, solidShellPos),
                "Unchanged water, crops, and solid terrain must not be copied into core NBT");

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        // The zombie stands at the centre of the crop cell, so it overlaps a pass-through shell
        // cell.
        zombie.m_7678_(cropPos.m_123341_() + 0.5, cropPos.m_123342_(), cropPos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(zombie);
        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie),
                "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
                "Living-tick local collision should repel a hostile without a dome-volume scan");
        zombie.m_146870_();

        // This cell, radius cells out, is made air by a direct block write that bypasses the core,
        // so the collision check has to rely on shell geometry rather than on stored cell state.
        BlockPos rawGapPos = corePos.m_122013_(radius);
        level.m_7731_(rawGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(rawGapPos.m_123341_() + 0.5, rawGapPos.m_123342_(), rawGapPos.m_123343_() + 0.5, 0.0F,
                0.0F);
        level.m_7967_(rawGapZombie);
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry");
        rawGapZombie.m_146870_();

        Vec3 highSpeedStart = Vec3.m_82539_(corePos.m_122013_(radius + 3));
        Vec3 highSpeedEnd = Vec3.m_82539_(corePos.m_122013_(radius - 2));
        Zombie highSpeedZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(highSpeedZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        highSpeedZombie.m_7678_(highSpeedEnd.f_82479_, highSpeedEnd.f_82480_, highSpeedEnd.f_82481_, 0.0F, 0.0F);
        level.m_7967_(highSpeedZombie);
        // The endpoint lies inside the shell while the previous-tick position lies outside it,
        // so the movement of this tick crosses the shell.
        highSpeedZombie.f_19790_ = highSpeedStart.f_82479_;
        highSpeedZombie.f_19791_ = highSpeedStart.f_82480_;
        highSpeedZombie.f_19792_ = highSpeedStart.f_82481_;
        // The end point is 2 cells from the core and the previous-tick point 7 cells out, so a
        // check on the end point alone sees nothing, and only a swept test can catch the crossing.
        helper.m_246336_(!core.touchesPassThroughProtectedShellBlock(highSpeedZombie),
                "High-speed fixture endpoint must already be clear of the shell");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(highSpeedZombie),
                "Swept living collision must catch an outside-to-inside raw-air shell crossing");
        // A squared distance under 1.0E-6 means the zombie was put back at its previous-tick
        // point, not merely stopped.
        helper.m_246336_(highSpeedZombie.m_20182_().m_82557_(highSpeedStart) < 1.0E-6,
                "Rejected high-speed crossing must return the mover to its pre-crossing side");
        highSpeedZombie.m_146870_();

        // A player holding a token linked to this core may make the same swept crossing.
        ServerPlayer tokenBearer = FakePlayerFactory.get(level,
                new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer"));
        helper.m_246336_(tokenBearer.m_150109_().m_36054_(SectTokenItem.createLinked(
                level, corePos, "Visual Shell Test", tokenBearer.m_36316_().getName(), false, 1)),
                "Token-bearer fixture should accept a linked sect token");
        // The player gets the same end point and previous-tick point as the zombie, so the token
        // is the only difference between the two cases.
        tokenBearer.m_7678_(highSpeedEnd.f_82479_, highSpeedEnd.f_82480_, highSpeedEnd.f_82481_, 0.0F, 0.0F);
        tokenBearer.f_19790_ = highSpeedStart.f_82479_;
        tokenBearer.f_19791_ = highSpeedStart.f_82480_;
        tokenBearer.f_19792_ = highSpeedStart.f_82481_;
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(tokenBearer, level, corePos),
                "Linked token fixture must hold passage authority for this core");
        helper.m_246336_(!SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(tokenBearer),
                "A correct linked token must still allow the same swept shell crossing");
        // The player must stay at the end point, because an allowed crossing moves no one.
        helper.m_246336_(tokenBearer.m_20182_().m_82557_(highSpeedEnd) < 1.0E-6,
                "Authorized swept crossing must not move the token bearer");
        helper.m_177412_();
    }

    // Strips the metadata version and pass-through flags from a saved core, adds oversized barrier
    // and terrain lists, and checks how a fresh core loads and rewrites that data.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void legacySectShellTerrainIndexIsPrunedOnLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockPos solidShellPos = corePos.m_122020_(radius);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray("Legacy Shell Metadata Test",
                Map.of(protectionFlagPos, radius), radius),
                "Legacy shell metadata fixture should activate");

        CompoundTag legacy = core.m_187480_();
        // Removing the version and pass-through keys makes the tag look like data saved before
        // versioning, so loading takes the legacy path.
        legacy.m_128473_("shellMetadataVersion");
        legacy.m_128473_("hasPassThroughShellBlocks");
        legacy.m_128473_("passThroughShellState");
        // Far-off barrier positions, each distinct through the i offset; line 198 requires all
        // 80869 to survive the reload even though the terrain list is dropped.
        long[] legacyPlacedBarriers = new long[80869];
        for (int i = 0; i < legacyPlacedBarriers.length; i++) {
            legacyPlacedBarriers[i] = corePos.m_7918_(2048 + i, -48, 2048).m_121878_();
        }
        legacy.m_128388_("placedBarriers", legacyPlacedBarriers);
        ListTag oversizedTerrainIndex = new ListTag();
        // Every entry is plain stone far outside the shell, so none may be kept after reload, and
        // pure stone alone must not flip the pass-through state away from UNKNOWN.
        for (int i = 0; i < 66210; i++) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("p", corePos.m_7918_(1024 + i, -32, 1024).m_121878_());
            entry.m_128365_("s", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
            oversizedTerrainIndex.add(entry);
        }
        legacy.m_128365_("savedShellStates", oversizedTerrainIndex);

        // This core is never placed in the level; it exists only to load the edited tag and save
        // it again.
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(legacy);
        CompoundTag rewritten = reloaded.m_187480_();
        helper.m_246336_(rewritten.m_128451_("shellMetadataVersion") == 4,
                "Pruned legacy shell metadata should immediately rewrite to durable-outbox schema v4");
        helper.m_246336_(rewritten.m_128437_("savedShellStates", 10).isEmpty(),
                "Legacy terrain-only shell entries must not survive reload");
        helper.m_246336_(rewritten.m_128467_("placedBarriers").length == 80869,
                "Pruning terrain metadata must preserve the compact physical barrier ownership set");
        helper.m_246336_(reloaded.isProtectedShellBlock(solidShellPos.m_121878_()),
                "Pruning the terrain index must preserve mathematical shell protection");
        helper.m_246336_("UNKNOWN".equals(reloaded.getPassThroughShellStateForGameTest()),
                "Legacy pure-stone metadata must remain UNKNOWN, not permanently enable volume scans");
        // With radius 4 only squared distances above 9 and up to 16 are shell cells, so the core
        // (0), a cell 3 out (9) and a cell 5 out (25) fail while a cell 4 out (16) passes.
        helper.m_246336_(!reloaded.isProtectedShellBlock(corePos.m_121878_())
                && !reloaded.isProtectedShellBlock(corePos.m_122020_(radius - 1).m_121878_())
                && reloaded.isProtectedShellBlock(corePos.m_122020_(radius).m_121878_())
                && !reloaded.isProtectedShellBlock(corePos.m_122020_(radius + 1).m_121878_()),
                "Shell geometry must use the exact (r-1)^2 < d^2 <= r^2 boundary");
        helper.m_177412_();
    }

    // Picks a block position in a far-away chunk (one lane per index) that must not be loaded yet.
    private static BlockPos remoteUnloadedSourceCore(GameTestHelper helper, ServerLevel level, ChunkPos arenaAnchor,
            int laneIndex, int y, String requirement) {
        // Each lane takes its own chunk column, 4096 chunks away from the arena on one axis, so
        // lanes never share a chunk. For an anchor of (1, 2) and lane 3 the chunk is (131, -4094).
        int chunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int chunkZ = arenaAnchor.f_45579_ - 4096;
        // The test fails if the lane chunk is already loaded, because the lane has to start in a
        // chunk that is not loaded.
        helper.m_246336_(!level.m_7232_(chunkX, chunkZ),
                requirement + "; lane chunk " + new ChunkPos(chunkX, chunkZ) + " was already loaded");
        // This is the centre block of the chunk: for chunk (131, -4094) that is x 2104, z -65496.
        return new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
    }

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

/**
 * Tests for the shell outbox kept on a formation core and its replay through
 * FormationShellMaintenanceSavedData when the core image and the SavedData image are saved at
 * different moments. Each test clears the level's SavedData at start and end so work from one test
 * cannot leak into the next.
 */
    /**
     * Ordinary teardown: the core keeps the exact pre-barrier state until a checkpointed SavedData
     * image confirms the restore, and a stale job replayed from disk must never overwrite a newer
     * generation.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOrdinaryShellOutboxSurvivesSplitSaveAndRestoresPayload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        // Offsetting by radius puts this cell on the dome's shell, so activation must swap the
        // torch placed here for a barrier (checked below).
        BlockPos restorePos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        level.m_7731_(restorePos, Blocks.f_50081_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for ordinary outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Ordinary outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(restorePos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");
        core.deactivate();
        // This snapshot is taken right after deactivate, before any tick or drain, to model a core
        // image written to disk while SavedData still has nothing.
        CompoundTag coreNewImage = core.m_187480_();
        // Version 4 is the current shell metadata version; the legacy test rewrites it to 1 to
        // force migration. List type 10 is the NBT compound tag type.
        helper.m_246336_(coreNewImage.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(coreNewImage.m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_())
                        && containsShellState(coreNewImage.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "Core-new image must retain ordinary ownership and the exact restore payload");
        // Deactivate only records the outbox on the core; if it filled SavedData here, the
        // core-only split save could not be modeled.
        helper.m_246336_(live.pendingCountForGameTest() == 0,
                "Deactivate must not synchronously walk the detached shell into SavedData");

        // Without forcing drain/save, model rapid same-core teardown replacement first, then a
        // reload from the saved core image.
        UUID undrainedJob = coreNewImage.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "The dome must reactivate while its first teardown is still undrained");
        core.deactivate();
        coreNewImage = core.m_187480_();
        // The payload must still carry the original torch, not the barrier that stood there during
        // reactivation.
        helper.m_246336_(!undrainedJob.equals(coreNewImage.m_128342_("pendingShellRemovalJob"))
                        && containsShellState(coreNewImage.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "Rapid deactivate/reactivate/deactivate must carry TORCH through the surviving barrier");
        // Loading the saved image and emptying SavedData leaves the core's outbox as the only
        // source of work; the next tick must re-admit it.
        core.m_142466_(coreNewImage);
        live.clearForGameTest();
        core.serverTick();
        // Mode 0 is the ordinary REMOVE mode named in the message; the legacy test expects 1 for
        // LEGACY_RESTORE.
        helper.m_246336_(live.pendingCountForGameTest() > 0
                        && maintenanceModeFor(live.saveForGameTest(), restorePos.m_121878_()) == 0,
                "Reloaded core-only outbox must replay ordinary REMOVE work into empty SavedData");

        // This process may apply the work, but the source outbox stays until a checkpoint is
        // proven.
        live.drainLoadedForGameTest(level);
        // The block is restored, but pendingShellRemovals stays because no saved SavedData image
        // has been reloaded and drained yet.
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50081_)
                        && containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "This-process apply must restore exactly but retain source outbox before checkpoint");
        // This image is kept as the stale first generation, replayed after a newer job has
        // replaced it.
        CompoundTag firstGenerationDiskImage = live.saveForGameTest();
        FormationShellMaintenanceSavedData staleFirstGeneration =
                FormationShellMaintenanceSavedData.loadForGameTest(firstGenerationDiskImage);
        // Saving and draining the live instance again must still not acknowledge; only draining an
        // instance loaded from a saved image may.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "Calling save(CompoundTag) alone must never authorize a source ACK");

        // Start a second teardown of the same core before the first job is acknowledged.
        UUID firstJob = core.m_187480_().m_128342_("pendingShellRemovalJob");
        // A different block here tells the generations apart: TORCH means the old job's payload
        // was applied, REDSTONE_TORCH the new one's.
        level.m_7731_(restorePos, Blocks.f_50174_.m_49966_(), 2);
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "A second teardown generation must be constructible before the first source ACK");
        core.deactivate();
        CompoundTag secondGeneration = core.m_187480_();
        UUID secondJob = secondGeneration.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(!firstJob.equals(secondJob)
                        && containsShellState(secondGeneration.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "A rapid same-core teardown must mint a new job and replace the overlapping payload");

        // Clear the target, then replay the stale first-generation image loaded from disk. It must
        // neither touch the cleared target nor acknowledge the newer job.
        level.m_7731_(restorePos, Blocks.f_50016_.m_49966_(), 2);
        // The target was cleared first, so any write from the stale record would leave the cell
        // non-empty.
        staleFirstGeneration.drainLoadedForGameTest(level);
        CompoundTag afterStaleReplay = core.m_187480_();
        // A pending count of 0 means the stale record was dropped, not held back for a later
        // retry.
        helper.m_246336_(staleFirstGeneration.pendingCountForGameTest() == 0
                        && level.m_8055_(restorePos).m_60795_()
                        && afterStaleReplay.m_128342_("pendingShellRemovalJob").equals(secondJob)
                        && containsPacked(afterStaleReplay.m_128467_(
                        "pendingShellRemovals"), restorePos.m_121878_()),
                "A disk-loaded old UUID must not replay stale payload into AIR or ACK the newer job");

        // Re-materialize the newer barrier and restore REDSTONE_TORCH through normal admission and
        // checkpoint.
        level.m_7731_(restorePos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        // The barrier is put back by hand so the target again looks like the newer generation's
        // shell before the core re-admits its work.
        core.serverTick();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "The newer source generation must restore REDSTONE_TORCH, not stale TORCH or AIR");
        FormationShellMaintenanceSavedData diskApplied =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        // Reverting the target to a barrier checks that a disk-loaded applied record restores
        // again rather than assuming the earlier write survived.
        level.m_7731_(restorePos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        diskApplied.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "SavedData-new/target-old split must replay the exact ordinary restore payload");
        // A second save/load round models the checkpoint; draining this instance is what may
        // acknowledge the core and compact its job.
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag fullyAcknowledgedCore = core.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && fullyAcknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && fullyAcknowledgedCore.m_128437_(
                        "pendingShellRemovalStates", 10).isEmpty()
                        && !fullyAcknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "Checkpointed validation must preserve the newest payload and ACK/compact its job");

        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * Two cores whose shells meet at one cell; each teardown is a separate source for the same
     * target row, and every source must be acknowledged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOverlappingShellOutboxesRoundTripEverySource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        // Two protection domes whose shells share the cell at (8, 3, 8).
        BlockPos coreAPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos coreBPos = helper.m_177449_(new BlockPos(11, 3, 8));
        BlockPos flagAPos = coreAPos.m_122013_(2);
        BlockPos flagBPos = coreBPos.m_122020_(2);
        BlockPos sharedShellPos = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 3;
        placeSupported(level, coreAPos,
                ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, coreBPos,
                ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, flagAPos,
                ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        placeSupported(level, flagBPos,
                ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        // Cores at x=5 and x=11 with radius 3 both reach x=8 (5+3, 11-3), so this torch sits on
        // both shells.
        placeSupported(level, sharedShellPos, Blocks.f_50081_.m_49966_());
        BlockEntity blockEntityA = level.m_7702_(coreAPos);
        BlockEntity blockEntityB = level.m_7702_(coreBPos);
        helper.m_246336_(blockEntityA instanceof FormationCorePlateBlockEntity
                        && blockEntityB instanceof FormationCorePlateBlockEntity,
                "Overlapping outbox fixture requires two formation cores");
        FormationCorePlateBlockEntity coreA = (FormationCorePlateBlockEntity) blockEntityA;
        FormationCorePlateBlockEntity coreB = (FormationCorePlateBlockEntity) blockEntityB;
        helper.m_246336_(coreA.configureGeneratedSectArray(
                        "Overlapping Outbox A", Map.of(flagAPos, radius), radius)
                        && coreB.configureGeneratedSectArray(
                        "Overlapping Outbox B", Map.of(flagBPos, radius), radius),
                "Both overlapping protection domes should activate");
        helper.m_246336_(level.m_8055_(sharedShellPos)
                        .m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The shared mathematical shell cell must be one physical barrier");

        // Hand off core B's source first; it may clear the shared barrier before core A's source
        // arrives with the restore payload.
        coreA.deactivate();
        // Only B is handed off first; per the message its source carries no payload, so its drain
        // may leave air before A's payload arrives.
        coreB.deactivate();
        coreB.handoffShellMaintenanceForGameTest();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60795_(),
                "A no-payload overlapping source may finish first and temporarily clear the barrier");
        // A is handed off after the clear, so SavedData now holds one row for the cell with two
        // source core/job pairs.
        coreA.handoffShellMaintenanceForGameTest();
        CompoundTag twoSourceImage = live.saveForGameTest();
        helper.m_246336_(maintenanceSourceCountFor(
                        twoSourceImage, sharedShellPos.m_121878_()) == 2,
                "One shared target row must serialize both source core/job UUID pairs");
        // The drain must restore the torch even though B's earlier removal left air.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Overlapping teardown must prefer the one exact non-air pre-barrier payload");
        // Only a drain of a reloaded image may acknowledge both cores.
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag coreAAfterAck = coreA.m_187480_();
        CompoundTag coreBAfterAck = coreB.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && coreAAfterAck.m_128467_("pendingShellRemovals").length == 0
                        && coreBAfterAck.m_128467_("pendingShellRemovals").length == 0
                        && !coreAAfterAck.m_128403_("pendingShellRemovalJob")
                        && !coreBAfterAck.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Disk round-trip must ACK every source without losing the shared restore payload");

        level.m_7471_(coreAPos, false);
        level.m_7471_(coreBPos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * Legacy path: a version 1 image lacking pendingLegacyShellRestores must migrate to version 4
     * with an explicit legacy outbox, and LEGACY_RESTORE mode must survive reload, rebuild and
     * disk round trips.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectLegacyShellOutboxSurvivesSplitSaveDeactivateAndRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos legacyPos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        level.m_7731_(legacyPos, Blocks.f_50081_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for legacy outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Legacy outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");

        // The live image is rewritten to look like a version 1 image, without the legacy key;
        // loading it must rebuild that key.
        CompoundTag v1 = core.m_187480_();
        v1.m_128405_("shellMetadataVersion", 1);
        v1.m_128473_("pendingLegacyShellRestores");
        core.m_142466_(v1);
        CompoundTag migrated = core.m_187480_();
        helper.m_246336_(migrated.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(migrated.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "v1 migration must materialize an explicit durable legacy outbox");

        // Deactivate keeps the source outbox until a durable ACK.
        core.deactivate();
        CompoundTag deactivatedCore = core.m_187480_();
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "Deactivate must retain the source outbox until a durable consumer ACK");
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingShellRemovals"),
                        legacyPos.m_121878_()),
                "Deactivate must also retain ordinary teardown ownership in the durable core image");

        // Even with empty SavedData, a loaded core can replay its durable recovery outbox. This path
        // must not downgrade LEGACY_RESTORE into ordinary REMOVE.
        core.m_142466_(deactivatedCore);
        live.clearForGameTest();
        core.serverTick();
        // Mode 1 is LEGACY_RESTORE per the message; 0 here would mean the replay downgraded it.
        helper.m_246336_(maintenanceModeFor(live.saveForGameTest(), legacyPos.m_121878_()) == 1,
                "Inactive-core replay must preserve LEGACY_RESTORE mode instead of downgrading it");

        // A freshly loaded entity built from the newer core image must keep the legacy outbox
        // while the SavedData is still old.
        FormationCorePlateBlockEntity coreAfterCoreOnlySave = new FormationCorePlateBlockEntity(
                corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        // A fresh entity has no in-memory state, so this proves the outbox survives from the tag
        // alone.
        coreAfterCoreOnlySave.m_142466_(deactivatedCore);
        helper.m_246336_(containsPacked(coreAfterCoreOnlySave.m_187480_()
                                .m_128467_("pendingLegacyShellRestores"), legacyPos.m_121878_()),
                "Core-new/SavedData-old split must retain enough outbox data to replay");

        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Rebuilding the dome must remain possible while legacy work is pending");
        // Rebuilding the dome while legacy work is pending must still let that work put the exact
        // torch back.
        helper.m_246336_(live.tickForGameTest(level) >= 1
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "PENDING legacy work must restore the exact original state during rebuild");
        // placedBarriers still lists the cell because the source is not acknowledged while APPLIED
        // exists only in memory.
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyPos.m_121878_()),
                "This-process apply must not ACK the source before APPLIED is durable");

        // Reload the applied SavedData and put the barrier back so the disk-loaded record replays.
        FormationShellMaintenanceSavedData diskApplied =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        // The barrier is put back so the disk-loaded record has a reverted target to replay onto.
        level.m_7731_(legacyPos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        diskApplied.tickForGameTest(level);
        // A pending count of 1 means the first disk-loaded tick reapplies but keeps APPLIED;
        // compaction waits for another save and load.
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_)
                        && diskApplied.pendingCountForGameTest() == 1,
                "SavedData-new/target-old split must replay and retain APPLIED");
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0,
                "Disk-loaded APPLIED must compact after target and loaded source validation");
        CompoundTag acknowledgedCore = core.m_187480_();
        helper.m_246336_(acknowledgedCore.m_128467_("pendingLegacyShellRestores").length == 0
                        && acknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && acknowledgedCore.m_128437_("pendingShellRemovalStates", 10).isEmpty()
                        && !acknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && !containsPacked(acknowledgedCore.m_128467_("placedBarriers"),
                        legacyPos.m_121878_())
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "Durable validation must preserve TORCH and ACK legacy plus ordinary ownership");

        // The final teardown is drained before clearing so no barrier from this fixture outlives
        // the test.
        core.deactivate();
        core.serverTick();
        live.drainLoadedForGameTest(level);
        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement rules: protection-flag tribulation sharing, spirit vein core
 * tiers, array sabotage and maintenance, and elder or master joining. Each test uses its own seed
 * and fake-player UUID so no sect or player state is shared between tests.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        // The same radius is used for the flag entry and for the array, so the flag's range covers
        // the core.
        int radius = 8;

        // These asserts pin the table at 10 percent per tier step. Changing a tier's percent also
        // changes the 50/50 split expected below.
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.LOW) == 10,
                "Low sect protection flag should absorb 10% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.MID) == 20,
                "Mid sect protection flag should absorb 20% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.HIGH) == 30,
                "High sect protection flag should absorb 30% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.SUPREME) == 40,
                "Supreme sect protection flag should absorb 40% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.IMMORTAL) == 50,
                "Immortal sect protection flag should absorb 50% of tribulation damage");

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        var blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // Activation can fail, and every later step needs an active protection formation, so its
        // result is asserted first.
        boolean configured = core.configureGeneratedSectArray("Tribulation Share Test",
                Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Active core should expose sect protection formation");

        // FakePlayerFactory caches players by profile, so a UUID unique to this test keeps its
        // inventory and position apart from other tests.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"),
                        "TribulationShare"));
        // The player stands just above the core, inside the radius, so the handler's range check
        // passes.
        player.m_7678_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 1.0D, corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Absorption is expected to be found through a carried token linked to this core. Without
        // the token the player has no sect core to draw from.
        ItemStack token = SectTokenItem.createLinked(level, corePos, "Tribulation Share Test",
                player.m_7755_().getString(), false, 1);
        helper.m_246336_(player.m_150109_().m_36054_(token),
                "Fake player should carry a sect token linked to the test core");

        // Reading Qi before the hit lets the assert below check the exact cost of one absorption.
        long qiBefore = core.getCurrentQi();
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F,
                "Immortal sect protection should leave half of tribulation damage on the player");
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L,
                "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spiritVeinCoreTierPrefersLiveWorldStateAfterReplacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeSupported(level, corePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());

        // This block entity is deliberately built from the supreme state while the world holds an
        // immortal core. It stands in for a block entity left over after the block was replaced.
        SpiritVeinCoreBlockEntity staleCore = new SpiritVeinCoreBlockEntity(corePos,
                ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        // Only after this call can the entity reach the world. The asserts below require tier,
        // capacity and rates to follow the placed immortal block, not the constructor state.
        staleCore.m_142339_(level);

        helper.m_246336_(staleCore.tier() == SpiritVeinCoreTier.IMMORTAL,
                "Spirit vein core should use the live immortal block state after replacement");
        helper.m_246336_(staleCore.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi(),
                "Replaced immortal spirit vein core should expose immortal capacity");

        // A single receive returns the tier's orb gain, so a wrong tier shows up as a different
        // amount received.
        int received = staleCore.receiveQi(QiElement.PURE, 1);
        helper.m_246336_(received == SpiritVeinCoreTier.IMMORTAL.orbGain(),
                "Replaced immortal spirit vein core should use immortal qi receive rate");
        helper.m_246336_(staleCore.tier().supplyPerSecond() == SpiritVeinCoreTier.IMMORTAL.supplyPerSecond(),
                "Replaced immortal spirit vein core should use immortal supply rate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spellDestroyingArrayFlagMarksSaboteurAndAlertsGuards(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85802L, corePos, true, 64);
        // Every array position is claimed before the core is registered. The sabotage check can
        // then recognise the flag as this sect's array.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_(guardPos.m_123341_() + 0.5D, guardPos.m_123342_(), guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The guard gets its membership before it is spawned and is registered with the saved data
        // afterwards. The immediate-target assert needs both the entity side and the saved-data
        // side to know it.
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos,
                true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected saboteur entity to be creatable");
        // The saboteur stands outside the flag's position but near the guard, so the alert must
        // come from the saboteur being the source, not from touching the block.
        saboteur.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);

        // The saboteur is passed as the source, and the enemy and target checks below depend on
        // it.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, saboteur);

        helper.m_246336_(changed, "Spell terrain helper should destroy the generated array flag");
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Array flag saboteur should be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur,
                "Guard disciple should immediately target the array saboteur");

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 7.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);

        // The flag is swapped for an ordinary block first. The position stays claimed, but what
        // sits there is no longer an array block, so breaking it must not count as sabotage.
        level.m_7731_(protectionFlagPos, Blocks.f_50493_.m_49966_(),
                2);
        boolean ordinaryChanged = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, bystander);

        helper.m_246336_(ordinaryChanged, "Spell terrain helper should still change ordinary replacement blocks");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander),
                "Changing an ordinary block at a former array position should not mark a false saboteur");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectPlayerMaintainingGeneratedArrayDoesNotBecomeEnemy(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85804L, corePos, true, 64);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_(guardPos.m_123341_() + 0.5D, guardPos.m_123342_(), guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos,
                true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000904"),
                        "SectMaintainer"));
        member.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The member joins before touching the array, and the registration assert ensures the
        // exemption below comes from membership and not from a failed join.
        data.joinPlayer(member, sect.id);
        helper.m_246336_(data.isRegisteredMember(member),
                "Fake player should be registered as a current member of the generated sect");

        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos,
                Blocks.f_50016_.m_49966_(),
                2, member);

        helper.m_246336_(changed,
                "Sect member should still be able to change its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member maintaining its own array should not be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() != member,
                "Guard disciple should not target a current same-sect player for array maintenance");
        // The rebuild goes straight through the level, not through the spell helper. The member
        // checks are repeated so that restoring the flag also leaves the member's standing
        // unchanged.
        boolean rebuilt = level.m_7731_(protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(),
                2);
        helper.m_246336_(rebuilt,
                "Sect member should be able to rebuild its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member rebuilding its own array should still not become a sect enemy");
        helper.m_246336_(guard.m_5448_() != member,
                "Guard disciple should not target a current same-sect player for array rebuilding");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void stalePlaceholderSectIdDoesNotBlockMasterJoinDialogue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 94601L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER,
                center.m_7918_(1, 0, 1));
        master.m_21557_(true);
        master.m_20049_("teldavo_gametest:stale_placeholder_master");

        ServerPlayer guest = null;
        // Assertions throw on failure, so the cleanup in finally runs whether or not the test
        // passes. This keeps the master entity and the fake player from leaking into other tests.
        try {
            guest = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000947"),
                            "StaleSectGuest"));
            guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
            // This id is set only in the capability and never registered with the saved data, so
            // the player looks like a member of a sect that has no record.
            CultivationCapability.get(guest).ifPresent(cultivation -> cultivation.setSectId("qingyun"));
            helper.m_246336_(!data.isRegisteredMember(guest),
                    "Placeholder sect id should not count as a registered generated-sect membership");

            CompoundTag snapshot = data.snapshot(guest, master);
            helper.m_246336_(snapshot.m_128471_("canJoin"),
                    "A stale placeholder sect id should not hide the master join option");
            helper.m_177412_();
        } finally {
            master.m_146870_();
            if (guest != null) {
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, guest);
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipJoinStoresOuterDiscipleAndMentorId(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111501L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));

        ServerPlayer apprentice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011151"),
                        "ElderApprentice"));
        apprentice.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(apprentice, Realm.QI_REFINING, SubStage.LATE);

        // The snapshot is taken before joining, because canJoin describes the offer to a player
        // who is not yet a member.
        CompoundTag openSnapshot = data.snapshot(apprentice, elder);
        helper.m_246336_(openSnapshot.m_128471_("canJoin"),
                "A valid elder from a generated sect should expose the mentorship join option");
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(apprentice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_OUTER_DISCIPLE,
                "A player at the disciple gate should join an elder as an outer disciple");
        helper.m_246336_(data.isRegisteredMember(apprentice),
                "Elder mentorship should register the player in the generated sect");
        helper.m_246336_(data.roleOf(apprentice) == SectRole.OUTER_DISCIPLE,
                "Elder mentorship should admit the player as an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(apprentice)),
                "Elder mentorship should store the elder UUID as mentorId");

        // Saving into a fresh tag and loading a new instance from it shows that mentorId survives
        // the round trip, not just the in-memory record.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(elder.m_20148_().equals(reloaded.mentorIdOf(apprentice)),
                "mentorId should persist through SectSavedData save/load");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipLowRealmPlayerStartsAsServant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111710L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));

        ServerPlayer novice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011710"),
                        "LowRealmNovice"));
        novice.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(novice, Realm.QI_REFINING, SubStage.MIDDLE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(novice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_SERVANT_GATE,
                "Below Qi Refining late should enter the elder's sect only as a servant");
        helper.m_246336_(data.roleOf(novice) == SectRole.SERVANT,
                "Low-realm elder join should create a servant member");
        helper.m_246336_(data.mentorIdOf(novice) == null,
                "Low-realm elder join must not store mentorId");
        helper.m_177412_();
    }

/**
 * Each test uses its own generated-sect seed and fake-player UUID. SectSavedData.get(level)
 * returns the level's shared data, so reusing either could hand a test a sect or membership left
 * behind by another test.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectServantCanApprenticeToElderAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111711L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer servant = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011711"), "GateServant"));
        servant.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(servant, sect.id);

        CompoundTag snapshot = data.snapshot(servant, elder);
        // The elder option is checked before cultivation is raised. It must appear for a same-sect
        // servant without a mentor regardless of realm; the realm gate applies only when the join
        // call runs.
        helper.m_246336_(snapshot.m_128471_("canJoin"), "A same-sect servant without mentor should still see the elder apprenticeship option");

        // QI_REFINING LATE is the stage this test treats as the disciple gate. Without it the
        // elder join is not expected to return PROMOTED_SERVANT.
        setPlayerCultivation(servant, Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(servant, sect.id, elder.m_20148_())
            == SectSavedData.ElderJoinResult.PROMOTED_SERVANT, "A servant at the disciple gate should promote through elder apprenticeship");
        helper.m_246336_(data.roleOf(servant) == SectRole.OUTER_DISCIPLE, "Promoted servant should become an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(servant)), "Promoted servant should store the elder mentorId");
        // Exactly one event is required, so a promotion that appended the mentorship event twice
        // fails here.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
            "Servant promotion should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEnemyCannotJoinThroughElderSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111502L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer enemy = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011152"), "ElderEnemy"));
        enemy.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.markEnemyAndRetaliate(level, sect, enemy, SectRole.ELDER, false);

        CompoundTag snapshot = data.snapshot(enemy, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Sect enemy should not see the elder mentorship join option");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void registeredPlayerDoesNotSeeElderJoinOption(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111503L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer member = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011153"), "JoinedAlready"));
        member.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(member, Realm.QI_REFINING, SubStage.LATE);
        // This join sets both the role and the mentor explicitly. The cultivation stage is raised
        // first, so the hidden option is due to membership, not to missing the gate.
        data.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());

        CompoundTag snapshot = data.snapshot(member, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Registered non-servant generated-sect members should not see the elder join option");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterJoinPathStillCreatesServantWithoutMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111504L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));

        ServerPlayer guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011154"), "MasterGuest"));
        guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is taken before joining, while the guest still has no membership.
        CompoundTag snapshot = data.snapshot(guest, master);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "The existing master join path should still expose the join option");
        data.joinPlayer(guest, sect.id);

        helper.m_246336_(data.isRegisteredMember(guest), "Master join path should still register the player");
        helper.m_246336_(data.roleOf(guest) == SectRole.SERVANT, "Master join path should keep the existing servant starting role");
        // Only the elder path assigns a mentor. Joining through the master must leave mentorIdOf
        // null.
        helper.m_246336_(data.mentorIdOf(guest) == null, "Master join path should not assign a mentorId");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterWarehouseDepositsWithdrawsAndSorts(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111712L, center, false, 32);
        ServerPlayer master = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011712"), "WarehouseMaster"));
        master.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        // The warehouse call deposits the held stack, so the five items go into the slot index
        // f_35977_.
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_, 5));

        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to deposit the held stack into sect warehouse");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 5,
            "Deposited diamonds should be counted in warehouse data");
        helper.m_246336_(data.sortWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to sort the sect warehouse");
        // After sorting, slot 0 must still hold the only stack, or this withdraw would target an
        // empty slot.
        helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to withdraw a warehouse slot");
        // All 5 must come back, which shows the withdraw returns the whole stack rather than part
        // of it.
        helper.m_246336_(countItem(master, Items.f_42415_) == 5,
            "Withdrawn warehouse stack should return to the master's inventory");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0,
            "Warehouse should be empty after withdrawing the only stack");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void nonMasterWarehouseActionIsRejected(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111713L, center, false, 32);
        ServerPlayer servant = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011713"), "WarehouseServant"));
        servant.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The two-argument join starts the player as a servant without a mentor, the same starting
        // role the master-path test asserts.
        data.joinPlayer(servant, sect.id);
        servant.m_150109_().m_6836_(servant.m_150109_().f_35977_, new ItemStack(Items.f_42616_, 3));

        // Only the master role may use the warehouse. A servant's deposit is refused, and the
        // count check after it confirms nothing was stored.
        helper.m_246336_(data.depositHeldStackToWarehouse(servant, sect.id) == SectSavedData.WarehouseActionResult.FORBIDDEN,
            "Non-master members should be rejected by server-side warehouse validation");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0,
            "Rejected non-master deposit should not alter warehouse data");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void warehouseCapacityLimitRejectsExtraDeposit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111714L, center, false, 32);
        ServerPlayer master = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011714"), "WarehouseCap"));
        master.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(master, sect.id, SectRole.MASTER);

        // Each filler carries a distinct tag so no two stacks can merge
        for (int i = 0; i < 324; i++) {
            ItemStack filler = new ItemStack(Items.f_41905_, 1);
            filler.m_41784_().m_128405_("slot", i);
            data.addWarehouseStackForGameTest(sect.id, filler);
        }
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_));
        // This confirms the setup really filled every slot. Otherwise the FULL result below could
        // come from some other rejection.
        helper.m_246336_(data.warehouseStackSlotsForGameTest(sect.id) == 324,
            "GameTest setup should fill all warehouse slots");
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.FULL,
            "Full warehouse should reject an extra non-mergeable deposit");
        // A count of 1 shows the rejected deposit left the held item untouched rather than
        // consuming it.
        helper.m_246336_(countItem(master, Items.f_42415_) == 1,
            "Rejected full-warehouse deposit should leave the item in the player's hand/inventory");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginClaimsNextGeneratedArraySectAndLinksStarterToken(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This offset keeps generated sects apart. Each test here uses its own 4096-wide x band:
        // 8192–12287 here, 12288–16383 and 16384–20479 in the next two. Game time shifts the
        // offset, so reruns in one world land on new ground.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(8192 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The starter token and the pending claim both carry the identity's default sect id. A
        // successful claim replaces it with the generated sect's id.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001098"), "OriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken),
            "Outer disciple starter token should enter fake player inventory");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The pending claim is stamped with the current game time, and the sect below is
            // generated afterwards. A sect created no earlier than this stamp is eligible, so this
            // claim is expected to succeed.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });

        // The sect is created after the pending marker on purpose. Swapping these steps would give
        // the shape of the late-origin test, where the claim is refused.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 109801L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);

        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id),
            "Pending outer disciple origin should claim the next generated protected sect");
        helper.m_246336_(data.isRegisteredMember(player), "Claimed origin player should become a generated sect member");
        helper.m_246336_(data.roleOf(player) == SectRole.OUTER_DISCIPLE,
            "Claimed origin player should join as an outer disciple");
        // A one-element array is used because the lambda cannot assign a local variable.
        CultivationData[] claimedData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(cultivation -> claimedData[0] = cultivation);
        // claimedData[0] stays null if the capability is absent. This check comes before the
        // dereferences that follow.
        helper.m_246336_(claimedData[0] != null, "Claimed player should still have cultivation data");
        helper.m_246336_(sect.id.equals(claimedData[0].getSectId()),
            "Claimed player sect id should be the generated sect id");
        helper.m_246336_(sect.name.equals(claimedData[0].getSectName()),
            "Claimed player sect display name should be the generated sect name");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(claimedData[0].getSectRoleId()),
            "Claimed player sect display role should be outer disciple");
        helper.m_246336_(claimedData[0].getPendingOriginSectId().isBlank(),
            "Pending origin marker should clear after a successful claim");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
            "Starter token should be converted into a usable personal token for the generated core");
        // playerHasTokenForCore alone could also pass for a temporary token, so the personal kind
        // is checked separately.
        helper.m_246336_(inventoryHasPersonalTokenForCore(player, level, corePos),
            "Converted starter token should be personal rather than temporary");
        // Conversion must replace the pending token, not add a second token beside it.
        helper.m_246336_(!inventoryHasPendingOriginToken(player, placeholderSectId),
            "Converted starter token should no longer remain pending");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginDoesNotClaimSectCreatedBeforeIdentity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(12288 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord oldSect = data.getOrCreateGeneratedSect(level, 109802L, center, true, 64);
        data.registerCore(oldSect.id, corePos, 64);

        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001099"), "LateOriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken),
            "Late origin player should keep the pending starter token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // Stamping one tick after the sect was generated makes the sect predate the identity
            // choice. That ordering is the only thing separating this refusal from the successful
            // claim in the previous test.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_() + 1L);
        });

        helper.m_246336_(!data.claimPendingOriginOuterDisciple(level, player, oldSect.id),
            "Pending origin must not claim a sect created before the identity was chosen");
        helper.m_246336_(!data.isRegisteredMember(player),
            "Late origin player should not become a member of the older sect");
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
            "Late origin pending token should not pass the older sect core");
        // A refused claim must leave the token pending so that a later generated sect can still
        // claim it.
        helper.m_246336_(inventoryHasPendingOriginToken(player, placeholderSectId),
            "Late origin pending token should remain pending for a future generated sect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectTokenGuideTargetsSectCenterAndComputesDistance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(16384 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core sits 5 blocks from the sect center. A guide aimed at the core would therefore
        // fail the center check below instead of passing by coincidence.
        BlockPos corePos = center.m_7918_(5, 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111919L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011919"), "TokenGuide"));
        player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 10.5D, 180.0F, 0.0F);

        ItemStack token = SectTokenItem.createLinked(level, corePos, sect.name, player.m_36316_().getName(), false, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, token);
        // The use call is what creates the guide state checked below, so it must run before
        // hasActiveGuideForGameTest.
        InteractionResult result = token.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        BlockPos guideTarget = SectTokenItem.resolveGuideTargetForGameTest(level, corePos);
        // The expected distance is derived from the player's coordinates rather than hard-coded.
        // With the player placed 10 blocks from center along z, it rounds to 10.
        int expectedDistance = (int) Math.round(player.m_20182_().m_82554_(Vec3.m_82512_(center)));

        helper.m_246336_(result == InteractionResult.CONSUME,
            "Right-clicking a linked sect token should consume the interaction");
        helper.m_246336_(center.equals(guideTarget),
            "Linked token guide should target the generated sect center rather than only the core plate");
        helper.m_246336_(SectTokenItem.guideDistanceBlocksForGameTest(player, guideTarget) == expectedDistance,
            "Token guide distance should match the player-to-sect-center distance");
        helper.m_246336_(SectTokenItem.hasActiveGuideForGameTest(player, center),
            "Right-clicking a linked token should create a server-side particle guide state");
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement rules. Every test reads the one level-wide SectSavedData, so each
 * uses its own generation seed and its own fake-player profile to keep its sect and its player
 * apart from the others.
 */

    /**
     * The player is the sect's only member. Life migration must keep the player as an outer
     * disciple and leave the mentor null instead of failing when no elder exists.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerOnlyOriginSectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Shifts the sect into its own x band, 20480 to 24575. At game time 10000, 10000 % 4096 =
        // 1808, so the offset is 22288. The modulo is always below 4096, so the int cast cannot
        // overflow.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(20480 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_920L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        // The pending token and the capability are both keyed to the default sect id. The real
        // generated sect is bound only when the claim below runs.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        // FakePlayerFactory hands back one player per profile in a level, so each test uses its
        // own UUID and name to get a separate player.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011920"), "OriginSolo"));
        player.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        // The token must be in the inventory before the claim. The claim is the step that turns a
        // pending origin token into membership.
        helper.m_246336_(player.m_150109_().m_36054_(SectTokenItem.createPendingOriginToken(placeholderSectId)), "Origin player should start with a pending sect token");
        // ifPresent does nothing when the capability is absent. In that case the claim assertion
        // below is the check that fails.
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id), "Pending origin player should claim the generated sect");
        // Opening the popup must come before the life tick, because the snapshot is what marks the
        // sect as interacted.
        helper.m_246336_(data.snapshot(player, null).m_128471_("hasSect"), "Opening the sect popup should mark the player-only origin sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0, false);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player-only origin sect should keep the claimed player member after life migration");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, player.m_20148_())), "Player-only origin member should remain an outer disciple");
        // A null mentor is the expected result here, not a missing value. No elder exists to
        // assign.
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, player.m_20148_()) == null, "Player-only origin member should safely remain without mentor when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void servantOnlySectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This band, 24576 to 28671, starts where the first test's band ends, so the two sects
        // never overlap.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(24576 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_921L, center, false, 32);
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 1));
        // The baseline equals the single servant, so maintenance has no shortfall to recruit for
        // and no surplus to drop. The count check below depends on this.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        ServerPlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011921"), "ServantView"));
        viewer.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        helper.m_246336_(data.snapshot(viewer, servant).m_128471_("hasSect"), "Opening a servant-only sect popup should mark the sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0, false);
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1, "Servant-only sect should not recruit or lose members while already at baseline");
        helper.m_246336_(SectRole.SERVANT.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())), "Servant-only sect should keep the member as servant when no elder exists");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, servant.m_20148_()) == null, "Servant-only sect should safely keep mentor empty when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This band runs from 4096 to 8191, clear of the two migration tests.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97_201L, center, false, 32);
        WanderingCultivatorEntity first = createRecordedSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        ServerPlayer joinedPlayer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness"));
        joinedPlayer.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        // The player joins before any NPC is removed. This shows that a player member does not
        // keep the sect alive.
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first), "Removing the first NPC member should change sect data");
        // The return value is true only on the call that actually marks the sect destroyed, not
        // whenever it is empty.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second), "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id), "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id), "Sect destruction should persist in saved data");
        // A second call on an already destroyed sect must return false, so destruction side
        // effects run once.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect destruction should only trigger once");
        // Spawn claims are rejected after destruction, so chunks that load later cannot bring the
        // sect back.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"), "Destroyed sects should not accept late worldgen member spawn claims");
        helper.m_177412_();
    }

    /**
     * Gender 2 is female and gender 1 is male. Variants that match the saved gender are kept, and
     * mismatched ones are moved into the pool for that gender.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2, "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()), "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1, "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()), "Loaded male NPC should repair into the male skin pool");
        // These fixed variants pin the gender sheet, so a change to the skin tables fails here.
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(0), "Variant 0 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(14), "Variant 14 should follow the user-marked gender sheet as female");
        helper.m_246336_(!WanderingCultivatorEntity.isMaleSkinVariant(41), "Variant 41 should not follow the old visual manifest as male");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(41), "Variant 41 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(20), "Variant 20 should follow the user-marked gender sheet as male");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(47), "Variant 47 should follow the user-marked gender sheet as male");

        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41, "Female NPC should be allowed to keep user-marked female variant 41");

        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47, "Male NPC should be allowed to keep user-marked male variant 47");

        // This uses variant 47, which the male case above keeps. The repair depends on the saved
        // gender, not on the variant alone.
        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()), "Female NPC should repair away from user-marked male variant 47");

        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()), "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void destroyingEveryGeneratedArrayCriticalBlockMarksSaboteur(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each critical block sits three blocks from the core on a different side, so breaking one
        // cannot touch another.
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_001L, corePos, true, 64);
        // Replacements are claimed before the core is registered, matching how generated arrays
        // record their critical blocks.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        assertArrayCriticalBlockMarks(helper, level, data, sect, corePos, "formation core plate", 0);
        assertArrayCriticalBlockMarks(helper, level, data, sect, spiritCorePos, "primary immortal spirit vein core", 1);
        assertArrayCriticalBlockMarks(helper, level, data, sect, secondSpiritCorePos, "rejuvenation-slot immortal spirit vein core", 2);
        assertArrayCriticalBlockMarks(helper, level, data, sect, protectionFlagPos, "sect protection flag", 3);
        assertArrayCriticalBlockMarks(helper, level, data, sect, mazeFlagPos, "maze flag", 4);

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        // Entity creation can return null, so this is asserted before the zombie is positioned.
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5, corePos.m_123342_(), corePos.m_123343_() + 6.5, 0.0f, 0.0f);
        level.m_7967_(bystander);
        // A fresh plate goes where the generated core was broken earlier. Changing it must not
        // count as sabotage, because only generated blocks mark enemies.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(level, corePos, Blocks.f_50016_.m_49966_(), 2, bystander);
        helper.m_246336_(ordinaryCoreChanged, "Spell terrain helper should still change a replacement low core plate");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander), "Changing a non-generated low core plate at the former array core should not mark a false enemy");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerDeathClearsNpcMemoryButPreservesSectHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(2, 0, 0));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer"));
        player.m_7678_(center.m_123341_() + 6.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        data.joinPlayer(player, sect.id);

        // The setup fills both stores: persistent sect data, which records the enemy flag and the
        // combat pair, and the guard's in-memory target and last attacker.
        data.recordSameSectCombatPair(player, guard);
        data.markEnemyAndRetaliate(level, sect, player, SectRole.GUARD_DISCIPLE, false);
        guard.rememberCombatThreat(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player), "Regression setup should mark the player as a sect enemy");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard), "Regression setup should record a same-sect combat pair");
        helper.m_246336_(guard.m_5448_() == player, "Regression setup should make the guard target the player");
        helper.m_246336_(guard.m_21188_() == player, "Regression setup should remember the player as the last attacker");

        // Only the loaded NPC's transient aggro should be cleared. The saved enemy state and the
        // combat history must survive death.
        SoulStateHandler.clearTransientDeathAggro(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player), "SECT-F death handling must preserve persistent sect enemy state");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard), "SECT-F death handling must preserve durable same-sect combat history");
        helper.m_246336_(guard.m_5448_() != player, "Death handling should clear the loaded guard target even though SavedData persists");
        helper.m_246336_(guard.m_21188_() != player, "Death hostility reset should clear the guard last-attacker memory");
        helper.m_246336_(!guard.isHostileToPlayer(), "Death hostility reset should let the player interact with the NPC again");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcAutoTaskTransfersItemsRewardAndContribution(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_122030_(2));
        // The inventories are emptied first so the item counts below are exact.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        // The outer disciple issues the task. Its reward comes from the issuer's own mid spirit
        // stone, and the task requires the worker's low stone.
        data.ensureBasicTask(sect.id, issuer);

        boolean acted = data.tickNpcTaskAutomation(worker);
        helper.m_246336_(acted, "Same-sect NPC with required items should auto-complete a loaded task");
        helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0, "Worker should hand required spirit stone to issuer");
        helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 1, "Issuer should receive required spirit stone from worker");
        helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0, "Issuer should spend item reward from own inventory");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1, "Worker should receive issuer's item reward");
        // Ten is the contribution expected for a task issued by an outer disciple.
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 10, "Worker should gain contribution from the outer disciple task");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, disciple.m_20148_(), 10.0);

        // The life tick is run twice on the same member's need. The task count must stay at 1,
        // which shows the system purchase is deduplicated.
        data.tickSectLifeForGameTest(level, sect.id, 0.10, true);
        helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_()).equals("teldavo_cultivation:zhuji_dan"), "Qi peak NPC missing breakthrough materials should need zhuji_dan from shared rules");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1, "Missing member material should create one system purchase task");
        helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.ZHUJI_DAN.get()) >= 1, "System purchase should request the needed breakthrough material");

        data.tickSectLifeForGameTest(level, sect.id, 0.10, true);
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1, "System purchase task should dedupe the same material across slow clocks");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8, "System purchase task count should stay within S3 cap");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectGatherTaskLoopRewardsNpcThenBreaksThrough(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // Each test uses its own seed: 86502, 86503 and 86504.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86502L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, worker.m_20148_(), 10.0);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_7678_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int rewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));

        SectSavedData.TaskActionResult posted = data.postPlayerTask(poster, sect.id, Items.f_41837_, 3, rewardSlot, 9, 3);
        helper.m_246336_(posted.changed(), "Posting a gatherable player task should succeed");
        // The full 9 stacked in the reward slot must leave at posting, before any NPC has taken
        // the task.
        helper.m_246336_(countItem(poster, ModItems.ZHUJI_DAN.get()) == 0, "Posting should immediately deduct escrow reward from poster inventory");

        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        helper.m_246336_(data.memberOnExpeditionForGameTest(sect.id, worker.m_20148_()), "NPC should accept the gatherable task and enter expedition state");
        // Cargo is added directly instead of gathered. Its 3 items match the requested amount, so
        // the return can complete the task.
        data.addJourneyCargoForGameTest(sect.id, worker.m_20148_(), new ItemStack(Items.f_41837_, 3));
        helper.m_246336_(data.forceJourneyReturnForGameTest(level, sect.id, worker.m_20148_(), ""), "Completed real cargo should enter the return phase");
        helper.m_246336_(
                data.settleJourneyDataLayerForGameTest(level, sect.id, worker.m_20148_()),
                "Data-layer return should use the same terminal task commit");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_41837_) == 3,
                "Gathered task output should be delivered to poster pending mail");
        // The 9 rewarded ZHUJI_DAN are what let the NPC, prepared at Qi peak above, break through
        // to Foundation Building.
        helper.m_246336_(data.memberRealmIdForGameTest(sect.id, worker.m_20148_()).equals(Realm.FOUNDATION_BUILDING.id()),
                "Rewarded breakthrough material should feed S2 consumption and promote the NPC");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0, "NPC should receive contribution reward from the completed player task");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TASK_COMPLETED) > 0, "Completion should append a sect task event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNpcMarketRespectsTierAndNonGatherInventory(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86503L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int lowStoneSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.PILL_CULTIVATION_HIGH.get(), 1, lowStoneSlot, 1, 3).changed(),
                "Posting high-tier manufactured task should succeed");

        // The item is placed in personal storage before the first tick, so only the realm tier can
        // stop this first attempt.
        data.addMemberPersonalStackForGameTest(sect.id, worker.m_20148_(), new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                "Qi NPC should not take a task more than one realm tier above itself even when holding the item");

        data.setMemberCultivationForGameTest(sect.id, worker.m_20148_(), Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        // Exactly 1 shows the item held since the refused tick is still there and is handed over
        // only once.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                "Foundation NPC should complete the now-adjacent manufactured task from personal storage");

        int secondRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.ZHUJI_DAN.get(), 1, secondRewardSlot, 1, 3).changed(),
                "Posting non-gather manufactured task should succeed");
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        // No ZHUJI_DAN was put in personal storage. A non-gather task must therefore stay
        // unfinished rather than be filled from nothing.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "NPC should not fabricate non-gather manufactured goods when personal storage lacks them");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        data.joinPlayer(worker, sect.id);

        int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(),
                "Posting complete-path task should deduct escrow");
        // Both stones leave the poster at posting. The worker's count of 2 below can only come
        // from the escrow payout.
        helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0, "Complete-path escrow should leave poster inventory at publish time");
        String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
        helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
        addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
        data.acceptTask(worker, null, completeTaskId);
        SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
        helper.m_246336_(completed.changed(), "Worker should complete player market task");
        // Requested items go to the poster's pending mail, not straight into the inventory.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                "Completed player task should move requested items into poster pending mail");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2, "Completed player task should pay escrow reward to worker");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0, "Player market completion should award contribution");

        int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
        // The result is not asserted here. The lookup and the cancel below fail if posting did not
        // happen.
        data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
        String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
        helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
        helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(), "Poster should be able to cancel own posted task");
        // Cancelled escrow returns through pending mail, and this count is what the expiry total
        // below builds on.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                "Cancelled task should return escrow to poster pending mail");

        int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
        // 24001 is one full day of 24000 ticks plus one. That puts the check just past the
        // deadline of the task posted with a duration of 1 above.
        helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24001L), "Forced expiry should process the one-day player task");
        // The expected 5 is the 2 stones already returned by the cancelled task plus the 3 from
        // this expired one. Any duplicated or dropped escrow changes the total.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                "Expired task should return escrow without duplicating or losing prior returned escrow");
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = "sectNightMeditationIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 280)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos center = rawCenter.m_175288_(Math.max(
                80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        BlockPos head = foot.m_121945_(facing);
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);

        // The nested waits of 20, 180 and 5 add up to 205, which stays under the 280 given on the
        // annotation.
        helper.m_177306_(20L, () -> {
            // Clear leftover cultivators and zombies from the test cell.
            AABB meditationCell = new AABB(center).m_82377_(12.0D, 12.0D, 12.0D);
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell)
                    .forEach(Entity::m_146870_);
            level.m_45976_(Zombie.class, meditationCell)
                    .forEach(Entity::m_146870_);

            // The 11 by 13 area has a solid floor and two clear blocks above each cell, so nothing
            // in the cell blocks the path from start to anchor.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // Give both bed halves a sturdy floor before placing the bed.
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.FOOT).m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD).m_61124_(BedBlock.f_54117_, facing), 2);

            // Solid ground and two clear blocks at the meditation anchor and at the start cell.
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // The id is derived from the foot position so each test cell gets its own sect. The
            // unsigned form keeps a minus sign out of the id.
            String meditationSectId = "gametest_meditation_"
                    + Long.toUnsignedString(foot.m_121878_());
            npc.assignSectMembership(
                    meditationSectId,
                    "Meditation Test Sect",
                    SectRole.OUTER_DISCIPLE,
                    meditationAnchor,
                    foot,
                    null,
                    null,
                    false);
            // This keeps combat targeting from pulling the NPC off its routine, so the position
            // checks depend only on night meditation.
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.m_21530_();
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The NPC is added to the level before the time is changed, so its first ticks already
            // run under the night routine.
            level.m_7967_(npc);
            level.m_8615_(18000L);

            // The expected position is the centre of the anchor block. The distance check below
            // measures from there.
            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            helper.m_177306_(180L, () -> {
                // The debug text is rebuilt at check time so failures report the NPC and bed state
                // as they are at that moment.
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity()
                                == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                // The anchor needs empty collision at its own block and the block above, and a
                // floor that is sturdy on its upper face.
                helper.m_246336_(level.m_8055_(meditationAnchor)
                        .m_60812_(level, meditationAnchor).m_83281_()
                        && level.m_8055_(meditationAnchor.m_7494_())
                        .m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                        && level.m_8055_(meditationAnchor.m_7495_())
                        .m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 2.25D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; "
                                + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; "
                                + debug);

                // Drift is measured from where the NPC settled, not from the anchor centre, so
                // earlier settling error does not count.
                Vec3 anchoredPosition = npc.m_20182_();
                // The tick count is captured before the impulse so the nested check can prove at
                // least one real tick followed it.
                int tickCountBeforeImpulse = npc.f_19797_;
                // This horizontal push tests the anchor. A meditating NPC must absorb it within
                // the following 5-tick wait rather than slide away.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // The tick counter must have advanced since the impulse. Otherwise the drift
                    // checks could pass simply because no entity tick ran.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    // This sums only the squared x and z velocity. A limit of 1.0E-8 allows a
                    // horizontal speed of at most 1.0E-4, so the vertical component is ignored.
                    helper.m_246336_(movement.f_82479_ * movement.f_82479_
                                    + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_()
                                    && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                    && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is removed before success, as leftovers are cleared at setup, so
                    // later tests in the batch start without it.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }

/**
 * Game tests for generated sect data. Every test builds its sect around the same relative point,
 * (8, 3, 8) in the template, and uses its own generation seed. A repeated seed could hand back a
 * record that another test already changed, because the call is get-or-create.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteous = data.getOrCreateGeneratedSect(level, 108901L, originAbs, false, 32);
        SectSavedData.SectRecord neutral = data.getOrCreateGeneratedSect(level, 108902L, originAbs.m_122030_(2), false, 32);
        SectSavedData.SectRecord evil = data.getOrCreateGeneratedSect(level, 108903L, originAbs.m_122030_(4), false, 32);
        data.setAlignmentForGameTest(righteous.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutral.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evil.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteousNpc = createSectNpc(helper, level, data, righteous, SectRole.OUTER_DISCIPLE, originAbs.m_122013_(2));
        WanderingCultivatorEntity neutralNpc = createSectNpc(helper, level, data, neutral, SectRole.OUTER_DISCIPLE, originAbs);
        // Morality is set to 120 and membership is then assigned again. The neutral check below
        // only passes if that assignment brings morality back in line with the sect's alignment,
        // so removing either line weakens the test.
        neutralNpc.setMorality(120);
        neutralNpc.assignSectMembership(neutral.id, neutral.name, SectRole.OUTER_DISCIPLE, originAbs, null, null, null, false);
        WanderingCultivatorEntity evilNpc = createSectNpc(helper, level, data, evil, SectRole.OUTER_DISCIPLE, originAbs.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteousNpc, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutralNpc, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evilNpc, SectAlignment.EVIL, "evil sect");

        // Writes the data to a fresh tag and loads it back, so the alignment check runs against
        // the reloaded copy and not the live record.
        CompoundTag tag = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(tag);
        // The record is looked up by id in the loaded copy. A missing record maps to false, so the
        // check fails instead of throwing.
        helper.m_246336_(loaded.byId(evil.id)
                        .map(record -> record.alignment == SectAlignment.EVIL)
                        .orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111601L, originAbs, false, 32);
        BlockPos npcPos = originAbs.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // The member starts at 10.0 days old with 0.1 progress. Progress is read afterwards and
        // compared with this starting value, so it must be set before the tick.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.1D);

        double progressBefore = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());
        boolean changed = data.tickSectLifeForGameTest(level, sect.id, 0.01D, false);

        helper.m_246336_(changed, "Forced sect life tick should advance interacted sect data");
        // A tick of 0.01 days should give an age of 10.01. The bound of 10.009 leaves 0.001 of
        // slack for floating-point rounding.
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > progressBefore,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111715L, originAbs, false, 32);
        // An elder must be on the roster for the servant to be given a mentor. The servant is
        // placed at late Qi Refining so that it counts as qualified.
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, originAbs.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        // Exactly one MENTORSHIP event is expected, so one maintenance run must not log the
        // apprenticeship twice.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "NPC servant apprenticeship should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void lowPopulationMaintenanceRecruitsMemberAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111716L, originAbs, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER,originAbs);
        // A baseline of 10 against a roster of one puts the sect under its target population.
        data.setPopulationBaselineForGameTest(sect.id, 10);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced low-population maintenance should dispatch a real recruiter");
        // The count of 1 is the master alone. A recruit must only join the roster after being
        // escorted home, not when the journey starts.
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Recruitment must not create a synthetic roster member before escorting someone home");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "Low-population maintenance should create a durable real recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment event must wait until a real cultivator returns through the gate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderRecruitmentAddsMentoredDiscipleAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111717L, originAbs, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        // The single elder already meets the baseline of 1, yet a recruit journey is still
        // expected from that elder.
        data.setPopulationBaselineForGameTest(sect.id, 1);

        boolean changed = data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(changed, "Forced elder maintenance should dispatch a real recruitment journey");
        // Zero mentored disciples and zero RECRUITMENT events are expected. Both should only be
        // written once the escorted candidate actually arrives.
        helper.m_246336_(data.mentoredDiscipleCountForGameTest(sect.id, elder.m_20148_()) == 0,
                "Elder recruitment must not fabricate a disciple before the escort returns");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "Elder should carry a persisted recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment log must be committed only after the real candidate returns");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMaintenanceAssignsHallsAndDisciplesFollowMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111718L, originAbs, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, originAbs.m_7918_(2, 0, 1));

        // The return value is ignored here. The checks below only look at which hall was assigned.
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        String elderHallId = data.memberHallIdForGameTest(sect.id, elder.m_20148_());

        helper.m_246336_(elderHallId != null && !elderHallId.isBlank(),
                "Existing elder should be assigned as a hall chief");
        // The disciple has no hall of its own. It is expected to take the hall of the elder
        // created alongside it.
        helper.m_246336_(elderHallId.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");
        // The snapshot is taken for a fake player with a fixed profile and the elder. The hall
        // list should always hold five rows, vacant ones included.
        CompoundTag snapshot = data.snapshot(FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")), elder);
        // 10 is the NBT compound tag type id
        helper.m_246336_(snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(data.hallChiefNameForGameTest(sect.id, elderHallId) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111602L, originAbs, false, 32);
        BlockPos npcPos = originAbs.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // Peak Qi Refining, with 9 Zhuji Dan, one Dao Foundation Fruit and one Foundation Secret
        // in the member's personal storage. These items sit with the member and not in the sect
        // warehouse.
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        // Progress starts at 0.99 and the tick below covers a full day. After a successful
        // breakthrough, progress should drop to 0.01 or lower.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.99D);

        boolean changed = data.tickSectLifeForGameTest(level, sect.id, 1.0D, true);

        helper.m_246336_(changed, "Forced breakthrough tick should change sect life data");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        // Exactly one BREAKTHROUGH event is expected for the single realm change.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plainSect = data.getOrCreateGeneratedSect(level, 111819L, originAbs, false, 32);
        // Only this sect is generated with the array flag set to true and given an array
        // replacement claim, so it is the one expected to have the higher coefficient.
        SectSavedData.SectRecord arraySect = data.getOrCreateGeneratedSect(level, 111820L, originAbs.m_122030_(4), true, 32);
        data.claimArrayReplacement(arraySect.id, originAbs.m_122030_(6));
        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plainSect, SectRole.OUTER_DISCIPLE, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, arraySect, SectRole.OUTER_DISCIPLE, originAbs.m_122030_(4).m_7918_(1, 0, 1));
        // Both members share the same realm, sub-stage, age, zero starting progress and tick
        // length. Any gap in progress can only come from the sect environment.
        data.setMemberCultivationForGameTest(plainSect.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(arraySect.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plainSect.id, plainNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(arraySect.id, arrayNpc.m_20148_(), 10.0D, 0.0D);

        helper.m_246336_(data.sectQiEnvironmentCoefficientForGameTest(arraySect.id)
                        > data.sectQiEnvironmentCoefficientForGameTest(plainSect.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");

        data.tickSectLifeForGameTest(level, plainSect.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, arraySect.id, 0.1D, null);

        helper.m_246336_(data.memberCultivationProgressForGameTest(arraySect.id, arrayNpc.m_20148_())
                        > data.memberCultivationProgressForGameTest(plainSect.id, plainNpc.m_20148_()),
                "Stronger sect Qi environment should produce higher NPC cultivation income");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos originAbs = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111821L, originAbs, false, 32);
        // The elder and the disciple belong to separate sects, each with its own warehouse. That
        // way the elder's withdrawal cannot empty the stock the disciple's check depends on.
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111822L, originAbs.m_122030_(4), false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, originAbs.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE, originAbs.m_122030_(4).m_7918_(1, 0, 1));
        // Both NPCs are prepared the same way and both warehouses get the same materials. Only the
        // role differs, so the outcome reflects warehouse authority alone.
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        // The elder's sect is ticked first and checked on its own. The disciple's sect is ticked
        // afterwards.
        boolean elderChanged = data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true);

        helper.m_246336_(elderChanged, "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        // A count of 0 means the breakthrough used up every item the helper put in, with nothing
        // left over.
        helper.m_246336_(data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);

        helper.m_246336_(Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // 11 is the untouched warehouse count: nothing taken and nothing added by the blocked
        // disciple.
        helper.m_246336_(data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }

/**
 * Game tests for sect NPC settlement: breakthrough choice, tribulation outcomes, distant catch-up
 * and the event ring. Each test builds its own generated sect with a distinct seed in the empty
 * cleanup template.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughChoiceUsesLifespanPressure(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord ampleSect = data.getOrCreateGeneratedSect(level, 111823L, center, false, 32);
        SectSavedData.SectRecord tightSect = data.getOrCreateGeneratedSect(level, 111824L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        // Both NPCs hold the same single pill, so the lifespans of 120 and 12 are the intended
        // difference behind the two choices below.
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));

        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        // With a long lifespan left, the NPC should hold off. It stays in Qi Refining and keeps
        // the lower-route pill.
        helper.m_246336_(Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(ampleSect.id, ample.m_20148_())),
                "NPC with ample lifespan reserve should wait for a higher Foundation route");
        helper.m_246336_(data.memberPersonalItemCountForGameTest(ampleSect.id, ample.m_20148_(), ModItems.ZHUJI_DAN.get()) >= 1,
                "Waiting for a higher route should not consume the low-route material");
        data.tickSectLifeForGameTest(level, tightSect.id, 0.1D, true);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(tightSect.id, tight.m_20148_())),
                "NPC under lifespan pressure should immediately use the available survival route");
        helper.m_246336_(data.memberPersonalItemCountForGameTest(tightSect.id, tight.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "Immediate human-route breakthrough should consume the personal material");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcTribulationDataSettlementCoversSuccessFailureAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));

        SectSavedData.SectRecord successSect = data.getOrCreateGeneratedSect(level, 111825L, center, false, 32);
        WanderingCultivatorEntity success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // The forced result only affects this sect. The failure and death sects below set their
        // own.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111826L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        // A failure demotes peak Qi Refining by one sub-stage to late; it does not remove the
        // realm.
        helper.m_246336_(SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111827L, center.m_122020_(4), false, 32);
        WanderingCultivatorEntity death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // A deadly outcome must not settle in data at once. The NPC stays a member while its
        // terminal performance runs.
        helper.m_246336_(data.hasMemberForGameTest(deathSect.id, death.m_20148_())
                        && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");

        // Finishing the visible ending is what removes the member and records the death and relic
        // events. The asserts above check that none of this happens before that point, so the
        // order must stay as written.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(!data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");

        // Clear the forced outcomes before finishing. The saved data is fetched per level, so a
        // leftover override could steer tribulations in later tests.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        // This is a pure rule comparison with no world state, hence the shorter time limit of 20.
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);
        // If the NPC and player max-cultivation formulas drift apart, NPC and player progression
        // stop matching.
        helper.m_246336_(playerData.getMaxCultivation()
                        == CultivationProgressionRules.maxCultivation(Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation");

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        // The player side is a mortal with a technique equipped, and the shared rule is called
        // with the matching realm and flags.
        helper.m_246336_(PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.20D);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.30D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A created time of 0 makes the whole interaction time count as unseen history.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        // Catch-up only runs for a sect not yet interacted with, so the flag is reset first.
        data.setSectInteractedForGameTest(sect.id, false);
        // Both instances load from this one snapshot, so a fingerprint mismatch can only come from
        // the catch-up itself.
        CompoundTag baseline = data.m_7176_(new CompoundTag());

        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 20 × 24 × 10,000 = 4,800,000 ticks, which is 200 days at the standard 24,000 ticks per
        // day. This is short of the 300-day cap, so both copies settle the full span.
        long interactionGameTime = 20L * 24L * 10_000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        // The fingerprint is the only thing compared. Any randomness in catch-up must therefore
        // come from the sect seed and the days, never from the world or the wall clock.
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id).equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        // The lifespan is checked right after the realm is set, before the overrides below replace
        // it.
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.20D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.20D);
        // A lifespan of Integer.MAX_VALUE stops these members from dying of age during catch-up.
        // The master, with a lifespan of 100, is the one expected to die, which forces succession.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.20D);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // A baseline of 10 with only three members created leaves the sect under strength, so the
        // floor check has to rely on replenishment.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        // 12,000,000 ticks is 500 days at 24,000 ticks per day. Settling caps at 300, leaving 500
        // − 300 = 200 days compressed, which matches the ≥ 200 check below.
        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 12000000L),
                "Distant catch-up should complete for a generated uncontacted sect");
        helper.m_246336_(data.lineageSummarySettledDaysForGameTest(sect.id) == data.distantCatchUpDayCapForGameTest(),
                "Distant catch-up should settle no more than the named 300-day cap");
        helper.m_246336_(data.lineageSummaryCompressedDaysForGameTest(sect.id) >= 200,
                "Older history beyond the 300-day cap should be compressed into the lineage summary");
        helper.m_246336_(data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Catch-up should write a retrospective lineage summary event");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) <= 16,
                "Retrospective events should be capped at 16 including the summary");
        helper.m_246336_(!data.masterNameForGameTest(sect.id).isBlank(),
                "Lifespan death during catch-up should leave a valid sect master through succession");
        helper.m_246336_(data.memberCountForGameTest(sect.id) >= data.populationFloorForGameTest(sect.id),
                "Distant catch-up should replenish members up to the S1b population floor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // A created time of -1 stands for a save with no generation time. Catch-up must then
        // return false but still flag the sect as interacted.
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);

        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 12000000L),
                "Old saves without generated time should mark interacted but skip catch-up");
        helper.m_246336_(data.sectInteractedForGameTest(sect.id),
                "Old-save safety path should still mark the sect as interacted");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) == 0,
                "Old-save safety path should not synthesize retrospective events");
        helper.m_246336_(!data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Old-save safety path should not write a lineage summary");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        // 127 task events plus the two below make 129, one more than the 128 limit. The ring must
        // drop the oldest entry and still be full.
        for (int i = 0; i < 127; i++) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);
        // The limit is checked after a save/load round trip, so the loaded data must also use the
        // 128-entry ring.
        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);

        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(),
                "Event ring should keep 128 records after save/load migration");
        // Snapshot index 0 is the newest event. Recruitment was added last and breakthrough just
        // before it.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")),
                "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")),
                "Breakthrough event snapshot should map to the breakthrough category");
        // The filter depends on this category string, so renaming it breaks event filtering.
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)),
                "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each test passes its own seed. All later checks look up members and events through
        // sect.id.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // The inventory is cleared and then given exactly 4 stones, so the relics moved into the
        // warehouse come only from this stack. The warehouse check uses >= 4 rather than == 4, so
        // extra warehouse items still pass.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age and lifespan are both 1, so the NPC is already at its cap. The 1.0-day tick at line
        // 50 then starts its death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);

        // The forced tick only starts the death performance. The checks right after it require the
        // member to stay on the roster with no death or income event until
        // completeTerminalSectDeath runs.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Forced lifespan tick should start the terminal death transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive(),
            "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
            "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()),
            "NPC at lifespan cap should be removed from the sect roster");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4,
            "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1,
            "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
            "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_604L, center, false, 32);
        BlockPos masterPos = center.m_7918_(1, 0, 1);
        BlockPos grandElderPos = center.m_7918_(3, 0, 1);
        BlockPos disciplePos = center.m_7918_(4, 0, 1);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, masterPos);
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, grandElderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, master, SectRole.MASTER, masterPos, Realm.NASCENT_SOUL);
        setNpcRealmAndRefresh(data, sect, grandElder, SectRole.GRAND_ELDER, grandElderPos, Realm.SOUL_FORMATION);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.GOLDEN_CORE);
        // The grand elder stands one block from the disciple and the master three, so the nearest
        // senior member is the grand elder. Mentor assignment has to run during registration for
        // this to hold before any death.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be assigned to the nearest elder mentor before succession");

        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Master lifespan death should start the terminal transition");
        // Before the master's performance completes, the grand elder and disciple must still hold
        // their old roles and no succession event may exist. This proves promotion is deferred
        // along with the removal.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                && master.isTerminalSectPerformanceActive()
                && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()),
            "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())),
            "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored disciple should fill the vacated grand elder seat");
        // The check uses >= 2 because one master death yields two promotions: the grand elder
        // becomes master, and the mentored disciple takes the freed grand elder seat.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2,
            "Master death should record both succession steps");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be tied to the elder mentor before elder succession");

        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Elder lifespan death should start the terminal transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive()
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Elder succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()),
            "Dead elder should be removed from the sect roster");
        // The disciple is only at Foundation Building, yet it still inherits the seat because the
        // elder mentored it.
        helper.m_246336_(SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored direct disciple should inherit the elder seat");
        // An elder death promotes one member, so exactly one succession event is expected.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1,
            "Elder death should record one succession event");
        helper.m_177412_();
    }

    /**
     * This builds a save tag in the older member layout, with no ageDays, lifespan,
     * cultivationProgress or mentorId keys. It checks that load fills each of them in.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The unsigned form keeps a negative long from putting a minus sign into the sect id.
        String sectId = "migration_life_" + Long.toUnsignedString(center.m_121878_());
        CompoundTag root = new CompoundTag();
        CompoundTag sectTag = new CompoundTag();
        sectTag.m_128359_("id", sectId);
        sectTag.m_128359_("name", "Migration Life Sect");
        sectTag.m_128359_("dimension", helper.m_177100_().m_46472_().m_135782_().toString());
        sectTag.m_128356_("center", center.m_121878_());
        sectTag.m_128379_("hasProtectionArray", false);
        sectTag.m_128405_("radius", 32);
        sectTag.m_128359_("alignment", SectAlignment.RIGHTEOUS.id());
        ListTag members = new ListTag();
        // The elder and disciple homes are one block apart, so the backfilled mentor can only be
        // this elder.
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        SectSavedData loaded = SectSavedData.load(root);
        helper.m_246336_(loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D,
            "Old MemberRecord without ageDays should receive a typical age");
        helper.m_246336_(loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(),
            "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table");
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        double maxProgress = CultivationProgressionRules.maxCultivation(
            Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        // Progress is bounded by 60% of the cap for early Qi Refining with a mortal body. For
        // example, a cap of 1000 allows any value from 0 to 600.
        helper.m_246336_(progress >= 0.0D && progress <= maxProgress * 0.60D,
            "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value");
        helper.m_246336_(elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)),
            "Old disciple without mentorId should be assigned to a nearby elder mentor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_608L, center, false, 32);
        // The fake player has a fixed UUID, so each run joins the sect as the same member.
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife"));
        // The player stands 4.5 blocks east of the centre, inside the radius of 32.
        player.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // The player starts at age 1.0 and lifespan 1, which would kill an NPC. After a 20-day
        // tick the age may rise by at most 0.01, to 1.01.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        // The final argument is true here, while the NPC death tests pass false, so player
        // exclusion is checked on this tick path.
        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()),
            "Player members should not be removed by NPC lifespan simulation");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D,
            "Player members should not age through NPC sect life ticks");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
            "Player members should not create NPC lifespan death events");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 180)
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Leftover fixture entities from earlier runs are purged before spawning, so they cannot
        // affect the corpse count.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        prepareNpcPerformanceCell(level, center);
        // A radius-1 sect centred on the NPC keeps this test's sect small.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 11_112_105L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        // The tag lets the isolation hooks recognise and purge this NPC in later runs.
        GameTestEntityIsolationHooks.markFixture(helper, npc,
            "teldavo_gametest:living_sect_death_fixture");
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // The list is declared outside the try so the finally block can discard corpses even when
        // a check throws part way through.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            SectSavedData.TaskActionResult result = data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(), "Debug death should run the real lifespan death data path");
            helper.m_246336_(data.hasMemberForGameTest(sect.id, npc.m_20148_()) && npc.isTerminalSectPerformanceActive()
                    && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                "Debug death must keep the member LIVING during its direct terminal performance");
            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(!data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                "Death data path should remove the member only after physical completion");
            // Corpses are matched by this run's NPC UUID and the NPC-corpse flag. Any other corpse
            // inside the 8x6x8 box is ignored, and exactly one must remain.
            matchingCorpses.addAll(level.m_6443_(CorpseEntity.class, new AABB(center).m_82377_(8.0, 6.0, 8.0),
                corpse -> corpse.isNpcCorpse() && deadNpcId.equals(corpse.getOwnerUuid())));
            helper.m_246336_(matchingCorpses.size() == 1,
                "Death performance should leave exactly one corpse owned by this run's NPC");
            helper.m_177412_();
        } finally {
            matchingCorpses.forEach(Entity::m_146870_);
            npc.m_146870_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void livingSectPerformanceTimeoutCompletesStuckPerformance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 11_112_106L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        SectSavedData.SectPerformanceRequest request = SectSavedData.SectPerformanceRequest
            .of(SectSavedData.SectPerformanceKind.MEDITATE, sect.id, npc.m_20148_())
            .withActor(npc.getCultivatorName().getString());
        npc.startSectPerformance(request, center);
        // The performance counter is pushed to 1_201 ticks and one update runs directly. The
        // performance must then end on that single update.
        npc.setSectPerformanceTicksForGameTest(1_201);

        npc.m_8107_();

        helper.m_246336_(!npc.isSectPerformanceActive(),
            "Timeout insurance should force a stuck performance to complete");
        helper.m_177412_();
    }

    private static void assertNpcMoralityMatchesSectAlignment(GameTestHelper helper,
                                                              WanderingCultivatorEntity npc,
                                                              SectAlignment alignment,
                                                              String label) {
        int morality = npc.getMorality();
        helper.m_246336_(alignment.contains(morality),
            "NPC in " + label + " should have morality inside " + alignment.minMorality()
                + ".." + alignment.maxMorality() + ", got " + morality);
        helper.m_246336_(MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
            "NPC in " + label + " should display the matching morality path");
    }

    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Only the older member fields are written, so SectSavedData.load must take its backfill path
     * for age, lifespan, progress and mentor. Home and core positions share one value.
     */
    private static CompoundTag oldMemberTag(UUID uuid, String name, SectRole role, Realm realm, BlockPos homePos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", uuid);
        tag.m_128359_("name", name);
        tag.m_128359_("role", role.id());
        tag.m_128379_("player", false);
        tag.m_128356_("homePos", homePos.m_121878_());
        tag.m_128356_("corePos", homePos.m_121878_());
        tag.m_128379_("sameSectImmunity", true);
        tag.m_128359_("realmId", realm.id());
        tag.m_128359_("subStageId", "early");
        tag.m_128405_("skinVariant", -1);
        return tag;
    }

    /**
     * The realm is set on the entity first. Registering the member again then writes a record that
     * reflects that realm and, per the checks above, its mentor link.
     */
    private static void setNpcRealmAndRefresh(SectSavedData data,
                                              SectSavedData.SectRecord sect,
                                              WanderingCultivatorEntity npc,
                                              SectRole role,
                                              BlockPos pos,
                                              Realm realm) {
        npc.setRealmForGameTest(realm);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

    /**
     * Resolved once when the class initializes. If the method is renamed or its parameter list
     * changes, the IllegalStateException thrown during static initialization stops the whole
     * holder from loading, so every test in it fails, not just the cleanup tests.
     */

    private static void setPlayerCultivation(ServerPlayer player, Realm realm, SubStage subStage) {
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(sectId, memberId, Realm.QI_REFINING, SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99);
    }

    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, UUID memberId) {
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(WanderingCultivatorEntity npc,
                                               ServerLevel level,
                                               BlockPos foot,
                                               BlockPos head,
                                               BlockPos meditationAnchor) {
        return "time=" + (level.m_46468_() % 24000L)
                + ", sectId=" + npc.getSectId()
                + ", role=" + npc.getSectRole()
                + ", target=" + npc.m_5448_()
                + ", tradingFreeze=" + npc.isTradingFreeze()
                + ", activity=" + npc.getSectDailyActivity()
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", navigationDone=" + npc.m_21573_().m_26571_()
                + ", sleepingPos=" + npc.m_21257_().orElse(null)
                + ", meditationAnchor=" + meditationAnchor
                + ", footState=" + level.m_8055_(foot)
                + ", headState=" + level.m_8055_(head);
    }

    private static void assertArrayCriticalBlockMarks(GameTestHelper helper, ServerLevel level, SectSavedData data,
                                                      SectSavedData.SectRecord sect, BlockPos pos, String label,
                                                      int offsetIndex) {
        // The guard is shifted by -2 - offsetIndex on x, and the saboteur by +0.5 + offsetIndex on
        // x and +5.5 on z. Calls with different offsetIndex values therefore keep their entities
        // apart, e.g. index 1 puts the guard at x-3 and the saboteur at x+1.5.
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE,
                pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5 + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5, 0.0f, 0.0f);
        level.m_7967_(saboteur);
        // The owner lookup is given the block state currently at pos, so it has to run before
        // setBlock replaces that block. The guard is spawned earlier for the same reason, so it
        // already exists when the alert fires.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id),
                "Generated " + label + " should be recognized by sect data before destruction");
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        // This compares by reference, so the guard must hold this exact saboteur instance.
        helper.m_246336_(guard.m_5448_() == saboteur, "Destroying generated " + label + " should alert guard disciples");
    }

    private static ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        // The profile UUID is derived only from the name, so the same name always yields the same
        // id. Two debug players with one name share an identity.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name)
                        .getBytes(StandardCharsets.UTF_8)), name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        return player;
    }

    private static void completeTerminalSectDeath(GameTestHelper helper, WanderingCultivatorEntity npc, String label) {
        helper.m_246336_(npc != null && npc.isTerminalSectPerformanceActive(),
                label + " must start the direct terminal performance");
        // The loop is capped at 65 ticks, five more than the 60-tick limit named in the failure
        // message. It exits early once the removal check turns true, and the assertion below
        // reuses that same check.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // When the entity's level is not a ServerLevel, data is null and the message reports
        // member and journey as false.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level ? SectSavedData.get(level) : null;
        helper.m_246336_(npc.m_213877_(), label + " must commit after its bounded 60-tick performance ["
                + "active=" + npc.isTerminalSectPerformanceActive()
                + ", member=" + (data != null && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", journey=" + (data != null && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", " + npc.sectPerformanceDebugForGameTest() + "]");
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // Clearing starts at pos's own y and runs inclusive to max(y + 12, surface + 2). For
        // example, y 64 with surface 70 clears 64..76, and with surface 80 it clears 64..82.
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; ++y) {
            level.m_7731_(new BlockPos(pos.m_123341_(), y, pos.m_123343_()), Blocks.f_50016_.m_49966_(), 3);
        }
        // This runs after the loop, which never touches the y below pos, so the footing is not
        // overwritten.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    private static WanderingCultivatorEntity createSectNpc(GameTestHelper helper, ServerLevel level, SectSavedData data,
                                                           SectSavedData.SectRecord sect, SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        if (role == SectRole.GUARD_DISCIPLE) {
            prepareArrayAlertGuardForGameTest(npc);
        }
        // Setup order is membership first, then guard realm, then this call, then spawn, and sect
        // data registration last, after the entity is in the level.
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    private static WanderingCultivatorEntity createRecordedSectNpc(GameTestHelper helper, ServerLevel level,
                                                                   SectSavedData data,
                                                                   SectSavedData.SectRecord sect,
                                                                   SectRole role, BlockPos pos) {
        // Unlike createSectNpc, this NPC is only registered in sect data. It is never added to the
        // level and never gets the guard realm.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Only guards built by createSectNpc reach this.
     */
    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        // Only gender and skinVariant are present in the tag, so every other field loads from an
        // otherwise empty tag.
        npc.m_20258_(tag);
        return npc;
    }

    /**
     * Counts are summed across all slots, so split stacks add up. The result is 0 when the item is
     * absent.
     */
    private static int countItem(WanderingCultivatorEntity npc, Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); ++i) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Returns the first slot holding a matching stack with at least the requested count. It
     * returns -1 when no single slot does, such as when the added items were spread over several
     * partial stacks.
     */
    private static int addToPlayerAndFindSlot(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack.m_41777_());
        player.m_150109_().m_6596_();
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() >= stack.m_41613_()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * All three conditions must hold on one stack: linked to this core, not temporarily linked,
     * and usable by this player.
     */
    private static boolean inventoryHasPersonalTokenForCore(ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (SectTokenItem.isLinkedToCore(stack, level, corePos)
                    && !SectTokenItem.isTemporaryLinked(stack)
                    && SectTokenItem.isUsableBy(stack, player)) {
                return true;
            }
        }
        return false;
    }

    private static boolean inventoryHasPendingOriginToken(ServerPlayer player, String placeholderSectId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); ++i) {
            if (SectTokenItem.isPendingOriginToken(player.m_150109_().m_8020_(i), placeholderSectId)) {
                return true;
            }
        }
        return false;
    }

    private static void placeArrayTestBlocks(ServerLevel level, BlockPos corePos, BlockPos spiritCorePos,
                                             BlockPos protectionFlagPos, BlockPos mazeFlagPos,
                                             BlockPos secondSpiritCorePos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
    }

    /**
     * The maze flag radius is two less than the protection radius, e.g. 10 gives 8. The insertion
     * order keeps the protection flag first. If both positions are equal, the second put wins and
     * only the maze radius remains.
     */
    private static Map<BlockPos, Integer> generatedFlagRadii(BlockPos protectionFlagPos, BlockPos mazeFlagPos, int protectionRadius) {
        Map<BlockPos, Integer> radii = new LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

    /**
     * Compares each entry's "p" value, the key pendingShellJobImage writes for the packed
     * position.
     */
    private static boolean containsShellState(ListTag states, BlockPos pos) {
        long packed = pos.m_121878_();
        for (int i = 0; i < states.size(); i++) {
            if (states.m_128728_(i).m_128454_("p") == packed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts from the core's own saved tag and then forces metadata version 4, a single pending
     * removal and the given job id. When restoreState is null or fails the m_60795_ check, the
     * states list is removed, leaving a pending removal with nothing to restore.
     */
    private static CompoundTag pendingShellJobImage(FormationCorePlateBlockEntity core, UUID jobId,
                                                    BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[]{target.m_121878_()});
        image.m_128362_("pendingShellRemovalJob", jobId);
        if (restoreState == null || restoreState.m_60795_()) {
            image.m_128473_("pendingShellRemovalStates");
            return image;
        }
        ListTag states = new ListTag();
        CompoundTag state = new CompoundTag();
        state.m_128356_("p", target.m_121878_());
        state.m_128365_("s", NbtUtils.m_129202_(restoreState));
        states.add(state);
        image.m_128365_("pendingShellRemovalStates", states);
        return image;
    }

    private static boolean containsPacked(long[] positions, long packed) {
        for (long position : positions) {
            if (position == packed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first chunk containing the position decides the result. A missing mode byte reads as 0,
     * and -1 means the position is in no chunk.
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
        // 10 is the compound tag type id
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); ++chunkIndex) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            byte[] modes = chunk.m_128463_("Modes");
            for (int positionIndex = 0; positionIndex < positions.length; ++positionIndex) {
                if (positions[positionIndex] == packed) {
                    return positionIndex < modes.length ? modes[positionIndex] : 0;
                }
            }
        }
        return -1;
    }

    /**
     * Only the first chunk listing the position is examined. A result of 0 covers both a position
     * with no source row and a position found in no chunk.
     */
    private static int maintenanceSourceCountFor(CompoundTag savedData, long packed) {
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); ++chunkIndex) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            int positionIndex = -1;
            for (int i = 0; i < positions.length; ++i) {
                if (positions[i] == packed) {
                    positionIndex = i;
                    break;
                }
            }
            if (positionIndex < 0) {
                continue;
            }
            ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
            for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); ++sourceRowIndex) {
                CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                if (sourceRow.m_128451_("Index") == positionIndex) {
                    return sourceRow.m_128467_("CorePositions").length;
                }
            }
            return 0;
        }
        return 0;
    }

    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        // The support goes in first so the block placed above it already has something beneath it.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    // The feature's clearSectGrounds is not public, so tests reach it through reflection.
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod("clearSectGrounds", WorldGenLevel.class,
                    BlockPos.class, int.class, BoundingBox.class, Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    /**
     * The method is invoked with a null receiver, so it must stay static.
     * InvocationTargetException is unwrapped so that runtime exceptions and errors from the
     * cleanup, including failed assertions, surface unchanged; only checked causes are wrapped.
     */
    private static boolean invokeClearSectGrounds(ServerLevel level, BlockPos center, int radius,
                                                  BoundingBox bounds, Set<Long> protectedFootprint) {
        try {
            return (boolean) CLEAR_SECT_GROUNDS.invoke(null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Sect grounds cleanup test failed", cause);
        }
    }

    private static void prepareFlatGround(ServerLevel level, BoundingBox bounds, int groundY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); ++x) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); ++z) {
                // The clear height per column is min(one below level.m_151558_(), max(groundY +
                // 24, existing top)). With groundY 64, an existing top of 100 clears 65..100,
                // while a top of 70 still clears 65..88.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                int boundedClearTop = Math.min(level.m_151558_() - 1,
                        Math.max(groundY + 24, existingTopY));
                // Two layers are written at groundY - 1 and groundY before the air above is
                // cleared.
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; ++y) {
                    level.m_7731_(pos.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, Block block) {
        level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
    }

    private static void assertAir(GameTestHelper helper, ServerLevel level, int x, int y, int z, String label) {
        helper.m_246336_(level.m_8055_(new BlockPos(x, y, z)).m_60795_(), "Expected " + label + " to be cleared");
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private static long packXZ(int x, int z) {
        // Masking z stops a negative z from sign-extending into x's bits, so the XOR acts as an
        // OR. For example, x 1 and z -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ ((long) z & 0xffffffffL);
    }
}
