package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.NaturalRespawnRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-tick sampler that slowly restores wild mobs near players. See
 * {@link NaturalRespawnRules} for the math.
 *
 * <ul>
 *   <li>Only fires in the {@link Level#OVERWORLD overworld}.
 *   <li>Sampling happens every 100 overworld game ticks.
 *   <li>Per living, non-spectator player one random chunk within the
 *       configured sample radius is tried; at most one spawn per pass.
 *   <li>Per spawn we check the chunk cooldown, residency, the player
 *       distance band, the candidate's placement rules, collisions and
 *       the count of existing wild mobs nearby.
 * </ul>
 *
 * <p>The candidate is either the cultivator NPC or a wild biome mob,
 * chosen via {@link NaturalRespawnRules#pickNpc}; the per-chunk
 * cooldown keeps the same chunk from spawning again right away.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NaturalRespawnTicker {

    /**
     * A bound on the chunk-cooldown table. Once full, expired entries
     * are dropped; if it is still full, the table is cleared.
     */
    private static final int COOLDOWN_TABLE_SOFT_CAP = 4096;

    /** Per-dimension chunk → game time of the last spawn there. */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> COOLDOWNS = new HashMap<>();

    private NaturalRespawnTicker() {
    }

    /**
     * Snapshot of config values for one tick pass, so every gate of the
     * pass sees the same numbers. Tests can build one with explicit values.
     */
    public record Settings(
            double chancePerSample,
            int sampleRadiusChunks,
            int densityCap,
            long chunkCooldownTicks,
            double npcShare
    ) {
        /** Reads the current config values. */
        public static Settings fromConfig() {
            return new Settings(
                    ModCommonConfig.naturalRespawnChancePerSample(),
                    ModCommonConfig.naturalRespawnSampleRadiusChunks(),
                    ModCommonConfig.naturalRespawnDensityCap(),
                    ModCommonConfig.naturalRespawnChunkCooldownTicks(),
                    ModCommonConfig.naturalRespawnNpcShare()
            );
        }
    }

    /**
     * Acts only at tick end, and only when overworld game time is a multiple of 100. Other
     * dimensions' clocks play no part.
     */
    @SubscribeEvent(receiveCanceled = false)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server.m_129783_().m_46467_() % 100L != 0L) {
            return;
        }
        // Config is read only after the time gate, so the other 99 ticks cost just a modulo.
        if (!ModCommonConfig.naturalRespawnEnabled()) {
            return;
        }
        // One snapshot is shared by every level in this pass.
        Settings settings = Settings.fromConfig();
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_() != Level.f_46428_) {
                continue;
            }
            if (level.m_6907_().isEmpty()) {
                continue;
            }
            tick(level, settings);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The tables are static, so without this they would carry into the next server started in
        // the same process.
        COOLDOWNS.clear();
        spawnedForGameTest = 0;
        lastSpawnedForGameTest = null;
    }

    /**
     * Runs one sampling pass for the given level and returns the number
     * of spawned mobs. Public so a GameTest can invoke it with a
     * {@link Settings} built from explicit numbers.
     */
    public static int tick(ServerLevel level, Settings settings) {
        // Taken once per pass. With no living non-spectator, no column can meet the distance band.
        List<Vec3> positions = playerPositions(level);
        if (positions.isEmpty()) {
            return 0;
        }
        RandomSource rng = level.m_213780_();
        int spawned = 0;
        // At most one spawn per pass.
        for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (spawned >= 1) {
                break;
            }
            // Dead players and spectators neither sample chunks nor count toward distances.
            if (player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            ChunkPos sample = NaturalRespawnRules.sampleChunk(
                    rng,
                    player.m_146902_(),
                    settings.sampleRadiusChunks
            );
            if (attemptInChunk(level, sample, rng, settings, positions)) {
                spawned++;
            }
        }
        return spawned;
    }

    private static List<Vec3> playerPositions(ServerLevel level) {
        List<Vec3> positions = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_6084_()) {
                positions.add(player.m_20182_());
            }
        }
        return positions;
    }

    /**
     * Tries one spawn attempt in a given chunk. Returns {@code true} if
     * a mob actually entered the world. Public for the GameTest so we
     * can drive a known chunk through the gate.
     */
    public static boolean attemptInChunk(
            ServerLevel level,
            ChunkPos chunk,
            RandomSource rng,
            Settings settings,
            List<Vec3> playerPositions
    ) {
        // 1. Chance gate. Cheap reject before touching the chunk.
        if (!NaturalRespawnRules.passesChance(rng.m_188500_(), settings.chancePerSample)) {
            return false;
        }
        // 2. Per-chunk cooldown.
        if (chunkCoolingDown(level, chunk, settings.chunkCooldownTicks)) {
            return false;
        }
        // 3. The chunk must already be resident; it is never loaded here.
        if (!ChunkResidency.isResident(level, chunk.f_45578_, chunk.f_45579_)) {
            return false;
        }
        // A null lookup rejects the attempt; the chunk is never loaded here.
        LevelChunk resident = level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_);
        if (resident == null) {
            return false;
        }
        // 4. Probe a random column away from the chunk's edges.
        int blockX = chunk.m_45604_() + 3 + rng.m_188503_(10);
        // Offsets run 3..12 from the chunk's minimum corner. For example, a chunk starting at x
        // 160 gives 163..172, keeping 3 blocks clear of each edge.
        int blockZ = chunk.m_45605_() + 3 + rng.m_188503_(10);
        return attemptAtColumn(level, resident, blockX, blockZ, rng, settings, playerPositions);
    }

    /**
     * Column-level attempt. Public so the GameTest can drive it
     * against an exact spot. Returns {@code true} if a mob spawned.
     * Records the chunk cooldown stamp on success so the
     * next pass on the same chunk is rejected cheaply.
     */
    public static boolean attemptAtColumn(
            ServerLevel level,
            LevelChunk resident,
            int x,
            int z,
            RandomSource rng,
            Settings settings,
            List<Vec3> playerPositions
    ) {
        ChunkPos chunk = resident.m_7697_();
        // Re-check the per-chunk cooldown so direct calls get the same
        // gate as {@link #attemptInChunk}.
        if (chunkCoolingDown(level, chunk, settings.chunkCooldownTicks)) {
            return false;
        }
        // The heightmap takes local coordinates. x & 15 maps any world x into 0..15, including
        // negatives, e.g. -1 & 15 = 15. The +1 moves up to the first block above the top.
        int surfaceY = resident.m_5885_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x & 15,
                z & 15
        ) + 1;
        // A surface at or below the level's minimum height gives no column to spawn in.
        if (surfaceY <= level.m_141937_()) {
            return false;
        }
        BlockPos headPos = new BlockPos(x, surfaceY, z);
        // 5. Player-distance band.
        double[] playerDistances = new double[playerPositions.size()];
        // Squared horizontal distances to the column centre; height is ignored.
        for (int i = 0; i < playerDistances.length; i++) {
            Vec3 p = playerPositions.get(i);
            double dx = p.f_82479_ - (x + 0.5);
            double dz = p.f_82481_ - (z + 0.5);
            playerDistances[i] = (dx * dx) + (dz * dz);
        }
        if (!NaturalRespawnRules.withinPlayerBand(
                playerDistances,
                32.0,
                NaturalRespawnRules.maxPlayerDistance(settings.sampleRadiusChunks)
        )) {
            return false;
        }
        // 6. Pick a candidate type.
        EntityType<?> candidate = pickCandidate(resident, headPos, rng, settings.npcShare);
        // Null when the biome offers neither a usable wild entry nor the cultivator.
        if (candidate == null) {
            return false;
        }
        // 6b. The spawn position must match the candidate's own placement
        //     type. Aquatic candidates get a random height up to 24 blocks
        //     below the surface.
        SpawnPlacements.Type placement = SpawnPlacements.m_21752_(candidate);
        BlockPos foot = headPos;
        // For example, surface 63 gives top 62 and floor max(min + 1, 39), so the foot height is
        // drawn between 39 and 62. An empty range rejects the attempt.
        if (placement == SpawnPlacements.Type.IN_WATER) {
            int topY = surfaceY - 1;
            int floorY = Math.max(level.m_141937_() + 1, surfaceY - 24);
            if (topY < floorY) {
                return false;
            }
            foot = new BlockPos(x, Mth.m_216287_(rng, floorY, topY), z);
        }
        // Checked at the foot, which for aquatic candidates is below the head position.
        if (!NaturalSpawner.m_47051_(placement, level, foot, candidate)) {
            return false;
        }
        if (NaturalRespawnRules.isWanderingCultivator(candidate)) {
            // Reuse the wandering cultivator's own placement and
            // density guards instead of copying them here.
            if (!WanderingCultivatorEntity.checkCultivatorPlacement(level, foot, rng)
                    || !WanderingCultivatorEntity.underNaturalDensityCap(level, foot)) {
                return false;
            }
        } else if (!SpawnPlacements.m_217074_(candidate, level, MobSpawnType.NATURAL, foot, rng)) {
            return false;
        }
        if (!level.m_45772_(candidate.m_20585_(
                foot.m_123341_() + 0.5,
                foot.m_123342_(),
                foot.m_123343_() + 0.5
        ))) {
            return false;
        }
        // 7. Local-density cap.
        int nearby = countWildNear(level, foot);
        if (!NaturalRespawnRules.densityAllows(nearby, settings.densityCap)) {
            return false;
        }
        // 8. Spawn with the natural spawn reason.
        Entity entity = candidate.m_262455_(level, (CompoundTag) null, null, foot, MobSpawnType.NATURAL, true, false);
        // Set before the null check, so a GameTest also sees failed results. The chunk is stamped
        // only once the entity is really in the world.
        lastSpawnedForGameTest = entity;
        if (entity == null || entity.m_213877_() || !entity.isAddedToWorld()) {
            return false;
        }
        // 9. Cooldown stamp for this chunk.
        rememberSpawn(level, chunk);
        spawnedForGameTest++;
        TeldavoCultivationMod.LOGGER.debug(
                "Natural respawn: {} at {} in {}",
                candidate,
                foot,
                level.m_46472_().m_135782_()
        );
        return true;
    }

    /**
     * GameTest-only counter of successful spawns. The production code
     * never reads this value.
     */
    private static int spawnedForGameTest;

    /**
     * GameTest-only witness: the result of the most recent spawn call
     * in {@link #attemptAtColumn}.
     */
    @Nullable
    private static Entity lastSpawnedForGameTest;

    /**
     * The biome is sampled at the head position in quart coordinates. The cultivator never enters
     * the weighted list. If several cultivator entries appear, the last one wins. pickNpc is told
     * whether each side has anything to offer.
     */
    private static @Nullable EntityType<?> pickCandidate(
            LevelChunk chunk,
            BlockPos pos,
            RandomSource rng,
            double npcShare
    ) {
        Holder<Biome> biome = chunk.m_203495_(
                QuartPos.m_175400_(pos.m_123341_()),
                QuartPos.m_175400_(pos.m_123342_()),
                QuartPos.m_175400_(pos.m_123343_())
        );
        MobSpawnSettings settings = biome.m_203334_().m_47518_();
        // Build a flat weighted list across creature + water creature
        // and split off the cultivator (special-cased branch).
        List<MobSpawnSettings.SpawnerData> wildEntries = new ArrayList<>();
        EntityType<?> npcType = null;
        for (MobCategory category : new MobCategory[] {
                MobCategory.CREATURE,
                MobCategory.WATER_CREATURE
        }) {
            for (MobSpawnSettings.SpawnerData entry : settings.m_151798_(category).m_146338_()) {
                if (!NaturalRespawnRules.isWild(entry.f_48404_)) {
                    continue;
                }
                if (NaturalRespawnRules.isWanderingCultivator(entry.f_48404_)) {
                    npcType = entry.f_48404_;
                    continue;
                }
                wildEntries.add(entry);
            }
        }
        if (NaturalRespawnRules.pickNpc(rng, npcShare, npcType != null, !wildEntries.isEmpty())) {
            return npcType;
        }
        MobSpawnSettings.SpawnerData pick = NaturalRespawnRules.pickWeighted(rng, wildEntries,
                s -> s.m_142631_().m_146281_());
        // A null pick means no candidate this attempt.
        return pick == null ? null : pick.f_48404_;
    }

    /**
     * Counts the living wild mobs (per
     * {@link NaturalRespawnRules#isWild(EntityType)}) within 96 blocks
     * horizontally and 48 blocks vertically. Used as the final density
     * guard before we spawn.
     */
    public static int countWildNear(ServerLevel level, BlockPos center) {
        AABB box = new AABB(center).m_82377_(96.0, 48.0, 96.0);
        return level.m_6443_(Mob.class, box,
                        mob -> mob.m_6084_() && NaturalRespawnRules.isWild(mob.m_6095_()))
                .size();
    }

    /**
     * A level without a table has never spawned, so nothing is cooling down.
     */
    private static boolean chunkCoolingDown(ServerLevel level, ChunkPos chunk, long cooldownTicks) {
        Map<Long, Long> table = COOLDOWNS.get(level.m_46472_());
        if (table == null) {
            return false;
        }
        Long stamp = table.get(chunk.m_45588_());
        return stamp != null && NaturalRespawnRules.chunkCoolingDown(stamp, level.m_46467_(), cooldownTicks);
    }

    private static void rememberSpawn(ServerLevel level, ChunkPos chunk) {
        Map<Long, Long> table = COOLDOWNS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        long gameTime = level.m_46467_();
        // Pruning only starts once this level's table reaches 4096 entries. Other levels are left
        // alone.
        if (table.size() >= COOLDOWN_TABLE_SOFT_CAP) {
            long cutoff = ModCommonConfig.naturalRespawnChunkCooldownTicks();
            Iterator<Map.Entry<Long, Long>> it = table.entrySet().iterator();
            while (it.hasNext()) {
                if (!NaturalRespawnRules.chunkCoolingDown(it.next().getValue(), gameTime, cutoff)) {
                    it.remove();
                }
            }
            if (table.size() >= COOLDOWN_TABLE_SOFT_CAP) {
                // Nothing released by the age cutoff yet — bound the
                // table outright. Chunks in it may then spawn again
                // before their cooldown lapses.
                table.clear();
            }
        }
        // Replaces any older stamp for this chunk.
        table.put(chunk.m_45588_(), gameTime);
    }

    // -------------------------------------------------------------
    // GameTest-only entry points.
    // -------------------------------------------------------------

    public static void clearForGameTest() {
        COOLDOWNS.clear();
        spawnedForGameTest = 0;
        lastSpawnedForGameTest = null;
    }

    public static boolean chunkCoolingDownForGameTest(ServerLevel level, ChunkPos chunk, long cooldownTicks) {
        return chunkCoolingDown(level, chunk, cooldownTicks);
    }

    public static int spawnedForGameTest() {
        return spawnedForGameTest;
    }

    public static @Nullable Entity lastSpawnedForGameTest() {
        return lastSpawnedForGameTest;
    }
}
