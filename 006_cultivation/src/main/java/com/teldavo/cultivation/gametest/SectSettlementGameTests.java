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
import com.teldavo.cultivation.registry.ModEntities;
import java.util.stream.Stream;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.gametest.framework.BeforeBatch;
import com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import java.util.UUID;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.ChunkResidency;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.common.util.FakePlayerFactory;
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
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import com.teldavo.cultivation.config.ModCommonConfig;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biomes;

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

/**
 * Game tests for deferred sect-settlement work. Each test stages a durable probe, takes save
 * images at chosen points, wipes runtime state, and replays Save/Load events to mimic a restart.
 */
    /**
     * Only released in the after-batch hook. It must match the chunk forced by the
     * hydrate-residency tests.
     */
    /**
     * Handed from the hydrate-residency tests to the after-batch hook, which may run on another
     * pass. The field is volatile so the hook reads the latest value.
     */

    /**
     * A completed NPC claim whose entity is missing from the entity image must stay COMPLETED
     * without respawning. When that exact body reappears, the rows must verify and be pruned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_completed_split_brain", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompletedClaimWaitsForExactPersistedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // The trailing "|" limits the clear to this sect's rows, not other ids sharing the same
        // leading text.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // NPC UUIDs are deterministic per label, so leftovers from an earlier run would collide
        // with the new body.
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // Single-element arrays let the lambdas, which run on later ticks, hand values to each
        // other while staying effectively final.
        final SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        final CompoundTag[] completedDiskImage = new CompoundTag[1];
        final CompoundTag[] completedChunkImage = new CompoundTag[1];
        final CompoundTag[] persistedNpcImage = new CompoundTag[1];
        final WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(level.m_7726_().m_7131_(
                    workChunk.f_45578_, workChunk.f_45579_) != null,
                "Split-brain fixture must load its target chunk"))
            .m_177562_(() -> {
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                // Each test passes its own constant and label, so the two fixtures never share
                // work keys or NPC UUIDs.
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104_209_095_720_962L, center, piecePos, npcPos, "split_brain");
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "Fixture must first reach a complete in-memory transaction"))
            .m_177562_(() -> {
                // The chunk image is taken first, then the global snapshot, both at the COMPLETED
                // point.
                completedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, completedChunkImage[0]));
                completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                Entity entity = level.m_8791_(probe[0].npcId());
                if (entity instanceof WanderingCultivatorEntity npc) {
                    // The NPC is serialized before it is removed. This tag is the only copy of the
                    // body used later for recovery.
                    persistedNpcImage[0] = new CompoundTag();
                    npc.m_20240_(persistedNpcImage[0]);
                    npc.m_146870_();
                }
                // Mimics a restart: runtime queues are cleared, the global state comes back from
                // disk, then the chunk loads.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                        completedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                    "Simulated older entity image must omit the completed deterministic NPC");
            })
            .m_177546_(60, () -> {
                // Over 60 ticks, a durably claimed but invisible UUID must cause no attempts and
                // no replay, so no duplicate NPC is spawned.
                helper.m_246336_(
                    data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                        && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                            probe[0].npcKey()) == 0
                        && level.m_8791_(probe[0].npcId()) == null,
                    "Durably claimed invisible UUID must stay COMPLETED without replay");
                restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                helper.m_246336_(restoredBody[0] != null && persistedNpcImage[0] != null,
                    "Persisted claimed body must remain decodable");
                restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_()),
                    "Visibility recovery must retain the exact deterministic UUID");
                // Admits the body through the persistent entity manager, as a stored entity would
                // be, not as a fresh spawn.
                persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                helper.m_246336_(
                    !restoredBody[0].m_213877_() && restoredBody[0].hasLevelCallbackAttached(),
                    "The exact persisted body must pass vanilla admission once visible");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_8791_(probe[0].npcId()) == restoredBody[0]
                    && data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                "Exact-body visibility must verify, compact, and prune without replay"))
            .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
            .m_177543_();
    }

    /**
     * Global postconditions (building, member, spawn claim) are deleted while chunk rows say
     * COMPLETED. Recovery must replay once from the global outbox, from a true Load, and from
     * VERIFIED payloads alone. Save events must never repair anything.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_missing_building_convergence", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        final SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];
        final CompoundTag[] completedChunkImage = new CompoundTag[1];
        final CompoundTag[] completedGlobalImage = new CompoundTag[1];
        final CompoundTag[] repairedChunkImage = new CompoundTag[1];
        final CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        final CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        final int[] replayCountAfterRepair = new int[1];
        String spawnClaim = "sect_n_durable_missing_building";
        // The key starts with its own namespace and ends with the sect prefix, so prefix queries
        // for this sect do not count it.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;
        data.clearDeferredSectWorkForGameTest(prefix);
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // Keeps the chunk loaded across the many Save/Load steps. The next line checks that the
        // forced set holds it.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(level.m_8902_().contains(workChunk.m_45588_()),
            "Missing-building fixture must keep its recovery chunk forced");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(level.m_7726_().m_7131_(
                    workChunk.f_45578_, workChunk.f_45579_) != null,
                "Missing-building fixture chunk must become loaded"))
            .m_177562_(() -> {
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104_209_097_228_289L, center, piecePos, npcPos,
                    "missing_building");
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                "Fixture must first complete every authoritative building/NPC postcondition"))
            .m_177562_(() -> {
                completedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        completedChunkImage[0]));
                CompoundTag initializationRow = requireChunkIntentRow(helper,
                    completedChunkImage[0], probe[0].initializationKey());
                // NBT list type 8 is string. The crash image must still list "building" as a
                // completed step even though the row is COMPLETED.
                helper.m_246336_("COMPLETED".equals(initializationRow.m_128461_("state"))
                        && initializationRow.m_128437_("completedSteps", 8)
                            .contains(StringTag.m_129297_("building")),
                    "Crash image must retain COMPLETED plus the stale building step");
                // The outbox is flushed before the snapshot, so the global image carries the full
                // initialization payload.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                CompoundTag globalInitialization = requireDeferredGlobalRow(helper,
                    completedGlobalImage[0], probe[0].initializationKey());
                helper.m_246336_(globalInitialization.m_128425_("payload", 10)
                        && !globalInitialization.m_128469_("payload").m_128456_(),
                    "Global-first crash image must retain the full initialization outbox");
                // Only the SectRecord is removed; the deferred rows stay. The check below proves
                // replay has something real to restore.
                helper.m_246336_(
                    data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "Fixture must remove only the global SectRecord");
                helper.m_246336_(
                    data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 0
                        && !data.isRegisteredNpcMember(probe[0].sectId(),
                            probe[0].npcId())
                        && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                    "All global postconditions must really be absent before replay");
                // No chunk Load follows, so any restoration must come from the global outbox
                // alone.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                        prefix),
                "The global recovery outbox alone must replay each missing postcondition "
                    + "once, restore building/member/claim, and drain every runtime queue"))
            .m_177562_(() -> {
                // Saved so the next phase can prove Save events add no replays.
                replayCountAfterRepair[0] = SectSettlementFeature
                    .DeferredSectNpcSpawner.replayCountForGameTest(prefix);
                // Two back-to-back saves; only the second image is kept. Repeated Saves must be
                // idempotent.
                CompoundTag firstSave = new CompoundTag();
                repairedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, firstSave));
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        repairedChunkImage[0]));
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                // The record is removed again to show that Save events leave missing
                // postconditions unrepaired.
                helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "Save-gate phase must remove the repaired SectRecord again");
            })
            .m_177546_(60, () -> {
                helper.m_246336_(
                    SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(prefix)
                            == replayCountAfterRepair[0]
                        && data.buildingTypeCountForGameTest(probe[0].sectId(),
                            "treasure_pavilion") == 0
                        && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                        && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                        && data.deferredSectWorkCountForGameTest(prefix) == 2
                        && data.deferredSectWorkStateForGameTest(probe[0].initializationKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                            prefix),
                    "Repeated Save events must leave missing postconditions untouched, keep "
                        + "both rows COMPLETED, and add no replay warnings");
                // Counters restart with the runtime, so a true Load must bring each key's replay
                // count back to exactly 1.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), repairedChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                        prefix),
                "A fresh true Load must replay each missing postcondition exactly once"))
            .m_177562_(() -> {
                secondRepairChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        secondRepairChunkImage[0]));
                // Save, flush, reset, then Load with all postconditions satisfied. This Load
                // should prune both target rows.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), secondRepairChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
                // Unrelated delayed work is held open so the prune can be checked not to drop it.
                helper.m_246336_(
                    SectSettlementFeature.DeferredSectNpcSpawner
                        .holdUnrelatedDelayedValidationForGameTest(
                            data.deferredSectWorkSnapshot(probe[0].initializationKey()),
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
                verifiedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        verifiedChunkImage[0]));
                CompoundTag verifiedInitialization = requireChunkIntentRow(helper,
                    verifiedChunkImage[0], probe[0].initializationKey());
                CompoundTag verifiedNpc = requireChunkIntentRow(helper,
                    verifiedChunkImage[0], probe[0].npcKey());
                // NBT type 10 is compound. VERIFIED rows must keep non-empty payloads, or the next
                // phase could not rebuild from the chunk alone.
                helper.m_246336_("VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                        && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                        && verifiedInitialization.m_128425_("payload", 10)
                        && !verifiedInitialization.m_128469_("payload").m_128456_()
                        && verifiedNpc.m_128425_("payload", 10)
                        && !verifiedNpc.m_128469_("payload").m_128456_(),
                    "Both VERIFIED chunk rows must retain deterministic recovery payloads");
                // Both the record and the global rows are removed, leaving the VERIFIED chunk
                // image as the only source.
                helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "VERIFIED recovery phase must remove the SectRecord");
                data.clearDeferredSectWorkForGameTest(prefix);
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), verifiedChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner
                        .hasRuntimeWorkForGameTest(prefix),
                "VERIFIED payload alone must restore both global postconditions and converge"))
            .m_177546_(60, () -> {
                // Cleanup runs even if the stability assertion fails, so forced chunks and rows do
                // not leak into later tests.
                try {
                    helper.m_246336_(
                        SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                            && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                            && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "Converged recovery warnings and queues must remain stable for "
                            + "60 ticks");
                } finally {
                    cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                }
            })
            .m_177543_();
    }

    @AfterBatch(m_177036_ = "sect_n_hydrate_residency")
    public static void cleanupHydrateResidencyBatch(ServerLevel level) {
        // Copies both statics and nulls them before cleanup. If cleanup throws, the next batch
        // cannot reuse a stale probe.
        SectSettlementFeature.SectNDurableWorkProbe probe = hydrateResidencyProbe;
        ChunkPos workChunk = hydrateResidencyWorkChunk;
        hydrateResidencyProbe = null;
        hydrateResidencyWorkChunk = null;
        // False releases the forcing of the far chunk.
        level.m_8602_(HYDRATE_RESIDENCY_FAR_CHUNK.f_45578_, HYDRATE_RESIDENCY_FAR_CHUNK.f_45579_,
            false);
        // A null work chunk means no hydrate-residency test staged a probe this batch, so there is
        // nothing to clean.
        if (workChunk != null) {
            cleanupSectNDurableProbe(level, SectSavedData.get(level), probe, workChunk);
        }
    }

    /**
     * Far enough from the test structure that it should never be resident; the first assertion
     * fails the test early if it already is.
     */
    /**
     * Volatile so writes made on the server tick thread are seen by any other thread that reads
     * these statics.
     */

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

    /**
     * Held statically so the cleanup at the start of the next run can tear down a fixture that an
     * earlier failed run left behind.
     */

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

    /**
     * Context for cleanupPendingEntityStorageFixture. It stays non-null after a failed cleanup so
     * the next cleanup call retries it.
     */

    /**
     * Feeds same-UUID bodies through the legacy chunk-load path, first in this level and then in
     * Difu. Each must be rejected without changing the canonical NPC's sect row, name
     * reservations, Time Stasis state, position, motion, tick count or AI and gravity flags.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_uuid_duplicate_admission",
            m_177047_ = 1L,
            m_177042_ = 100)
    public static void duplicateChunkNpcAdmissionHasNoDetachedBodySideEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // The id is taken before anything is created, so the finally block can remove the record
        // even when a later step throws.
        String fixtureSectId = sectIdFor(level, center);
        SectSavedData data = SectSavedData.get(level);
        CultivatorNameSavedData names = CultivatorNameSavedData.get(level);
        // Baseline taken before any reservation. Cleanup rolls back only touchedNameKeys to it,
        // leaving names reserved by other content alone.
        Set<String> nameBaseline = names.reservedNamesSnapshotForGameTest();
        Set<String> touchedNameKeys = new LinkedHashSet<>();
        SectSavedData.SectRecord sect = null;
        WanderingCultivatorEntity canonical = null;
        WanderingCultivatorEntity duplicate = null;
        WanderingCultivatorEntity crossDimensionDuplicate = null;
        try {
            // Drops any leftover record so the sect is built fresh, not reused from an earlier
            // run.
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            sect = data.getOrCreateGeneratedSect(
                    level,
                    104_209_113_677_826L,
                    center,
                    false,
                    32);
            canonical = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(canonical != null, "Canonical sect NPC fixture must be creatable");
            // Recorded in touchedNameKeys before use, so rollback covers it even if admission
            // fails.
            CultivatorNames.NameRef canonicalName = firstUnreservedCultivatorName(names, 7, 11, 1);
            touchedNameKeys.add(canonicalName.canonical());
            canonical.setCultivatorName(canonicalName);
            BlockPos canonicalPos = center.m_7918_(1, 0, 0);
            canonical.m_7678_(
                    canonicalPos.m_123341_() + 0.5D,
                    canonicalPos.m_123342_(),
                    canonicalPos.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            canonical.assignSectMembership(
                    sect.id,
                    sect.name,
                    SectRole.GUARD_DISCIPLE,
                    canonicalPos,
                    null,
                    null,
                    null,
                    false);
            prepareArrayAlertGuardForGameTest(canonical);
            canonical.m_21530_();
            helper.m_246336_(
                    level.m_7967_(canonical),
                    "Canonical sect NPC must pass fresh-entity admission");
            data.registerNpcMember(canonical, sect.id, SectRole.GUARD_DISCIPLE, canonicalPos, null, null, null);
            Set<String> canonicalNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(canonical);
            touchedNameKeys.addAll(canonicalNameKeys);
            // Baseline plus exactly the canonical's keys. Any later difference means a rejected
            // body reserved or released a name.
            Set<String> canonicalNameAuthority = new LinkedHashSet<>(nameBaseline);
            canonicalNameAuthority.addAll(canonicalNameKeys);
            UUID canonicalId = canonical.m_20148_();
            assertNameReservations(
                    helper,
                    names,
                    canonicalNameAuthority,
                    "Canonical admission must reserve exactly its production name keys");

            // A non-empty slot makes the member row's heldItems non-empty. The duplicate's
            // ExtInventory is emptied, so an unchanged row proves the duplicate did not overwrite
            // it.
            canonical.m_35311_().m_6836_(0, new ItemStack(Items.f_41837_, 7));
            canonical.m_35311_().m_6596_();
            SectSavedData.syncNpcInventorySnapshot(canonical);
            helper.m_246336_(
                    canonical.hasLevelCallbackAttached() && canonical.isAddedToWorld()
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_()),
                    "Canonical fixture must own its UUID before the duplicate chunk body arrives");
            // Stasis is keyed by UUID, so the later checks that the duplicate is not stopped show
            // it gained no stasis state from sharing the UUID.
            helper.m_246336_(
                    TimeStasisHandler.stopEntityForGameTest(canonical, 80)
                            && TimeStasisHandler.isEntityStopped(canonical),
                    "Canonical NPC must begin with UUID-keyed Time Stasis authority");

            CompoundTag memberBefore = requireSectMemberRow(data, sect.id, canonical.m_20148_());
            helper.m_246336_(
                    !memberBefore.m_128437_("heldItems", 10).isEmpty(),
                    "Canonical member snapshot must contain inventory evidence for side-effect audit");
            // Captured so the later equality checks detect any replayed tick, movement or flag
            // change.
            Vec3 positionBefore = canonical.m_20182_();
            Vec3 motionBefore = canonical.m_20184_();
            int tickBefore = canonical.f_19797_;
            boolean noAiBefore = canonical.m_21525_();
            boolean noGravityBefore = canonical.m_20068_();
            // Hide the canonical body from the world while the manager keeps its ownership.
            canonical.onRemovedFromWorld();
            helper.m_246336_(
                    !canonical.m_213877_() && !canonical.isAddedToWorld()
                            && canonical.hasLevelCallbackAttached(),
                    "Legacy callback fixture must be hidden while retaining manager ownership");
            // Re-add the same instance through the legacy chunk-load path.
            persistentEntityManager(level).m_157552_(Stream.of(canonical));
            Entity indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Same-instance legacy re-add must preserve the hidden canonical admission flag");
            helper.m_246336_(
                    requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore,
                    "Same-instance legacy re-add must not replay name, sect, or Time Stasis effects");

            // The duplicate image copies the canonical body, with an emptied
            // extended inventory and a different, unreserved cultivator name.
            CompoundTag duplicateImage = new CompoundTag();
            canonical.m_20240_(duplicateImage);
            duplicateImage.m_128365_("ExtInventory", new ListTag());
            // Same surname and given index with a higher suffix, so only the suffix differs from
            // the canonical name.
            CultivatorNames.NameRef alternateName = firstUnreservedCultivatorName(
                    names,
                    canonical.getSurnameIdx(),
                    canonical.getGivenIdx(),
                    canonicalName.suffix() + 1);
            helper.m_246336_(
                    !names.isReservedForGameTest(alternateName.canonical()),
                    "Duplicate alternate name must be unoccupied before NBT decoding");
            touchedNameKeys.add(alternateName.canonical());
            // These keys overwrite the name fields copied from the canonical, so decoding yields
            // the alternate name.
            duplicateImage.m_128405_("cultivatorNameFormat", 2);
            duplicateImage.m_128405_("cultivatorNamePool", alternateName.pool().ordinal());
            duplicateImage.m_128405_("surnameIdx", alternateName.surnameIdx());
            duplicateImage.m_128405_("givenIdx", alternateName.givenIdx());
            duplicateImage.m_128405_("cultivatorNameSuffix", alternateName.suffix());
            duplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(duplicate != null, "Duplicate chunk NPC fixture must be creatable");
            duplicate.m_20258_(duplicateImage);
            // Decoding alone must produce exactly the alternate key and must not reserve it.
            Set<String> alternateNameKeys = CultivatorNameSavedData.reservationKeysForGameTest(duplicate);
            touchedNameKeys.addAll(alternateNameKeys);
            helper.m_246336_(
                    alternateNameKeys.equals(Set.of(alternateName.canonical()))
                            && !names.isReservedForGameTest(alternateName.canonical()),
                    "Decoded duplicate must carry one proven-unoccupied alternate name");
            // Placed away from the canonical spot (x+3 vs x+1), so an admitted duplicate could not
            // pass as the canonical by position.
            duplicate.m_7678_(
                    center.m_123341_() + 3.5D,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            helper.m_246336_(
                    canonical.m_20148_().equals(duplicate.m_20148_()) && !duplicate.hasLevelCallbackAttached(),
                    "Detached chunk body must carry the canonical UUID before admission");
            // Feed the detached same-UUID body through the legacy chunk-load admission path.
            persistentEntityManager(level).m_157552_(Stream.of(duplicate));
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
                            && persistentEntityManager(level).m_157550_(canonical.m_20148_())
                            && canonical.hasLevelCallbackAttached() && !canonical.isAddedToWorld(),
                    "Rejected duplicate must never displace or detach the canonical body");
            // The canonical body may be hidden from accessible sections, but no duplicate may show up there.
            List<WanderingCultivatorEntity> admittedBodies = level.m_6443_(
                    WanderingCultivatorEntity.class,
                    new AABB(center).m_82400_(8.0D),
                    npc -> canonicalId.equals(npc.m_20148_()));
            helper.m_246336_(
                    admittedBodies.isEmpty()
                            || admittedBodies.size() == 1 && admittedBodies.get(0) == canonical,
                    "Accessible sections may hide the canonical body but must never expose a duplicate");
            helper.m_246336_(
                    duplicate.m_213877_() && !duplicate.isAddedToWorld()
                            && !duplicate.hasLevelCallbackAttached(),
                    "Rejected chunk body must retire without an attached section callback");
            helper.m_246336_(
                    !names.isReservedForGameTest(alternateName.canonical())
                            && names.reservedNamesSnapshotForGameTest().equals(canonicalNameAuthority),
                    "Detached duplicate must not reserve its alternate cultivator name");
            helper.m_246336_(
                    requireSectMemberRow(data, sect.id, canonical.m_20148_()).equals(memberBefore)
                            && TimeStasisHandler.isEntityStopped(canonical)
                            && canonical.m_20182_().equals(positionBefore)
                            && canonical.m_20184_().equals(motionBefore)
                            && canonical.f_19797_ == tickBefore
                            && canonical.m_21525_() == noAiBefore
                            && canonical.m_20068_() == noGravityBefore
                            && !TimeStasisHandler.isEntityStopped(duplicate),
                    "Detached duplicate must not rewrite the sect row or Time Stasis owner");

            // A missing Difu level fails the test instead of skipping the cross-dimension case.
            ServerLevel difu = level.m_7654_().m_129880_(ModDimensions.DIFU);
            helper.m_246336_(
                    difu != null, "Cross-dimension duplicate regression requires the loaded Difu level");
            crossDimensionDuplicate = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(difu);
            helper.m_246336_(
                    crossDimensionDuplicate != null,
                    "Cross-dimension duplicate chunk NPC fixture must be creatable");
            crossDimensionDuplicate.m_20258_(duplicateImage.m_6426_());
            // Recorded so rollback covers any key the cross-dimension body might reserve.
            touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(crossDimensionDuplicate));
            crossDimensionDuplicate.m_7678_(
                    center.m_123341_() + 0.5D,
                    center.m_123342_(),
                    center.m_123343_() + 0.5D,
                    0.0F,
                    0.0F);
            // Without a transfer lease the Difu manager must reject it and must not index the UUID
            // there.
            helper.m_246336_(
                    canonical.m_20148_().equals(crossDimensionDuplicate.m_20148_())
                            && !crossDimensionDuplicate.hasAuthorizedDimensionTransferAdmission(),
                    "Bare cross-dimension legacy body must not possess a transfer lease");
            persistentEntityManager(difu).m_157552_(Stream.of(crossDimensionDuplicate));
            helper.m_246336_(
                    crossDimensionDuplicate.m_213877_()
                            && !crossDimensionDuplicate.isAddedToWorld()
                            && !crossDimensionDuplicate.hasLevelCallbackAttached()
                            && difu.m_8791_(canonical.m_20148_()) == null
                            && !persistentEntityManager(difu).m_157550_(canonical.m_20148_()),
                    "Unauthorized cross-dimension same-UUID body must fail legacy admission");
            indexedCanonical = level.m_8791_(canonical.m_20148_());
            helper.m_246336_(
                    (indexedCanonical == null || indexedCanonical == canonical)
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
            // Null checks and discardNpcBody tolerate fixtures that were never created because an
            // earlier step threw.
            if (canonical != null) {
                TimeStasisHandler.clearEntityRuntime(canonical);
            }
            discardNpcBody(crossDimensionDuplicate);
            discardNpcBody(duplicate);
            discardNpcBody(canonical);
            data.removeGeneratedSectRecordForGameTest(fixtureSectId);
            // Rolls back only keys this test touched, restoring them to the baseline.
            names.rollbackReservationsForGameTest(
                    level.m_7654_(), nameBaseline, touchedNameKeys);
        }

        // Runs only when the try block completed, and proves cleanup restored the exact baseline.
        assertNameReservations(
                helper,
                names,
                nameBaseline,
                "Duplicate admission cleanup must roll back only test-touched name keys");

        helper.m_177412_();
    }

    /**
     * 大规模延迟宗门 NPC 历史：全局恢复 NBT 的每个 key 的字节数必须保持有界。
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        // Resets runtime and clears rows with this prefix so leftovers from earlier runs do not
        // change the row counts.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        // 4096 jobs with 1024 revisited leaves 4096 - 1024 = 3072 rows that must stay globally
        // indexed, each with one payload and one journal row.
        int generated = 4096;
        int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);
        helper.m_246336_(
                audit.generated() == generated && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        helper.m_246336_(
                audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(
                audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        // Integer division, floored at 1. For example, a 2,097,152-byte completed image gives
        // 2,097,152 / 4096 = 512 bytes per key.
        int completedPerKey = Math.max(1, completedBytes / generated);
        // Divided by the 3072 remaining rows, because revisited keys leave the global index.
        int partialPerKey = Math.max(1, partialBytes / (generated - revisited));
        helper.m_246336_(
                completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Per-key sizes may differ by at most 64 bytes. For example, 512 vs 560 passes and 512 vs
        // 600 fails.
        helper.m_246336_(
                Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Runs only if every assertion passed.
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static void assertNameReservations(
            GameTestHelper helper,
            CultivatorNameSavedData names,
            Set<String> expected,
            String message) {
        // The message reports only the two set sizes, not which keys differ.
        Set<String> actual = names.reservedNamesSnapshotForGameTest();
        helper.m_246336_(
                actual.equals(expected),
                message + "; expected " + expected.size() + " keys but found " + actual.size());
    }

    /**
     * Always uses the NEUTRAL pool. Suffixes below 1 start at 1. Search is capped at one million
     * candidates and never past Integer.MAX_VALUE; the long arithmetic keeps start + offset from
     * overflowing. For example, a firstSuffix of Integer.MAX_VALUE - 1 tries two suffixes, then
     * throws.
     */
    private static CultivatorNames.NameRef firstUnreservedCultivatorName(
            CultivatorNameSavedData names,
            int surname,
            int given,
            int firstSuffix) {
        long start = Math.max(1L, firstSuffix);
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

    /**
     * Null-safe, so cleanup can pass fixtures that were never created.
     */
    private static void discardNpcBody(WanderingCultivatorEntity npc) {
        if (npc != null && !npc.m_213877_()) {
            npc.m_146870_();
        }
    }

    /**
     * 清理是按不变量逐项独立执行的。否则一个释放层面的异常会中止其余步骤，
     * 例如第一项失败时，方块、生成器状态或 UUID 回滚都不会再执行。
     */
    private static void cleanupPendingEntityStorageFixture() {
        PendingEntityStorageFixture context = pendingEntityStorageFixture;
        if (context == null) {
            return;
        }
        RuntimeException failure = null;
        failure = runCleanupStep(failure, () -> SectSettlementFeature.DeferredSectNpcSpawner.forceEntityStoragePendingForGameTest(
                context.level, context.npcPos, false));
        failure = runCleanupStep(failure, SectSettlementFeature.DeferredSectNpcSpawner::resetRuntimeForGameTest);
        failure = runCleanupStep(failure, () -> discardPendingEntityStorageBodies(context));
        failure = runCleanupStep(failure, () -> context.data.clearDeferredSectWorkForGameTest(context.deferredPrefix));
        // Sect record removal runs even if body discard or deferred-work clearing threw.
        failure = runCleanupStep(failure, () -> context.data.removeGeneratedSectRecordForGameTest(context.sectId));
        // 只有测试真正改动过方块后，才恢复原始方块。
        failure = runCleanupStep(failure, () -> {
            if (!context.blocksMutated) {
                return;
            }
            context.level.m_7731_(context.piecePos, context.pieceStateBefore, 3);
            context.level.m_7731_(context.npcSupportPos, context.npcSupportStateBefore, 3);
        });
        // Name rollback runs last, after bodies that might hold reservations have been discarded.
        failure = runCleanupStep(failure, () -> context.names.rollbackReservationsForGameTest(
                context.level.m_7654_(), context.nameBaseline, context.touchedNameKeys));

        // The field is cleared only when every step succeeded, so a later call repeats all steps,
        // including ones that already passed once.
        if (failure == null) {
            pendingEntityStorageFixture = null;
            return;
        }

        // 失败时保留 fixture，供下一次清理重试。
        throw failure;
    }

    /**
     * Keeps the first failure and attaches later ones to it as suppressed, so every step runs and
     * no failure is lost. Only RuntimeException is caught; an Error still stops the remaining
     * steps.
     */
    private static RuntimeException runCleanupStep(
            RuntimeException previousFailure,
            Runnable cleanup) {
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

    /**
     * Bodies are collected from the tracked set and from every level the server returns, by UUID
     * index and by scanning for either the NPC id or the sect id. A body that ended up in another
     * dimension is caught this way too. The LinkedHashSet keeps each instance once.
     */
    private static void discardPendingEntityStorageBodies(PendingEntityStorageFixture context) {
        Set<WanderingCultivatorEntity> bodies = new LinkedHashSet<>(context.trackedBodies);
        for (ServerLevel candidateLevel : context.level.m_7654_().m_129785_()) {
            if (candidateLevel.m_8791_(context.npcId) instanceof WanderingCultivatorEntity indexed) {
                bodies.add(indexed);
            }
            for (Entity entity : candidateLevel.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && (context.npcId.equals(npc.m_20148_())
                        || context.sectId.equals(npc.getSectId()))) {
                    bodies.add(npc);
                }
            }
        }
        // Time Stasis runtime is cleared before discard so UUID-keyed stasis state does not
        // outlive the body.
        for (WanderingCultivatorEntity body : bodies) {
            context.trackTouchedBody(body);
            TimeStasisHandler.clearEntityRuntime(body);
            discardNpcBody(body);
        }
    }

    /**
     * Captures the block states, sect identifiers and name reservations around the pending
     * entity-storage fixture, and tracks the cultivator bodies it touches.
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

        private final Set<WanderingCultivatorEntity> trackedBodies = new LinkedHashSet<>();

        private boolean blocksMutated;

        private PendingEntityStorageFixture(final ServerLevel level, final SectSavedData data,
                final CultivatorNameSavedData names, final BlockPos center, final BlockPos piecePos,
                final BlockPos npcPos) {
            this.level = level;
            this.data = data;
            this.names = names;
            this.piecePos = piecePos.m_7949_();
            this.npcPos = npcPos.m_7949_();
            this.npcSupportPos = npcPos.m_7495_().m_7949_();
            // Both block states are captured when the fixture is built, giving the values to
            // compare against later.
            this.pieceStateBefore = level.m_8055_(piecePos);
            this.npcSupportStateBefore = level.m_8055_(this.npcSupportPos);
            this.sectId = sectIdFor(level, center);
            this.deferredPrefix = probeSectPrefix(level, center);
            this.npcId = SectSettlementFeature.sectNDurableNpcIdForGameTest(
                    level, center, "entity_storage_pending");
            // The name baseline is taken once, here, so expectedNameReservations() is always
            // measured against the reservations that existed before the fixture ran.
            this.nameBaseline = names.reservedNamesSnapshotForGameTest();
        }

        private void trackBody(final WanderingCultivatorEntity body) {
            // A null body is ignored, so callers can pass a lookup result without checking it
            // first.
            if (body != null) {
                trackedBodies.add(body);
            }
        }

        private void trackReservedBody(final WanderingCultivatorEntity body) {
            trackBody(body);
            if (body == null) {
                return;
            }
            final Set<String> keys = CultivatorNameSavedData.reservationKeysForGameTest(body);
            touchedNameKeys.addAll(keys);
            // Reserved bodies' keys go into both sets. Keys from trackTouchedBody go only into
            // touchedNameKeys, so they are not part of the expected reservations unless they were
            // already in the baseline.
            expectedNameKeys.addAll(keys);
        }

        private void trackTouchedBody(final WanderingCultivatorEntity body) {
            trackBody(body);
            if (body != null) {
                touchedNameKeys.addAll(CultivatorNameSavedData.reservationKeysForGameTest(body));
            }
        }

        private Set<String> expectedNameReservations() {
            final Set<String> expected = new LinkedHashSet<>(nameBaseline);
            expected.addAll(expectedNameKeys);
            return expected;
        }
    }

    /** Finds the ServerLevel's entity manager by scanning its declared fields for the matching type. */
    private static PersistentEntitySectionManager<Entity> persistentEntityManager(
            final ServerLevel level) {
        // Only fields declared directly on ServerLevel are scanned, and the first one whose type
        // is a PersistentEntitySectionManager wins. The generic cast is unchecked, so the element
        // type is not verified.
        for (final Field field : ServerLevel.class.getDeclaredFields()) {
            if (!PersistentEntitySectionManager.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                final PersistentEntitySectionManager<Entity> manager =
                        (PersistentEntitySectionManager<Entity>) field.get(level);
                return manager;
            } catch (final IllegalAccessException exception) {
                throw new IllegalStateException(
                        "Could not access ServerLevel entity manager", exception);
            }
        }
        // With no matching field, this fails at once rather than returning null to the test.
        throw new IllegalStateException("ServerLevel entity manager field is unavailable");
    }

    private static CompoundTag requireSectMemberRow(
            final SectSavedData data,
            final String sectId,
            final UUID ownerId) {
        final CompoundTag snapshot = new CompoundTag();
        // The whole saved data is written into a fresh tag, so the lookup reads the same image a
        // save would produce.
        data.m_7176_(snapshot);
        // List type 10 is the NBT compound tag id, so entries of any other type are not read as
        // sect rows.
        final ListTag sects = snapshot.m_128437_("sects", 10);
        for (int sectIndex = 0; sectIndex < sects.size(); sectIndex++) {
            final CompoundTag sect = sects.m_128728_(sectIndex);
            if (!sectId.equals(sect.m_128461_("id"))) {
                continue;
            }
            final ListTag members = sect.m_128437_("members", 10);
            for (int memberIndex = 0; memberIndex < members.size(); memberIndex++) {
                final CompoundTag member = members.m_128728_(memberIndex);
                // Members without a uuid entry are skipped, not compared.
                if (member.m_128403_("uuid") && ownerId.equals(member.m_128342_("uuid"))) {
                    return member.m_6426_();
                }
            }
        }
        // Throws rather than failing softly, because the caller cannot continue without the row.
        throw new IllegalStateException(
                "Missing sect member snapshot " + sectId + "/" + ownerId);
    }

    private static int serializedNbtBytes(final CompoundTag tag) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The size is read only after the stream is closed, so anything still buffered is
            // counted.
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            return bytes.size();
        } catch (final IOException exception) {
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(
            final GameTestHelper helper,
            final CompoundTag chunk,
            final String stableKey) {
        // A null chunk is read as an empty row list, so a missing chunk reaches the check below
        // with its message instead of throwing a NullPointerException.
        final ListTag rows = chunk == null
                ? new ListTag()
                : chunk.m_128437_("teldavoSectDeferredWork", 10);
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            if (stableKey.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + stableKey);
        // The empty tag keeps the result non-null when the check above does not stop the test.
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(
            final GameTestHelper helper,
            final CompoundTag root,
            final String stableKey) {
        // A null root is read as having no rows and ends up at the same failing check.
        final ListTag rows = root == null
                ? new ListTag()
                : root.m_128437_("deferredSectWork", 10);
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            if (stableKey.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + stableKey);
        return new CompoundTag();
    }

    private static CompoundTag rewriteGlobalRowsChunkPos(
            final GameTestHelper helper, final CompoundTag root, final Set<String> stableKeys,
            final long chunkPos) {
        // Rows are changed on the result of m_6426_() rather than on root directly.
        final CompoundTag copy = root.m_6426_();
        final ListTag rows = copy.m_128437_("deferredSectWork", 10);
        int rewritten = 0;
        for (int i = 0; i < rows.size(); i++) {
            final CompoundTag row = rows.m_128728_(i);
            // Every row whose key is in the set is counted. Duplicate rows for one key therefore
            // add to the count, which is then compared with the number of distinct keys.
            if (stableKeys.contains(row.m_128461_("key"))) {
                row.m_128356_("chunkPos", chunkPos);
                rewritten++;
            }
        }
        helper.m_246336_(rewritten == stableKeys.size(),
                "Hydrate-residency fixture must rewrite every target row's chunkPos, got "
                        + rewritten + "/" + stableKeys.size());
        return copy;
    }

    /** Verifies one saved journal row kept its state, payload, attempts, sentinel ticks and steps. */
    private static void assertSavedJournalState(
            final GameTestHelper helper,
            final CompoundTag row,
            final String expectedState,
            final String message) {
        // Fixed tick sentinels are expected. For example, an "INCOMPLETE" row needs both ticks
        // equal to Long.MAX_VALUE, while any other state needs lastAttemptTick at Long.MAX_VALUE
        // and nextEligibleTick at Long.MIN_VALUE.
        helper.m_246336_(
                expectedState.equals(row.m_128461_("state"))
                        && row.m_128425_("payload", 10)
                        && !row.m_128469_("payload").m_128456_()
                        && row.m_128451_("attempts") > 0
                        && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                        && row.m_128454_("nextEligibleTick") == (
                                "INCOMPLETE".equals(expectedState)
                                        ? Long.MAX_VALUE
                                        : Long.MIN_VALUE)
                        && row.m_128437_("completedSteps", 8)
                                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(
            final GameTestHelper helper,
            final SectSavedData.DeferredSectWorkSnapshot restored,
            final CompoundTag saved,
            final String expectedState) {
        // Steps are compared as sets, so their order and any duplicate entries in the saved list
        // do not affect the match.
        final Set<String> savedSteps = new HashSet<>();
        final ListTag rows = saved.m_128437_("completedSteps", 8);
        for (int i = 0; i < rows.size(); i++) {
            savedSteps.add(rows.m_128778_(i));
        }
        helper.m_246336_(
                restored != null
                        && expectedState.equals(restored.state().name())
                        && restored.payload().equals(saved.m_128469_("payload"))
                        && restored.attempts() == saved.m_128451_("attempts")
                        && restored.lastAttemptTick() == saved.m_128454_("lastAttemptTick")
                        && restored.nextEligibleTick() == saved.m_128454_("nextEligibleTick")
                        && restored.completedSteps().equals(savedSteps),
                "Reloaded " + expectedState + " journal must retain payload, retry budget, "
                        + "and completed steps");
    }

    /**
     * Read-only observer of the deferred sect NPC spawner's state for the one chunk containing
     * center, logged as SECT_N_READONLY_* lines. It listens on the Forge event bus from
     * construction until the test ends, and it never writes to the spawner or the saved data.
     */
    public static final class SectNReadOnlyDiagnostic {
        private final ServerLevel level;
        private final SectSavedData data;
        private final ChunkPos chunk;
        private final BlockPos center;
        private final BlockPos npcPos;
        private final String scenario;
        private final String sectId;
        private final String prefix;
        private final Object location;
        private final Map<String, Field> fields = new LinkedHashMap<>();
        private final Set<UUID> ids = new LinkedHashSet<>();
        private final Set<String> keys = new LinkedHashSet<>();
        // Identity-based so distinct entity objects that share a UUID are all kept.
        private final Set<Entity> references = Collections.newSetFromMap(new IdentityHashMap<>());
        private ChunkAccess lastChunk;
        private int events;
        private int saveBefore;
        private int saveAfter;
        private int unloadBefore;
        private int unloadAfter;
        private int joins;
        private int leaves;
        private boolean closed;

        private SectNReadOnlyDiagnostic(GameTestHelper helper, SectSavedData data, String scenario, BlockPos center,
                BlockPos npcPos) {
            this.level = helper.m_177100_();
            this.data = data;
            this.scenario = scenario;
            this.center = center;
            this.npcPos = npcPos;
            this.chunk = new ChunkPos(center);
            this.sectId = sectIdFor(this.level, center);
            this.prefix = this.sectId + "|";
            try {
                // The key is rebuilt reflectively from the dimension key and the packed chunk
                // long, so lookups only hit if it compares equal to the keys the spawner stores.
                // Every listed field must exist, or construction fails with an AssertionError.
                Class<?> owner = SectSettlementFeature.DeferredSectNpcSpawner.class;
                Class<?> locationType = Arrays.stream(owner.getDeclaredClasses())
                        .filter(type -> type.getSimpleName().equals("ChunkIntentLocation"))
                        .findFirst().orElseThrow();
                Constructor<?> constructor = locationType.getDeclaredConstructor(ResourceKey.class, long.class);
                constructor.setAccessible(true);
                this.location = constructor.newInstance(this.level.m_46472_(), this.chunk.m_45588_());
                for (String name : List.of("CHUNK_INTENTS", "CHUNK_INTENTS_AWAITING_FINAL_SAVE",
                        "CHUNK_INTENTS_SAVED_FOR_EVICTION", "UNLOAD_SAVE_IMAGES_FOR_GAME_TEST",
                        "PENDING_PUBLICATION_ACK_KEYS", "PENDING_KEYS", "PENDING_VALIDATION_KEYS",
                        "VALIDATED_KEYS_THIS_PROCESS", "MISSING_CONFIRMATION_TICKS",
                        "NPCS_WAITING_FOR_ENTITY_VISIBILITY")) {
                    Field field = owner.getDeclaredField(name);
                    field.setAccessible(true);
                    this.fields.put(name, field);
                }
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError("Cannot install read-only Sect-N observation", failure);
            }
            GameTestInfo testInfo;
            try {
                // Takes the first declared field whose type is GameTestInfo. If there is none,
                // orElseThrow throws NoSuchElementException, which the IllegalAccessException
                // catch does not turn into an AssertionError.
                Field infoField = Arrays.stream(GameTestHelper.class.getDeclaredFields())
                        .filter(candidateField -> candidateField.getType() == GameTestInfo.class)
                        .findFirst().orElseThrow();
                infoField.setAccessible(true);
                testInfo = ((GameTestInfo) infoField.get(helper));
            } catch (IllegalAccessException failure) {
                throw new AssertionError("Cannot attach Sect-N diagnostic cleanup", failure);
            }
            // Two of the callbacks call close, and the third does nothing. Because close returns
            // early once closed is set, a second call logs and unregisters nothing extra.
            testInfo.m_127624_(new GameTestListener() {
                @Override
                public void m_8073_(GameTestInfo info) {
                }

                @Override
                public void m_142378_(GameTestInfo info) {
                    close();
                }

                @Override
                public void m_8066_(GameTestInfo info) {
                    close();
                }
            });
            // Registration comes last, so no handler can run before location, fields and the
            // listener are in place.
            MinecraftForge.EVENT_BUS.register(this);
        }

        private Object read(String name) {
            try {
                // The spawner fields are static, hence the null receiver.
                return this.fields.get(name).get(null);
            } catch (IllegalAccessException failure) {
                throw new AssertionError("Cannot read Sect-N field " + name, failure);
            }
        }

        private void watch(UUID id, String... workKeys) {
            this.ids.add(id);
            this.keys.addAll(List.of(workKeys));
        }

        /**
         * Reports only entries for this chunk's location and the watched ids and keys, not whole
         * spawner tables. NPCS_WAITING_FOR_ENTITY_VISIBILITY is probed with entity ids and the
         * rest with work keys. MISSING_CONFIRMATION_TICKS reports the stored value ("null" when
         * absent), and the others report membership. A field that is neither a Set nor a Map
         * yields an empty map.
         */
        private Map<String, Object> runtime() {
            Map<String, Object> result = new LinkedHashMap<>();
            Object intents = ((Map<?, ?>) read("CHUNK_INTENTS")).get(this.location);
            // No intent entry for the location gives an empty list. The key set is copied so the
            // log does not hold the live map.
            result.put("intentKeys", intents instanceof Map<?, ?> map ? List.copyOf(map.keySet()) : List.of());
            for (String name : List.of("CHUNK_INTENTS_AWAITING_FINAL_SAVE", "CHUNK_INTENTS_SAVED_FOR_EVICTION")) {
                result.put(name, ((Set<?>) read(name)).contains(this.location));
            }
            result.put("unloadImage", ((Map<?, ?>) read("UNLOAD_SAVE_IMAGES_FOR_GAME_TEST")).containsKey(this.location));
            for (String name : List.of("PENDING_PUBLICATION_ACK_KEYS", "PENDING_KEYS", "PENDING_VALIDATION_KEYS",
                    "VALIDATED_KEYS_THIS_PROCESS", "MISSING_CONFIRMATION_TICKS", "NPCS_WAITING_FOR_ENTITY_VISIBILITY")) {
                Object value = read(name);
                Map<Object, Object> scoped = new LinkedHashMap<>();
                for (Object key : name.equals("NPCS_WAITING_FOR_ENTITY_VISIBILITY") ? this.ids : this.keys) {
                    if (value instanceof Set<?> set) {
                        scoped.put(key, set.contains(key));
                    } else if (value instanceof Map<?, ?> map) {
                        scoped.put(key, name.equals("MISSING_CONFIRMATION_TICKS")
                                ? String.valueOf(map.get(key)) : map.containsKey(key));
                    }
                }
                result.put(name, scoped);
            }
            return result;
        }

        /**
         * dist2 is the squared distance to the centre of npcPos, so a body 3 blocks east of that
         * centre shows 9.0. inQuery tells whether its bounding box meets the same 8-block-inflated
         * box that sample queries, which separates "not in the query area" from "not returned by
         * the query".
         */
        private String body(Entity entity) {
            if (entity == null) {
                return "null";
            }
            String text = "{uuid=" + entity.m_20148_() + ", ref=" + System.identityHashCode(entity)
                    + ", type=" + entity.m_6095_()
                    + ", dimension=" + entity.m_9236_().m_46472_().m_135782_()
                    + ", pos=" + entity.m_20182_() + ", delta=" + entity.m_20184_()
                    + ", dist2=" + entity.m_20182_().m_82557_(Vec3.m_82512_(this.npcPos))
                    + ", age=" + entity.f_19797_ + ", alive=" + entity.m_6084_()
                    + ", removed=" + entity.m_213877_() + ", removal=" + entity.m_146911_()
                    + ", added=" + entity.isAddedToWorld()
                    + ", inQuery=" + new AABB(this.npcPos).m_82400_(8.0)
                            .m_82381_(entity.m_20191_());
            // Index, residency and chunk-status fields are only available for bodies in a
            // ServerLevel.
            if (entity.m_9236_() instanceof ServerLevel actorLevel) {
                text += ", indexed=" + (actorLevel.m_8791_(entity.m_20148_()) == entity)
                        + ", resident=" + ChunkResidency.isResident(actorLevel, entity.m_20183_())
                        + ", entitiesLoaded=" + actorLevel.m_143319_(
                                new ChunkPos(entity.m_20183_()).m_45588_())
                        + ", entityTicking=" + actorLevel.m_143340_(entity.m_20183_());
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                text += ", sect=" + npc.getSectId() + ", health=" + npc.m_21223_()
                        + ", soul=" + npc.isNpcSoulState() + ", noAi=" + npc.m_21525_()
                        + ", persistence=" + npc.m_21532_();
            }
            return text + "}";
        }

        /**
         * Matches either a watched UUID or any wandering cultivator carrying this sect id, so
         * bodies with unexpected UUIDs are caught too.
         */
        private boolean matches(Entity entity) {
            return this.ids.contains(entity.m_20148_())
                    || entity instanceof WanderingCultivatorEntity npc && this.sectId.equals(npc.getSectId());
        }

        private void sample(String phase) {
            sample(phase, true);
        }

        /**
         * Increments sequence on every call, from any thread. World, chunk and saved-data reads
         * happen only on the server thread; other threads log just the runtime tables and
         * counters.
         */
        private void sample(String phase, boolean includeBodies) {
            boolean mainThread = this.level.m_7654_().m_18695_();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("scenario", this.scenario);
            result.put("phase", phase);
            result.put("sequence", ++this.events);
            result.put("thread", Thread.currentThread().getName());
            result.put("mainThread", mainThread);
            result.put("gameTime", this.level.m_46467_());
            result.put("dimension", this.level.m_46472_().m_135782_().toString());
            result.put("center", this.center);
            result.put("chunk", this.chunk);
            result.put("sect", this.sectId);
            result.put("runtime", runtime());
            result.put("eventCounts", List.of(this.saveBefore, this.saveAfter, this.unloadBefore,
                    this.unloadAfter, this.joins, this.leaves));
            if (mainThread) {
                // Null unless the chunk is fully loaded. lastChunk keeps the last non-null chunk,
                // so the unsaved flag can still be reported after it stops being visible.
                LevelChunk current = this.level.m_7726_().m_7131_(this.chunk.f_45578_, this.chunk.f_45579_);
                if (current != null) {
                    this.lastChunk = current;
                }
                result.put("visibleFull", current != null);
                result.put("lastChunkUnsaved", this.lastChunk == null ? "unknown" : this.lastChunk.m_6344_());
                result.put("entitiesLoaded", this.level.m_143319_(this.chunk.m_45588_()));
                result.put("entityTicking", this.level.m_143340_(this.center));
                result.put("replayCount", SectSettlementFeature.DeferredSectNpcSpawner
                        .replayCountForGameTest(this.prefix));
                Map<String, Object> journals = new LinkedHashMap<>();
                for (String key : this.keys) {
                    SectSavedData.DeferredSectWorkSnapshot row = this.data.deferredSectWorkSnapshot(key);
                    journals.put(key, row == null ? "null" :
                            "{state=" + row.state() + ", attempts=" + row.attempts()
                                    + ", last=" + row.lastAttemptTick() + ", next="
                                    + row.nextEligibleTick() + ", payloadKeys="
                                    + row.payload().m_128431_() + ", steps=" + row.completedSteps() + "}");
                }
                result.put("journals", journals);
                result.put("compactClaim", this.data.hasSpawnClaim(this.sectId, "sect_n_durable_compact"));
                Map<UUID, String> membership = new LinkedHashMap<>();
                for (UUID id : this.ids) {
                    membership.put(id, "registered=" + this.data.isRegisteredNpcMember(this.sectId, id)
                            + ", expedition=" + this.data.isMemberOnExpedition(this.sectId, id));
                }
                result.put("members", membership);
                // Chunk events and heartbeats pass false to avoid scanning every entity in every
                // level. The terminal sample passes true.
                if (includeBodies) {
                    // Every level is scanned because a matching body may sit in another dimension.
                    // References are only added and never removed, so observedBodies also lists
                    // bodies that have since left.
                    for (ServerLevel candidate : this.level.m_7654_().m_129785_()) {
                        for (Entity entity : GameTestEntityIsolationHooks.loadedEntitySnapshot(candidate)) {
                            if (matches(entity)) {
                                this.references.add(entity);
                            }
                        }
                    }
                    Map<String, String> indexed = new LinkedHashMap<>();
                    for (ServerLevel candidate : this.level.m_7654_().m_129785_()) {
                        for (UUID id : this.ids) {
                            indexed.put(candidate.m_46472_().m_135782_() + "/" + id,
                                    body(candidate.m_8791_(id)));
                        }
                    }
                    result.put("directLookups", indexed);
                    result.put("observedBodies", this.references.stream().map(this::body).toList());
                    List<WanderingCultivatorEntity> nearby = this.level.m_6443_(WanderingCultivatorEntity.class,
                            new AABB(this.npcPos).m_82400_(8.0),
                            npc -> this.sectId.equals(npc.getSectId()));
                    result.put("queryAabb", new AABB(this.npcPos).m_82400_(8.0));
                    result.put("queryCount", nearby.size());
                    result.put("queryBodies", nearby.stream().map(this::body).toList());
                }
            }
            TeldavoCultivationMod.LOGGER.info("SECT_N_READONLY_DIAGNOSTIC {}", result);
        }

        private void chunkEvent(String phase, ChunkEvent event, CompoundTag image) {
            // Bus events arrive for every level and chunk. Only this level and chunk are logged,
            // and nothing is logged once closed.
            if (this.closed || event.getLevel() != this.level || !event.getChunk().m_7697_().equals(this.chunk)) {
                return;
            }
            this.lastChunk = event.getChunk();
            List<String> journals = new ArrayList<>();
            if (image != null) {
                // 10 is the compound tag type id
                for (Tag raw : image.m_128437_("teldavoSectDeferredWork", 10)) {
                    CompoundTag row = (CompoundTag) raw;
                    // Keeps only deferred-work rows whose key carries this sect's "sectId|"
                    // prefix.
                    if (row.m_128461_("key").startsWith(this.prefix)) {
                        journals.add("{key=" + row.m_128461_("key") + ", state=" + row.m_128461_("state")
                                + ", attempts=" + row.m_128451_("attempts") + ", next="
                                + row.m_128454_("nextEligibleTick") + ", payloadKeys="
                                + row.m_128469_("payload").m_128431_() + "}");
                    }
                }
            }
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_CHUNK scenario={} phase={} chunk={} dirty={} journals={}",
                    this.scenario, phase, this.chunk, event.getChunk().m_6344_(), journals);
            sample(phase, false);
        }

        /**
         * The HIGHEST and LOWEST listeners for the same event bracket all other listeners, so
         * comparing before and after shows what other handlers changed. Counters track only this
         * chunk.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void saveBefore(ChunkDataEvent.Save event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.saveBefore++;
            }
            // Save events carry the NBT being written, and unload and load events have none. That
            // is why only save phases list journal rows.
            chunkEvent("save-before", event, event.getData());
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void saveAfter(ChunkDataEvent.Save event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.saveAfter++;
            }
            chunkEvent("save-after", event, event.getData());
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void unloadBefore(ChunkEvent.Unload event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.unloadBefore++;
            }
            chunkEvent("unload-before", event, null);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void unloadAfter(ChunkEvent.Unload event) {
            if (event.getLevel() == this.level && event.getChunk().m_7697_().equals(this.chunk)) {
                this.unloadAfter++;
            }
            chunkEvent("unload-after", event, null);
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void load(ChunkEvent.Load event) {
            chunkEvent("load", event, null);
        }

        /**
         * receiveCanceled lets joins that another listener cancelled still be counted and logged,
         * with the canceled flag. Events off the server thread are ignored.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void join(EntityJoinLevelEvent event) {
            if (this.closed || !this.level.m_7654_().m_18695_() || !matches(event.getEntity())) {
                return;
            }
            this.joins++;
            this.references.add(event.getEntity());
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_ENTITY scenario={} event=join canceled={} body={}",
                    this.scenario, event.isCanceled(), body(event.getEntity()));
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void leave(EntityLeaveLevelEvent event) {
            if (this.closed || !this.level.m_7654_().m_18695_() || !matches(event.getEntity())) {
                return;
            }
            this.leaves++;
            this.references.add(event.getEntity());
            TeldavoCultivationMod.LOGGER.info(
                    "SECT_N_READONLY_ENTITY scenario={} event=leave body={}", this.scenario, body(event.getEntity()));
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void tick(TickEvent.ServerTickEvent event) {
            // Fires when game time is a multiple of 100, at the END phase, which is every 5
            // seconds at 20 ticks per second. A tick whose time skips past such a multiple logs no
            // heartbeat.
            if (!this.closed && event.getServer() == this.level.m_7654_()
                    && event.phase == TickEvent.Phase.END && this.level.m_46467_() % 100L == 0L) {
                sample("heartbeat", false);
            }
        }

        /**
         * Unregisters before the final sample, so the terminal log is the last line this instance
         * writes and includes bodies.
         */
        private void close() {
            if (this.closed) {
                return;
            }
            this.closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
            sample("test-terminal");
        }
    }

    /**
     * Collects non-removed wandering cultivators in every loaded level that carry sectId or have
     * expectedId. A null expectedId matches on sect only.
     */
    private static List<WanderingCultivatorEntity> loadedSectProbeBodies(ServerLevel level,
            String sectId, UUID expectedId) {
        List<WanderingCultivatorEntity> bodies = new ArrayList<>();
        for (ServerLevel loadedLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : GameTestEntityIsolationHooks.loadedEntitySnapshot(loadedLevel)) {
                if (entity instanceof WanderingCultivatorEntity npc
                        && !npc.m_213877_()
                        && (sectId.equals(npc.getSectId())
                                || expectedId != null && expectedId.equals(npc.m_20148_()))) {
                    bodies.add(npc);
                }
            }
        }
        return bodies;
    }

    /**
     * Passes only for the exact object the level's UUID index returns: alive, not removed, not in
     * soul state, in level, with the expected id and sect, and registered as a member. A different
     * body with the same UUID fails. expectedId must be non-null whenever expectedBody is.
     */
    private static void assertCanonicalSectProbeBody(GameTestHelper helper, ServerLevel level,
            SectSavedData data, String sectId, UUID expectedId,
            WanderingCultivatorEntity expectedBody) {
        helper.m_246336_(expectedBody != null && expectedBody.m_6084_()
                && !expectedBody.m_213877_() && !expectedBody.isNpcSoulState()
                && expectedBody.m_9236_() == level && expectedId.equals(expectedBody.m_20148_())
                && sectId.equals(expectedBody.getSectId())
                && level.m_8791_(expectedId) == expectedBody
                && data.isRegisteredNpcMember(sectId, expectedId),
                "Sect-N uniqueness requires the original live, indexed, registered body for "
                        + expectedId + "; expected=" + expectedBody
                        + "; indexed=" + level.m_8791_(expectedId));
    }

    private static String describeSectProbeBodies(List<WanderingCultivatorEntity> bodies) {
        return bodies.stream()
                .map(npc -> "{uuid=" + npc.m_20148_() + ", ref=" + System.identityHashCode(npc)
                        + ", dimension=" + npc.m_9236_().m_46472_().m_135782_()
                        + ", pos=" + npc.m_20182_() + ", sect=" + npc.getSectId()
                        + ", alive=" + npc.m_6084_() + ", removed=" + npc.m_213877_() + "}")
                .toList().toString();
    }

    /**
     * Resets spawner runtime and releases the work chunk even when probe is null, so a probe that
     * failed to start still leaves no forced chunk behind.
     */
    private static void cleanupSectNDurableProbe(ServerLevel level, SectSavedData data,
            SectSettlementFeature.SectNDurableWorkProbe probe, ChunkPos workChunk) {
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            // Uses the same "sectId|" prefix form as probeSectPrefix, so only this sect's deferred
            // work is cleared.
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    /**
     * The id is the dimension id plus the block x and z. For example, minecraft:overworld at x=16,
     * z=-32 gives "minecraft:overworld:16,-32". Y is ignored, so centres that differ only in
     * height share an id.
     */
    private static String sectIdFor(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    /**
     * Moves the point to 4 blocks inside its chunk's minimum corner on x and z, keeping y. For
     * example, absolute x=37 gives 36 (chunk min 32), and x=-5 gives -12 (chunk min -16).
     */
    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    /**
     * Tries the level's UUID index first and falls back to an 8-block box search around center
     * when the index misses. At most one of the two paths runs.
     */
    private static void discardExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_()))
                .forEach(Entity::m_146870_);
    }

    /**
     * Uses the same two-step lookup as discardExistingSectNDurableNpc, so the two agree on what
     * counts as existing.
     */
    private static boolean hasExistingSectNDurableNpc(ServerLevel level, BlockPos center, String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        return level.m_8791_(id) instanceof WanderingCultivatorEntity
                || !level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }

    /**
     * Worldgen prefilter regression. The sect feature must:
     *
     * <ul>
     *   <li>prefilter per-chunk without ever skipping a chunk that places part
     *       of the sect;</li>
     *   <li>be strictly deterministic per seed/cell;</li>
     *   <li>start its anchor candidates with the legacy anchor, keep them
     *       distinct and keep each influence window inside its own cell.</li>
     * </ul>
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        // Fixed seed, so every run scans the same cells and a failure can be replayed exactly.
        long seed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Scans a 13 by 13 block of cells (169 in all). Each cell is 32 chunks wide, so cell cx
        // starts at chunk cx * 32.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                // Computes the digest twice from the same inputs. Any hidden state or unseeded
                // randomness shows up as a mismatch.
                long[] geometry = SectSettlementFeature.cellGeometryDigestForTest(
                        seed, cx * 32, cz * 32);
                long[] replay = SectSettlementFeature.cellGeometryDigestForTest(
                        seed, cx * 32, cz * 32);
                helper.m_246336_(java.util.Arrays.equals(geometry, replay),
                        "Cell geometry must be deterministic for the same seed/cell");

                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(
                        seed, cx * 32, cz * 32, 15);
                // Only slots 1 to 7 of the audit array are read here, and their meaning is fixed
                // by position. Reordering the audit output breaks these reads silently.
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];

                // Skipped and placing chunks must always sum to the full scan.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");

                // Cells that place nothing are only checked by the sum rule above, since there is
                // no target chunk to protect.
                if (placing > 0L) {
                    placingCellsChecked++;
                    // The prefilter may only ever skip non-placing chunks.
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Placing chunks reach at most Chebyshev distance 12. Chunks at distance 13
                    // and beyond are what the corner check below expects to be cut.
                    helper.m_246336_(maxPlacingCheby
                                    <= 12L,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    // The far +-13 corners of a placing cell must be prefiltered.
                    if (cornerNeSkipped && cornerSwSkipped) {
                        // Only cells where both far corners were skipped count. The final check
                        // needs every placing cell to reach this point.
                        cornerCutCells++;
                    }
                }
            }
        }
        // Without this guard, a seed that places no sect in the scanned area would pass every
        // per-cell check vacuously.
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the "
                        + "prefilter (" + cornerCutCells + " of " + placingCellsChecked + ")");

        // Candidate anchors: the legacy anchor comes first, all are distinct,
        // and each influence window stays inside its own cell.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed,
                        cx * 32, cz * 32, 1.0F);
                // The lower bound cx * 32 + 13 and span 6 match the window rule checked below.
                // Valid anchors run from cell start + 13 to cell start + 18. For example, cell cx
                // = 1 covers chunks 32..63, so anchors must lie in 45..50.
                int[] candidates = SectSiteSelector.candidateChunks(legacy[3],
                        cx * 32 + 13, cz * 32 + 13,
                        6, (int) legacy[1], (int) legacy[2], 36);
                helper.m_246336_(candidates[0] == (int) legacy[1]
                                && candidates[1] == (int) legacy[2],
                        "Candidate 0 must always be the legacy anchor");
                java.util.Set<Long> distinct = new java.util.HashSet<>();
                // Candidates come back as a flat array of x, z pairs, so the candidate count is
                // length / 2.
                for (int i = 0; i < candidates.length / 2; i++) {
                    int chunkX = candidates[i * 2];
                    int chunkZ = candidates[i * 2 + 1];
                    // The mask stops a negative chunkZ from sign-extending into the high 32 bits.
                    // Without it, different x, z pairs could produce the same key.
                    helper.m_246336_(distinct.add(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL)),
                            "Candidate anchors must be distinct so no probe budget is wasted");
                    // A ±13 window must fit within the 32 chunks of its own cell, so neighbouring
                    // cells' sects can never overlap.
                    helper.m_246336_(chunkX - 13
                                    >= cx * 32
                                    && chunkX + 13
                                    <= cx * 32 + 31
                                    && chunkZ - 13
                                    >= cz * 32
                                    && chunkZ + 13
                                    <= cz * 32 + 31,
                            "Every candidate's +-13-chunk influence window must stay inside its "
                                    + "own cell");
                }
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        // Builds 104 input stacks: 100 single raw iron, two diamond stacks of 40, and two swords.
        java.util.List<net.minecraft.world.item.ItemStack> input = new java.util.ArrayList<>();
        for (int i = 0; i < 100; i++) {
            input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_151050_, 1));
        }
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 40));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        input.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42388_));
        int inputSize = input.size();

        java.util.List<net.minecraft.world.item.ItemStack> merged =
                com.teldavo.cultivation.event.SectDropMergeHandler.mergeStacks(input);
        // Losing items would not make this fail. The per-item totals below catch that.
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");

        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (net.minecraft.world.item.ItemStack stack : merged) {
            // Each stack is checked against its own max size, so merged stacks must be split at 64
            // rather than summed into one.
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(net.minecraft.world.item.Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(net.minecraft.world.item.Items.f_42388_)) {
                swords += stack.m_41613_();
                // Swords cannot stack, so every sword must stay a stack of exactly 1.
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                // Any stack that is not iron, diamond or sword fails here, so merging cannot
                // convert or invent items.
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        // 100 iron -> 64+36 (2 stacks); 80 diamonds -> 64+16 (2 stacks);
        // 2 swords -> 2 single stacks.
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got "
                        + merged.size());
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int low = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.minOriginCoordinateForTest();
        int high = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // 176 * 8 = 1408 is the upper bound the maximum origin may not exceed.
        helper.m_246336_(high <= 176 * 8,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + high);
        // 256 synthetic souls times 40 visits checks 10240 origins against the same bounds on both
        // axes.
        for (int s = 0; s < 256; s++) {
            // The constant multipliers only spread the UUID bits so each soul differs. Both halves
            // depend on s, so no two souls repeat.
            java.util.UUID soul = new java.util.UUID(
                    0x9E3779B97F4A7C15L * (s + 1),
                    0xC2B2AE3D27D4EB4FL * (s + 1) + 7L);
            for (int visit = 0; visit < 40; visit++) {
                int[] origin = com.teldavo.cultivation.worldgen.NaiheBridgeBuilder
                        .originSeedForTest(soul, visit);
                helper.m_246336_(origin[0] >= low && origin[0] <= high
                                && origin[1] >= low && origin[1] <= high,
                        "Every difu bridge origin must stay within the bounded near-spawn box, got ["
                                + origin[0] + ", " + origin[1] + "]");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void clearsFullGroundsVegetationWhilePreservingTemplateLogs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        int groundY = center.m_123342_() - 1;
        // The box spans 21 by 21 columns around the center and covers the full build height of the
        // level, not a fixed band above the ground.
        BoundingBox bounds = new BoundingBox(
                center.m_123341_() - 10,
                level.m_141937_(),
                center.m_123343_() - 10,
                center.m_123341_() + 10,
                level.m_151558_() - 1,
                center.m_123343_() + 10);
        // Placed 30 blocks above the ground, beyond a +24 ceiling. The fixture setup must still
        // clear it, so leftovers from earlier runs cannot leak into this test.
        BlockPos reusableWorldSentinel = new BlockPos(center.m_123341_() - 4, groundY + 30, center.m_123343_() + 2);
        level.m_7731_(reusableWorldSentinel, Blocks.f_50069_.m_49966_(), 2);

        prepareFlatGround(level, bounds, groundY);
        helper.m_246336_(level.m_8055_(reusableWorldSentinel).m_60795_(),
                "Fixture setup must clear per-column residue above the old +24 cleanup ceiling");

        int treeX = center.m_123341_();
        int treeZ = center.m_123343_();
        for (int y = groundY + 1; y <= groundY + 13; y++) {
            set(level, treeX, y, treeZ, Blocks.f_49999_);
        }
        // The canopy overlaps the top of the trunk (groundY + 11 to + 13). The Manhattan limit of
        // 3 drops the four corners of each 5 by 5 layer.
        for (int y = groundY + 11; y <= groundY + 16; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (Math.abs(dx) + Math.abs(dz) <= 3) {
                        set(level, treeX + dx, y, treeZ + dz, Blocks.f_50050_);
                    }
                }
            }
        }
        set(level, treeX + 2, groundY + 7, treeZ, Blocks.f_50191_);           // vine
        set(level, treeX + 1, groundY + 1, treeZ + 1, Blocks.f_50034_);        // grass
        for (int y = groundY + 1; y <= groundY + 6; y++) {
            set(level, treeX - 4, y, treeZ + 2, Blocks.f_50571_);              // bamboo
        }
        set(level, treeX + 4, groundY + 1, treeZ + 4, Blocks.f_50072_);        // mushroom
        set(level, treeX + 6, groundY + 10, treeZ, Blocks.f_50050_);           // detached floating leaves

        // Only this column's x, z is in the protected footprint. The leaves next to it are in an
        // unprotected column and must still be cleared.
        int protectedX = center.m_123341_() + 5;
        int protectedZ = center.m_123343_() + 5;
        java.util.Set<Long> protectedFootprint = new java.util.HashSet<>();
        protectedFootprint.add(packXZ(protectedX, protectedZ));
        for (int y = groundY + 1; y <= groundY + 4; y++) {
            set(level, protectedX, y, protectedZ, Blocks.f_50000_);
        }
        set(level, protectedX + 1, groundY + 3, protectedZ, Blocks.f_50051_);

        // The same footprint set passed here is the one the protected-log check relies on.
        // Protection is looked up per column by packed x, z.
        boolean changed = invokeClearSectGrounds(level, center, 4, bounds, protectedFootprint);
        helper.m_246336_(changed, "Sect grounds cleanup should report changed blocks");

        // Checks mid-trunk and upper canopy, which shows the cleanup reaches above the ground
        // layer and does not only strip surface plants.
        assertAir(helper, level, treeX, groundY + 6, treeZ, "natural trunk");
        assertAir(helper, level, treeX + 1, groundY + 14, treeZ, "natural canopy");
        assertAir(helper, level, treeX + 2, groundY + 7, treeZ, "vine");
        assertAir(helper, level, treeX + 1, groundY + 1, treeZ + 1, "grass under canopy");
        assertAir(helper, level, treeX - 4, groundY + 5, treeZ + 2, "bamboo");
        assertAir(helper, level, treeX + 4, groundY + 1, treeZ + 4, "mushroom");
        // These leaves touch no trunk, so clearing must not depend on connection to a tree.
        assertAir(helper, level, treeX + 6, groundY + 10, treeZ, "floating leaves");
        helper.m_246336_(level.m_8055_(new BlockPos(protectedX, groundY + 2, protectedZ)).m_60713_(Blocks.f_50000_),
                "Protected template log should remain");
        assertAir(helper, level, protectedX + 1, groundY + 3, protectedZ,
                "leaves beside protected template log");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedArrayCoreActivatesWithSectRadius(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Four distinct positions, each three blocks from the core, fill the slots that the array
        // tests reuse.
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
        int plannedRadius = 73;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85801L, corePos,
                true, plannedRadius);
        // Every replacement slot is claimed for the sect before the core is registered and
        // configured.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        boolean configured = core.configureGeneratedSectArray(sect.name,
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius), plannedRadius);
        helper.m_246336_(configured, "Generated sect array core should configure successfully");
        helper.m_246336_(core.isActive(), "Generated sect array core should activate immediately");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.SECT_PROTECTION),
                "Generated array should enable sect protection");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.MAZE),
                "Generated array should enable maze formation");
        // The fourth slot is an immortal spirit vein core, not a rejuvenation flag, so no
        // rejuvenation formation may appear.
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
                "Generated array should not enable rejuvenation after that slot becomes a spirit core");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Sect protection flag radius should match generated sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Maze flag radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(level.m_8055_(secondSpiritCorePos).m_60713_(
                        com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get()),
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86201L, corePos,
                true, plannedRadius);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // Nothing configures the core directly here. It must stay inactive until its own tick
        // reads the registered sect data.
        helper.m_246336_(!core.isActive(), "Generated array core should start inactive before lazy tick");
        // The claims and registerCore above must come before this tick. Otherwise lazy activation
        // has no sect record to configure from.
        core.serverTick();
        // Only the protection and maze slots count as flags. The two spirit core slots are not
        // counted.
        helper.m_246336_(core.scanFlagsCount() == 2,
                "Lazy configured generated core should see the two generated flags");
        helper.m_246336_(core.isActive(), "Generated array core should lazy-activate from sect saved data");
        helper.m_246336_(core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.SECT_PROTECTION),
                "Lazy activation should enable sect protection");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == plannedRadius,
                "Lazy sect protection radius should match generated sect radius");
        // With a radius of 81, the maze radius is expected to be 79.
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Lazy maze radius should be two blocks smaller than sect protection radius");
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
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
        // The core is first configured with 31 (maze 29), then expected to move to 92 (maze 90)
        // from the saved data alone.
        int staleRadius = 31;
        int correctedRadius = 92;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86202L, corePos,
                true, staleRadius);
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

        // Registering again with the corrected radius is expected to replace the stored radius.
        // The next call reads it from saved data.
        data.registerCore(sect.id, corePos, correctedRadius);
        // The core is already active at this point, so this checks that active cores are
        // reconfigured too, not only inactive ones.
        boolean recalibrated = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(recalibrated, "Active generated core should recalibrate from sect saved data");
        helper.m_246336_(core.getFlagEffectRadius(protectionFlagPos) == correctedRadius,
                "Recalibrated protection flag radius should match the saved sect radius");
        helper.m_246336_(core.getFlagEffectRadius(mazeFlagPos) == correctedRadius - 2,
                "Recalibrated maze flag radius should stay two blocks smaller than sect protection");
        helper.m_246336_(!core.hasActiveFormation(com.teldavo.cultivation.cultivation.qi.formation.FormationType.REJUVENATION),
                "Recalibration should not recreate a rejuvenation formation without its flag");
        // The protection flag is not at the core. The sphere must still be centered on the core
        // position, not the flag.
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

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        SectSavedData data = SectSavedData.get(level);
        int plannedRadius = 75;
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_203L, corePos, true, plannedRadius);
        // All four replacement claims and the core registration come before the first configure,
        // because that call reads the sect saved data.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, plannedRadius);

        // The first configure must succeed so that the later refusal is caused by the explicit
        // deactivation and not by missing sect setup.
        boolean configured = data.configureGeneratedArrayCoreIfReady(level, core);
        helper.m_246336_(configured, "Generated core should activate from sect saved data before deactivation test");
        core.deactivate();
        helper.m_246336_(!core.isActive(), "Generated core should be inactive after explicit deactivation");

        // Same call as before. The only difference is the core's inactive state, so a true result
        // here would mean a silent reactivation.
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

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        int plannedRadius = 57;
        boolean configured = core.configureGeneratedSectArray(
                "Reload Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius
        );
        helper.m_246336_(configured, "Generated sect array core should configure before reload test");

        // The saved tag is loaded into a fresh block entity. Only what survives NBT can make the
        // sphere and flag radii assertions pass.
        CompoundTag saved = core.m_187480_();
        FormationCorePlateBlockEntity reloaded = new FormationCorePlateBlockEntity(
                corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_()
        );
        reloaded.m_142466_(saved);

        List<FormationCorePlateBlockEntity.FormationSphere> protectionSpheres = reloaded.getSectProtectionSpheres();
        helper.m_246336_(protectionSpheres.size() == 1, "Reloaded sect protection should keep one sphere for its flag");
        FormationCorePlateBlockEntity.FormationSphere sphere = protectionSpheres.get(0);
        helper.m_246336_(
                sphere.center().equals(corePos),
                "Reloaded sect protection sphere should be centered on the linked core plate (v0.1.996)"
        );
        helper.m_246336_(sphere.radius() == plannedRadius, "Reloaded sect protection sphere radius should match generated sect radius");
        // With planned radius 57 the maze flag must come back as 55.
        helper.m_246336_(
                reloaded.getFlagEffectRadius(mazeFlagPos) == plannedRadius - 2,
                "Reloaded maze flag radius should stay two blocks smaller than sect protection radius"
        );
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

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        int plannedRadius = 49;
        boolean configured = core.configureGeneratedSectArray(
                "Transient Registry Test Sect",
                generatedFlagRadii(protectionFlagPos, mazeFlagPos, plannedRadius),
                plannedRadius
        );
        helper.m_246336_(configured, "Generated sect array core should configure before registry reload test");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core), "Activated sect protection dome should be registered before transient removal");

        // Removal alone must drop the runtime dome. The next two calls restore the entity without
        // calling any activation method.
        core.m_7651_();
        helper.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core), "Transient removal should unregister the runtime dome");

        core.m_6339_();
        // Re-registration is expected from the tick, not from clearing the removed state, so the
        // tick has to run before the assertion.
        core.serverTick();
        helper.m_246336_(core.isActive(), "Core should stay active after transient removal");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core), "Active sect protection dome should re-register without manual reactivation");
        helper.m_177412_();
    }

    private static void clearHistoricalFormationBarriersInChunk(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.m_7103_();
        boolean changed = false;
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections whose palette holds no barrier are skipped, so the 4096-cell scan runs only
            // where a barrier can exist.
            if (!section.m_63002_(state -> state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()))) {
                continue;
            }
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        if (section.m_62982_(localX, localY, localZ).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                            section.m_62991_(localX, localY, localZ, Blocks.f_50016_.m_49966_(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // The chunk is flagged only when a cell was actually cleared, so chunks without barriers
        // stay untouched.
        if (changed) {
            chunk.m_8092_(true);
        }
    }

    /**
     * Sect protection must not replace terrain with invisible barrier blocks.
     * Water and crops must keep visual state while the generated dome shell still blocks hostile movement.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionShellPreservesWaterAndFarmlandCrops(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 4;

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        // Water, crop and stone each sit exactly radius blocks from the core, so all three cells
        // lie on the shell.
        BlockPos waterPos = corePos.m_122030_(radius);
        BlockPos cropPos = corePos.m_122025_(radius);
        BlockPos solidShellPos = corePos.m_122020_(radius);

        // Age 5 rather than the default, so the later age check can tell preserved state from a
        // reset crop.
        BlockState wheatAgeFive =
                ((CropBlock) Blocks.f_50092_).m_52289_(5);

        level.m_7731_(waterPos, Blocks.f_49990_.m_49966_(), 2);
        level.m_7731_(cropPos.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
        level.m_7731_(cropPos, wheatAgeFive, 2);
        level.m_7731_(solidShellPos, Blocks.f_50069_.m_49966_(), 2);

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;

        boolean configured = core.configureGeneratedSectArray(
            "Visual Shell Test",
            Map.of(protectionFlagPos, radius),
            radius
        );
        helper.m_246336_(configured, "Sect protection core should activate for visual shell test");

        helper.m_246336_(core.isProtectedShellBlock(waterPos.m_121878_()), "Water shell cell should remain registered as a protected shell block");
        helper.m_246336_(core.isProtectedShellBlock(cropPos.m_121878_()), "Crop shell cell should remain registered as a protected shell block");
        // Solid terrain counts as shell through geometry alone. Only water and crops are indexed
        // as pass-through cells below.
        helper.m_246336_(core.isProtectedShellBlock(solidShellPos.m_121878_()), "Solid terrain should be protected by shell geometry without a copied terrain index");
        helper.m_246336_(core.hasPassThroughProtectedShellBlocks(), "Sect protection core should index preserved visual shell cells for collision repair");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(waterPos.m_121878_()), "Water shell cell should use event-layer collision instead of replacement");
        helper.m_246336_(core.isPassThroughProtectedShellBlock(cropPos.m_121878_()), "Crop shell cell should use event-layer collision instead of replacement");

        helper.m_246336_(level.m_8055_(waterPos).m_60713_(Blocks.f_49990_), "Sect protection shell should not replace water with invisible barrier blocks");
        helper.m_246336_(level.m_8055_(cropPos).m_60713_(Blocks.f_50092_), "Sect protection shell should not replace farmland crops");
        helper.m_246336_(
            level.m_8055_(cropPos).m_61143_(CropBlock.f_52244_).intValue() == 5,
            "Sect protection shell should preserve crop age"
        );
        helper.m_246336_(!level.m_8055_(waterPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()), "Water shell cell should not become the physical barrier block");
        helper.m_246336_(!level.m_8055_(cropPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()), "Crop shell cell should not become the physical barrier block");

        CompoundTag compactShellMetadata = core.m_187480_();
        // Type 10 selects compound entries. An absent key yields an empty list, so this check also
        // passes when nothing was copied at all.
        ListTag savedShellStates = compactShellMetadata.m_128437_("savedShellStates", 10);
        helper.m_246336_(
            !containsShellState(savedShellStates, waterPos)
                && !containsShellState(savedShellStates, cropPos)
                && !containsShellState(savedShellStates, solidShellPos),
            "Unchanged water, crops, and solid terrain must not be copied into core NBT"
        );

        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected zombie entity to be creatable");
        // The zombie stands inside the crop cell itself, so it touches a pass-through shell cell
        // without any movement.
        zombie.m_7678_(
                cropPos.m_123341_() + 0.5D,
                cropPos.m_123342_(),
                cropPos.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        level.m_7967_(zombie);

        helper.m_246336_(core.touchesPassThroughProtectedShellBlock(zombie), "Hostiles touching preserved crop shell cells should still touch the dome wall");
        helper.m_246336_(
            SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(zombie),
            "Living-tick local collision should repel a hostile without a dome-volume scan"
        );
        zombie.m_146870_();

        // The fourth side of the shell is cut to air after configuration, with no notification to
        // the core. Blocking here shows that collision is derived from current shell geometry and
        // not from a stored index.
        BlockPos rawGapPos = corePos.m_122013_(radius);
        level.m_7731_(rawGapPos, Blocks.f_50016_.m_49966_(), 2);
        Zombie rawGapZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(rawGapZombie != null, "Expected raw-gap zombie entity to be creatable");
        rawGapZombie.m_7678_(
                rawGapPos.m_123341_() + 0.5D,
                rawGapPos.m_123342_(),
                rawGapPos.m_123343_() + 0.5D,
                0.0F,
                0.0F
        );
        level.m_7967_(rawGapZombie);
        helper.m_246336_(
                SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(rawGapZombie),
                "A raw setBlock air gap must still be blocked from current local shell geometry"
        );
        rawGapZombie.m_146870_();

        // With radius 4 the path runs from 7 blocks out to 2 blocks out, crossing the shell at 4.
        Vec3 highSpeedStart = Vec3.m_82539_(corePos.m_122013_(radius + 3));
        Vec3 highSpeedEnd = Vec3.m_82539_(corePos.m_122013_(radius - 2));
        Zombie highSpeedZombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(highSpeedZombie != null, "Expected high-speed crossing zombie entity to be creatable");
        // The zombie is placed at the inner endpoint, while the three fields set below hold the
        // outer start. Only a swept check between them can see the crossing.
        highSpeedZombie.m_7678_(
            highSpeedEnd.f_82479_,
            highSpeedEnd.f_82480_,
            highSpeedEnd.f_82481_,
            0.0F,
            0.0F
        );
        level.m_7967_(highSpeedZombie);
        highSpeedZombie.f_19790_ = highSpeedStart.f_82479_;
        highSpeedZombie.f_19791_ = highSpeedStart.f_82480_;
        highSpeedZombie.f_19792_ = highSpeedStart.f_82481_;
        // This guards the fixture itself. If the endpoint touched the shell, the next assertion
        // could pass through the non-swept check.
        helper.m_246336_(
            !core.touchesPassThroughProtectedShellBlock(highSpeedZombie),
            "High-speed fixture endpoint must already be clear of the shell"
        );
        helper.m_246336_(
            SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(highSpeedZombie),
            "Swept living collision must catch an outside-to-inside raw-air shell crossing"
        );
        // A squared distance under 1e-6 means the zombie was put back at the outer start.
        helper.m_246336_(
            highSpeedZombie.m_20182_().m_82557_(highSpeedStart) < 1.0e-6D,
            "Rejected high-speed crossing must return the mover to its pre-crossing side"
        );
        highSpeedZombie.m_146870_();

        ServerPlayer tokenBearer = FakePlayerFactory.get(
            level,
            new GameProfile(UUID.randomUUID(), "swept_shell_token_bearer")
        );
        // The token is linked to this core's position and sect name. That link, and nothing else
        // about the player, distinguishes this crossing from the zombie's.
        helper.m_246336_(
            tokenBearer.m_150109_().m_36054_(SectTokenItem.createLinked(level, corePos, "Visual Shell Test", tokenBearer.m_36316_().getName(), false, 1)),
            "Token-bearer fixture should accept a linked sect token"
        );
        tokenBearer.m_7678_(
            highSpeedEnd.f_82479_,
            highSpeedEnd.f_82480_,
            highSpeedEnd.f_82481_,
            0.0F,
            0.0F
        );
        // Same outside-to-inside path as the zombie, so the token is the only difference between
        // the two cases.
        tokenBearer.f_19790_ = highSpeedStart.f_82479_;
        tokenBearer.f_19791_ = highSpeedStart.f_82480_;
        tokenBearer.f_19792_ = highSpeedStart.f_82481_;
        helper.m_246336_(
            SectTokenItem.playerHasTokenForCore(tokenBearer, level, corePos),
            "Linked token fixture must hold passage authority for this core"
        );
        helper.m_246336_(
            !SectProtectionDomeHandler.enforcePassThroughShellCollisionForGameTest(tokenBearer),
            "A correct linked token must still allow the same swept shell crossing"
        );
        // An authorized mover must stay at the inner endpoint, not be pushed back to the start.
        helper.m_246336_(
            tokenBearer.m_20182_().m_82557_(highSpeedEnd) < 1.0e-6D,
            "Authorized swept crossing must not move the token bearer"
        );
        helper.m_177412_();
    }

    /**
     * Picks a block position in a remote lane chunk far from the arena and fails the test if that
     * chunk is already loaded.
     */
    private static BlockPos remoteUnloadedSourceCore(
            GameTestHelper helper,
            ServerLevel level,
            ChunkPos arenaAnchor,
            int laneIndex,
            int y,
            String requirement
    ) {
        // Lane chunks sit far from the arena: X is scaled by 128 and offset by the lane, Z is 4096
        // chunks back. For anchor (2, -1) and lane 3 that gives chunk (259, -4097).
        int chunkX = arenaAnchor.f_45578_ * 128 + laneIndex;
        int chunkZ = arenaAnchor.f_45579_ - 4096;
        // Fails rather than silently reusing a loaded chunk, because anything a caller proves
        // about unloaded sources would be meaningless if the chunk were already resident.
        helper.m_246336_(
                !level.m_7232_(chunkX, chunkZ),
                requirement + "; lane chunk " + new ChunkPos(chunkX, chunkZ) + " was already loaded"
        );
        // Adding 8 after the shift puts the position in the middle of the chunk. Chunk (259,
        // -4097) gives block X 4152 and Z -65544.
        return new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 8;

        // The absorption share grows by 10 points per tier, from 10% at LOW to 50% at IMMORTAL.
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.LOW) == 10, "Low sect protection flag should absorb 10% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.MID) == 20, "Mid sect protection flag should absorb 20% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.HIGH) == 30, "High sect protection flag should absorb 30% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.SUPREME) == 40, "Supreme sect protection flag should absorb 40% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.IMMORTAL) == 50, "Immortal sect protection flag should absorb 50% of tribulation damage");

        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity coreBlock = level.m_7702_(corePos);
        helper.m_246336_(coreBlock instanceof FormationCorePlateBlockEntity, "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) coreBlock;
        boolean configured = core.configureGeneratedSectArray(
                "Tribulation Share Test",
                Map.of(protectionFlagPos, radius),
                radius
        );
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION), "Active core should expose sect protection formation");

        // A fixed UUID keeps the fake player's identity the same across runs.
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"), "TribulationShare")
        );
        // The player stands one block above the core centre, well inside radius 8.
        player.m_7678_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 1.0D, corePos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The holder name comes from the player, so the token matches the bearer checked by the
        // absorption path.
        ItemStack token = SectTokenItem.createLinked(
                level,
            corePos,
            "Tribulation Share Test",
                player.m_7755_().getString(),
                false,
                1
        );
        helper.m_246336_(player.m_150109_().m_36054_(token), "Fake player should carry a sect token linked to the test core");

        // Qi is read before the hit so that only the spending caused by this absorption is
        // measured.
        long qiBefore = core.getCurrentQi();
        // The flag is IMMORTAL, so at most 50% is blocked: 100 damage leaves 50 on the player.
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F, "Immortal sect protection should leave half of tribulation damage on the player");
        // In this case Qi is spent 1:1 for blocked damage, so 50 blocked points cost exactly 50 Qi
        // and the unblocked half costs nothing.
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L, "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }

