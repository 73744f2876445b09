package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

/** The shell audit queue lets go of a chunk that leaves the level (Forge's ChunkEvent.Unload) instead of waiting for it. */
class DomeShellAuditQueueTest {
    @Test
    void aChunkLetGoMidScanLeavesTheQueue() {
        Launcher host = TestHost.get();
        ServerLevel arena = host.server.m_129880_(ModDimensions.SECT_ARENA);
        ChunkPos far = new ChunkPos(400, 400);
        int before = DomeShellScheduler.statistics(arena).queuedChunks();
        arena.m_7726_().loadChunk(far.f_45578_, far.f_45579_);
        host.tick(1);
        arena.m_7726_().unload(far);
        host.tick(3);
        assertEquals(before, DomeShellScheduler.statistics(arena).queuedChunks(), "the unloaded chunk's scan is dropped");
    }
}
