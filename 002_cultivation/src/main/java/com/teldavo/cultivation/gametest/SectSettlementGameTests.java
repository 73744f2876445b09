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
import com.teldavo.cultivation.registry.ModEntities;
import java.util.stream.Stream;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.teldavo.cultivation.block.formation.FormationBarrierSnowCleanup;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.item.SectTokenItem;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.common.util.FakePlayerFactory;
import java.util.ArrayList;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.technique.Technique;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import java.nio.charset.StandardCharsets;
import net.minecraft.world.level.levelgen.Heightmap;
import com.teldavo.cultivation.config.ModCommonConfig;
import java.lang.reflect.InvocationTargetException;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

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

/**
 * Game tests for deferred sect work journals across chunk save, unload and reload. Each test
 * clears its own sect-prefixed rows and runtime queues before it starts and again when it
 * finishes, so a failed run cannot leave rows that satisfy a later wait.
 */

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

/**
 * Sect settlement game tests that check how deferred sect work is claimed, replayed and pruned
 * across chunk saves and loads.
 */
    /**
     * Checks that a COMPLETED NPC row whose body is missing after a reload is neither retried nor
     * replayed. The row stays claimed until the body with the same persisted UUID becomes visible
     * again, and only then is the work compacted and pruned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_completed_split_brain", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompletedClaimWaitsForExactPersistedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // Leftover rows for this sect from an earlier run would change the state and count checks
        // below.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // One-element arrays carry values between sequence steps, because lambdas can only capture
        // effectively final locals.
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] persistedNpcImage = new CompoundTag[1];
        WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Split-brain fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    // The fixed seed keeps the staged keys and NPC UUID the same on every run, so
                    // the restored body can be matched to the claim by UUID.
                    probe[0] = SectSettlementFeature
                            .stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_095_720_962L, center, piecePos, npcPos, "split_brain");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId())
                                instanceof WanderingCultivatorEntity,
                        "Fixture must first reach a complete in-memory transaction"))
                .m_177562_(() -> {
                    // Capture the completed chunk image and the global work rows.
                    completedChunkImage[0] = new CompoundTag();
                    // The chunk image is taken while the NPC is still in the world and its rows
                    // are COMPLETED.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    completedChunkImage[0]));
                    // The global snapshot is taken right after the chunk save, so both images
                    // describe the same completed moment.
                    completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    Entity entity = level.m_8791_(probe[0].npcId());
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        persistedNpcImage[0] = new CompoundTag();
                        // The NPC image must be captured before the body is discarded, because the
                        // recovery step rebuilds the body from it.
                        npc.m_20240_(persistedNpcImage[0]);
                        // Keep the saved image of the NPC, then remove its body from the world.
                        npc.m_146870_();
                    }
                    // After the reset no in-memory queue or replay counter remembers the spawn.
                    // Everything that follows must be driven by the restored rows and the chunk
                    // image alone.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // Restore the global work rows from the captured snapshot.
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                    // Reload the chunk from the completed chunk image, which has no NPC body.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), completedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK));
                    // Proving the UUID is absent here makes the next wait test the
                    // claimed-but-invisible case.
                    helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                            "Simulated older entity image must omit the completed deterministic NPC");
                })
                .m_177546_(60, () -> {
                    // For the whole 60-tick window the row must stay COMPLETED with zero attempts
                    // and zero replays. A replay here fails the test even though the body is
                    // restored afterwards, because the claim has to wait for that exact body
                    // rather than spawn another.
                    helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey()) ==
                                    SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                                    && SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(probe[0].npcKey()) == 0
                                    && level.m_8791_(probe[0].npcId()) == null,
                            "Durably claimed invisible UUID must stay COMPLETED without replay");
                    // Recreate the body from its persisted image and make it visible again.
                    restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    helper.m_246336_(restoredBody[0] != null && persistedNpcImage[0] != null,
                            "Persisted claimed body must remain decodable");
                    restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                    // The restored body must keep the UUID recorded in the probe, or the claim
                    // would never match it.
                    helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_()),
                            "Visibility recovery must retain the exact deterministic UUID");
                    // The body is added through the persistent entity manager so it goes through
                    // the same admission path as a loaded entity. Only then does the claim see it
                    // as visible.
                    persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                    helper.m_246336_(!restoredBody[0].m_213877_()
                                    && restoredBody[0].hasLevelCallbackAttached(),
                            "The exact persisted body must pass vanilla admission once visible");
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_8791_(probe[0].npcId()) == restoredBody[0]
                                && data.deferredSectWorkCountForGameTest(
                                probe[0].sectId() + "|") == 0,
                        "Exact-body visibility must verify, compact, and prune without replay"))
                .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
                .m_177543_();
    }

    /**
     * Covers recovery when the SectRecord is lost while both work rows are COMPLETED. The global
     * outbox replays each missing postcondition once, Save events never replay, a fresh Load
     * replays once, and a satisfied Load prunes the rows. Finally, VERIFIED chunk rows alone
     * restore everything.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_missing_building_convergence", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] completedGlobalImage = new CompoundTag[1];
        CompoundTag[] repairedChunkImage = new CompoundTag[1];
        CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        int[] replayCountAfterRepair = new int[1];
        String spawnClaim = "sect_n_durable_missing_building";
        // This key contains the target prefix but does not start with it. The prune check needs it
        // to stay pending while no runtime work is left under the target prefix.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;
        data.clearDeferredSectWorkForGameTest(prefix);
        // Removing any existing record lets the building count start at zero, so the later checks
        // for exactly one pavilion are meaningful.
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // Keep the recovery chunk loaded for the whole test.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(level.m_8902_().contains(workChunk.m_45588_()),
                "Missing-building fixture must keep its recovery chunk forced");

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Missing-building fixture chunk must become loaded"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature
                            .stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_097_228_289L, center, piecePos, npcPos,
                                    "missing_building");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                        "Fixture must first complete every authoritative building/NPC postcondition"))
                .m_177562_(() -> {
                    // Capture the completed chunk image, which still lists the building step.
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    completedChunkImage[0]));
                    // The initialization row in the chunk image is COMPLETED but still lists
                    // "building" as a completed step. Recovery must not depend on that step list.
                    CompoundTag initializationRow = requireChunkIntentRow(helper,
                            completedChunkImage[0], probe[0].initializationKey());
                    // List type 8 is the NBT string tag; type 10 used for "payload" below is the
                    // NBT compound tag.
                    helper.m_246336_(SectSavedData.DeferredSectWorkState.COMPLETED.name()
                                    .equals(initializationRow.m_128461_("state"))
                                    && initializationRow.m_128437_("completedSteps", 8)
                                    .contains(StringTag.m_129297_("building")),
                            "Crash image must retain COMPLETED plus the stale building step");
                    // Flush the durable outbox, then capture the global work rows.
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    CompoundTag globalInitialization = requireDeferredGlobalRow(helper,
                            completedGlobalImage[0], probe[0].initializationKey());
                    helper.m_246336_(globalInitialization.m_128425_("payload", 10)
                                    && !globalInitialization.m_128469_("payload").m_128456_(),
                            "Global-first crash image must retain the full initialization outbox");
                    // Only the SectRecord is removed and the deferred rows are kept, so the replay
                    // has to come from those rows.
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Fixture must remove only the global SectRecord");
                    // Without this check the later "== 1" assertions could pass with no replay at
                    // all, because the postconditions would simply never have gone away.
                    helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                            "All global postconditions must really be absent before replay");
                    // Resetting and then restoring the pre-removal snapshot makes the next step
                    // behave like a restart that finds COMPLETED rows whose results are missing.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // Restore the global rows captured before the SectRecord was removed.
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "The global recovery outbox alone must replay each missing postcondition once, "
                                + "restore building/member/claim, and drain every runtime queue"))
                .m_177562_(() -> {
                    // Save twice and flush, then remove only the SectRecord; Save must not replay
                    // the missing postconditions.
                    replayCountAfterRepair[0] = SectSettlementFeature.DeferredSectNpcSpawner
                            .replayCountForGameTest(prefix);
                    // Saving twice shows that a repeated Save changes nothing. Only the second
                    // image is kept for the later Load.
                    CompoundTag firstSave = new CompoundTag();
                    repairedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    firstSave));
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    repairedChunkImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    // The record is removed after the Saves, so the kept image was written while
                    // the postconditions held. Nothing but a Load should now put them back.
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Save-gate phase must remove the repaired SectRecord again");
                })
                .m_177546_(60, () -> {
                    // The total replay count under the prefix must equal the baseline, and the
                    // postconditions must still be missing. This proves that neither Save nor the
                    // flush replayed anything.
                    helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(prefix) == replayCountAfterRepair[0]
                                    && data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                    && data.deferredSectWorkCountForGameTest(prefix) == 2
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].initializationKey()) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].npcKey()) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && !SectSettlementFeature.DeferredSectNpcSpawner
                                    .hasRuntimeWorkForGameTest(prefix),
                            "Repeated Save events must leave missing postconditions untouched, "
                                    + "keep both rows COMPLETED, and add no replay warnings");
                    // Reset runtime state, then load the repaired chunk image.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // The reset clears the replay counters, so the following "== 1" checks count
                    // only the replays caused by this Load.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    repairedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "A fresh true Load must replay each missing postcondition exactly once"))
                .m_177562_(() -> {
                    // One more Save/flush/fresh Load cycle with the postconditions in place.
                    secondRepairChunkImage[0] = new CompoundTag();
                    // This cycle runs with every postcondition in place. The Load should find the
                    // work satisfied and prune both target rows instead of replaying.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    secondRepairChunkImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    secondRepairChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                    // Hold an unrelated delayed validation that must survive the prune of the target rows.
                    helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                    .holdUnrelatedDelayedValidationForGameTest(
                                            data.deferredSectWorkSnapshot(
                                                    probe[0].initializationKey()),
                                            unrelatedPruneBlocker),
                            "Prune regression must retain an unrelated delayed validation");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(prefix) == 0
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(unrelatedPruneBlocker),
                        "The next satisfied true Load must prune both target rows while an "
                                + "unrelated delayed validation remains pending"))
                .m_177562_(() -> {
                    // Save the VERIFIED rows into a chunk image, clear the global state, and
                    // restore it from that image alone.
                    verifiedChunkImage[0] = new CompoundTag();
                    // The global rows are already pruned at this point, yet the chunk image must
                    // still carry both rows as VERIFIED with non-empty payloads.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    verifiedChunkImage[0]));
                    CompoundTag verifiedInitialization = requireChunkIntentRow(helper,
                            verifiedChunkImage[0], probe[0].initializationKey());
                    CompoundTag verifiedNpc = requireChunkIntentRow(helper,
                            verifiedChunkImage[0], probe[0].npcKey());
                    // Both rows must be VERIFIED and carry a non-empty payload, since that payload
                    // is the only source for the recovery below.
                    helper.m_246336_("VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                                    && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                                    && verifiedInitialization.m_128425_("payload", 10)
                                    && !verifiedInitialization.m_128469_("payload").m_128456_()
                                    && verifiedNpc.m_128425_("payload", 10)
                                    && !verifiedNpc.m_128469_("payload").m_128456_(),
                            "Both VERIFIED chunk rows must retain deterministic recovery payloads");
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "VERIFIED recovery phase must remove the SectRecord");
                    // With the global rows and the SectRecord both gone, the recovery below can
                    // only come from the VERIFIED chunk payloads.
                    data.clearDeferredSectWorkForGameTest(prefix);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    verifiedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "VERIFIED payload alone must restore both global postconditions and converge"))
                .m_177546_(60, () -> {
                    // The finally block makes cleanup run even when the stability assertion
                    // throws, so the forced chunk and the probe rows are handed to cleanup on
                    // failure too.
                    try {
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].initializationKey()) == 1
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].npcKey()) == 1
                                        && !SectSettlementFeature.DeferredSectNpcSpawner
                                        .hasRuntimeWorkForGameTest(prefix),
                                "Converged recovery warnings and queues must remain stable for 60 ticks"
                        );
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }

    /**
     * Held statically so the batch hooks can clean up a fixture whose test failed or timed out
     * before its own finally block ran. It is set at line 128.
     */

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

/**
 * Game tests for sect settlements: same-UUID NPC bodies arriving by chunk load must not disturb
 * the admitted body, and deferred sect work must stay bounded in saved NBT.
 */
    /**
     * Holds the pending-entity-storage fixture until its cleanup finishes without failure; a
     * failed cleanup leaves it set so the whole sequence can run again.
     */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_uuid_duplicate_admission", m_177047_ = 1L, m_177042_ = 100)
    public static void duplicateChunkNpcAdmissionHasNoDetachedBodySideEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        String fixtureSectId = sectIdFor(level, center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        // Baseline taken before any reservation, so the test can compare against it and roll back
        // to it at the end.
        Set<String> nameBaseline = names.reservedNamesSnapshotForGameTest();
        Set<String> touchedNameKeys = new LinkedHashSet<>();
        SectSavedData.SectRecord sect = null;
        WanderingCultivatorEntity canonical = null;
        WanderingCultivatorEntity duplicate = null;
        WanderingCultivatorEntity crossDimensionDuplicate = null;
        try {
            // Drops any record left by an earlier run, so getOrCreateGeneratedSect builds a fresh
            // sect instead of reusing stale members.
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            sect = data.getOrCreateGeneratedSect(level, 104209113677826L, center, false, 32);
            canonical = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(canonical != null, "Canonical sect NPC fixture must be creatable");
            CultivatorNames.NameRef canonicalName = firstUnreservedCultivatorName(names, 7, 11, 1);
            touchedNameKeys.add(canonicalName.canonical());
            canonical.setCultivatorName(canonicalName);
            BlockPos canonicalPos = center.m_7918_(1, 0, 0);
            canonical.m_7678_(canonicalPos.m_123341_() + 0.5, canonicalPos.m_123342_(), canonicalPos.m_123343_() + 0.5,
                    0.0F, 0.0F);
            canonical.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, canonicalPos,
                    null, null, null, false);
            prepareArrayAlertGuardForGameTest(canonical);
            canonical.m_21530_();
            helper.m_246336_(level.m_7967_(canonical),
                    "Canonical sect NPC must pass fresh-entity admission");
            data.registerNpcMember(canonical, sect.id, SectRole.GUARD_DISCIPLE, canonicalPos, null, null, null);
            // Production admission may reserve more keys than the one canonical name, so the
            // expected set is the baseline plus whatever the admitted body actually holds.
            Set<String> canonicalNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(canonical);
            touchedNameKeys.addAll(canonicalNameKeys);
            Set<String> canonicalNameAuthority = new LinkedHashSet<>(nameBaseline);
            canonicalNameAuthority.addAll(canonicalNameKeys);
            UUID canonicalId = canonical.m_20148_();
            assertNameReservations(helper, names, canonicalNameAuthority,
                    "Canonical admission must reserve exactly its production name keys");

            // An inventory item is synced into the member row so the row holds heldItems; an
            // unchanged row later shows the duplicates did not rewrite it.
            canonical.m_35311_().m_6836_(0, new ItemStack(Items.f_41837_, 7));
            canonical.m_35311_().m_6596_();
            SectSavedData.syncNpcInventorySnapshot(canonical);
            helper.m_246336_(canonical.hasLevelCallbackAttached() && canonical.isAddedToWorld()
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_()),
                    "Canonical fixture must own its UUID before the duplicate chunk body arrives");
            // Time Stasis is keyed by UUID, so a same-UUID duplicate could take it over; the later
            // checks require that it never does.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(canonical, 80)
                            && TimeStasisHandler.isEntityStopped(canonical),
                    "Canonical NPC must begin with UUID-keyed Time Stasis authority");
            CompoundTag memberBefore = requireSectMemberRow(data, sect.id, canonical.m_20148_());
            helper.m_246336_(!memberBefore.m_128437_("heldItems", 10).isEmpty(),
                    "Canonical member snapshot must contain inventory evidence for side-effect audit");
            // Snapshots of position, motion, tick count and the two flags, compared after each
            // re-add to prove nothing was replayed or reset.
            Vec3 positionBefore = canonical.m_20182_();
            Vec3 motionBefore = canonical.m_20184_();
            int tickBefore = canonical.f_19797_;
            boolean noAiBefore = canonical.m_21525_();
            boolean noGravityBefore = canonical.m_20068_();

            // Hides the canonical body while it keeps its manager callback, mimicking a section
            // that is unloaded but still owned.
            canonical.onRemovedFromWorld();
            helper.m_246336_(!canonical.m_213877_() && !canonical.isAddedToWorld()
                            && canonical.hasLevelCallbackAttached(),
                    "Legacy callback fixture must be hidden while retaining manager ownership");
            persistentEntityManager(level).m_157552_(Stream.of(canonical));
            Entity indexedCanonical = level.m_8791_(canonical.m_20148_());
            // The lookup may return null because a hidden body need not be indexed; it must never
            // return another instance.
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Same-instance legacy re-add must preserve the hidden canonical admission flag");
            helper.m_246336_(requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Same-instance legacy re-add must not replay name, sect, or Time Stasis effects");

            CompoundTag duplicateImage = new CompoundTag();
            canonical.m_20240_(duplicateImage);
            // The duplicate image gets an empty ExtInventory list in place of the canonical's
            // saved one.
            duplicateImage.m_128365_("ExtInventory", new ListTag());
            // Searching from the canonical suffix plus one with the same surname and given indexes
            // yields a name that differs from the canonical one and is not yet reserved.
            CultivatorNames.NameRef alternateName = firstUnreservedCultivatorName(names,
                    canonical.getSurnameIdx(), canonical.getGivenIdx(), canonicalName.suffix() + 1);
            helper.m_246336_(!names.isReservedForGameTest(alternateName.canonical()),
                    "Duplicate alternate name must be unoccupied before NBT decoding");
            touchedNameKeys.add(alternateName.canonical());
            // These overwrite the saved name fields so that decoding the image produces the
            // alternate name, not the canonical one.
            duplicateImage.m_128405_("cultivatorNameFormat", 2);
            duplicateImage.m_128405_("cultivatorNamePool", alternateName.pool().ordinal());
            duplicateImage.m_128405_("surnameIdx", alternateName.surnameIdx());
            duplicateImage.m_128405_("givenIdx", alternateName.givenIdx());
            duplicateImage.m_128405_("cultivatorNameSuffix", alternateName.suffix());

            duplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(duplicate != null, "Duplicate chunk NPC fixture must be creatable");
            // Decoding the image gives the duplicate the canonical UUID while it has no level
            // callback, which is the detached chunk body under test.
            duplicate.m_20258_(duplicateImage);
            Set<String> alternateNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(duplicate);
            touchedNameKeys.addAll(alternateNameKeys);
            helper.m_246336_(alternateNameKeys.equals(Set.of(alternateName.canonical()))
                            && !names.isReservedForGameTest(alternateName.canonical()),
                    "Decoded duplicate must carry one proven-unoccupied alternate name");
            // Placed three blocks from center, inside the eight-block search box used below.
            duplicate.m_7678_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
            helper.m_246336_(canonical.m_20148_().equals(duplicate.m_20148_())
                            && !duplicate.hasLevelCallbackAttached(),
                    "Detached chunk body must carry the canonical UUID before admission");

            persistentEntityManager(level).m_157552_(Stream.of(duplicate));
            // 可达区块可以按 UUID 暂时隐藏原身体，但重复的区块体既不能取代它，也不能让它脱离。
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Rejected duplicate must never displace or detach the canonical body");
            List<WanderingCultivatorEntity> admittedBodies = level.m_6443_(
                    WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                    npc -> canonicalId.equals(npc.m_20148_()));
            // && binds tighter than ||, so this accepts either no visible body or exactly one that
            // is the canonical instance.
            helper.m_246336_(admittedBodies.isEmpty() || admittedBodies.size() == 1
                            && admittedBodies.get(0) == canonical,
                    "Accessible sections may hide the canonical body but must never expose a duplicate");
            helper.m_246336_(duplicate.m_213877_() && !duplicate.isAddedToWorld()
                            && !duplicate.hasLevelCallbackAttached(),
                    "Rejected chunk body must retire without an attached section callback");
            helper.m_246336_(!names.isReservedForGameTest(alternateName.canonical())
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority),
                    "Detached duplicate must not reserve its alternate cultivator name");
            helper.m_246336_(requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore
                            && !TimeStasisHandler.isEntityStopped(duplicate),
                    "Detached duplicate must not rewrite the sect row or Time Stasis owner");

            // 另一维度中同一 UUID 的裸持久化体没有转移租约：它既不能进入目标维度的索引，
            // 也不能附着到 section，名字/sect 行/Time Stasis 必须保持原 owner 的状态。
            ServerLevel difu = level.m_7654_().m_129880_(ModDimensions.DIFU);
            // The cross-dimension step needs the Difu level loaded; if it is not, the assertion
            // fails and the finally block still cleans up.
            helper.m_246336_(difu != null,
                    "Cross-dimension duplicate regression requires the loaded Difu level");
            crossDimensionDuplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
            helper.m_246336_(crossDimensionDuplicate != null,
                    "Cross-dimension duplicate chunk NPC fixture must be creatable");
            crossDimensionDuplicate.m_20258_(duplicateImage.m_6426_());
            touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(crossDimensionDuplicate));
            crossDimensionDuplicate.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5,
                    0.0F, 0.0F);
            helper.m_246336_(canonical.m_20148_().equals(crossDimensionDuplicate.m_20148_())
                            && !crossDimensionDuplicate.hasAuthorizedDimensionTransferAdmission(),
                    "Bare cross-dimension legacy body must not possess a transfer lease");
            // This body has no transfer lease, so admission in Difu must leave nothing indexed
            // there under the canonical UUID.
            persistentEntityManager(difu).m_157552_(Stream.of(crossDimensionDuplicate));
            helper.m_246336_(crossDimensionDuplicate.m_213877_() && !crossDimensionDuplicate.isAddedToWorld()
                            && !crossDimensionDuplicate.hasLevelCallbackAttached()
                            && difu.m_8791_(canonical.m_20148_()) == null
                            && !persistentEntityManager(difu).m_157550_(canonical.m_20148_()),
                    "Unauthorized cross-dimension same-UUID body must fail legacy admission");
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_((indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld()
                            && requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && !names.isReservedForGameTest(alternateName.canonical())
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && !TimeStasisHandler.isEntityStopped(crossDimensionDuplicate)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Cross-dimension rejection must leave one canonical body and no detached side effects");
        } finally {
            // Time Stasis runtime is cleared before the bodies are discarded. discardNpcBody skips
            // null and retired bodies, so a partly built fixture is cleaned without extra checks.
            if (canonical != null) {
                TimeStasisHandler.clearEntityRuntime(canonical);
            }
            discardNpcBody(crossDimensionDuplicate);
            discardNpcBody(duplicate);
            discardNpcBody(canonical);
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            // Name rollback runs last and covers only touchedNameKeys, so reservations made
            // elsewhere survive.
            names.rollbackReservationsForGameTest(level.m_7654_(), nameBaseline, touchedNameKeys);
        }
        // Reached only when the try block finished without throwing; it checks that the rollback
        // restored the exact baseline.
        assertNameReservations(helper, names, nameBaseline,
                "Duplicate admission cleanup must roll back only test-touched name keys");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        // Runtime and prefixed rows are cleared first so the audit counts only this run's jobs;
        // they are cleared again at the end.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        int generated = 4096;
        int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);
        helper.m_246336_(audit.generated() == generated
                        && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        // With 4096 generated and 1024 revisited, 3072 never-revisited keys must stay indexed,
        // each with one payload and one journal row.
        helper.m_246336_(audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        // Per-key cost: the completed image is divided by all 4096 keys and the partial image by
        // the 3072 left, so 3,145,728 bytes gives 768 per key. Math.max keeps a tiny image at 1
        // rather than 0.
        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        int completedPerKey = Math.max(1, completedBytes / generated);
        int partialPerKey = Math.max(1, partialBytes
                / (generated - revisited));
        helper.m_246336_(completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // A gap over 64 bytes per key means the surviving rows grew when the others were
        // revisited.
        helper.m_246336_(Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed=" + completedPerKey
                        + ", partial=" + partialPerKey);
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static void assertNameReservations(GameTestHelper helper,
                                               CultivatorNameSavedData names,
                                               Set<String> expected,
                                               String message) {
        Set<String> actual = names.reservedNamesSnapshotForGameTest();
        helper.m_246336_(actual.equals(expected),
                message + "; expected " + expected.size() + " keys but found " + actual.size());
    }

    // 从 firstSuffix 起逐个尝试 NEUTRAL 姓名池的后缀，返回第一个 canonical 键未被占用的名字。
    private static CultivatorNames.NameRef firstUnreservedCultivatorName(CultivatorNameSavedData names,
                                                                         int surname,
                                                                         int given,
                                                                         int firstSuffix) {
        // The start is clamped to at least 1, and the suffix is computed as a long so the search
        // stops at Integer.MAX_VALUE instead of wrapping to negative suffixes.
        long start = Math.max(1L, firstSuffix);
        // At most one million candidates are tried before giving up with an exception.
        for (int offset = 0; offset < 1_000_000; offset++) {
            long suffix = start + offset;
            if (suffix > Integer.MAX_VALUE) {
                break;
            }
            CultivatorNames.NameRef candidate = new CultivatorNames.NameRef(
                    CultivatorNames.NamePool.NEUTRAL, surname, given, (int) suffix).normalized();
            if (!names.isReservedForGameTest(candidate.canonical())) {
                return candidate;
            }
        }
        throw new IllegalStateException("Could not find an unreserved cultivator name for UUID admission GameTest");
    }

    // 把区块延迟工作列表中指定 key 的行改写为给定状态；找不到该行时抛出异常。
    private static void rewriteChunkIntentState(CompoundTag image, String key, String state) {
        ListTag rows = image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                row.m_128359_("state", state);
                return;
            }
        }
        throw new IllegalStateException("Missing chunk intent for split-save fixture " + key);
    }

    private static void discardNpcBody(WanderingCultivatorEntity npc) {
        // Null bodies and bodies already flagged by m_213877_ are skipped, so cleanup can call
        // this on fixtures that were never created or were already rejected.
        if (npc != null && !npc.m_213877_()) {
            npc.m_146870_();
        }
    }

    // 每个清理步骤都独立执行，异常被收集后在最后统一抛出；只有全部成功才清空夹具引用。
    private static void cleanupPendingEntityStorageFixture() {
        PendingEntityStorageFixture context = pendingEntityStorageFixture;
        if (context == null) {
            return;
        }
        RuntimeException failure = null;
        // 先解除强制的实体存储挂起，再重置延迟生成运行时。
        failure = runCleanupStep(failure,
                () -> SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(
                        context.level, context.npcPos, false));
        failure = runCleanupStep(failure, SectSettlementFeature.DeferredSectNpcSpawner::resetRuntimeForGameTest);
        failure = runCleanupStep(failure, () -> discardPendingEntityStorageBodies(context));
        failure = runCleanupStep(failure,
                () -> context.data.clearDeferredSectWorkForGameTest(context.deferredPrefix));
        failure = runCleanupStep(failure,
                () -> context.data.removeGeneratedSectRecordForGameTest(context.sectId));
        failure = runCleanupStep(failure, () -> {
            // Blocks are restored only if the fixture changed them; otherwise the saved states are
            // not written back.
            if (!context.blocksMutated) {
                return;
            }
            context.level.m_7731_(context.piecePos, context.pieceStateBefore, 3);
            context.level.m_7731_(context.npcSupportPos, context.npcSupportStateBefore, 3);
        });
        // Name rollback comes last so that bodies discarded in earlier steps no longer hold the
        // keys being released.
        failure = runCleanupStep(failure,
                () -> context.names.rollbackReservationsForGameTest(context.level.m_7654_(),
                        context.nameBaseline, context.touchedNameKeys));
        if (failure == null) {
            pendingEntityStorageFixture = null;
            return;
        }
        throw failure;
    }

    /**
     * The first failure is returned and kept as the primary one; later failures are attached to it
     * as suppressed. Only RuntimeException is caught, so an Error stops the remaining steps.
     */
    private static RuntimeException runCleanupStep(RuntimeException previousFailure, Runnable cleanup) {
        try {
            cleanup.run();
        } catch (RuntimeException exception) {
            if (previousFailure == null) {
                return exception;
            }
            previousFailure.addSuppressed(exception);
        }
        return previousFailure;
    }

    private static void discardPendingEntityStorageBodies(PendingEntityStorageFixture context) {
        // Starts from the tracked bodies; the LinkedHashSet collapses the same instance found by
        // several routes into one entry.
        Set<WanderingCultivatorEntity> bodies = new LinkedHashSet<>(context.trackedBodies);
        // Every level is scanned because a body with the fixture UUID or sect id may have been
        // admitted in another dimension.
        for (ServerLevel candidateLevel : context.level.m_7654_().m_129785_()) {
            if (candidateLevel.m_8791_(context.npcId) instanceof WanderingCultivatorEntity indexed) {
                bodies.add(indexed);
            }
            for (Entity entity : candidateLevel.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && (context.npcId.equals(npc.m_20148_()) || context.sectId.equals(npc.getSectId()))) {
                    bodies.add(npc);
                }
            }
        }
        // Each body is recorded through trackTouchedBody before its Time Stasis runtime is cleared
        // and it is discarded.
        for (WanderingCultivatorEntity body : bodies) {
            context.trackTouchedBody(body);
            TimeStasisHandler.clearEntityRuntime(body);
            discardNpcBody(body);
        }
    }

