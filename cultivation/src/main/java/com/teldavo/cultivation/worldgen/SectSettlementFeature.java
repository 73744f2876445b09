package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.cultivation.sect.SectRole;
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
 * <p>Sect buildings come from templates the stand-in world does not hold, so {@link #m_142674_}
 * places nothing and resolves no site; every site check then finds the land free.
 */
public class SectSettlementFeature extends Feature<NoneFeatureConfiguration> {
    /** Footprints of the sect sites resolved so far (whole settlement bounds, world coordinates). */
    private static final List<BoundingBox> RESOLVED_SITES = new CopyOnWriteArrayList<>();

    public SectSettlementFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // No settlement templates in the stand-in world: nothing is placed and no site resolved.
        return false;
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
     * Whether a sect candidate window may cover any chunk within radiusChunks of the chunk. The
     * stand-in world places no sect settlements, so no window is ever predicted.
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

    /** Whether the seed's sect candidate window may cover the chunk (never, as no settlements are placed). */
    public static boolean sectCandidateWindowMayCoverChunk(long worldSeed, int chunkX, int chunkZ) {
        return false;
    }

    /**
     * The sect ids whose trial gates keep the legacy placement, as published by the overworld
     * when it loads (null: none published, or the snapshot failed).
     */
    private static volatile Set<String> trialGateLegacy274;

    /** Publishes (or with null, withdraws) the legacy trial-gate snapshot for this session. */
    public static void publishTrialGateLegacy274(Set<String> sectIds) {
        trialGateLegacy274 = sectIds == null ? null : Set.copyOf(sectIds);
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
    public static void clearPlanCachesForTaskKiosk371() {
    }

    /** The site thresholds as production reads them: the water gate from the config, the rest fixed. */
    public static SectSiteSelector.Thresholds siteThresholdsForTest() {
        return new SectSiteSelector.Thresholds(com.teldavo.cultivation.config.ModCommonConfig.sectMaxWaterFraction(),
                24, 10, 12, 10, 2, 1, 10, 6, 0.6, List.of());
    }

    /** Spawns the NPCs of sects generated off-thread once their chunks are loaded. */
    public static final class DeferredSectNpcSpawner {
        private DeferredSectNpcSpawner() {
        }

        /** Sizes of the seven spawn queues, for the capacity telemetry; nothing is ever deferred here. */
        public static int[] queueSizesForTelemetry() {
            return new int[7];
        }
    }

    /** Warms the site cache around a structure start; with no sites to resolve there is nothing to warm. */
    public static void prefetchNear(Structure.GenerationContext context) {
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
     * Spawns one member of a floating sect on its seat: the entity takes the roster's UUID, joins
     * the sect with its role (home at the cushion) and is registered in the sect's data.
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
        SectSavedData.get(level).registerNpcMember(npc, record.id, role, home, null, null, record.corePos);
        return npc;
    }

    /** Spawns a natural guard of a sect at a tower post; null when the sect is unknown or the spawn fails. */
    public static WanderingCultivatorEntity spawnNaturalTowerGuard274(ServerLevel level, SectSavedData data,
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
        if (level == null || record == null || data == null || requested == null || post == null) {
            return null;
        }
        SectRole role = data.resolveDeferredNpcSpawnRole(record.id, requested);
        com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.Profile profile =
                com.teldavo.cultivation.cultivation.sect.GeneratedSectCultivationProfile.forRole(record.id, sectPowerScore(record), role);
        net.minecraft.nbt.CompoundTag spawn = new net.minecraft.nbt.CompoundTag();
        spawn.m_128359_("forcedRealmId", profile.realm().id());
        spawn.m_128359_("forcedSubStageId", profile.subStage().id());
        data.population(record.id).apply(spawn, level.m_7328_(), role);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            return null;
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
}
