package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.GeneratedSectArrayRadiusRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The sect settlement feature, with the members the rest of world generation and the sect
 * population code rely on: whether a structure's footprint would overlap a resolved sect site,
 * the choice of treasure-pavilion loot containers, and spawning of generated sect members.
 *
 * <p>{@link #m_142674_} places, for the chunk it is given, that chunk's share of its cell's sect:
 * the site is resolved and recorded (other structures keep off it), growth is cleared, the
 * buildings' templates, foundation trims, roads and the protection array are placed inside the
 * chunk, and the sect's registrations and NPC are staged for the server thread. A sect that the
 * published trial-gate legacy snapshot does not hold also gets its trial gate, whose request for a
 * tower is staged the same way.
 */
public class SectSettlementFeature extends Feature<NoneFeatureConfiguration> {
    /** Footprints of the sect sites resolved so far (whole settlement bounds, world coordinates). */
    private static final CopyOnWriteArrayList<BoundingBox> RESOLVED_SITES = new CopyOnWriteArrayList<>();

    public SectSettlementFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        net.minecraft.world.level.WorldGenLevel level = context.m_159774_();
        ServerLevel server = level.m_6018_();
        ChunkPos chunk = new ChunkPos(context.m_159777_());
        long worldSeed = level.m_7328_();
        SectSiteSelector.Thresholds thresholds = siteThresholdsForTest();
        net.minecraft.world.level.chunk.ChunkGenerator generator = context.m_159775_();
        net.minecraft.world.level.levelgen.RandomState state = server.m_7726_().m_214994_();
        long[] site = resolveCellSiteCached(generator, state, level, thresholds, worldSeed, chunk.f_45578_, chunk.f_45579_,
                (float) com.teldavo.cultivation.config.ModCommonConfig.sectSettlementCellSpawnChance());
        int anchorX = (int) site[1];
        int anchorZ = (int) site[2];
        if (site[0] == 0L || !prefilterMayPlace(anchorX, anchorZ, chunk.f_45578_, chunk.f_45579_)) return false;
        long seed = cellSeed(worldSeed, chunk.f_45578_, chunk.f_45579_);
        SectPlan plan = planSect(seed);
        int radius = plan.fit().radius();
        BlockPos center = new BlockPos((anchorX << 4) + 8, (int) site[3], (anchorZ << 4) + 8);
        SectSiteSelector.TerrainSampler sampler = warmedSampler(generator, state, level);
        List<PlannedBuilding> survivors = gatePlots(sampler, thresholds, plan, center.m_123341_(), center.m_123343_(),
                center.m_123342_()).survivors();
        List<PlannedBuilding> placed = new ArrayList<>(plan.buildings());
        placed.removeIf(PlannedBuilding::optional);
        placed.addAll(survivors);
        if (plan.protectionArray()) placed.addAll(plan.gatehouses(radius));

        // The site: the buildings' whole footprint, recorded once so other structures keep off it.
        Set<Long> footprints = new java.util.HashSet<>();
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE, top = 0;
        for (PlannedBuilding building : placed) {
            int x0 = center.m_123341_() + building.offsetX();
            int z0 = center.m_123343_() + building.offsetZ();
            minX = Math.min(minX, x0 - 1);
            minZ = Math.min(minZ, z0 - 1);
            maxX = Math.max(maxX, x0 + building.sizeX());
            maxZ = Math.max(maxZ, z0 + building.sizeZ());
            top = Math.max(top, building.sizeY());
            for (int x = x0; x < x0 + building.sizeX(); x++) {
                for (int z = z0; z < z0 + building.sizeZ(); z++) footprints.add((((long) x) << 32) ^ (z & 0xffffffffL));
            }
        }
        BoundingBox siteBox = new BoundingBox(minX, level.m_141937_(), minZ, maxX, center.m_123342_() + top, maxZ);
        RESOLVED_SITES.addIfAbsent(siteBox);
        BoundingBox chunkBox = new BoundingBox(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(), chunk.m_45608_(),
                level.m_151558_() - 1, chunk.m_45609_());
        if (!siteBox.m_71049_(chunkBox)) return false;
        boolean changed = clearSectGrounds(level, center, radius, new BoundingBox(Math.max(minX, chunkBox.m_162395_()),
                siteBox.m_162396_(), Math.max(minZ, chunkBox.m_162398_()), Math.min(maxX, chunkBox.m_162399_()),
                siteBox.m_162400_(), Math.min(maxZ, chunkBox.m_162401_())), footprints);

        // Roads: the spine along x = centre across the site, and a branch from each surviving door to it.
        Set<Long> roads = new java.util.HashSet<>();
        for (int z = minZ; z <= maxZ; z++) roads.add((((long) center.m_123341_()) << 32) ^ (z & 0xffffffffL));
        for (BranchRoad road : branchRoads(survivors)) {
            for (int x = Math.min(road.doorX(), road.spineX()); x <= Math.max(road.doorX(), road.spineX()); x++) {
                int z = center.m_123343_() + road.doorZ();
                roads.add((((long) center.m_123341_() + x) << 32) ^ (z & 0xffffffffL));
            }
        }
        roads.removeAll(footprints);
        net.minecraft.world.level.block.state.BlockState path = net.minecraft.world.level.block.Blocks.f_152481_.m_49966_();
        for (long cell : roads) {
            int x = (int) (cell >> 32);
            int z = (int) cell;
            if (!chunkBox.m_71051_(new BlockPos(x, chunkBox.m_162396_(), z))) continue;
            level.m_7731_(new BlockPos(x, SectSiteSelector.surfaceY(sampler, x, z) - 1, z), path, 2);
            changed = true;
        }

        // The buildings' shares of this chunk, and the sect's work staged for the server thread.
        String sectId = SectSavedData.generatedSectId(server.m_46472_().m_135782_().toString(), seed);
        String hallKey = null;
        BlockPos npcPost = null;
        for (PlannedBuilding building : placed) {
            int x0 = center.m_123341_() + building.offsetX();
            int z0 = center.m_123343_() + building.offsetZ();
            BlockPos origin = new BlockPos(x0, placementBaseY(sampler, x0, z0, building.sizeX(), building.sizeZ()), z0);
            String workId = building.type() + "@" + x0 + "," + z0;
            if ("sect_main_hall".equals(building.type())) {
                hallKey = SectSavedData.deferredSectWorkKey(sectId, workId);
                npcPost = origin.m_7918_(building.sizeX() / 2, 0, building.sizeZ());
            }
            if (!new BoundingBox(x0 - 1, origin.m_123342_(), z0 - 1, x0 + building.sizeX(), origin.m_123342_(),
                    z0 + building.sizeZ()).m_71049_(chunkBox)) continue;
            server.m_215082_().m_230359_(new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "sect/" + building.type()))
                    .m_230328_(level, origin, origin, new net.minecraft.world.level.levelgen.structure.templatesystem
                            .StructurePlaceSettings().m_74381_(chunkBox), context.m_225041_(), 2);
            Set<BlockPos> openings = new java.util.HashSet<>();
            for (long cell : roads) openings.add(new BlockPos((int) (cell >> 32), origin.m_123342_(), (int) cell));
            placeFoundationEdgeTrim(level, origin, building.sizeX(), building.sizeZ(), seed, openings, chunkBox);
            if ("sect_protection_array".equals(building.type())) placeArrayParts(level, server, center.m_175288_(origin.m_123342_()), chunkBox);
            changed = true;
            // The chunk holding the building's middle stages its registration (the array's with its core plate).
            if (chunkBox.m_71051_(origin.m_7918_(building.sizeX() / 2, 0, building.sizeZ() / 2))) {
                net.minecraft.nbt.CompoundTag payload = probePayload("building", sectId, seed, center, plan.protectionArray(), radius);
                payload.m_128359_("buildingType", building.type());
                payload.m_128356_("piece", origin.m_121878_());
                payload.m_128405_("width", building.sizeX());
                payload.m_128405_("depth", building.sizeZ());
                payload.m_128379_("treasury", "treasure_pavilion".equals(building.type()));
                DeferredSectNpcSpawner.stage(server, sectId, workId, payload, chunk);
            }
        }
        // Once the hall is registered, its master, an elder for each hall the sect screen lists and one
        // disciple at the door (chosen) take their posts before the main hall.
        for (int i = 0; npcPost != null && chunkBox.m_71051_(npcPost) && i < INITIAL_ROSTER.size(); i++) {
            String claim = i == 0 ? "hall_disciple" : i == 1 ? "master" : "elder_" + (i - 1);
            net.minecraft.nbt.CompoundTag npc = probePayload("npc", sectId, seed, center, plan.protectionArray(), radius);
            npc.m_128356_("npc", npcPost.m_121878_());
            npc.m_128362_("uuid", UUID.nameUUIDFromBytes((sectId + "|" + claim).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            npc.m_128359_("claim", claim);
            npc.m_128359_("role", INITIAL_ROSTER.get(i).id());
            npc.m_128359_("dependsOn", hallKey);
            DeferredSectNpcSpawner.stage(server, sectId, claim, npc, chunk);
        }
        // A sect the published legacy snapshot does not hold has its trial gate beside the road spine (chosen: the core
        // 6 east and 44 south of the centre, facing east, so the whole gate lies in the core's chunk), and that chunk
        // stages the gate's request for its tower.
        Set<String> legacy = legacyTrialGateSects;
        BlockPos gate = new BlockPos(center.m_123341_() + 6, 0, center.m_123343_() + 44);
        if (legacy != null && !legacy.contains(sectId) && chunkBox.m_71051_(gate)) {
            gate = gate.m_175288_(placementBaseY(sampler, gate.m_123341_() - 1, gate.m_123343_() - 4, 3, 9));
            net.minecraft.core.Direction facing = net.minecraft.core.Direction.EAST;
            for (int x = -2; x <= 2; x++) {
                for (int y = 1; y <= 6; y++) level.m_7731_(com.teldavo.cultivation.realmgate.RealmGateShape.at(gate, facing, x, y, 0),
                        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
            }
            for (com.teldavo.cultivation.realmgate.RealmGateShape.Cell cell : com.teldavo.cultivation.realmgate.RealmGateShape.FRAME) {
                level.m_7731_(com.teldavo.cultivation.realmgate.RealmGateShape.at(gate, facing, cell.x(), cell.y(), cell.z()),
                        com.teldavo.cultivation.realmgate.RealmGateContent.FRAME.get().m_49966_()
                                .m_61124_(com.teldavo.cultivation.realmgate.RealmGateBlock.GENERATED, true), 2);
            }
            level.m_7731_(gate, com.teldavo.cultivation.realmgate.RealmGateContent.CORE.get().m_49966_()
                    .m_61124_(com.teldavo.cultivation.realmgate.RealmGateBlock.FACING, facing)
                    .m_61124_(com.teldavo.cultivation.realmgate.RealmGateBlock.GENERATED, true), 2);
            net.minecraft.nbt.CompoundTag request = probePayload("trial_gate", sectId, seed, center, plan.protectionArray(), radius);
            request.m_128356_("core", gate.m_121878_());
            DeferredSectNpcSpawner.stage(server, sectId, "trial_gate", request, chunk);
            changed = true;
        }
        return changed;
    }

    /** The people a generated sect starts with (chosen): the door disciple, the master and five elders. */
    private static final List<SectRole> INITIAL_ROSTER = List.of(SectRole.OUTER_DISCIPLE, SectRole.MASTER,
            SectRole.ELDER, SectRole.ELDER, SectRole.ELDER, SectRole.ELDER, SectRole.ELDER);

    /**
     * The protection array's parts inside the chunk: the core plate at the centre (the natural tier's
     * HIGH plate in the overworld, else IMMORTAL) and the four slot placeholders three blocks out,
     * which the plate's sect turns into its flags and spirit cores when it adopts the plate.
     */
    private static void placeArrayParts(net.minecraft.world.level.WorldGenLevel level, ServerLevel server, BlockPos core,
            BoundingBox chunkBox) {
        net.minecraft.world.level.block.Block plate = server.m_46472_().equals(net.minecraft.world.level.Level.f_46428_)
                ? com.teldavo.cultivation.registry.ModBlocks.HIGH_FORMATION_CORE_PLATE.get()
                : com.teldavo.cultivation.registry.ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get();
        if (chunkBox.m_71051_(core)) level.m_7731_(core, plate.m_49966_(), 2);
        for (BlockPos slot : List.of(core.m_122025_(3), core.m_122013_(3), core.m_122020_(3), core.m_122030_(3))) {
            if (chunkBox.m_71051_(slot)) {
                level.m_7731_(slot, com.teldavo.cultivation.registry.ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_(), 2);
            }
        }
    }

    /** Whether the box, grown by margin blocks on every side, overlaps a resolved sect site. */
    public static boolean resolvedSectOverlaps(Structure.GenerationContext context, BoundingBox box, int margin) {
        if (box == null) {
            return false;
        }
        for (BoundingBox site : RESOLVED_SITES) {
            if (site.m_162395_() - margin <= box.m_162399_() && box.m_162395_() <= site.m_162399_() + margin
                    && site.m_162398_() - margin <= box.m_162401_() && box.m_162398_() <= site.m_162401_() + margin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a resolved sect site lies within a window around the context's chunk: the window
     * reaches windowUnits * 32 blocks from the chunk's middle on each horizontal axis.
     */
    public static boolean resolvedSectOverlaps(Structure.GenerationContext context, int windowUnits) {
        ChunkPos chunk = context.f_226628_();
        int reach = Math.max(0, windowUnits) * 32;
        int x = chunk.m_151390_();
        int z = chunk.m_151393_();
        return resolvedSectOverlaps(context, new BoundingBox(x - reach, Integer.MIN_VALUE / 2, z - reach,
                x + reach, Integer.MAX_VALUE / 2, z + reach), 0);
    }

    /**
     * Whether a sect candidate window may cover any chunk within radiusChunks of the chunk.
     */
    public static boolean sectCandidateWindowMayCoverAny(Structure.GenerationContext context, int chunkX, int chunkZ,
            int radiusChunks) {
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                if (sectCandidateWindowMayCoverChunk(context.f_226627_(), chunkX + dx, chunkZ + dz)) return true;
            }
        }
        return false;
    }

    /**
     * Whether the seed's sect candidate window may cover the chunk: the chunk's cell rolls a sect and
     * the chunk lies within the influence radius of the cell's anchor window (any candidate anchor).
     */
    public static boolean sectCandidateWindowMayCoverChunk(long worldSeed, int chunkX, int chunkZ) {
        if (auditLegacyAnchor(worldSeed, chunkX, chunkZ,
                (float) com.teldavo.cultivation.config.ModCommonConfig.sectSettlementCellSpawnChance())[0] == 0L) return false;
        int x = Math.floorMod(chunkX, CELL_CHUNKS) - ANCHOR_WINDOW_OFFSET;
        int z = Math.floorMod(chunkZ, CELL_CHUNKS) - ANCHOR_WINDOW_OFFSET;
        return x >= -INFLUENCE_RADIUS_CHUNKS && x < ANCHOR_WINDOW_SPAN + INFLUENCE_RADIUS_CHUNKS
                && z >= -INFLUENCE_RADIUS_CHUNKS && z < ANCHOR_WINDOW_SPAN + INFLUENCE_RADIUS_CHUNKS;
    }

    /**
     * The sect ids whose trial gates keep the legacy placement, as published by the overworld
     * when it loads (null: none published, or the snapshot failed).
     */
    private static volatile Set<String> legacyTrialGateSects;

    /** Publishes (or with null, withdraws) the legacy trial-gate snapshot for this session. */
    public static void publishTrialGateLegacy(Set<String> sectIds) {
        legacyTrialGateSects = sectIds == null ? null : Set.copyOf(sectIds);
    }

    /** Forgets the resolved sect sites kept in memory, so none survives into a later server run. */
    public static void clearRestoreGeometryCacheForServerStop() {
        RESOLVED_SITES.clear();
    }

    /** Whether a resolved sect site covers any column of the chunk (its underground is the sect's). */
    public static boolean naturalSectUnderground(net.minecraft.world.level.WorldGenLevel level, int chunkX, int chunkZ) {
        int x = chunkX << 4;
        int z = chunkZ << 4;
        return resolvedSectOverlaps(null, new BoundingBox(x, Integer.MIN_VALUE / 2, z, x + 15, Integer.MAX_VALUE / 2, z + 15), 0);
    }

    /** Drops cached settlement plans so the next placement rebuilds them; this version caches no plans. */
    public static void clearPlanCachesForTaskKiosk() {
    }

    /** The site thresholds as production reads them: the water gate and the biome blacklist from the config, the rest fixed. */
    public static SectSiteSelector.Thresholds siteThresholdsForTest() {
        return new SectSiteSelector.Thresholds(com.teldavo.cultivation.config.ModCommonConfig.sectMaxWaterFraction(),
                24, 10, 12, 10, 2, 1, 10, 6, 0.6,
                SectSiteSelector.parseBlacklist(com.teldavo.cultivation.config.ModCommonConfig.sectBiomeBlacklist()));
    }

    /**
     * Runs the sect work that world generation stages off the server thread (registering a
     * building or a treasury, spawning a sect NPC) as durable, replayable transactions.
     *
     * <p>Staging only queues: a row goes to the outbox, which the server thread flushes into
     * {@link SectSavedData} (INCOMPLETE), and to the chunk's intent rows, which ride in the chunk's
     * own NBT ({@value #CHUNK_TAG}). On the server tick an INCOMPLETE row runs once its chunk is
     * resident (an NPC only after the work it depends on is done and while its chunk's entity
     * storage is ready) and becomes COMPLETED with its finished steps. A COMPLETED row is
     * validated when its chunk is really loaded (or when a fresh runtime hydrates from the saved
     * rows and the chunk is resident): postconditions that hold make it VERIFIED (the chunk row
     * keeps its payload, the global row is pruned); missing ones are replayed once per process
     * from the payload; an NPC that is registered but not yet visible is waited for, without
     * attempts or replay. Saving a chunk only writes its rows: it never repairs anything.
     */
    @net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "teldavo_cultivation")
    public static final class DeferredSectNpcSpawner {
        private DeferredSectNpcSpawner() {
        }

        /** The chunk NBT list that carries the chunk's intent rows. */
        static final String CHUNK_TAG = "teldavoSectDeferredWork";
        /** Ticks before a failed try (for example, no ground under the NPC) may run again. */
        static final long RETRY_WINDOW_TICKS = 20L;

        /** A chunk of one dimension, the owner of intent rows. */
        record ChunkIntentLocation(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, long chunk) {
        }

        /** Intent rows by chunk: key to the row as the chunk's NBT will carry it. */
        private static final java.util.Map<ChunkIntentLocation, java.util.Map<String, net.minecraft.nbt.CompoundTag>> CHUNK_INTENTS =
                new java.util.concurrent.ConcurrentHashMap<>();
        /** Chunks whose intent rows changed since their last save. */
        private static final Set<ChunkIntentLocation> CHUNK_INTENTS_AWAITING_FINAL_SAVE =
                java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** Chunks whose intent rows were written by a save (they may be evicted on unload). */
        private static final Set<ChunkIntentLocation> CHUNK_INTENTS_SAVED_FOR_EVICTION =
                java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** The last image each chunk's save wrote. */
        private static final java.util.Map<ChunkIntentLocation, net.minecraft.nbt.CompoundTag> UNLOAD_SAVE_IMAGES_FOR_GAME_TEST =
                new java.util.concurrent.ConcurrentHashMap<>();
        /** Staged rows not yet published into the saved data (the outbox), by key. */
        private static final java.util.Map<String, SectSavedData.DeferredSectWorkSnapshot> OUTBOX =
                java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
        /** Keys whose outbox row still awaits publication. */
        private static final Set<String> PENDING_PUBLICATION_ACK_KEYS = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** INCOMPLETE work waiting to run. */
        private static final Set<String> PENDING_KEYS = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
        /** COMPLETED work waiting for its postconditions to be checked. */
        private static final Set<String> PENDING_VALIDATION_KEYS =
                java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>());
        /** Keys validated (verified or replayed) by this process: never replayed twice. */
        private static final Set<String> VALIDATED_KEYS_THIS_PROCESS = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** First tick each validation found its NPC missing from the level. */
        private static final java.util.Map<String, Long> MISSING_CONFIRMATION_TICKS = new java.util.concurrent.ConcurrentHashMap<>();
        /** Registered NPCs whose bodies are not visible yet: id to the work key waiting on it. */
        private static final java.util.Map<UUID, String> NPCS_WAITING_FOR_ENTITY_VISIBILITY =
                new java.util.concurrent.ConcurrentHashMap<>();
        /** The runtime's view of each row (published, hydrated or read from a chunk), by key. */
        private static final java.util.Map<String, SectSavedData.DeferredSectWorkSnapshot> WORK =
                new java.util.concurrent.ConcurrentHashMap<>();
        /** How often each key was replayed by this process. */
        private static final java.util.Map<String, Integer> REPLAY_COUNTS = new java.util.concurrent.ConcurrentHashMap<>();
        /** How often each validation found its chunk not resident. */
        private static final java.util.Map<String, Integer> VALIDATION_NOT_READY = new java.util.concurrent.ConcurrentHashMap<>();
        /** COMPLETED rows of non-resident chunks, armed to validate when the chunk really loads. */
        private static final java.util.Map<ChunkIntentLocation, Set<String>> RECOVERY_INTENTS =
                new java.util.concurrent.ConcurrentHashMap<>();
        /** Chunks whose entity storage is held PENDING (not loaded yet). */
        private static final Set<ChunkIntentLocation> ENTITY_STORAGE_PENDING = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** Validations held open (delayed) until the runtime resets. */
        private static final Set<String> HELD_VALIDATIONS = java.util.concurrent.ConcurrentHashMap.newKeySet();
        /** Whether this runtime has read the saved rows yet. */
        private static volatile boolean hydrated;

        /** Sizes of the seven queues, for the capacity telemetry: run, validate, outbox, waiting NPCs, recovery intents, held, storage pending. */
        public static int[] queueSizesForTelemetry() {
            int intents = 0;
            for (Set<String> keys : RECOVERY_INTENTS.values()) intents += keys.size();
            return new int[] {PENDING_KEYS.size(), PENDING_VALIDATION_KEYS.size(), OUTBOX.size(),
                    NPCS_WAITING_FOR_ENTITY_VISIBILITY.size(), intents, HELD_VALIDATIONS.size(), ENTITY_STORAGE_PENDING.size()};
        }

        // ---- staging ----------------------------------------------------------------------------

        /** Queues one piece of work (any thread): outbox row, chunk intent and run queue. True when queued. */
        static boolean stage(ServerLevel level, String sectId, String workId, net.minecraft.nbt.CompoundTag payload, ChunkPos chunk) {
            if (level == null || sectId == null || workId == null || payload == null || chunk == null) return false;
            String key = SectSavedData.deferredSectWorkKey(sectId, workId);
            SectSavedData.DeferredSectWorkSnapshot row = new SectSavedData.DeferredSectWorkSnapshot(key, payload.m_6426_(),
                    level.m_46472_().m_135782_().toString(), chunk.m_45588_(), SectSavedData.DeferredSectWorkState.INCOMPLETE, 0);
            OUTBOX.put(key, row);
            PENDING_PUBLICATION_ACK_KEYS.add(key);
            WORK.put(key, row);
            VALIDATED_KEYS_THIS_PROCESS.remove(key);
            PENDING_VALIDATION_KEYS.remove(key);
            putIntent(new ChunkIntentLocation(level.m_46472_(), chunk.m_45588_()), row, "INCOMPLETE");
            PENDING_KEYS.add(key);
            return true;
        }

        private static void putIntent(ChunkIntentLocation location, SectSavedData.DeferredSectWorkSnapshot row, String state) {
            net.minecraft.nbt.CompoundTag tag = row.save();
            tag.m_128359_("state", state);
            CHUNK_INTENTS.computeIfAbsent(location, l -> new java.util.concurrent.ConcurrentHashMap<>()).put(row.key(), tag);
            CHUNK_INTENTS_AWAITING_FINAL_SAVE.add(location);
        }

        private static ChunkIntentLocation locationOf(ServerLevel level, SectSavedData.DeferredSectWorkSnapshot row) {
            return new ChunkIntentLocation(level.m_46472_(), row.chunk());
        }

        /** Publishes the outbox into the saved data (server thread). */
        static void flushOutbox(SectSavedData data) {
            List<SectSavedData.DeferredSectWorkSnapshot> rows;
            synchronized (OUTBOX) {
                rows = new ArrayList<>(OUTBOX.values());
                OUTBOX.clear();
            }
            for (SectSavedData.DeferredSectWorkSnapshot row : rows) {
                data.putDeferredSectWork(row);
                PENDING_PUBLICATION_ACK_KEYS.remove(row.key());
            }
        }

        /** Game tests: publishes the outbox now. */
        public static void flushDurableOutboxForGameTest(SectSavedData data) {
            flushOutbox(data);
        }

        // ---- chunk events ---------------------------------------------------------------------

        /** A chunk is written: its intent rows go into its NBT, each with the ledger's latest state. Nothing is repaired. */
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onChunkDataSave(net.minecraftforge.event.level.ChunkDataEvent.Save event) {
            if (!(event.getLevel() instanceof ServerLevel level) || event.getChunk() == null) return;
            ChunkIntentLocation location = new ChunkIntentLocation(level.m_46472_(), event.getChunk().m_7697_().m_45588_());
            java.util.Map<String, net.minecraft.nbt.CompoundTag> intents = CHUNK_INTENTS.get(location);
            if (intents == null || intents.isEmpty()) return;
            SectSavedData data = SectSavedData.get(level);
            net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
            for (java.util.Map.Entry<String, net.minecraft.nbt.CompoundTag> entry : intents.entrySet()) {
                SectSavedData.DeferredSectWorkSnapshot global = data.deferredSectWorkSnapshot(entry.getKey());
                if (global == null) global = OUTBOX.get(entry.getKey());
                net.minecraft.nbt.CompoundTag row = entry.getValue();
                if (global != null && !"VERIFIED".equals(row.m_128461_("state"))) {
                    row = global.save();
                    entry.setValue(row);
                }
                rows.add(row.m_6426_());
            }
            event.getData().m_128365_(CHUNK_TAG, rows);
            CHUNK_INTENTS_AWAITING_FINAL_SAVE.remove(location);
            CHUNK_INTENTS_SAVED_FOR_EVICTION.add(location);
            UNLOAD_SAVE_IMAGES_FOR_GAME_TEST.put(location, event.getData().m_6426_());
        }

        /**
         * A chunk is read: its intent rows join the runtime. Where the saved data holds the row,
         * the ledger wins (INCOMPLETE runs, COMPLETED is validated); a row the ledger lost is
         * restored from the chunk (INCOMPLETE) or validated from its payload (COMPLETED, VERIFIED).
         */
        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onChunkDataLoad(net.minecraftforge.event.level.ChunkDataEvent.Load event) {
            ServerLevel level = event.getLevel() instanceof ServerLevel server ? server
                    : event.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk chunk
                            && chunk.m_62953_() instanceof ServerLevel owner ? owner : null;
            if (level == null || event.getData() == null) return;
            net.minecraft.nbt.ListTag rows = event.getData().m_128437_(CHUNK_TAG, 10);
            if (rows.isEmpty()) return;
            ChunkIntentLocation location = new ChunkIntentLocation(level.m_46472_(), event.getChunk().m_7697_().m_45588_());
            SectSavedData data = SectSavedData.get(level);
            for (int i = 0; i < rows.size(); i++) {
                net.minecraft.nbt.CompoundTag tag = rows.m_128728_(i).m_6426_();
                SectSavedData.DeferredSectWorkSnapshot chunkRow = SectSavedData.DeferredSectWorkSnapshot.load(tag);
                if (chunkRow == null || chunkRow.payload().m_128461_("sectNWork").isEmpty()) continue;
                String key = chunkRow.key();
                CHUNK_INTENTS.computeIfAbsent(location, l -> new java.util.concurrent.ConcurrentHashMap<>()).put(key, tag);
                Set<String> armed = RECOVERY_INTENTS.get(location);
                if (armed != null) armed.remove(key);
                SectSavedData.DeferredSectWorkSnapshot global = data.deferredSectWorkSnapshot(key);
                if (global != null) {
                    WORK.put(key, global);
                    if (global.state() == SectSavedData.DeferredSectWorkState.INCOMPLETE) PENDING_KEYS.add(key);
                    else PENDING_VALIDATION_KEYS.add(key);
                } else if ("INCOMPLETE".equals(tag.m_128461_("state"))) {
                    data.putDeferredSectWork(chunkRow);
                    WORK.put(key, chunkRow);
                    PENDING_KEYS.add(key);
                } else {
                    WORK.put(key, chunkRow.with(SectSavedData.DeferredSectWorkState.COMPLETED, chunkRow.attempts()));
                    PENDING_VALIDATION_KEYS.add(key);
                }
            }
        }

        // ---- the tick ----------------------------------------------------------------------------

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
            if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.getServer() == null) return;
            tick(event.getServer());
        }

        /** One pass of the runtime on the server thread. */
        static void tick(net.minecraft.server.MinecraftServer server) {
            SectSavedData data = SectSavedData.get(server);
            flushOutbox(data);
            if (!hydrated) {
                hydrated = true;
                hydrate(server, data);
            }
            for (java.util.Map.Entry<ChunkIntentLocation, Set<String>> entry : RECOVERY_INTENTS.entrySet()) {
                ServerLevel level = server.m_129880_(entry.getKey().dimension());
                if (level == null || entry.getValue().isEmpty() || !resident(level, entry.getKey().chunk())) continue;
                PENDING_VALIDATION_KEYS.addAll(entry.getValue());
                entry.getValue().clear();
            }
            List<String> run;
            synchronized (PENDING_KEYS) {
                run = new ArrayList<>(PENDING_KEYS);
            }
            for (String key : run) runWork(server, data, key);
            List<String> validate;
            synchronized (PENDING_VALIDATION_KEYS) {
                validate = new ArrayList<>(PENDING_VALIDATION_KEYS);
            }
            for (String key : validate) validate(server, data, key);
        }

        /** A fresh runtime reads the saved rows: INCOMPLETE runs; COMPLETED validates if resident, else waits for a real load. */
        private static void hydrate(net.minecraft.server.MinecraftServer server, SectSavedData data) {
            for (SectSavedData.DeferredSectWorkSnapshot row : data.deferredSectWorkRows()) {
                if (row.payload().m_128461_("sectNWork").isEmpty() || HELD_VALIDATIONS.contains(row.key())) continue;
                ServerLevel level = levelOf(server, row);
                if (level == null) continue;
                ChunkIntentLocation location = locationOf(level, row);
                WORK.put(row.key(), row);
                CHUNK_INTENTS.computeIfAbsent(location, l -> new java.util.concurrent.ConcurrentHashMap<>())
                        .putIfAbsent(row.key(), row.save());
                if (row.state() == SectSavedData.DeferredSectWorkState.INCOMPLETE) {
                    PENDING_KEYS.add(row.key());
                } else if (resident(level, row.chunk())) {
                    PENDING_VALIDATION_KEYS.add(row.key());
                } else {
                    RECOVERY_INTENTS.computeIfAbsent(location, l -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(row.key());
                }
            }
        }

        private static ServerLevel levelOf(net.minecraft.server.MinecraftServer server, SectSavedData.DeferredSectWorkSnapshot row) {
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_46472_().m_135782_().toString().equals(row.dimension())) return level;
            }
            return null;
        }

        private static boolean resident(ServerLevel level, long chunk) {
            return level.m_7726_().m_7131_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)) != null;
        }

        private static BlockPos pos(net.minecraft.nbt.CompoundTag payload, String name) {
            return BlockPos.m_122022_(payload.m_128454_(name));
        }

        /** The sect the payload works for, made from its seed at its centre when it is missing. */
        private static SectSavedData.SectRecord sect(ServerLevel level, SectSavedData data, net.minecraft.nbt.CompoundTag payload) {
            return data.getOrCreateGeneratedSectWithId(level, payload.m_128461_("sectId"), payload.m_128454_("seed"),
                    pos(payload, "center"), payload.m_128471_("protectionArray"), Math.max(1, payload.m_128451_("radius")));
        }

        /** Applies a building row's postconditions (set-idempotent): the building, and the treasury container if asked. */
        private static void applyBuilding(ServerLevel level, SectSavedData data, net.minecraft.nbt.CompoundTag payload) {
            SectSavedData.SectRecord record = sect(level, data, payload);
            BlockPos at = pos(payload, "piece");
            data.registerBuilding(record.id, payload.m_128461_("buildingType"), at, payload.m_128451_("width"), payload.m_128451_("depth"));
            if (payload.m_128471_("treasury")) data.registerTreasuryContainer(record.id, at);
        }

        private static boolean buildingHolds(SectSavedData data, net.minecraft.nbt.CompoundTag payload) {
            String sectId = payload.m_128461_("sectId");
            return data.byId(sectId).isPresent() && data.buildingTypeCountForGameTest(sectId, payload.m_128461_("buildingType")) >= 1
                    && (!payload.m_128471_("treasury") || data.treasuryContainerPositions(sectId).contains(pos(payload, "piece")));
        }

        /** Registers the NPC body in its sect and claims its spawn (idempotent). */
        private static void adoptNpc(SectSavedData data, SectSavedData.SectRecord record, WanderingCultivatorEntity npc,
                net.minecraft.nbt.CompoundTag payload) {
            BlockPos post = pos(payload, "npc");
            if (!data.isRegisteredNpcMember(record.id, npc.m_20148_())) {
                data.registerNpcMember(npc, record.id, role(payload), post, null, null, record.corePos);
            }
            data.claimSpawn(record.id, payload.m_128461_("claim"));
        }

        /** Makes the NPC with its deterministic id; null when its ground is missing or the level refuses it. */
        private static WanderingCultivatorEntity spawnNpc(ServerLevel level, SectSavedData data, SectSavedData.SectRecord record,
                net.minecraft.nbt.CompoundTag payload) {
            BlockPos post = pos(payload, "npc");
            if (level.m_8055_(post.m_7495_()).m_60795_()) return null;
            return spawnGeneratedSectNpc(level, payload.m_128454_("seed"), record, data, role(payload), post,
                    payload.m_128342_("uuid"));
        }

        /** The role a payload's NPC takes (an outer disciple when the payload names none). */
        private static SectRole role(net.minecraft.nbt.CompoundTag payload) {
            return payload.m_128441_("role") ? SectRole.byId(payload.m_128461_("role")) : SectRole.OUTER_DISCIPLE;
        }

        /** Runs one INCOMPLETE row when it may run. */
        private static void runWork(net.minecraft.server.MinecraftServer server, SectSavedData data, String key) {
            SectSavedData.DeferredSectWorkSnapshot row = data.deferredSectWorkSnapshot(key);
            if (row == null) {
                if (!OUTBOX.containsKey(key)) PENDING_KEYS.remove(key);
                return;
            }
            if (row.state() != SectSavedData.DeferredSectWorkState.INCOMPLETE) {
                PENDING_KEYS.remove(key);
                PENDING_VALIDATION_KEYS.add(key);
                return;
            }
            ServerLevel level = levelOf(server, row);
            if (level == null || !resident(level, row.chunk())) return;
            long now = level.m_46467_();
            if (row.lastAttemptTick() != Long.MAX_VALUE && now < row.nextEligibleTick()) return;
            net.minecraft.nbt.CompoundTag payload = row.payload();
            String kind = payload.m_128461_("sectNWork");
            if ("building".equals(kind)) {
                applyBuilding(level, data, payload);
                data.markDeferredSectWorkStep(key, "building");
            } else if ("npc".equals(kind)) {
                String dependsOn = payload.m_128461_("dependsOn");
                if (!dependsOn.isEmpty() && (data.isDeferredSectWorkIncomplete(dependsOn) || OUTBOX.containsKey(dependsOn))) return;
                if (ENTITY_STORAGE_PENDING.contains(locationOf(level, row))) return;
                SectSavedData.SectRecord record = sect(level, data, payload);
                net.minecraft.world.entity.Entity existing = level.m_8791_(payload.m_128342_("uuid"));
                WanderingCultivatorEntity npc = existing instanceof WanderingCultivatorEntity body && !body.m_213877_() ? body : null;
                if (npc == null) npc = spawnNpc(level, data, record, payload);
                if (npc == null) {
                    data.recordDeferredSectWorkAttempt(key, now, now + RETRY_WINDOW_TICKS);
                    return;
                }
                adoptNpc(data, record, npc, payload);
                data.markDeferredSectWorkStep(key, "npc");
            } else if ("trial_gate".equals(kind)) {
                // The generated gate asks for its tower (the request checks its frame, then searches).
                com.teldavo.cultivation.cultivation.tower.TowerClaims274.initializeNaturalGate(level, data,
                        sect(level, data, payload).id, pos(payload, "core"), net.minecraft.core.Direction.Axis.X);
                data.markDeferredSectWorkStep(key, "trial_gate");
            } else if (!"scale".equals(kind)) {
                PENDING_KEYS.remove(key);
                return;
            }
            data.completeDeferredSectWork(key);
            SectSavedData.DeferredSectWorkSnapshot done = data.deferredSectWorkSnapshot(key);
            WORK.put(key, done);
            putIntent(locationOf(level, done), done, "COMPLETED");
            PENDING_KEYS.remove(key);
            VALIDATED_KEYS_THIS_PROCESS.add(key);
        }

        /** Checks a COMPLETED row's postconditions: verify, wait for a body, or replay once. */
        private static void validate(net.minecraft.server.MinecraftServer server, SectSavedData data, String key) {
            if (HELD_VALIDATIONS.contains(key)) return;
            SectSavedData.DeferredSectWorkSnapshot row = data.deferredSectWorkSnapshot(key);
            if (row == null) row = WORK.get(key);
            ServerLevel level = row == null ? null : levelOf(server, row);
            if (level == null || (VALIDATED_KEYS_THIS_PROCESS.contains(key) && !NPCS_WAITING_FOR_ENTITY_VISIBILITY.containsValue(key))) {
                PENDING_VALIDATION_KEYS.remove(key);
                return;
            }
            if (!resident(level, row.chunk())) {
                VALIDATION_NOT_READY.merge(key, 1, Integer::sum);
                PENDING_VALIDATION_KEYS.remove(key);
                RECOVERY_INTENTS.computeIfAbsent(locationOf(level, row), l -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(key);
                return;
            }
            net.minecraft.nbt.CompoundTag payload = row.payload();
            String kind = payload.m_128461_("sectNWork");
            if ("building".equals(kind)) {
                if (!buildingHolds(data, payload)) {
                    applyBuilding(level, data, payload);
                    replayed(key);
                    return;
                }
            } else if ("npc".equals(kind)) {
                String sectId = payload.m_128461_("sectId");
                UUID id = payload.m_128342_("uuid");
                boolean registered = data.byId(sectId).isPresent() && data.isRegisteredNpcMember(sectId, id)
                        && data.hasSpawnClaim(sectId, payload.m_128461_("claim"));
                net.minecraft.world.entity.Entity body = level.m_8791_(id);
                WanderingCultivatorEntity npc = body instanceof WanderingCultivatorEntity found && !found.m_213877_() ? found : null;
                if (!registered) {
                    SectSavedData.SectRecord record = sect(level, data, payload);
                    if (npc == null && !ENTITY_STORAGE_PENDING.contains(locationOf(level, row))) npc = spawnNpc(level, data, record, payload);
                    if (npc == null) return;
                    adoptNpc(data, record, npc, payload);
                    replayed(key);
                    return;
                }
                if (npc == null) {
                    NPCS_WAITING_FOR_ENTITY_VISIBILITY.put(id, key);
                    MISSING_CONFIRMATION_TICKS.putIfAbsent(key, level.m_46467_());
                    VALIDATED_KEYS_THIS_PROCESS.add(key);
                    return;
                }
                NPCS_WAITING_FOR_ENTITY_VISIBILITY.remove(id);
                MISSING_CONFIRMATION_TICKS.remove(key);
            } else if (!"scale".equals(kind) && !"trial_gate".equals(kind)) {
                PENDING_VALIDATION_KEYS.remove(key);
                return;
            }
            verify(level, data, row);
        }

        private static void replayed(String key) {
            REPLAY_COUNTS.merge(key, 1, Integer::sum);
            VALIDATED_KEYS_THIS_PROCESS.add(key);
            PENDING_VALIDATION_KEYS.remove(key);
        }

        /** The postconditions hold: the chunk row turns VERIFIED (keeping its payload) and the global row is pruned. */
        private static void verify(ServerLevel level, SectSavedData data, SectSavedData.DeferredSectWorkSnapshot row) {
            putIntent(locationOf(level, row), row, "VERIFIED");
            data.pruneDeferredSectWork(row.key());
            VALIDATED_KEYS_THIS_PROCESS.add(row.key());
            PENDING_VALIDATION_KEYS.remove(row.key());
        }

        // ---- game-test hooks --------------------------------------------------------------------

        /** Game tests: forgets every process-local table, as a restart would. */
        public static void resetRuntimeForGameTest() {
            CHUNK_INTENTS.clear();
            CHUNK_INTENTS_AWAITING_FINAL_SAVE.clear();
            CHUNK_INTENTS_SAVED_FOR_EVICTION.clear();
            UNLOAD_SAVE_IMAGES_FOR_GAME_TEST.clear();
            OUTBOX.clear();
            PENDING_PUBLICATION_ACK_KEYS.clear();
            PENDING_KEYS.clear();
            PENDING_VALIDATION_KEYS.clear();
            VALIDATED_KEYS_THIS_PROCESS.clear();
            MISSING_CONFIRMATION_TICKS.clear();
            NPCS_WAITING_FOR_ENTITY_VISIBILITY.clear();
            WORK.clear();
            REPLAY_COUNTS.clear();
            VALIDATION_NOT_READY.clear();
            RECOVERY_INTENTS.clear();
            HELD_VALIDATIONS.clear();
            hydrated = false;
        }

        private static boolean anyStartsWith(java.util.Collection<String> keys, String prefix) {
            synchronized (keys) {
                for (String key : keys) {
                    if (key.startsWith(prefix)) return true;
                }
            }
            return false;
        }

        /** Game tests: whether any queued, unpublished, validating, waiting or held work has a key starting with the prefix. */
        public static boolean hasRuntimeWorkForGameTest(String prefix) {
            return anyStartsWith(PENDING_KEYS, prefix) || anyStartsWith(PENDING_VALIDATION_KEYS, prefix)
                    || anyStartsWith(PENDING_PUBLICATION_ACK_KEYS, prefix) || anyStartsWith(HELD_VALIDATIONS, prefix)
                    || anyStartsWith(NPCS_WAITING_FOR_ENTITY_VISIBILITY.values(), prefix);
        }

        /** Game tests: replays by this process of the keys starting with the prefix. */
        public static int replayCountForGameTest(String prefix) {
            int count = 0;
            for (java.util.Map.Entry<String, Integer> entry : REPLAY_COUNTS.entrySet()) {
                if (entry.getKey().startsWith(prefix)) count += entry.getValue();
            }
            return count;
        }

        /** Game tests: how often the key's validation found its chunk not resident. */
        public static int validationNotReadyObservationsForGameTest(String key) {
            return VALIDATION_NOT_READY.getOrDefault(key, 0);
        }

        /** Game tests: NPC validations with keys starting with the prefix that wait for their body to become visible. */
        public static int waitingNpcCountForGameTest(String prefix) {
            int count = 0;
            for (String key : NPCS_WAITING_FOR_ENTITY_VISIBILITY.values()) {
                if (key.startsWith(prefix)) count++;
            }
            return count;
        }

        /** Game tests: whether the key is armed to validate when the chunk really loads. */
        public static boolean hasRecoveryIntentForGameTest(ServerLevel level, ChunkPos chunk, String key) {
            Set<String> keys = RECOVERY_INTENTS.get(new ChunkIntentLocation(level.m_46472_(), chunk.m_45588_()));
            return keys != null && keys.contains(key);
        }

        /** Game tests: holds the entity storage of the position's chunk PENDING (or releases it). */
        public static void forceEntityStoragePendingForGameTest(ServerLevel level, BlockPos pos, boolean pending) {
            ChunkIntentLocation location = new ChunkIntentLocation(level.m_46472_(), new ChunkPos(pos).m_45588_());
            if (pending) ENTITY_STORAGE_PENDING.add(location);
            else ENTITY_STORAGE_PENDING.remove(location);
        }

        /** Game tests: opens a delayed validation under another key, built from the template row; held until reset. */
        public static boolean holdUnrelatedDelayedValidationForGameTest(SectSavedData.DeferredSectWorkSnapshot template, String key) {
            if (template == null || key == null) return false;
            WORK.put(key, new SectSavedData.DeferredSectWorkSnapshot(key, template.payload(), template.dimension(), template.chunk(),
                    SectSavedData.DeferredSectWorkState.COMPLETED, template.attempts(), template.completedSteps(),
                    template.lastAttemptTick(), template.nextEligibleTick()));
            HELD_VALIDATIONS.add(key);
            return PENDING_VALIDATION_KEYS.add(key);
        }

        /** Validates the keys now, as their chunks' real loads would (scale audit). */
        static void revisitNow(ServerLevel level, SectSavedData data, List<String> keys) {
            for (String key : keys) {
                SectSavedData.DeferredSectWorkSnapshot row = data.deferredSectWorkSnapshot(key);
                if (row == null) continue;
                WORK.put(key, row);
                validate(level.m_7654_(), data, key);
            }
        }
    }

    // ---- SECT-N durable work probes -------------------------------------------------------------

    /** What a durable-work probe staged: its sect, its two keys, the NPC's id and whether each job queued. */
    public record SectNDurableWorkProbe(String sectId, String initializationKey, String npcKey, UUID npcId,
            boolean initializationQueued, boolean npcQueued) {
    }

    /** What the worldgen-thread probe staged, and on which thread. */
    public record SectNWorldgenThreadProbe(String workerThread, String sectId, boolean gatehouseQueued,
            boolean treasuryQueued, boolean npcQueued, long[] radiusAudit, UUID npcId) {
    }

    /** The scale history: jobs made and revisited, what stays in the ledger, and the two ledger images. */
    public record SectNScaleAudit(int generated, int revisited, int remainingGlobalRows, int payloadRows, int journalRows,
            net.minecraft.nbt.CompoundTag completedGlobalImage, net.minecraft.nbt.CompoundTag partialRevisitGlobalImage) {
    }

    /** The id of a probe's sect: the dimension followed by the centre's x,z. */
    static String probeSectId(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }

    /** Game tests: the deterministic id of the durable probe's NPC for the centre and label. */
    public static UUID sectNDurableNpcIdForGameTest(ServerLevel level, BlockPos center, String label) {
        return UUID.nameUUIDFromBytes(("sect_n_durable|" + probeSectId(level, center) + "|" + label)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static net.minecraft.nbt.CompoundTag probePayload(String kind, String sectId, long seed, BlockPos center,
            boolean protectionArray, int radius) {
        net.minecraft.nbt.CompoundTag payload = new net.minecraft.nbt.CompoundTag();
        payload.m_128359_("sectNWork", kind);
        payload.m_128359_("sectId", sectId);
        payload.m_128356_("seed", seed);
        payload.m_128356_("center", center.m_121878_());
        payload.m_128379_("protectionArray", protectionArray);
        payload.m_128405_("radius", radius);
        return payload;
    }

    /**
     * Game tests: stages the two durable jobs of a probe sect at the centre: the treasure
     * pavilion at piecePos, then (depending on it) the NPC at npcPos with its deterministic id.
     */
    public static SectNDurableWorkProbe stageSectNDurableWorkProbeForGameTest(ServerLevel level, long seed, BlockPos center,
            BlockPos piecePos, BlockPos npcPos, String label) {
        String sectId = probeSectId(level, center);
        UUID npcId = sectNDurableNpcIdForGameTest(level, center, label);
        String initializationKey = SectSavedData.deferredSectWorkKey(sectId, "initialization");
        net.minecraft.nbt.CompoundTag building = probePayload("building", sectId, seed, center, false, 32);
        building.m_128359_("buildingType", "treasure_pavilion");
        building.m_128356_("piece", piecePos.m_121878_());
        net.minecraft.nbt.CompoundTag npc = probePayload("npc", sectId, seed, center, false, 32);
        npc.m_128356_("npc", npcPos.m_121878_());
        npc.m_128362_("uuid", npcId);
        npc.m_128359_("claim", "sect_n_durable_" + label);
        npc.m_128359_("dependsOn", initializationKey);
        boolean initializationQueued = DeferredSectNpcSpawner.stage(level, sectId, "initialization", building, new ChunkPos(piecePos));
        boolean npcQueued = DeferredSectNpcSpawner.stage(level, sectId, "npc", npc, new ChunkPos(npcPos));
        return new SectNDurableWorkProbe(sectId, initializationKey, SectSavedData.deferredSectWorkKey(sectId, "npc"), npcId,
                initializationQueued, npcQueued);
    }

    /**
     * Game tests: what world generation does off the server thread: plans the seed's sect,
     * audits its array radius, and stages its pillared gatehouse, treasury and one NPC. Touches
     * no saved data and no entity; the server tick does the rest.
     */
    public static SectNWorldgenThreadProbe stageSectNWorldgenThreadProbeForGameTest(ServerLevel level, long seed, BlockPos center,
            BlockPos treasuryPos, BlockPos gatehouseOrigin, BlockPos npcSpawnPos) {
        SectPlan plan = planSect(seed);
        long[] audit = radiusAudit(plan);
        String sectId = probeSectId(level, center);
        int radius = (int) Math.max(1L, audit[1]);
        net.minecraft.nbt.CompoundTag gatehouse = probePayload("building", sectId, seed, center, plan.protectionArray(), radius);
        gatehouse.m_128359_("buildingType", "pillared_gatehouse");
        gatehouse.m_128356_("piece", gatehouseOrigin.m_121878_());
        net.minecraft.nbt.CompoundTag treasury = probePayload("building", sectId, seed, center, plan.protectionArray(), radius);
        treasury.m_128359_("buildingType", "treasure_pavilion");
        treasury.m_128356_("piece", treasuryPos.m_121878_());
        treasury.m_128379_("treasury", true);
        UUID npcId = sectNDurableNpcIdForGameTest(level, center, "worldgen_thread");
        net.minecraft.nbt.CompoundTag npc = probePayload("npc", sectId, seed, center, plan.protectionArray(), radius);
        npc.m_128356_("npc", npcSpawnPos.m_121878_());
        npc.m_128362_("uuid", npcId);
        npc.m_128359_("claim", "sect_n_worldgen_thread");
        npc.m_128359_("dependsOn", SectSavedData.deferredSectWorkKey(sectId, "treasury"));
        boolean gatehouseQueued = DeferredSectNpcSpawner.stage(level, sectId, "gatehouse", gatehouse, new ChunkPos(gatehouseOrigin));
        boolean treasuryQueued = DeferredSectNpcSpawner.stage(level, sectId, "treasury", treasury, new ChunkPos(treasuryPos));
        boolean npcQueued = DeferredSectNpcSpawner.stage(level, sectId, "npc", npc, new ChunkPos(npcSpawnPos));
        return new SectNWorldgenThreadProbe(Thread.currentThread().getName(), sectId, gatehouseQueued, treasuryQueued,
                npcQueued, audit, npcId);
    }

    /** The ledger image of the rows with keys starting with the prefix. */
    private static net.minecraft.nbt.CompoundTag ledgerImage(SectSavedData data, String prefix) {
        net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
        for (SectSavedData.DeferredSectWorkSnapshot row : data.deferredSectWorkRows()) {
            if (row.key().startsWith(prefix)) rows.add(row.save());
        }
        net.minecraft.nbt.CompoundTag image = new net.minecraft.nbt.CompoundTag();
        image.m_128365_("deferredSectWork", rows);
        return image;
    }

    /**
     * Game tests: a long history at scale. Makes and completes generated jobs ("sect_n_scale_i"),
     * images the ledger, then after a restart revisits the first ones (their chunks load: each
     * verifies and leaves the ledger) and images it again.
     */
    public static SectNScaleAudit exerciseSectNScaleHistoryForGameTest(ServerLevel level, SectSavedData data, int generated,
            int revisited) {
        String prefix = "sect_n_scale_";
        List<String> keys = new ArrayList<>(generated);
        for (int i = 0; i < generated; i++) {
            String sectId = prefix + i;
            net.minecraft.nbt.CompoundTag payload = new net.minecraft.nbt.CompoundTag();
            payload.m_128359_("sectNWork", "scale");
            payload.m_128405_("index", i);
            data.stageDeferredSectWork(sectId, "job", payload, level.m_46472_(), new ChunkPos(i, 0));
            String key = SectSavedData.deferredSectWorkKey(sectId, "job");
            data.markDeferredSectWorkStep(key, "scale");
            data.completeDeferredSectWork(key);
            keys.add(key);
        }
        net.minecraft.nbt.CompoundTag completed = ledgerImage(data, prefix);
        DeferredSectNpcSpawner.resetRuntimeForGameTest();
        int visits = Math.max(0, Math.min(revisited, generated));
        DeferredSectNpcSpawner.revisitNow(level, data, keys.subList(0, visits));
        net.minecraft.nbt.CompoundTag partial = ledgerImage(data, prefix);
        int remaining = 0;
        int payloads = 0;
        int journals = 0;
        for (SectSavedData.DeferredSectWorkSnapshot row : data.deferredSectWorkRows()) {
            if (!row.key().startsWith(prefix)) continue;
            remaining++;
            if (!row.payload().m_128456_()) payloads++;
            if (row.state() != null) journals++;
        }
        return new SectNScaleAudit(generated, visits, remaining, payloads, journals, completed, partial);
    }


    /**
     * Warms the site cache around a structure start: the 3x3 cells around the start's cell are
     * resolved on the planner's sect prefetch lane (once per cell and generator), with the
     * production thresholds and spawn chance read here, so later placement finds them cached.
     */
    public static void prefetchNear(Structure.GenerationContext context) {
        SectSiteSelector.Thresholds thresholds = siteThresholdsForTest();
        float chance = (float) com.teldavo.cultivation.config.ModCommonConfig.sectSettlementCellSpawnChance();
        long seed = context.f_226627_();
        ChunkPos start = context.f_226628_();
        int cellX = Math.floorDiv(start.f_45578_, CELL_CHUNKS);
        int cellZ = Math.floorDiv(start.f_45579_, CELL_CHUNKS);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int chunkX = (cellX + dx) * CELL_CHUNKS + CELL_CHUNKS / 2;
                int chunkZ = (cellZ + dz) * CELL_CHUNKS + CELL_CHUNKS / 2;
                SiteCellKey key = SiteCellKey.of(seed, chunkX, chunkZ);
                if (SITE_CACHE.containsKey(key)) continue;
                WorldgenPlanner.prefetch(new SitePrefetchKey(key, context.f_226622_()), WorldgenPlanner.PrefetchKind.SECT,
                        () -> resolveCellSiteCached(context.f_226622_(), context.f_226624_(), context.f_226629_(),
                                thresholds, seed, chunkX, chunkZ, chance));
            }
        }
    }

    /**
     * Picks 1 to 3 of the pavilion's containers for natural loot. The pick depends only on the set
     * of candidates and the seed, not on their order: each candidate gets a hash of (seed,
     * position) and the lowest hashes win.
     */
    public static List<BlockPos> selectTreasurePavilionLootContainers(List<BlockPos> candidates, long seed) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        Set<Long> distinct = new TreeSet<>();
        for (BlockPos pos : candidates) {
            if (pos != null) distinct.add(pos.m_121878_());
        }
        List<Long> ranked = new ArrayList<>(distinct);
        ranked.sort(Comparator.comparingLong((Long packed) -> RogueCaveKeys.derive(seed ^ packed, 0x7EA5_0C0F_FE12L))
                .thenComparingLong(packed -> packed));
        int count = Math.min(ranked.size(), 1 + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x7EA5_0C0F_FE13L), 3));
        List<BlockPos> chosen = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            chosen.add(BlockPos.m_122022_(ranked.get(i)));
        }
        return List.copyOf(chosen);
    }

    /**
     * Prepares a mine island's tool station once both of its blocks are in place: true when the
     * marker and the furnace both hold their block entities, so the caller can mark it done.
     */
    public static boolean initializeMiningTools(ServerLevel level, BlockPos marker, BlockPos furnace, Rotation rotation) {
        return level != null && marker != null && furnace != null
                && level.m_7702_(marker) != null && level.m_7702_(furnace) != null;
    }

    /**
     * Spawns one member of a floating sect on its seat: the entity takes the roster's UUID and its
     * role's floating cultivation profile, joins the sect with its role (home at the cushion) and is
     * registered in the sect's data.
     * Null when the entity cannot be made or the level refuses it.
     */
    public static WanderingCultivatorEntity spawnFloatingSectMember(ServerLevel level, long seed,
            SectSavedData.SectRecord record, SectRole role, BlockPos seat, BlockPos cushion, UUID uuid) {
        if (level == null || record == null || seat == null) {
            return null;
        }
        BlockPos home = cushion == null ? seat : cushion;
        WanderingCultivatorEntity npc = create(level, record, role, seat, home, uuid, false,
                (float) RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x5EA7_F1A7L), 360));
        if (npc == null) {
            return null;
        }
        com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.Profile profile =
                com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.forFloatingRole(record.id, sectPowerScore(record), role);
        npc.applySectCultivationSnapshot(profile.realm(), profile.subStage(), 0L);
        npc.setLooseImmortalTribulations(profile.looseImmortalTribulations());
        npc.addQi(npc.getMaxQi());
        SectSavedData.get(level).registerNpcMember(npc, record.id, role, home, null, null, record.corePos);
        return npc;
    }

    /** Spawns a natural guard of a sect at a tower post; null when the sect is unknown or the spawn fails. */
    public static WanderingCultivatorEntity spawnNaturalTowerGuard(ServerLevel level, SectSavedData data,
            String sectId, BlockPos post) {
        if (level == null || data == null || post == null) {
            return null;
        }
        SectSavedData.SectRecord record = data.byId(sectId).orElse(null);
        if (record == null) {
            return null;
        }
        WanderingCultivatorEntity npc = create(level, record, SectRole.GUARD_DISCIPLE, post, post, null, true, 0.0F);
        if (npc == null) {
            return null;
        }
        data.registerNpcMember(npc, record.id, SectRole.GUARD_DISCIPLE, post, null, null, record.corePos);
        return npc;
    }

    private static WanderingCultivatorEntity create(ServerLevel level, SectSavedData.SectRecord record, SectRole role,
            BlockPos at, BlockPos home, UUID uuid, boolean guard, float yaw) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            return null;
        }
        if (uuid != null) {
            npc.m_20084_(uuid);
        }
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        npc.assignSectMembership(record.id, record.name, role, home, null, null, record.corePos, guard);
        npc.m_21530_();
        return level.m_7967_(npc) ? npc : null;
    }

    /** The generated cultivation profile's power score of a sect: 2 for a protection array, +1 at radius 130, +1 at 175. */
    static int sectPowerScore(SectSavedData.SectRecord record) {
        int score = record.hasProtectionArray ? 2 : 0;
        if (record.radius >= 130) score++;
        if (record.radius >= 175) score++;
        return score;
    }

    /**
     * Spawns one naturally generated sect member: the role is resolved against the roster (a
     * second master becomes an elder), the role's generated cultivation profile and the sect's
     * population rules are applied at spawn, the entity is marked as natural population, joins
     * the sect at its post and is registered in the roster. Null when it cannot be spawned.
     */
    public static WanderingCultivatorEntity spawnGeneratedSectNpc(ServerLevel level, long seed,
            SectSavedData.SectRecord record, SectSavedData data, SectRole requested, BlockPos post) {
        return spawnGeneratedSectNpc(level, seed, record, data, requested, post, null);
    }

    /** The generated-sect spawner, with the entity's deterministic UUID when uuid is not null. */
    static WanderingCultivatorEntity spawnGeneratedSectNpc(ServerLevel level, long seed,
            SectSavedData.SectRecord record, SectSavedData data, SectRole requested, BlockPos post, UUID uuid) {
        if (level == null || record == null || data == null || requested == null || post == null) {
            return null;
        }
        SectRole role = data.resolveDeferredNpcSpawnRole(record.id, requested);
        com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.Profile profile =
                com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.forRole(record.id, sectPowerScore(record), role);
        net.minecraft.nbt.CompoundTag spawn = new net.minecraft.nbt.CompoundTag();
        spawn.m_128359_("forcedRealmId", profile.realm().id());
        spawn.m_128359_("forcedSubStageId", profile.subStage().id());
        // A sect member's race is drawn from the sect members' pool unless the sect's population forces it.
        spawn.m_128359_("raceSpawnSource", com.teldavo.cultivation.cultivation.race.RaceDrawRules.Source.SECT_MEMBER.name());
        data.population(record.id).apply(spawn, level.m_7328_(), role);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            return null;
        }
        if (uuid != null) {
            npc.m_20084_(uuid);
        }
        npc.m_7678_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5,
                (float) RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x5EC7_0A11L), 360), 0.0F);
        npc.m_6518_(level, level.m_6436_(post), net.minecraft.world.entity.MobSpawnType.STRUCTURE, null, spawn);
        npc.setLooseImmortalTribulations(profile.looseImmortalTribulations());
        npc.getPersistentData().m_128379_("NaturalPopulation1592", true);
        npc.assignSectMembership(record.id, record.name, role, post, null, null, record.corePos,
                role == SectRole.GUARD_DISCIPLE);
        npc.m_21530_();
        if (!level.m_7967_(npc)) {
            npc.m_146870_();
            return null;
        }
        data.registerNpcMember(npc, record.id, role, post, null, null, record.corePos);
        // A new member dresses in its sect's creation-time default loadout (the uniform, Maoshan's sword).
        npc.applyInitialSectDefaultLoadout(record.id, false);
        return npc;
    }

    /** Game tests: the production generated-sect spawner. */
    public static WanderingCultivatorEntity spawnGeneratedSectNpcForGameTest(ServerLevel level, long seed,
            SectSavedData.SectRecord record, SectSavedData data, SectRole role, BlockPos post) {
        return spawnGeneratedSectNpc(level, seed, record, data, role, post);
    }

    // ---- sect containers ----------------------------------------------------------------------

    /** The treasure pavilion's template (its chests and barrels are the sect's treasury). */
    public static final net.minecraft.resources.ResourceLocation TREASURE_PAVILION_TEMPLATE =
            new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "sect/treasure_pavilion");

    /** Where the pavilion template, placed at origin with the rotation, has its chests and barrels. */
    static List<BlockPos> treasurePavilionContainerPositions(ServerLevel level, BlockPos origin, Rotation rotation) {
        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template =
                level.m_215082_().m_230359_(TREASURE_PAVILION_TEMPLATE);
        net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().m_74379_(rotation);
        Set<BlockPos> positions = new java.util.LinkedHashSet<>();
        for (net.minecraft.world.level.block.Block block : List.of(
                net.minecraft.world.level.block.Blocks.f_50087_, net.minecraft.world.level.block.Blocks.f_50618_)) {
            for (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo info
                    : template.m_74603_(origin, settings, block)) {
                positions.add(info.f_74675_().m_7949_());
            }
        }
        return List.copyOf(positions);
    }

    /** Game tests: the pavilion template's container positions. */
    public static List<BlockPos> treasurePavilionContainerPositionsForTest(ServerLevel level, BlockPos origin, Rotation rotation) {
        return treasurePavilionContainerPositions(level, origin, rotation);
    }

    /**
     * Sets up a placed treasure pavilion: every chest and barrel of it (inside the bounds) is
     * registered as the sect's treasury, and only the 1 to 3 containers picked by
     * {@link #selectTreasurePavilionLootContainers} get natural loot.
     */
    static void initializeTreasurePavilionContainers(ServerLevel level, long seed, SectSavedData.SectRecord record,
            BoundingBox bounds, BlockPos origin, Rotation rotation) {
        if (level == null || record == null || origin == null) return;
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : treasurePavilionContainerPositions(level, origin, rotation)) {
            if (bounds == null || bounds.m_71051_(pos)) candidates.add(pos);
        }
        registerTreasuryContainers(SectSavedData.get(level), record, candidates);
        fillSectContainers(level, seed, selectTreasurePavilionLootContainers(candidates, seed));
    }

    /** Game tests: the production pavilion initialization. */
    public static void initializeTreasurePavilionContainersForTest(ServerLevel level, long seed,
            SectSavedData.SectRecord record, BoundingBox bounds, BlockPos origin, Rotation rotation) {
        initializeTreasurePavilionContainers(level, seed, record, bounds, origin, rotation);
    }

    /** Registers the containers as the sect's treasury. */
    static void registerTreasuryContainers(SectSavedData data, SectSavedData.SectRecord record, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            data.registerTreasuryContainer(record.id, pos);
        }
    }

    /** Fills the listed containers with sect loot; each container's roll is seeded by the seed and its position. */
    static void fillSectContainers(ServerLevel level, long seed, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (level.m_46805_(pos) && level.m_7702_(pos)
                    instanceof net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity container) {
                CultivationChestLoot.fillSectContainer(container,
                        net.minecraft.util.RandomSource.m_216335_(RogueCaveKeys.derive(seed, pos.m_121878_())));
            }
        }
    }

    /**
     * Fills the ordinary (non-treasury) containers of a placed sect piece with sect loot: every
     * chest or barrel standing in the bounds, in loaded chunks only. Rolls are seeded by the seed,
     * the piece origin and the container's position.
     */
    static void fillSectContainers(ServerLevel level, long seed, BoundingBox bounds, BlockPos origin) {
        if (level == null || bounds == null) return;
        SectSavedData data = SectSavedData.get(level);
        long pieceSeed = origin == null ? seed : RogueCaveKeys.derive(seed, origin.m_121878_());
        List<BlockPos> ordinary = new ArrayList<>();
        for (int cx = bounds.m_162395_() >> 4; cx <= bounds.m_162399_() >> 4; cx++) {
            for (int cz = bounds.m_162398_() >> 4; cz <= bounds.m_162401_() >> 4; cz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = com.teldavo.cultivation.util.ChunkResidency
                        .residentChunk(level, new BlockPos(cx << 4, bounds.m_162396_(), cz << 4));
                if (chunk == null) continue;
                for (BlockPos pos : chunk.m_62954_().keySet()) {
                    if (bounds.m_71051_(pos) && !data.isTreasuryContainerPosition(level, pos)) ordinary.add(pos.m_7949_());
                }
            }
        }
        ordinary.sort(Comparator.comparingLong(BlockPos::m_121878_));
        fillSectContainers(level, pieceSeed, ordinary);
    }

    /** Game tests: the production fill of a piece's ordinary containers. */
    public static void fillOrdinarySectContainersForTest(ServerLevel level, long seed, BoundingBox bounds, BlockPos origin) {
        fillSectContainers(level, seed, bounds, origin);
    }

    /**
     * The two reception guard posts of a protected sect: either side of the road in front of the
     * north gate, 12 to 14 blocks beyond the protection radius (the seed picks the distance).
     */
    static List<BlockPos> plannedReceptionGuardPositions(long seed, BlockPos center, int radius) {
        int reach = Math.max(0, radius) + 12 + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x6A7E_9A4DL), 3);
        BlockPos gate = center.m_7918_(0, 0, -reach);
        return List.of(gate.m_7918_(-3, 0, 0), gate.m_7918_(3, 0, 0));
    }

    /** Game tests: the planned reception guard posts. */
    public static List<BlockPos> plannedReceptionGuardPositionsForTest(long seed, BlockPos center, int radius) {
        return plannedReceptionGuardPositions(seed, center, radius);
    }

    // ---- deferred initialization ---------------------------------------------------------------

    /** The initialization gate opened and the work ran (or may run). */
    public static final String INIT_READY = "READY";
    /** A chunk the work would touch (the piece or its write neighbourhood) is not loaded yet. */
    public static final String INIT_WAITING_CHUNK = "WAITING_CHUNK";

    /**
     * The container work of a placed sect piece, run on the server once every chunk it touches
     * is loaded: the piece's volume grown by the write neighbourhood halo, so neither a container
     * fill nor its neighbour updates ever load a chunk.
     */
    static final class DeferredSectInitializationTask {
        final String sectId;
        final long seed;
        final BoundingBox volume;
        final BlockPos origin;
        final Rotation rotation;
        final boolean treasurePavilion;

        DeferredSectInitializationTask(String sectId, long seed, BoundingBox volume, BlockPos origin, Rotation rotation,
                boolean treasurePavilion) {
            this.sectId = sectId;
            this.seed = seed;
            this.volume = volume;
            this.origin = origin;
            this.rotation = rotation == null ? Rotation.NONE : rotation;
            this.treasurePavilion = treasurePavilion;
        }

        /** READY when every chunk of the volume and its halo is loaded, else WAITING_CHUNK; loads nothing. */
        String gate(ServerLevel level) {
            int halo = com.teldavo.cultivation.util.ChunkResidency.WRITE_NEIGHBOUR_HALO;
            for (int cx = (volume.m_162395_() - halo) >> 4; cx <= (volume.m_162399_() + halo) >> 4; cx++) {
                for (int cz = (volume.m_162398_() - halo) >> 4; cz <= (volume.m_162401_() + halo) >> 4; cz++) {
                    if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, cx, cz)) return INIT_WAITING_CHUNK;
                }
            }
            return INIT_READY;
        }

        /** Runs the work when the gate is open: the pavilion's treasury, then the piece's ordinary containers. */
        String tryInitialize(ServerLevel level) {
            String gate = gate(level);
            if (!INIT_READY.equals(gate)) return gate;
            if (treasurePavilion && sectId != null) {
                SectSavedData.SectRecord record = SectSavedData.get(level).byId(sectId).orElse(null);
                if (record != null) initializeTreasurePavilionContainers(level, seed, record, volume, origin, rotation);
            }
            fillSectContainers(level, seed, volume, origin);
            return INIT_READY;
        }
    }

    /**
     * Game tests: the deferred initialization of a one-block piece at piece (part of the sect at
     * center). With run the work runs once the gate is open; without, only the gate is read.
     */
    public static String deferredInitializationProbeForGameTest(ServerLevel level, long seed, BlockPos center,
            BlockPos piece, boolean run) {
        DeferredSectInitializationTask task = new DeferredSectInitializationTask(null, seed, new BoundingBox(piece),
                center, Rotation.NONE, false);
        return run ? task.tryInitialize(level) : task.gate(level);
    }

    // ---- settlement plan -----------------------------------------------------------------------

    /** The margin of the generated array radius beyond the farthest registered building corner. */
    static final int ARRAY_BUILDING_MARGIN = GeneratedSectArrayRadiusRules.BUILDING_MARGIN;
    /** Pillared gatehouses stand on the ring from R+8 to R+24 around the array radius R. */
    static final int GATEHOUSE_RING_INNER = 8;
    static final int GATEHOUSE_RING_OUTER = 24;
    /** A pillared gatehouse's footprint (square). */
    static final int GATEHOUSE_SIZE = 9;
    /** The plan's plot grid: plots are PLOT_PITCH blocks apart, PLOT_RING plots out from the centre. */
    static final int PLOT_PITCH = 32;
    static final int PLOT_RING = 2;

    /**
     * One planned building: its type, its north-west corner as an offset from the sect centre, its
     * footprint and height, and whether its plot is optional (dropped when its ground is unfit).
     */
    public record PlannedBuilding(String type, int offsetX, int offsetZ, int sizeX, int sizeZ, int sizeY,
            boolean optional) {
        /** The footprint placed at the centre, as the radius rules measure it. */
        GeneratedSectArrayRadiusRules.BuildingBounds bounds(BlockPos center) {
            return new GeneratedSectArrayRadiusRules.BuildingBounds(type, center.m_7918_(offsetX, 0, offsetZ), sizeX, sizeZ);
        }

        PlannedBuilding movedBy(int dx, int dz) {
            return new PlannedBuilding(type, offsetX + dx, offsetZ + dz, sizeX, sizeZ, sizeY, optional);
        }
    }

    /**
     * A sect's layout, decided by its seed alone: whether it has a protection array, the array's
     * scale (0 to 2), and the buildings on the plot grid (pillared gatehouses not included; they
     * are placed on the ring around the array radius by {@link #gatehouses}).
     */
    public record SectPlan(long seed, boolean protectionArray, int scale, int gatehouseCount,
            List<PlannedBuilding> buildings) {
        public List<PlannedBuilding> optionalBuildings() {
            List<PlannedBuilding> optional = new ArrayList<>();
            for (PlannedBuilding building : buildings) {
                if (building.optional()) optional.add(building);
            }
            return optional;
        }

        /** The array radius fitted to the buildings: the farthest corner plus the margin. */
        public GeneratedSectArrayRadiusRules.FitResult fit() {
            List<GeneratedSectArrayRadiusRules.BuildingBounds> bounds = new ArrayList<>();
            for (PlannedBuilding building : buildings) bounds.add(building.bounds(BlockPos.f_121853_));
            return GeneratedSectArrayRadiusRules.fit(BlockPos.f_121853_, bounds);
        }

        /**
         * The pillared gatehouses on the ring around the array radius: evenly spaced from a seeded
         * start angle, each centred R+16 from the sect centre, so the whole footprint stays between
         * R+8 and R+24. None without a protection array.
         */
        public List<PlannedBuilding> gatehouses(int arrayRadius) {
            if (!protectionArray || gatehouseCount <= 0) return List.of();
            List<PlannedBuilding> gatehouses = new ArrayList<>(gatehouseCount);
            double start = RogueCaveKeys.unit(RogueCaveKeys.derive(seed, 0x6A7E_40B5L)) * Math.PI * 2.0;
            double distance = arrayRadius + (GATEHOUSE_RING_INNER + GATEHOUSE_RING_OUTER) / 2.0;
            int half = GATEHOUSE_SIZE / 2;
            for (int i = 0; i < gatehouseCount; i++) {
                double angle = start + Math.PI * 2.0 * i / gatehouseCount;
                int cx = (int) Math.round(Math.cos(angle) * distance);
                int cz = (int) Math.round(Math.sin(angle) * distance);
                gatehouses.add(new PlannedBuilding(GeneratedSectArrayRadiusRules.PILLARED_GATEHOUSE, cx - half, cz - half,
                        GATEHOUSE_SIZE, GATEHOUSE_SIZE, 12, false));
            }
            return gatehouses;
        }
    }

    /** The optional building kinds a plot may hold: type, footprint and height. */
    private static final List<PlannedBuilding> OPTIONAL_KINDS = List.of(
            new PlannedBuilding("disciple_residence", 0, 0, 13, 11, 9, true),
            new PlannedBuilding("servants_residence", 0, 0, 11, 9, 7, true),
            new PlannedBuilding("spirit_herb_garden", 0, 0, 15, 15, 4, true),
            new PlannedBuilding("mining_hall", 0, 0, 17, 15, 10, true),
            new PlannedBuilding("brand_new_alchemy_furnace", 0, 0, 11, 11, 9, true),
            new PlannedBuilding("brand_new_weapon_forging_furnace", 0, 0, 11, 11, 9, true),
            new PlannedBuilding("external_affairs_hall", 0, 0, 15, 13, 10, true),
            new PlannedBuilding("training_hall", 0, 0, 19, 19, 8, true),
            new PlannedBuilding("chinese_style_pavilion", 0, 0, 9, 9, 7, true),
            new PlannedBuilding("tower_gate_courtyard", 0, 0, 15, 15, 12, true));

    /** A building of the given footprint centred on the plot (gx, gz) of the grid. */
    private static PlannedBuilding onPlot(PlannedBuilding kind, int gx, int gz) {
        return new PlannedBuilding(kind.type(), gx * PLOT_PITCH - kind.sizeX() / 2, gz * PLOT_PITCH - kind.sizeZ() / 2,
                kind.sizeX(), kind.sizeZ(), kind.sizeY(), kind.optional());
    }

    /**
     * The sect's plan from its seed. The centre plot holds the protection array (when the sect
     * has one) or the main hall; the main hall otherwise stands on the plot north of the centre,
     * the treasure pavilion (always exactly one) north-east of it and the sect gate on the far
     * south plot. The other plots take 6 to 12 optional buildings in a seeded order. With an
     * array, the scale picks the gatehouse count: scale 0 has 0-1, scale 1 has 1-2, scale 2 has 2-4.
     */
    public static SectPlan planSect(long seed) {
        boolean array = RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x6A7E_A77AL), 4) != 0;
        int scale = array ? RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x6A7E_5CA1L), 3) : 0;
        int gatehouses = 0;
        if (array) {
            int min = scale == 0 ? 0 : scale == 1 ? 1 : 2;
            int max = scale == 0 ? 1 : scale == 1 ? 2 : 4;
            gatehouses = min + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x6A7E_6A7EL), max - min + 1);
        }
        List<PlannedBuilding> buildings = new ArrayList<>();
        if (array) {
            buildings.add(onPlot(new PlannedBuilding("sect_protection_array", 0, 0, 27, 27, 6, false), 0, 0));
            buildings.add(onPlot(new PlannedBuilding("sect_main_hall", 0, 0, 27, 24, 18, false), 0, -1));
        } else {
            buildings.add(onPlot(new PlannedBuilding("sect_main_hall", 0, 0, 27, 24, 18, false), 0, 0));
        }
        buildings.add(onPlot(new PlannedBuilding("treasure_pavilion", 0, 0, 15, 15, 14, false), 1, -1));
        buildings.add(onPlot(new PlannedBuilding("sect_gate", 0, 0, 15, 9, 12, false), 0, PLOT_RING));
        Set<Long> used = new java.util.HashSet<>();
        for (PlannedBuilding building : buildings) {
            used.add(plotKey((building.offsetX() + building.sizeX() / 2) / PLOT_PITCH,
                    (building.offsetZ() + building.sizeZ() / 2) / PLOT_PITCH));
        }
        List<long[]> free = new ArrayList<>();
        for (int gx = -PLOT_RING; gx <= PLOT_RING; gx++) {
            for (int gz = -PLOT_RING; gz <= PLOT_RING; gz++) {
                // The road spine runs north-south through x = 0; its plots stay clear of optional buildings.
                if (gx == 0 || used.contains(plotKey(gx, gz))) continue;
                free.add(new long[] {gx, gz, RogueCaveKeys.derive(seed, plotKey(gx, gz) ^ 0x6A7E_9107L)});
            }
        }
        free.sort(Comparator.comparingLong((long[] plot) -> plot[2]).thenComparingLong(plot -> plot[0]).thenComparingLong(plot -> plot[1]));
        int optional = Math.min(free.size(), 6 + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x6A7E_0C7EL), 7));
        for (int i = 0; i < optional; i++) {
            long[] plot = free.get(i);
            PlannedBuilding kind = OPTIONAL_KINDS.get(RogueCaveKeys.boundedInt(plot[2] >>> 8, OPTIONAL_KINDS.size()));
            buildings.add(onPlot(kind, (int) plot[0], (int) plot[1]));
        }
        return new SectPlan(seed, array, scale, gatehouses, List.copyOf(buildings));
    }

    private static long plotKey(int gx, int gz) {
        return ((long) gx << 32) ^ (gz & 0xFFFFFFFFL);
    }

    /** The nearest footprint cell's distance from the centre, rounded down. */
    private static long nearestCellDistance(PlannedBuilding building) {
        long best = Long.MAX_VALUE;
        for (int x = building.offsetX(); x < building.offsetX() + building.sizeX(); x++) {
            for (int z = building.offsetZ(); z < building.offsetZ() + building.sizeZ(); z++) {
                best = Math.min(best, (long) x * x + (long) z * z);
            }
        }
        return (long) Math.floor(Math.sqrt((double) best));
    }

    /** The farthest footprint corner's distance from the centre, rounded up. */
    private static long farthestCornerDistance(PlannedBuilding building) {
        long best = 0L;
        for (int x : new int[] {building.offsetX(), building.offsetX() + building.sizeX() - 1}) {
            for (int z : new int[] {building.offsetZ(), building.offsetZ() + building.sizeZ() - 1}) {
                best = Math.max(best, (long) x * x + (long) z * z);
            }
        }
        return (long) Math.ceil(Math.sqrt((double) best));
    }

    /**
     * Game tests: the plan of the seed with its gatehouses on the ring around domeRadius, as
     * {hasArray, scale, gatehouses, treasure pavilions, nearest gatehouse cell distance, farthest
     * gatehouse corner distance} (the last two 0 without gatehouses).
     */
    public static long[] sectIPlanDigestForTest(long seed, int domeRadius) {
        SectPlan plan = planSect(seed);
        List<PlannedBuilding> gatehouses = plan.gatehouses(domeRadius);
        long treasuries = plan.buildings().stream().filter(b -> "treasure_pavilion".equals(b.type())).count();
        long nearest = gatehouses.isEmpty() ? 0L : Long.MAX_VALUE;
        long farthest = 0L;
        for (PlannedBuilding gatehouse : gatehouses) {
            nearest = Math.min(nearest, nearestCellDistance(gatehouse));
            farthest = Math.max(farthest, farthestCornerDistance(gatehouse));
        }
        return new long[] {plan.protectionArray() ? 1L : 0L, plan.scale(), gatehouses.size(), treasuries, nearest, farthest};
    }

    /**
     * The array-radius audit of a plan: {hasArray, fitted radius, buildings measured, buildings
     * fully inside the radius, gatehouses, gatehouses fully outside, farthest corner distance,
     * margin}. The gatehouses stand on the ring around the fitted radius.
     */
    static long[] radiusAudit(SectPlan plan) {
        if (!plan.protectionArray()) return new long[8];
        GeneratedSectArrayRadiusRules.FitResult fit = plan.fit();
        int radius = fit.radius();
        long inside = 0L;
        long measured = 0L;
        for (PlannedBuilding building : plan.buildings()) {
            measured++;
            if (GeneratedSectArrayRadiusRules.fullyInside(BlockPos.f_121853_, radius, building.bounds(BlockPos.f_121853_))) inside++;
        }
        List<PlannedBuilding> gatehouses = plan.gatehouses(radius);
        long outside = 0L;
        for (PlannedBuilding gatehouse : gatehouses) {
            if (GeneratedSectArrayRadiusRules.fullyOutside(BlockPos.f_121853_, radius, gatehouse.bounds(BlockPos.f_121853_))) outside++;
        }
        return new long[] {1L, radius, measured, inside, gatehouses.size(), outside,
                fit.farthestBuildingCornerDistance(), ARRAY_BUILDING_MARGIN};
    }

    /** Game tests: the array-radius audit of the seed's plan. */
    public static long[] sectRadiusAuditForTest(long seed) {
        return radiusAudit(planSect(seed));
    }

    // ---- site resolution -----------------------------------------------------------------------

    /** Sect generation cells are CELL_CHUNKS chunks square, one sect at most each. */
    static final int CELL_CHUNKS = 32;
    /** A cell's anchor candidates lie in the ANCHOR_WINDOW_SPAN-square chunk window this far into the cell. */
    static final int ANCHOR_WINDOW_OFFSET = 13;
    static final int ANCHOR_WINDOW_SPAN = 6;
    /** No chunk farther than this (Chebyshev, in chunks) from its sect's anchor chunk holds any of it. */
    static final int INFLUENCE_RADIUS_CHUNKS = 12;
    /** The centre compound the anchor gate probes: its square footprint and height. */
    static final int ANCHOR_FOOTPRINT = 27;
    static final int ANCHOR_HEIGHT = 18;

    /** Footprints whose placement height differed from the height their site was accepted at. */
    private static final java.util.concurrent.atomic.AtomicLong SITE_PLACEMENT_MISMATCHES = new java.util.concurrent.atomic.AtomicLong();

    /** The seed of the generation cell holding the chunk. */
    static long cellSeed(long worldSeed, int chunkX, int chunkZ) {
        return RogueCaveKeys.derive(worldSeed ^ 0x5EC7_CE11_0000L,
                plotKey(Math.floorDiv(chunkX, CELL_CHUNKS), Math.floorDiv(chunkZ, CELL_CHUNKS)));
    }

    /**
     * The legacy (single-shot) anchor of the cell holding the chunk: {1 when the cell's roll
     * under spawnChance gives it a sect else 0, anchor chunk x, anchor chunk z, cell seed}. The
     * anchor lies in the cell's anchor window, so its influence radius stays inside the cell.
     */
    public static long[] auditLegacyAnchor(long worldSeed, int chunkX, int chunkZ, float spawnChance) {
        long seed = cellSeed(worldSeed, chunkX, chunkZ);
        int windowX = Math.floorDiv(chunkX, CELL_CHUNKS) * CELL_CHUNKS + ANCHOR_WINDOW_OFFSET;
        int windowZ = Math.floorDiv(chunkZ, CELL_CHUNKS) * CELL_CHUNKS + ANCHOR_WINDOW_OFFSET;
        int anchorX = windowX + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x5EC7_A4C0L), ANCHOR_WINDOW_SPAN);
        int anchorZ = windowZ + RogueCaveKeys.boundedInt(RogueCaveKeys.derive(seed, 0x5EC7_A4C1L), ANCHOR_WINDOW_SPAN);
        boolean spawns = RogueCaveKeys.unit(RogueCaveKeys.derive(seed, 0x5EC7_5A5EL)) < spawnChance;
        return new long[] {spawns ? 1L : 0L, anchorX, anchorZ, seed};
    }

    /** The sampler work one cell's site search may spend: every candidate's probe fan and anchor footprint. */
    public static long siteSampleBudget(SectSiteSelector.Thresholds thresholds) {
        return (long) Math.max(1, thresholds.candidateAttempts())
                * (SectSiteSelector.PROBE_COUNT * 2L + SectSiteSelector.FOOTPRINT_PROBE_COUNT * 2L);
    }

    /**
     * Resolves the site of the cell holding the chunk: the cell's roll under spawnChance (and,
     * on a treed site, the treed-biome roll) decides whether it has a sect, then the candidate
     * anchors of its window are probed, legacy anchor first, until one passes the probe gates and
     * the anchor gate (the centre compound's footprint against the probed height).
     */
    static SectSiteSelector.Site resolveCellSite(SectSiteSelector.TerrainSampler sampler,
            SectSiteSelector.Thresholds thresholds, long worldSeed, int chunkX, int chunkZ, float spawnChance,
            boolean treed) {
        long[] legacy = auditLegacyAnchor(worldSeed, chunkX, chunkZ, spawnChance);
        int legacyX = (int) legacy[1];
        int legacyZ = (int) legacy[2];
        long seed = legacy[3];
        if (legacy[0] == 0L) {
            return new SectSiteSelector.Site(false, legacyX, legacyZ, 0, -1, SectSiteSelector.Reject.NONE, 0);
        }
        if (treed && RogueCaveKeys.unit(RogueCaveKeys.derive(seed, 0x5EC7_76EEL)) >= thresholds.treedBiomeSpawnChance()) {
            return new SectSiteSelector.Site(false, legacyX, legacyZ, 0, -1, SectSiteSelector.Reject.TREED_ROLL, 0);
        }
        SectSiteSelector.SampleBudget budget = new SectSiteSelector.SampleBudget((int) Math.min(Integer.MAX_VALUE,
                siteSampleBudget(thresholds)));
        int half = ANCHOR_FOOTPRINT / 2;
        return SectSiteSelector.resolve(sampler, thresholds, seed,
                Math.floorDiv(chunkX, CELL_CHUNKS) * CELL_CHUNKS + ANCHOR_WINDOW_OFFSET,
                Math.floorDiv(chunkZ, CELL_CHUNKS) * CELL_CHUNKS + ANCHOR_WINDOW_OFFSET,
                ANCHOR_WINDOW_SPAN, legacyX, legacyZ, thresholds.candidateAttempts(), budget,
                (centerX, centerZ, refY) -> SectSiteSelector.footprint(sampler, thresholds, centerX - half, centerZ - half,
                        ANCHOR_FOOTPRINT, ANCHOR_FOOTPRINT, ANCHOR_HEIGHT, refY, thresholds.anchorMaxDelta(),
                        thresholds.anchorMaxWaterSamples(), budget).reject().asAnchorReject());
    }

    /**
     * Game tests: the cell's site as {accepted, chunk x, chunk z, reference y, candidate index
     * (0 = legacy anchor), reject ordinal, samples used, enabled}; enabled is 1 when the cell's
     * roll under spawnChance gives it a sect at all (whether or not a site was then accepted).
     */
    public static long[] auditResolveCellSite(SectSiteSelector.TerrainSampler sampler, SectSiteSelector.Thresholds thresholds,
            long worldSeed, int chunkX, int chunkZ, float spawnChance, boolean treed) {
        SectSiteSelector.Site site = resolveCellSite(sampler, thresholds, worldSeed, chunkX, chunkZ, spawnChance, treed);
        long enabled = auditLegacyAnchor(worldSeed, chunkX, chunkZ, spawnChance)[0];
        return new long[] {site.accepted() ? 1L : 0L, site.chunkX(), site.chunkZ(), site.refY(), site.candidateIndex(),
                site.reject().ordinal(), site.samplesUsed(), enabled};
    }

    /** A resolved cell in the site cache: the world seed and the cell's coordinates (in cells). */
    private record SiteCellKey(long worldSeed, int cellX, int cellZ) {
        static SiteCellKey of(long worldSeed, int chunkX, int chunkZ) {
            return new SiteCellKey(worldSeed, Math.floorDiv(chunkX, CELL_CHUNKS), Math.floorDiv(chunkZ, CELL_CHUNKS));
        }
    }

    /** The site prefetch lane's dedup key: one cell of one generator. */
    private record SitePrefetchKey(SiteCellKey cell, net.minecraft.world.level.chunk.ChunkGenerator generator) {
    }

    /** Resolved cell sites (audit rows as {@link #auditResolveCellSite} gives them), filled by the prefetch lane and the warmed path. */
    private static final java.util.concurrent.ConcurrentHashMap<SiteCellKey, long[]> SITE_CACHE =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The production sampler: base heights come from the shared worldgen height cache (warmed
     * columns are served without asking the generator again), biomes from the generator's
     * biome source at y 64, and reserved land from the Qingqiu region layout.
     */
    static SectSiteSelector.TerrainSampler warmedSampler(net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState state, net.minecraft.world.level.LevelHeightAccessor heights) {
        net.minecraft.world.level.biome.BiomeSource source = generator.m_62218_();
        return new SectSiteSelector.TerrainSampler() {
            @Override public int minBuildHeight() { return heights.m_141937_(); }
            @Override public int maxBuildHeight() { return heights.m_151558_(); }
            @Override public int rawBaseHeight(int x, int z, net.minecraft.world.level.levelgen.Heightmap.Types type) {
                return WorldgenHeights.baseHeight(generator, x, z, type, heights, state);
            }
            @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> noiseBiome(int x, int z) {
                return source.m_203407_(net.minecraft.core.QuartPos.m_175400_(x), net.minecraft.core.QuartPos.m_175400_(64),
                        net.minecraft.core.QuartPos.m_175400_(z), state.m_224579_());
            }
            @Override public boolean reservedSettlement(int x, int z, int extent) {
                return SectPlacementPolicy.overlapsQingqiu(source, state.m_224579_(), SectPlacementPolicy.footprint(x, z, extent));
            }
        };
    }

    /** Resolves the cell's site through the production sampler (treed roll applied) and caches the row. */
    static long[] resolveCellSiteCached(net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState state, net.minecraft.world.level.LevelHeightAccessor heights,
            SectSiteSelector.Thresholds thresholds, long worldSeed, int chunkX, int chunkZ, float spawnChance) {
        SiteCellKey key = SiteCellKey.of(worldSeed, chunkX, chunkZ);
        long[] row = SITE_CACHE.get(key);
        if (row == null) {
            row = auditResolveCellSite(warmedSampler(generator, state, heights), thresholds, worldSeed, chunkX, chunkZ,
                    spawnChance, true);
            long[] raced = SITE_CACHE.putIfAbsent(key, row);
            if (raced != null) row = raced;
        }
        return row.clone();
    }

    /** Game tests: the cell's site resolved through the warmed (height-cached) production path. */
    public static long[] auditResolveCellSiteWarmed(net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator generator,
            net.minecraft.world.level.levelgen.RandomState state, ServerLevel level, SectSiteSelector.Thresholds thresholds,
            long worldSeed, int chunkX, int chunkZ, float spawnChance) {
        return resolveCellSiteCached(generator, state, level, thresholds, worldSeed, chunkX, chunkZ, spawnChance);
    }

    /** Game tests: empties the site cache (the worldgen height tables stay). */
    public static void clearSiteCachesForGameTest() {
        SITE_CACHE.clear();
    }

    /** Game tests: the cached site row of the cell holding the chunk, or null while it is not resolved. */
    public static long[] cachedSiteForGameTest(long worldSeed, int chunkX, int chunkZ) {
        long[] row = SITE_CACHE.get(SiteCellKey.of(worldSeed, chunkX, chunkZ));
        return row == null ? null : row.clone();
    }

    /** The height the placement path sets a footprint at: the footprint probe's median placement. */
    static int placementBaseY(SectSiteSelector.TerrainSampler sampler, int x0, int z0, int sizeX, int sizeZ) {
        return SectSiteSelector.footprintColumns(sampler, x0, z0, sizeX, sizeZ,
                new SectSiteSelector.SampleBudget(Integer.MAX_VALUE)).baseY();
    }

    /** Counts a footprint placed at another height than its site was accepted at. */
    static void recordSitePlacement(int sitedBaseY, int placedBaseY) {
        if (sitedBaseY != placedBaseY) SITE_PLACEMENT_MISMATCHES.incrementAndGet();
    }

    /** Game tests: the placement path's base height of the footprint. */
    public static int auditPlacementBaseY(SectSiteSelector.TerrainSampler sampler, int x0, int z0, int sizeX, int sizeZ) {
        return placementBaseY(sampler, x0, z0, sizeX, sizeZ);
    }

    /** Game tests: how many placements disagreed with their siting height. */
    public static long sitePlacementMismatchCountForTest() {
        return SITE_PLACEMENT_MISMATCHES.get();
    }

    // ---- plot gate and branch roads ------------------------------------------------------------

    /** How far an optional plot may be nudged (each way along each axis) to find fit ground. */
    static final int PLOT_NUDGE = 4;

    /** The optional plots that survive the terrain gate (moved where nudged), and how many were nudged. */
    record GatedPlots(List<PlannedBuilding> survivors, int optional, int nudged) {
    }

    /**
     * The plot terrain gate: each optional building of the plan, placed around the centre, must
     * pass the footprint probe against refY (plot delta and plot water limits); one that fails in
     * place may move PLOT_NUDGE blocks along an axis, and is dropped when no nudge passes either.
     */
    static GatedPlots gatePlots(SectSiteSelector.TerrainSampler sampler, SectSiteSelector.Thresholds thresholds,
            SectPlan plan, int centerX, int centerZ, int refY) {
        List<PlannedBuilding> survivors = new ArrayList<>();
        List<PlannedBuilding> optional = plan.optionalBuildings();
        int nudged = 0;
        int[][] moves = {{0, 0}, {-PLOT_NUDGE, 0}, {PLOT_NUDGE, 0}, {0, -PLOT_NUDGE}, {0, PLOT_NUDGE}};
        for (PlannedBuilding building : optional) {
            for (int[] move : moves) {
                PlannedBuilding moved = building.movedBy(move[0], move[1]);
                SectSiteSelector.FootprintVerdict verdict = SectSiteSelector.footprint(sampler, thresholds,
                        centerX + moved.offsetX(), centerZ + moved.offsetZ(), moved.sizeX(), moved.sizeZ(), moved.sizeY(),
                        refY, thresholds.plotMaxDelta(), thresholds.plotMaxWaterSamples(),
                        new SectSiteSelector.SampleBudget(Integer.MAX_VALUE));
                if (verdict.pass()) {
                    survivors.add(moved);
                    if (move[0] != 0 || move[1] != 0) nudged++;
                    break;
                }
            }
        }
        return new GatedPlots(List.copyOf(survivors), optional.size(), nudged);
    }

    /** Game tests: the plot gate on the seed's plan as {plots kept, optional plots, plots nudged}. */
    public static int[] auditPlotTerrainGate(SectSiteSelector.TerrainSampler sampler, SectSiteSelector.Thresholds thresholds,
            long seed, int centerX, int centerZ, int refY) {
        GatedPlots gated = gatePlots(sampler, thresholds, planSect(seed), centerX, centerZ, refY);
        return new int[] {gated.survivors().size(), gated.optional(), gated.nudged()};
    }

    /** A branch road (plan offsets): from the door cell of a building straight along z-constant to the spine at x = 0. */
    record BranchRoad(int doorX, int doorZ, int spineX) {
    }

    /** The door cell of a building: the middle of its side facing the north-south road spine at x = 0. */
    static int[] doorOf(PlannedBuilding building) {
        int z = building.offsetZ() + building.sizeZ() / 2;
        return building.offsetX() >= 0 ? new int[] {building.offsetX() - 1, z}
                : new int[] {building.offsetX() + building.sizeX(), z};
    }

    /** The branch roads of the surviving optional buildings: one from each door to the spine. */
    static List<BranchRoad> branchRoads(List<PlannedBuilding> survivors) {
        List<BranchRoad> roads = new ArrayList<>(survivors.size());
        for (PlannedBuilding building : survivors) {
            int[] door = doorOf(building);
            roads.add(new BranchRoad(door[0], door[1], 0));
        }
        return roads;
    }

    /** Whether the cell lies just outside the building's footprint, along one of its sides. */
    private static boolean adjoins(PlannedBuilding building, int x, int z) {
        int maxX = building.offsetX() + building.sizeX() - 1;
        int maxZ = building.offsetZ() + building.sizeZ() - 1;
        boolean besideX = (x == building.offsetX() - 1 || x == maxX + 1) && z >= building.offsetZ() && z <= maxZ;
        boolean besideZ = (z == building.offsetZ() - 1 || z == maxZ + 1) && x >= building.offsetX() && x <= maxX;
        return besideX || besideZ;
    }

    /**
     * Game tests: the branch roads after the plot gate as {doors, surviving plots no road reaches,
     * roads whose door has no surviving building, branch roads}.
     */
    public static int[] auditBranchRoadTermini(SectSiteSelector.TerrainSampler sampler, SectSiteSelector.Thresholds thresholds,
            long seed, int centerX, int centerZ, int refY) {
        List<PlannedBuilding> survivors = gatePlots(sampler, thresholds, planSect(seed), centerX, centerZ, refY).survivors();
        List<BranchRoad> roads = branchRoads(survivors);
        int stranded = 0;
        for (PlannedBuilding building : survivors) {
            boolean reached = false;
            for (BranchRoad road : roads) {
                if (adjoins(building, road.doorX(), road.doorZ())) {
                    reached = true;
                    break;
                }
            }
            if (!reached) stranded++;
        }
        int orphanDoors = 0;
        for (BranchRoad road : roads) {
            boolean served = false;
            for (PlannedBuilding building : survivors) {
                if (adjoins(building, road.doorX(), road.doorZ())) {
                    served = true;
                    break;
                }
            }
            if (!served) orphanDoors++;
        }
        return new int[] {survivors.size(), stranded, orphanDoors, roads.size()};
    }

    // ---- cell geometry and the chunk prefilter ------------------------------------------------

    /** The chunks (packed) that the plan placed around the anchor chunk's middle touches: buildings and gatehouses. */
    static Set<Long> placingChunks(SectPlan plan, int anchorChunkX, int anchorChunkZ) {
        int centerX = (anchorChunkX << 4) + 8;
        int centerZ = (anchorChunkZ << 4) + 8;
        List<PlannedBuilding> all = new ArrayList<>(plan.buildings());
        if (plan.protectionArray()) all.addAll(plan.gatehouses(plan.fit().radius()));
        Set<Long> chunks = new TreeSet<>();
        for (PlannedBuilding building : all) {
            int minX = (centerX + building.offsetX()) >> 4;
            int maxX = (centerX + building.offsetX() + building.sizeX() - 1) >> 4;
            int minZ = (centerZ + building.offsetZ()) >> 4;
            int maxZ = (centerZ + building.offsetZ() + building.sizeZ() - 1) >> 4;
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) chunks.add(ChunkPos.m_45589_(x, z));
            }
        }
        return chunks;
    }

    /** The prefilter: whether the chunk may hold part of the sect anchored at the anchor chunk. */
    static boolean prefilterMayPlace(int anchorChunkX, int anchorChunkZ, int chunkX, int chunkZ) {
        return Math.max(Math.abs(chunkX - anchorChunkX), Math.abs(chunkZ - anchorChunkZ)) <= INFLUENCE_RADIUS_CHUNKS;
    }

    /**
     * Game tests: the cell's geometry without terrain, as {has a sect, anchor chunk x, anchor
     * chunk z, cell seed, has an array, scale, buildings, gatehouses, placed chunks}.
     */
    public static long[] cellGeometryDigestForTest(long worldSeed, int chunkX, int chunkZ) {
        long[] legacy = auditLegacyAnchor(worldSeed, chunkX, chunkZ, 1.0F);
        SectPlan plan = planSect(legacy[3]);
        int gatehouses = plan.protectionArray() ? plan.gatehouses(plan.fit().radius()).size() : 0;
        return new long[] {legacy[0], legacy[1], legacy[2], legacy[3], plan.protectionArray() ? 1L : 0L, plan.scale(),
                plan.buildings().size(), gatehouses, placingChunks(plan, (int) legacy[1], (int) legacy[2]).size()};
    }

    /**
     * Game tests: the prefilter over the square of scanRadius chunks around the cell's anchor, as
     * {chunks of the sect's geometry the prefilter would wrongly skip, chunks scanned, chunks
     * prefiltered away, chunks the feature runs for, whether the anchor chunk was prefiltered,
     * whether the (+r, -r) corner at r = influence radius + 1 was, whether the (-r, +r) corner
     * was, the largest Chebyshev distance of a chunk the feature runs for}. A cell without a sect
     * prefilters every chunk.
     */
    public static long[] auditCellPrefilterForTest(long worldSeed, int chunkX, int chunkZ, int scanRadius) {
        long[] legacy = auditLegacyAnchor(worldSeed, chunkX, chunkZ, 1.0F);
        int anchorX = (int) legacy[1];
        int anchorZ = (int) legacy[2];
        boolean hasSect = legacy[0] != 0L;
        Set<Long> geometry = hasSect ? placingChunks(planSect(legacy[3]), anchorX, anchorZ) : Set.of();
        long wronglySkipped = 0L;
        for (long packed : geometry) {
            if (!prefilterMayPlace(anchorX, anchorZ, ChunkPos.m_45592_(packed), ChunkPos.m_45602_(packed))) wronglySkipped++;
        }
        long scanned = 0L;
        long skipped = 0L;
        long placing = 0L;
        long maxCheby = 0L;
        for (int x = anchorX - scanRadius; x <= anchorX + scanRadius; x++) {
            for (int z = anchorZ - scanRadius; z <= anchorZ + scanRadius; z++) {
                scanned++;
                if (hasSect && prefilterMayPlace(anchorX, anchorZ, x, z)) {
                    placing++;
                    maxCheby = Math.max(maxCheby, Math.max(Math.abs(x - anchorX), Math.abs(z - anchorZ)));
                } else {
                    skipped++;
                }
            }
        }
        int corner = INFLUENCE_RADIUS_CHUNKS + 1;
        return new long[] {wronglySkipped, scanned, skipped, placing,
                hasSect && prefilterMayPlace(anchorX, anchorZ, anchorX, anchorZ) ? 0L : 1L,
                hasSect && prefilterMayPlace(anchorX, anchorZ, anchorX + corner, anchorZ - corner) ? 0L : 1L,
                hasSect && prefilterMayPlace(anchorX, anchorZ, anchorX - corner, anchorZ + corner) ? 0L : 1L, maxCheby};
    }

    // ---- foundation edge trim ------------------------------------------------------------------

    /** How deep below a building's floor the edge supports may reach before they give up. */
    static final int FOUNDATION_MAX_DEPTH = 24;

    /** Whether the block holds up a foundation column: a sturdy, dry block that is not thin geometry. */
    static boolean foundationBearing(net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_()
                && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_152588_)
                && state.m_60783_(level, pos, net.minecraft.core.Direction.UP);
    }

    /**
     * Trims the one-block ring around a sizeX by sizeZ footprint (north-west corner origin) flat at
     * the floor height: every ring cell but the road openings gets the foundation edge block at
     * origin y, and below it a support column (one of two seeded support blocks) down to the first
     * bearing block, which is kept. Only the columns inside clip are touched (all without one).
     * Idempotent: a second pass finds the supports bearing.
     */
    static void placeFoundationEdgeTrim(net.minecraft.world.level.WorldGenLevel level, BlockPos origin, int sizeX, int sizeZ,
            long seed, Set<BlockPos> roadOpenings, BoundingBox clip) {
        if (level == null || origin == null || sizeX <= 0 || sizeZ <= 0) return;
        int y = origin.m_123342_();
        int minY = Math.max(level.m_141937_(), y - FOUNDATION_MAX_DEPTH);
        net.minecraft.world.level.block.state.BlockState edge = net.minecraft.world.level.block.Blocks.f_50387_.m_49966_();
        for (int x = origin.m_123341_() - 1; x <= origin.m_123341_() + sizeX; x++) {
            for (int z = origin.m_123343_() - 1; z <= origin.m_123343_() + sizeZ; z++) {
                boolean ring = x == origin.m_123341_() - 1 || x == origin.m_123341_() + sizeX
                        || z == origin.m_123343_() - 1 || z == origin.m_123343_() + sizeZ;
                BlockPos top = new BlockPos(x, y, z);
                if (!ring || (roadOpenings != null && roadOpenings.contains(top))
                        || (clip != null && !clip.m_71051_(new BlockPos(x, clip.m_162396_(), z)))) continue;
                if (!level.m_8055_(top).equals(edge)) level.m_7731_(top, edge, 2);
                net.minecraft.world.level.block.state.BlockState support = RogueCaveKeys.boundedInt(
                        RogueCaveKeys.derive(seed, new BlockPos(x, 0, z).m_121878_()), 2) == 0
                        ? net.minecraft.world.level.block.Blocks.f_50222_.m_49966_()
                        : net.minecraft.world.level.block.Blocks.f_50223_.m_49966_();
                for (int sy = y - 1; sy >= minY; sy--) {
                    BlockPos at = new BlockPos(x, sy, z);
                    if (foundationBearing(level, at, level.m_8055_(at))) break;
                    level.m_7731_(at, support, 2);
                }
            }
        }
    }

    /** Game tests: the production foundation edge trim. */
    public static void placeFoundationEdgeTrimForGameTest(ServerLevel level, BlockPos origin, int sizeX, int sizeZ,
            long seed, Set<BlockPos> roadOpenings) {
        placeFoundationEdgeTrim(level, origin, sizeX, sizeZ, seed, roadOpenings, null);
    }

    /** The natural growth that sect grounds are cleared of: trunks, leaves, vines, grass, bamboo and mushrooms. */
    private static boolean naturalGrowth(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.Block block = state.m_60734_();
        return block instanceof net.minecraft.world.level.block.LeavesBlock
                || block == net.minecraft.world.level.block.Blocks.f_49999_
                || block == net.minecraft.world.level.block.Blocks.f_50000_
                || block == net.minecraft.world.level.block.Blocks.f_50051_
                || block == net.minecraft.world.level.block.Blocks.f_50191_
                || block == net.minecraft.world.level.block.Blocks.f_50034_
                || block == net.minecraft.world.level.block.Blocks.f_50571_
                || block == net.minecraft.world.level.block.Blocks.f_50072_;
    }

    /**
     * Clears natural growth from the sect grounds: every column of the bounds, from radius
     * blocks below the centre up to the top of the bounds, loses its trunks, leaves, vines,
     * grass, bamboo and mushrooms (connected to a tree or not). Columns of the protected
     * footprint (x in the high 32 bits, z in the low) keep theirs: they belong to templates.
     * True when any block changed.
     */
    private static boolean clearSectGrounds(net.minecraft.world.level.WorldGenLevel level, BlockPos center, int radius,
            BoundingBox bounds, Set<Long> protectedFootprint) {
        if (level == null || center == null || bounds == null) return false;
        int minY = Math.max(bounds.m_162396_(), center.m_123342_() - Math.max(0, radius));
        net.minecraft.world.level.block.state.BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        boolean changed = false;
        for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
            for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                long column = (((long) x) << 32) ^ (z & 0xffffffffL);
                if (protectedFootprint != null && protectedFootprint.contains(column)) continue;
                for (int y = minY; y <= bounds.m_162400_(); y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (naturalGrowth(level.m_8055_(at))) {
                        level.m_7731_(at, air, 2);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}
