/*
 * Generates the ground of one Lingjie chunk, sets the chunk's whole column box to the volcanic
 * badlands biome with fillbiome, and runs the host's decoration step through a one-chunk
 * WorldGenRegion. Counting the volcanic blocks between y 40 and 129 must give more than 256, which
 * is more than one per column of the 16 by 16 chunk. Finally the box is cleared and its biome
 * reset to plains.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;
import host.HostDecor;
import host.Launcher;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import org.junit.jupiter.api.Test;

/** The features the biome modifiers add, placed as the host decorates a chunk it makes. */
class BiomeFeatureDecorationTest {
    @Test
    void aVolcanicBadlandsChunkOfLingjieIsDecoratedWithItsVolcano() {
        Launcher host = TestHost.get();
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        // Lingjie's climate (seed 0) is volcanic over this whole chunk (x -16..-1, z -192..-177).
        ChunkPos chunk = new ChunkPos(-1, -12);
        // Both fillbiome commands share this box, which spans y -64 to 319, so the biome is set
        // and reset over exactly the same cells.
        String box = " -16 -64 -192 -1 319 -177 ";
        try {
            lingjie.m_7726_().m_8481_().buildGround(lingjie, chunk);
            host.command("execute in teldavo_cultivation:lingjie run fillbiome" + box + "teldavo_cultivation:lingjie_volcanic_badlands");
            HostDecor.decorate(lingjie, chunk, new WorldGenRegion(lingjie, List.of(lingjie.m_6325_(-1, -12)), ChunkStatus.f_62326_, 0));
            Set<Block> volcanic = Set.of(Blocks.BASALT, Blocks.BLACKSTONE, Blocks.MAGMA_BLOCK, Blocks.OBSIDIAN, LingjieContent.block("ash_rock"));
            int rock = 0;
            for (int x = -16; x < 0; x++) {
                for (int z = -192; z < -176; z++) {
                    for (int y = 40; y < 130; y++) {
                        rock += volcanic.contains(lingjie.m_8055_(new BlockPos(x, y, z)).m_60734_()) ? 1 : 0;
                    }
                }
            }
            assertTrue(rock > 256, "the volcano's rock fills the chunk's columns: " + rock);
        } finally {
            for (int x = -16; x < 0; x++) {
                for (int z = -192; z < -176; z++) {
                    for (int y = -64; y < 200; y++) {
                        // Clearing y -64 to 199 across the chunk removes the generated ground and
                        // decoration, so later tests in the shared Lingjie level find those cells
                        // emptied.
                        lingjie.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
                    }
                }
            }
            host.command("execute in teldavo_cultivation:lingjie run fillbiome" + box + "minecraft:plains");
        }
    }
}
