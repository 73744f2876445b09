// Stand-in for Minecraft's LevelLightEngine: a level's block and sky light (the stand-in keeps no light data).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {

    /** updateSectionStatus: a section became empty or filled (the stand-in keeps no light data) */
    public void m_6191_(net.minecraft.core.SectionPos section, boolean empty) {
    }

    /** checkBlock: light at the block is to be worked out again (no light data to update) */
    public void m_7174_(net.minecraft.core.BlockPos pos) {
    }

    /** lightChunk: the chunk relit; the future completes at once (no light data to work out) */
    public java.util.concurrent.CompletableFuture<net.minecraft.world.level.chunk.ChunkAccess> m_9353_(
            net.minecraft.world.level.chunk.ChunkAccess chunk, boolean lightAlreadyKnown) {
        return java.util.concurrent.CompletableFuture.completedFuture(chunk);
    }

    /** setLightEnabled / retain: whether the chunk's light is kept (no light data to keep) */
    public void m_9335_(net.minecraft.world.level.ChunkPos chunk, boolean enabled) {
    }

    /** getMinLightSection: the lowest section light is kept for (one below the stand-in world's lowest, -64 / 16 - 1) */
    public int m_164447_() {
        return -5;
    }

    /** getMaxLightSection: one above the highest section light is kept for (one above the stand-in world's top, 320 / 16 + 1) */
    public int m_164448_() {
        return 21;
    }

    /** queueSectionData: a section's light of the kind (null: cleared); no light data to store */
    public void m_284126_(net.minecraft.world.level.LightLayer layer, net.minecraft.core.SectionPos section,
            net.minecraft.world.level.chunk.DataLayer data) {
    }
}