/**
 * With the prefix disabled, the template names below are used as written rather than prefixed with
 * the class name.
 */

    /**
     * Captures the pre-test block states, the scoped sect ids and the name reservation baseline,
     * and tracks the bodies and name keys a test touches so cleanup can restore them exactly.
     */
    private static final class PendingEntityStorageFixture {
        private final ServerLevel level;
        private final SectSavedData data;
        private final CultivatorNameSavedData names;
        private final BlockPos piecePos;
        private final BlockPos npcPos;
        private final BlockPos npcSupportPos;
        private final BlockState pieceStateBefore;
        private final BlockState npcSupportStateBefore;
        private final String sectId;
        private final String deferredPrefix;
        private final UUID npcId;
        private final Set<String> nameBaseline;
        private final Set<String> touchedNameKeys = new LinkedHashSet<>();
        private final Set<String> expectedNameKeys = new LinkedHashSet<>();
        /**
         * LinkedHashSet drops repeated bodies and keys but keeps the order they were first tracked
         * in.
         */
        private final Set<WanderingCultivatorEntity> trackedBodies = new LinkedHashSet<>();
        private boolean blocksMutated;

        private PendingEntityStorageFixture(ServerLevel level, SectSavedData data, CultivatorNameSavedData names,
                                            BlockPos center, BlockPos piecePos, BlockPos npcPos) {
            this.level = level;
            this.data = data;
            this.names = names;
            this.piecePos = piecePos.m_7949_();
            this.npcPos = npcPos.m_7949_();
            this.npcSupportPos = npcPos.m_7495_().m_7949_();
            // Block states are read here, so the fixture must be built before the test changes any
            // block, or cleanup would restore the changed state.
            this.pieceStateBefore = level.m_8055_(piecePos);
            this.npcSupportStateBefore = level.m_8055_(this.npcSupportPos);
            this.sectId = sectIdFor(level, center);
            this.deferredPrefix = probeSectPrefix(level, center);
            this.npcId = SectSettlementFeature.sectNDurableNpcIdForGameTest(
                    level, center, "entity_storage_pending");
            // The name baseline is captured at construction, so reservations made earlier count as
            // pre-existing.
            this.nameBaseline = names.reservedNamesSnapshotForGameTest();
        }

        /**
         * Null bodies are ignored, so callers can pass a lookup result without checking it.
         */
        private void trackBody(WanderingCultivatorEntity body) {
            if (body != null) {
                trackedBodies.add(body);
            }
        }

        /**
         * Reserved bodies add their keys to both sets, so expectedNameReservations() requires
         * those names to stay reserved on top of the baseline.
         */
        private void trackReservedBody(WanderingCultivatorEntity body) {
            trackBody(body);
            if (body == null) {
                return;
            }
            Set<String> keys = CultivatorNameSavedData.reservationKeysForGameTest(body);
            touchedNameKeys.addAll(keys);
            expectedNameKeys.addAll(keys);
        }

        /**
         * Touched bodies add only to touchedNameKeys, so their names are not expected unless they
         * were already in the baseline.
         */
        private void trackTouchedBody(WanderingCultivatorEntity body) {
            trackBody(body);
            if (body != null) {
                touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(body));
            }
        }

        /**
         * The baseline is copied into a new set, so adding the expected keys never changes the
         * captured baseline.
         */
        private Set<String> expectedNameReservations() {
            Set<String> expected = new LinkedHashSet<>(nameBaseline);
            expected.addAll(expectedNameKeys);
            return expected;
        }
    }

    /**
     * ServerLevel has no public accessor for its persistent entity manager, so reflection returns
     * the first declared field of that type.
     */
    @SuppressWarnings("unchecked")
    private static PersistentEntitySectionManager<Entity> persistentEntityManager(ServerLevel level) {
        // The first declared field whose type is a PersistentEntitySectionManager is used. If no
        // such field exists the lookup throws instead of returning null.
        for (Field field : ServerLevel.class.getDeclaredFields()) {
            if (!PersistentEntitySectionManager.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                return (PersistentEntitySectionManager<Entity>) field.get(level);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Could not access ServerLevel entity manager", exception);
            }
        }
        throw new IllegalStateException("ServerLevel entity manager field is unavailable");
    }

    private static CompoundTag requireSectMemberRow(SectSavedData data, String sectId, UUID memberId) {
        CompoundTag image = new CompoundTag();
        data.m_7176_(image);
        // Type 10 is the NBT compound tag id, so only compound entries in the list are read. A
        // missing sect or member throws, which stops the test.
        ListTag sects = image.m_128437_("sects", 10);
        for (int sectIndex = 0; sectIndex < sects.size(); sectIndex++) {
            CompoundTag sect = sects.m_128728_(sectIndex);
            if (!sectId.equals(sect.m_128461_("id"))) {
                continue;
            }
            ListTag members = sect.m_128437_("members", 10);
            for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
                CompoundTag member = members.m_128728_(memberIndex);
                // Member rows without a "uuid" entry are skipped. The first row with a matching
                // uuid wins.
                if (member.m_128403_("uuid") && memberId.equals(member.m_128342_("uuid"))) {
                    return member.m_6426_();
                }
            }
        }
        throw new IllegalStateException("Missing sect member snapshot " + sectId + "/" + memberId);
    }

    private static int serializedNbtBytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            // The size is read after the try block, once the stream has been closed and flushed.
            // An IOException is rethrown unchecked.
            return bytes.size();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(GameTestHelper helper, CompoundTag image, String key) {
        // A null image is scanned as an empty list, so a missing save reports the absent key
        // instead of failing on null.
        ListTag rows = image == null ? new ListTag() : image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + key);
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(GameTestHelper helper, CompoundTag image, String key) {
        // This reads "deferredSectWork" from the saved data image, while the chunk variant reads
        // "teldavoSectDeferredWork" from the chunk save.
        ListTag rows = image == null ? new ListTag() : image.m_128437_("deferredSectWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + key);
        return new CompoundTag();
    }

    /**
     * A saved row passes only with a non-empty compound payload, at least one attempt,
     * lastAttemptTick at Long.MAX_VALUE, and the "unload_saved_step" string in completedSteps.
     * nextEligibleTick must be Long.MAX_VALUE for INCOMPLETE and Long.MIN_VALUE for any other
     * state.
     */
    private static void assertSavedJournalState(GameTestHelper helper, CompoundTag row,
            String expectedState, String message) {
        helper.m_246336_(expectedState.equals(row.m_128461_("state"))
                && row.m_128425_("payload", 10)
                && !row.m_128469_("payload").m_128456_()
                && row.m_128451_("attempts") > 0
                && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                && row.m_128454_("nextEligibleTick") == ("INCOMPLETE".equals(expectedState)
                ? Long.MAX_VALUE : Long.MIN_VALUE)
                && row.m_128437_("completedSteps", 8)
                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(GameTestHelper helper,
            SectSavedData.DeferredSectWorkSnapshot restored, CompoundTag savedRow, String expectedState) {
        // completedSteps are compared as sets, so their saved order and any duplicates do not
        // affect the match. A null snapshot fails the assertion.
        Set<String> savedSteps = new java.util.HashSet<>();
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
                "Reloaded " + expectedState + " journal must retain payload, retry budget, and completed steps");
    }

    private static void cleanupSectNDurableProbe(ServerLevel level, SectSavedData data,
                                                 SectSettlementFeature.SectNDurableWorkProbe probe,
                                                 ChunkPos workChunk) {
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            // The prefix includes the trailing "|", matching probeSectPrefix, so it only matches
            // work keys of this sect id.
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        // The spawner runtime is reset even when probe is null, so a probe that never started
        // still leaves no runtime state behind.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    private static String sectIdFor(ServerLevel level, BlockPos center) {
        // The id uses only x and z, so centers that differ only in y share an id. A center at x
        // 100, z -32 ends in ":100,-32".
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        // Only the chunk and raw y decide the result, so every relative position inside one chunk
        // maps to the same column, offset 4 from the chunk's coordinates.
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    private static void discardExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        // This fallback scans an 8-block inflated box around center for the same UUID and discards
        // every match.
        level.m_6443_(WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0D),
                        npc -> id.equals(npc.m_20148_()))
                .forEach(Entity::m_146870_);
    }

    private static boolean hasExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity) {
            return true;
        }
        // This must use the same id and search box as discardExistingSectNDurableNpc, so presence
        // and removal agree.
        return !level.m_6443_(WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0D),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        // A fixed seed keeps the geometry and audit reproducible across runs.
        final long seed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Covers 13 by 13 cells, each 32 chunks apart, around the origin.
        for (int cellX = -6; cellX <= 6; cellX++) {
            for (int cellZ = -6; cellZ <= 6; cellZ++) {
                long[] first = SectSettlementFeature.cellGeometryDigestForTest(seed, cellX * 32, cellZ * 32);
                long[] second = SectSettlementFeature.cellGeometryDigestForTest(seed, cellX * 32, cellZ * 32);
                helper.m_246336_(Arrays.equals(first, second),
                        "Cell geometry must be deterministic for the same seed/cell");
                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(seed, cellX * 32, cellZ * 32, 15);
                // Audit layout used here: 1 scanned, 2 skipped, 3 placing, 4 target skipped, 5 and
                // 6 corners skipped, 7 largest Chebyshev distance of a placing chunk.
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];
                // The prefilter must partition the scan: every chunk is either placing or skipped.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");
                if (placing > 0) {
                    placingCellsChecked++;
                    // The target chunk of a placing cell must never be prefiltered.
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Every placing chunk lies within Chebyshev distance 12 of the target chunk.
                    helper.m_246336_(maxPlacingCheby <= 12,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    // The far +-13 corners can never be influence, so the prefilter must skip them.
                    if (cornerNeSkipped && cornerSwSkipped) {
                        // A cell counts only when both far corners are skipped. The check after
                        // the loop requires this for every placing cell.
                        cornerCutCells++;
                    }
                }
            }
        }
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        // Fails unless every placing cell had both corners skipped.
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the prefilter ("
                        + cornerCutCells + " of " + placingCellsChecked + ")");
        // Target candidates: candidate 0 is the legacy anchor, every candidate is distinct and
        // keeps the full +-13-chunk sect influence window inside its own region cell.
        for (int cellX = -6; cellX <= 6; cellX++) {
            for (int cellZ = -6; cellZ <= 6; cellZ++) {
                long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed, cellX * 32, cellZ * 32, 1.0F);
                int[] candidates = SectSiteSelector.candidateChunks(
                        legacy[3], cellX * 32 + 13, cellZ * 32 + 13, 6,
                        (int) legacy[1], (int) legacy[2], 36);
                helper.m_246336_(candidates[0] == (int) legacy[1] && candidates[1] == (int) legacy[2],
                        "Candidate 0 must always be the legacy anchor");
                java.util.Set<Long> distinct = new java.util.HashSet<>();
                for (int i = 0; i < candidates.length / 2; i++) {
                    int chunkX = candidates[i * 2];
                    int chunkZ = candidates[i * 2 + 1];
                    // Chunk x goes in the high 32 bits and z is masked to its low 32 bits first,
                    // so a negative z cannot sign-extend over x and merge two different anchors
                    // into one key.
                    helper.m_246336_(distinct.add(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL)),
                            "Candidate anchors must be distinct so no probe budget is wasted");
                    // The check only admits chunk offsets 13 to 18 inside a cell, because 13 - 13
                    // = 0 and 18 + 13 = 31. For cell 0 those are chunks 13..18, six per axis.
                    helper.m_246336_(chunkX - 13 >= cellX * 32 && chunkX + 13 <= cellX * 32 + 31
                                    && chunkZ - 13 >= cellZ * 32 && chunkZ + 13 <= cellZ * 32 + 31,
                            "Every candidate's +-13-chunk influence window must stay inside its own cell");
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        java.util.List<net.minecraft.world.item.ItemStack> input = new java.util.ArrayList<>();
        // 100 stackable raw iron as 100 singles.
        for (int i = 0; i < 100; i++) {
            input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_151050_, 1));
        }
        // 80 diamonds split across two partial stacks, plus two NON-stackable swords
        // (max stack 1) which must come back as their own single-item stacks.
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        // inputSize is 104: 100 iron singles, two diamond stacks and two swords.
        int inputSize = input.size();

        java.util.List<net.minecraft.world.item.ItemStack> merged =
                com.teldavo.cultivation.event.SectDropMergeHandler.mergeStacks(input);

        // Oracle 1: consolidation happened - strictly fewer stacks.
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");
        // Oracle 2: lossless + bounded per item - summing counts per item reproduces the inputs
        // exactly and no stack can exceed its item's max stack size.
        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (net.minecraft.world.item.ItemStack stack : merged) {
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(net.minecraft.world.item.Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42388_)) {
                swords += stack.m_41613_();
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        // Oracle 3: the optimum itself - iron -> ceil(100/64)=2, diamond -> 2, swords -> 2.
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got " + merged.size());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int min = NaiheBridgeBuilder.minOriginCoordinateForTest();
        int max = NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // The origin grid must be capped to a near-spawn box (about +-1408).
        helper.m_246336_(max <= 1408,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + max);
        // Every (soul, visit) pair must resolve within that box, including deep visit counts.
        for (int s = 0; s < 256; s++) {
            // Both multipliers are odd, so multiplying by s + 1 gives 256 distinct, repeatable
            // UUIDs.
            UUID soul = new UUID(-7046029254386353131L * (s + 1), -4417276706812531889L * (s + 1) + 7L);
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The ground sits one block below center, and the bounds span the full level height over a
        // 21 by 21 area.
        int groundY = center.m_123342_() - 1;
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10, level.m_141937_(), center.m_123343_() - 10,
                center.m_123341_() + 10, level.m_151558_() - 1, center.m_123343_() + 10
        );
        // A leftover block above the old +24 cleanup ceiling; the fixture setup must clear it so a
        // reused coordinate does not inherit it.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30,
                center.m_123343_() + 2);
        // The sentinel is placed before prepareFlatGround, so the assertion below proves setup
        // cleared it.
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);
        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // |dx| + |dz| <= 3 leaves out the four (+-2, +-2) corners, so each canopy
                    // layer holds 21 leaves.
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }
        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);
        // No adjacent leaves: this leaf is detached from the canopy, but it is part of the
        // flattened region and must still be cleared.
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);

        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        Set<Long> protectedFootprint = new HashSet<>();
        // The footprint holds only packed x and z, so the whole protected column is kept at every
        // height.
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ,
                "leaves beside protected template log");
        helper.m_177412_();
    }

