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
}
