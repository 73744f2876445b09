// Stand-in for Minecraft's ServerChunkCache: the level's chunks (every chunk counts as loaded, made on first
// look) and the region tickets that were added.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    /** A region ticket that holds chunks around a centre. */
    public record RegionTicket(TicketType<?> type, ChunkPos pos, int distance, Object key) {
    }

    private final ServerLevel level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<RegionTicket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** getChunkNow: the loaded chunk at the chunk coordinates. */
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), k -> new LevelChunk(level, new ChunkPos(chunkX, chunkZ)));
    }

    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.add(new RegionTicket(type, pos, distance, key));
    }

    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.key(), key));
    }

    /** Host and test use: the region tickets held now. */
    public List<RegionTicket> regionTickets() {
        return tickets;
    }
}
