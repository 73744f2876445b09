/*
 * Checks that the alchemy and refining furnace menus stay valid only while every block of their
 * furnace's structure is in place. Each core is placed with every block its structure requires at
 * a far-off spot, and all those positions are gathered in one list. That list drives both the
 * removal of a single structure block and the cleanup in finally, which sets every listed position
 * back to air. The player is moved beside each core before its menu is checked and is put back
 * where he started at the end.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A furnace menu stays valid only while the furnace's structure stands. */
class AlchemyMenuTest {
    @Test
    void bothFurnaceMenusCloseWhenAStructureBlockGoes() {
        Launcher host = TestHost.get();
        // The two cores are 20 blocks apart on z, so the two structures do not overlap.
        BlockPos alchemy = new BlockPos(235_000, 64, 0), refining = new BlockPos(235_000, 64, 20);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        // The list starts with the two cores, so index 0 is the alchemy core, index 1 the refining
        // core and index 2 the first required alchemy block.
        List<BlockPos> placed = new java.util.ArrayList<>(List.of(alchemy, refining));
        try {
            host.level.m_7731_(alchemy, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            // The required blocks come from the placed core's block state and are given as offsets
            // from the core.
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks(host.level.m_8055_(alchemy))) {
                placed.add(alchemy.m_121955_(block.offset()));
                host.level.m_7731_(alchemy.m_121955_(block.offset()), block.block().m_49966_(), 3);
            }
            host.level.m_7731_(refining, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            for (RefiningFurnaceStructure.RequiredBlock block : RefiningFurnaceStructure.requiredBlocks(host.level.m_8055_(refining))) {
                placed.add(refining.m_121955_(block.offset()));
                host.level.m_7731_(refining.m_121955_(block.offset()), block.block().m_49966_(), 3);
            }
            // The player stands at the alchemy core, so only the structure decides whether the
            // menu stays valid.
            host.player.m_6034_(235_000.5, 64, 0.5);
            AlchemyMenu alchemyMenu = new AlchemyMenu(1, host.player.m_150109_(), alchemy);
            assertTrue(alchemyMenu.m_6875_(host.player));
            // Index 2 is the first required alchemy block, so removing it breaks only the alchemy
            // structure.
            host.level.m_7731_(placed.get(2), Blocks.f_50016_.m_49966_(), 3);
            assertFalse(alchemyMenu.m_6875_(host.player), "a missing structure block closes the alchemy menu");
            host.player.m_6034_(235_000.5, 64, 20.5);
            RefiningMenu refiningMenu = new RefiningMenu(2, host.player.m_150109_(), refining);
            assertTrue(refiningMenu.m_6875_(host.player));
            // The last entry in the list was added by the refining loop, so this breaks the
            // refining structure.
            host.level.m_7731_(placed.get(placed.size() - 1), Blocks.f_50016_.m_49966_(), 3);
            assertFalse(refiningMenu.m_6875_(host.player), "and the refining menu");
        } finally {
            // Every core and structure block that was placed is set back to air, even after a
            // failed assertion.
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_6034_(x, y, z);
        }
    }
}
