// Stand-in for Minecraft's ServerChunkCache: the level's chunks (every chunk counts as loaded, made on first
// look, except one a test unloads until a region ticket reaches it) and the region tickets that were added (also
// kept by the chunk map's DistanceManager).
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
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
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

    /** getGeneratorState: the structure placement state (made on first use from the random state). */
    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState m_255415_() {
        if (generatorState == null) {
            generatorState = new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(randomState, 0L);
        }
        return generatorState;
    }

    /** Host use: sets the chunk generator and its random state. */
    public void setGenerator(net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.world.level.levelgen.RandomState state) {
        this.generator = generator;
        this.randomState = state;
    }

    /** getChunkNow: the loaded chunk at the chunk coordinates. */
    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        if (unloaded.contains(ChunkPos.m_45589_(chunkX, chunkZ))) {
            return null;
        }
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> f_8325_.track(new LevelChunk(level, new ChunkPos(chunkX, chunkZ))));
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(new RegionTicket(type, pos, distance, key));
        // A ticket loads the chunks it reaches.
        unloaded.removeIf(k -> Math.abs(ChunkPos.m_45592_(k) - pos.f_45578_) <= distance
                && Math.abs(ChunkPos.m_45602_(k) - pos.f_45579_) <= distance);
        f_8325_.m_143145_().addTicket(pos.m_45588_(), type, ChunkLevel.m_287154_(FullChunkStatus.FULL) - distance, key, false);
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.key(), key));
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

    /** hasChunk: every chunk of the stand-in world is there */
    public boolean m_5563_(int chunkX, int chunkZ) {
        return true;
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

    /** The chunks taken out of residency (none unless a test unloads one): getChunkNow answers null for them. */
    private final java.util.Set<Long> unloaded = new java.util.HashSet<>();

    /** Host and test use: the chunk is no longer resident until a region ticket reaches it or it is loaded again. */
    public void unload(ChunkPos pos) {
        unloaded.add(pos.m_45588_());
    }

    /** Host and test use: the chunk is resident again. */
    public void load(ChunkPos pos) {
        unloaded.remove(pos.m_45588_());
    }
}
