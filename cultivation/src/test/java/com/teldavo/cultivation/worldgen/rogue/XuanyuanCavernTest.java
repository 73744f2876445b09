package com.teldavo.cultivation.worldgen.rogue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** A placed Xuanyuan cavern stands whole: its template covers the layout, so the plate, the four flags, the core and the cushion are all written, and the plate's dome names the four flags. */
class XuanyuanCavernTest {
    @Test
    void thePlacedCavernHasItsPlateFourFlagsCoreAndCushion() {
        Launcher host = TestHost.get();
        assertEquals(1, host.command("place structure teldavo_cultivation:xuanyuan_cavern 9840 64 6000"));
        // The cavern's origin sinks to a seeded depth (-48 to -30) under a seeded rotation about its centre column.
        List<BlockPos> plates = find(host, ModBlocks.HIGH_FORMATION_CORE_PLATE.get());
        assertEquals(1, plates.size());
        assertEquals(4, find(host, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get()).size());
        assertEquals(1, find(host, ModBlocks.HIGH_SPIRIT_VEIN_CORE.get()).size());
        assertEquals(1, find(host, ModBlocks.CUSHION.get()).size());
        FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(plates.get(0));
        assertEquals(4, plate.getPersistentData().m_128469_("rogue_cave_dome").m_128437_("flags", 10).size());
    }

    private static List<BlockPos> find(Launcher host, Block block) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(9800, -50, 5960), new BlockPos(9880, -20, 6040))) {
            if (host.level.m_8055_(pos).m_60713_(block)) found.add(pos.m_7949_());
        }
        return found;
    }
}
