// Stand-in for Minecraft's ServerLevel: a level run by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level implements net.minecraft.world.level.WorldGenLevel {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** The biomes set in this level's cells of 4x4x4 blocks (/fillbiome), by packed quart position; others read the default. */
    private final java.util.Map<Long, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** getBiome: the biome set for the position's cell, else the world's one biome */
    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> set = biomes.get(
                net.minecraft.core.BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2));
        return set != null ? set : super.m_204166_(pos);
    }

    /** Host use (/fillbiome): sets the biome of the cell of 4x4x4 blocks at quart x, y, z. */
    public void setBiome(int quartX, int quartY, int quartZ, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        biomes.put(net.minecraft.core.BlockPos.m_121882_(quartX, quartY, quartZ), biome);
    }

    /** The saved data lives in the dimension's data folder of the server's world, as the game keeps it. */
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage =
            new net.minecraft.world.level.storage.DimensionDataStorage(() -> net.minecraft.world.level.dimension.DimensionType.m_196975_(
                    m_46472_(), m_7654_().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)).resolve("data").toFile());

    /** getDataStorage: this level's saved data. */
    public net.minecraft.world.level.storage.DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** save (with no progress listener): writes this level's saved data unless skipSave; the stand-in keeps no chunk files */
    public void m_8643_(boolean flush, boolean skipSave) {
        if (!skipSave) {
            dataStorage.m_78151_();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Save(this));
        }
    }

    /** sendParticles: the server sends particles to nearby players; the stand-in has no clients, so 0 received them */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z,
            int count, double spreadX, double spreadY, double spreadZ, double speed) {
        return 0;
    }

    /** areEntitiesLoaded(chunk): every chunk of the stand-in world has its entities loaded */
    public boolean m_143319_(long chunkPos) {
        return true;
    }

    // Scheduled block ticks: position, block and the game time they are due.
    private final java.util.List<Object[]> scheduledBlockTicks = new java.util.ArrayList<>();

    /** scheduleTick(pos, block, delay) */
    public void m_186460_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduledBlockTicks.add(new Object[] {pos.m_7949_(), block, gameTime + delay});
    }

    /** Host use: the block ticks due at or before the current game time, removed from the schedule. */
    public java.util.List<Object[]> takeDueBlockTicks() {
        java.util.List<Object[]> due = new java.util.ArrayList<>();
        scheduledBlockTicks.removeIf(t -> {
            if ((long) t[2] <= gameTime) {
                due.add(t);
                return true;
            }
            return false;
        });
        return due;
    }

    /** hasChunk(x, z): the chunk is resident (it never loads one) */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunkSource.m_5563_(chunkX, chunkZ);
    }

    /** isLoaded: the block is inside the build height and its chunk is resident (it never loads one) */
    @Override
    public boolean m_46805_(net.minecraft.core.BlockPos pos) {
        return super.m_46805_(pos) && chunkSource.m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunk(x, z): loads the chunk (it becomes resident) and answers it, as the game's synchronous load does */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int chunkX, int chunkZ) {
        return chunkSource.m_7587_(chunkX, chunkZ, net.minecraft.world.level.chunk.ChunkStatus.f_62326_, true);
    }

    /** Host: a block read or write (or block entity access) inside the build height loads its chunk, as the game's does */
    @Override
    protected void loadChunkAt(net.minecraft.core.BlockPos pos) {
        if (pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_()) {
            chunkSource.loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        }
    }

    /** getLevel: a server level is its own world-gen view */
    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** players */
    public List<ServerPlayer> m_6907_() {
        return players;
    }

    /** getEntity(UUID): the entity in this level with that UUID, or null. */
    public net.minecraft.world.entity.Entity m_8791_(java.util.UUID id) {
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Host use: one game tick passes. */
    public void tickTime() {
        gameTime++;
        // The level's weather follows the world's saved weather, as the game's weather cycle does each tick.
        if (server != null) {
            net.minecraft.world.level.storage.ServerLevelData weather = server.m_129910_().m_5996_();
            setWeather(weather.m_6533_(), weather.m_6534_());
        }
    }

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** blockEntityChanged: marks the chunk as needing a save (the stand-in keeps everything in memory). */
    public void m_151543_(net.minecraft.core.BlockPos pos) {
    }

    /** getSeed: the world seed (the stand-in world has a fixed one) */
    public long m_7328_() {
        return 0L;
    }

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    /** getStructureManager: the level's structure template manager. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
        return structureTemplates;
    }

    /** structureManager: the level's view of structure starts. */
    public net.minecraft.world.level.StructureManager m_215010_() {
        return structureManager;
    }

    /** getEntity(id) (readable name). */
    public net.minecraft.world.entity.Entity getEntity(int id) {
        return m_6815_(id);
    }

    /** getEntity(UUID) (readable name). */
    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) {
        return m_8791_(id);
    }

    /** players (readable name). */
    public List<ServerPlayer> players() {
        return m_6907_();
    }

    /** getChunkSource (readable name). */
    public ServerChunkCache getChunkSource() {
        return m_7726_();
    }

    /** getSeed (readable name). */
    public long getSeed() {
        return m_7328_();
    }

    private net.minecraft.core.BlockPos sharedSpawnPos;
    private float sharedSpawnAngle;

    /** getSharedSpawnPos: the world spawn (unless set: the surface at 0, 0) */
    public net.minecraft.core.BlockPos m_220360_() {
        return sharedSpawnPos != null ? sharedSpawnPos
                : m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, net.minecraft.core.BlockPos.f_121853_);
    }

    /** getSharedSpawnAngle */
    public float m_220361_() {
        return sharedSpawnAngle;
    }

    /** Host use: sets the world spawn. */
    public void setSpawn(net.minecraft.core.BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.m_7949_();
        this.sharedSpawnAngle = angle;
    }

    /** getSharedSpawnPos (readable name). */
    public net.minecraft.core.BlockPos getSharedSpawnPos() {
        return m_220360_();
    }

    /** sendParticles to one player: the stand-in has no clients, so nothing is sent */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean m_8624_(ServerPlayer player, T particle,
            boolean longDistance, double x, double y, double z, int count, double spreadX, double spreadY, double spreadZ,
            double speed) {
        return false;
    }

    /** addDuringTeleport: puts an entity moved from another level into this one */
    public boolean m_8847_(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!players.contains(player)) {
                players.add(player);
                player.onAddedToWorld();
            }
            return true;
        }
        return m_7967_(entity);
    }

    /** resetEmptyTime: keeps the level ticking while it has no players (the stand-in never stops ticking) */
    public void m_8886_() {
    }

    /** The level hears that the entity took damage from the source (the stand-in has no listeners for it). */
    public void m_269196_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source) {
    }

    /** setWeatherParameters(clearTime, weatherTime, raining, thundering): the world's saved weather takes them, and the level shows them at once */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        if (server != null) {
            net.minecraft.world.level.storage.ServerLevelData weather = server.m_129910_().m_5996_();
            weather.m_6393_(clearTime);
            weather.m_6399_(weatherTime);
            weather.m_6398_(weatherTime);
            weather.m_5565_(raining);
            weather.m_5557_(thundering);
        }
        setWeather(raining, thundering);
    }

    /** getEntities(test, area, filter, out, limit): adds matching entities to out, stopping once out holds limit of them */
    public <T extends net.minecraft.world.entity.Entity> void m_260826_(
            net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test,
            net.minecraft.world.phys.AABB area, java.util.function.Predicate<? super T> filter,
            java.util.List<? super T> out, int limit) {
        for (net.minecraft.world.entity.Entity entity : m_6249_(null, area, e -> true)) {
            if (out.size() >= limit) {
                return;
            }
            T typed = test.m_141992_(entity);
            if (typed != null && filter.test(typed)) {
                out.add(typed);
            }
        }
    }

    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** setChunkForced: keeps the chunk loaded or lets it go; true when that changed */
    public boolean m_8602_(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        // A forced chunk's ticket asks for it and the chunks within two of it (its level keeps them full), and lets them go when it is removed.
        if (forced) {
            chunkSource.requestChunks(new net.minecraft.world.level.ChunkPos(chunkX, chunkZ), 2);
        } else if (changed) {
            chunkSource.releaseChunks(new net.minecraft.world.level.ChunkPos(chunkX, chunkZ), 2);
        }
        return changed;
    }

    /** getForcedChunks */
    public it.unimi.dsi.fastutil.longs.LongSet m_8902_() {
        return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks);
    }

    /** removePlayerImmediately: the player leaves this level at once */
    public void m_143261_(ServerPlayer player, net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (players.remove(player)) player.onRemovedFromWorld();
        player.m_142687_(reason);
    }

    /** sendParticles (readable name). */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z,
            int count, double spreadX, double spreadY, double spreadZ, double speed) {
        return m_8767_(particle, x, y, z, count, spreadX, spreadY, spreadZ, speed);
    }

    /** addNewPlayer: puts a newly made player into this level. */
    public void m_8834_(ServerPlayer player) {
        m_8847_(player);
    }

    /** getChunkAt: the chunk that holds the position. */
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(net.minecraft.core.BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getChunkAt (readable name) */
    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(net.minecraft.core.BlockPos pos) {
        return m_46745_(pos);
    }

    private long dayTimeOffset;

    /** setDayTime: the time of day becomes the given tick count (it runs on with the game time). */
    public void m_8615_(long dayTime) {
        dayTimeOffset = dayTime - super.m_46468_();
    }

    /** getDayTime: the game time shifted by what setDayTime set. */
    @Override
    public long m_46468_() {
        return super.m_46468_() + dayTimeOffset;
    }

    /** getDataStorage (readable name) */
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    /** damageSources (readable name) */
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return m_269111_();
    }

    /** getMoonBrightness: by the moon phase of the day count, full moon 1.0 down to new moon 0.0 */
    public float m_46940_() {
        int phase = (int) (Math.floorMod(m_46468_() / 24000L, 8L));
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[phase];
    }

    /** getGameTime: every level of the server reads the overworld's clock, as the game's derived level data does. */
    @Override
    public long m_46467_() {
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld == null || overworld == this ? gameTime : overworld.m_46467_();
    }

    private final net.minecraft.world.level.storage.ServerLevelData serverLevelData = new net.minecraft.world.level.storage.ServerLevelData();

    {
        serverLevelData.bindGameTime(time -> this.gameTime = time);
    }

    /** getLevelData: this level's saved settings (setting the game time there sets this level's). */
    @Override
    public net.minecraft.world.level.storage.LevelData m_6106_() {
        return serverLevelData;
    }

    /** getLevelData (readable name) */
    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return m_6106_();
    }

    private net.minecraft.server.ServerScoreboard ownScoreboard;

    /** getScoreboard: the server's scoreboard */
    public net.minecraft.server.ServerScoreboard m_6188_() {
        if (m_7654_() != null) {
            return m_7654_().scoreboard();
        }
        if (ownScoreboard == null) {
            ownScoreboard = new net.minecraft.server.ServerScoreboard();
        }
        return ownScoreboard;
    }

    /** The level's store of entities loaded from chunk storage. */
    private final net.minecraft.world.level.entity.PersistentEntitySectionManager<net.minecraft.world.entity.Entity> entityManager =
            new net.minecraft.world.level.entity.PersistentEntitySectionManager<>(this);

    /** getEntity(id): the entity in this level with that id, the level's players included, or null. */
    @Override
    public net.minecraft.world.entity.Entity m_6815_(int id) {
        net.minecraft.world.entity.Entity entity = super.m_6815_(id);
        if (entity != null) {
            return entity;
        }
        for (ServerPlayer player : players) {
            if (player.m_19879_() == id) {
                return player;
            }
        }
        return null;
    }
}
