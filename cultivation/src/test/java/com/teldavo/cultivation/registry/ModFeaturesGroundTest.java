/*
 * Builds ground by hand in the overworld and checks that three of the mod's worldgen pieces read
 * it. The taotie canyon starts only where the built ground stands high enough. The hillside rogue
 * cave is placed with its front on the low side. The sky sect outskirts feature lands only on a
 * bridge apron more than eight chunks from the sect's start. Structure starts are generated
 * directly through start, and placements go through the place command, whose result and output are
 * checked. After each test the mod's cached heights and sky sect state are reset, and each test
 * clears the blocks it set.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.worldgen.WorldgenHeights;
import com.teldavo.cultivation.worldgen.beast.TaotieCanyonPiece;
import com.teldavo.cultivation.worldgen.floating.FloatingSectRuntime;
import com.teldavo.cultivation.worldgen.floating.SkyIslandPiece;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The structures and features that read the generator's ground, placed on ground an operator built (the generator reports it). */
class ModFeaturesGroundTest {
    private final Launcher host = TestHost.get();
    private final ServerLevel level = host.level;

    @AfterEach
    void setBack() {
        // The built ground's heights and the sky sect's start and queued site are cached by the mod.
        WorldgenHeights.clear();
        FloatingSectRuntime.stopped(null);
    }

