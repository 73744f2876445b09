/*
 * Builds a saved forced-chunk image by hand with two mod entries, this mod's and "othermod". Each
 * entry forces the same chunk for one entity UUID and one block position. The image is loaded into
 * ForcedChunksSavedData, and ForgeChunkManager.reinstatePersistentChunks is run on the host level.
 * Afterwards the saved data must hold neither of this mod's ticket owners, but it must still hold
 * the other mod's entity owner.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;
import net.minecraftforge.common.world.ForgeChunkManager;
import org.junit.jupiter.api.Test;

/** As a level loads, the mod's persisted chunk tickets (entity and block owners) are dropped; another mod's are kept. */
class PersistentChunkTicketBootPolicyTest {
    /**
     * Lays out one mod's entry for the image: a "Mod" name and a "ModForced" list. That list holds
     * a single compound with the chunk key under "Chunk" and one-element "TickingEntities" and
     * "TickingBlocks" lists.
     */
    private static CompoundTag entry(String mod, ChunkPos chunk, UUID entity, BlockPos block) {
        CompoundTag forced = new CompoundTag();
        forced.m_128356_("Chunk", chunk.m_45588_());
        ListTag entities = new ListTag();
        entities.add(NbtUtils.m_129226_(entity));
        forced.m_128365_("TickingEntities", entities);
        ListTag blocks = new ListTag();
        blocks.add(NbtUtils.m_129224_(block));
        forced.m_128365_("TickingBlocks", blocks);
        ListTag modForced = new ListTag();
        modForced.add(forced);
        CompoundTag mod_ = new CompoundTag();
        mod_.m_128359_("Mod", mod);
        mod_.m_128365_("ModForced", modForced);
        return mod_;
    }

    @Test
    void theModsPersistedTicketsAreDroppedOnLoadAndOthersKept() {
        Launcher host = TestHost.get();
        // The block at x 36401, z 161 falls in this same chunk, since 36401 >> 4 = 2275 = 36400 >>
        // 4 and 161 >> 4 = 10.
        ChunkPos chunk = new ChunkPos(36400 >> 4, 10);
        UUID ours = UUID.randomUUID(), theirs = UUID.randomUUID();
        BlockPos block = new BlockPos(36401, 64, 161);
        ListTag forced = new ListTag();
        forced.add(entry("teldavo_cultivation", chunk, ours, block));
        forced.add(entry("othermod", chunk, theirs, block));
        CompoundTag image = new CompoundTag();
        image.m_128365_("ForgeForced", forced);
        ForcedChunksSavedData saved = ForcedChunksSavedData.m_151483_(image);
        try {
            ForgeChunkManager.reinstatePersistentChunks(host.level, saved);
            assertFalse(saved.getEntityForcedChunks().getTickingChunks().containsKey(new ForgeChunkManager.TicketOwner<>("teldavo_cultivation", ours)));
            assertFalse(saved.getBlockForcedChunks().getTickingChunks().containsKey(new ForgeChunkManager.TicketOwner<>("teldavo_cultivation", block)));
            assertTrue(saved.getEntityForcedChunks().getTickingChunks().containsKey(new ForgeChunkManager.TicketOwner<>("othermod", theirs)));
        } finally {
            // The other mod's owners are released here so the shared level keeps no forced chunk
            // from this fixture.
            ForgeChunkManager.forceChunk(host.level, "othermod", theirs, chunk.f_45578_, chunk.f_45579_, false, true);
            ForgeChunkManager.forceChunk(host.level, "othermod", block, chunk.f_45578_, chunk.f_45579_, false, true);
        }
    }
}