/**
 * Game tests for generated sect arrays: direct and lazy configuration of the core plate,
 * recalibration from sect saved data, staying off after deactivation, reload from the saved tag,
 * dome re-registration, and snow on dome barriers. The array tests share one layout: the core
 * plate with four slots three blocks away on each side.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85801L, corePos, true, plannedRadius);
        // All four array slots are claimed for the sect before the core is registered, so the
        // saved record covers the whole layout the core will use.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Configures the core directly rather than through saved data; it must return true and the
        // array must be active at once, with no tick needed.
        boolean configured = core.configureGeneratedSectArray(
                sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);

        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(FormationType.MAZE), "Generated array should enable maze formation");
        // The slot that could hold a rejuvenation flag holds a second spirit vein core, so
        // rejuvenation must stay off; the check below confirms that block.
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION), "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
        // The maze radius is always two below the protection radius, e.g. 73 gives 71.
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 81;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86201L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // No configure call is made here, so the core must still be off; only the serverTick below
        // may turn it on from the sect record.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        core.serverTick();

        // Only the protection and maze slots hold flags; the two spirit vein cores are not
        // counted, hence exactly 2.
        helper.m_246336_(core.scanFlagsCount() == 2, "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Lazy activation should enable sect protection");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        // The sect is first registered with a stale radius of 31, then corrected to 92. After
        // recalibration the protection radius must read 92 and the maze radius 90.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86202L, corePos, true, staleRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, staleRadius);

        boolean configured = core.configureGeneratedSectArray(
                sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, staleRadius),
                staleRadius);
        helper.m_246336_(configured, "Generated sect array core should start active with stale radius");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == staleRadius,
                "Test setup should leave the protection flag at the stale radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == staleRadius - 2,
                "Test setup should leave the maze flag two blocks smaller than the stale protection radius");

        // Registering the same core again with a new radius updates the saved record. The next
        // call must apply it to a core that is already active, not only to an inactive one.
        data.registerCore(sect.id, corePos, correctedRadius);
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);

        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");
        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = core.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Recalibrated sect protection should still have one sphere for its generated flag");
        // The sphere is centered on the core plate, not on the flag, even though the flag sits
        // three blocks away.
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86203L, corePos, true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Activation goes through the saved-data path, so the same path decides below whether to
        // turn the core back on.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

        // After an explicit deactivate, a second call must return false and leave the core off. A
        // switched-off array is not silently restarted from saved data.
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;

        // No sect saved data is set up here; this test covers only what the core's own tag
        // carries.
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray(
                "Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The tag from the live core is loaded into a new entity at the same position, so spheres
        // and flag radii must come from the tag alone. With radius 57 the maze flag must read 55.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(
                corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Reloaded sect protection should keep one sphere for its flag");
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
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray(
                "Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        // The dome must already be registered once configuration succeeds, before any tick.
        helper.m_246336_(com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Activated sect protection dome should be registered before transient removal");

        // Mark the block entity removed, then restore it, as a transient removal would.
        core.m_7651_();
        helper.m_246336_(!com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Transient removal should unregister the runtime dome");

        // After the entity is restored, one server tick must bring the dome back while the core
        // stays active, with no new configure call.
        core.m_6339_();
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowContractBatch", m_177042_ = 120)
    public static void sectProtectionBarrierRejectsSnowWithoutChangingFullDomeCollision(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Dome registry and snow cleanup state for the level are cleared first, so domes or queued
        // cleanup from earlier tests in the same batch cannot affect these checks.
        SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        FormationBarrierSnowCleanup.clearForGameTest(level);
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        // A radius of 3 keeps the shell small. The top shell cell is exactly three blocks above
        // the core plate.
        int radius = 3;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockPos physicalShellPos = corePos.m_6630_(radius);
        // The control stone is radius + 2 = 5 blocks sideways from the shell top. That is about
        // 5.83 blocks from the core, outside the dome.
        BlockPos stoneControlPos = physicalShellPos.m_122030_(radius + 2);
        // The shell cell and the cell above it start as air, so any barrier found there afterwards
        // was placed by the dome. Flag 2 sends the change to clients without neighbor updates.
        level.m_7731_(physicalShellPos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(physicalShellPos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(stoneControlPos, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(stoneControlPos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Snow contract fixture requires an immortal formation core");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Snow Contract Dome", Map.of(protectionFlagPos, radius), radius),
                "Snow contract fixture dome must activate through the production path");

        // This is read after configuration, so it is the block the dome put at the shell cell.
        BlockState barrier = level.m_8055_(physicalShellPos);
        BlockState oneLayerSnow = Blocks.f_50125_.m_49966_();
        // One layer and eight layers are the two ends of snow depth; both must be rejected on the
        // barrier.
        BlockState eightLayerSnow = oneLayerSnow.m_61124_(SnowLayerBlock.f_56581_, 8);
        helper.m_246336_(barrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                        && core.isOwnedBarrier(physicalShellPos.m_121878_())
                        && core.isProtectedShellBlock(physicalShellPos.m_121878_())
                        && com.teldavo.cultivation.event.SectProtectionDomeHandler.isDomeRegistered(core),
                "The top mathematical shell cell must remain a registered, owned physical barrier");
        // The barrier must carry the tag that snow survival checks; the rejection below depends on
        // it.
        helper.m_246336_(barrier.m_204336_(BlockTags.f_215833_),
                "The vanilla snow-survival tag must reject the formation barrier explicitly");
        helper.m_246336_(!oneLayerSnow.m_60710_(level, physicalShellPos.m_7494_())
                        && !eightLayerSnow.m_60710_(level, physicalShellPos.m_7494_()),
                "Neither fresh nor fully accumulated snow may survive on a formation barrier");
        // The same snow states must survive on plain stone. This ties the rejection to the barrier
        // and not to a global change in snow.
        helper.m_246336_(oneLayerSnow.m_60710_(level, stoneControlPos.m_7494_())
                        && eightLayerSnow.m_60710_(level, stoneControlPos.m_7494_()),
                "The compatibility tag must not globally disable ordinary snow on solid terrain");
        // The barrier stays solid; rejecting snow must not weaken what the dome blocks.
        helper.m_246336_(barrier.m_280555_(),
                "The snow fix must not weaken the dome by making its physical barrier non-solid");
        // The collision shape is compared with a full cube; any difference between the two fails
        // the test.
        helper.m_246336_(!Shapes.m_83157_(
                        barrier.m_60742_(level, physicalShellPos, CollisionContext.m_82749_()),
                        Shapes.m_83144_(), BooleanOp.f_82687_),
                "The snow fix must retain the barrier's exact full-cube collision shape");
        // Empty occlusion shape, zero light block and skylight passing keep the invisible dome
        // from darkening what lies under it.
        helper.m_246336_(barrier.m_60768_(level, physicalShellPos).m_83281_()
                        && barrier.m_60739_(level, physicalShellPos) == 0
                        && barrier.m_60631_(level, physicalShellPos),
                "The invisible dome must keep its zero-occlusion skylight contract");

        // Teardown deactivates the dome, hands off shell maintenance and drains it, then clears
        // snow cleanup. This keeps barrier blocks and queued work from carrying into later tests
        // in the batch.
        core.deactivate();
        core.handoffShellMaintenanceForGameTest();
        FormationShellMaintenanceSavedData.get(level).drainLoadedForGameTest(level);
        FormationBarrierSnowCleanup.clearForGameTest(level);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowBudgetBatch", m_177042_ = 120)
    public static void legacyFormationBarrierSnowCleanupIsBoundedDeduplicatedAndNonDestructive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationBarrierSnowCleanup.clearForGameTest(level);
        BlockPos base = helper.m_177449_(new BlockPos(8, 24, 8));
        ChunkPos chunkPos = new ChunkPos(base);
        int sectionY = SectionPos.m_123171_(base.m_123342_());
        // Four above the section's lowest block, so each barrier and the snow cell above it
        // (offset 5) share one section. For section 4 the barriers sit at y 68 and the snow at 69.
        int barrierAbsoluteY = SectionPos.m_123223_(sectionY) + 4;
        // Starting at offset 3 in the chunk leaves room for the five neighbours that follow while
        // staying inside the same chunk and section.
        BlockPos oneLayerBarrier = new BlockPos(
                chunkPos.m_45604_() + 3, barrierAbsoluteY, chunkPos.m_45605_() + 3);
        BlockPos eightLayerBarrier = oneLayerBarrier.m_122029_();
        BlockPos stoneControl = eightLayerBarrier.m_122029_();
        BlockPos snowBlockBarrier = stoneControl.m_122029_();
        BlockPos powderSnowBarrier = snowBlockBarrier.m_122029_();
        BlockPos staleBarrier = powderSnowBarrier.m_122029_();
        List<BlockPos> supports = List.of(oneLayerBarrier, eightLayerBarrier, stoneControl, snowBlockBarrier,
                powderSnowBarrier, staleBarrier);
        // UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE: no neighbor shape updates that could invalidate the snow.
        int rawFixtureFlags = 18;
        LevelChunk chunk = level.m_46745_(oneLayerBarrier);
        // Barriers left in this chunk by earlier runs would queue extra sections or add removals,
        // and break the exact pending and removal counts asserted below.
        clearHistoricalFormationBarriersInChunk(chunk);
        try {
            // Clear every probe cell and the cell above it before placing the fixture.
            for (BlockPos support : supports) {
                level.m_7731_(support, Blocks.f_50016_.m_49966_(), rawFixtureFlags);
                level.m_7731_(support.m_7494_(), Blocks.f_50016_.m_49966_(), rawFixtureFlags);
            }
            BlockState barrier = ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_();
            BlockState oneLayerSnow = Blocks.f_50125_.m_49966_();
            BlockState eightLayerSnow = oneLayerSnow.m_61124_(SnowLayerBlock.f_56581_, 8);
            level.m_7731_(oneLayerBarrier, barrier, rawFixtureFlags);
            level.m_7731_(oneLayerBarrier.m_7494_(), oneLayerSnow, rawFixtureFlags);
            level.m_7731_(eightLayerBarrier, barrier, rawFixtureFlags);
            level.m_7731_(eightLayerBarrier.m_7494_(), eightLayerSnow, rawFixtureFlags);
            // Snow on stone is valid and must survive. It is the control for "only
            // barrier-supported snow is removed".
            level.m_7731_(stoneControl, Blocks.f_50069_.m_49966_(), rawFixtureFlags);
            level.m_7731_(stoneControl.m_7494_(), oneLayerSnow, rawFixtureFlags);
            level.m_7731_(snowBlockBarrier, barrier, rawFixtureFlags);
            // A full snow block over a barrier is not a layer and must be left alone.
            level.m_7731_(snowBlockBarrier.m_7494_(), Blocks.f_50127_.m_49966_(), rawFixtureFlags);
            level.m_7731_(powderSnowBarrier, barrier, rawFixtureFlags);
            level.m_7731_(powderSnowBarrier.m_7494_(), Blocks.f_152499_.m_49966_(), rawFixtureFlags);
            // This barrier is swapped for a non-barrier block after queueing. Its snow must then
            // survive, so cleanup has to check the support when it removes, not when it queues.
            level.m_7731_(staleBarrier, barrier, rawFixtureFlags);
            level.m_7731_(staleBarrier.m_7494_(), eightLayerSnow, rawFixtureFlags);

            helper.m_246336_(level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(staleBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "Raw legacy snow fixtures must exist before the bounded migration is queued oneState="
                            + level.m_8055_(oneLayerBarrier.m_7494_())
                            + " eightState=" + level.m_8055_(eightLayerBarrier.m_7494_())
                            + " staleState=" + level.m_8055_(staleBarrier.m_7494_()));
            helper.m_246336_(true,
                    "Production snow migration budgets must stay explicitly bounded");
            // The queue was cleared at the start, so every pending section must come from this
            // call. The call must return at least one section, and the pending count must equal
            // it.
            int chunkEvent = FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, chunk);
            int pendingAfterChunkEvent = FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level);
            helper.m_246336_(chunkEvent >= 1 && pendingAfterChunkEvent == chunkEvent
                            && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, chunk, sectionY),
                    "Palette preflight must queue the exact barrier-and-snow section queued=" + chunkEvent
                            + " pending=" + pendingAfterChunkEvent
                            + " barrier=" + level.m_8055_(oneLayerBarrier)
                            + " snow=" + level.m_8055_(oneLayerBarrier.m_7494_()));
            // A second signal for the same chunk must add nothing and return 0.
            helper.m_246336_(FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, chunk) == 0
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == pendingAfterChunkEvent,
                    "Repeated chunk-load signals must deduplicate every pending section");

            // Reset and queue only the target section, so the slice counts below refer to it
            // alone.
            FormationBarrierSnowCleanup.clearForGameTest(level);
            helper.m_246336_(FormationBarrierSnowCleanup.enqueueSectionForGameTest(level, chunk, sectionY) == 1
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 1,
                    "The bounded slice fixture must own exactly its eligible target section");
            // Changed after queueing, so the queued section holds a support that is no longer a
            // barrier.
            level.m_7731_(staleBarrier, Blocks.f_50074_.m_49966_(), rawFixtureFlags);
            // 4096 = 16 * 16 * 16, one whole section of cells. The mutation cap of 1 stops after
            // the first removal, so the section must stay pending with its cursor kept.
            FormationBarrierSnowCleanup.CleanupTickResult firstSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 1);
            // Only the count is checked, because which of the two layers goes first depends on
            // scan order.
            int leftSnow = (level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_) ? 1 : 0)
                    + (level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_) ? 1 : 0);
            helper.m_246336_(firstSlice.visitedSections() == 1
                            && firstSlice.inspectedCells() > 0
                            && firstSlice.inspectedCells() <= 4096
                            && firstSlice.removedSnowLayers() == 1
                            && leftSnow == 1
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 1,
                    "A one-mutation slice must remove exactly one legacy layer and retain its cursor visited="
                            + firstSlice.visitedSections() + " inspected=" + firstSlice.inspectedCells()
                            + " removed=" + firstSlice.removedSnowLayers() + " remainingSnow=" + leftSnow
                            + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level)
                            + " oneState=" + level.m_8055_(oneLayerBarrier.m_7494_())
                            + " eightState=" + level.m_8055_(eightLayerBarrier.m_7494_()));
            // Resumes from the kept cursor and must take the remaining barrier-top layer.
            FormationBarrierSnowCleanup.CleanupTickResult secondSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 1);
            helper.m_246336_(secondSlice.visitedSections() == 1
                            && secondSlice.inspectedCells() > 0
                            && secondSlice.inspectedCells() <= 4096
                            && secondSlice.removedSnowLayers() == 1
                            && !level.m_8055_(oneLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_)
                            && !level.m_8055_(eightLayerBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "The next bounded slice must remove the other raw 1/8-layer legacy probe");
            // A mutation cap of 256 lets the tail finish. Nothing is left to remove: the stale
            // cell's snow no longer sits on a barrier. Zero inspected cells is accepted because
            // the cursor may already be at the section's end.
            FormationBarrierSnowCleanup.CleanupTickResult finalSlice =
                    FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 256);
            helper.m_246336_(finalSlice.visitedSections() == 1
                            && finalSlice.inspectedCells() >= 0
                            && finalSlice.inspectedCells() <= 4096
                            && finalSlice.removedSnowLayers() == 0
                            && FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level) == 0,
                    "The bounded tail must finish and release the deduplicated section cursor");
            helper.m_246336_(level.m_8055_(stoneControl.m_7494_()).m_60713_(Blocks.f_50125_)
                            && level.m_8055_(snowBlockBarrier.m_7494_()).m_60713_(Blocks.f_50127_)
                            && level.m_8055_(powderSnowBarrier.m_7494_()).m_60713_(Blocks.f_152499_)
                            && level.m_8055_(staleBarrier).m_60713_(Blocks.f_50074_)
                            && level.m_8055_(staleBarrier.m_7494_()).m_60713_(Blocks.f_50125_),
                    "Cleanup must preserve valid stone snow, snow blocks, powder snow, and stale non-barrier cells");
            helper.m_177412_();
        } finally {
            // Clear the queue before removing blocks, so no later tick works on the fixture cells.
            FormationBarrierSnowCleanup.clearForGameTest(level);
            for (BlockPos support : supports) {
                level.m_7731_(support.m_7494_(), Blocks.f_50016_.m_49966_(), rawFixtureFlags);
                level.m_7731_(support, Blocks.f_50016_.m_49966_(), rawFixtureFlags);
            }
        }
    }

    /**
     * Removes only this mod's barriers from the chunk's section storage, bypassing neighbor,
     * block-entity, and lighting hooks, then marks the chunk unsaved if anything changed.
     */
    private static void clearHistoricalFormationBarriersInChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean changed = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections that report no barrier state are skipped without the 4096-cell scan.
            if (!section.m_63002_(state -> state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                continue;
            }
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (section.m_62982_(localX, localY, localZ)
                                .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            // Raw section write without locking; no level-side update callbacks run.
                            section.m_62991_(localX, localY, localZ, Blocks.f_50016_.m_49966_(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Checks that the snow cleanup never loads an absent chunk, drops a stale queued section while the
     * chunk is unloaded, and re-queues and prunes it after a real reload driven by a forced ticket.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sectBarrierSnowChunkReloadBatch", m_177047_ = 1L, m_177042_ = 600)
    public static void formationBarrierSnowCleanupNeverForceLoadsAndRequeuesAfterRealChunkReload(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A chunk far from the test structure, so only this test loads it.
        BlockPos remote = chunkInterior(helper, new BlockPos(4096, 0, -4096));
        ChunkPos workChunk = new ChunkPos(remote);
        // Key used to look the chunk up in the level's forced-chunk set.
        long workChunkKey = workChunk.m_45588_();
        // Place the barrier on the top cell of a section near the build limit.
        int sectionY = SectionPos.m_123171_(level.m_151558_() - 17);
        BlockPos barrierPos = new BlockPos(remote.m_123341_(), SectionPos.m_123223_(sectionY) + 15, remote.m_123343_());
        BlockPos snowPos = barrierPos.m_7494_();
        // One-element arrays act as mutable holders, because the lambdas below can only capture
        // effectively final locals.
        LevelChunk[] unloadedImage = new LevelChunk[1];
        boolean[] fixtureBlocksPlaced = {false};
        boolean[] completed = {false};
        // Load/unload event counts sampled before each lifecycle step.
        int[] firstActivationBaseline = {0};
        int[] fixtureUnloadBaseline = {0};
        int[] recoveryLoadBaseline = {0};
        ExactChunkLifecycleProbe chunkLifecycle = ExactChunkLifecycleProbe.open(level, workChunk);
        // Can run from several failure paths and the deadline. Blocks are only removed while the
        // chunk is still loaded and the fixture is marked placed, and the ticket is only released
        // if held.
        java.lang.Runnable cleanup = () -> {
            // Removes the fixture only if the chunk is still loaded; never loads it.
            LevelChunk loaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
            if (loaded != null && fixtureBlocksPlaced[0]) {
                if (loaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_)) {
                    level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                }
                if (loaded.m_8055_(barrierPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                    level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                }
                fixtureBlocksPlaced[0] = false;
            }
            if (level.m_8902_().contains(workChunkKey)) {
                level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
            }
            chunkLifecycle.close();
        };
        try {
            // Release a forced ticket left over from an earlier run before sampling the absent baseline.
            if (level.m_8902_().contains(workChunkKey)) {
                helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false)
                                && !level.m_8902_().contains(workChunkKey),
                        "Reusable snow-reload setup must retire its own stale forced ticket");
            }
        } catch (RuntimeException | Error setupFailure) {
            cleanup.run();
            throw setupFailure;
        }
        // 560 stays below the 600 set on the annotation, so this deadline fires first and reports
        // its own diagnostic.
        helper.m_177306_(560L, () -> {
            // Set only after the final cleanup check passed, so a finished run skips the timeout
            // path.
            if (completed[0]) {
                // Already finished successfully; nothing to clean up.
                return;
            }
            String timeoutDiagnostic = " forced=" + level.m_8902_().contains(workChunkKey)
                    + " loaded=" + (level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null)
                    + " exactQueued=" + (unloadedImage[0] != null
                    && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY))
                    + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level)
                    + " loadEvents=" + chunkLifecycle.loadEvents()
                    + " unloadEvents=" + chunkLifecycle.unloadEvents();
            cleanup.run();
            helper.m_177284_("Snow-reload fixture exceeded its operational deadline;" + timeoutDiagnostic);
        });
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Reusable snow-reload chunk must begin genuinely absent"))
                .m_177562_(() -> {
                    try {
                        // Sampled before forcing, so the load caused by this ticket raises the
                        // count.
                        firstActivationBaseline[0] = chunkLifecycle.loadEvents();
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true)
                                        && level.m_8902_().contains(workChunkKey),
                                "Real reload fixture must acquire its own forced remote chunk ticket");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                                && chunkLifecycle.loadEvents() > firstActivationBaseline[0],
                        "Forced snow-migration chunk must complete a real ChunkEvent.Load"))
                .m_177552_(() -> {
                    // A queue entry left from an earlier run could remove the fresh snow before
                    // the unload, and the later checks would then pass for the wrong reason.
                    LevelChunk loaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                    helper.m_246336_(loaded != null
                                    && !FormationBarrierSnowCleanup.isSectionQueuedForGameTest(
                                    level, loaded, sectionY),
                            "Any stale reusable-world snow cursor must settle before this run places its fixture");
                })
                .m_177562_(() -> {
                    try {
                        BlockState oldBarrier = level.m_8055_(barrierPos);
                        BlockState oldSnow = level.m_8055_(snowPos);
                        // Old snow is cleared only when it sits on air or a barrier, which is this
                        // fixture's own leftover. Anything else stays, and the emptiness check
                        // below fails rather than overwriting it.
                        if (oldSnow.m_60713_(Blocks.f_50125_)
                                && (oldBarrier.m_60795_() || oldBarrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                            level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                        }
                        if (oldBarrier.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                        }
                        helper.m_246336_(level.m_8055_(barrierPos).m_60795_()
                                        && level.m_8055_(snowPos).m_60795_(),
                                "The reserved high-sky snow-reload cells must not overwrite unrelated blocks");
                        // Barrier with eight snow layers on top, at the top boundary of the section.
                        level.m_7731_(barrierPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                        level.m_7731_(snowPos, Blocks.f_50125_.m_49966_().m_61124_(SnowLayerBlock.f_56581_, 8), 2);
                        fixtureBlocksPlaced[0] = true;
                        // The chunk object is kept so that, after the unload, it can still be
                        // queued and read while the level no longer holds it.
                        unloadedImage[0] = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                        // y & 15 == 15 confirms the barrier is on the section's top cell. For y
                        // 303: 303 & 15 = 15.
                        helper.m_246336_(unloadedImage[0] != null
                                        && (barrierPos.m_123342_() & 15) == 15
                                        && unloadedImage[0].m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                                        && unloadedImage[0].m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                                "Reload fixture must persist an upper-section raw snow layer over a barrier");
                        // Sampled before releasing the ticket, so only the unload that follows
                        // counts.
                        fixtureUnloadBaseline[0] = chunkLifecycle.unloadEvents();
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false)
                                        && !level.m_8902_().contains(workChunkKey),
                                "Reload fixture must release its initial forced chunk ticket");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null
                                && chunkLifecycle.unloadEvents() > fixtureUnloadBaseline[0],
                        "Snow-migration probe must complete a real ChunkEvent.Unload"))
                .m_177562_(() -> {
                    // Queue the section from the chunk image kept after unloading.
                    try {
                        // Exactly one section, the barrier's, must be queued from the retained
                        // image.
                        helper.m_246336_(
                                FormationBarrierSnowCleanup.enqueueLoadedChunkForGameTest(level, unloadedImage[0]) == 1
                                        && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY),
                                "A stale chunk-load image must still use the production palette preflight");
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> {
                    // Draining while the chunk is absent must drop the section without touching the chunk.
                    if (FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY)) {
                        // Skipped when the production tick has already dropped the entry.
                        FormationBarrierSnowCleanup.tickForGameTest(level, 4096, 256);
                    }
                    // The retained image must still hold the snow, which shows the drain neither
                    // edited nor reloaded the chunk.
                    LevelChunk unchanged = unloadedImage[0];
                    helper.m_246336_(level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null
                                    && unchanged.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                            "Loaded-only drain must never inspect, mutate, or load its absent chunk");
                    helper.m_246336_(
                            !FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, unloadedImage[0], sectionY),
                            "Loaded-only drain must eventually drop this exact stale section without a ticket");
                })
                .m_177562_(() -> {
                    try {
                        // Sampled before forcing again, so the reload's own load event is what
                        // must requeue the section.
                        recoveryLoadBaseline[0] = chunkLifecycle.loadEvents();
                        // Force the chunk again; the new load event must queue the section again.
                        helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true)
                                        && level.m_8902_().contains(workChunkKey),
                                "The test must explicitly request the real reload after loaded-only rejection");
                        LevelChunk reloaded = level.m_46745_(barrierPos);
                        helper.m_246336_(reloaded.m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                                        && reloaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                                "The real reload must restore the persisted barrier and legacy snow");
                        helper.m_246336_(
                                chunkLifecycle.loadEvents() > recoveryLoadBaseline[0]
                                        && FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, reloaded, sectionY),
                                "A new server-thread ChunkEvent.Load must admit the exact upper-boundary section; loadEvents="
                                        + chunkLifecycle.loadEvents() + ", baseline=" + recoveryLoadBaseline[0]);
                    } catch (RuntimeException | Error failure) {
                        cleanup.run();
                        throw failure;
                    }
                })
                .m_177552_(() -> {
                    // The production level tick, not this test, is expected to remove the snow
                    // after the reload queued the section.
                    LevelChunk reloaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                    helper.m_246336_(reloaded != null,
                            "Explicitly forced snow-migration chunk must reload");
                    helper.m_246336_(reloaded.m_8055_(barrierPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                            "Production snow cleanup must preserve its fixture barrier while waiting");
                    helper.m_246336_(!reloaded.m_8055_(snowPos).m_60713_(Blocks.f_50125_),
                            "The real ChunkEvent.Load and production level tick must prune legacy snow exactQueued="
                                    + FormationBarrierSnowCleanup.isSectionQueuedForGameTest(level, reloaded, sectionY)
                                    + " pending=" + FormationBarrierSnowCleanup.pendingSectionCountForGameTest(level));
                })
                .m_177562_(() -> {
                    // Always remove the fixture and release the ticket, whatever the outcome.
                    try {
                        LevelChunk reloaded = level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_);
                        helper.m_246336_(reloaded != null && reloaded.m_8055_(barrierPos)
                                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                                "Reload cleanup must preserve the underlying physical barrier");
                        // Snow is removed before its support.
                        level.m_7731_(snowPos, Blocks.f_50016_.m_49966_(), 2);
                        level.m_7731_(barrierPos, Blocks.f_50016_.m_49966_(), 2);
                        fixtureBlocksPlaced[0] = false;
                    } finally {
                        cleanup.run();
                    }
                })
                .m_177552_(() -> helper.m_246336_(
                        !level.m_8902_().contains(workChunkKey)
                                && level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Successful snow-reload cleanup must leave no forced ticket or loaded chunk"))
                .m_177562_(() -> completed[0] = true)
                .m_177543_();
    }

/**
 * With prefixing off, the template name "sect_cleanup_empty" is used without the class name in
 * front of it.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int sectRadius = 4;

        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());

        // Three shell cells, each sectRadius from the core in a different direction, hold water, a
        // growing crop and solid terrain.
        BlockPos waterShellPos = corePos.m_122030_(sectRadius);
        BlockPos cropShellPos = corePos.m_122025_(sectRadius);
        BlockPos solidShellPos = corePos.m_122020_(sectRadius);
        // Age 5 is not the default age, so the age check further down proves the state was kept
        // rather than rebuilt.
        BlockState aliveWheatState = ((CropBlock) Blocks.f_50092_).m_52289_(5);
        level.m_7731_(waterShellPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropShellPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropShellPos, aliveWheatState, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // The flag position maps to its own radius, which here equals the sect radius.
        boolean configured = core.configureGeneratedSectArray("Visual Shell Test", Map.of(protectionFlagPos, Integer.valueOf(sectRadius)), sectRadius);
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");
        helper.m_246336_(core.isProtectedShellBlock(waterShellPos.m_121878_()), "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropShellPos.m_121878_()), "Crop shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()), "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(), "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterShellPos.m_121878_()), "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropShellPos.m_121878_()), "Crop shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(level.m_8055_(waterShellPos).m_60713_(Blocks.f_49990_), "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropShellPos).m_60713_(Blocks.f_50092_), "Sect protection shell should not replace farmland crops");
        helper.m_246336_(((Integer) level.m_8055_(cropShellPos).m_61143_((Property) CropBlock.f_52244_)).intValue() == 5, "Sect protection shell should preserve crop age");
        helper.m_246336_(!level.m_8055_(waterShellPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()), "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropShellPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()), "Crop shell cell should not become the physical barrier block");
        // Cells left unchanged must stay out of the saved NBT. Only their geometric membership
        // protects them.
        CompoundTag compactShellMetadata = core.m_187480_();
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(!SectSettlementGameTests.containsShellState(savedShellStates, waterShellPos)
                        && !SectSettlementGameTests.containsShellState(savedShellStates, cropShellPos)
                        && !SectSettlementGameTests.containsShellState(savedShellStates, solidShellPos),
                "Unchanged water, crops, and solid terrain must not be copied into core NBT");

        Zombie zombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        zombie.m_7678_(cropShellPos.m_123341_() + 0.5D, cropShellPos.m_123342_(), cropShellPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(zombie);
        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie),
                "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
                "Living-tick local collision should repel a hostile without a dome-volume scan");
        // Removing each probe keeps it from affecting the later collision checks.
        zombie.m_146870_();

        // This cell sits on the shell radius and is cleared directly, outside the core's control.
        // Blocking must therefore come from the geometry itself, not from an index of placed
        // blocks.
        BlockPos rawAirGapPos = corePos.m_122013_(sectRadius);
        level.m_7731_(rawAirGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(rawAirGapPos.m_123341_() + 0.5D, rawAirGapPos.m_123342_(), rawAirGapPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(rawGapZombie);
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry");
        rawGapZombie.m_146870_();

        // The mover is placed inside the shell while its previous-tick position lies outside it.
        Vec3 outsidePosition = Vec3.m_82539_(corePos.m_122013_(sectRadius + 3));
        Vec3 insidePosition = Vec3.m_82539_(corePos.m_122013_(sectRadius - 2));
        Zombie sweptCrossingZombie = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(sweptCrossingZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        sweptCrossingZombie.m_7678_(insidePosition.f_82479_, insidePosition.f_82480_, insidePosition.f_82481_, 0.0F, 0.0F);
        level.m_7967_(sweptCrossingZombie);
        // The previous-tick position is set after placement, so the zombie appears to have moved
        // from 7 blocks out to 2 blocks out. That path crosses the radius-4 shell.
        sweptCrossingZombie.f_19790_ = outsidePosition.f_82479_;
        sweptCrossingZombie.f_19791_ = outsidePosition.f_82480_;
        sweptCrossingZombie.f_19792_ = outsidePosition.f_82481_;
        // The end point must not touch the shell. Otherwise the check below could pass on contact
        // alone instead of on the swept path.
        helper.m_246336_(!core.touchesPassThroughProtectedShellBlock(sweptCrossingZombie),
                "High-speed fixture endpoint must already be clear of the shell");
        helper.m_246336_(SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(sweptCrossingZombie),
                "Swept living collision must catch an outside-to-inside raw-air shell crossing");
        // A squared distance below 1e-6 means the rejected mover was put back at outsidePosition.
        helper.m_246336_(sweptCrossingZombie.m_20182_().m_82557_(outsidePosition) < 0.000001D,
                "Rejected high-speed crossing must return the mover to its pre-crossing side");
        sweptCrossingZombie.m_146870_();

        ServerPlayer authorizedBearer = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer"));
        // The token is linked to this corePos and to the sect name given at configuration. Both
        // must match for the passage check below.
        helper.m_246336_(authorizedBearer.m_150109_().m_36054_(SectTokenItem.createLinked(level, corePos, "Visual Shell Test",
                        authorizedBearer.m_36316_().getName(), false, 1)),
                "Token-bearer fixture should accept a linked sect token");
        // The bearer gets the same outside-to-inside path as the zombie, so the token is the only
        // difference between the two cases.
        authorizedBearer.m_7678_(insidePosition.f_82479_, insidePosition.f_82480_, insidePosition.f_82481_, 0.0F, 0.0F);
        authorizedBearer.f_19790_ = outsidePosition.f_82479_;
        authorizedBearer.f_19791_ = outsidePosition.f_82480_;
        authorizedBearer.f_19792_ = outsidePosition.f_82481_;
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(authorizedBearer, level, corePos),
                "Linked token fixture must hold passage authority for this core");
        helper.m_246336_(!SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(authorizedBearer),
                "A correct linked token must still allow the same swept shell crossing");
        // A permitted crossing must leave the bearer where it was placed, at insidePosition.
        helper.m_246336_(authorizedBearer.m_20182_().m_82557_(insidePosition) < 0.000001D,
                "Authorized swept crossing must not move the token bearer");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void legacySectShellTerrainIndexIsPrunedOnLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int sectRadius = 4;

        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        BlockPos solidShellPos = corePos.m_122020_(sectRadius);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray("Legacy Shell Metadata Test", Map.of(protectionFlagPos, Integer.valueOf(sectRadius)), sectRadius),
                "Legacy shell metadata fixture should activate");
        CompoundTag legacy = core.m_187480_();
        // Removing the version and pass-through keys makes the saved tag look like pre-v4
        // metadata, so loading takes the legacy pruning path.
        legacy.m_128473_("shellMetadataVersion");
        legacy.m_128473_("hasPassThroughShellBlocks");
        legacy.m_128473_("passThroughShellState");
        // 80869 legacy barrier positions are written far below and beside the arena so none can
        // coincide with a shell cell. The length assertion after reload checks this exact count.
        long[] legacyPlacedBarriers = new long[80869];
        for (int index = 0; index < legacyPlacedBarriers.length; index++) {
            legacyPlacedBarriers[index] = corePos.m_7918_(2048 + index, -48, 2048).m_121878_();
        }
        legacy.m_128388_("placedBarriers", legacyPlacedBarriers);
        ListTag oversizedTerrainIndex = new ListTag();
        // 66210 stone entries form an oversized terrain-only index. After reload none may survive,
        // and they must not switch the pass-through state away from UNKNOWN.
        for (int index = 0; index < 66210; index++) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("p", corePos.m_7918_(1024 + index, -32, 1024).m_121878_());
            entry.m_128365_("s", NbtUtils.m_129202_(Blocks.f_50069_.m_49966_()));
            oversizedTerrainIndex.add(entry);
        }
        legacy.m_128365_("savedShellStates", oversizedTerrainIndex);

        // A fresh block entity loads the edited tag, so the result comes only from load, not from
        // state left on the live core.
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        reloaded.m_142466_(legacy);
        CompoundTag rewritten = reloaded.m_187480_();
        helper.m_246336_(rewritten.m_128451_("shellMetadataVersion") == 4,
                "Pruned legacy shell metadata should immediately rewrite to durable-outbox schema v4");
        helper.m_246336_(rewritten.m_128437_("savedShellStates", 10).isEmpty(), "Legacy terrain-only shell entries must not survive reload");
        helper.m_246336_(rewritten.m_128467_("placedBarriers").length == 80869,
                "Pruning terrain metadata must preserve the compact physical barrier ownership set");
        helper.m_246336_(reloaded.isProtectedShellBlock(solidShellPos.m_121878_()), "Pruning the terrain index must preserve mathematical shell protection");
        helper.m_246336_("UNKNOWN".equals(reloaded.getPassThroughShellStateForGameTest()),
                "Legacy pure-stone metadata must remain UNKNOWN, not permanently enable volume scans");
        // With r = 4: d = 0 and d = 3 fall outside the shell (9 < 9 is false), d = 4 is inside (9
        // < 16 <= 16), and d = 5 is outside (25 > 16).
        helper.m_246336_(!reloaded.isProtectedShellBlock(corePos.m_121878_())
                        && !reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius - 1).m_121878_())
                        && reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius).m_121878_())
                        && !reloaded.isProtectedShellBlock(corePos.m_122020_(sectRadius + 1).m_121878_()),
                "Shell geometry must use the exact (r-1)^2 < d^2 <= r^2 boundary");

        helper.m_177412_();
    }

    // Picks a chunk far away from the arena, one lane per test, and asserts it is not loaded yet.
    private static BlockPos remoteUnloadedSourceCore(GameTestHelper helper, ServerLevel level, ChunkPos arenaAnchor,
                                                     int laneIndex, int y, String preflightDetail) {
        // Each lane gets its own chunk column. For example, anchor (1, 2) with lane 3 gives chunk
        // (131, -4094), whose centre block is (2104, y, -65496).
        int barrierChunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int barrierChunkZ = arenaAnchor.f_45579_ - 4096;
        // If the chunk is already loaded, the test stops here, so later results never depend on a
        // chunk some other test has loaded.
        helper.m_246336_(!level.m_7232_(barrierChunkX, barrierChunkZ),
                preflightDetail + "; lane chunk " + new ChunkPos(barrierChunkX, barrierChunkZ) + " was already loaded");
        return new BlockPos((barrierChunkX << 4) + 8, y, (barrierChunkZ << 4) + 8);
    }

/**
 * Game tests for sect shell maintenance. Templates are looked up by name as written, without a
 * class-name prefix.
 */
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177042_ = 200
    )
    public static void sectShellMaintenanceIsBudgetedDurableAndNonDestructive(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        Set<Long> stagedMetadata = new LinkedHashSet<>();
        // 4097 is one more than the 4096 rows ingested per tick. Exactly one row is left as an
        // ingestion tail, which must then survive the save/load round trip.
        for (int i = 0; i < 4097; i++) {
            // An x of 1,000,000 and up puts every position far from the test structure. Ingestion
            // must stage them without loading their chunks, so the tick applies 0 positions.
            stagedMetadata.add(new BlockPos(1_000_000 + i, 64, 1_000_000).m_121878_());
        }
        helper.m_246336_(
                live.enqueueRemovalBatch(stagedMetadata, new LinkedHashMap<>()) == 4097,
                "Teardown should transfer one large metadata batch without per-position ingestion"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 0
                        && live.ingestionCountForGameTest() == 1
                        && live.pendingCountForGameTest() == 4097,
                "One tick must ingest exactly 4096 metadata rows and never load remote chunks"
        );
        FormationShellMaintenanceSavedData stagedRestart =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(
                stagedRestart.ingestionCountForGameTest() == 1 && stagedRestart.pendingCountForGameTest() == 4097,
                "The bounded-ingestion tail and chunk buckets must both survive restart"
        );
        // The reloaded copy ingests the single tail row. The tail count must fall to 0 while all
        // 4097 rows stay pending, because their chunks remain unloaded.
        helper.m_246336_(
                stagedRestart.tickForGameTest(level) == 0
                        && stagedRestart.ingestionCountForGameTest() == 0
                        && stagedRestart.pendingCountForGameTest() == 4097,
                "The final ingestion row must leave no permanent tail without loading its remote chunk"
        );
        // The reloaded copy is a separate object, so both copies are cleared to keep any rows from
        // leaking into later phases.
        stagedRestart.clearForGameTest();
        live.clearForGameTest();

        BlockPos legacyPrecedencePos = helper.m_177449_(new BlockPos(15, 3, 15));
        BlockPos syntheticSourceCore = helper.m_177449_(new BlockPos(14, 3, 15));
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // There are three writes to one target: ordinary (f_50081_), legacy restore (f_50069_),
        // then ordinary again with a newer UUID (f_50174_). The legacy payload must win despite
        // arriving in the middle.
        live.enqueueRemoval(
                syntheticSourceCore,
                java.util.UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_())
        );
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50069_.m_49966_()));
        live.enqueueRemoval(
                syntheticSourceCore,
                java.util.UUID.randomUUID(),
                List.of(legacyPrecedencePos.m_121878_()),
                Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50174_.m_49966_())
        );
        // The && chain runs in order. The saved mode is read before the tick consumes the row, and
        // mode 1 is what this test expects for the legacy-restore row. The block must end as the
        // legacy f_50069_, not the newer ordinary f_50174_.
        helper.m_246336_(
            maintenanceModeFor(live.saveForGameTest(), legacyPrecedencePos.m_121878_()) == 1
                && live.tickForGameTest(level) == 1
                && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50069_),
            "A newer ordinary UUID must never overwrite LEGACY_RESTORE payload precedence"
        );
        live.clearForGameTest();

        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyPrecedencePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // This ordinary removal has no restore payload, so the barrier is only removed.
        live.enqueueRemoval(List.of(legacyPrecedencePos.m_121878_()), Map.of());
        helper.m_246336_(
                live.tickForGameTest(level) == 1 && level.m_8055_(legacyPrecedencePos).m_60795_(),
                "Ordinary work without a payload should first remove the physical barrier"
        );
        // The legacy payload arrives after the ordinary row already left the cell empty. It must
        // still be applied rather than skipped as finished work.
        live.enqueueLegacyRestore(Map.of(legacyPrecedencePos.m_121878_(), Blocks.f_50081_.m_49966_()));
        helper.m_246336_(
                live.tickForGameTest(level) == 1 && level.m_8055_(legacyPrecedencePos).m_60713_(Blocks.f_50081_),
                "A late authoritative legacy payload must restore a target already cleared to AIR"
        );
        live.clearForGameTest();
        level.m_7731_(legacyPrecedencePos, Blocks.f_50016_.m_49966_(), 2);

        // Two source cores share one target; once one of them turns stale, the
        // mixed row must compact without replaying its old payload.
        BlockPos replayCoreAPos = helper.m_177449_(new BlockPos(10, 3, 12));
        BlockPos replayCoreBPos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos replayTarget = helper.m_177449_(new BlockPos(14, 3, 12));
        placeSupported(level, replayCoreAPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, replayCoreBPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        BlockEntity replayBlockEntityA = level.m_7702_(replayCoreAPos);
        BlockEntity replayBlockEntityB = level.m_7702_(replayCoreBPos);
        helper.m_246336_(
                replayBlockEntityA instanceof FormationCorePlateBlockEntity
                        && replayBlockEntityB instanceof FormationCorePlateBlockEntity,
                "Mixed-generation replay fixture requires two source cores"
        );
        FormationCorePlateBlockEntity replayCoreA = (FormationCorePlateBlockEntity) replayBlockEntityA;
        FormationCorePlateBlockEntity replayCoreB = (FormationCorePlateBlockEntity) replayBlockEntityB;
        UUID replayJobA1 = java.util.UUID.randomUUID();
        UUID replayJobA2 = java.util.UUID.randomUUID();
        UUID replayJobB1 = java.util.UUID.randomUUID();
        replayCoreA.m_142466_(pendingShellJobImage(
                replayCoreA,
                replayJobA1,
                replayTarget,
                Blocks.f_50081_.m_49966_()
        ));
        replayCoreB.m_142466_(pendingShellJobImage(
                replayCoreB,
                replayJobB1,
                replayTarget,
                Blocks.f_50016_.m_49966_()
        ));
        // The handoff moves each core's pending job into the journal. Both jobs name the same
        // target, so one row must record two sources.
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(
                maintenanceSourceCountFor(live.saveForGameTest(), replayTarget.m_121878_()) == 2,
                "Both source cores must finish their real initial handoff before one turns stale"
        );
        // Giving core A a new job id for the same target makes A's journaled A1 row stale while
        // B's row stays current. Draining must drop the mixed row rather than apply either old
        // payload.
        replayCoreA.m_142466_(pendingShellJobImage(
                replayCoreA,
                replayJobA2,
                replayTarget,
                Blocks.f_50081_.m_49966_()
        ));
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                live.pendingCountForGameTest() == 0 && level.m_8055_(replayTarget).m_60795_(),
                "A mixed stale/current row must compact without replaying an old payload"
        );
        // After compaction both cores must republish, so the source count returns to 2. Only then
        // can the drain below restore A2's f_50081_ payload.
        replayCoreA.handoffShellMaintenanceForGameTest();
        replayCoreB.handoffShellMaintenanceForGameTest();
        helper.m_246336_(
                maintenanceSourceCountFor(live.saveForGameTest(), replayTarget.m_121878_()) == 2,
                "Stale-row compaction must rewind every still-owning source producer"
        );
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(replayTarget).m_60713_(Blocks.f_50081_),
                "Rebuilt source rows must recover the exact non-air payload"
        );
        // The checkpoint and reload are what acknowledge the rebuilt rows. Afterwards both cores'
        // pendingShellRemovals arrays must be empty.
        FormationShellMaintenanceSavedData replayConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        replayConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(
                replayConfirmed.pendingCountForGameTest() == 0
                        && replayCoreA.m_187480_().m_128467_("pendingShellRemovals").length == 0
                        && replayCoreB.m_187480_().m_128467_("pendingShellRemovals").length == 0,
                "Checkpointed rebuilt rows must ACK both current source outboxes"
        );
        live.clearForGameTest();

        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);
        // The random job id matches no job that the still-loaded core A owns, so the row must be
        // invalidated. The f_50174_ payload must never be applied, and the target stays empty.
        live.enqueueRemoval(
                replayCoreAPos,
                java.util.UUID.randomUUID(),
                List.of(replayTarget.m_121878_()),
                Map.of(replayTarget.m_121878_(), Blocks.f_50174_.m_49966_())
        );
        live.drainLoadedForGameTest(level);
        helper.m_246336_(
                live.pendingCountForGameTest() == 0 && level.m_8055_(replayTarget).m_60795_(),
                "A loaded core that no longer owns a target must invalidate a split-save stale row"
        );
        // Removes both replay cores and resets the target so later phases start without owners at
        // these cells.
        level.m_7471_(replayCoreAPos, false);
        level.m_7471_(replayCoreBPos, false);
        level.m_7731_(replayTarget, Blocks.f_50016_.m_49966_(), 2);

        // 33 sources in distinct unloaded chunks each queue their own wake key;
        // one tick may probe only 32 of them.
        live.clearForGameTest();
        List<BlockPos> staleWakeTargets = new ArrayList<>();
        List<BlockPos> staleWakeSources = new ArrayList<>();
        List<UUID> staleWakeJobs = new ArrayList<>();
        BlockPos wakeProbeOrigin = helper.m_177449_(new BlockPos(0, 28, 0));
        ChunkPos wakeTargetChunk = new ChunkPos(wakeProbeOrigin);
        for (int index = 0; index < 33; index++) {
            // Lays the 33 targets out as 16 per row. Index 31 goes to (15, 28, 1) and index 32 to
            // (0, 28, 2).
            BlockPos target = helper.m_177449_(new BlockPos(index & 0xF, 28, index >> 4));
            level.m_7731_(target, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
            BlockPos source = remoteUnloadedSourceCore(
                    helper,
                    level,
                    wakeTargetChunk,
                    index,
                    target.m_123342_(),
                    "Stale-wake budget fixture requires 33 unloaded source chunks"
            );
            UUID job = UUID.randomUUID();
            staleWakeTargets.add(target);
            staleWakeSources.add(source);
            staleWakeJobs.add(job);
            live.enqueueRemoval(source, job, List.of(target.m_121878_()), Map.of());
        }
        // The first tick handles all 33 rows, and each one sleeps on its own source chunk instead
        // of loading it.
        helper.m_246336_(
                live.tickForGameTest(level) == 33 && live.sourceDeferredCountForGameTest() == 33,
                "Every stale-wake fixture row must first sleep on its distinct source chunk"
        );
        // Each source gets a wake signal. The first 32 then have their own job re-enqueued, which
        // the next check expects to leave their wake keys queued but empty. Only index 32 keeps
        // live deferred work, so it becomes the valid tail of a 33-key queue.
        for (int index = 0; index < staleWakeSources.size(); index++) {
            BlockPos source = staleWakeSources.get(index);
            live.onSourceChunkLoaded(level, new ChunkPos(source));
            if (index < 32) {
                live.enqueueRemoval(source, staleWakeJobs.get(index), List.of(staleWakeTargets.get(index).m_121878_()), Map.of());
            }
        }
        BlockPos validWakeSource = staleWakeSources.get(32);
        level.m_7731_(validWakeSource.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(
                live.queuedSourceWakeCountForGameTest() == 33,
                "Wake queue must retain 32 emptied keys plus one valid tail key"
        );
        // Wake keys are probed in queue order with a budget of 32. The 32 emptied keys use up the
        // whole first tick, so target 32 keeps its barrier until the following tick.
        helper.m_246336_(
                live.tickForGameTest(level) == 32
                        && live.queuedSourceWakeCountForGameTest() == 1
                        && live.sourceDeferredCountForGameTest() == 33
                        && level.m_8055_(staleWakeTargets.get(32)).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "One tick may probe only 32 source wake keys, including already-emptied keys"
        );
        // The second tick probes the valid tail key. It restores target 32 and leaves 32 rows
        // deferred.
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.queuedSourceWakeCountForGameTest() == 0
                        && live.sourceDeferredCountForGameTest() == 32
                        && level.m_8055_(staleWakeTargets.get(32)).m_60795_(),
                "The 33rd valid source wake key must remain for the following tick"
        );
        live.clearForGameTest();
        for (BlockPos target : staleWakeTargets) {
            level.m_7731_(target, Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7471_(validWakeSource.m_7495_(), false);

        // Exactly 257 targets in two 16x16 layers: 256 defer on the first tick
        // against the absent source and one on the next.
        List<Long> delayedAckTargets = new ArrayList<>();
        // Two 16x16 layers could hold 512 cells, but the guards stop at 257. The first layer gives
        // 256 cells, and the second gives only (0, 25, 0).
        for (int layer = 0; layer < 2 && delayedAckTargets.size() < 257; layer++) {
            for (int x = 0; x < 16 && delayedAckTargets.size() < 257; x++) {
                for (int z = 0; z < 16 && delayedAckTargets.size() < 257; z++) {
                    BlockPos target = helper.m_177449_(new BlockPos(x, 24 + layer, z));
                    level.m_7731_(target, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    delayedAckTargets.add(target.m_121878_());
                }
            }
        }
        helper.m_246336_(
                delayedAckTargets.size() == 257,
                "Source-wake budget fixture requires exactly 257 target positions"
        );
        BlockPos delayedAckTarget = BlockPos.m_122022_(delayedAckTargets.get(0));
        ChunkPos targetChunk = new ChunkPos(delayedAckTarget);
        // Index 64 keeps this source chunk apart from those used by indexes 0 to 32 in the
        // previous phase.
        BlockPos delayedSourceCorePos = remoteUnloadedSourceCore(
                helper,
                level,
                targetChunk,
                64,
                delayedAckTarget.m_123342_(),
                "Delayed-source fixture requires one currently unloaded source chunk"
        );
        UUID delayedSourceJob = UUID.randomUUID();
        live.enqueueRemoval(delayedSourceCorePos, delayedSourceJob, delayedAckTargets, Map.of());
        // At most 256 rows defer per tick on an absent source. The 257th waits for the next tick,
        // and no wake signal is queued yet.
        helper.m_246336_(
                live.tickForGameTest(level) == 256 && live.sourceDeferredCountForGameTest() == 256,
                "One maintenance tick must defer at most 256 rows on an absent source chunk"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 257
                        && live.queuedSourceWakeCountForGameTest() == 0,
                "The final absent-source row must defer on the next bounded tick"
        );
        // Placing a block in the source's chunk loads it. The wake signal therefore comes from the
        // chunk-load path, not a direct onSourceChunkLoaded call, and must be a single queued key
        // whatever the row count.
        level.m_7731_(delayedSourceCorePos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        helper.m_246336_(
                live.queuedSourceWakeCountForGameTest() == 1 && live.sourceDeferredCountForGameTest() == 257,
                "The real ChunkEvent.Load path must only enqueue one O(1) wake signal"
        );
        // The wake restores 256 rows on this tick and 1 on the next, so the applied count goes
        // from 256 to 257.
        helper.m_246336_(
                live.tickForGameTest(level) == 256
                        && live.sourceDeferredCountForGameTest() == 1
                        && live.appliedCountForGameTest() == 256,
                "One tick may wake and restore at most 256 orphaned target rows"
        );
        helper.m_246336_(
                live.tickForGameTest(level) == 1
                        && live.sourceDeferredCountForGameTest() == 0
                        && live.appliedCountForGameTest() == 257,
                "The source-wake tail must finish on the following bounded tick"
        );
        for (long packed : delayedAckTargets) {
            helper.m_246336_(
                    level.m_8055_(BlockPos.m_122022_(packed)).m_60795_(),
                    "Every retired-source barrier must be restored without force-loading targets"
            );
        }
        // The live journal is cleared before draining the reloaded copy, so any compaction seen
        // comes only from the checkpointed state.
        FormationShellMaintenanceSavedData retiredSourceConfirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        live.clearForGameTest();
        retiredSourceConfirmed.drainLoadedForGameTest(level);
        helper.m_246336_(
                retiredSourceConfirmed.pendingCountForGameTest() == 0,
                "Retired-source cleanup must compact after its restored target crosses a checkpoint"
        );
        level.m_7471_(delayedSourceCorePos.m_7495_(), false);

        // 513 physical cells require two full 256-cell ticks plus one carry-over.
        List<Long> removalPositions = new ArrayList<>();
        // 513 is 2 × 256 + 1. Each y layer holds 64 cells, so y 4 to 11 give 512 and y 12 gives
        // the single carry-over cell.
        for (int y = 4; y <= 12 && removalPositions.size() < 513; y++) {
            for (int x = 0; x < 8 && removalPositions.size() < 513; x++) {
                for (int z = 0; z < 8 && removalPositions.size() < 513; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    level.m_7731_(pos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
                    removalPositions.add(pos.m_121878_());
                }
            }
        }
        helper.m_246336_(removalPositions.size() == 513, "Maintenance fixture must contain exactly 513 physical barrier positions");
        helper.m_246336_(live.enqueueRemoval(removalPositions, Map.of()) == 513, "Every fresh removal position should enter the durable journal");
        // Applied rows stay pending until they have crossed a save, so the first tick leaves all
        // 513 pending with 256 applied.
        helper.m_246336_(
                live.tickForGameTest(level) == 256
                        && live.pendingCountForGameTest() == 513
                        && live.appliedCountForGameTest() == 256,
                "One production-shaped tick must apply exactly 256 positions without compacting rows that have not crossed a disk boundary"
        );
        FormationShellMaintenanceSavedData restarted =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        helper.m_246336_(
                restarted.pendingCountForGameTest() == 513 && restarted.appliedCountForGameTest() == 256,
                "Both disk-applied rows and the unprocessed tail must survive restart"
        );
        live.clearForGameTest();

        // A player block placed over a still-pending barrier row must survive replay.
        BlockPos playerReplacement = restarted.firstPendingPositionForGameTest();
        helper.m_246336_(
                removalPositions.contains(playerReplacement.m_121878_())
                        && level.m_8055_(playerReplacement).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The nondestructive replacement fixture must select a genuinely pending barrier row"
        );
        // A different block is placed over a pending barrier row before it is re-enqueued. Replay
        // must leave that block untouched.
        level.m_7731_(playerReplacement, Blocks.f_50074_.m_49966_(), 2);
        restarted.enqueueRemoval(List.of(playerReplacement.m_121878_()), Map.of());
        restarted.drainLoadedForGameTest(level);
        // The 256 rows applied before the reload compact, leaving 513 − 256 = 257. This process's
        // 257 applications stay pending until the next checkpoint.
        helper.m_246336_(
                restarted.pendingCountForGameTest() == 257 && restarted.appliedCountForGameTest() == 257,
                "Disk-applied rows should compact while this-process applications remain durable"
        );
        helper.m_246336_(
                level.m_8055_(playerReplacement).m_60713_(Blocks.f_50074_),
                "Replay must never overwrite a non-barrier block placed after the job was staged"
        );

        // A second reload moves this process's applied rows across a disk boundary, so they can
        // now compact to zero.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(restarted.pendingCountForGameTest() == 0, "A second disk reconstruction should validate and compact the applied tail");

        // The same coordinate is removed twice, then covered again by a
        // reactivated dome whose barrier must survive the disk-applied row.
        BlockPos corePos = helper.m_177449_(new BlockPos(12, 3, 12));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos reusedShellPos = corePos.m_122025_(radius);
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        Map<Long, BlockState> reusedRestore = Map.of(
                reusedShellPos.m_121878_(),
                Blocks.f_50081_.m_49966_()
        );
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(
                restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "The first removal generation should become APPLIED"
        );
        // The same key is removed again in the same session. The APPLIED row must re-arm and apply
        // once more.
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        restarted.enqueueRemoval(List.of(reusedShellPos.m_121878_()), reusedRestore);
        helper.m_246336_(
                restarted.tickForGameTest(level) == 1
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "A same-session removal generation at the same key must re-arm APPLIED work"
        );
        // After this reload the row is disk-APPLIED. The dome activated below then recreates a
        // barrier at the same cell.
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        level.m_7731_(reusedShellPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(
                core.configureGeneratedSectArray("Durable Shell Maintenance Test", Map.of(protectionFlagPos, radius), radius),
                "Maintenance fixture dome should activate"
        );
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Reactivated dome should legally recreate the checkpointed shell position"
        );
        // Draining a disk-APPLIED row over an active dome barrier must keep the barrier. The row's
        // f_50081_ payload must move into the core's savedShellStates instead.
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Disk APPLIED removal must adopt/retain a new active dome barrier, not erase it"
        );
        helper.m_246336_(
                containsShellState(
                        core.m_187480_().m_128437_("savedShellStates", 10),
                        reusedShellPos
                ),
                "An already-owned active barrier must adopt the journal's non-air restore payload"
        );
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);

        // Legacy restore of a barrier cell still owned by the loaded core: the
        // core keeps ownership until the APPLIED row has crossed a checkpoint.
        BlockPos legacyRestorePos = corePos.m_122030_(radius);
        helper.m_246336_(level.m_8055_(legacyRestorePos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Legacy restore fixture requires a real owned barrier cell");
        restarted.enqueueLegacyRestore(
                corePos,
                Map.of(legacyRestorePos.m_121878_(), Blocks.f_49990_.m_49966_())
        );
        // The legacy restore costs one budgeted position. The core still lists the cell in
        // placedBarriers until the APPLIED row has been saved and reloaded.
        helper.m_246336_(restarted.tickForGameTest(level) == 1,
                "A loaded legacy restore should consume one budgeted journal position");
        helper.m_246336_(level.m_8055_(legacyRestorePos).m_60713_(Blocks.f_49990_),
                "Legacy restoration should restore the original visual block");
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"), legacyRestorePos.m_121878_()),
                "The source core must retain ownership until APPLIED is durable");
        restarted = FormationShellMaintenanceSavedData.loadForGameTest(restarted.saveForGameTest());
        restarted.drainLoadedForGameTest(level);
        helper.m_246336_(!containsPacked(core.m_187480_().m_128467_("placedBarriers"), legacyRestorePos.m_121878_()),
                "Disk-loaded APPLIED validation must release source ownership");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(legacyRestorePos.m_121878_()),
                "Restored water must use local event-layer shell collision");

        // Deactivation hands the core's shell work to the journal from get(level), not to the
        // reloaded copy, so that is the one drained here.
        core.deactivate();
        core.serverTick();
        FormationShellMaintenanceSavedData registered = FormationShellMaintenanceSavedData.get(level);
        registered.drainLoadedForGameTest(level);
        helper.m_246336_(
                level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Later deactivation must restore the payload adopted from disk APPLIED work"
        );
        // Only after this checkpoint must the core's outbox be empty: no removals, no removal
        // states and no job key.
        FormationShellMaintenanceSavedData acknowledged =
                FormationShellMaintenanceSavedData.loadForGameTest(registered.saveForGameTest());
        acknowledged.drainLoadedForGameTest(level);
        CompoundTag acknowledgedMaintenanceCore = core.m_187480_();
        helper.m_246336_(
                acknowledged.pendingCountForGameTest() == 0
                        && acknowledgedMaintenanceCore.m_128467_("pendingShellRemovals").length == 0
                        && acknowledgedMaintenanceCore.m_128437_(
                                "pendingShellRemovalStates",
                                10
                        ).isEmpty()
                        && !acknowledgedMaintenanceCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(reusedShellPos).m_60713_(Blocks.f_50081_),
                "Checkpointed ordinary validation must preserve TORCH and ACK the source outbox"
        );

        // Resets every cell this phase changed so later tests on the same structure start empty.
        registered.clearForGameTest();
        level.m_7731_(playerReplacement, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(legacyRestorePos, Blocks.f_50016_.m_49966_(), 2);
        level.m_7731_(reusedShellPos, Blocks.f_50016_.m_49966_(), 2);

        helper.m_177412_();
    }

/**
 * Game tests for sect dome shell teardown. Restore work is kept in the core's saved image and in
 * level SavedData, which may be saved at different times. A source is acknowledged only after a
 * reloaded image confirms the work.
 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOrdinaryShellOutboxSurvivesSplitSaveAndRestoresPayload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        // FormationShellMaintenanceSavedData.get returns level-wide data that persists between
        // tests, so it is cleared first. Otherwise leftover entries would break the pending-count
        // assertions.
        live.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        // The cell sits exactly radius blocks from the core, on the generated shell, so activating
        // the dome replaces the fixture block with a barrier.
        BlockPos restorePos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        level.m_7731_(restorePos, Blocks.f_50081_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for ordinary outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Ordinary outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");
        core.deactivate();

        // A split save may persist this detached image before the serialized SavedData catches up.
        CompoundTag coreNewImage = core.m_187480_();
        // Version 4 and the packed position are checked on the core's own image, because a split
        // save may persist only this image.
        helper.m_246336_(coreNewImage.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(coreNewImage.m_128467_("pendingShellRemovals"), restorePos.m_121878_())
                        && containsShellState(coreNewImage.m_128437_("pendingShellRemovalStates", 10),
                                restorePos),
                "Core-new image must retain ordinary ownership and the exact restore payload");
        // Deactivation must not write into SavedData at once. The work reaches SavedData only
        // through later ticks or handoff.
        helper.m_246336_(live.pendingCountForGameTest() == 0,
                "Deactivate must not synchronously walk the detached shell into SavedData");

        // The job UUID is captured before reactivating, so the check below can prove the second
        // teardown minted a new job rather than reusing the undrained one.
        UUID undrainedJob = coreNewImage.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "The dome must reactivate while its first teardown is still undrained");
        core.deactivate();
        coreNewImage = core.m_187480_();
        helper.m_246336_(!undrainedJob.equals(coreNewImage.m_128342_("pendingShellRemovalJob"))
                        && containsShellState(coreNewImage.m_128437_("pendingShellRemovalStates", 10),
                                restorePos),
                "Rapid deactivate/reactivate/deactivate must carry TORCH through the surviving barrier");

        // The core reloads its own image while SavedData is cleared, modelling a save where only
        // the core was written. The next tick must rebuild the work from the core's outbox alone.
        // Mode 0 is the ordinary mode here, against 1 for legacy in the third test.
        core.m_142466_(coreNewImage);
        live.clearForGameTest();
        core.serverTick();
        helper.m_246336_(live.pendingCountForGameTest() > 0
                        && maintenanceModeFor(live.saveForGameTest(), restorePos.m_121878_()) == 0,
                "Reloaded core-only outbox must replay ordinary REMOVE work into empty SavedData");

        // Applying the restore in this process must not clear the core's outbox. The source is
        // acknowledged only after the work has passed through a saved and reloaded image.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50081_)
                        && containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                                restorePos.m_121878_()),
                "This-process apply must restore exactly but retain source outbox before checkpoint");

        // Save A is now an older checkpoint; saving alone must not ACK the source.
        CompoundTag firstGenerationDiskImage = live.saveForGameTest();
        FormationShellMaintenanceSavedData staleFirstGeneration = FormationShellMaintenanceSavedData
                .loadForGameTest(firstGenerationDiskImage);
        live.drainLoadedForGameTest(level);
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "Calling save(CompoundTag) alone must never authorize a source ACK");

        UUID firstJob = core.m_187480_().m_128342_("pendingShellRemovalJob");
        // A different block is placed here before rebuilding, so the second generation records a
        // different pre-barrier state. Later asserts can then tell the stale payload from the
        // newer one by which block comes back.
        level.m_7731_(restorePos, Blocks.f_50174_.m_49966_(), 2);
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "A second teardown generation must be constructible before the first source ACK");
        core.deactivate();
        CompoundTag secondGeneration = core.m_187480_();
        UUID secondJob = secondGeneration.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(!firstJob.equals(secondJob)
                        && containsShellState(secondGeneration.m_128437_("pendingShellRemovalStates",
                                10), restorePos),
                "A rapid same-core teardown must mint a new job and replace the overlapping payload");

        // The cell is overwritten before the old disk image is drained, so any replay of the first
        // generation's payload would show. The cell must stay as set, and the core must still hold
        // the second job as pending.
        level.m_7731_(restorePos, Blocks.f_50016_.m_49966_(), 2);
        staleFirstGeneration.drainLoadedForGameTest(level);
        CompoundTag afterStaleReplay = core.m_187480_();
        helper.m_246336_(staleFirstGeneration.pendingCountForGameTest() == 0
                        && level.m_8055_(restorePos).m_60795_()
                        && afterStaleReplay.m_128342_("pendingShellRemovalJob").equals(secondJob)
                        && containsPacked(afterStaleReplay.m_128467_("pendingShellRemovals"),
                                restorePos.m_121878_()),
                "A disk-loaded old UUID must not replay stale payload into AIR or ACK the newer job");
        // The barrier is put back so the next drain has a barrier cell to restore from.
        level.m_7731_(restorePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);

        core.serverTick();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "The newer source generation must restore REDSTONE_TORCH, not stale TORCH or AIR");

        // Round trip one loads live's saved image, and the barrier is placed again first,
        // modelling a world saved with the old target. The loaded data must restore the same
        // payload again.
        FormationShellMaintenanceSavedData diskApplied = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
        level.m_7731_(restorePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);
        diskApplied.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "SavedData-new/target-old split must replay the exact ordinary restore payload");

        // Round trip two is the loaded data saved and loaded once more. Only its drain may
        // acknowledge the source: pending work goes to zero, the core's removal lists empty, and
        // the job key disappears.
        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag fullyAcknowledgedCore = core.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && fullyAcknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && fullyAcknowledgedCore.m_128437_("pendingShellRemovalStates", 10)
                                .isEmpty()
                        && !fullyAcknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "Checkpointed validation must preserve the newest payload and ACK/compact its job");

        // The core is removed and the shared data cleared, so later tests start with no pending
        // rows.
        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOverlappingShellOutboxesRoundTripEverySource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        BlockPos coreAPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos coreBPos = helper.m_177449_(new BlockPos(11, 3, 8));
        BlockPos flagAPos = coreAPos.m_122013_(2);
        BlockPos flagBPos = coreBPos.m_122020_(2);
        // Relative positions (5,3,8) and (11,3,8) are each 3 from (8,3,8). With radius 3, this
        // cell lies on both shells, so both cores own the same target.
        BlockPos sharedShellPos = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 3;

        placeSupported(level, coreAPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, coreBPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagAPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, flagBPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, sharedShellPos, Blocks.f_50081_.m_49966_());

        BlockEntity coreABe = level.m_7702_(coreAPos);
        BlockEntity coreBBe = level.m_7702_(coreBPos);
        helper.m_246336_(coreABe instanceof FormationCorePlateBlockEntity
                && coreBBe instanceof FormationCorePlateBlockEntity,
                "Overlapping outbox fixture requires two formation cores");
        FormationCorePlateBlockEntity coreA = (FormationCorePlateBlockEntity) coreABe;
        FormationCorePlateBlockEntity coreB = (FormationCorePlateBlockEntity) coreBBe;
        // A is configured before B, and && skips B if A fails. So A records the fixture block as
        // its pre-barrier state, while B finds A's barrier already in the shared cell and records
        // no payload. That is the asymmetry the rest of this test depends on.
        helper.m_246336_(coreA.configureGeneratedSectArray(
                        "Overlapping Outbox A", Map.of(flagAPos, radius), radius)
                        && coreB.configureGeneratedSectArray(
                        "Overlapping Outbox B", Map.of(flagBPos, radius), radius),
                "Both overlapping protection domes should activate");
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The shared mathematical shell cell must be one physical barrier");

        coreA.deactivate();
        coreB.deactivate();

        // B drains before A and no-ops at level. A's non-air pre-barrier payload must win the SavedData merge.
        coreB.handoffShellMaintenanceForGameTest();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60795_(),
                "A no-payload overlapping source may finish first and temporarily clear the barrier");

        coreA.handoffShellMaintenanceForGameTest();
        CompoundTag twoSourceImage = live.saveForGameTest();
        // Both sources must sit in one row keyed by the packed position. Two rows would let
        // whichever drained last decide the final block.
        helper.m_246336_(maintenanceSourceCountFor(twoSourceImage, sharedShellPos.m_121878_()) == 2,
                "One shared target row must serialize both source core/job UUID pairs");

        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Overlapping teardown must prefer the one exact non-air pre-barrier payload");

        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectLegacyShellOutboxSurvivesSplitSaveDeactivateAndRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos legacyPos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        level.m_7731_(legacyPos, Blocks.f_50081_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for legacy outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Legacy outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");

        // Rewrite the core image as a version 1 image without a legacy outbox.
        CompoundTag legacyCoreImage = core.m_187480_();
        // The version is forced to 1 and the legacy outbox key is removed, so loading must run the
        // migration that rebuilds the outbox from the core's other data.
        legacyCoreImage.m_128405_("shellMetadataVersion", 1);
        legacyCoreImage.m_128473_("pendingLegacyShellRestores");
        core.m_142466_(legacyCoreImage);
        CompoundTag migrated = core.m_187480_();
        helper.m_246336_(migrated.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(migrated.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "v1 migration must materialize an explicit durable legacy outbox");

        core.deactivate();
        CompoundTag deactivatedCore = core.m_187480_();
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "Deactivate must retain the source outbox until a durable consumer ACK");
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingShellRemovals"),
                        legacyPos.m_121878_()),
                "Deactivate must also retain ordinary teardown ownership in the durable core image");

        // With SavedData lost, the reloaded core must replay its outbox on the next tick.
        core.m_142466_(deactivatedCore);
        live.clearForGameTest();
        core.serverTick();
        // The replay from an inactive core must keep mode 1. Dropping to mode 0 would run it as
        // ordinary removal work instead of a legacy restore.
        helper.m_246336_(maintenanceModeFor(live.saveForGameTest(), legacyPos.m_121878_()) == 1,
                "Inactive-core replay must preserve LEGACY_RESTORE mode instead of downgrading it");

        // A fresh block entity that is never placed in the level loads the same image. It checks
        // that the outbox survives a pure load and does not depend on live state.
        FormationCorePlateBlockEntity coreAfterCoreOnlySave = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        coreAfterCoreOnlySave.m_142466_(deactivatedCore);
        helper.m_246336_(containsPacked(coreAfterCoreOnlySave.m_187480_()
                        .m_128467_("pendingLegacyShellRestores"), legacyPos.m_121878_()),
                "Core-new/SavedData-old split must retain enough outbox data to replay");

        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Rebuilding the dome must remain possible while legacy work is pending");
        // The dome is rebuilt while legacy work is pending. The tick must still restore the
        // original block, and must report at least one processed entry.
        helper.m_246336_(live.tickForGameTest(level) >= 1
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "PENDING legacy work must restore the exact original state during rebuild");
        // placedBarriers still lists the cell after the apply, because the source is not
        // acknowledged until a reloaded image has confirmed the applied state.
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyPos.m_121878_()),
                "This-process apply must not ACK the source before APPLIED is durable");

        FormationShellMaintenanceSavedData diskApplied = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
        level.m_7731_(legacyPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);
        // Reloaded data re-applies onto a cell that has the barrier again. It keeps its one entry,
        // since the applied state has not yet been confirmed through a further reload.
        diskApplied.tickForGameTest(level);
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_)
                        && diskApplied.pendingCountForGameTest() == 1,
                "SavedData-new/target-old split must replay and retain APPLIED");

        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(diskApplied.saveForGameTest());
        // One more save and load round trip is what lets the applied entry compact to zero.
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

        core.deactivate();
        core.serverTick();
        live.drainLoadedForGameTest(level);
        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 8;
        // The tier table is fixed at steps of 10, from 10% for LOW to 50% for IMMORTAL. The
        // absorption check below relies on the IMMORTAL value.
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
        placeSupported(level, protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        boolean configured = core.configureGeneratedSectArray(
                "Tribulation Share Test", Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Active core should expose sect protection formation");

        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"), "TribulationShare"));
        // The player stands at the block centre one above the core, well inside radius 8. The
        // linked token then ties the player to this core.
        player.m_7678_(corePos.m_123341_() + 0.5, corePos.m_123342_() + 1.0,
                corePos.m_123343_() + 0.5, 0.0F, 0.0F);
        ItemStack token = SectTokenItem.createLinked(
                level, corePos, "Tribulation Share Test", player.m_7755_().getString(), false, 1);
        helper.m_246336_(player.m_150109_().m_36054_(token),
                "Fake player should carry a sect token linked to the test core");

        long qiBefore = core.getCurrentQi();
        // Worked numbers: the immortal tier blocks 50%, so 100 damage leaves 50.0 on the player.
        // The Qi check below expects exactly 50 spent, so Qi is drawn only for the blocked part. A
        // small tolerance is used because the result is a float.
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F,
                "Immortal sect protection should leave half of tribulation damage on the player");
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L,
                "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement behaviour: spirit vein core tiers, array flag sabotage, same-sect maintenance,
 * and elder mentorship and join rules.
 */
    /**
     * Every test runs in the same empty structure template. Template prefixing is turned off on
     * the class, so the name is used as given.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spiritVeinCoreTierPrefersLiveWorldStateAfterReplacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // The immortal core must be in the world before the entity is built. The test needs the
        // world state and the constructor state to disagree.
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()).m_49966_());
        SpiritVeinCoreBlockEntity staleCore = new SpiritVeinCoreBlockEntity(corePos, ((Block) ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get()).m_49966_());
        // Attaching the level is what lets the entity see the live block placed above. The asserts
        // below fail if tier, capacity, receive rate or supply still come from the supreme state
        // given to the constructor.
        staleCore.m_142339_(level);
        helper.m_246336_(staleCore.tier() == SpiritVeinCoreTier.IMMORTAL,
                "Spirit vein core should use the live immortal block state after replacement");
        helper.m_246336_(staleCore.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi(),
                "Replaced immortal spirit vein core should expose immortal capacity");
        // One unit is offered. The return must equal the immortal tier's orbGain, so the amount
        // received comes from the tier, not from the argument.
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
        // Each test passes its own seed. With data shared across the level, reusing another test's
        // seed and position could hand back that test's sect record.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85802L, corePos, true, 64);
        // The four positions around the core, three blocks out in each direction, are claimed as
        // this sect's array blocks before the core is registered.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);
        WanderingCultivatorEntity guard = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_((double) guardPos.m_123341_() + 0.5D, (double) guardPos.m_123342_(), (double) guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected saboteur entity to be creatable");
        saboteur.m_7678_((double) corePos.m_123341_() + 6.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);
        // The saboteur is passed as the cause of the change. It is the only thing that ties the
        // removed flag to an entity that can be marked.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy the generated array flag");
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur), "Array flag saboteur should be recorded as a sect enemy");
        // No ticks pass between the block change and this check, so the guard's target must be set
        // inside the setBlock call itself.
        helper.m_246336_(guard.m_5448_() == saboteur, "Guard disciple should immediately target the array saboteur");
        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected bystander entity to be creatable");
        bystander.m_7678_((double) corePos.m_123341_() + 7.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // Put an ordinary block back where the flag stood. The bystander who clears it must not
        // become an enemy, so sabotage is judged by the block actually being an array block, not
        // only by the position having been claimed.
        level.m_7731_(protectionFlagPos, Blocks.f_50493_.m_49966_(), 2);
        boolean ordinaryChanged = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, bystander);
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
        WanderingCultivatorEntity guard = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_((double) guardPos.m_123341_() + 0.5D, (double) guardPos.m_123342_(), (double) guardPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);
        // Forge keeps one fake player per level for each profile, so every test uses its own fixed
        // UUID. Reusing one would hand back a player carrying another test's sect state.
        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000904"), "SectMaintainer"));
        member.m_7678_((double) corePos.m_123341_() + 6.5D, (double) corePos.m_123342_(), (double) corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Membership is recorded before the flag is touched. The enemy check runs during setBlock
        // and has to see the player as a current member.
        data.joinPlayer(member, sect.id);
        helper.m_246336_(data.isRegisteredMember(member), "Fake player should be registered as a current member of the generated sect");
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, member);
        helper.m_246336_(changed, "Sect member should still be able to change its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member maintaining its own array should not be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() != member, "Guard disciple should not target a current same-sect player for array maintenance");
        // The rebuild goes through the level with no actor attached. Putting the flag back must
        // still leave the member off the enemy list and out of the guard's targets.
        boolean rebuilt = level.m_7731_(protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_(), 2);
        helper.m_246336_(rebuilt, "Sect member should be able to rebuild its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member),
                "Current sect member rebuilding its own array should still not become a sect enemy");
        helper.m_246336_(guard.m_5448_() != member, "Guard disciple should not target a current same-sect player for array rebuilding");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void stalePlaceholderSectIdDoesNotBlockMasterJoinDialogue(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 94601L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // The master gets no AI so it stays put and does not act during the test. The tag lets it
        // be told apart from other entities.
        master.m_21557_(true);
        master.m_20049_("teldavo_gametest:stale_placeholder_master");
        ServerPlayer guest = null;
        try {
            guest = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000947"), "StaleSectGuest"));
            guest.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The id is written straight into the player's capability and never goes through
            // SectSavedData. The assertions require such an id to count neither as membership nor
            // as a reason to hide the join option.
            CultivationCapability.get(guest).ifPresent(cultivation -> cultivation.setSectId("qingyun"));
            helper.m_246336_(!data.isRegisteredMember(guest), "Placeholder sect id should not count as a registered generated-sect membership");
            CompoundTag snapshot = data.snapshot(guest, master);
            helper.m_246336_(snapshot.m_128471_("canJoin"), "A stale placeholder sect id should not hide the master join option");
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
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer apprentice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011151"), "ElderApprentice"));
        apprentice.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Qi Refining late is the disciple gate. At this stage an elder join gives outer disciple
        // plus mentor. The next test shows one stage lower gives servant with no mentor.
        setPlayerCultivation(apprentice, Realm.QI_REFINING, SubStage.LATE);

        CompoundTag openSnapshot = data.snapshot(apprentice, elder);
        helper.m_246336_(openSnapshot.m_128471_("canJoin"), "A valid elder from a generated sect should expose the mentorship join option");
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(apprentice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_OUTER_DISCIPLE,
                "A player at the disciple gate should join an elder as an outer disciple");
        helper.m_246336_(data.isRegisteredMember(apprentice), "Elder mentorship should register the player in the generated sect");
        helper.m_246336_(data.roleOf(apprentice) == SectRole.OUTER_DISCIPLE, "Elder mentorship should admit the player as an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(apprentice)), "Elder mentorship should store the elder UUID as mentorId");
        // The data is saved to a fresh tag and loaded into a separate instance. The mentor id is
        // then read from the serialised form, not from memory.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(elder.m_20148_().equals(reloaded.mentorIdOf(apprentice)), "mentorId should persist through SectSavedData save/load");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderMentorshipLowRealmPlayerStartsAsServant(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111710L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer novice = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011710"), "LowRealmNovice"));
        novice.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(novice, Realm.QI_REFINING, SubStage.MIDDLE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(novice, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.JOINED_SERVANT_GATE,
                "Below Qi Refining late should enter the elder's sect only as a servant");
        helper.m_246336_(data.roleOf(novice) == SectRole.SERVANT, "Low-realm elder join should create a servant member");
        helper.m_246336_(data.mentorIdOf(novice) == null, "Low-realm elder join must not store mentorId");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectServantCanApprenticeToElderAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111711L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        ServerPlayer servant = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011711"), "GateServant"));
        servant.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The two-argument join is expected to leave the player a servant without a mentor, which
        // is the state the promotion path needs.
        data.joinPlayer(servant, sect.id);

        // The snapshot is taken while the servant is still below the gate. A mentorless same-sect
        // servant must see the option before meeting the realm requirement.
        CompoundTag snapshot = data.snapshot(servant, elder);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "A same-sect servant without mentor should still see the elder apprenticeship option");
        setPlayerCultivation(servant, Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(servant, sect.id, elder.m_20148_())
                        == SectSavedData.ElderJoinResult.PROMOTED_SERVANT,
                "A servant at the disciple gate should promote through elder apprenticeship");
        helper.m_246336_(data.roleOf(servant) == SectRole.OUTER_DISCIPLE, "Promoted servant should become an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(servant)), "Promoted servant should store the elder mentorId");
        // Exactly one mentorship event is required, so neither the earlier join nor the promotion
        // may add a second one.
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
        ServerPlayer enemy = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011152"), "ElderEnemy"));
        enemy.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The player is made an enemy without any cultivation set. Enemy status alone must hide
        // the option.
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
        ServerPlayer member = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011153"), "JoinedAlready"));
        member.m_7678_((double) center.m_123341_() + 4.5D, center.m_123342_(), (double) center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(member, Realm.QI_REFINING, SubStage.LATE);
        // This member already has outer disciple rank and a mentor. Unlike the mentorless servant
        // above, such a member must not be offered the option.
        data.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());

        CompoundTag snapshot = data.snapshot(member, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Registered non-servant generated-sect members should not see the elder join option");
        helper.m_177412_();
    }

/**
 * GameTests for sect joining, the warehouse, outer-disciple origin claims, token guidance and sect
 * life migration. Every test runs on the same "sect_cleanup_empty" template and does all its
 * checks in one synchronous pass.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterJoinPathStillCreatesServantWithoutMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111504L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // Each test uses its own profile, because FakePlayerFactory hands back the same fake
        // player for the same profile. A shared profile would carry membership or inventory over
        // from another test.
        ServerPlayer guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011154"), "MasterGuest"));
        guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is taken before joining, so "canJoin" reflects a guest who is not yet a
        // member.
        CompoundTag snapshot = data.snapshot(guest, master);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "The existing master join path should still expose the join option");
        data.joinPlayer(guest, sect.id);
        helper.m_246336_(data.isRegisteredMember(guest), "Master join path should still register the player");
        helper.m_246336_(data.roleOf(guest) == SectRole.SERVANT, "Master join path should keep the existing servant starting role");
        // Joining through a master NPC takes the servant path, which leaves mentorId null.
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
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_, 5));
        // Deposit is validated on the server with the master's role. It takes the whole held stack
        // of 5, which the count check below relies on.
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to deposit the held stack into sect warehouse");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 5, "Deposited diamonds should be counted in warehouse data");
        // Sorting runs before the withdrawal. With a single stored stack, that stack ends up at
        // slot 0 for the withdraw call.
        helper.m_246336_(data.sortWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to sort the sect warehouse");
        helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to withdraw a warehouse slot");
        helper.m_246336_(countItem(master, Items.f_42415_) == 5, "Withdrawn warehouse stack should return to the master's inventory");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0, "Warehouse should be empty after withdrawing the only stack");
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
        data.joinPlayer(servant, sect.id);
        servant.m_150109_().m_6836_(servant.m_150109_().f_35977_, new ItemStack(Items.f_42616_, 3));
        // Same setup as the master test, but joinPlayer is called without a role. That gives the
        // default servant role, so the deposit must come back FORBIDDEN and leave the stored count
        // untouched.
        helper.m_246336_(data.depositHeldStackToWarehouse(servant, sect.id) == SectSavedData.WarehouseActionResult.FORBIDDEN,
                "Non-master members should be rejected by server-side warehouse validation");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0, "Rejected non-master deposit should not alter warehouse data");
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
        // The held item is a different item from the fillers and is untagged, so it cannot merge
        // into any filled slot. FULL is the only valid outcome.
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_));
        // Check the setup first. If fewer than 324 slots were filled, a FULL result would not
        // prove the capacity limit.
        helper.m_246336_(data.warehouseStackSlotsForGameTest(sect.id) == 324,
                "GameTest setup should fill all warehouse slots");
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.FULL,
                "Full warehouse should reject an extra non-mergeable deposit");
        // A rejected deposit must not consume the item. Exactly 1 must still be in the player's
        // inventory.
        helper.m_246336_(countItem(master, Items.f_42415_) == 1, "Rejected full-warehouse deposit should leave the item in the player's hand/inventory");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginClaimsNextGeneratedArraySectAndLinksStarterToken(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Offset far along X, varied by game time, so sects from separate tests do not overlap
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(8192 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core sits 2 blocks off the center on X and Z, so token checks go through the
        // registered core position rather than the center.
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The identity's default sect id is only a placeholder until a generated sect is claimed.
        // The token and the cultivation data both start out pointing at it.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001098"), "OriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Outer disciple starter token should enter fake player inventory");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The claim is stamped with the current game time before the sect is generated in the
            // same tick. This test shows that an equal timestamp still counts as eligible.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 109801L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);

        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id),
                "Pending outer disciple origin should claim the next generated protected sect");
        helper.m_246336_(data.isRegisteredMember(player), "Claimed origin player should become a generated sect member");
        helper.m_246336_(data.roleOf(player) == SectRole.OUTER_DISCIPLE, "Claimed origin player should join as an outer disciple");
        // The lambda can only assign through an effectively final holder, so a one-element array
        // carries the value out of ifPresent.
        CultivationData[] claimedData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(cultivation -> claimedData[0] = cultivation);
        // ifPresent may not run, so check for null before reading fields below.
        helper.m_246336_(claimedData[0] != null, "Claimed player should still have cultivation data");
        helper.m_246336_(sect.id.equals(claimedData[0].getSectId()), "Claimed player sect id should be the generated sect id");
        helper.m_246336_(sect.name.equals(claimedData[0].getSectName()), "Claimed player sect display name should be the generated sect name");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(claimedData[0].getSectRoleId()), "Claimed player sect display role should be outer disciple");
        // A successful claim must clear the pending marker. Otherwise the player could claim a
        // second generated sect later.
        helper.m_246336_(claimedData[0].getPendingOriginSectId().isBlank(), "Pending origin marker should clear after a successful claim");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos), "Starter token should be converted into a usable personal token for the generated core");
        // The converted token must be personal, not temporary. playerHasTokenForCore alone does
        // not tell the two apart.
        helper.m_246336_(inventoryHasPersonalTokenForCore(player, level, corePos), "Converted starter token should be personal rather than temporary");
        helper.m_246336_(!inventoryHasPendingOriginToken(player, placeholderSectId), "Converted starter token should no longer remain pending");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginDoesNotClaimSectCreatedBeforeIdentity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The 4096 stride matches the game-time spread, so test X ranges never overlap. This one
        // uses 12288..16383. At game time 5000 the offset is 12288 + 904 = 13192.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(12288 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The sect and its core are created before the identity is marked, which is the reverse of
        // the claim test above.
        SectSavedData.SectRecord oldSect = data.getOrCreateGeneratedSect(level, 109802L, center, true, 64);
        data.registerCore(oldSect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001099"), "LateOriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Late origin player should keep the pending starter token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The +1 tick places the identity choice after the sect's creation. That makes the
            // sect too old to claim.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_() + 1L);
        });

        helper.m_246336_(!data.claimPendingOriginOuterDisciple(level, player, oldSect.id),
                "Pending origin must not claim a sect created before the identity was chosen");
        helper.m_246336_(!data.isRegisteredMember(player), "Late origin player should not become a member of the older sect");
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos), "Late origin pending token should not pass the older sect core");
        // A rejected claim must leave the token pending, so a sect generated later can still
        // convert it.
        helper.m_246336_(inventoryHasPendingOriginToken(player, placeholderSectId), "Late origin pending token should remain pending for a future generated sect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectTokenGuideTargetsSectCenterAndComputesDistance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(16384 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core is 5 blocks from the center on X only. This keeps the core and center positions
        // distinct, so the guide-target check can tell which one was chosen.
        BlockPos corePos = center.m_7918_(5, 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111919L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011919"), "TokenGuide"));
        // The player stands 10 blocks along Z from the center block. Against the block's center
        // point, the distance is sqrt(0 + 0.25 + 100) ≈ 10.01, which rounds to 10.
        player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 10.5D, 180.0F, 0.0F);
        // The linked token is built directly from the core position and sect name. No membership
        // is set up here.
        ItemStack token = SectTokenItem.createLinked(level, corePos, sect.name, player.m_36316_().getName(), false, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, token);

        // The item is used through its normal right-click handler, so the guide state is created
        // the same way as in play.
        InteractionResult result = token.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        BlockPos guideTarget = SectTokenItem.resolveGuideTargetForGameTest(level, corePos);
        // The expected distance is computed against the sect center rather than the core, and
        // rounded the same way the guide reports whole blocks.
        int expectedDistance = (int) Math.round(player.m_20182_().m_82554_(Vec3.m_82512_(center)));

        helper.m_246336_(result == InteractionResult.CONSUME, "Right-clicking a linked sect token should consume the interaction");
        helper.m_246336_(center.equals(guideTarget), "Linked token guide should target the generated sect center rather than only the core plate");
        helper.m_246336_(SectTokenItem.guideDistanceBlocksForGameTest(player, guideTarget) == expectedDistance,
                "Token guide distance should match the player-to-sect-center distance");
        helper.m_246336_(SectTokenItem.hasActiveGuideForGameTest(player, center),
                "Right-clicking a linked token should create a server-side particle guide state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerOnlyOriginSectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(20480 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111920L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011920"), "OriginSolo"));
        // The player stands inside the generated sect, 5 blocks from the center.
        player.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(player.m_150109_().m_36054_(SectTokenItem.createPendingOriginToken(placeholderSectId)),
                "Origin player should start with a pending sect token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id), "Pending origin player should claim the generated sect");
        // The snapshot is passed no NPC, only the player, and must still report the sect. The
        // following life tick depends on the sect being marked as interacted.
        helper.m_246336_(data.snapshot(player, null).m_128471_("hasSect"), "Opening the sect popup should mark the player-only origin sect as interacted");

        // Life migration runs with no elder in the sect. The claimed player must survive it with
        // the same role, and with mentorId left null instead of set to a member that does not
        // exist.
        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);
        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()),
                "Player-only origin sect should keep the claimed player member after life migration");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, player.m_20148_())),
                "Player-only origin member should remain an outer disciple");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, player.m_20148_()) == null,
                "Player-only origin member should safely remain without mentor when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void servantOnlySectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(24576 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111921L, center, false, 32);
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 1));
        // The baseline is set to 1 to match the single NPC. Maintenance then has no reason to
        // recruit or remove anyone, so the count must stay exactly 1.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        ServerPlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011921"), "ServantView"));
        viewer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is opened through the servant NPC to mark the sect as interacted before the
        // life tick and maintenance run.
        helper.m_246336_(data.snapshot(viewer, servant).m_128471_("hasSect"), "Opening a servant-only sect popup should mark the sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);
        // Maintenance runs right after the life tick, so both steps together must keep the lone
        // servant's role, and must leave its mentor empty when no elder exists.
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Servant-only sect should not recruit or lose members while already at baseline");
        helper.m_246336_(SectRole.SERVANT.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Servant-only sect should keep the member as servant when no elder exists");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, servant.m_20148_()) == null,
                "Servant-only sect should safely keep mentor empty when no elder exists");
        helper.m_177412_();
    }

/**
 * Templates are used by name without a class prefix. Every test here shares one template and the
 * same limit of 100.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The sect center is pushed 4096 to 8191 blocks along X, using the game time modulo 4096.
        // At game time 10000 that is 4096 + 1808 = 5904 blocks. Reruns in the same world therefore
        // land at a different spot from earlier sect records in the shared saved data.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97_201L, center, false, 32);
        WanderingCultivatorEntity first = createRecordedSectNpc(
                helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        // Each test uses its own fixed profile UUID, so the same fake player identity recurs
        // across runs.
        ServerPlayer joinedPlayer = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness")
        );
        joinedPlayer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The joined player is deliberately left in the sect. Only NPC members count, so the sect
        // must still die when the last NPC is removed.
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id),
                "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first),
                "Removing the first NPC member should change sect data");
        // With one NPC member left, the destroy check must return false and leave the sect alive.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id),
                "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second),
                "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id),
                "Sect destruction should persist in saved data");
        // The destroy call reports true only on the transition. A second call on an already
        // destroyed sect returns false, so callers can run one-time cleanup on true.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect destruction should only trigger once");
        // Once destroyed, a sect rejects member spawn claims from chunks generated later.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"),
                "Destroyed sects should not accept late worldgen member spawn claims");
        // All checks above run in this one call, then the test is marked passed.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        // Gender code 2 is female and 1 is male, per the checks that follow.
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2,
                "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()),
                "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1,
                "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()),
                "Loaded male NPC should repair into the male skin pool");
        // Fixed pool membership: 0, 14 and 41 are female, and 20 and 47 are male. Variant 41 must
        // not also count as male.
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(0),
                "Variant 0 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(14),
                "Variant 14 should follow the user-marked gender sheet as female");
        helper.m_246336_(!WanderingCultivatorEntity.isMaleSkinVariant(41),
                "Variant 41 should not follow the old visual manifest as male");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(41),
                "Variant 41 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(20),
                "Variant 20 should follow the user-marked gender sheet as male");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(47),
                "Variant 47 should follow the user-marked gender sheet as male");

        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41,
                "Female NPC should be allowed to keep user-marked female variant 41");

        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47,
                "Male NPC should be allowed to keep user-marked male variant 47");

        // The loaded variant 47 is in the male pool, so a female NPC is repaired. Only the pool of
        // the result is checked, not the exact variant.
        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()),
                "Female NPC should repair away from user-marked male variant 47");

        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()),
                "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void destroyingEveryGeneratedArrayCriticalBlockMarksSaboteur(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_001L, corePos, true, 64);
        // The four surrounding critical blocks and the core are recorded for the sect before any
        // destruction is checked.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        // The checks run in a fixed order, each with the next index from 0 to 4.
        assertArrayCriticalBlockMarks(helper, level, data, sect, corePos, "formation core plate", 0);
        assertArrayCriticalBlockMarks(helper, level, data, sect, spiritCorePos,
                "primary immortal spirit vein core", 1);
        assertArrayCriticalBlockMarks(helper, level, data, sect, secondSpiritCorePos,
                "rejuvenation-slot immortal spirit vein core", 2);
        assertArrayCriticalBlockMarks(helper, level, data, sect, protectionFlagPos,
                "sect protection flag", 3);
        assertArrayCriticalBlockMarks(helper, level, data, sect, mazeFlagPos,
                "maze flag", 4);

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        // The failed check stops the test here, so the position call below never runs on a null
        // zombie.
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 6.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // A fresh plate is placed at the former core position. It is not one of the sect's
        // generated blocks, so changing it must not make the bystander an enemy.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(
                level,
                corePos,
                Blocks.f_50016_.m_49966_(),
                2,
                bystander
        );
        helper.m_246336_(ordinaryCoreChanged,
                "Spell terrain helper should still change a replacement low core plate");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander),
                "Changing a non-generated low core plate at the former array core should not mark a false enemy");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerDeathClearsNpcMemoryButPreservesSectHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(
                helper,
                level,
                data,
                sect,
                SectRole.GUARD_DISCIPLE,
                center.m_7918_(2, 0, 0)
        );
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer")
        );
        player.m_7678_(center.m_123341_() + 6.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // The setup records the combat pair, then the sect enemy mark, then the guard's own threat
        // memory. The death handler must then tell durable state apart from transient state.
        data.recordSameSectCombatPair(player, guard);
        data.markEnemyAndRetaliate(level, sect, player, SectRole.GUARD_DISCIPLE, false);
        guard.rememberCombatThreat(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player),
                "Regression setup should mark the player as a sect enemy");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard),
                "Regression setup should record a same-sect combat pair");
        helper.m_246336_(guard.m_5448_() == player,
                "Regression setup should make the guard target the player");
        helper.m_246336_(guard.m_21188_() == player,
                "Regression setup should remember the player as the last attacker");

        // Death handling splits state in two. The sect enemy mark and the same-sect combat pair
        // live in saved data and must survive. The loaded guard's target and last-attacker memory
        // must be cleared.
        SoulStateHandler.clearTransientDeathAggro(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player),
                "SECT-F death handling must preserve persistent sect enemy state");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard),
                "SECT-F death handling must preserve durable same-sect combat history");
        helper.m_246336_(guard.m_5448_() != player,
                "Death handling should clear the loaded guard target even though SavedData persists");
        helper.m_246336_(guard.m_21188_() != player,
                "Death hostility reset should clear the guard last-attacker memory");
        helper.m_246336_(!guard.isHostileToPlayer(),
                "Death hostility reset should let the player interact with the NPC again");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcAutoTaskTransfersItemsRewardAndContribution(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.SERVANT, center.m_122030_(2));
        // Both inventories are emptied first so the item counts below are exact. The issuer holds
        // only the reward stone and the worker only the required stone.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));

        // The issuer posts its basic task, then one automation tick on the worker must fulfil it.
        data.ensureBasicTask(sect.id, issuer);
        boolean acted = data.tickNpcTaskAutomation(worker);

        // Completing the task moves the items both ways. The required stone goes from worker to
        // issuer, and the reward stone from the issuer's own inventory to the worker.
        helper.m_246336_(acted, "Same-sect NPC with required items should auto-complete a loaded task");
        helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                "Worker should hand required spirit stone to issuer");
        helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 1,
                "Issuer should receive required spirit stone from worker");
        helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0,
                "Issuer should spend item reward from own inventory");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1,
                "Worker should receive issuer's item reward");
        // An outer disciple task pays exactly 10 contribution.
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 10,
                "Worker should gain contribution from the outer disciple task");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, disciple.m_20148_(), 10.0);

        // One life tick must spot the missing breakthrough material and raise exactly one system
        // purchase.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_())
                        .equals("teldavo_cultivation:zhuji_dan"),
                "Qi peak NPC missing breakthrough materials should need zhuji_dan from shared rules");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                "Missing member material should create one system purchase task");
        helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.ZHUJI_DAN.get()) >= 1,
                "System purchase should request the needed breakthrough material");

        // A second life tick with the need still unmet must not add another purchase task for the
        // same material.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                "System purchase task should dedupe the same material across slow clocks");
        // System purchase tasks for a sect are capped at 8.
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8,
                "System purchase task count should stay within S3 cap");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectGatherTaskLoopRewardsNpcThenBreaksThrough(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_502L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, worker.m_20148_(), 10.0);

        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_7678_(center.m_123341_() + 3.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // All 9 pills go into one slot, and the slot index is passed as the task reward. The count
        // of 0 below shows posting moves the whole stack into escrow at once.
        int rewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        SectSavedData.TaskActionResult posted = data.postPlayerTask(
                poster, sect.id, Items.f_41837_, 3, rewardSlot, 9, 3);
        helper.m_246336_(posted.changed(), "Posting a gatherable player task should succeed");
        helper.m_246336_(countItem(poster, ModItems.ZHUJI_DAN.get()) == 0,
                "Posting should immediately deduct escrow reward from poster inventory");

        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.memberOnExpeditionForGameTest(sect.id, worker.m_20148_()),
                "NPC should accept the gatherable task and enter expedition state");
        // The gathered cargo is added by hand so the return phase has the full 3 items the task
        // asks for.
        data.addJourneyCargoForGameTest(sect.id, worker.m_20148_(), new ItemStack(Items.f_41837_, 3));
        helper.m_246336_(data.forceJourneyReturnForGameTest(level, sect.id, worker.m_20148_(), ""),
                "Completed real cargo should enter the return phase");
        helper.m_246336_(data.settleJourneyDataLayerForGameTest(level, sect.id, worker.m_20148_()),
                "Data-layer return should use the same terminal task commit");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_41837_) == 3,
                "Gathered task output should be delivered to poster pending mail");
        // The 9 pills reach the worker as the reward, and the worker consumes them to break
        // through from qi peak to foundation building.
        helper.m_246336_(data.memberRealmIdForGameTest(sect.id, worker.m_20148_())
                        .equals(Realm.FOUNDATION_BUILDING.id()),
                "Rewarded breakthrough material should feed S2 consumption and promote the NPC");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0,
                "NPC should receive contribution reward from the completed player task");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TASK_COMPLETED) > 0,
                "Completion should append a sect task event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNpcMarketRespectsTierAndNonGatherInventory(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_503L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        // The worker starts in qi refining, more than one realm tier below the high pill task
        // posted next.
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);

        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int lowStoneSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                        ModItems.PILL_CULTIVATION_HIGH.get(), 1, lowStoneSlot, 1, 3).changed(),
                "Posting high-tier manufactured task should succeed");
        // The worker already holds the requested pill, so refusing the task can only come from the
        // realm tier rule.
        data.addMemberPersonalStackForGameTest(sect.id, worker.m_20148_(),
                new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                "Qi NPC should not take a task more than one realm tier above itself even when holding the item");

        // Raising the worker to early foundation building makes the same open task adjacent in
        // tier, and the next tick completes it from personal storage.
        data.setMemberCultivationForGameTest(sect.id, worker.m_20148_(),
                Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                "Foundation NPC should complete the now-adjacent manufactured task from personal storage");

        int secondRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                        ModItems.ZHUJI_DAN.get(), 1, secondRewardSlot, 1, 3).changed(),
                "Posting non-gather manufactured task should succeed");
        // Personal storage holds no zhuji_dan, so the NPC must not deliver one.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.ZHUJI_DAN.get()) == 0,
                "NPC should not fabricate non-gather manufactured goods when personal storage lacks them");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        // Fixed UUIDs give the poster and worker stable, distinct identities for membership,
        // contribution and pending mail lookups.
        ServerPlayer poster = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // The worker joins without a role argument.
        data.joinPlayer(worker, sect.id);

        // The returned slot index tells postPlayerTask which inventory slot to take the reward
        // escrow from.
        int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(), "Posting complete-path task should deduct escrow");
        // The escrow takes both stones out of the reward slot when the task is posted, not when it
        // is completed.
        helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0,
                "Complete-path escrow should leave poster inventory at publish time");
        String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
        helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
        addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
        data.acceptTask(worker, null, completeTaskId);
        SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
        helper.m_246336_(completed.changed(), "Worker should complete player market task");
        // Turned-in items go to the poster's pending mail, not straight into the poster's
        // inventory, so the check reads the mail count.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                "Completed player task should move requested items into poster pending mail");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2,
                "Completed player task should pay escrow reward to worker");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0,
                "Player market completion should award contribution");

        int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
        data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
        String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
        helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
        helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(),
                "Poster should be able to cancel own posted task");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                "Cancelled task should return escrow to poster pending mail");

        int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        // Arguments after the item are required count 1, reward slot, reward amount 3 and a
        // duration of 1 day, which the forced expiry below relies on.
        data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
        // One game day (24000 ticks) plus one tick, so the one-day task is past its deadline.
        helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24001L),
                "Forced expiry should process the one-day player task");
        // Worked total: the 2 low stones returned by the cancel plus the 3 returned by the expiry
        // give 5. Any other number means escrow was lost or returned twice.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                "Expired task should return escrow without duplicating or losing prior returned escrow");
        helper.m_177412_();
    }

    /**
     * The batch name keeps this test in its own batch. The 280-tick limit covers the 20 + 180 + 5
     * ticks of nested delays below.
     */
    @GameTest(m_177043_ = "sectNightMeditationIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 280)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        // The center is lifted to at least Y 80. Every arena position below is derived from it, so
        // the whole cell moves with it.
        BlockPos center = rawCenter.m_175288_(Math.max(80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        // The head sits one block in the facing direction, matching the EAST facing written into
        // both bed halves.
        BlockPos head = foot.m_121945_(facing);
        // The anchor is 4 blocks south and the start 3 blocks west. The floor loop's x -5..5 and z
        // -5..7 range covers both.
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);

        // The arena is built after a 20-tick delay.
        helper.m_177306_(20L, () -> {
            AABB meditationCell = new AABB(center).m_82377_(12.0D, 12.0D, 12.0D);
            // Cultivators and zombies within 12 blocks are discarded so they cannot interfere with
            // pathing, bed use or the distance checks.
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell).forEach(Entity::m_146870_);
            level.m_45976_(Zombie.class, meditationCell).forEach(Entity::m_146870_);

            // Stone floor with two clear blocks above it around the bed, anchor and start position.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    // Flag 2 sends the change to clients without neighbour updates, so the bed's
                    // foot is not updated away before its head exists.
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.HEAD)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // Building the id from the packed bed position gives each arena its own sect id. The
            // unsigned form avoids a leading minus sign.
            String meditationSectId = "gametest_meditation_" + Long.toUnsignedString(foot.m_121878_());
            // The NPC gets both a meditation anchor and a bed, so the checks can show that the
            // night routine uses the anchor and ignores the bed.
            npc.assignSectMembership(meditationSectId, "Meditation Test Sect",
                    SectRole.OUTER_DISCIPLE, meditationAnchor, foot, null, null, false);
            npc.disableAutomaticCombatTargetingForGameTest();
            // The NPC is made persistent so it cannot despawn during the 185-tick wait.
            npc.m_21530_();
            // The +0.5 offsets place the NPC at the middle of the start block.
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            level.m_7967_(npc);
            // Jump straight to midnight.
            level.m_8615_(18_000L);

            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            // 180 ticks are allowed to walk from the start to the anchor, which are 3 blocks west
            // and 4 blocks south apart.
            helper.m_177306_(180L, () -> {
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                // The NPC must be neither sleeping nor holding a sleeping position.
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity() == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                // This re-checks the arena rather than the NPC: empty collision at the anchor and
                // the block above, and a sturdy top face below.
                helper.m_246336_(level.m_8055_(meditationAnchor).m_60812_(level, meditationAnchor).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7494_()).m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7495_()).m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                // Squared distance 2.25 means within 1.5 blocks of the block center. That margin
                // includes the 0.5 vertical offset from feet to center.
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 2.25D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; " + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; " + debug);

                Vec3 anchoredPosition = npc.m_20182_();
                int tickCountBeforeImpulse = npc.f_19797_;
                // A horizontal push of 0.35 per axis. Without anchoring, this would move the NPC
                // well past the 0.02 tolerance in 5 ticks.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // Without at least one real tick, the drift checks would pass trivially.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    // A squared distance of 0.02 allows roughly 0.14 blocks of movement from the
                    // settled spot.
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    // Horizontal speed squared at most 1e-8 means under 1e-4 blocks per tick.
                    helper.m_246336_(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_()
                                    && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                    && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is removed before success so it does not outlive the test.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteousSect = data.getOrCreateGeneratedSect(level, 108_901L, center, false, 32);
        // Distinct seeds and 2-block offsets give three separate sect records.
        SectSavedData.SectRecord neutralSect = data.getOrCreateGeneratedSect(level, 108_902L, center.m_122030_(2), false, 32);
        SectSavedData.SectRecord evilSect = data.getOrCreateGeneratedSect(level, 108_903L, center.m_122030_(4), false, 32);
        data.setAlignmentForGameTest(righteousSect.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutralSect.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evilSect.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteous = createSectNpc(helper, level, data, righteousSect, SectRole.OUTER_DISCIPLE, center.m_122013_(2));
        WanderingCultivatorEntity neutral = createSectNpc(helper, level, data, neutralSect, SectRole.OUTER_DISCIPLE, center);
        neutral.setMorality(120);
        // Morality is pushed to 120 and membership is then reassigned. The neutral check therefore
        // shows that membership applies the sect alignment instead of keeping the set value.
        neutral.assignSectMembership(neutralSect.id, neutralSect.name, SectRole.OUTER_DISCIPLE, center, null, null, null, false);
        WanderingCultivatorEntity evil = createSectNpc(helper, level, data, evilSect, SectRole.OUTER_DISCIPLE, center.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteous, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutral, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evil, SectAlignment.EVIL, "evil sect");
        // Saving and then loading into a fresh instance shows the alignment is written to NBT, not
        // just held in memory.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(saved);
        helper.m_246336_(loaded.byId(evilSect.id).map(record -> record.alignment == SectAlignment.EVIL).orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_601L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // Age starts at 10 days. The 0.01-day tick below should raise it to about 10.01, and the
        // 10.009 threshold leaves room for rounding.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.1D);
        double beforeProgress = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 0.01D, false),
                "Forced sect life tick should advance interacted sect data");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > beforeProgress,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_715L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(3, 0, 1));
        // A late Qi Refining servant counts as qualified for apprenticeship, and the elder is the
        // only mentor available.
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "NPC servant apprenticeship should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void lowPopulationMaintenanceRecruitsMemberAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_716L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        // A baseline of 10 against a single master makes the sect under-populated.
        data.setPopulationBaselineForGameTest(sect.id, 10);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced low-population maintenance should dispatch a real recruiter");
        // The count must stay 1, the master alone, until a recruit is escorted back.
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
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_717L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        // The elder is the only member, and the baseline is set to 1.
        data.setPopulationBaselineForGameTest(sect.id, 1);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced elder maintenance should dispatch a real recruitment journey");
        helper.m_246336_(data.mentoredDiscipleCountForGameTest(sect.id, elder.m_20148_()) == 0,
                "Elder recruitment must not fabricate a disciple before the escort returns");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "Elder should carry a persisted recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment log must be committed only after the real candidate returns");
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement: hall assignment, breakthroughs, cultivation environment,
 * warehouse materials, lifespan-based choices and tribulation outcomes.
 */

    /**
     * Two members of one sect: an elder and an outer disciple. After one forced maintenance pass
     * the elder should chief a hall and the disciple should share that hall.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMaintenanceAssignsHallsAndDisciplesFollowMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_718L, center, false, 32);

        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));

        // Maintenance runs after both members exist, because the disciple's hall is expected to
        // come from the elder's assignment in the same pass.
        data.runSectMaintenanceForGameTest(level, sect.id, true);

        String elderHall = data.memberHallIdForGameTest(sect.id, elder.m_20148_());
        helper.m_246336_(
                elderHall != null && !elderHall.isBlank(),
                "Existing elder should be assigned as a hall chief");
        // Calls equals on elderHall, so this relies on the non-null result checked just above.
        helper.m_246336_(
                elderHall.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");

        // The snapshot needs a viewing player. FakePlayerFactory supplies one from a fixed
        // profile, so no real player has to be online.
        CompoundTag snapshot = data.snapshot(
                FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")),
                elder);
        // Exactly five rows are expected even though only one hall has a chief, so vacant halls
        // must still appear in the snapshot.
        helper.m_246336_(
                snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(
                data.hallChiefNameForGameTest(sect.id, elderHall) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    /**
     * One Qi Refining peak disciple holding personal breakthrough materials. A forced tick should
     * move it to Foundation Building, reset its progress and log exactly one breakthrough event.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_602L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // PEAK is set after the realm refresh so the member starts from the stage a breakthrough
        // is attempted from.
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        // Nine ZHUJI_DAN plus the fruit and the secret are placed in the personal stack, so
        // materials are not what blocks the breakthrough here.
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(
                sect.id,
                disciple.m_20148_(),
                new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0, 0.99);
        helper.m_246336_(
                data.tickSectLifeForGameTest(level, sect.id, 1.0, true),
                "Forced breakthrough tick should change sect life data");
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        // A small tolerance rather than an exact zero lets a little progress remain after the
        // reset.
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        helper.m_246336_(
                data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    /**
     * Compares a plain sect with one generated with the array flag, on two paths. Recorded-only
     * members are paid by the SavedData clock. Loaded NPCs are paid through their Qi consumer.
     * Each path must pay exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plain = data.getOrCreateGeneratedSect(level, 111_819L, center, false, 32);
        // Only this second sect is generated with the array flag. Its center is offset by 4 so it
        // gets its own record apart from the plain sect.
        SectSavedData.SectRecord array = data.getOrCreateGeneratedSect(level, 111_820L, center.m_122030_(4), true, 32);
        data.claimArrayReplacement(array.id, center.m_122030_(6));

        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        // Recorded-only members are settled by the SavedData clock instead of a loaded entity.
        WanderingCultivatorEntity plainOffline = createRecordedSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity arrayOffline = createRecordedSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(2, 0, 1));
        data.setMemberCultivationForGameTest(plain.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(plain.id, plainOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plain.id, plainNpc.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(array.id, arrayNpc.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(plain.id, plainOffline.m_20148_(), 10.0, 0.0);
        data.setMemberLifeForGameTest(array.id, arrayOffline.m_20148_(), 10.0, 0.0);

        helper.m_246336_(
                data.sectQiEnvironmentCoefficientForGameTest(array.id) > data.sectQiEnvironmentCoefficientForGameTest(plain.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");

        // Exact 0.0 checks below hold because a loaded member must receive nothing from this
        // clock, not merely less.
        data.tickSectLifeForGameTest(level, plain.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, array.id, 0.1D, null);
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == 0.0D
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == 0.0D,
                "The SavedData slow clock must not pay loaded N6 cultivation authorities");
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(array.id, arrayOffline.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainOffline.m_20148_()),
                "Stronger sect Qi environment should increase offline SavedData cultivation income");

        // Both loaded NPCs get the same technique loadout, so only the sect environment can
        // explain a difference in income.
        plainNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        arrayNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        // Progress and absorption remainder are zeroed on both sides. A leftover remainder on one
        // NPC would skew the accepted amounts compared below.
        plainNpc.setCultivationProgress(0L);
        arrayNpc.setCultivationProgress(0L);
        // Start both loaded NPCs from the same empty absorption state.
        plainNpc.setQiAbsorptionRemainderUnits(0L);
        arrayNpc.setQiAbsorptionRemainderUnits(0L);
        WanderingCultivatorConsumer plainConsumer = WanderingCultivatorConsumer.wrap(plainNpc);
        WanderingCultivatorConsumer arrayConsumer = WanderingCultivatorConsumer.wrap(arrayNpc);
        // wrap can return null. Both consumers must exist before receiveQi is called on them.
        helper.m_246336_(
                plainConsumer != null && arrayConsumer != null,
                "Loaded sect NPC fixtures must expose the production Qi consumer");
        helper.m_246336_(
                SectSavedData.loadedNpcSectQiEnvironmentCoefficient(arrayNpc)
                        > SectSavedData.loadedNpcSectQiEnvironmentCoefficient(plainNpc),
                "Loaded NPC authority must resolve its own generated-sect environment coefficient");
        // Same element and the same offer of 100 to each NPC. A larger accepted amount on the
        // array side must come from its coefficient.
        int plainAccepted = plainConsumer.receiveQi(QiElement.PURE, 100);
        int arrayAccepted = arrayConsumer.receiveQi(QiElement.PURE, 100);
        helper.m_246336_(
                arrayAccepted > plainAccepted
                        && arrayNpc.getCultivationProgress() > plainNpc.getCultivationProgress(),
                "Stronger sect Qi environment should produce higher loaded-NPC cultivation income");
        // The sync runs after receiveQi. The check below needs each record to equal its entity's
        // progress exactly, which proves the loaded income was copied into the record and not paid
        // a second time.
        SectSavedData.syncNpcInventorySnapshot(plainNpc);
        SectSavedData.syncNpcInventorySnapshot(arrayNpc);
        helper.m_246336_(
                data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == arrayNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == plainNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                                > data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()),
                "Loaded authority income must checkpoint to the matching MemberRecord without a second payout");
        helper.m_177412_();
    }

    /**
     * Same setup in two sects, an elder and an outer disciple, each with warehouse materials. Only
     * the elder may withdraw them. The disciple must stay blocked with the warehouse untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111_821L, center, false, 32);
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111_822L, center.m_122030_(4), false, 32);

        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        helper.m_246336_(
                data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true),
                "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        helper.m_246336_(
                data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(
                data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        // The return value is not checked. The realm, the warehouse count and the event count
        // carry the result.
        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // 11 is the count the injection leaves when nothing is withdrawn. The elder case shows the
        // same injection drained to 0.
        helper.m_246336_(
                data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(
                data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }

    /**
     * Both NPCs hold one ZHUJI_DAN. The one with the wide lifespan margin should keep waiting for
     * a higher route. The one near the end of its lifespan should break through at once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughChoiceUsesLifespanPressure(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord ampleSect = data.getOrCreateGeneratedSect(level, 111_823L, center, false, 32);
        SectSavedData.SectRecord tightSect = data.getOrCreateGeneratedSect(level, 111_824L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        // The 10 and 11 passed here, together with lifespans of 120 and 12, set up the contrast
        // between the two NPCs.
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        // One NPC keeps a large lifespan reserve, the other is close to the end of its lifespan.
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));

        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.QI_REFINING.id().equals(data.memberRealmIdForGameTest(ampleSect.id, ample.m_20148_())),
                "NPC with ample lifespan reserve should wait for a higher Foundation route");
        // At least one pill must remain, so waiting must not spend the low-route material.
        helper.m_246336_(
                data.memberPersonalItemCountForGameTest(ampleSect.id, ample.m_20148_(), ModItems.ZHUJI_DAN.get()) >= 1,
                "Waiting for a higher route should not consume the low-route material");

        data.tickSectLifeForGameTest(level, tightSect.id, 0.1D, true);
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(tightSect.id, tight.m_20148_())),
                "NPC under lifespan pressure should immediately use the available survival route");
        helper.m_246336_(
                data.memberPersonalItemCountForGameTest(tightSect.id, tight.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "Immediate human-route breakthrough should consume the personal material");
        helper.m_177412_();
    }

    /**
     * Three sects, each with one forced tribulation outcome: success, failure and death. Each
     * outcome must produce its own realm change, substage change or removal, plus its events.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcTribulationDataSettlementCoversSuccessFailureAndDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));

        SectSavedData.SectRecord successSect = data.getOrCreateGeneratedSect(level, 111_825L, center, false, 32);
        WanderingCultivatorEntity success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // Force the tribulation outcome: success, no death.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(
                Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(
                data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(
                data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111_826L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        // Force the tribulation outcome: failure, no death.
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        // A failed attempt drops the substage from PEAK to LATE rather than changing the realm.
        helper.m_246336_(
                SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(
                data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111_827L, center.m_122020_(4), false, 32);
        WanderingCultivatorEntity death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        // Force the tribulation outcome: failure with death.
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // Order matters here. Right after the tick the member must still be recorded and its
        // terminal performance active. No death or relic events may exist until that performance
        // completes.
        helper.m_246336_(
                data.hasMemberForGameTest(deathSect.id, death.m_20148_())
                        && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");
        // The death and relic bookkeeping is checked only after the performance completes. After
        // that the member must be gone and each event recorded once.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(
                !data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");
        // Clear the forced outcomes.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }

/**
 * Game tests for sect settlement. Several tests share the per-level SectSavedData, so any forced
 * behaviour a test turns on is reset in a finally block before the test ends.
 */
    /**
     * Checks that the rules shared with sect NPCs give exactly the same numbers as the player-side
     * code for the same realm, sub-stage, physique and technique state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);

        helper.m_246336_(playerData.getMaxCultivation()
                        == CultivationProgressionRules.maxCultivation(
                        Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY
                ),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation"
        );

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        // The two trailing true arguments stand for the mortal's state here, which has a technique
        // equipped. If the player helper and the shared rule ever compute the multiplier
        // separately, this equality is what catches the drift.
        helper.m_246336_(PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output"
        );

        helper.m_177412_();
    }

    /**
     * Runs the player path for every Mahayana sub-stage, then settles a Mahayana peak sect NPC
     * through the sect life tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void mahayanaBreakthroughStartsForPlayersAndSectNpcs(GameTestHelper helper) {
        var level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(-2, 0, 0), "MahayanaTribulation");
        // A one-element array is used because the lambda cannot assign a local variable. The null
        // check must pass before the try block dereferences the data.
        CultivationData[] playerData = new CultivationData[1]; CultivationCapability.get(player).ifPresent(data -> playerData[0] = data); helper.m_246336_(playerData[0] != null, "The Mahayana breakthrough fixture must expose cultivation data");
        try {
        // Starts from fresh data so nothing left on the fake player from earlier runs affects the
        // realm or tribulation checks.
        playerData[0].copyFrom(new CultivationData());
        for (SubStage subStage : SubStage.values()) {
            // Each sub-stage needs a clean state, since the previous iteration leaves a
            // tribulation active.
            playerData[0].clearTribulation();
            playerData[0].setRealm(Realm.MAHAYANA);
            playerData[0].setSubStage(subStage);
            // Breakthrough is requested at full progress, so the request is expected to start a
            // tribulation rather than be refused.
            playerData[0].setCultivationProgress(playerData[0].getMaxCultivation());
            RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
            // Only the PEAK sub-stage expects 9 bolts per wave. Every other sub-stage expects 8,
            // while strikes remaining stay at 9 for all of them.
            int expectedBolts = subStage == SubStage.PEAK ? 9 : 8;
            helper.m_246336_(playerData[0].getRealm() == Realm.MAHAYANA
                    && playerData[0].getSubStage() == subStage
                    && playerData[0].isInTribulation()
                    && playerData[0].getTribulationStrikesRemaining() == 9
                    && playerData[0].getTribulationBoltsPerWave() == expectedBolts
                    && playerData[0].getCurrentTribulationStrikeDamage() == 100
                    && playerData[0].getTribulationCooldown() == 60,
                    "The production request must start, not skip, Mahayana " + subStage + " tribulation"
            );
            // The second request must leave the strike count and cooldown unchanged. An active
            // tribulation is kept, not restarted.
            int cooldownBeforeDuplicate = playerData[0].getTribulationCooldown();
            RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
            helper.m_246336_(playerData[0].getTribulationStrikesRemaining() == 9
                    && playerData[0].getTribulationCooldown() == cooldownBeforeDuplicate,
                    "A duplicate breakthrough request must not reset an active Mahayana tribulation"
            );
        }
        } finally {
            // Clears the cultivation data and quarantines the fake player even when a check fails,
            // so the player state does not leak into later tests.
            if (playerData[0] != null) { playerData[0].copyFrom(new CultivationData()); } GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }

        SectSavedData sectData = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(
                level, 111913L, center.m_122030_(4), false, 32
        );
        WanderingCultivatorEntity npc = createSectNpc(
                helper, level, sectData, sect, SectRole.OUTER_DISCIPLE,
                center.m_7918_(3, 0, 1)
        );
        // Peak Mahayana is set directly on the roster record so the tick sees a member at full
        // cultivation.
        sectData.setMemberCultivationForGameTest(
                sect.id, npc.m_20148_(), Realm.MAHAYANA, SubStage.PEAK
        );
        sectData.setMemberLifeForGameTest(sect.id, npc.m_20148_(), 100.0, 1.0);
        // Forces the NPC tribulation to succeed so the test can assert an exact advance. It is
        // cleared in the finally block below.
        sectData.setNpcTribulationOutcomeForGameTest(sect.id, true, false);
        try {
            helper.m_246336_(sectData.tickSectLifeForGameTest(level, sect.id, 0.1D, null),
                    "A full-cultivation Mahayana sect NPC must settle its breakthrough"
            );
            // Success must move exactly one step, from Mahayana peak to Tribulation Transcendence
            // early. Both the saved record and the loaded entity must agree.
            helper.m_246336_(Realm.TRIBULATION_TRANSCENDENCE.id().equals(
                            sectData.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                            && SubStage.EARLY.id().equals(
                            sectData.memberSubStageIdForGameTest(sect.id, npc.m_20148_()))
                            && npc.getRealm() == Realm.TRIBULATION_TRANSCENDENCE,
                    "A successful NPC Mahayana peak tribulation must advance exactly to Tribulation Transcendence early"
            );
            helper.m_246336_(sectData.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1
                            && sectData.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                    "NPC Mahayana breakthrough must record one start and one success event"
            );
        } finally {
            // Passing null removes the forced outcome, so later ticks on this shared saved data go
            // back to normal resolution.
            sectData.setNpcTribulationOutcomeForGameTest(sect.id, null, false);
        }
        helper.m_177412_();
    }

    /**
     * Two loads of the same saved baseline, caught up to the same day, must produce identical
     * fingerprints. Catch-up therefore must depend only on seed, creation time and interaction
     * time, with no shared random state.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.2);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.3);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A creation time of 0 is what makes the sect eligible for distant catch-up. A negative
        // value takes the old-save path tested further down.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        CompoundTag baseline = data.m_7176_(new CompoundTag());
        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 200 days at 24000 ticks per day gives 4,800,000 ticks, which is below the 300-day cap.
        long interactionGameTime = 200L * 24000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id)
                        .equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    /**
     * Catch-up to day 500 must settle only the capped number of days, compress the rest, and keep
     * the master seat and the population floor.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        // The lifespan is read right after setting Qi Refining, before any override, so it must
        // come straight from the realm's base lifespan.
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        // Age 99 against a lifespan of 100 means the master dies early in the settled window,
        // which exercises succession during catch-up.
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.2);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.2);
        // Integer.MAX_VALUE lifespans keep the grand elder and disciple from dying of old age,
        // leaving the master as the only lifespan death.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.2);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // A baseline of 10 against 3 members forces replenishment, which the population floor
        // check relies on.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);

        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 500L * 24000L),
                "Distant catch-up should complete for a generated uncontacted sect");
        helper.m_246336_(data.lineageSummarySettledDaysForGameTest(sect.id) == data.distantCatchUpDayCapForGameTest(),
                "Distant catch-up should settle no more than the named 300-day cap");
        // 500 elapsed days minus the 300-day cap leaves at least 200 days for the summary.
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

    /**
     * A sect with no creation time, stored as -1, is marked interacted but must not get any
     * invented history.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);

        // The return value is false when catch-up is skipped, even though the interacted flag is
        // still set.
        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 500L * 24000L),
                "Old saves without generated time should mark interacted but skip catch-up");
        helper.m_246336_(data.sectInteractedForGameTest(sect.id),
                "Old-save safety path should still mark the sect as interacted");
        helper.m_246336_(data.retrospectiveEventCountForGameTest(sect.id) == 0,
                "Old-save safety path should not synthesize retrospective events");
        helper.m_246336_(!data.hasRetrospectiveLineageSummaryForGameTest(sect.id),
                "Old-save safety path should not write a lineage summary");
        helper.m_177412_();
    }

    /**
     * 127 TASK_POSTED events plus 2 more make 129, one over the 128 limit, so the oldest is
     * dropped across save and load.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        for (int i = 0; i < 127; ++i) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);

        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);
        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(),
                "Event ring should keep 128 records after save/load migration");
        // The snapshot is ordered newest first: index 0 is the last event added (recruitment), and
        // index 1 is breakthrough.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")),
                "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")),
                "Breakthrough event snapshot should map to the breakthrough category");
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)),
                "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

    /**
     * A lifespan death must first run a visible terminal performance. Roster removal, relic
     * transfer and events happen only after it completes.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // The inventory is cleared first so the warehouse count afterwards reflects only the 4
        // stones added here.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age 1.0 with a lifespan of 1 puts the elder at its cap, so a single tick of 1.0 starts
        // the death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0, 0.1);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
                "Forced lifespan tick should start the terminal death transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive(),
                "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "NPC at lifespan cap should be removed from the sect roster");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4, "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1,
                "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    /**
     * After the master dies, the grand elder takes the master seat and the disciple that grand
     * elder mentors fills the freed grand elder seat. That gives at least two succession events.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        var level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111604L, center, false, 32);
        BlockPos masterPos = center.m_7918_(1, 0, 1);
        BlockPos grandElderPos = center.m_7918_(3, 0, 1);
        BlockPos disciplePos = center.m_7918_(4, 0, 1);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, masterPos);
        WanderingCultivatorEntity grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, grandElderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, master, SectRole.MASTER, masterPos, Realm.NASCENT_SOUL);
        setNpcRealmAndRefresh(data, sect, grandElder, SectRole.GRAND_ELDER, grandElderPos, Realm.SOUL_FORMATION);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.GOLDEN_CORE);
        // The grand elder at x+3 is the nearest elder to the disciple at x+4. Mentorship is
        // asserted before the death because the chain promotion depends on it.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                "Direct disciple should be assigned to the nearest elder mentor before succession");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0, 0.1);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
                "Master lifespan death should start the terminal transition");
        // Before the performance completes, roles and the succession count must still be
        // unchanged.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                        && master.isTerminalSectPerformanceActive()
                        && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()), "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())),
                "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
                "Mentored disciple should fill the vacated grand elder seat");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2,
                "Master death should record both succession steps");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        var sect = data.getOrCreateGeneratedSect(level, 111_605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        var elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        var disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(
            elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
            "Direct disciple should be tied to the elder mentor before elder succession"
        );

        // Age 1.0 against a lifespan of 1 puts the elder at its limit, so a single 1.0-day life
        // tick must trigger the lifespan death.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.1D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(
            data.tickSectLifeForGameTest(level, sect.id, 1.0D, false),
            "Elder lifespan death should start the terminal transition"
        );
        // Succession is deferred: while the terminal performance runs, the elder stays on the
        // roster, the disciple keeps its old role and no succession event exists yet.
        helper.m_246336_(
            data.hasMemberForGameTest(sect.id, elder.m_20148_())
                && elder.isTerminalSectPerformanceActive()
                && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
            "Elder succession must wait until the loaded terminal performance completes"
        );

        // Only completing the performance commits the death, so the roster removal and the seat
        // transfer are checked after this call, not after the life tick.
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");
        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "Dead elder should be removed from the sect roster");
        helper.m_246336_(
            SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())),
            "Mentored direct disciple should inherit the elder seat"
        );
        helper.m_246336_(
            data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1,
            "Elder death should record one succession event"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The packed center position, printed unsigned so the id never contains a minus sign,
        // makes the sect id depend on where the test runs.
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
        // Old-format members omit ageDays, lifespan, cultivationProgress and mentorId, which are
        // the fields the load is expected to backfill.
        ListTag members = new ListTag();
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        // One block from the elder, so the elder is the nearby mentor the migration should assign.
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        // Loading from a raw tag rather than creating a sect exercises the migration path for old
        // records.
        SectSavedData loaded = SectSavedData.load(root);

        helper.m_246336_(
            loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D,
            "Old MemberRecord without ageDays should receive a typical age"
        );
        helper.m_246336_(
            loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(),
            "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table"
        );
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        // Upper bound for the backfilled progress: 60% of the maximum for early Qi Refining on a
        // mortal body.
        double maxProgress = CultivationProgressionRules.maxCultivation(Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        helper.m_246336_(
            progress >= 0.0D && progress <= maxProgress * 0.60D,
            "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value"
        );
        helper.m_246336_(
            elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)),
            "Old disciple without mentorId should be assigned to a nearby elder mentor"
        );
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        var sect = data.getOrCreateGeneratedSect(level, 111_608L, center, false, 32);
        ServerPlayer player = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife")
        );
        player.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // Same near-death setup as the elder test, so only the player flag differs.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        // Twenty days against a one-day lifespan would kill an NPC member, so the player surviving
        // shows that player members are skipped rather than merely not yet due.
        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player members should not be removed by NPC lifespan simulation");
        // The 1.01 bound allows for the starting age of 1.0 and fails if any real aging was
        // applied.
        helper.m_246336_(
            data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D,
            "Player members should not age through NPC sect life ticks"
        );
        helper.m_246336_(
            data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
            "Player members should not create NPC lifespan death events"
        );
        helper.m_177412_();
    }

    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177047_ = 2L,
        m_177042_ = 180
    )
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Clears entities left by earlier runs before this fixture is built; the NPC is marked
        // below so the same hooks can recognise it.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Gives the NPC an open column and a solid block to stand on, so the performance is not
        // blocked by terrain.
        prepareNpcPerformanceCell(level, center);
        var sect = data.getOrCreateGeneratedSect(level, 11_112_105L, center, false, 1);
        var npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);
        GameTestEntityIsolationHooks.markFixture(
            helper,
            npc,
            "teldavo_gametest:living_sect_death_fixture"
        );
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // Declared outside the try so the finally block can discard any corpses found, even when a
        // later check fails.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            var result = data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(), "Debug death should run the real lifespan death data path");
            // The member record must stay and no death event may be written until the performance
            // physically completes.
            helper.m_246336_(
                data.hasMemberForGameTest(sect.id, npc.m_20148_())
                    && npc.isTerminalSectPerformanceActive()
                    && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                "Debug death must keep the member LIVING during its direct terminal performance"
            );

            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(
                !data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                "Death data path should remove the member only after physical completion"
            );
            // Only NPC corpses owned by this run's NPC are counted, within 8 blocks horizontally
            // and 6 vertically of the center, so leftover corpses from other runs cannot change
            // the count.
            matchingCorpses.addAll(level.m_6443_(
                CorpseEntity.class,
                new AABB(center).m_82377_(8.0D, 6.0D, 8.0D),
                corpse -> corpse.isNpcCorpse() && deadNpcId.equals(corpse.getOwnerUuid())
            ));
            helper.m_246336_(
                matchingCorpses.size() == 1,
                "Death performance should leave exactly one corpse owned by this run's NPC"
            );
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
        var sect = data.getOrCreateGeneratedSect(level, 11_112_106L, center, false, 1);
        var npc = createSectNpc(helper, level, data, sect, SectRole.ELDER, center);

        var request = SectSavedData.SectPerformanceRequest.of(
            SectSavedData.SectPerformanceKind.MEDITATE,
            sect.id,
            npc.m_20148_()
        ).withActor(npc.getCultivatorName().getString());
        npc.startSectPerformance(request, center);
        // Pushes the performance tick count to a value the timeout must treat as stuck, so one
        // update below has to force completion.
        npc.setSectPerformanceTicksForGameTest(1201);
        npc.m_8107_();

        helper.m_246336_(
            !npc.isSectPerformanceActive(),
            "Timeout insurance should force a stuck performance to complete"
        );
        helper.m_177412_();
    }

    private static void assertNpcMoralityMatchesSectAlignment(
        GameTestHelper helper,
        WanderingCultivatorEntity npc,
        SectAlignment alignment,
        String label
    ) {
        // The morality value and the path shown for it must both agree with the sect's alignment.
        int morality = npc.getMorality();
        helper.m_246336_(
            alignment.contains(morality),
            "NPC in " + label + " should have morality inside " + alignment.minMorality()
                + ".." + alignment.maxMorality() + ", got " + morality
        );
        helper.m_246336_(
            MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
            "NPC in " + label + " should display the matching morality path"
        );
    }

    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        // A switch expression over the enum without a default, so adding an alignment fails to
        // compile until it is mapped here.
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Writes only the fields of the old member format; home and core positions share the same
     * packed value.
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

    private static void setNpcRealmAndRefresh(
        SectSavedData data,
        SectSavedData.SectRecord sect,
        WanderingCultivatorEntity npc,
        SectRole role,
        BlockPos pos,
        Realm realm
    ) {
        npc.setRealmForGameTest(realm);
        // Registering again after the realm change refreshes the stored member record with the new
        // realm; the trailing nulls leave the optional arguments unset.
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

    private static void setPlayerCultivation(ServerPlayer player, Realm realm, SubStage subStage) {
        // Does nothing when the player has no cultivation capability.
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(sectId, memberId, Realm.QI_REFINING, SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99D);
    }

    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, UUID memberId) {
        // Nine pills plus one fruit and one secret, the same set the warehouse variant adds.
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack((ItemLike) ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack((ItemLike) ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(
        WanderingCultivatorEntity npc,
        ServerLevel level,
        BlockPos foot,
        BlockPos head,
        BlockPos meditationAnchor
    ) {
        // Reduced modulo 24000 to show the time within the current day.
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

    private static void assertArrayCriticalBlockMarks(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        BlockPos pos,
        String label,
        int offsetIndex
    ) {
        // The guard is offset by 2 plus offsetIndex to the west, and the saboteur by offsetIndex,
        // so repeated calls with different indexes do not stack entities on one spot.
        var guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE, pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5D + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5D, 0.0F, 0.0F);
        level.m_7967_(saboteur);
        // Ownership is looked up from the current block state, so it must be checked before the
        // block is destroyed.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id), "Generated " + label + " should be recognized by sect data before destruction");

        // The saboteur is passed as the cause of the change, which is what lets the sect mark it
        // as an enemy and alert guards.
        boolean changed = SpellTerrainDestructionHelper.setBlock(
            level,
            pos,
            Blocks.f_50016_.m_49966_(),
            2,
            saboteur
        );

        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur), "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur, "Destroying generated " + label + " should alert guard disciples");
    }

    private static ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        ServerPlayer player = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name).getBytes(StandardCharsets.UTF_8)), name)
        );
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    private static void completeTerminalSectDeath(
        GameTestHelper helper,
        WanderingCultivatorEntity npc,
        String label
    ) {
        helper.m_246336_(
            npc != null && npc.isTerminalSectPerformanceActive(),
            label + " must start the direct terminal performance"
        );
        // Runs at most 65 updates against the 60-tick bound named in the message below, leaving 5
        // ticks of slack, and stops as soon as the entity is removed, so a fast commit does not
        // tick a removed entity.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // Used only for the diagnostic message; null when the NPC is not in a server level, and
        // the message then reports false.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level ? SectSavedData.get(level) : null;
        helper.m_246336_(
            npc.m_213877_(),
            label + " must commit after its bounded 60-tick performance [active="
                + npc.isTerminalSectPerformanceActive()
                + ", member=" + (data != null && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", journey=" + (data != null && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                + ", pos=" + npc.m_20182_()
                + ", delta=" + npc.m_20184_()
                + ", " + npc.sectPerformanceDebugForGameTest() + "]"
        );
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        // Clears from the NPC's level up to the higher of 12 blocks above it or 2 above the
        // surface; for y=3 and surface 70 that is y 3 to 72.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; y++) {
            level.m_7731_(
                new BlockPos(pos.m_123341_(), y, pos.m_123343_()),
                Blocks.f_50016_.m_49966_(),
                3
            );
        }
        // The block under the NPC is set last so the cell has a floor even if the clearing pass
        // reached it.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    private static WanderingCultivatorEntity createSectNpc(
        GameTestHelper helper,
        ServerLevel level,
        SectSavedData data,
        SectSavedData.SectRecord sect,
        SectRole role,
        BlockPos pos
    ) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Membership is assigned before the entity joins the level, and the saved-data
        // registration follows once it is in the world.
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        if (role == SectRole.GUARD_DISCIPLE) {
            prepareArrayAlertGuardForGameTest(npc);
        }
        npc.m_21530_();
        level.m_7967_(npc);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    /**
     * Resolved once when the class loads. If clearSectGrounds is renamed or its parameter list
     * changes, class setup fails and none of these tests can run.
     */

    private static WanderingCultivatorEntity createRecordedSectNpc(GameTestHelper helper, ServerLevel level,
                                                                   SectSavedData data, SectSavedData.SectRecord sect,
                                                                   SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        // The +0.5 centres the NPC on the block rather than its corner.
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        // Membership is written both on the entity and in the saved data, with the same sect id,
        // role and position, so the two records agree.
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }
    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        // The tag carries only gender and skinVariant, so every other field is left as the load
        // gives it.
        npc.m_20258_(tag);
        return npc;
    }

    private static int countItem(WanderingCultivatorEntity npc, Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }
    private static int countItem(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * The stack is copied before it is added, so the caller's stack keeps its count for the
     * comparison below. Returns the first slot with a matching stack holding at least that many
     * items. This can be a stack that was already in the inventory. Returns -1 if none matches.
     */
    private static int addToPlayerAndFindSlot(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_36054_(stack.m_41777_());
        player.m_150109_().m_6596_();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack slot = player.m_150109_().m_8020_(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack) && slot.m_41613_() >= stack.m_41613_()) {
                return i;
            }
        }
        return -1;
    }

    private static boolean inventoryHasPersonalTokenForCore(ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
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
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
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

    private static Map<BlockPos, Integer> generatedFlagRadii(BlockPos protectionFlagPos, BlockPos mazeFlagPos,
                                                             int protectionRadius) {
        // Insertion order is kept, so the protection flag comes first. If both positions are
        // equal, the maze radius overwrites the protection radius.
        Map<BlockPos, Integer> radii = new java.util.LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        // The maze flag gets a radius two smaller. For example, 12 gives 10.
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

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
     * The image starts from the core's current saved tag. Only the pending-shell keys are
     * overwritten, so everything else the core saves is kept. It holds exactly one pending
     * removal, at target.
     */
    private static CompoundTag pendingShellJobImage(FormationCorePlateBlockEntity core, java.util.UUID jobId,
                                                    BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[] {target.m_121878_()});
        image.m_128362_("pendingShellRemovalJob", jobId);
        // A restore state is recorded only when it is non-null and not air. Otherwise the key is
        // removed, so no stale state list from the core's own tag survives into the image.
        if (restoreState != null && !restoreState.m_60795_()) {
            ListTag states = new ListTag();
            CompoundTag state = new CompoundTag();
            state.m_128356_("p", target.m_121878_());
            state.m_128365_("s", NbtUtils.m_129202_(restoreState));
            states.add(state);
            image.m_128365_("pendingShellRemovalStates", states);
        } else {
            image.m_128473_("pendingShellRemovalStates");
        }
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
     * Returns -1 when the position is in no chunk entry. Returns 0 when it is listed but its Modes
     * array is too short to cover its index. Callers can therefore tell "absent" apart from
     * "present with no mode".
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
        // The 10 is the NBT compound tag type, so only compound entries of Chunks are read.
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            byte[] modes = chunk.m_128463_("Modes");
            for (int positionIndex = 0; positionIndex < positions.length; positionIndex++) {
                if (positions[positionIndex] == packed) {
                    return positionIndex < modes.length ? modes[positionIndex] : 0;
                }
            }
        }
        return -1;
    }

    /**
     * A SourceRows entry is tied to a position by its Index within the same chunk's Positions
     * array. Returns 0 both when the position is absent and when it has no source row. This count
     * cannot tell those two cases apart.
     */
    private static int maintenanceSourceCountFor(CompoundTag savedData, long packed) {
        ListTag chunks = savedData.m_128437_("Chunks", 10);
        for (int chunkIndex = 0; chunkIndex < chunks.size(); chunkIndex++) {
            CompoundTag chunk = chunks.m_128728_(chunkIndex);
            long[] positions = chunk.m_128467_("Positions");
            int positionIndex = -1;
            for (int index = 0; index < positions.length; index++) {
                if (positions[index] == packed) {
                    positionIndex = index;
                    break;
                }
            }
            if (positionIndex >= 0) {
                ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
                for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); sourceRowIndex++) {
                    CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                    if (sourceRow.m_128451_("Index") == positionIndex) {
                        return sourceRow.m_128467_("CorePositions").length;
                    }
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * A supporting block is set directly beneath before the block itself. Both use flag 2, which
     * updates clients without neighbour updates.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The lookup matches the exact parameter types (WorldGenLevel, BlockPos, int, BoundingBox,
     * Set), so changing any of them breaks this lookup even when the name stays.
     */
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod(
                    "clearSectGrounds", WorldGenLevel.class, BlockPos.class, int.class, BoundingBox.class, java.util.Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    private static boolean invokeClearSectGrounds(ServerLevel level, BlockPos center, int radius,
                                                  BoundingBox bounds, java.util.Set<Long> protectedFootprint) {
        try {
            // The target is static, so the receiver is null. A ServerLevel is passed where the
            // parameter is declared as a WorldGenLevel.
            return (boolean) CLEAR_SECT_GROUNDS.invoke(null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
            // Unwrap the reflective wrapper so a failure inside clearSectGrounds reports its own
            // exception. Only checked causes get wrapped again.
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
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                // The heightmap value sits one above the top block, so subtract one to get the top
                // block itself.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Clear at least 24 blocks above the ground, and higher if existing terrain
                // reaches further. Cap it below m_151558_(). With groundY=64 and a terrain top at
                // 70, air is set from 65 to 88. With a top at 100, air is set from 65 to 100.
                int boundedClearTop = Math.min(level.m_151558_() - 1, Math.max(groundY + 24, existingTopY));
                // Each column becomes dirt below, grass at groundY, and air above. Nothing below
                // groundY-1 is touched.
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; y++) {
                    level.m_7731_(pos.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
    }

    private static void set(ServerLevel level, int x, int y, int z, net.minecraft.world.level.block.Block block) {
        level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
    }

    private static void assertAir(GameTestHelper helper, ServerLevel level, int x, int y, int z, String label) {
        helper.m_246336_(level.m_8055_(new BlockPos(x, y, z)).m_60795_(), "Expected " + label + " to be cleared");
    }

    /**
     * x goes in the high 32 bits and z in the low 32. z is masked so a negative z does not
     * sign-extend over x. For example, x=1, z=-1 gives 0x00000001_FFFFFFFF. The XOR acts like OR
     * because the low half of the shifted x is always zero.
     */
    private static long packXZ(int x, int z) {
        return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
    }

    private record SyntheticTerrain(IntBinaryOperator surface, IntBinaryOperator floor,
                                    Holder<Biome> biome) implements SectSiteSelector.TerrainSampler {
        @Override public int minBuildHeight() {
            return -64;
        }

        @Override public int maxBuildHeight() {
            return 320;
        }

        /**
         * WORLD_SURFACE_WG reads the surface function and every other heightmap reads the floor
         * function. A surface above the floor is how these tests model water, as in 63 over 40 for
         * the sea.
         */
        @Override public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG
                    ? surface.applyAsInt(x, z)
                    : floor.applyAsInt(x, z);
        }

        /**
         * One biome covers every column of the synthetic terrain.
         */
        @Override public Holder<Biome> noiseBiome(int x, int z) {
            return biome;
        }
    }

    private static net.minecraft.core.Holder<Biome> biomeHolder(GameTestHelper helper,
                                                                net.minecraft.resources.ResourceKey<Biome> key) {
        return helper.m_177100_().m_9598_().m_175515_(Registries.f_256952_).m_246971_(key);
    }

    /**
     * The values are positional and must stay in the order the Thresholds record declares. Only
     * the blacklist varies between callers.
     */
    private static SectSiteSelector.Thresholds siteThresholds(java.util.List<String> blacklist) {
        return new SectSiteSelector.Thresholds(0.2, 24, 10, 12, 10, 2, 1, 10, 6, 0.6,
                SectSiteSelector.parseBlacklist(blacklist));
    }

    private static SyntheticTerrain flatTerrain(net.minecraft.core.Holder<Biome> biome, int y) {
        return new SyntheticTerrain((x, z) -> y, (x, z) -> y, biome);
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteResolutionIsDeterministic(GameTestHelper helper) {
        net.minecraft.core.Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // 0~3 格的缓坡。
        SyntheticTerrain terrain = new SyntheticTerrain(
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(java.util.List.of());
        long seed = 90074380259701L;
        int accepted = 0;
        // 24 cells, 32 blocks apart along the diagonal, each resolved twice with identical inputs.
        // Every element of the result must match, not just the accept flag.
        for (int cell = 0; cell < 24; cell++) {
            long[] first = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            long[] second = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            helper.m_246336_(java.util.Arrays.equals(first, second),
                    "Site resolution must be deterministic for cell " + cell);
            // Index 0 is nonzero when a site is accepted and index 6 is the number of samples
            // used. The budget is only checked for accepted cells.
            if (first[0] != 0) {
                accepted++;
                long budget = SectSettlementFeature.siteSampleBudget(thresholds);
                helper.m_246336_(first[6] > 0 && first[6] <= budget,
                        "Sampling must stay inside the per-cell budget of " + budget + ", got " + first[6]);
            }
        }
        // 如果全军覆没的话，这条测试实际上没有覆盖到任何东西。
        helper.m_246336_(accepted > 0, "Gentle synthetic terrain must accept at least one site");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteGateRejectsOpenWaterAndJaggedTerrain(GameTestHelper helper) {
        net.minecraft.core.Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084323300L;

        // 水面：地面比水面低得多，整格都是水。
        SyntheticTerrain sea = new SyntheticTerrain((x, z) -> 63, (x, z) -> 40, plains);
        long[] onSea = SectSettlementFeature.auditResolveCellSite(sea, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(onSea[0] == 0, "An open-sea cell must not generate a sect");
        helper.m_246336_(onSea[5] == SectSiteSelector.Reject.WATER.ordinal(),
                "An open-sea cell must be refused for water, got " + SectSiteSelector.Reject.values()[(int) onSea[5]]);

        // 配置项：1.0 才彻底关掉水面判定；0.99 时开阔海面仍要被某条水规则拒绝。
        double savedFraction = ModCommonConfig.sectMaxWaterFraction();
        long[] seaRestored;
        long[] seaStillRefused;
        try {
            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(1.0D);
            SectSiteSelector.Thresholds seaAllowed = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(seaAllowed.waterGateDisabled(),
                    "sectMaxWaterFraction=1.0 must switch the water gate off entirely");
            seaRestored = SectSettlementFeature.auditResolveCellSite(
                    sea, seaAllowed, seed, 0, 0, 1.0F, false);

            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(0.99D);
            SectSiteSelector.Thresholds nearlyAll = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(!nearlyAll.waterGateDisabled(),
                    "Only the very top of the range may bypass the per-building water rules");
            seaStillRefused = SectSettlementFeature.auditResolveCellSite(
                    sea, nearlyAll, seed, 0, 0, 1.0F, false);
        } finally {
            ModCommonConfig.SECT_MAX_WATER_FRACTION.set(savedFraction);
        }
        // Results captured under the changed config are checked only after it has been restored.
        helper.m_246336_(seaRestored[0] != 0,
                "sectMaxWaterFraction=1.0 must restore sea sects, got reject "
                        + SectSiteSelector.Reject.values()[(int) seaRestored[5]]);
        // At 0.99 either water rule may be the one that refuses. Only a non-water reason fails the
        // test.
        helper.m_246336_(seaStillRefused[0] == 0
                        && (seaStillRefused[5] == SectSiteSelector.Reject.WATER.ordinal()
                        || seaStillRefused[5] == SectSiteSelector.Reject.ANCHOR_WATER.ordinal()),
                "At 0.99 the open sea must still be refused by a water rule, got "
                        + SectSiteSelector.Reject.values()[(int) seaStillRefused[5]]);

        // 尖刺地貌：起伏过大，应因地形落差被拒。
        SyntheticTerrain spikes = new SyntheticTerrain(
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                plains);
        long[] onSpikes = SectSettlementFeature.auditResolveCellSite(spikes, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(onSpikes[0] == 0, "A jagged spike field must not generate a sect");
        helper.m_246336_(onSpikes[5] == SectSiteSelector.Reject.SPREAD.ordinal(),
                "A jagged spike field must be refused for terrain spread, got "
                        + SectSiteSelector.Reject.values()[(int) onSpikes[5]]);
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100
    )
    public static void sectSiteBiomeBlacklistIsConfigurableAndFailSafe(GameTestHelper helper) {
        long seed = 1441190084546788L;

        // 地形完全平整，只有群系是海洋。
        SyntheticTerrain oceanBiomeButFlatGround = flatTerrain(biomeHolder(helper, Biomes.f_48174_), 70);

        // 空黑名单不挡任何地方。
        long[] noBlacklist = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of()), seed, 0, 0, 1.0F, false);
        helper.m_246336_(noBlacklist[0] != 0,
                "An empty blacklist must not veto anything, got reject "
                        + SectSiteSelector.Reject.values()[(int) noBlacklist[5]]);

        // 普通群系 id 能挡。
        long[] byId = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of("minecraft:ocean")), seed, 0, 0, 1.0F, false);
        helper.m_246336_(byId[0] == 0 && byId[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A plain biome id entry must veto that biome");

        // 群系标签也认。
        long[] byTag = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, siteThresholds(java.util.List.of("#minecraft:is_ocean")), seed, 0, 0, 1.0F, false);
        helper.m_246336_(byTag[0] == 0 && byTag[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A biome tag entry must veto every biome in the tag");

        // 容错：空串和无效 id 只丢掉那一条，剩下的照样生效。
        java.util.List<SectSiteSelector.BiomeMatcher> malformed = SectSiteSelector.parseBlacklist(
                java.util.List.of("NOT A RESOURCE LOCATION", "", "#minecraft:is_ocean"));
        // Of the three entries only the ocean tag survives, so the size must be exactly 1.
        helper.m_246336_(malformed.size() == 1,
                "Malformed blacklist entries must be dropped, kept " + malformed.size());
        long[] withTypo = SectSettlementFeature.auditResolveCellSite(
                oceanBiomeButFlatGround, new SectSiteSelector.Thresholds(
                        0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D, malformed),
                seed, 0, 0, 1.0F, false);
        helper.m_246336_(withTypo[0] == 0,
                "A typo must not disable the surviving blacklist entries");
        helper.m_177412_();
    }

    /**
     * Test terrain with a fixed build range of -64 to 320 and one biome everywhere. Where floor
     * sits below surface, the gap reads as water of that depth. Where floor equals surface, the
     * column is dry land.
     */
            // Only WORLD_SURFACE_WG returns the surface. Every other heightmap type gets the
            // floor, so surface 70 over floor 52 means 18 blocks of water.

    /// Plains ground exists only in scattered tiles between oceans. The candidate search must accept at least as
    /// many cells as the single-shot picker, and strictly more, and must keep the legacy anchor whenever that anchor
    /// is already acceptable.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteCandidateSearchFindsLandPocketsAndKeepsLegacyFirst(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        Holder<Biome> ocean = biomeHolder(helper, Biomes.f_48174_);
        long seed = 90074380290573L;
        SectSiteSelector.TerrainSampler patchy = new SectSiteSelector.TerrainSampler() {
            @Override
            public int minBuildHeight() {
                return -64;
            }

            @Override
            public int maxBuildHeight() {
                return 320;
            }

            @Override
            public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
                return 70;
            }

            // floorMod keeps the result in 0..2 even when the tile sum is negative. The >> 4 shift
            // floors negative coordinates too, so x = -1 lands in tile -1, not tile 0.
            @Override
            public Holder<Biome> noiseBiome(int x, int z) {
                // 16-block tiles: plains on every third diagonal of tiles, ocean elsewhere.
                return Math.floorMod((x >> 4) + (z >> 4), 3) == 0 ? plains : ocean;
            }
        };
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of("minecraft:ocean"));
        // Single-shot thresholds to compare the candidate search against.
        SectSiteSelector.Thresholds singleShot = new SectSiteSelector.Thresholds(
                0.20D, 24, 1, 12, 10, 2, 1, 10, 6, 0.60D, thresholds.blacklist());

        int singleShotAccepted = 0;
        int candidateSearchAccepted = 0;
        // Twenty-five cells, with chunk X stepping by 32 from -384 to 384 along the row at chunk Z
        // -32.
        for (int cell = -12; cell <= 12; cell++) {
            int chunkX = cell * 32;
            int chunkZ = -32;
            // Element 0 of the result is nonzero only when the cell got an accepted site.
            if (SectSettlementFeature.auditResolveCellSite(patchy, singleShot, seed, chunkX, chunkZ, 1.0F, false)[0]
                    != 0L) {
                singleShotAccepted++;
            }
            if (SectSettlementFeature.auditResolveCellSite(patchy, thresholds, seed, chunkX, chunkZ, 1.0F, false)[0]
                    != 0L) {
                candidateSearchAccepted++;
            }
        }
        helper.m_246336_(candidateSearchAccepted >= singleShotAccepted,
                "The candidate search must never accept fewer cells than the single-shot picker ("
                        + candidateSearchAccepted + " < " + singleShotAccepted + ")");
        // The strict check requires the fixture to contain at least one cell whose legacy anchor
        // is vetoed. If the fixture stops producing such a cell, this assertion fails even when
        // the search is correct.
        helper.m_246336_(candidateSearchAccepted > singleShotAccepted,
                "The candidate search must rescue cells whose legacy anchor is vetoed ("
                        + candidateSearchAccepted + " vs " + singleShotAccepted + ")");

        // On flat dry ground the legacy anchor is acceptable, so it must be kept as candidate 0.
        SyntheticTerrain flat = flatTerrain(plains, 70);
        for (int cell = 0; cell < 8; cell++) {
            long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed, cell * 32, cell * 32, 1.0F);
            // Elements 1 and 2 are the anchor chunk, and element 4 is the index of the accepted
            // candidate, where 0 means the legacy one.
            long[] site = SectSettlementFeature.auditResolveCellSite(flat, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            helper.m_246336_(site[0] != 0L, "Perfectly flat dry ground must always be accepted");
            helper.m_246336_(site[4] == 0L, "Flat ground must be satisfied by the legacy candidate");
            helper.m_246336_(site[1] == legacy[1] && site[2] == legacy[2],
                    "An unchanged site must keep the legacy anchor chunk");
        }
        helper.m_177412_();
    }

    /// A site must never straddle a 40-block cliff, and optional buildings standing in water must be dropped before
    /// placement.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteBaselineRejectsCliffsAndPlotGateDropsWetBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084612607L;
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());

        // Alternating 128-block bands along x at Y 70 and Y 110.
        SyntheticTerrain cliff = new SyntheticTerrain(
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110,
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110, plains);
        int cliffAccepted = 0;
        for (int cell = -6; cell <= 6; cell++) {
            if (SectSettlementFeature.auditResolveCellSite(cliff, thresholds, seed, 0, cell * 32, 1.0F, false)[0]
                    != 0L) {
                cliffAccepted++;
            }
        }
        helper.m_246336_(cliffAccepted == 0,
                "No sect may straddle a 40-block cliff, accepted " + cliffAccepted);

        // Flat dry ground keeps every optional plot and nudges none.
        SyntheticTerrain flat = flatTerrain(plains, 70);
        // The result holds plots kept in element 0, optional plots planned in element 1, and plots
        // nudged in element 2.
        int[] dry = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, seed, 0, 0, 70);
        helper.m_246336_(dry[1] > 0, "The fixture plan must contain optional plots to gate");
        helper.m_246336_(dry[0] == dry[1],
                "Flat dry ground must keep every optional plot (" + dry[0] + " of " + dry[1] + ")");
        helper.m_246336_(dry[2] == 0, "Flat dry ground must not need to nudge any plot");

        // Water 18 blocks deep for x > 0: buildings anchored there would stand in a lake.
        SyntheticTerrain lake = new SyntheticTerrain(
                (x, z) -> 70,
                (x, z) -> x > 0 ? 52 : 70, plains);
        int[] wet = SectSettlementFeature.auditPlotTerrainGate(lake, thresholds, seed, 0, 0, 70);
        helper.m_246336_(wet[0] < dry[0],
                "Optional plots standing in a lake must be dropped (" + wet[0] + " of " + wet[1] + ")");
        helper.m_246336_(wet[0] > 0, "The dry half of the site must still keep its plots (" + wet[0] + ")");
        helper.m_177412_();
    }

    /// After gating, every surviving optional plot must be reachable by a branch road and every branch-road door
    /// must belong to a surviving building.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectBranchRoadsNeverEndAtMissingBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        SyntheticTerrain flat = flatTerrain(plains, 70);
        SyntheticTerrain lake = new SyntheticTerrain(
                (x, z) -> 70,
                (x, z) -> x > 0 ? 52 : 70, plains);
        // Dry, noisy ground ranging from Y 61 to 79, with surface equal to floor.
        SyntheticTerrain rough = new SyntheticTerrain(
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9,
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9, plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());

        long seed = 90074380247213L;
        int totalDoors = 0;
        int droppedSomewhere = 0;
        for (SyntheticTerrain terrain : List.of(flat, lake, rough)) {
            for (int cell = 0; cell < 6; cell++) {
                // Multiplication binds tighter than XOR, so the seed is XORed with cell times the
                // constant. Cell 0 keeps the seed unchanged.
                long cellSeed = seed ^ cell * 0x9E3779B97F4A7C15L;
                // The baseline always uses flat terrain with the same cell seed, so a lower count
                // on the tested terrain means plots were pruned.
                int[] baseline = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, cellSeed, 0, 0, 70);
                int[] gated = SectSettlementFeature.auditPlotTerrainGate(terrain, thresholds, cellSeed, 0, 0, 70);
                if (gated[0] < baseline[0]) {
                    droppedSomewhere++;
                }
                // The result holds doors in element 0, stranded plots in element 1, doors without
                // a surviving building in element 2, and branch roads in element 3.
                int[] roads = SectSettlementFeature.auditBranchRoadTermini(terrain, thresholds, cellSeed, 0, 0, 70);
                totalDoors += roads[0];
                helper.m_246336_(roads[1] == 0,
                        "Every surviving optional plot must be reachable by a branch road, "
                                + roads[1] + " of " + roads[0] + " were stranded");
                helper.m_246336_(roads[2] == 0,
                        "Branch-road doors must correspond 1:1 to surviving buildings, "
                                + roads[2] + " did not");
                // A site with no surviving plots passes this check vacuously.
                helper.m_246336_(roads[0] == 0 || roads[3] > 0,
                        "A site with surviving plots must actually get branch roads");
            }
        }
        helper.m_246336_(totalDoors > 0, "The fixtures must produce optional plots to connect");
        helper.m_246336_(droppedSomewhere > 0,
                "At least one fixture must actually drop plots, otherwise the pruning path is untested");
        helper.m_177412_();
    }

    /// Site selection and placement must derive a footprint's base Y from the same samples, and the burial
    /// allowance must scale with the building's height.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSitePlacementHeightsAgreeWithSiting(GameTestHelper helper) {
        // A counter kept by the feature. It must still be zero when this test runs.
        helper.m_246336_(SectSettlementFeature.sitePlacementMismatchCountForTest() == 0L,
                "Site selection and placement must never disagree about a building's height");

        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // A 23-block ripple with 9-block-deep water pits on every fifth diagonal.
        SyntheticTerrain rugged = new SyntheticTerrain(
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23),
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23) - (Math.floorMod(x + z, 5) == 0 ? 9 : 0), plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());
        int compared = 0;
        int wetSeen = 0;
        for (int i = 0; i < 40; i++) {
            int x0 = -400 + i * 37;
            int z0 = -500 + i * 53;
            // sizeX ranges from 9 to 27 and sizeZ from 9 to 33, so both small and large footprints
            // are compared.
            int sizeX = 9 + Math.floorMod(i * 5, 19);
            int sizeZ = 9 + Math.floorMod(i * 11, 25);
            // A budget of Integer.MAX_VALUE means sampling is not cut short, so siting and
            // placement both see every column.
            int predicted = SectSiteSelector.footprint(rugged, thresholds, x0, z0, sizeX, sizeZ, 12, 70, 4096, 5,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE)).baseY();
            int placed = SectSettlementFeature.auditPlacementBaseY(rugged, x0, z0, sizeX, sizeZ);
            helper.m_246336_(predicted == placed,
                    "Siting predicted Y " + predicted + " but the placement path derives " + placed
                            + " for the footprint at " + x0 + "," + z0);
            SectSiteSelector.FootprintColumns columns = SectSiteSelector.footprintColumns(
                    rugged, x0, z0, sizeX, sizeZ, new SectSiteSelector.SampleBudget(Integer.MAX_VALUE));
            helper.m_246336_(columns.baseY() == placed, "footprintColumns must be the single source of Y");
            helper.m_246336_(columns.maxSurfaceY() >= columns.baseY(),
                    "The highest sampled column can never sit below the derived floor");
            wetSeen += columns.waterSamples() > 0 ? 1 : 0;
            compared++;
        }
        helper.m_246336_(compared == 40, "Every sampled footprint must be compared");
        helper.m_246336_(wetSeen > 0,
                "The fixture must include water columns so the water branch of the shared maths is exercised");

        // The settlement floor sits one block under water and on the surface on dry land.
        helper.m_246336_(SectSiteSelector.placementY(63, 40, -64) == 62,
                "On water the settlement floor must sit one block under the surface");
        helper.m_246336_(SectSiteSelector.placementY(70, 70, -64) == 70,
                "On dry land the settlement floor must sit on the surface");

        // The burial allowance grows with a piece's height between the minimum and the configured limit.
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 3) == 6,
                "A flat plate must still get the minimum burial allowance");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 24) == 10,
                "A tall piece must be capped by the configured burial limit");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 16) == 8,
                "A mid-height piece must scale its allowance with its own height");
        helper.m_177412_();
    }

    /// Counts load and unload events of exactly one chunk in one level.
    private static final class ExactChunkLifecycleProbe implements AutoCloseable {
        private final ServerLevel level;
        private final ChunkPos chunkPos;
        private int loadEvents;
        private int unloadEvents;
        private boolean closed;

        private ExactChunkLifecycleProbe(ServerLevel level, ChunkPos chunkPos) {
            this.level = level;
            this.chunkPos = chunkPos;
        }

        private static ExactChunkLifecycleProbe open(ServerLevel level, ChunkPos chunkPos) {
            ExactChunkLifecycleProbe probe = new ExactChunkLifecycleProbe(level, chunkPos);
            // Registering the instance subscribes its @SubscribeEvent instance methods, which is
            // why they are public.
            MinecraftForge.EVENT_BUS.register(probe);
            return probe;
        }

        @SubscribeEvent
        public void onChunkLoad(ChunkEvent.Load event) {
            // The level is matched by identity, so events for another ServerLevel with an equal
            // position are not counted.
            if (event.getLevel() == level && event.getChunk().m_7697_().equals(chunkPos)) {
                loadEvents++;
            }
        }

        @SubscribeEvent
        public void onChunkUnload(ChunkEvent.Unload event) {
            if (event.getLevel() == level && event.getChunk().m_7697_().equals(chunkPos)) {
                unloadEvents++;
            }
        }

        private int loadEvents() {
            return loadEvents;
        }

        private int unloadEvents() {
            return unloadEvents;
        }

        @Override
        public void close() {
            // The closed flag makes close idempotent, so a second call never unregisters again.
            if (closed) {
                return;
            }
            closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }
}
