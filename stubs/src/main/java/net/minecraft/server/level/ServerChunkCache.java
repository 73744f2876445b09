// Stand-in for Minecraft's ServerChunkCache: the level's chunks and which of them are resident (loaded at once by
// a getChunk with load or a block read or write; on the next server tick when a region ticket or forced flag
// reaches them, and present to hasChunk until then; within a player's view distance or a game test's space; let go
// when the last ticket or forced flag holding them goes, when a later test run lets the test spaces go, or when a
// test unloads one) and the region tickets that were added (also kept by
// the chunk map's DistanceManager); a chunk that becomes resident is announced by Forge's ChunkEvent.Load on the next tick,
// and one that is let go by ChunkEvent.Unload.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    /** A region ticket that holds chunks around a centre. */
    public record RegionTicket(TicketType<?> type, ChunkPos pos, int distance, Object key) {
    }

    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();
    private final List<RegionTicket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(this, level);
    }

    private net.minecraft.world.level.chunk.ChunkGenerator generator;
    private net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState(0L);

    /** getGenerator: the level's chunk generator (set by the host; none by default). */
    public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() {
        return generator;
    }

    /** randomState: the level's noise random state. */
    public net.minecraft.world.level.levelgen.RandomState m_214994_() {
        return randomState;
    }

    private net.minecraft.world.level.chunk.ChunkGeneratorStructureState generatorState;

    /**
     * getGeneratorState: the structure placement state, made on first use by the generator from the registry's structure
     * sets, the random state and the level's seed (a level with no generator yet: a state holding no sets).
     */
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState m_255415_() {
        if (generatorState == null) {
            generatorState = generator == null
                    ? new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(randomState, level.m_7328_())
                    : generator.m_255169_(level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256998_).m_255303_(),
                            randomState, level.m_7328_());
        }
        return generatorState;
    }

    /** Host use: sets the chunk generator and its random state (the structure state is made again from them). */
    public void setGenerator(net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.world.level.levelgen.RandomState state) {
        this.generator = generator;
        this.randomState = state;
        this.generatorState = null;
    }

    /** getChunkNow: the resident chunk at the chunk coordinates, or null (it never loads one). */
    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        if (!isResident(chunkX, chunkZ)) {
            return null;
        }
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> f_8325_.track(new LevelChunk(level, new ChunkPos(chunkX, chunkZ))));
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(new RegionTicket(type, pos, distance, key));
        requestChunks(pos, distance);
        f_8325_.m_143145_().addTicket(pos.m_45588_(), type, ChunkLevel.m_287154_(FullChunkStatus.FULL) - distance, key, false);
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        if (tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.key(), key))) {
            releaseChunks(pos, distance);
        }
        f_8325_.m_143145_().removeTicket(pos.m_45588_(), type, ChunkLevel.m_287154_(FullChunkStatus.FULL) - distance, key);
    }

    /** Host and test use: the region tickets held now. */
    public List<RegionTicket> regionTickets() {
        return tickets;
    }

    /** chunkMap */
    public final ChunkMap f_8325_;

    /** getGenerator (readable name). */
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        return m_8481_();
    }

    /** randomState (readable name). */
    public net.minecraft.world.level.levelgen.RandomState randomState() {
        return m_214994_();
    }

    /** addRegionTicket (Forge overload with forceTicks; the stand-in ticks every loaded chunk anyway) */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceTicks) {
        m_8387_(type, pos, distance, key);
    }

    /** removeRegionTicket (Forge overload with forceTicks) */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceTicks) {
        m_8438_(type, pos, distance, key);
    }

    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    /** getLightEngine */
    @Override
    public net.minecraft.world.level.lighting.LevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** getChunkForLighting: the loaded chunk (as light sees it), or null */
    public LevelChunk m_6196_(int chunkX, int chunkZ) {
        return m_7131_(chunkX, chunkZ);
    }

    /** hasChunk: whether the chunk is resident or a ticket has asked for it (it is loading); it never loads one. */
    public boolean m_5563_(int chunkX, int chunkZ) {
        return isResident(chunkX, chunkZ) || pending.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /** Whether the chunk is resident; a chunk within a player's view distance is (the player loaded it), unless a test unloaded it. */
    private boolean isResident(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        if (resident.contains(key)) {
            return true;
        }
        if (unloaded.contains(key) || f_8325_.m_183262_(new ChunkPos(chunkX, chunkZ), false).isEmpty()) {
            return false;
        }
        make(chunkX, chunkZ);
        if (resident.add(key)) {
            justLoaded.add(key);
        }
        return true;
    }

    /** Host use: a ticket (or forced flag) at the centre asks for the chunks within the distance as full chunks. */
    public void requestChunks(ChunkPos center, int distance) {
        for (int x = center.f_45578_ - distance; x <= center.f_45578_ + distance; x++) {
            for (int z = center.f_45579_ - distance; z <= center.f_45579_ + distance; z++) {
                if (!resident.contains(ChunkPos.m_45589_(x, z))) {
                    pending.add(ChunkPos.m_45589_(x, z));
                }
            }
        }
    }

    /**
     * Host use: a ticket (or forced flag) at the centre that reached the chunks within the distance is gone; those that
     * no other ticket, forced chunk (two around it), test space or player holds are let go.
     */
    public void releaseChunks(ChunkPos center, int distance) {
        for (int x = center.f_45578_ - distance; x <= center.f_45578_ + distance; x++) {
            for (int z = center.f_45579_ - distance; z <= center.f_45579_ + distance; z++) {
                final int chunkX = x, chunkZ = z;
                long key = ChunkPos.m_45589_(x, z);
                boolean held = kept.contains(key) || !f_8325_.m_183262_(new ChunkPos(x, z), false).isEmpty()
                        || tickets.stream().anyMatch(t -> Math.abs(t.pos().f_45578_ - chunkX) <= t.distance()
                                && Math.abs(t.pos().f_45579_ - chunkZ) <= t.distance())
                        || level.m_8902_().longStream().anyMatch(f -> Math.abs(ChunkPos.m_45592_(f) - chunkX) <= 2
                                && Math.abs(ChunkPos.m_45602_(f) - chunkZ) <= 2);
                if (!held) {
                    if (resident.remove(key)) postUnload(key);
                    pending.remove(key);
                }
            }
        }
    }

    /** The chunks the level's generator has made, and those of them that were decorated. */
    private final java.util.Set<Long> made = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final java.util.Set<Long> decorated = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Host use: whether the players' views make this level's chunks, as the overworld's (set for a noise generator's level). */
    public boolean viewMakesChunks;

    /**
     * A chunk that becomes resident for the first time (a player's view, a ticket, a getChunk or a block access) is made:
     * in the overworld (and a level the host lets views make chunks in, or whose flat generator's layers its data declares)
     * the generator's biomes fill the cells that no command set, the generator lays its ground, and the chunk is
     * decorated, as the game finishes a chunk's generation before a view, a command, a ticket or a block access reaches it.
     */
    private void make(int chunkX, int chunkZ) {
        if (generator != null
                && (net.minecraft.world.level.Level.f_46428_.equals(level.m_46472_()) || viewMakesChunks
                        || generator instanceof net.minecraft.world.level.levelgen.FlatLevelSource flat && flat.declaresLayers())
                && made.add(ChunkPos.m_45589_(chunkX, chunkZ))) {
            fillBiomes(chunkX, chunkZ);
            generator.buildGround(level, new ChunkPos(chunkX, chunkZ));
            host.HostStructures.chunkMade(level, new ChunkPos(chunkX, chunkZ));
            decorate(chunkX, chunkZ);
        }
    }

    /** Host use: the chunk being made, whether or not it is resident yet (a start or a reference is kept in it). */
    public LevelChunk generatingChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> f_8325_.track(new LevelChunk(level, new ChunkPos(chunkX, chunkZ))));
    }

    /** A chunk just made is decorated by the biome modifiers' features, once. */
    private void decorate(int chunkX, int chunkZ) {
        // The system property host.decorate=false leaves made chunks bare (the test game: its tests rest on bare ground).
        if (!"false".equals(System.getProperty("host.decorate"))
                && decorated.add(ChunkPos.m_45589_(chunkX, chunkZ))) {
            host.HostDecor.decorate(level, new ChunkPos(chunkX, chunkZ), decorationRegion(chunkX, chunkZ));
        }
    }

    /** createBiomes: each 4x4x4 cell of the chunk that still reads the level's default biome takes the biome source's. */
    private void fillBiomes(int chunkX, int chunkZ) {
        net.minecraft.world.level.biome.BiomeSource source = generator.m_62218_();
        if (source == null) {
            return;
        }
        net.minecraft.world.level.biome.Biome plain = net.minecraft.world.level.LevelReader.hostDefaultBiome().m_203334_();
        for (int qx = chunkX << 2; qx < (chunkX << 2) + 4; qx++) {
            for (int qz = chunkZ << 2; qz < (chunkZ << 2) + 4; qz++) {
                for (int qy = level.m_141937_() >> 2; qy <= (level.m_151558_() - 1) >> 2; qy++) {
                    net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = source.m_203407_(qx, qy, qz, randomState.m_224579_());
                    if (biome.m_203334_() != plain
                            && level.m_204166_(new net.minecraft.core.BlockPos(qx << 2, qy << 2, qz << 2)).m_203334_() == plain) {
                        level.setBiome(qx, qy, qz, biome);
                    }
                }
            }
        }
    }

    /** The region a made chunk is decorated in: the chunk and those of its eight neighbours that were made or are resident. */
    private WorldGenRegion decorationRegion(int chunkX, int chunkZ) {
        List<net.minecraft.world.level.chunk.ChunkAccess> around = new ArrayList<>();
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                long key = ChunkPos.m_45589_(x, z);
                if (made.contains(key) || resident.contains(key)) {
                    final int cx = x, cz = z;
                    around.add(chunks.computeIfAbsent(key, k -> f_8325_.track(new LevelChunk(level, new ChunkPos(cx, cz)))));
                }
            }
        }
        return new WorldGenRegion(level, around, net.minecraft.world.level.chunk.ChunkStatus.f_62326_, 0);
    }

    /** Host use: one server tick passes; the players' views make their chunks, and the chunks tickets asked for finish loading. */
    public void tick() {
        // The players' views make the chunks around them first.
        int view = level.m_7654_().m_6846_().m_11312_();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            if (player.m_9236_() != level) {
                continue; // a player's view makes chunks in the level it is in
            }
            ChunkPos at = player.m_146902_();
            for (int x = at.f_45578_ - view; x <= at.f_45578_ + view; x++) {
                for (int z = at.f_45579_ - view; z <= at.f_45579_ + view; z++) {
                    make(x, z);
                }
            }
        }
        for (java.util.Iterator<Long> it = pending.iterator(); it.hasNext(); ) {
            long key = it.next();
            it.remove();
            make(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (resident.add(key)) {
                justLoaded.add(key);
            }
            unloaded.remove(key);
        }
        // The chunks that became full since the last tick are announced on the server thread, as Forge's ChunkEvent.Load.
        for (java.util.Iterator<Long> it = justLoaded.iterator(); it.hasNext(); ) {
            long key = it.next();
            it.remove();
            LevelChunk chunk = m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk != null) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(chunk, level));
            }
        }
    }

    /** A resident chunk that is let go is announced by Forge's ChunkEvent.Unload. */
    private void postUnload(long key) {
        LevelChunk chunk = chunks.get(key);
        if (chunk != null) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Unload(chunk, level));
        }
    }

    /** Host use: the chunks kept for the game tests' spaces are let go (unless something else holds them). */
    public void releaseKeptChunks() {
        for (long key : new java.util.ArrayList<>(kept)) {
            kept.remove(key);
            releaseChunks(new ChunkPos(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key)), 0);
        }
    }

    /** Host use: the chunk is loaded and kept, as the game forces the chunks of a game test's structure. */
    public void keepChunk(int chunkX, int chunkZ) {
        kept.add(ChunkPos.m_45589_(chunkX, chunkZ));
        loadChunk(chunkX, chunkZ);
    }

    /** getChunk(x, z, status, load): with load the chunk is loaded (made resident) first; without, only a resident one. */
    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) {
        if (load) {
            loadChunk(chunkX, chunkZ);
        }
        return m_7131_(chunkX, chunkZ);
    }

    /** Host use: loads the chunk (it becomes resident), as the game's synchronous load does. */
    public void loadChunk(int chunkX, int chunkZ) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        if (resident.add(key)) {
            make(chunkX, chunkZ);
            justLoaded.add(key);
            pending.remove(key);
            unloaded.remove(key);
        }
    }

    /** blockChanged: clients are to be told (the stand-in has none) */
    public void m_8450_(net.minecraft.core.BlockPos pos) {
    }

    /** broadcast: sends the packet to the players tracking the entity (the stand-in has no clients) */
    public void m_8394_(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
    }

    /** runDistanceManagerUpdates: applies pending ticket changes; the stand-in applies each at once, so none is ever pending (false). */
    public boolean m_8466_() {
        return false;
    }

    /** The resident chunks (block reads may load chunks from other threads, so the sets are concurrent). */
    private final java.util.Set<Long> resident = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The chunks that became resident and whose ChunkEvent.Load is still to be posted (on the next tick). */
    private final java.util.Set<Long> justLoaded = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The chunks a test unloaded: a player's view does not bring them back, only a load does. */
    private final java.util.Set<Long> unloaded = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The chunks tickets asked for that finish loading on the next server tick. */
    private final java.util.Set<Long> pending = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The chunks held by the game tests' spaces. */
    private final java.util.Set<Long> kept = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Host and test use: the chunk is no longer resident until something loads it again (a region ticket, a getChunk, a block read). */
    public void unload(ChunkPos pos) {
        unloaded.add(pos.m_45588_());
        if (resident.remove(pos.m_45588_())) postUnload(pos.m_45588_());
        pending.remove(pos.m_45588_());
    }

    /** Host and test use: the chunk is resident again. */
    public void load(ChunkPos pos) {
        loadChunk(pos.f_45578_, pos.f_45579_);
    }
}
