// Stand-in for Minecraft's ChunkHolder: the loading futures of one chunk (a holder is made when its chunk is first
// loaded, so each future is already done with the chunk).
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    /** Why a chunk is not available. */
    public interface ChunkLoadingFailure {
        ChunkLoadingFailure UNLOADED = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }

    /** UNLOADED_CHUNK: the answer for a chunk that isn't loaded. */
    public static final Either<ChunkAccess, ChunkLoadingFailure> f_139995_ = Either.right(ChunkLoadingFailure.UNLOADED);

    private final LevelChunk chunk;
    private final ChunkMap map;

    public ChunkHolder(LevelChunk chunk, ChunkMap map) {
        this.chunk = chunk;
        this.map = map;
    }

    /** getTicketLevel: the lowest ticket level at this chunk (full-chunk level without tickets). */
    public int m_140093_() {
        return map.m_143145_().levelAt(chunk.m_7697_().m_45588_(), ChunkLevel.m_287154_(FullChunkStatus.FULL));
    }

    /** The full chunk, when loaded (always, here). */
    public LevelChunk m_212234_() {
        return chunk;
    }

    /** getTickingChunk: the chunk when it ticks blocks (always, here). */
    public LevelChunk m_140085_() {
        return chunk;
    }

    /** getEntityTickingChunkFuture: done with the chunk (every stand-in chunk ticks entities). */
    public CompletableFuture<Either<LevelChunk, ChunkLoadingFailure>> m_140073_() {
        return CompletableFuture.completedFuture(Either.left(chunk));
    }

    /** getFutureIfPresentUnchecked: the chunk at that status. */
    public CompletableFuture<Either<ChunkAccess, ChunkLoadingFailure>> m_140080_(ChunkStatus status) {
        return CompletableFuture.completedFuture(Either.left(chunk));
    }

    /** getLastAvailableStatus: every stand-in chunk is complete. */
    public ChunkStatus m_140088_() {
        return ChunkStatus.f_62326_;
    }

    /** getPos: the chunk's position */
    public net.minecraft.world.level.ChunkPos m_140092_() {
        return chunk.m_7697_();
    }
}
