/*
 * Restores overworld wildlife. Every 100 game ticks, if the feature is enabled, the overworld gets
 * one sampling round, but only while it has players in it. Each living non-spectator player in
 * turn gets a random chunk near them, and the first chunk that yields a spawn ends the round. A
 * chunk attempt must pass, in order: a chance roll, a per-chunk cooldown, a residency check, a
 * random column, a player-distance band, a candidate drawn from the biome's creature lists,
 * placement and spawn rules, a collision check and a local density cap. Only then does it spawn a
 * mob naturally. A shared static map records each successful spawn's game time for the cooldown,
 * and it is cleared together with the test counters when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.NaturalRespawnRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedRandomList;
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
 * 主世界自然余量恢复：以在线玩家为中心采样区块，经概率、冷却、住留、玩家距离带、生成规则与
 * 密度上限过滤后投放一只自然生成的生物。可通过配置关闭。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NaturalRespawnTicker {
    /** 冷却表软上限：达到时剪除已过冷却期的条目。 */
    private static final int COOLDOWN_TABLE_SOFT_CAP = 4096;

    /**
     * Keyed by dimension, then by the chunk packed with ChunkPos.toLong, mapping to the game time
     * of the last successful spawn there. Only rememberSpawn writes entries; server stop and
     * clearForGameTest empty it.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> COOLDOWNS = new HashMap<>();

    private NaturalRespawnTicker() {}

    /** 一轮采样所需的配置切片。 */
    public record Settings(double chancePerSample, int sampleRadiusChunks, int densityCap,
                           long chunkCooldownTicks, double npcShare) {
        /**
         * Reads all five values fresh on each call, so config edits take effect from the next
         * sampling round.
         */
        public static Settings fromConfig() {
            return new Settings(
                    ModCommonConfig.naturalRespawnChancePerSample(),
                    ModCommonConfig.naturalRespawnSampleRadiusChunks(),
                    ModCommonConfig.naturalRespawnDensityCap(),
                    ModCommonConfig.naturalRespawnChunkCooldownTicks(),
                    ModCommonConfig.naturalRespawnNpcShare());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; keeping only END stops the round
        // from running twice in one tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // The overworld clock drives the gate for every level, and this cheap modulo runs before
        // any config is read; e.g. game time 1200 samples, 1250 does not.
        if (server.overworld().getGameTime() % 100 != 0) return; // 每 100 tick（5 秒）采样
        if (!ModCommonConfig.naturalRespawnEnabled()) return;
        Settings s = Settings.fromConfig();
        for (ServerLevel level : server.getAllLevels()) {
            // level.players() still includes spectators and dead players here; tick filters them
            // out again.
            if (level.dimension() != Level.OVERWORLD || level.players().isEmpty()) continue;
            tick(level, s);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        COOLDOWNS.clear();
        spawnedForGameTest = 0;
        lastSpawnedForGameTest = null;
    }

    /** 依次为在线玩家采样一个区块，首次投放成功即停止；返回本轮投放数。 */
    public static int tick(ServerLevel level, Settings s) {
        // Computed once per round and reused for every attempt, so the distance band weighs all
        // players, not only the one being sampled around; empty when every player is a spectator
        // or dead.
        List<Vec3> players = playerPositions(level);
        if (players.isEmpty()) return 0;
        RandomSource random = level.getRandom();
        int spawned = 0;
        // Iterates a snapshot, so changes to the level's player list during a spawn cannot disturb
        // the loop.
        for (ServerPlayer player : List.copyOf(level.players())) {
            // Caps a round at one spawn; with three players, if the second succeeds the third is
            // never sampled, so list order decides who goes first.
            if (spawned >= 1) break;
            if (player.isSpectator() || !player.isAlive()) continue;
            ChunkPos sample = NaturalRespawnRules.sampleChunk(
                    random, player.chunkPosition(), s.sampleRadiusChunks());
            if (attemptInChunk(level, sample, random, s, players)) spawned++;
        }
        return spawned;
    }

    private static List<Vec3> playerPositions(ServerLevel level) {
        List<Vec3> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || !p.isAlive()) continue;
            out.add(p.position());
        }
        return out;
    }

    /**
     * 在一个已采样的区块中尝试一次投放：概率 → 冷却 → 住留 → 区块内随机择列，再交给
     * {@link #attemptAtColumn}。成功投放返回 true。
     */
    public static boolean attemptInChunk(ServerLevel level, ChunkPos chunk, RandomSource random,
                                         Settings s, List<Vec3> players) {
        // The chance roll comes first as the cheapest filter, before any map lookup or chunk
        // access.
        if (!NaturalRespawnRules.passesChance(random.nextDouble(), s.chancePerSample())) return false;
        if (chunkCoolingDown(level, chunk, s.chunkCooldownTicks())) return false;
        // 先确认住留，只用 getChunkNow，不加载区块。
        if (!ChunkResidency.isResident(level, chunk.x, chunk.z)) return false;
        // The chunk object itself is needed below; getChunkNow gives null for a chunk that is not
        // fully loaded, which is treated as failure.
        LevelChunk levelChunk = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
        if (levelChunk == null) return false;
        // nextInt(10) gives 0..9, so the column lands 3..12 blocks into the chunk, never within 3
        // blocks of an edge; e.g. chunk min X 160 gives x in 163..172.
        int x = chunk.getMinBlockX() + 3 + random.nextInt(10);
        int z = chunk.getMinBlockZ() + 3 + random.nextInt(10);
        return attemptAtColumn(level, levelChunk, x, z, random, s, players);
    }

    /** 立柱尝试 + 整条余量链。已由 {@link #attemptInChunk} 完成前置校验时可直接调用。 */
    public static boolean attemptAtColumn(ServerLevel level, LevelChunk chunk, int x, int z,
                                          RandomSource random, Settings s, List<Vec3> players) {
        ChunkPos cp = chunk.getPos();
        // Checked again because callers may enter here directly without attemptInChunk's filters.
        if (chunkCoolingDown(level, cp, s.chunkCooldownTicks())) return false;
        // x >> 4 is the column's chunk coordinate (x = -1 gives -1), so this rejects a column
        // outside the given chunk or a chunk object that is no longer the loaded one.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) != chunk) return false;
        // x & 15 is the local column (x = -3 gives 13); getHeight gives the topmost blocking
        // non-leaf block, so +1 is the first free block above it.
        int surfaceY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        // Rejects columns whose surface sits at or below the world floor, such as columns with no
        // blocks.
        if (surfaceY <= level.getMinBuildHeight()) return false; // 地表不高于世界最低高度，无法投放
        BlockPos ground = new BlockPos(x, surfaceY, z);

        // 玩家距离带：最近 32 格，最远由采样半径决定。
        double[] distSq = new double[players.size()];
        // Horizontal squared distance only, Y ignored, measured to the column centre; e.g. a
        // player at x 10, z 0 against column x 3, z 0 gives dx 6.5 and distSq 42.25.
        for (int i = 0; i < distSq.length; i++) {
            Vec3 p = players.get(i);
            double dx = p.x - (x + 0.5);
            double dz = p.z - (z + 0.5);
            distSq[i] = dx * dx + dz * dz;
        }
        if (!NaturalRespawnRules.withinPlayerBand(
                distSq, NaturalRespawnRules.MIN_PLAYER_DISTANCE, NaturalRespawnRules.maxPlayerDistance(s.sampleRadiusChunks()))) return false;

        // 地表下方一格是水则视为水柱。
        boolean inWater = chunk.getFluidState(ground.below()).is(FluidTags.WATER);
        // The biome is sampled at the ground block; null when neither creature list holds an
        // eligible type.
        EntityType<?> candidate = pickCandidate(chunk, ground, random, s.npcShare(), inWater);
        if (candidate == null) return false;

        BlockPos spawnPos = ground;
        SpawnPlacements.Type placement = SpawnPlacements.getPlacementType(candidate);
        // SpawnPlacements type drives isSpawnPositionOk, so a water creature is checked as
        // in-water at the chosen depth.
        if (inWater) {
            // 水柱：在地表下最多 24 格内随机取高度。
            int waterTop = surfaceY - 1;
            // Mth.nextInt is inclusive; with the floor far below, surfaceY 63 gives top 62 and
            // floor max(min+1, 39), so y is drawn from 39..62.
            int waterFloor = Math.max(level.getMinBuildHeight() + 1, surfaceY - NaturalRespawnRules.WATER_DEPTH_BAND);
            // Only reachable when the surface is right at the floor, e.g. surfaceY = min + 1 gives
            // top = min but floor = min + 1.
            if (waterTop < waterFloor) return false;
            spawnPos = new BlockPos(x, Mth.nextInt(random, waterFloor, waterTop), z);
        }
        if (!NaturalSpawner.isSpawnPositionOk(placement, level, spawnPos, candidate)) return false;
        // Wandering cultivators skip the vanilla spawn rules and use their own placement and
        // cultivator density checks instead.
        if (NaturalRespawnRules.isWanderingCultivator(candidate)) {
            // 先校验放置规则，再检查密度上限。
            if (!WanderingCultivatorEntity.checkCultivatorPlacement(level, spawnPos, random)) return false;
            if (!WanderingCultivatorEntity.underNaturalDensityCap(level, spawnPos)) return false;
        } else if (!SpawnPlacements.checkSpawnRules(candidate, level, MobSpawnType.NATURAL, spawnPos, random)) {
            return false;
        }
        // The collision box is centred on the block's middle, matching where the entity is placed.
        if (!level.noCollision(candidate.getAABB(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5)))
            return false;
        // The wide entity scan runs last, only for positions that passed every cheaper check.
        if (!NaturalRespawnRules.densityAllows(countWildNear(level, spawnPos), s.densityCap())) return false;

        Entity entity = candidate.spawn(level, (CompoundTag) null, null, spawnPos,
                MobSpawnType.NATURAL, true, false);
        // Set before the null/removed check, so tests can observe a spawn that was rejected or
        // removed.
        lastSpawnedForGameTest = entity;
        // A null return or an entity removed during spawning counts as failure and records no
        // cooldown, so the chunk stays eligible.
        if (entity == null || entity.isRemoved() || !entity.isAddedToWorld()) return false;
        rememberSpawn(level, cp);
        spawnedForGameTest++;
        TeldavoCultivationMod.LOGGER.debug(
                "Natural respawn: {} at {} in {}", candidate, spawnPos, level.dimension().location());
        return true;
    }

    /**
     * 按投放点所在群系的 CREATURE 与 WATER_CREATURE 生成列表择候选。陆地上按 npcShare 可能选中
     * 遗世行者，否则按权重抽取野兽；水柱中不选遗世行者。
     */
    @Nullable
    private static EntityType<?> pickCandidate(LevelChunk chunk, BlockPos pos, RandomSource random,
                                                double npcShare, boolean inWater) {
        Biome biome = chunk.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())).value();
        MobSpawnSettings pool = biome.getMobSettings();
        return pickCandidate(pool, random, npcShare, inWater);
    }

    @Nullable
    public static EntityType<?> pickCandidate(MobSpawnSettings pool, RandomSource random,
                                               double npcShare, boolean inWater) {
        // Gathers eligible entries from both categories, keeping the last cultivator type seen
        // apart from the weighted beast list.
        List<MobSpawnSettings.SpawnerData> beasts = new ArrayList<>();
        EntityType<?> wildNpc = null;
        for (MobCategory category : new MobCategory[]{MobCategory.CREATURE, MobCategory.WATER_CREATURE}) {
            WeightedRandomList<MobSpawnSettings.SpawnerData> entries = pool.getMobs(category);
            for (MobSpawnSettings.SpawnerData data : entries.unwrap()) {
                if (!NaturalRespawnRules.allowedInColumn(data.type, inWater)) continue;
                if (NaturalRespawnRules.isWanderingCultivator(data.type)) {
                    wildNpc = data.type;
                } else {
                    beasts.add(data);
                }
            }
        }
        // Water columns never yield the NPC; on land pickNpc decides using npcShare and whether an
        // NPC and any beasts exist.
        if (!inWater
                && NaturalRespawnRules.pickNpc(random, npcShare, wildNpc != null, !beasts.isEmpty())) {
            return wildNpc;
        }
        // Draws by each entry's spawn weight; a null draw, such as from an empty beast list, makes
        // the whole pick return null.
        var chosen = NaturalRespawnRules.pickWeighted(
                random, beasts, d -> d.getWeight().asInt());
        return chosen == null ? null : chosen.type;
    }

    /** 统计投放点周围（水平 96、垂直 48 格）存活的野生生物数。 */
    public static int countWildNear(ServerLevel level, BlockPos pos) {
        // AABB(pos) is one block, so the box is 193 blocks wide and 97 tall; it counts every
        // living wild mob, not only the candidate's type.
        AABB box = new AABB(pos).inflate(96, 48, 96);
        return level.getEntitiesOfClass(Mob.class, box, m ->
                m.isAlive() && NaturalRespawnRules.isWild(m.getType())).size();
    }

    // --- 区块冷却，每个维度一张表。 ---

    private static boolean chunkCoolingDown(ServerLevel level, ChunkPos chunk, long cooldownTicks) {
        Map<Long, Long> table = COOLDOWNS.get(level.dimension());
        // A dimension with no table yet has never had a spawn, so nothing is cooling.
        if (table == null) return false;
        Long last = table.get(chunk.toLong());
        return last != null && NaturalRespawnRules.chunkCoolingDown(last, level.getGameTime(), cooldownTicks);
    }

    private static void rememberSpawn(ServerLevel level, ChunkPos chunk) {
        Map<Long, Long> table = COOLDOWNS.computeIfAbsent(level.dimension(), k -> new HashMap<>());
        long now = level.getGameTime();
        // Once 4096 entries are reached, entries past the TTL from current config are pruned; if
        // all are still active the table is emptied, dropping live cooldowns too.
        if (table.size() >= COOLDOWN_TABLE_SOFT_CAP) {
            long ttl = ModCommonConfig.naturalRespawnChunkCooldownTicks();
            table.entrySet().removeIf(e -> !NaturalRespawnRules.chunkCoolingDown(e.getValue(), now, ttl));
            if (table.size() >= COOLDOWN_TABLE_SOFT_CAP) table.clear(); // 剪枝后仍满则清空
        }
        // Inserted after pruning, so the newest entry always survives a clear.
        table.put(chunk.toLong(), now);
    }

    // --- 测试探针 ---

    private static int spawnedForGameTest = 0;
    @Nullable private static Entity lastSpawnedForGameTest = null;

    /**
     * Same reset as server stop, so each game test starts with no cooldowns or counts.
     */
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

    @Nullable
    public static Entity lastSpawnedForGameTest() {
        return lastSpawnedForGameTest;
    }
}
