/*
 * Builds one missing-block record from a position, a block and the facing EAST, then reads the
 * facing back from the record's display state. The shared test host is fetched first, before any
 * block is touched.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** A missing refining-furnace block is previewed turned to the furnace's facing. */
class RefiningFurnaceStructureTest {
    @Test
    void missingStairPreviewTurnsWithTheFacing() {
        TestHost.get();
        RefiningFurnaceStructure.MissingBlock missing =
                new RefiningFurnaceStructure.MissingBlock(new BlockPos(270_000, 64, 0), Blocks.f_152566_, Direction.EAST);
        // EAST goes in and must come back out. A preview that ignored the facing would pass only
        // if the block's default happened to be EAST.
        assertEquals(Direction.EAST, missing.displayState().m_61143_(BlockStateProperties.f_61374_));
    }
}