    /**
     * Stone from y 64 up to top inclusive in one column. Flag 2 sends the change to clients
     * without neighbour updates.
     */
    private void column(int x, int z, int top) {
        for (int y = 64; y <= top; y++) {
            level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 2);
        }
    }

    private void clear(int x0, int z0, int x1, int z1, int y0, int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    // Flags 2 | 16 also skip neighbour shape updates, so removing built ground
                    // disturbs nothing around it.
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
                }
            }
        }
    }

    /**
     * Generates the structure's start at the chunk as world generation would. It uses the level's
     * generator, biome source, random state, template manager and seed, with no prior references
     * and a biome test that accepts every biome.
     */
    private StructureStart start(String id, ChunkPos chunk) {
        Structure structure = (Structure) level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation("teldavo_cultivation", id));
        ChunkGenerator generator = level.m_7726_().m_8481_();
        return structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), level.m_7726_().m_214994_(),
                level.m_215082_(), level.m_7328_(), chunk, 0, level, biome -> true);
    }

    @Test
    void theTaotieCanyonStartsOnBuiltGroundAbove64AndNotOnTheFlat() {
        // Chunk (312, 312)'s middle column is (5000, 5000); its ground built up to y 70 stands at 71.
        try {
            column(5000, 5000, 70);
            // Chunk (314, 312) has its middle column at (5032, 5000), where nothing was built.
            assertFalse(start("taotie_canyon", new ChunkPos(314, 312)).m_73603_(), "the flat ground at 64 is below 65");
            StructureStart start = start("taotie_canyon", new ChunkPos(312, 312));
            assertTrue(start.m_73603_());
            // Ground at 71 is clamped up to the anchor's 80.
            assertEquals(TaotieCanyonPiece.bounds(new BlockPos(5000, 80, 5000)), start.m_73602_().get(0).m_73547_());
        } finally {
            clear(5000, 5000, 5000, 5000, 64, 70);
        }
    }

    @Test
    void theHillsideRogueCaveIsPlacedOnABuiltHillsideFacingTheLowSide() {
        // Chunk (375, 375)'s middle column (6008, 6008): centre and west up to 73 (74), north and south up to 69 (70),
        // east the flat 64: the front is east at 64, the template's bottom at 61.
        try {
            // x 5994 is 14 blocks west of the centre, and z 5994 and z 6022 are 14 blocks north
            // and south of it.
            column(6008, 6008, 73);
            column(5994, 6008, 73);
            column(6008, 5994, 69);
            column(6008, 6022, 69);
            TestHost.output();
            // (6000, 6000) lies in chunk (375, 375), since 6000 >> 4 = 375.
            assertEquals(1, host.command("place structure teldavo_cultivation:hillside_rogue_cave 6000 64 6000"));
            assertTrue(TestHost.output().contains("commands.place.structure.success"));
            // The first piece's bounding box has its minimum y at 61.
            assertEquals(61, start("hillside_rogue_cave", new ChunkPos(375, 375)).m_73602_().get(0).m_73547_().m_162396_());
            // 6100 >> 4 = 381, a chunk that holds only the flat ground.
            assertEquals(0, host.command("place structure teldavo_cultivation:hillside_rogue_cave 6100 64 6000"));
            assertTrue(TestHost.output().contains("commands.place.structure.failed"), "the flat ground is no hillside");
        } finally {
            // x 5994 to 6008 and z 5994 to 6022 cover every column built, and y 64 to 73 covers
            // their full height.
            clear(5994, 5994, 6008, 6022, 64, 73);
        }
    }

    @Test
    void theSkySectOutskirtsLandABridgeApronMoreThanEightChunksFromTheSectsStart() {
        ResourceLocation id = new ResourceLocation("teldavo_cultivation", "floating_sect");
        StructureSet set = (StructureSet) level.m_9598_().m_175515_(Registries.f_256998_).m_7745_(id);
        RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.f_210004_();
        // The planned starts of the cells around the origin for the world seed; the first bridge apron 9 to 28 chunks
        // from its start.
        BlockPos apron = null;
        ChunkPos from = null;
        // Cells 0 to 24 give chunk coordinates 64 apart, from -128 to 128 on each axis, with cell
        // 12 at (0, 0). The loop ends at the first cell that yields an apron, so from keeps that
        // cell's start.
        for (int cell = 0; cell < 25 && apron == null; cell++) {
            from = placement.m_227008_(level.m_7328_(), (cell % 5 - 2) * 64, (cell / 5 - 2) * 64);
            for (StructurePiece piece : start("floating_sect", from).m_73602_()) {
                if (piece instanceof SkyIslandPiece island) {
                    // Links is a list of compound tags (type 10), each holding a long array Aprons
                    // of packed block positions.
                    for (Tag link : island.site().m_128437_("Links", 10)) {
                        for (long packed : ((CompoundTag) link).m_128467_("Aprons")) {
                            BlockPos at = BlockPos.m_122022_(packed);
                            // Distance in chunks is the larger axis gap. An apron at x 200, z -50
                            // against a start at chunk (0, 0) gives max(12, 4) = 12, which
                            // qualifies.
                            int chunks = Math.max(Math.abs((at.m_123341_() >> 4) - from.f_45578_), Math.abs((at.m_123343_() >> 4) - from.f_45579_));
                            // Every apron of the piece is scanned, so the last one in range is the
                            // one kept.
                            if (chunks > 8 && chunks <= 28) {
                                apron = at;
                            }
                        }
                    }
                    // Only the first sky island piece of each start is read.
                    break;
                }
            }
        }
        assertNotNull(apron);
        ChunkPos chunk = new ChunkPos(apron);
        try {
            TestHost.output();
            // At the middle of the start's chunk the feature fails and returns 0; at the apron it
            // succeeds and returns 1.
            assertEquals(0, host.command("place feature teldavo_cultivation:sky_sect_outskirts " + from.m_151390_() + " 64 " + from.m_151393_()));
            assertEquals(1, host.command("place feature teldavo_cultivation:sky_sect_outskirts " + apron.m_123341_() + " 64 " + apron.m_123343_()));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            // The apron's landing (its y is in half blocks) stands far above the ground at 64.
            assertTrue(level.m_6924_(Heightmap.Types.WORLD_SURFACE, apron.m_123341_(), apron.m_123343_()) > 150);
        } finally {
            // Clears the apron's whole chunk from y 150 to 300, where the landing was built.
            clear(chunk.m_45604_(), chunk.m_45605_(), chunk.m_45608_(), chunk.m_45609_(), 150, 300);
        }
    }
}
