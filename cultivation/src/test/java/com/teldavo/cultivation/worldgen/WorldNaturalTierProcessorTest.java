/*
 * Feeds single block infos through the tier processor in the overworld. A supreme vein core comes
 * out as a high one, its tag keeps the original tier, position and a placeholder flag. Supreme ore
 * comes out as high ore, and other blocks come back as the same object. install must add the
 * processor once to overworld settings, and after a nether install the same settings hold none.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import org.junit.jupiter.api.Test;

class WorldNaturalTierProcessorTest {
    /**
     * Passes the info as both the raw and the processed block, with the origin for both positions
     * and default placement settings.
     */
    private static StructureTemplate.StructureBlockInfo process(Launcher host, StructureTemplate.StructureBlockInfo info) {
        return WorldNaturalTierProcessor.INSTANCE.m_7382_(host.level, BlockPos.f_121853_, BlockPos.f_121853_, info, info, new StructurePlaceSettings());
    }

    @Test
    void overworldStructuresPlaceHighTierBlocksInPlaceOfHigherOnesAndRememberTheOriginalSite() {
        Launcher host = TestHost.get();
        BlockPos at = new BlockPos(17940, 60, 20);
        StructureTemplate.StructureBlockInfo core = process(host,
                new StructureTemplate.StructureBlockInfo(at, ModBlocks.SUPREME_SPIRIT_VEIN_CORE.get().m_49966_(), null));
        assertTrue(core.f_74676_().m_60713_(ModBlocks.HIGH_SPIRIT_VEIN_CORE.get()));
        // The record sits under ForgeData: NaturalQiSite277 holds the tier name and the position
        // in the long form produced by at.m_121878_().
        CompoundTag data = core.f_74677_().m_128469_("ForgeData");
        assertEquals("SUPREME", data.m_128469_("NaturalQiSite277").m_128461_("Tier"), "the site keeps its supreme qi");
        assertEquals(at.m_121878_(), data.m_128469_("NaturalQiSite277").m_128454_("Pos"));
        assertTrue(data.m_128471_(WorldNaturalTierProcessor.PLACEHOLDER));

        StructureTemplate.StructureBlockInfo ore = process(host,
                new StructureTemplate.StructureBlockInfo(at, ModBlocks.SUPREME_SPIRIT_STONE_ORE.get().m_49966_(), null));
        assertTrue(ore.f_74676_().m_60713_(ModBlocks.HIGH_SPIRIT_STONE_ORE.get()));
        StructureTemplate.StructureBlockInfo stone = new StructureTemplate.StructureBlockInfo(at, Blocks.f_50069_.m_49966_(), null);
        assertSame(stone, process(host, stone), "other blocks pass through");

        StructurePlaceSettings settings = new StructurePlaceSettings();
        WorldNaturalTierProcessor.install(host.level, settings);
        // The repeated install must not add a second copy.
        WorldNaturalTierProcessor.install(host.level, settings);
        assertEquals(1, settings.m_74411_().size(), "installed once in the overworld");
        // The settings held one processor before this call and hold none after it, so a nether
        // install also takes the processor out.
        WorldNaturalTierProcessor.install(host.server.m_129880_(Level.f_46429_), settings);
        assertEquals(0, settings.m_74411_().size(), "the nether keeps its tiers");
    }
}