/**
 * Game tests for generated sects: how a spirit vein core resolves its tier, how array damage is
 * attributed, and which players an elder offers to take in. Every test uses the same empty
 * template and places everything around one centre at (8, 3, 8).
 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void spiritVeinCoreTierPrefersLiveWorldStateAfterReplacement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        placeSupported(level, corePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());

        // The block entity is built with the supreme state while the world holds the immortal
        // block at corePos. Every assertion below can pass only if tier, capacity and rates come
        // from the world state and not from the constructor argument.
        SpiritVeinCoreBlockEntity staleCore = new SpiritVeinCoreBlockEntity(corePos, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_());
        staleCore.m_142339_(level);
        helper.m_246336_(staleCore.tier() == SpiritVeinCoreTier.IMMORTAL, "Spirit vein core should use the live immortal block state after replacement");
        helper.m_246336_(staleCore.getMaxQi() == SpiritVeinCoreTier.IMMORTAL.maxQi(), "Replaced immortal spirit vein core should expose immortal capacity");
        // A request of 1 is expected to return the immortal tier's orbGain, so the amount received
        // follows the tier and is not just the argument passed back.
        int received = staleCore.receiveQi(QiElement.PURE, 1);
        helper.m_246336_(received == SpiritVeinCoreTier.IMMORTAL.orbGain(), "Replaced immortal spirit vein core should use immortal qi receive rate");
        helper.m_246336_(staleCore.tier().supplyPerSecond() == SpiritVeinCoreTier.IMMORTAL.supplyPerSecond(), "Replaced immortal spirit vein core should use immortal supply rate");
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
        // All four array blocks sit three blocks out from the core, one in each direction. The
        // saboteur and bystander below stand farther out along x.
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        // Each array position is claimed for the sect before the core is registered. The claim is
        // what lets the terrain helper treat the flag as sect property. The bystander check shows
        // that a claim alone is not enough once the block there is ordinary.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 85802L, corePos, true, 64);
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(guard != null, "Expected guard disciple entity to be creatable");
        BlockPos guardPos = corePos.m_7918_(2, 0, 2);
        guard.m_7678_(guardPos.m_123341_() + 0.5, guardPos.m_123342_(), guardPos.m_123343_() + 0.5, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        // The guard is tied to the sect twice, once on the entity and once in the saved data, so
        // the alert can find it among the sect's members.
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected saboteur entity to be creatable");
        saboteur.m_7678_(corePos.m_123341_() + 6.5, corePos.m_123342_(), corePos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(saboteur);

        // The saboteur is passed as the cause, so the enemy record and the guard alert are
        // attributed to it.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy the generated array flag");
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur), "Array flag saboteur should be recorded as a sect enemy");
        // This is checked right after setBlock with no ticks in between, so marking the enemy and
        // retargeting the guard must happen inside the same call.
        helper.m_246336_(guard.m_5448_() == saboteur, "Guard disciple should immediately target the array saboteur");

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 7.5, corePos.m_123342_(), corePos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // An ordinary block goes back at the former flag position. The next removal shows that
        // enemy marking depends on the block actually there, not on the leftover position claim.
        level.m_7731_(protectionFlagPos, Blocks.f_50493_.m_49966_(), 2);
        boolean ordinaryChanged = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, bystander);
        helper.m_246336_(ordinaryChanged, "Spell terrain helper should still change ordinary replacement blocks");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander), "Changing an ordinary block at a former array position should not mark a false saboteur");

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
        guard.m_7678_(guardPos.m_123341_() + 0.5, guardPos.m_123342_(), guardPos.m_123343_() + 0.5, 0.0F, 0.0F);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos, true);
        prepareArrayAlertGuardForGameTest(guard);
        guard.m_21530_();
        level.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, guardPos, null, null, corePos);

        // Each test uses its own fixed profile. FakePlayerFactory caches players by profile, so
        // separate profiles keep membership and enemy state from leaking between tests.
        ServerPlayer member = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000904"), "SectMaintainer"));
        member.m_7678_(corePos.m_123341_() + 6.5, corePos.m_123342_(), corePos.m_123343_() + 0.5, 0.0F, 0.0F);
        // The player joins before touching the array. Current membership is the only thing that
        // separates this case from the saboteur case.
        data.joinPlayer(member, sect.id);
        helper.m_246336_(data.isRegisteredMember(member), "Fake player should be registered as a current member of the generated sect");

        boolean changed = SpellTerrainDestructionHelper.setBlock(level, protectionFlagPos, Blocks.f_50016_.m_49966_(), 2, member);
        helper.m_246336_(changed, "Sect member should still be able to change its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member), "Current sect member maintaining its own array should not be recorded as a sect enemy");
        helper.m_246336_(guard.m_5448_() != member, "Guard disciple should not target a current same-sect player for array maintenance");

        // The rebuild is placed straight into the level. The same enemy and target checks are
        // repeated so that neither removing nor restoring the flag counts against a current
        // member.
        boolean rebuilt = level.m_7731_(protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
        helper.m_246336_(rebuilt, "Sect member should be able to rebuild its own generated array flag block");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, member), "Current sect member rebuilding its own array should still not become a sect enemy");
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
        master.m_21557_(true);
        master.m_20049_("teldavo_gametest:stale_placeholder_master");
        // Starts as null so the finally block can tell whether the fake player was ever created.
        ServerPlayer guest = null;
        try {
            guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000947"), "StaleSectGuest"));
            guest.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
            // The capability gets a sect id that names no registered generated sect. Membership
            // and join checks must ignore it instead of treating the guest as already in a sect.
            CultivationCapability.get(guest).ifPresent(cultivation -> cultivation.setSectId("qingyun"));
            helper.m_246336_(!data.isRegisteredMember(guest), "Placeholder sect id should not count as a registered generated-sect membership");

            CompoundTag snapshot = data.snapshot(guest, master);
            helper.m_246336_(snapshot.m_128471_("canJoin"), "A stale placeholder sect id should not hide the master join option");
            helper.m_177412_();
        } finally {
            // Clean up the test NPC and fake player even when an assertion fails.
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
        ServerPlayer apprentice = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011151"), "ElderApprentice"));
        apprentice.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        // Qi Refining late is the disciple gate. At or above it an elder takes the player in as an
        // outer disciple. Below it the player only enters as a servant (see the next test).
        setPlayerCultivation(apprentice, Realm.QI_REFINING, SubStage.LATE);

        CompoundTag openSnapshot = data.snapshot(apprentice, elder);
        helper.m_246336_(openSnapshot.m_128471_("canJoin"), "A valid elder from a generated sect should expose the mentorship join option");

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(apprentice, sect.id, elder.m_20148_()) == SectSavedData.ElderJoinResult.JOINED_OUTER_DISCIPLE,
                "A player at the disciple gate should join an elder as an outer disciple");
        helper.m_246336_(data.isRegisteredMember(apprentice), "Elder mentorship should register the player in the generated sect");
        helper.m_246336_(data.roleOf(apprentice) == SectRole.OUTER_DISCIPLE, "Elder mentorship should admit the player as an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(apprentice)), "Elder mentorship should store the elder UUID as mentorId");

        // Round-trips the data through a fresh CompoundTag, so mentorId has to be written and read
        // back, not just kept in memory.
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
        ServerPlayer novice = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011710"), "LowRealmNovice"));
        novice.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        // Middle stage is one step below the gate, so the elder join falls back to the servant
        // path.
        setPlayerCultivation(novice, Realm.QI_REFINING, SubStage.MIDDLE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(novice, sect.id, elder.m_20148_()) == SectSavedData.ElderJoinResult.JOINED_SERVANT_GATE,
                "Below Qi Refining late should enter the elder's sect only as a servant");
        helper.m_246336_(data.roleOf(novice) == SectRole.SERVANT, "Low-realm elder join should create a servant member");
        // Only a mentored disciple gets a mentorId. A servant join leaves it null.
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
        ServerPlayer servant = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011711"), "GateServant"));
        servant.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        // Joining without a role or mentor leaves the player as a servant with no mentor, which
        // the snapshot and the promotion below rely on.
        data.joinPlayer(servant, sect.id);
        // The snapshot is taken before the realm is raised. A same-sect servant without a mentor
        // must see the option whatever its realm, and the gate is only checked on the join itself.
        CompoundTag snapshot = data.snapshot(servant, elder);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "A same-sect servant without mentor should still see the elder apprenticeship option");
        setPlayerCultivation(servant, Realm.QI_REFINING, SubStage.LATE);

        helper.m_246336_(data.joinOrMentorPlayerThroughElder(servant, sect.id, elder.m_20148_()) == SectSavedData.ElderJoinResult.PROMOTED_SERVANT,
                "A servant at the disciple gate should promote through elder apprenticeship");
        helper.m_246336_(data.roleOf(servant) == SectRole.OUTER_DISCIPLE, "Promoted servant should become an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(servant)), "Promoted servant should store the elder mentorId");
        // Exactly one event is expected, so the promotion must not log the mentorship twice.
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
        enemy.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        // The player becomes an enemy before any snapshot. Enemy status must hide the join option
        // even for a player with no membership.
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
        member.m_7678_(center.m_123341_() + 4.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        setPlayerCultivation(member, Realm.QI_REFINING, SubStage.LATE);
        // The player joins directly as an outer disciple with this elder as mentor. Unlike the
        // servant case above, a registered non-servant member must not be offered the join option
        // again.
        data.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());

        CompoundTag snapshot = data.snapshot(member, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Registered non-servant generated-sect members should not see the elder join option");
        helper.m_177412_();
    }

/**
 * With template prefixing off, each test's template name is used as is rather than being prefixed
 * with the class name. Seed and profile id differ in every test in this class.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterJoinPathStillCreatesServantWithoutMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111504L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));

        ServerPlayer guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011154"), "MasterGuest"));
        guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Taken before joining: canJoin is only meaningful while the guest is not yet a member.
        CompoundTag snapshot = data.snapshot(guest, master);

        helper.m_246336_(snapshot.m_128471_("canJoin"), "The existing master join path should still expose the join option");
        // No role is passed, so the default starting role applies. The asserts below expect
        // SERVANT and no mentor, even with a master NPC present.
        data.joinPlayer(guest, sect.id);

        helper.m_246336_(data.isRegisteredMember(guest), "Master join path should still register the player");
        helper.m_246336_(data.roleOf(guest) == SectRole.SERVANT, "Master join path should keep the existing servant starting role");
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
        // Joined explicitly as MASTER. Without a role, joinPlayer gives the servant role, which
        // the warehouse rejects.
        data.joinPlayer(master, sect.id, SectRole.MASTER);

        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_, 5));
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to deposit the held stack into sect warehouse");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 5, "Deposited diamonds should be counted in warehouse data");
        // Sorting happens before the withdraw, so the only stack is expected at slot 0.
        helper.m_246336_(data.sortWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to sort the sect warehouse");

        helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to withdraw a warehouse slot");
        // All 5 items must come back, so the withdraw moves the whole stack rather than a part of
        // it.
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
        // No role is given, so the player joins with the default servant role. Any non-master role
        // should get FORBIDDEN.
        data.joinPlayer(servant, sect.id);

        servant.m_150109_().m_6836_(servant.m_150109_().f_35977_, new ItemStack(Items.f_42616_, 3));
        helper.m_246336_(data.depositHeldStackToWarehouse(servant, sect.id) == SectSavedData.WarehouseActionResult.FORBIDDEN,
                "Non-master members should be rejected by server-side warehouse validation");
        // A rejected deposit must leave the warehouse count unchanged at 0.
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

        for (int i = 0; i < 324; i++) {
            ItemStack filler = new ItemStack(Items.f_41905_, 1);
            // A distinct integer tag on every filler keeps the 324 single-item stacks from merging
            // with each other, so each one takes its own slot.
            filler.m_41784_().m_128405_("slot", i);
            data.addWarehouseStackForGameTest(sect.id, filler);
        }

        // One item of a different kind from the fillers, so it cannot merge into any occupied slot
        // and the deposit has to be rejected as FULL.
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_));
        // The test relies on 324 stacks being exactly the warehouse capacity. If the capacity
        // changes, this count and the loop bound must change with it.
        helper.m_246336_(data.warehouseStackSlotsForGameTest(sect.id) == 324,
                "GameTest setup should fill all warehouse slots");
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.FULL,
                "Full warehouse should reject an extra non-mergeable deposit");
        // After a FULL result, the item must still be held by the player rather than dropped or
        // consumed.
        helper.m_246336_(countItem(master, Items.f_42415_) == 1,
                "Rejected full-warehouse deposit should leave the item in the player's hand/inventory");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginClaimsNextGeneratedArraySectAndLinksStarterToken(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test in this class adds its own 4096-wide x band (here 8192..12287, then 12288,
        // 16384, 20480, 24576), so their centers never coincide. The game-time remainder moves the
        // center within the band from one run to the next.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(8192 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001098"), "OriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The starter token is bound only to the identity's default sect id. A successful claim is
        // expected to turn it into a personal token for the generated core.
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Outer disciple starter token should enter fake player inventory");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // Marked at the current tick, before the sect below is created in the same tick. The
            // sect therefore does not predate the identity and is claimable.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });

        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 109801L, center, true, 64);
        // The core is registered before the claim so the converted token can be checked against
        // corePos.
        data.registerCore(sect.id, corePos, 64);

        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id),
                "Pending outer disciple origin should claim the next generated protected sect");
        helper.m_246336_(data.isRegisteredMember(player), "Claimed origin player should become a generated sect member");
        helper.m_246336_(data.roleOf(player) == SectRole.OUTER_DISCIPLE, "Claimed origin player should join as an outer disciple");
        CultivationData[] claimedData = new CultivationData[1];
        // A one-element array lets the lambda hand the data out. It stays null if the capability
        // is absent, which is why null is asserted before any field is read.
        CultivationCapability.get(player).ifPresent(cultivation -> claimedData[0] = cultivation);
        helper.m_246336_(claimedData[0] != null, "Claimed player should still have cultivation data");
        helper.m_246336_(sect.id.equals(claimedData[0].getSectId()), "Claimed player sect id should be the generated sect id");
        helper.m_246336_(sect.name.equals(claimedData[0].getSectName()), "Claimed player sect display name should be the generated sect name");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(claimedData[0].getSectRoleId()), "Claimed player sect display role should be outer disciple");
        helper.m_246336_(claimedData[0].getPendingOriginSectId().isBlank(), "Pending origin marker should clear after a successful claim");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                "Starter token should be converted into a usable personal token for the generated core");
        helper.m_246336_(inventoryHasPersonalTokenForCore(player, level, corePos),
                "Converted starter token should be personal rather than temporary");
        helper.m_246336_(!inventoryHasPendingOriginToken(player, placeholderSectId),
                "Converted starter token should no longer remain pending");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginDoesNotClaimSectCreatedBeforeIdentity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(12288 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord oldSect = data.getOrCreateGeneratedSect(level, 109802L, center, true, 64);
        // The old sect and its core exist before the identity is marked, so a claim against them
        // has to be refused.
        data.registerCore(oldSect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001099"), "LateOriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Late origin player should keep the pending starter token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The claim is marked one tick after the current game time, so this sect (created
            // earlier in this tick) predates the identity and the claim must fail. In the test
            // above, the mark uses the current tick itself and the claim succeeds, so a sect from
            // the same tick counts as not created before.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_() + 1L);
        });

        helper.m_246336_(!data.claimPendingOriginOuterDisciple(level, player, oldSect.id),
                "Pending origin must not claim a sect created before the identity was chosen");
        helper.m_246336_(!data.isRegisteredMember(player), "Late origin player should not become a member of the older sect");
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
                "Late origin pending token should not pass the older sect core");
        // A refused claim must leave the starter token pending so it can still bind to a later
        // sect.
        helper.m_246336_(inventoryHasPendingOriginToken(player, placeholderSectId),
                "Late origin pending token should remain pending for a future generated sect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectTokenGuideTargetsSectCenterAndComputesDistance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(16384 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(5, 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111919L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011919"), "TokenGuide"));
        // Placed 10 blocks along z from the center and 5 blocks from the core, so the center and
        // the core give different distances.
        player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 10.5D, 180.0F, 0.0F);
        // The token is linked to the core position, not the center. The guide is expected to
        // resolve from the core back to the sect center.
        ItemStack token = SectTokenItem.createLinked(level, corePos, sect.name, player.m_36316_().getName(), false, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, token);

        InteractionResult result = token.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        BlockPos guideTarget = SectTokenItem.resolveGuideTargetForGameTest(level, corePos);
        // Computed here from the player's position to the generated center and rounded to whole
        // blocks. A guide measuring to the core instead (5 blocks east of center) would give a
        // different value and fail the check.
        int expectedDistance = (int) Math.round(player.m_20182_().m_82554_(Vec3.m_82512_(center)));

        helper.m_246336_(result == InteractionResult.CONSUME, "Right-clicking a linked sect token should consume the interaction");
        helper.m_246336_(center.equals(guideTarget), "Linked token guide should target the generated sect center rather than only the core plate");
        helper.m_246336_(SectTokenItem.guideDistanceBlocksForGameTest(player, guideTarget) == expectedDistance,
                "Token guide distance should match the player-to-sect-center distance");
        helper.m_246336_(SectTokenItem.hasActiveGuideForGameTest(player, center), "Right-clicking a linked token should create a server-side particle guide state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerOnlyOriginSectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(20480 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111920L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();

        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011920"), "OriginSolo"));
        player.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(player.m_150109_().m_36054_(SectTokenItem.createPendingOriginToken(placeholderSectId)),
                "Origin player should start with a pending sect token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id), "Pending origin player should claim the generated sect");
        // The snapshot must come before the life tick. As the assertion states, opening the popup
        // is what marks the sect as interacted.
        helper.m_246336_(data.snapshot(player, null).m_128471_("hasSect"), "Opening the sect popup should mark the player-only origin sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);

        // Only the player is a member and no elder exists. Migration must keep the member and
        // leave the mentor null rather than assign one.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player-only origin sect should keep the claimed player member after life migration");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, player.m_20148_())), "Player-only origin member should remain an outer disciple");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, player.m_20148_()) == null, "Player-only origin member should safely remain without mentor when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void servantOnlySectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(24576 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111921L, center, false, 32);
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 1));
        // A baseline of 1 matches the single servant NPC, so maintenance has no reason to recruit
        // or remove members.
        data.setPopulationBaselineForGameTest(sect.id, 1);

        ServerPlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011921"), "ServantView"));
        viewer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Taken before the life tick and maintenance so the sect is already marked as interacted
        // when they run.
        helper.m_246336_(data.snapshot(viewer, servant).m_128471_("hasSect"), "Opening a servant-only sect popup should mark the sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);
        // Runs after the life tick, so the member count is checked after both steps.
        data.runSectMaintenanceForGameTest(level, sect.id, true);

        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1, "Servant-only sect should not recruit or lose members while already at baseline");
        helper.m_246336_(SectRole.SERVANT.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())), "Servant-only sect should keep the member as servant when no elder exists");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, servant.m_20148_()) == null, "Servant-only sect should safely keep mentor empty when no elder exists");
        helper.m_177412_();
    }

    /**
     * Takes a sect from two NPC members down to none. A joined player does not keep it alive, and
     * destruction fires exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The first offset argument is 4096 plus a level value modulo 4096, so for a non-negative
        // value x lands between 4096 and 8191. For example, a value of 10000 gives 4096 + 1808 =
        // 5904.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        // The seed differs from every other test in this class.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97201L, center, false, 32);

        WanderingCultivatorEntity first = createRecordedSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        // The fixed UUID makes the fake player identical on every run. This joined player must not
        // count toward keeping the sect alive once its NPCs are gone.
        ServerPlayer joinedPlayer = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness"));
        joinedPlayer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first), "Removing the first NPC member should change sect data");
        // This must return false while the second NPC remains. Otherwise a sect could be destroyed
        // with living members.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second), "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id), "Sect destruction should persist in saved data");
        // A repeated call returns false, so anything acting on the true result runs once per sect.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect destruction should only trigger once");
        // Once destroyed, the sect refuses this spawn claim even though the key was never claimed
        // before.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"),
                "Destroyed sects should not accept late worldgen member spawn claims");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        // Throughout this test, gender 2 is female and gender 1 is male.
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2, "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()),
                "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1, "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()),
                "Loaded male NPC should repair into the male skin pool");

        // These fixed variant checks pin the gender table. Changing the skin pools means updating
        // them together with the repair cases below.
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

        // A variant already in the matching pool must be kept exactly. A mismatched one is only
        // required to land somewhere in the right pool.
        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41,
                "Female NPC should be allowed to keep user-marked female variant 41");
        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47,
                "Male NPC should be allowed to keep user-marked male variant 47");

        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()),
                "Female NPC should repair away from user-marked male variant 47");
        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()),
                "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    /**
     * Each of the five generated array-critical blocks must mark whoever destroys it. A later
     * replacement plate at the core position must not.
     */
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86001L, corePos, true, 64);
        // All four non-core positions are claimed before the core is registered. The radius 64
        // matches the one given when the sect was created.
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

        // The bystander is never added to the sect, so finding it marked as an enemy would be a
        // false positive.
        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 6.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // After the generated core has been handled, a plate placed here is an ordinary block. The
        // helper must still change it but must not treat the change as sabotage.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(level, corePos,
                Blocks.f_50016_.m_49966_(), 2, bystander);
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect,
                SectRole.GUARD_DISCIPLE, center.m_7918_(2, 0, 0));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer"));
        player.m_7678_(center.m_123341_() + 6.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);

        data.joinPlayer(player, sect.id);
        // The player joins first, so the pair recorded with the guard is a same-sect pair.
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

        // The four setup checks above must pass first, or the checks below would hold trivially.
        // Only the loaded guard's target, last attacker and hostility may be cleared; the saved
        // enemy mark and the combat pair must survive.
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect,
                SectRole.SERVANT, center.m_122030_(2));
        // Both inventories are emptied so every count below is exact. The issuer holds one mid
        // stone as the reward, and the worker holds the eight low stones the basic task requires.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 8));

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4));
        // The finally block removes the board even when an assertion throws.
        try {
            data.ensureBasicTask(sect.id, issuer);
            boolean acted = data.tickNpcTaskAutomation(worker);
            // Acting alone is not enough: the worker must also be out on an expedition. Nothing is
            // paid until it reaches the board.
            helper.m_246336_(acted && data.expedition.busy(worker.m_20148_()),
                    "Actual inventory must enter the board return phase");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "No reward before physical board arrival");
            SectTaskBoardFixture.arrive(helper, data, sect, worker);
            // Settlement happens on the issuer's tick after the worker has arrived, not on arrival
            // itself.
            data.tickNpcTaskAutomation(issuer);

            helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "Worker should hand required spirit stone to issuer");
            helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 8,
                    "Issuer should receive the actual eight-stone basic requirement");
            helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "Issuer should spend item reward from own inventory");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1,
                    "Worker should receive issuer's item reward");
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 2,
                    "The revised basic task pays its bounded two contribution");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    /**
     * A living member short of its cultivation pill must produce one system purchase task and no
     * duplicates.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.0D);

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4));
        try {
            // The two slow ticks are identical. The first must create exactly one purchase task
            // for the missing pill, and the second must not add another for the same material.
            data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
            helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_())
                            .equals("teldavo_cultivation:pill_cultivation_low"),
                    "An early Qi NPC below the progress threshold must request the current cultivation pill");
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                    "Missing member material should create one system purchase task");
            helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.PILL_CULTIVATION_LOW.get()) >= 1,
                    "System purchase should request the actual current cultivation need");
            data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                    "System purchase task should dedupe the same material across slow clocks");
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8,
                    "System purchase task count should stay within S3 cap");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    /**
     * A player bounty pays real items only at the board, and the expedition cargo must survive a
     * save and load.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectBountyReturnPaysRealMaterialsAtBoard(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_175288_(100);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86502L, center, false, 32);
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        SectTaskBoardFixture.prepareExit(helper, data, sect, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        worker.m_35311_().m_6211_();
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_150109_().m_6211_();
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster);
        try {
            // The nine pills go into the poster's inventory, and their slot is passed on so
            // posting takes all nine as escrow.
            int rewardSlot = addToPlayerAndFindSlot(poster,
                    new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_41837_, 3,
                                    rewardSlot, 9, 3).changed()
                            && countItem(poster, ModItems.ZHUJI_DAN.get()) == 0,
                    "Posting must debit the complete nine-pill escrow");

            worker.f_19797_ = 0;
            helper.m_246336_(data.tickNpcTaskAutomation(worker)
                            && data.expedition.busy(worker.m_20148_()),
                    "The eligible NPC must enter the actual expedition owner"
                            + SectTaskBoardFixture.admissionState(data, sect, worker));
            CompoundTag trip = data.expedition.trip(worker.m_20148_());
            helper.m_246336_(trip.m_128461_("Phase").equals("departing")
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                            Items.f_41837_) == 0,
                    "Acceptance starts departure and cannot remotely award materials");

            // The trip tag is edited in place to look like a finished, successful expedition
            // carrying three of the requested item. This reaches the return phase without running
            // a real trip.
            ListTag cargo = new ListTag();
            cargo.add(new ItemStack(Items.f_41837_, 3).m_41739_(new CompoundTag()));
            trip.m_128365_("Cargo", cargo);
            trip.m_128359_("Phase", "returning");
            trip.m_128379_("TaskRolled", true);
            trip.m_128379_("TaskSuccess", true);
            trip.m_128356_("Returned", level.m_46467_());
            // The reload goes into a separate instance only to prove the cargo list survives
            // saving; 10 is the NBT compound tag type. Every later check still runs against the
            // original data.
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.expedition.trip(worker.m_20148_())
                            .m_128437_("Cargo", 10).size() == 1,
                    "The actual return cargo must survive SavedData serialization");
            helper.m_246336_(countItem(worker, ModItems.ZHUJI_DAN.get()) == 0,
                    "Carrying the requested material still cannot pay before board arrival");

            // Arrival at the board is the only point where the poster's three items reach pending
            // mail and the worker receives the nine escrowed pills.
            SectTaskBoardFixture.arrive(helper, data, sect, worker);
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                                    Items.f_41837_) == 3
                            && countItem(worker, ModItems.ZHUJI_DAN.get()) == 9,
                    "Board settlement transfers all three logs and all nine real breakthrough pills once");
            // A player-posted bounty pays only from the escrow, so the worker's contribution stays
            // at zero.
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 0,
                    "Player escrow must not additionally mint NPC contribution");
            helper.m_246336_(data.eventCountForGameTest(sect.id,
                            SectSavedData.SectEventType.TASK_COMPLETED) > 0,
                    "The physical settlement must retain the completion event");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNpcBountyRespectsTierValueAndBoardSettlement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The height is forced to y 100 before the sect is generated around it.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_175288_(100);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_503L, center, false, 32);
        // The generated cultivation floor is waived only for this sect id.
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        SectTaskBoardFixture.prepareExit(helper, data, sect, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        worker.m_35311_().m_6211_();
        worker.m_35311_().m_19173_(new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        poster.m_150109_().m_6211_();
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster);

        try {
            // The returned inventory slot is passed to postPlayerTask as the reward argument, so
            // the reward is identified by slot rather than by amount.
            int reward = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()));
            // This is the economy precondition for the bounty test. One high spirit stone must
            // sell for at least a quarter of the high cultivation pill's buy price. If pricing is
            // retuned below that, the test fails here instead of at the NPC acceptance check.
            helper.m_246336_(SectShopPricing.sellContribution(new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()), 1)
                            >= SectShopPricing.buyContribution(new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()), 1) / 4,
                    "The tier control must fund a price-eligible reward under the actual economy");
            // The remaining arguments are the required count, the reward count taken from the
            // slot, and the duration. The later one-day expiry case suggests the duration is in
            // days.
            helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.PILL_CULTIVATION_HIGH.get(), 1, reward, 1, 3).changed(),
                    "Publish the high-tier request with adequate real reward");
            // The worker's tick counter is set to zero before the automation call, so the first
            // check starts from a fixed counter value.
            worker.f_19797_ = 0;
            data.tickNpcTaskAutomation(worker);
            // The worker is Qi Refining and already holds the pill, but it must still stay idle. A
            // request more than one tier above the NPC is refused whatever its inventory holds.
            helper.m_246336_(!data.expedition.busy(worker.m_20148_()),
                    "Qi NPC cannot take a request more than one tier above itself despite holding its item");
            // Foundation Building counts as the adjacent tier, so the same open request becomes
            // acceptable. Pending mail must still be 0, because acceptance starts an expedition
            // and does not settle the pill remotely.
            setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.FOUNDATION_BUILDING);
            helper.m_246336_(data.tickNpcTaskAutomation(worker) && data.expedition.busy(worker.m_20148_())
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                            ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                    "Adjacent-tier NPC accepts the real expedition, without remote inventory settlement"
                            + SectTaskBoardFixture.admissionState(data, sect, worker));
            // This checks conservation of the one pill: the count in inventory plus the count
            // escrowed in the NPC's own posting must total exactly 1.
            helper.m_246336_(countItem(worker, ModItems.PILL_CULTIVATION_HIGH.get())
                            + SectTaskBoardFixture.escrowedBy(sect, worker.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                    "Existing material stays in inventory or the NPC's separately funded posting, never remotely submitted to the player bounty");
            // The expedition is ended here so the worker is idle again before the underpriced case
            // below.
            data.expedition.death(worker.m_20148_());

            String first = data.firstTaskIdForRequiredItemForGameTest(sect.id, ModItems.PILL_CULTIVATION_HIGH.get());
            // The first request is cancelled so that only the cheap request remains open when
            // automation runs again.
            helper.m_246336_(data.cancelPlayerTask(poster, sect.id, first).changed(), "Release the prior escrow contract");
            // The reward is a single low spirit stone. Posting it succeeds, but the NPC must
            // reject it on price.
            int cheap = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.ZHUJI_DAN.get(), 1, cheap, 1, 3).changed(),
                    "Players can publish a low reward; NPC pricing remains an independent filter");
            data.tickNpcTaskAutomation(worker);
            helper.m_246336_(!data.expedition.busy(worker.m_20148_())
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                    "The NPC must reject an underpriced request without fabricating its reward or material");
            helper.m_177412_();
        } finally {
            // Cleanup runs even when an assertion throws, because the saved data belongs to the
            // level rather than to this test.
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // The worker joins without an explicit role.
        data.joinPlayer(worker, sect.id);
        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster, worker);

        try {
            // Complete path: publish deducts escrow, worker delivers and receives reward, poster requested mail receives items.
            int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(),
                    "Posting complete-path task should deduct escrow");
            helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "Complete-path escrow should leave poster inventory at publish time");
            String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
            helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
            addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
            data.acceptTask(worker, null, completeTaskId);
            SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
            helper.m_246336_(completed.changed(), "Worker should complete player market task");
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                    "Completed player task should move requested items into poster pending mail");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2,
                    "Completed player task should pay escrow reward to worker");
            // The worker is paid only from the escrowed stones. Contribution must stay 0.
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 0,
                    "Player bounties must not mint contribution on top of real escrow");

            // Cancel path: the poster cancels its own task, and cancellation returns escrow to poster mail.
            int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
            // The result is not asserted here. The cancel assertion below depends on this post
            // having taken the 2 low stones into escrow.
            data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
            String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
            helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
            helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(),
                    "Poster should be able to cancel own posted task");
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                    "Cancelled task should return escrow to poster pending mail");

            // Expire path: overdue player tasks return escrow instead of destroying it.
            int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
            data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
            // 24_001 ticks is one full day of 24000 ticks plus one, which is just past the one-day
            // deadline of the task posted above.
            helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24_001L),
                    "Forced expiry should process the one-day player task");
            // The mail count is cumulative. It is 2 stones returned by the cancel plus 3 returned
            // by the expiry, so 5. A count of 3 would mean the earlier return was lost, and more
            // than 5 would mean stones were duplicated.
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                    "Expired task should return escrow without duplicating or losing prior returned escrow");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    @GameTest(m_177043_ = "sectNightMeditationIsolationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 400)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos center = rawCenter.m_175288_(Math.max(80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        BlockPos head = foot.m_121945_(facing);
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);
        helper.m_177306_(20L, () -> {
            // Any cultivator or zombie within 12 blocks of the center is removed, so the only mob
            // moving in the cell is the NPC spawned below.
            AABB meditationCell = new AABB(center).m_82377_(12.0, 12.0, 12.0);
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell).forEach(e -> e.m_146870_());
            level.m_45976_(Zombie.class, meditationCell).forEach(e -> e.m_146870_());
            // Fixed, complete template cell. Only this cell is hand-owned for the test.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // The bed halves, the anchor and the start each get a stone block beneath them, even
            // though the floor loop already covers them.
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.HEAD)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            // The anchor must keep sturdy ground and two clear body blocks. The assertion further
            // down checks exactly this shape.
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // The sect id comes from the packed foot position, so separate runs in the batch get
            // separate ids. This NPC has no SectSavedData record and no board.
            String meditationSectId = "gametest_meditation_" + Long.toUnsignedString(foot.m_121878_());
            npc.assignSectMembership(meditationSectId, "Meditation Test Sect", SectRole.OUTER_DISCIPLE, meditationAnchor, foot, null, null, false);
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.m_21530_();
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            level.m_7967_(npc);
            // Time 18000 is midnight, which forces the night part of the daily schedule.
            level.m_8615_(18_000L);
            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            // This polls until the NPC is within 1.5 blocks of the anchor centre (squared distance
            // 2.25) and has finished navigating. The nested checks run only after that.
            helper.m_177425_().m_177552_(() -> helper.m_246336_(
                    npc.m_20182_().m_82557_(expectedAnchor) <= 1.5D * 1.5D && npc.m_21573_().m_26571_(),
                    "Sect NPC should navigate from its start position to the safe meditation anchor and stop there; "
                            + nightMeditationDebug(npc, level, foot, head, meditationAnchor))).m_177562_(() -> {
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_) && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity() == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                helper.m_246336_(
                        level.m_8055_(meditationAnchor).m_60812_(level, meditationAnchor).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7494_()).m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7495_()).m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 1.5D * 1.5D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; " + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; " + debug);
                Vec3 anchoredPosition = npc.m_20182_();
                int tickCountBeforeImpulse = npc.f_19797_;
                // The settled NPC is pushed 0.35 on both horizontal axes. After 5 ticks it must
                // have moved at most about 0.14 blocks (squared distance 0.02) and have almost no
                // horizontal speed left.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // If no entity tick had run, the drift checks would pass trivially.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    helper.m_246336_(
                            movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_() && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_) && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is discarded here because the fixture cleanup used by the other
                    // tests does not apply to it.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }

    /**
     * 验证自动生成宗门具备可控阵营，且该阵营在创建与持久化后稳定映射到成员道德区间。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteousSect = data.getOrCreateGeneratedSect(level, 108_901L, center, false, 32);
        // Three distinct seeds and centers 2 blocks apart give three separate sects, one for each
        // alignment.
        SectSavedData.SectRecord neutralSect = data.getOrCreateGeneratedSect(level, 108_902L, center.m_122030_(2), false, 32);
        SectSavedData.SectRecord evilSect = data.getOrCreateGeneratedSect(level, 108_903L, center.m_122030_(4), false, 32);
        // 通过显式测试入口固定阵营。
        data.setAlignmentForGameTest(righteousSect.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutralSect.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evilSect.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteous = createSectNpc(helper, level, data, righteousSect, SectRole.OUTER_DISCIPLE, center.m_122013_(2));
        WanderingCultivatorEntity neutral = createSectNpc(helper, level, data, neutralSect, SectRole.OUTER_DISCIPLE, center);
        // 故意注入与目标不同的道德，用于验证成员绑定时会按宗门阵营重新校准。
        neutral.setMorality(120);
        neutral.assignSectMembership(neutralSect.id, neutralSect.name, SectRole.OUTER_DISCIPLE, center, null, null, null, false);
        WanderingCultivatorEntity evil = createSectNpc(helper, level, data, evilSect, SectRole.OUTER_DISCIPLE, center.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteous, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutral, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evil, SectAlignment.EVIL, "evil sect");

        // The data is written to NBT and loaded into a new instance, so the alignment check below
        // reads the persisted value, not the live record.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(saved);
        helper.m_246336_(loaded.byId(evilSect.id).map(record -> record.alignment == SectAlignment.EVIL).orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    /**
     * 验证宗门正常生活演化会推进 NPC 年龄和修为，且不会让健康成员直接离队。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_601L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // The member starts at age 10 days, with 0.10 passed as the second life value.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.10D);
        double beforeProgress = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());

        // The tick simulates 0.01 days. The age threshold 10.009 accepts any advance above 0.009,
        // leaving room for floating-point rounding.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 0.01D, false), "Forced sect life tick should advance interacted sect data");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > beforeProgress,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }

/**
 * Sect settlement game tests covering the NPC-driven sect behaviours: apprenticeship, recruitment,
 * hall assignment, breakthroughs, Qi environment effects and warehouse material use.
 */
    
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each test uses its own seed value, so no two tests here ask for a sect with the same
        // arguments.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_715L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(3, 0, 1));
        // Late Qi Refining is the stage this test uses for a servant that qualifies for
        // apprenticeship.
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        // Exactly one mentorship event is expected, so a second append on the same run would fail
        // this check.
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
        data.setPopulationBaselineForGameTest(sect.id, 10);
        // Maintenance may still report a change for other reasons, so the check passes on either a
        // false result or the master having no journey.
        helper.m_246336_(!data.runSectMaintenanceForGameTest(level, sect.id, true)
                        || "none".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "A sect whose only member is the master has no Recruitment Hall chief and must not recruit");
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Recruitment must never create a synthetic roster member");
        // The elder joins only after the first run, so that run checks a master-only sect with no
        // Recruitment Hall chief.
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER,
                center.m_7918_(1, 0, 1));
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced low-population maintenance should dispatch the Recruitment Hall chief");
        helper.m_246336_(elder.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                "The lone elder must hold the Recruitment Hall");
        // Two members are the master and the elder; the count must not grow until a recruit is
        // escorted home.
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 2,
                "Recruitment must not create a synthetic roster member before escorting someone home");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "The Recruitment Hall chief should carry the durable real recruitment journey");
        helper.m_246336_("none".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "The master must not be dispatched: only the hall chief recruits");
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
        // The test expects a recruitment journey even though the baseline of 1 equals the
        // one-member roster.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced elder maintenance should dispatch a real recruitment journey");
        helper.m_246336_(elder.m_20148_().equals(data.hallChiefUuidForGameTest(sect.id, "recruitment")),
                "v0.1.1494: the recruiting elder must be the Recruitment Hall chief");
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
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_718L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        data.runSectMaintenanceForGameTest(level, sect.id, true);

        // The disciple's hall is compared against the elder's, so both come from the same
        // maintenance run.
        String elderHall = data.memberHallIdForGameTest(sect.id, elder.m_20148_());
        helper.m_246336_(elderHall != null && !elderHall.isBlank(),
                "Existing elder should be assigned as a hall chief");
        helper.m_246336_(elderHall.equals(data.memberHallIdForGameTest(sect.id, disciple.m_20148_())),
                "Disciple hallId should follow the mentor elder's hall");
        // The snapshot is taken for a fake player viewer with the elder as the NPC.
        CompoundTag snapshot = data.snapshot(FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000011718"), "HallViewer")), elder);
        // List type 10 is the NBT compound tag type; all five halls must appear even when vacant.
        helper.m_246336_(snapshot.m_128437_("halls", 10).size() == 5,
                "Sect snapshot should render all five hall rows, including vacant halls");
        helper.m_246336_(data.hallChiefNameForGameTest(sect.id, elderHall) != null,
                "Assigned hall should expose a chief name for UI rendering");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeBreakthroughUpdatesRealmAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_602L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        // The realm is set on the NPC first, then the member record is set to peak Qi Refining so
        // the breakthrough can be attempted.
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
        // Nine foundation pills, one fruit and one secret are placed in personal storage, so no
        // warehouse is needed for this breakthrough.
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sect.id, disciple.m_20148_(), new ItemStack(ModItems.FOUNDATION_SECRET.get()));
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.99D);

        // The final true is what the message calls forcing the breakthrough; the environment test
        // below passes null instead.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, true),
                "Forced breakthrough tick should change sect life data");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(
                        data.memberRealmIdForGameTest(sect.id, disciple.m_20148_())),
                "Successful breakthrough should advance Qi Refining to Foundation Building");
        // Progress is expected to drop to at most 0.01 after the breakthrough.
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) <= 0.01D,
                "Successful breakthrough should reset cultivation progress");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH) == 1,
                "Successful breakthrough should append one sect dynamic event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcCultivationEnvironmentUsesGeneratedArrayCoefficient(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord plain = data.getOrCreateGeneratedSect(level, 111_819L, center, false, 32);
        // Only the second sect is generated with the array flag, four blocks away, so the two
        // coefficients can differ.
        SectSavedData.SectRecord array = data.getOrCreateGeneratedSect(level, 111_820L, center.m_122030_(4), true, 32);
        data.claimArrayReplacement(array.id, center.m_122030_(6));
        WanderingCultivatorEntity plainNpc = createSectNpc(helper, level, data, plain, SectRole.OUTER_DISCIPLE,
                center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity arrayNpc = createSectNpc(helper, level, data, array, SectRole.OUTER_DISCIPLE,
                center.m_122030_(4).m_7918_(1, 0, 1));
        WanderingCultivatorEntity plainOffline = createRecordedSectNpc(helper, level, data, plain,
                SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
        WanderingCultivatorEntity arrayOffline = createRecordedSectNpc(helper, level, data, array,
                SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(2, 0, 1));
        // All four members start at early Qi Refining with zero progress, so any income difference
        // comes from the sect environment.
        data.setMemberCultivationForGameTest(plain.id, plainNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayNpc.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(plain.id, plainOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberCultivationForGameTest(array.id, arrayOffline.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(plain.id, plainNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(array.id, arrayNpc.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(plain.id, plainOffline.m_20148_(), 10.0D, 0.0D);
        data.setMemberLifeForGameTest(array.id, arrayOffline.m_20148_(), 10.0D, 0.0D);

        helper.m_246336_(data.sectQiEnvironmentCoefficientForGameTest(array.id)
                        > data.sectQiEnvironmentCoefficientForGameTest(plain.id),
                "Sect with generated spirit-core array data should expose a stronger Qi environment coefficient");
        // Both sects tick by the same 0.1 step so their offline incomes are directly comparable.
        data.tickSectLifeForGameTest(level, plain.id, 0.1D, null);
        data.tickSectLifeForGameTest(level, array.id, 0.1D, null);
        // 已加载的修士以自身为准——慢表不记账他们
        // （否则与实体轮结算重复入账）；离线修士照旧由慢表代结。
        helper.m_246336_(data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()) == 0.0D
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_()) == 0.0D,
                "The SavedData slow clock must not pay loaded N6 cultivation authorities");
        helper.m_246336_(data.memberCultivationProgressForGameTest(array.id, arrayOffline.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainOffline.m_20148_()),
                "Stronger sect Qi environment should increase offline SavedData cultivation income");

        // Same technique, zero progress and zero absorption remainder on both NPCs leave the sect
        // environment as the only difference in the receiveQi comparison.
        plainNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        arrayNpc.setTechniqueLoadoutForGameTest(List.of(Technique.SHARP_METAL_INTRO));
        plainNpc.setCultivationProgress(0L);
        arrayNpc.setCultivationProgress(0L);
        plainNpc.setQiAbsorptionRemainderUnits(0L);
        arrayNpc.setQiAbsorptionRemainderUnits(0L);
        WanderingCultivatorConsumer plainConsumer = WanderingCultivatorConsumer.wrap(plainNpc);
        WanderingCultivatorConsumer arrayConsumer = WanderingCultivatorConsumer.wrap(arrayNpc);
        // Both consumers must exist before receiveQi is called on them.
        helper.m_246336_(plainConsumer != null && arrayConsumer != null,
                "Loaded sect NPC fixtures must expose the production Qi consumer");
        helper.m_246336_(SectSavedData.loadedNpcSectQiEnvironmentCoefficient(arrayNpc)
                        > SectSavedData.loadedNpcSectQiEnvironmentCoefficient(plainNpc),
                "Loaded NPC authority must resolve its own generated-sect environment coefficient");
        // Each NPC is offered the same 100 pure Qi; the array NPC must accept more and gain more
        // progress.
        int plainAccepted = plainConsumer.receiveQi(QiElement.PURE, 100);
        int arrayAccepted = arrayConsumer.receiveQi(QiElement.PURE, 100);
        helper.m_246336_(arrayAccepted > plainAccepted
                        && arrayNpc.getCultivationProgress() > plainNpc.getCultivationProgress(),
                "Stronger sect Qi environment should produce higher loaded-NPC cultivation income");
        // Syncing copies each entity's progress into its member record; the check requires
        // equality, so a second payout on top of the entity's income would fail it.
        SectSavedData.syncNpcInventorySnapshot(plainNpc);
        SectSavedData.syncNpcInventorySnapshot(arrayNpc);
        helper.m_246336_(data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                        == arrayNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_())
                        == plainNpc.getCultivationProgress()
                        && data.memberCultivationProgressForGameTest(array.id, arrayNpc.m_20148_())
                        > data.memberCultivationProgressForGameTest(plain.id, plainNpc.m_20148_()),
                "Loaded authority income must checkpoint to the matching MemberRecord without a second payout");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughMaterialsRespectWarehouseAuthority(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord elderSect = data.getOrCreateGeneratedSect(level, 111_821L, center, false, 32);
        // The disciple's sect is separate so the elder's withdrawal cannot empty the warehouse the
        // disciple is checked against.
        SectSavedData.SectRecord discipleSect = data.getOrCreateGeneratedSect(level, 111_822L, center.m_122030_(4), false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, elderSect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, discipleSect, SectRole.OUTER_DISCIPLE,
                center.m_122030_(4).m_7918_(1, 0, 1));
        // Both members get the same peak setup, so only role and warehouse access decide the
        // outcome.
        prepareQiPeakNpc(data, elderSect.id, elder.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, discipleSect.id, disciple.m_20148_(), 10.0D);
        // Both warehouses get the same materials, so only the member's role differs between the
        // two outcomes.
        addHeavenFoundationMaterialsToWarehouse(data, elderSect.id);
        addHeavenFoundationMaterialsToWarehouse(data, discipleSect.id);

        helper.m_246336_(data.tickSectLifeForGameTest(level, elderSect.id, 0.1D, true),
                "Elder should be allowed to withdraw sect warehouse materials for breakthrough");
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(
                        data.memberRealmIdForGameTest(elderSect.id, elder.m_20148_())),
                "Elder should break through after warehouse material withdrawal");
        // The elder must use up every injected material, leaving the warehouse at zero.
        helper.m_246336_(data.warehouseItemCountForGameTest(elderSect.id) == 0,
                "Elder breakthrough should consume all injected warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(elderSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 1,
                "Warehouse withdrawal should append an expense event");

        // The result is not checked here, because the blocked path is expected to change neither
        // realm, warehouse nor events.
        data.tickSectLifeForGameTest(level, discipleSect.id, 0.1D, true);
        helper.m_246336_(Realm.QI_REFINING.id().equals(
                        data.memberRealmIdForGameTest(discipleSect.id, disciple.m_20148_())),
                "Outer disciple should stay blocked without personal materials");
        // The expected 11 must equal the item count addHeavenFoundationMaterialsToWarehouse
        // stores, so any change to that helper's stacks must change this figure.
        helper.m_246336_(data.warehouseItemCountForGameTest(discipleSect.id) == 11,
                "Disciple should not consume sect warehouse breakthrough materials");
        helper.m_246336_(data.eventCountForGameTest(discipleSect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE) == 0,
                "Disciple blocked path should not append a warehouse expense event");
        helper.m_177412_();
    }

/**
 * Game tests for how sect NPCs settle breakthroughs, tribulations and lifespan over time, and for
 * the offline catch-up of distant sects.
 */

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectNpcBreakthroughChoiceUsesLifespanPressure(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord ampleSect = data.getOrCreateGeneratedSect(level, 111823L, center, false, 32);
        SectSavedData.SectRecord tightSect = data.getOrCreateGeneratedSect(level, 111824L, center.m_122030_(4), false, 32);
        var ample = createSectNpc(helper, level, data, ampleSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        var tight = createSectNpc(helper, level, data, tightSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, ampleSect.id, ample.m_20148_(), 10.0D);
        prepareQiPeakNpc(data, tightSect.id, tight.m_20148_(), 11.0D);
        // The two NPCs differ mainly in lifespan, 120 against 12. That gap is what should split
        // the outcome into waiting for a better route versus breaking through at once.
        data.setMemberLifespanForGameTest(ampleSect.id, ample.m_20148_(), 120);
        data.setMemberLifespanForGameTest(tightSect.id, tight.m_20148_(), 12);
        // Both NPCs get the same single low-route pill, so the item count shows whether the
        // breakthrough actually consumed it.
        data.addMemberPersonalStackForGameTest(ampleSect.id, ample.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.addMemberPersonalStackForGameTest(tightSect.id, tight.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get()));
        data.tickSectLifeForGameTest(level, ampleSect.id, 0.1D, true);
        // The ample-lifespan NPC is checked before the tight sect is ticked, so its wait cannot be
        // confused with the other NPC's settlement.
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
        var success = createSectNpc(helper, level, data, successSect, SectRole.OUTER_DISCIPLE, center.m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, successSect.id, success.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, successSect.id, success.m_20148_());
        // The forced outcome flags are success and death. The three sects below use success, plain
        // failure and deadly failure.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, true, false);
        data.tickSectLifeForGameTest(level, successSect.id, 0.1D, null);
        helper.m_246336_(Realm.FOUNDATION_BUILDING.id().equals(data.memberRealmIdForGameTest(successSect.id, success.m_20148_())),
                "Forced successful tribulation should advance the NPC realm");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1,
                "Tribulation start should be recorded");
        helper.m_246336_(data.eventCountForGameTest(successSect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                "Tribulation success should be recorded");

        SectSavedData.SectRecord failureSect = data.getOrCreateGeneratedSect(level, 111826L, center.m_122030_(4), false, 32);
        var failure = createSectNpc(helper, level, data, failureSect, SectRole.OUTER_DISCIPLE, center.m_122030_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, failureSect.id, failure.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, failureSect.id, failure.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, false, false);
        data.tickSectLifeForGameTest(level, failureSect.id, 0.1D, null);
        helper.m_246336_(SubStage.LATE.id().equals(data.memberSubStageIdForGameTest(failureSect.id, failure.m_20148_())),
                "Forced failed tribulation should demote Qi Refining peak to late");
        helper.m_246336_(data.eventCountForGameTest(failureSect.id, SectSavedData.SectEventType.TRIBULATION_FAILURE) == 1,
                "Tribulation failure should be recorded");

        SectSavedData.SectRecord deathSect = data.getOrCreateGeneratedSect(level, 111827L, center.m_122020_(4), false, 32);
        var death = createSectNpc(helper, level, data, deathSect, SectRole.OUTER_DISCIPLE, center.m_122020_(4).m_7918_(1, 0, 1));
        prepareQiPeakNpc(data, deathSect.id, death.m_20148_(), 10.0D);
        addHeavenFoundationMaterialsToPersonal(data, deathSect.id, death.m_20148_());
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, false, true);
        data.tickSectLifeForGameTest(level, deathSect.id, 0.1D, null);
        // The order matters here. A deadly tribulation must first keep the member and start the
        // visible terminal performance, with no death or relic events yet.
        helper.m_246336_(data.hasMemberForGameTest(deathSect.id, death.m_20148_()) && death.isTerminalSectPerformanceActive(),
                "Forced deadly tribulation must remain LIVING until its visible terminal performance completes");
        helper.m_246336_(
                data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 0
                        && data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Tribulation death and relic data must not lead the still-loaded physical ending");
        // Only after the performance completes should the member be removed and the death and
        // warehouse income each be recorded once.
        completeTerminalSectDeath(helper, death, "Forced deadly tribulation");
        helper.m_246336_(!data.hasMemberForGameTest(deathSect.id, death.m_20148_()),
                "Forced deadly tribulation should remove the NPC through the S1 death path");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.TRIBULATION_DEATH) == 1,
                "Tribulation death should be recorded");
        helper.m_246336_(data.eventCountForGameTest(deathSect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1,
                "Tribulation death relics should enter the sect warehouse");
        // Forced outcomes are stored on the level's sect data. Setting them back to null stops
        // them from deciding later ticks of these sects.
        data.setNpcTribulationOutcomeForGameTest(successSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(failureSect.id, null, false);
        data.setNpcTribulationOutcomeForGameTest(deathSect.id, null, false);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void sectNpcProgressionRulesStayHomologousWithPlayerRules(GameTestHelper helper) {
        CultivationData playerData = new CultivationData();
        playerData.setRealm(Realm.GOLDEN_CORE);
        playerData.setSubStage(SubStage.LATE);
        playerData.setPhysique(Physique.CHAOS_BODY);
        helper.m_246336_(
                playerData.getMaxCultivation() == CultivationProgressionRules.maxCultivation(Realm.GOLDEN_CORE, SubStage.LATE, Physique.CHAOS_BODY),
                "NPC shared max-cultivation rule must equal CultivationData#getMaxCultivation");

        CultivationData mortalWithTechnique = new CultivationData();
        mortalWithTechnique.setRealm(Realm.MORTAL);
        mortalWithTechnique.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        helper.m_246336_(
                PlayerQiAbsorptionHelper.baseAbsorbMultiplier(mortalWithTechnique)
                        == CultivationProgressionRules.baseAbsorbMultiplier(Realm.MORTAL, true, true),
                "NPC shared base absorb multiplier must equal player PlayerQiAbsorptionHelper output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void mahayanaBreakthroughStartsForPlayersAndSectNpcs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(-2, 0, 0), "MahayanaTribulation");
        // A one-element array is used because the lambda cannot assign a local variable. It stays
        // null if the capability is absent.
        CultivationData[] playerData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(data -> playerData[0] = data);
        helper.m_246336_(playerData[0] != null, "The Mahayana breakthrough fixture must expose cultivation data");
        try {
            // The player starts from a fresh CultivationData, so state left on the fake player
            // cannot affect the first request.
            playerData[0].copyFrom(new CultivationData());
            for (SubStage subStage : SubStage.values()) {
                // The previous iteration leaves a tribulation active, and an active one blocks a
                // new start. It is cleared before every sub-stage.
                playerData[0].clearTribulation();
                playerData[0].setRealm(Realm.MAHAYANA);
                playerData[0].setSubStage(subStage);
                // Progress is set to the maximum so the request is eligible to break through at
                // every sub-stage.
                playerData[0].setCultivationProgress(playerData[0].getMaxCultivation());
                RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
                // Only PEAK uses 9 bolts per wave; every other sub-stage uses 8. Strikes 9, damage
                // 100 and cooldown 60 are expected at every sub-stage.
                int expectedBolts = subStage == SubStage.PEAK ? 9 : 8;
                helper.m_246336_(
                        playerData[0].getRealm() == Realm.MAHAYANA
                                && playerData[0].getSubStage() == subStage
                                && playerData[0].isInTribulation()
                                && playerData[0].getTribulationStrikesRemaining() == 9
                                && playerData[0].getTribulationBoltsPerWave() == expectedBolts
                                && playerData[0].getCurrentTribulationStrikeDamage() == 100
                                && playerData[0].getTribulationCooldown() == 60,
                        "The production request must start, not skip, Mahayana " + subStage + " tribulation");

                // A second request during an active tribulation must leave both the remaining
                // strikes and the cooldown unchanged.
                int cooldownBeforeDuplicate = playerData[0].getTribulationCooldown();
                RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
                helper.m_246336_(
                        playerData[0].getTribulationStrikesRemaining() == 9
                                && playerData[0].getTribulationCooldown() == cooldownBeforeDuplicate,
                        "A duplicate breakthrough request must not reset an active Mahayana tribulation");
            }
        } finally {
            if (playerData[0] != null) {
                playerData[0].copyFrom(new CultivationData());
            }
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }

        SectSavedData sectData = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sectData.getOrCreateGeneratedSect(level, 111913L, center.m_122030_(4), false, 32);
        var npc = createSectNpc(helper, level, sectData, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        sectData.setMemberCultivationForGameTest(sect.id, npc.m_20148_(), Realm.MAHAYANA, SubStage.PEAK);
        sectData.setMemberLifeForGameTest(sect.id, npc.m_20148_(), 100.0D, 1.0D);
        // Forced success lets the test check that a Mahayana PEAK NPC advances to exactly
        // Tribulation Transcendence EARLY.
        sectData.setNpcTribulationOutcomeForGameTest(sect.id, true, false);
        try {
            // The tick returns true when a breakthrough was settled for the sect.
            helper.m_246336_(sectData.tickSectLifeForGameTest(level, sect.id, 0.1D, null),
                    "A full-cultivation Mahayana sect NPC must settle its breakthrough");
            helper.m_246336_(
                    Realm.TRIBULATION_TRANSCENDENCE.id().equals(
                            sectData.memberRealmIdForGameTest(sect.id, npc.m_20148_()))
                            && SubStage.EARLY.id().equals(
                            sectData.memberSubStageIdForGameTest(sect.id, npc.m_20148_()))
                            && npc.getRealm() == Realm.TRIBULATION_TRANSCENDENCE,
                    "A successful NPC Mahayana peak tribulation must advance exactly to Tribulation Transcendence early");
            helper.m_246336_(
                    sectData.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TRIBULATION_START) == 1
                            && sectData.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TRIBULATION_SUCCESS) == 1,
                    "NPC Mahayana breakthrough must record one start and one success event");
        } finally {
            sectData.setNpcTribulationOutcomeForGameTest(sect.id, null, false);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpIsDeterministicForSameSeedAndDay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111901L, center, false, 32);
        var master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        var elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(2, 0, 1));
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 30.0D, 0.2D);
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 25.0D, 0.3D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 900);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 900);
        data.setPopulationBaselineForGameTest(sect.id, 2);
        // A created time of 0 makes the elapsed time equal to the interaction time passed below.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        // Only sects not yet interacted with run catch-up when they are marked.
        data.setSectInteractedForGameTest(sect.id, false);

        // Two separate instances are loaded from one saved baseline. Any difference between their
        // fingerprints then comes from the catch-up itself, not from different starting state.
        CompoundTag baseline = data.m_7176_(new CompoundTag());
        SectSavedData first = SectSavedData.load(baseline.m_6426_());
        SectSavedData second = SectSavedData.load(baseline.m_6426_());
        // 4,800,000 ticks is 200 days at 24,000 ticks per day.
        long interactionGameTime = 4_800_000L;
        helper.m_246336_(first.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "First deterministic catch-up should complete");
        helper.m_246336_(second.markSectInteractedForGameTest(sect.id, interactionGameTime),
                "Second deterministic catch-up should complete");
        helper.m_246336_(first.distantCatchUpFingerprintForGameTest(sect.id)
                        .equals(second.distantCatchUpFingerprintForGameTest(sect.id)),
                "Same sect seed, generated day, and interaction day should produce the same catch-up result");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectCatchUpCapsDaysAndKeepsSuccessionPopulationAndRetrospectiveLog(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111902L, center, false, 32);
        var master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        var grandElder = createSectNpc(helper, level, data, sect, SectRole.GRAND_ELDER, center.m_7918_(2, 0, 1));
        var disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        helper.m_246336_(data.memberLifespanDaysForGameTest(sect.id, disciple.m_20148_()) == Realm.QI_REFINING.baseLifespan(),
                "Qi Refining NPC lifespan should use the shared realm lifespan table");
        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 99.0D, 0.2D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 100);
        data.setMemberLifeForGameTest(sect.id, grandElder.m_20148_(), 40.0D, 0.2D);
        // Only the master has a finite lifespan (100). Integer.MAX_VALUE keeps the grand elder and
        // the disciple from dying of age, so a master death must end in succession.
        data.setMemberLifespanForGameTest(sect.id, grandElder.m_20148_(), Integer.MAX_VALUE);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 20.0D, 0.2D);
        data.setMemberLifespanForGameTest(sect.id, disciple.m_20148_(), Integer.MAX_VALUE);
        // The baseline of 10 is above the 3 actual members. This checks that catch-up does not
        // recruit or log recruitments to reach it.
        data.setPopulationBaselineForGameTest(sect.id, 10);
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);
        // 12,000,000 ticks is 500 days. With a 300-day cap, 300 days are settled and at least 500
        // - 300 = 200 days are compressed into the lineage summary.
        helper.m_246336_(data.markSectInteractedForGameTest(sect.id, 12_000_000L),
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
        helper.m_246336_(data.memberCountForGameTest(sect.id) <= 3,
                "Distant catch-up must not fabricate members to reach the population floor");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Distant catch-up must not log recruitments it never performed");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void distantSectOldSaveWithoutCreatedTimeSkipsCatchUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111903L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // -1 stands for a save with no generated time. Marking returns false and skips catch-up,
        // but the sect is still flagged as interacted.
        data.setSectCreatedGameTimeForGameTest(sect.id, -1L);
        data.setSectInteractedForGameTest(sect.id, false);
        helper.m_246336_(!data.markSectInteractedForGameTest(sect.id, 12_000_000L),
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
 * Sect life, death, succession and save-migration tests. Each test passes its own seed so
 * generated sects do not collide.
 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEventRingMigratesTo128AndSnapshotsCategories(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111904L, center, false, 32);
        // 127 filler events plus the two below make 129, one more than the 128-record ring holds,
        // so the oldest filler must be dropped and the two newest must survive.
        for (int i = 0; i < 127; i++) {
            data.addEventForGameTest(sect.id, SectSavedData.SectEventType.TASK_POSTED, i);
        }
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.BREAKTHROUGH, 200L);
        data.addEventForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT, 201L);

        // Round-trips through save and load so the ring limit and category mapping are checked on
        // data that passed through migration, not only on the live instance.
        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ListTag snapshot = loaded.eventsSnapshotForGameTest(sect.id);
        helper.m_246336_(snapshot.size() == loaded.eventLimitForGameTest(), "Event ring should keep 128 records after save/load migration");
        // The snapshot is ordered newest first: index 0 is the recruitment event stamped 201,
        // index 1 the breakthrough stamped 200.
        helper.m_246336_("expedition_recruitment".equals(snapshot.m_128728_(0).m_128461_("category")), "Newest recruitment event snapshot should map to the expedition recruitment category");
        helper.m_246336_("breakthrough".equals(snapshot.m_128728_(1).m_128461_("category")), "Breakthrough event snapshot should map to the breakthrough category");
        helper.m_246336_("warehouse".equals(loaded.eventCategoryForGameTest(SectSavedData.SectEventType.WAREHOUSE_INCOME)), "Warehouse event category mapping should be stable for the event filter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeDeathStoresRelicsAndEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111603L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, npcPos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, npcPos, Realm.GOLDEN_CORE);
        // Clearing first means every relic counted in the warehouse afterwards comes from these
        // four stones.
        elder.m_35311_().m_6211_();
        elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
        // Age 1.0 day against a 1-day lifespan, so one 1.0-day tick reaches the cap.
        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        // True means the terminal death transition has started, not that the member is already
        // gone.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Forced lifespan tick should start the terminal death transition");
        // The member must still be on the roster while the death performance plays. Removing it
        // here would make the NPC vanish before its visible death.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive(),
                "A loaded NPC must remain LIVING during its visible lifespan-death performance");
        // Neither the death event nor the relic transfer may be written before the performance
        // completes.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 0,
                "Lifespan death and relic data must wait for the physical performance to complete");
        completeTerminalSectDeath(helper, elder, "Lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "NPC at lifespan cap should be removed from the sect roster");
        // At least four, because the warehouse may hold items from sect generation as well.
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) >= 4, "NPC relic inventory should be moved into sect warehouse data");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 1, "Lifespan death should append a sect dynamic event");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_INCOME) == 1, "Relic transfer should append a warehouse income event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMasterDeathPromotesGrandElderAndDiscipleChain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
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
        // The disciple stands one block from the grand elder and three from the master, so the
        // nearest elder-rank mentor must be the grand elder.
        helper.m_246336_(grandElder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())), "Direct disciple should be assigned to the nearest elder mentor before succession");

        data.setMemberLifeForGameTest(sect.id, master.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, master.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Master lifespan death should start the terminal transition");
        // Until the performance finishes, roles stay as they were and no succession event exists.
        // Promotion must not run ahead of the visible death.
        helper.m_246336_(data.hasMemberForGameTest(sect.id, master.m_20148_())
                        && master.isTerminalSectPerformanceActive()
                        && SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_()))
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Master succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, master, "Master lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, master.m_20148_()), "Dead master should be removed from the sect roster");
        helper.m_246336_(SectRole.MASTER.id().equals(data.memberRoleIdForGameTest(sect.id, grandElder.m_20148_())), "Highest grand elder should inherit the master seat");
        helper.m_246336_(SectRole.GRAND_ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())), "Mentored disciple should fill the vacated grand elder seat");
        // At least two events: the grand elder takes the master seat, then the disciple fills the
        // vacated grand elder seat.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) >= 2, "Master death should record both succession steps");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectElderDeathPromotesMentoredDisciple(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111605L, center, false, 32);
        BlockPos elderPos = center.m_7918_(1, 0, 1);
        BlockPos disciplePos = center.m_7918_(2, 0, 1);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, elderPos);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.DIRECT_DISCIPLE, disciplePos);
        setNpcRealmAndRefresh(data, sect, elder, SectRole.ELDER, elderPos, Realm.GOLDEN_CORE);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.DIRECT_DISCIPLE, disciplePos, Realm.FOUNDATION_BUILDING);
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())), "Direct disciple should be tied to the elder mentor before elder succession");

        data.setMemberLifeForGameTest(sect.id, elder.m_20148_(), 1.0D, 0.10D);
        data.setMemberLifespanForGameTest(sect.id, elder.m_20148_(), 1);
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 1.0D, false), "Elder lifespan death should start the terminal transition");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, elder.m_20148_())
                        && elder.isTerminalSectPerformanceActive()
                        && SectRole.DIRECT_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_()))
                        && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 0,
                "Elder succession must wait until the loaded terminal performance completes");
        completeTerminalSectDeath(helper, elder, "Elder lifespan death");

        helper.m_246336_(!data.hasMemberForGameTest(sect.id, elder.m_20148_()), "Dead elder should be removed from the sect roster");
        helper.m_246336_(SectRole.ELDER.id().equals(data.memberRoleIdForGameTest(sect.id, disciple.m_20148_())), "Mentored direct disciple should inherit the elder seat");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.SUCCESSION) == 1, "Elder death should record one succession event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectMemberRecordMigrationBackfillsLifeAndMentor(GameTestHelper helper) {
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        // Fixed UUIDs keep the roster deterministic and make the mentor assertion checkable.
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        UUID discipleId = UUID.fromString("00000000-0000-0000-0000-000000111607");
        // The packed position can be negative, so the unsigned form keeps a minus sign out of the
        // sect id.
        String sectId = "migration_life_" + Long.toUnsignedString(center.m_121878_());
        // Hand-built member tags leave out ageDays, lifespan, cultivationProgress and mentorId, so
        // loading has to backfill every one of them.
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
        members.add(oldMemberTag(elderId, "Old Elder", SectRole.ELDER, Realm.GOLDEN_CORE, center.m_7918_(1, 0, 1)));
        // The disciple is stored as an outer disciple with no mentor, yet loading is still
        // expected to link it to the elder one block away.
        members.add(oldMemberTag(discipleId, "Old Disciple", SectRole.OUTER_DISCIPLE, Realm.QI_REFINING, center.m_7918_(2, 0, 1)));
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        root.m_128365_("sects", sects);

        SectSavedData loaded = SectSavedData.load(root);
        helper.m_246336_(loaded.memberAgeDaysForGameTest(sectId, discipleId) > 0.0D, "Old MemberRecord without ageDays should receive a typical age");
        helper.m_246336_(loaded.memberLifespanDaysForGameTest(sectId, discipleId) == Realm.QI_REFINING.baseLifespan(), "Old MemberRecord lifespan should be backfilled from the shared realm lifespan table");
        double progress = loaded.memberCultivationProgressForGameTest(sectId, discipleId);
        double maxProgress = CultivationProgressionRules.maxCultivation(Realm.QI_REFINING, SubStage.EARLY, Physique.MORTAL_BODY);
        // The allowed range is 0 to 60% of the early Qi Refining cap for a mortal body, matching
        // the "early" sub-stage written by oldMemberTag.
        helper.m_246336_(progress >= 0.0D && progress <= maxProgress * 0.60D, "Old MemberRecord without cultivationProgress should receive a 0..60% initial progress value");
        helper.m_246336_(elderId.equals(loaded.memberMentorIdForGameTest(sectId, discipleId)), "Old disciple without mentorId should be assigned to a nearby elder mentor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickDoesNotAgeOrKillPlayerMembers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111608L, center, false, 32);
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000111608"), "PlayerSectLife"));
        player.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // Same 1-day lifespan as the NPC tests. A 20-day tick would kill an NPC, so any removal or
        // ageing here would show that players are being simulated.
        data.setMemberLifeForGameTest(sect.id, player.m_20148_(), 1.0D, 0.99D);
        data.setMemberLifespanForGameTest(sect.id, player.m_20148_(), 1);

        data.tickSectLifeForGameTest(level, sect.id, 20.0D, true);
        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player members should not be removed by NPC lifespan simulation");
        // 1.01 leaves a small tolerance above the 1.0 age set above; ageing by even one of the 20
        // ticked days fails.
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, player.m_20148_()) <= 1.01D, "Player members should not age through NPC sect life ticks");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0, "Player members should not create NPC lifespan death events");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 180)
    public static void livingSectDeathPerformanceCommitsDataAndCorpseTogether(GameTestHelper helper) {
        // Clears leftover fixture entities before spawning, so the corpse count below sees only
        // this run.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        prepareNpcPerformanceCell(level, center);
        // Radius 1 keeps the generated sect inside the small prepared cell.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 11_112_105L, center, false, 1);
        WanderingCultivatorEntity npc = createSectNpc(
                helper, level, data, sect, SectRole.ELDER, center);
        GameTestEntityIsolationHooks.markFixture(
                helper, npc, "teldavo_gametest:living_sect_death_fixture");
        ServerPlayer player = createDebugPlayer(level, center.m_7918_(1, 0, 0), "S4Death");
        UUID deadNpcId = npc.m_20148_();
        // Declared outside the try so the finally block can discard corpses found before an
        // assertion failed.
        List<CorpseEntity> matchingCorpses = new ArrayList<>();
        try {
            SectSavedData.TaskActionResult result =
                    data.debugPerform(player, npc, "death");
            helper.m_246336_(result.changed(),
                    "Debug death should run the real lifespan death data path");
            helper.m_246336_(data.hasMemberForGameTest(sect.id, npc.m_20148_())
                            && npc.isTerminalSectPerformanceActive()
                            && data.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.LIFESPAN_DEATH) == 0,
                    "Debug death must keep the member LIVING during its direct terminal performance");
            completeTerminalSectDeath(helper, npc, "Debug lifespan death");
            helper.m_246336_(!data.hasMemberForGameTest(sect.id, npc.m_20148_()),
                    "Death data path should remove the member only after physical completion");
            // Counts only NPC corpses owned by this NPC's UUID, so corpses left by other tests in
            // the box do not change the count.
            matchingCorpses.addAll(level.m_6443_(
                    CorpseEntity.class,
                    new AABB(center).m_82377_(8.0D, 6.0D, 8.0D),
                    corpse -> corpse.isNpcCorpse()
                            && deadNpcId.equals(corpse.getOwnerUuid())));
            helper.m_246336_(matchingCorpses.size() == 1,
                    "Death performance should leave exactly one corpse owned by this run's NPC");
            helper.m_177412_();
        } finally {
            matchingCorpses.forEach(Entity::m_146870_);
            npc.m_146870_();
            GameTestEntityIsolationHooks
                    .quarantineFakePlayer(level, player);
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
        // Pushes the performance tick counter past its timeout, so the single entity tick below
        // has to force completion.
        npc.setSectPerformanceTicksForGameTest(1201);
        npc.m_8107_();
        helper.m_246336_(!npc.isSectPerformanceActive(),
                "Timeout insurance should force a stuck performance to complete");
        helper.m_177412_();
    }

    /**
     * Checks two things: the NPC's morality lies inside the alignment's min..max range, and the
     * path derived from that value matches the alignment.
     */
    private static void assertNpcMoralityMatchesSectAlignment(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            SectAlignment alignment,
            String label
    ) {
        int morality = npc.getMorality();
        helper.m_246336_(alignment.contains(morality),
                "NPC in " + label + " should have morality inside "
                        + alignment.minMorality() + ".." + alignment.maxMorality()
                        + ", got " + morality);
        helper.m_246336_(MoralityHelper.pathFor(morality) == expectedPathForAlignment(alignment),
                "NPC in " + label + " should display the matching morality path");
    }

    /**
     * The switch covers every alignment, so a new SectAlignment constant stops compilation until
     * it is mapped here.
     */
    private static MoralityHelper.Path expectedPathForAlignment(SectAlignment alignment) {
        return switch (alignment) {
            case RIGHTEOUS -> MoralityHelper.Path.RIGHTEOUS;
            case NEUTRAL -> MoralityHelper.Path.NEUTRAL;
            case EVIL -> MoralityHelper.Path.EVIL;
        };
    }

    /**
     * Builds a member tag in the older layout with only identity, role, position and realm fields,
     * so load-time backfilling is exercised.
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
     * Resolved once when the class loads. If the method's name or parameter list changes, the
     * IllegalStateException fails class initialisation, so every test in this holder fails, not
     * only the cleanup tests.
     */

    /**
     * Registers again after the realm change so the sect record picks up the new realm. Calling
     * these in the other order would record the old realm.
     */
    private static void setNpcRealmAndRefresh(
            SectSavedData data,
            SectSavedData.SectRecord sect,
            WanderingCultivatorEntity npc,
            com.teldavo.cultivation.cultivation.sect.SectRole role,
            BlockPos pos,
            Realm realm) {
        npc.setRealmForGameTest(realm);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
    }

    private static void setPlayerCultivation(net.minecraft.server.level.ServerPlayer player, Realm realm,
            SubStage subStage) {
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setRealm(realm);
            cultivation.setSubStage(subStage);
        });
    }

    private static void prepareQiPeakNpc(SectSavedData data, String sectId, java.util.UUID memberId, double ageDays) {
        data.setMemberCultivationForGameTest(
                sectId,
                memberId,
                Realm.QI_REFINING,
                SubStage.PEAK);
        data.setMemberLifeForGameTest(sectId, memberId, ageDays, 0.99);
    }

    /**
     * Nine of the first item plus one each of the others. The warehouse variant below adds the
     * same set.
     */
    private static void addHeavenFoundationMaterialsToPersonal(SectSavedData data, String sectId, java.util.UUID memberId) {
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addMemberPersonalStackForGameTest(sectId, memberId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static void addHeavenFoundationMaterialsToWarehouse(SectSavedData data, String sectId) {
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
        data.addWarehouseStackForGameTest(sectId, new ItemStack(ModItems.FOUNDATION_SECRET.get()));
    }

    private static String nightMeditationDebug(WanderingCultivatorEntity npc, ServerLevel level,
            BlockPos foot, BlockPos head, BlockPos meditationAnchor) {
        // Modulo 24000 reduces the total time to the time of day within one day cycle.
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

    /**
     * offsetIndex moves both the guard and the saboteur, so repeated calls near the same spot do
     * not stack entities.
     */
    private static void assertArrayCriticalBlockMarks(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, BlockPos pos, String label, int offsetIndex) {
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect,
                SectRole.GUARD_DISCIPLE, pos.m_7918_(-2 - offsetIndex, 0, 0));
        Zombie saboteur = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(saboteur != null, "Expected " + label + " saboteur entity to be creatable");
        saboteur.m_7678_(pos.m_123341_() + 0.5 + offsetIndex, pos.m_123342_(), pos.m_123343_() + 5.5, 0.0F, 0.0F);
        level.m_7967_(saboteur);

        // Checked before the block is destroyed, because the lookup takes the current block state.
        SectSavedData.SectRecord owner = data.findSectByArrayBlock(pos, level.m_8055_(pos));
        helper.m_246336_(owner != null && owner.id.equals(sect.id),
                "Generated " + label + " should be recognized by sect data before destruction");

        // The saboteur is passed as the cause. Both the enemy mark and the guard's target below
        // depend on it.
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 2, saboteur);
        helper.m_246336_(changed, "Spell terrain helper should destroy generated " + label);
        helper.m_246336_(data.isEnemyOfSect(sect.id, saboteur),
                "Destroying generated " + label + " should mark the saboteur as a sect enemy");
        helper.m_246336_(guard.m_5448_() == saboteur,
                "Destroying generated " + label + " should alert guard disciples");
    }

    private static net.minecraft.server.level.ServerPlayer createDebugPlayer(ServerLevel level, BlockPos pos, String name) {
        // The UUID comes only from the name, so the same name gives the same profile on every run.
        net.minecraft.server.level.ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.nameUUIDFromBytes(("teldavo-s4-debug:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return player;
    }

    private static void completeTerminalSectDeath(
            GameTestHelper helper, WanderingCultivatorEntity npc, String label) {
        // The loop below dereferences npc, so this assertion has to stop the test on null.
        helper.m_246336_(
                npc != null && npc.isTerminalSectPerformanceActive(),
                label + " must start the direct terminal performance");
        // Ticks the NPC directly and stops early once it is removed. 65 leaves a margin over the
        // 60-tick performance named in the message.
        for (int tick = 0; tick < 65 && !npc.m_213877_(); tick++) {
            npc.m_8107_();
        }
        // data is null when the entity is not in a server level. The diagnostics then report false
        // for member and journey.
        SectSavedData data = npc.m_9236_() instanceof ServerLevel level
                ? SectSavedData.get(level)
                : null;
        // The flush has to succeed before the pending receipt is reconciled. Reversing the order
        // would reconcile against authority that was not yet persisted.
        if (data != null && npc.isAwaitingDeathReceiptReconcile()) {
            helper.m_246336_(
                    data.flushForGameTest(npc.m_20194_()),
                    label + " must durably flush the deferred sect authority");
            SoulReaperOrderHandler.reconcilePendingDeathReceipt(
                    (ServerLevel) npc.m_9236_(), npc);
        }
        helper.m_246336_(npc.m_213877_(),
                label + " must commit after its bounded 60-tick performance ["
                        + "active=" + npc.isTerminalSectPerformanceActive()
                        + ", member=" + (data != null
                                && data.hasMemberForGameTest(npc.getSectId(), npc.m_20148_()))
                        + ", journey=" + (data != null
                                && data.memberOnExpeditionForGameTest(npc.getSectId(), npc.m_20148_()))
                        + ", pos=" + npc.m_20182_()
                        + ", delta=" + npc.m_20184_()
                        + ", " + npc.sectPerformanceDebugForGameTest() + "]");
    }

    private static void prepareNpcPerformanceCell(ServerLevel level, BlockPos pos) {
        // Clears from the NPC's foot height up to 12 above it or 2 above the surface, whichever is
        // higher. This leaves an open column even where terrain rises above pos.
        int surfaceY = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        int maxClearY = Math.max(pos.m_123342_() + 12, surfaceY + 2);
        for (int y = pos.m_123342_(); y <= maxClearY; y++) {
            level.m_7731_(
                    new BlockPos(pos.m_123341_(), y, pos.m_123343_()),
                    Blocks.f_50016_.m_49966_(), 3);
        }
        // Placed after clearing so the column loop never overwrites it. Clearing starts at pos, so
        // the block below is untouched.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
    }

    /**
     * Guards are raised before spawning and registration, so both see the raised realm. The NPC is
     * spawned into the level and marked persistent.
     */
    private static WanderingCultivatorEntity createSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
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
     * Unlike createSectNpc, this never adds the NPC to the level or raises guards. Only the
     * entity's membership and the sect record exist.
     */
    private static WanderingCultivatorEntity createRecordedSectNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected recorded sect NPC entity to be creatable");
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        return npc;
    }

    private static void prepareArrayAlertGuardForGameTest(WanderingCultivatorEntity guard) {
        guard.setRealmForGameTest(Realm.SOUL_FORMATION);
    }

    /**
     * The tag carries only gender and skinVariant. Every other field is whatever loading an
     * otherwise empty tag leaves.
     */
    private static WanderingCultivatorEntity loadNpcWithGenderAndSkin(GameTestHelper helper, int gender, int skinVariant) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected NPC entity to be creatable for gender/skin regression");
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        npc.m_20258_(tag);
        return npc;
    }

    private static int countItem(WanderingCultivatorEntity npc, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) {
            ItemStack stack = npc.m_35311_().m_8020_(i);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    private static int countItem(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * The returned slot is the first one matching item and tags with at least the stack's count.
     * That can be a pre-existing slot rather than the one just filled. Returns -1 if none
     * qualifies.
     */
    private static int addToPlayerAndFindSlot(net.minecraft.server.level.ServerPlayer player, ItemStack stack) {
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

    /**
     * Only a permanent token linked to this core and usable by this player counts. Temporary links
     * are ignored.
     */
    private static boolean inventoryHasPersonalTokenForCore(
            net.minecraft.server.level.ServerPlayer player, ServerLevel level, BlockPos corePos) {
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

    private static boolean inventoryHasPendingOriginToken(
            net.minecraft.server.level.ServerPlayer player, String placeholderSectId) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (SectTokenItem.isPendingOriginToken(
                    player.m_150109_().m_8020_(i), placeholderSectId)) {
                return true;
            }
        }
        return false;
    }

    private static void placeArrayTestBlocks(ServerLevel level, BlockPos corePos, BlockPos spiritCorePos,
            BlockPos protectionFlagPos, BlockPos mazeFlagPos, BlockPos secondSpiritCorePos) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, spiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, mazeFlagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
        placeSupported(level, secondSpiritCorePos, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_());
    }

    /**
     * The maze flag radius is always two less than the protection radius, e.g. 12 gives 10.
     * Insertion order puts the protection flag first.
     */
    private static java.util.Map<BlockPos, Integer> generatedFlagRadii(
            BlockPos protectionFlagPos, BlockPos mazeFlagPos, int protectionRadius) {
        java.util.Map<BlockPos, Integer> radii = new java.util.LinkedHashMap<>();
        radii.put(protectionFlagPos, protectionRadius);
        radii.put(mazeFlagPos, protectionRadius - 2);
        return radii;
    }

    private static boolean containsShellState(ListTag states, BlockPos pos) {
        long packed = pos.m_121878_();
        for (int i = 0; i < states.size(); i++) {
            if (states.m_128728_(i).m_128454_("p") == packed) return true;
        }
        return false;
    }

    /**
     * Starts from the core's own tag and overlays a single pending removal at metadata version 4.
     */
    private static CompoundTag pendingShellJobImage(
            FormationCorePlateBlockEntity core, UUID jobId, BlockPos target, BlockState restoreState) {
        CompoundTag image = core.m_187480_();
        image.m_128405_("shellMetadataVersion", 4);
        image.m_128388_("pendingShellRemovals", new long[] { target.m_121878_() });
        image.m_128362_("pendingShellRemovalJob", jobId);
        // Air or null means there is nothing to restore. The states key is then removed so no
        // entry from the core's own tag survives.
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
        for (long position : positions) if (position == packed) return true;
        return false;
    }

    /**
     * Returns -1 when no chunk lists the position. Returns 0 when the position is listed but Modes
     * is shorter than Positions. The first match wins.
     */
    private static int maintenanceModeFor(CompoundTag savedData, long packed) {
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
     * The first chunk that lists the position decides the result, even when it has no matching
     * source row (0). A missing position also yields 0, so 0 cannot tell "absent" from "no
     * sources".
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
            if (positionIndex < 0) continue;
            ListTag sourceRows = chunk.m_128437_("SourceRows", 10);
            for (int sourceRowIndex = 0; sourceRowIndex < sourceRows.size(); sourceRowIndex++) {
                CompoundTag sourceRow = sourceRows.m_128728_(sourceRowIndex);
                // Index refers to the position's slot within this chunk's Positions array, not a
                // global index.
                if (sourceRow.m_128451_("Index") == positionIndex) {
                    return sourceRow.m_128467_("CorePositions").length;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * The support is placed first so the block above it has something under it when it is set.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * The parameter types must match the declaration exactly, including primitive int and raw Set.
     * A boxed Integer or a concrete set type would not be found.
     */
    private static Method findClearSectGroundsMethod() {
        try {
            Method method = SectSettlementFeature.class.getDeclaredMethod(
                    "clearSectGrounds",
                    WorldGenLevel.class,
                    BlockPos.class,
                    int.class,
                    BoundingBox.class,
                    Set.class);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Cannot find SectSettlementFeature.clearSectGrounds", e);
        }
    }

    private static boolean invokeClearSectGrounds(
            ServerLevel level,
            BlockPos center,
            int radius,
            BoundingBox bounds,
            Set<Long> protectedFootprint) {
        // The receiver is null, so the target must stay static.
        try {
            return (boolean) CLEAR_SECT_GROUNDS.invoke(
                    null, level, center, radius, bounds, protectedFootprint);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access SectSettlementFeature.clearSectGrounds", e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) throw runtimeException;
            if (cause instanceof Error error) throw error;
            throw new IllegalStateException("Sect grounds cleanup test failed", cause);
        }
    }

    private static void prepareFlatGround(ServerLevel level, BoundingBox bounds, int groundY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                // The heightmap gives the y above the top block, hence the -1.
                int existingTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Clears to whichever is higher, the existing top or 24 above ground, capped below
                // the build limit. With groundY=64 and top=100, air goes to 65..100. With top=70,
                // it goes to 65..88.
                int boundedClearTop = Math.min(level.m_151558_() - 1, Math.max(groundY + 24, existingTopY));
                level.m_7731_(pos.m_122178_(x, groundY - 1, z), Blocks.f_50493_.m_49966_(), 2);
                level.m_7731_(pos.m_122178_(x, groundY, z), Blocks.f_50440_.m_49966_(), 2);
                for (int y = groundY + 1; y <= boundedClearTop; y++) {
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

    private static long packXZ(int x, int z) {
        // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
        // sign-extending over x. For example, x=1, z=-1 gives 0x1_FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Uses a fixed build range of -64 to 320 and a single biome everywhere. Only WORLD_SURFACE_WG
     * reads surface. Every other heightmap type reads floor.
     */
    private record SyntheticTerrain(
            IntBinaryOperator surface,
            IntBinaryOperator floor,
            Holder<Biome> biome)
            implements SectSiteSelector.TerrainSampler {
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
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG
                    ? surface.applyAsInt(x, z)
                    : floor.applyAsInt(x, z);
        }

        @Override
        public Holder<Biome> noiseBiome(int x, int z) {
            return biome;
        }
    }

    // Terrain whose surface and floor heights come from the given functions, with one biome everywhere.
            // Only WORLD_SURFACE_WG reads the surface function, and every other heightmap type
            // reads the floor. A floor below the surface therefore models water of depth surface
            // minus floor, for example 63 minus 40 is 23 blocks.

    private static Holder<Biome> biomeHolder(GameTestHelper helper, ResourceKey<Biome> key) {
        return helper.m_177100_().m_9598_()
                .m_175515_(Registries.f_256952_).m_246971_(key);
    }

    /**
     * Positional values are repeated inline in the blacklist and candidate-search tests, so
     * changes here must be copied there.
     */
    private static SectSiteSelector.Thresholds siteThresholds(List<String> blacklist) {
        return new SectSiteSelector.Thresholds(0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D,
                SectSiteSelector.parseBlacklist(blacklist));
    }

    private static SyntheticTerrain flatTerrain(Holder<Biome> biome, int y) {
        return new SyntheticTerrain((x, z) -> y, (x, z) -> y, biome);
    }

    // Resolving the same cell twice must pick the same site.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteResolutionIsDeterministic(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // floorMod gives 0..12, minus 6 gives -6..6, and integer division truncates that to -3..3.
        // Heights stay in 67..73, for example x=1, z=1 gives 10-6=4, then 2, so 72.
        var terrain = new SyntheticTerrain((x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2, plains);
        var thresholds = siteThresholds(List.of());
        long seed = 90074380259701L;
        int accepted = 0;
        for (int cell = 0; cell < 24; cell++) {
            long[] first = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            long[] second = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            // Arrays.equals compares every slot, including the sample count, not just the accept
            // flag.
            helper.m_246336_(Arrays.equals(first, second),
                    "Site resolution must be deterministic for cell " + cell);
            // first[0] nonzero marks an accepted site, and first[6] is the number of samples it
            // spent.
            if (first[0] != 0L) {
                accepted++;
                long budget = SectSettlementFeature.siteSampleBudget(thresholds);
                helper.m_246336_(first[6] > 0L && first[6] <= budget,
                        "Sampling must stay inside the per-cell budget of " + budget + ", got " + first[6]);
            }
        }
        // Without at least one accepted cell, the budget check above would never run.
        helper.m_246336_(accepted > 0,
                "Gentle synthetic terrain must accept at least one site");
        helper.m_177412_();
    }

    // Open water and jagged terrain must both be refused; only a full water allowance switches the
    // water gate off.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteGateRejectsOpenWaterAndJaggedTerrain(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084323300L;

        // Open sea across the whole footprint: no dry column at all.
        var sea = new SyntheticTerrain((x, z) -> 63, (x, z) -> 40, plains);
        long[] onSea = SectSettlementFeature.auditResolveCellSite(sea, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(onSea[0] == 0L, "An open-sea cell must not generate a sect");
        // Slot 5 holds the Reject ordinal, and the messages index Reject.values() with it.
        helper.m_246336_(onSea[5] == SectSiteSelector.Reject.WATER.ordinal(),
                "An open-sea cell must be refused for water, got " + SectSiteSelector.Reject.values()[(int) onSea[5]]);

        // The override is cleared in finally, so a failing check inside the try cannot leave a
        // water fraction of 1.0 set for later tests. Results are kept in these locals and checked
        // only after the reset.
        long[] seaAllowedOnsea;
        long[] seaStillRefused;
        try {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, 1.0D);
            // Thresholds must be rebuilt from config after each override. siteThresholds() takes
            // nothing from config, so it would ignore the override.
            SectSiteSelector.Thresholds disabled = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(disabled.waterGateDisabled(),
                    "sectMaxWaterFraction=1.0 must switch the water gate off entirely");
            seaAllowedOnsea = SectSettlementFeature.auditResolveCellSite(sea, disabled, seed, 0, 0, 1F, false);

            // Just below the top of the range the water rules must still apply.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, 0.99D);
            SectSiteSelector.Thresholds nearlyAll = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(!nearlyAll.waterGateDisabled(),
                    "Only the very top of the range may bypass the per-building water rules");
            seaStillRefused = SectSettlementFeature.auditResolveCellSite(sea, nearlyAll, seed, 0, 0, 1F, false);
        } finally {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, null);
        }
        helper.m_246336_(seaAllowedOnsea[0] != 0L,
                "sectMaxWaterFraction=1.0 must restore sea sects, got reject "
                        + SectSiteSelector.Reject.values()[(int) seaAllowedOnsea[5]]);
        helper.m_246336_(seaStillRefused[0] == 0L
                        && (seaStillRefused[5] == SectSiteSelector.Reject.WATER.ordinal()
                                || seaStillRefused[5] == SectSiteSelector.Reject.ANCHOR_WATER.ordinal()),
                "At 0.99 the open sea must still be refused by a water rule, got "
                        + SectSiteSelector.Reject.values()[(int) seaStillRefused[5]]);

        // Terrain spread: a jagged spike field must be refused.
        var spikes = new SyntheticTerrain((x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97), plains);
        long[] onSpikes = SectSettlementFeature.auditResolveCellSite(spikes, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(onSpikes[0] == 0L, "A jagged spike field must not generate a sect");
        helper.m_246336_(onSpikes[5] == SectSiteSelector.Reject.SPREAD.ordinal(),
                "A jagged spike field must be refused for terrain spread, got "
                        + SectSiteSelector.Reject.values()[(int) onSpikes[5]]);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteBiomeBlacklistIsConfigurableAndFailSafe(GameTestHelper helper) {
        long seed = 1441190084546788L;
        var oceanBiomeButFlatGround = flatTerrain(biomeHolder(helper, Biomes.f_48174_), 70);

        // An empty blacklist vetoes nothing.
        long[] noBlacklist = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(noBlacklist[0] != 0L,
                "An empty blacklist must not veto anything, got reject " + SectSiteSelector.Reject.values()[(int) noBlacklist[5]]);

        // A single biome id.
        long[] byId = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of("minecraft:ocean")), seed, 0, 0, 1F, false);
        helper.m_246336_(byId[0] == 0L && byId[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A plain biome id entry must veto that biome");

        // A whole tag, without listing every member.
        long[] byTag = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of("#minecraft:is_ocean")), seed, 0, 0, 1F, false);
        helper.m_246336_(byTag[0] == 0L && byTag[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A biome tag entry must veto every biome in the tag");

        // A typo must not wipe out the rest of the list. The surviving entry still applies.
        List<SectSiteSelector.BiomeMatcher> withGarbage = SectSiteSelector.parseBlacklist(
                List.of("NOT A RESOURCE LOCATION", "", "#minecraft:is_ocean"));
        // The empty string and the malformed id are both dropped, leaving only the tag entry.
        helper.m_246336_(withGarbage.size() == 1,
                "Malformed blacklist entries must be dropped, kept " + withGarbage.size());
        // These are the same values as siteThresholds, built from the already-parsed list so that
        // list is used exactly as it came out of parseBlacklist.
        long[] surviving = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround,
                new SectSiteSelector.Thresholds(0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D, withGarbage),
                seed, 0, 0, 1F, false);
        helper.m_246336_(surviving[0] == 0L, "A typo must not disable the surviving blacklist entries");
        helper.m_177412_();
    }

    // The candidate search must rescue cells whose legacy anchor is vetoed, and must keep the
    // legacy site wherever that one is accepted.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteCandidateSearchFindsLandPocketsAndKeepsLegacyFirst(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        Holder<Biome> ocean = biomeHolder(helper, Biomes.f_48174_);
        long seed = 90074380290573L;

        // Flat dry ground whose biome alternates between plains and ocean in chunk-sized pockets,
        // so acceptance is decided by the biome blacklist.
        var patchy = new SectSiteSelector.TerrainSampler() {
            @Override public int minBuildHeight() { return -64; }
            @Override public int maxBuildHeight() { return 320; }
            @Override public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) { return 70; }
            @Override
            public Holder<Biome> noiseBiome(int x, int z) {
                // x >> 4 is the chunk coordinate, so the biome is constant per chunk. floorMod
                // keeps negative sums in 0..2, so one chunk diagonal in three is plains and the
                // rest is ocean.
                return Math.floorMod((x >> 4) + (z >> 4), 3) == 0 ? plains : ocean;
            }
        };
        var thresholds = siteThresholds(List.of("minecraft:ocean"));
        int legacyAccepted = 0;
        int searchAccepted = 0;
        for (int cx = -12; cx <= 12; cx++) {
            int centerX = cx * 32;
            // Cells run along x from -384 to 384, 25 in all, at a fixed z.
            int centerZ = -32;
            // These thresholds match the ones below except the third value, 1 instead of 10. The
            // assertions treat this run as the single-shot legacy picker.
            if (SectSettlementFeature.auditResolveCellSite(
                    patchy, new SectSiteSelector.Thresholds(0.20D, 24, 1, 12, 10, 2, 1, 10, 6, 0.60D, thresholds.blacklist()),
                    seed, centerX, centerZ, 1F, false)[0] != 0L) {
                legacyAccepted++;
            }
            if (SectSettlementFeature.auditResolveCellSite(patchy, thresholds, seed, centerX, centerZ, 1F, false)[0] != 0L) {
                searchAccepted++;
            }
        }
        // The non-strict check proves the search never loses a legacy acceptance. The strict check
        // below proves it rescues at least one vetoed cell.
        helper.m_246336_(searchAccepted >= legacyAccepted,
                "The candidate search must never accept fewer cells than the single-shot picker ("
                        + searchAccepted + " < " + legacyAccepted + ")");
        helper.m_246336_(searchAccepted > legacyAccepted,
                "The candidate search must rescue cells whose legacy anchor is vetoed ("
                        + searchAccepted + " vs " + legacyAccepted + ")");

        // On flat dry ground the accepted site must be the legacy candidate at the legacy anchor chunk.
        var flat = flatTerrain(plains, 70);
        for (int cx = 0; cx < 8; cx++) {
            var single = SectSettlementFeature.auditLegacyAnchor(seed, cx * 32, cx * 32, 1F);
            long[] site = SectSettlementFeature.auditResolveCellSite(flat, thresholds, seed, cx * 32, cx * 32, 1F, false);
            helper.m_246336_(site[0] != 0L, "Perfectly flat dry ground must always be accepted");
            // Slot 4 is the candidate index, and 0 means the legacy candidate. Slots 1 and 2 must
            // match the legacy anchor chunk.
            helper.m_246336_(site[4] == 0L, "Flat ground must be satisfied by the legacy candidate");
            helper.m_246336_(site[1] == single[1] && site[2] == single[2],
                    "An unchanged site must keep the legacy anchor chunk");
        }
        helper.m_177412_();
    }

    // Cliffs must be refused outright, and the plot gate must drop optional buildings standing in water.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteBaselineRejectsCliffsAndPlotGateDropsWetBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084612607L;
        var thresholds = siteThresholds(List.of());

        // The step sits at every multiple of 128 on x, and floorMod makes negative x wrap. For
        // example, x = -1 gives 255, which is 110 high, and x = 0 is 70 high. Cells centred at x =
        // 0 straddle a 40-block step.
        var cliff = new SyntheticTerrain((x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110,
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110, plains);
        int cliffAccepted = 0;
        // All 13 cells sit at x = 0, right on the step.
        for (int cz = -6; cz <= 6; cz++) {
            long[] site = SectSettlementFeature.auditResolveCellSite(cliff, thresholds, seed, 0, cz * 32, 1F, false);
            if (site[0] != 0L) {
                cliffAccepted++;
            }
        }
        helper.m_246336_(cliffAccepted == 0,
                "No sect may straddle a 40-block cliff, accepted " + cliffAccepted);

        // Plot gating: flat dry ground keeps every optional plot, while a lake under part of the
        // site must drop the optional buildings standing in it.
        var flat = flatTerrain(plains, 70);
        int[] dryRun = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, seed, 0, 0, 70);
        // Slot 1 is the number of optional plots in the plan, slot 0 the number kept and slot 2
        // the number nudged.
        helper.m_246336_(dryRun[1] > 0, "The fixture plan must contain optional plots to gate");
        helper.m_246336_(dryRun[0] == dryRun[1], "Flat dry ground must keep every optional plot ("
                + dryRun[0] + " of " + dryRun[1] + ")");
        helper.m_246336_(dryRun[2] == 0, "Flat dry ground must not need to nudge any plot");

        // A lake on x > 0.
        var lake = new SyntheticTerrain((x, z) -> 70, (x, z) -> x > 0 ? 52 : 70, plains);
        int[] wetRun = SectSettlementFeature.auditPlotTerrainGate(lake, thresholds, seed, 0, 0, 70);
        helper.m_246336_(wetRun[0] < dryRun[0],
                "Optional plots standing in a lake must be dropped (" + wetRun[0] + " of " + wetRun[1] + ")");
        // The dry half must still keep plots, so a full wipe of the site does not pass.
        helper.m_246336_(wetRun[0] > 0, "The dry half of the site must still keep its plots (" + wetRun[0] + ")");
        helper.m_177412_();
    }

    // A branch road may not end at an optional building that was dropped.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectBranchRoadsNeverEndAtMissingBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        var thresholds = siteThresholds(List.of());
        long seed = 90074380247213L;

        var flat = flatTerrain(plains, 70);
        var lake = new SyntheticTerrain((x, z) -> 70, (x, z) -> x > 0 ? 52 : 70, plains);
        var rough = new SyntheticTerrain((x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9,
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9, plains);

        int totalDoors = 0;
        int droppedSomewhere = 0;
        for (var terrain : List.of(flat, lake, rough)) {
            for (int cell = 0; cell < 6; cell++) {
                // Each cell gets a different seed by XORing in the cell index times a fixed
                // constant. The long multiply wraps on overflow, and cell 0 keeps the base seed
                // unchanged.
                long cellSeed = seed ^ ((long) cell * 0x9E3779B97F4A7C15L);
                // The baseline is always measured on flat ground. For the flat fixture, gated
                // equals baseline and nothing counts as dropped, so only lake or rough terrain can
                // raise droppedSomewhere.
                var baseline = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, cellSeed, 0, 0, 70);
                var gated = SectSettlementFeature.auditPlotTerrainGate(terrain, thresholds, cellSeed, 0, 0, 70);
                if (gated[0] < baseline[0]) {
                    droppedSomewhere++;
                }
                var roads = SectSettlementFeature.auditBranchRoadTermini(terrain, thresholds, cellSeed, 0, 0, 70);
                totalDoors += roads[0];
                // Slot 0 counts doors, slot 1 stranded plots, slot 2 doors without a surviving
                // building and slot 3 branch roads.
                helper.m_246336_(roads[1] == 0, "Every surviving optional plot must be reachable by a "
                        + "branch road, " + roads[1] + " of " + roads[0] + " were stranded");
                helper.m_246336_(roads[2] == 0, "Branch-road doors must correspond 1:1 to surviving "
                        + "buildings, " + roads[2] + " did not");
                helper.m_246336_(roads[0] == 0 || roads[3] > 0, "A site with surviving plots must "
                        + "actually get branch roads");
            }
        }
        helper.m_246336_(totalDoors > 0, "The fixtures must produce optional plots to connect");
        // This proves the lake or rough fixture really prunes plots. Otherwise the road checks
        // would only cover unpruned plans.
        helper.m_246336_(droppedSomewhere > 0,
                "At least one fixture must actually drop plots, otherwise the pruning path is untested");
        helper.m_177412_();
    }

    // The height that accepts a site and the height a footprint is placed at must agree.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSitePlacementHeightsAgreeWithSiting(GameTestHelper helper) {
        // This counter is gathered by the placement path, and any nonzero value fails.
        helper.m_246336_(
                SectSettlementFeature.sitePlacementMismatchCountForTest() == 0L,
                "Site selection and placement must never disagree about a building's height");

        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // The surface spans 64..86. Where (x + z) mod 5 is 0, the floor is 9 below the surface,
        // which gives scattered water columns.
        var rugged = new SyntheticTerrain((x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23),
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23)
                        - (Math.floorMod(x + z, 5) == 0 ? 9 : 0), plains);
        var thresholds = siteThresholds(List.of());
        int compared = 0;
        int wetSeen = 0;
        for (int i = 0; i < 40; i++) {
            int originX = -400 + i * 37;
            int originZ = -500 + i * 53;
            // Widths range over 9..27 and depths over 9..33, so footprints of many sizes are
            // compared.
            int width = 9 + Math.floorMod(i * 5, 19);
            int depth = 9 + Math.floorMod(i * 11, 25);
            // An unlimited budget keeps sampling from being cut short. Otherwise the Y derived
            // here could differ from the one derived by the placement path.
            int baseY = SectSiteSelector.footprint(rugged, thresholds, originX, originZ, width, depth, 12, 70,
                    4096, 5,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE)).baseY();

            int measured = SectSettlementFeature.auditPlacementBaseY(rugged, originX, originZ, width, depth);
            helper.m_246336_(baseY == measured,
                    "Siting predicted Y " + baseY + " but the placement path derives " + measured
                            + " for the footprint at " + originX + "," + originZ);

            var columns = SectSiteSelector.footprintColumns(rugged, originX, originZ, width, depth,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE));
            // footprint() and the placement path must both agree with this one function.
            helper.m_246336_(columns.baseY() == measured,
                    "footprintColumns must be the single source of Y");
            helper.m_246336_(columns.maxSurfaceY() >= columns.baseY(),
                    "The highest sampled column can never sit below the derived floor");
            wetSeen += columns.waterSamples() > 0 ? 1 : 0;
            compared++;
        }
        helper.m_246336_(compared == 40, "Every sampled footprint must be compared");
        // At least one footprint must contain water samples, or only the dry branch is covered.
        helper.m_246336_(wetSeen > 0, "The fixture must include water columns so the water branch "
                + "of the shared maths is exercised");

        // Surface 63 over floor 40 is water, so the floor goes one block under the surface. Where
        // surface and floor are equal, the surface itself is used.
        helper.m_246336_(SectSiteSelector.placementY(63, 40, -64) == 62,
                "On water the settlement floor must sit one block under the surface");
        helper.m_246336_(SectSiteSelector.placementY(70, 70, -64) == 70,
                "On dry land the settlement floor must sit on the surface");
        // These three cases pin the allowance: never below 6 for a flat piece, never above 10 for
        // a tall one, and 8 for a height of 16 in between.
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 3) == 6,
                "A flat plate must still get the minimum burial allowance");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 24) == 10,
                "A tall piece must be capped by the configured burial limit");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 16) == 8,
                "A mid-height piece must scale its allowance with its own height");

        helper.m_177412_();
    }

    /**
     * This counts load and unload events for one exact chunk of one level while it is registered
     * on the Forge event bus.
     */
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
            MinecraftForge.EVENT_BUS.register(probe);
            return probe;
        }

        @SubscribeEvent
        public void onChunkLoad(ChunkEvent.Load event) {
            // The level is compared by identity, so the same chunk position in another level is
            // not counted.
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
            // The closed flag makes close safe to call twice. The probe is unregistered only once.
            if (closed) {
                return;
            }
            closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }
}
