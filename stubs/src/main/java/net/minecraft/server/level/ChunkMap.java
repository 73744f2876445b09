// Stand-in for Minecraft's ChunkMap: the server's chunk holders of one level.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerChunkCache cache;
    /** level (private, as mods reach it by reflection) */
    private final ServerLevel f_140133_;
    private final Map<Long, ChunkHolder> holders = new HashMap<>();

    public ChunkMap(ServerChunkCache cache, ServerLevel level) {
        this.cache = cache;
        this.f_140133_ = level;
    }

    private final DistanceManager distanceManager = new DistanceManager();
    private int promoted;

    /** Starts holding a chunk the cache just made. */
    LevelChunk track(LevelChunk chunk) {
        holders.computeIfAbsent(chunk.m_7697_().m_45588_(), k -> new ChunkHolder(chunk, this));
        promoted++;
        return chunk;
    }

    /** getVisibleChunkIfPresent: the holder of a chunk (private, as mods reach it by reflection). */
    private ChunkHolder m_140327_(long chunkKey) {
        ChunkPos pos = new ChunkPos(chunkKey);
        LevelChunk chunk = cache.m_7131_(pos.f_45578_, pos.f_45579_);
        return chunk == null ? null : holders.get(chunkKey);
    }

    /** getChunks: every chunk holder (private, as mods reach it by reflection). */
    private Iterable<ChunkHolder> m_140416_() {
        return holders.values();
    }

    /** size: the number of chunk holders. */
    public int m_140394_() {
        return holders.size();
    }

    /** The number of chunks made full so far. */
    public int m_140368_() {
        return promoted;
    }

    /** getDistanceManager */
    public DistanceManager m_143145_() {
        return distanceManager;
    }

    /** Chunks a player keeps loaded and watched around itself, each way. */
    private static final int VIEW_DISTANCE = 10;

    /**
     * getPlayers(chunk, onlyOnEdge): the level's players watching the chunk (within the view
     * distance of it; with onlyOnEdge, exactly at that distance).
     */
    public java.util.List<ServerPlayer> m_183262_(ChunkPos pos, boolean onlyOnEdge) {
        java.util.List<ServerPlayer> watching = new java.util.ArrayList<>();
        for (ServerPlayer player : f_140133_.m_6907_()) {
            ChunkPos at = player.m_146902_();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (onlyOnEdge ? distance == VIEW_DISTANCE : distance <= VIEW_DISTANCE) {
                watching.add(player);
            }
        }
        return watching;
    }

    /** chunkScanner: reads saved chunk data (the stand-in keeps chunks in memory only, so no saved data is found) */
    public net.minecraft.world.level.chunk.storage.ChunkScanAccess m_196922_() {
        return (chunk, visitor) -> java.util.concurrent.CompletableFuture.completedFuture(null);
    }
}
