/*
 * Places wheat at its starting age on two soils four blocks apart: a low spirit field and plain
 * farmland. One bone meal stack is applied to each through the vanilla bone meal entry point. On
 * the spirit field the call must report failure, keep the single item and leave the age at 0. The
 * same stack, used next on farmland, must report success, be used up and raise the age. The
 * finally block clears both crop positions and the soil under them.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** Bone meal on a crop over a spirit field is refused and kept; over plain farmland it grows the crop. */
class SpiritFieldBonemealHandlerTest {
    @Test
    void wheatOnASpiritFieldRefusesBoneMealButGrowsOnFarmland() {
        Launcher host = TestHost.get();
        BlockPos spirit = new BlockPos(96_010, 70, 10);
        BlockPos farm = new BlockPos(96_014, 70, 10);
        CropBlock wheat = (CropBlock) Blocks.f_50092_;
        try {
            // The soil goes one block under the crop position, so the crop's own block sees it as
            // the block below.
            host.level.m_7731_(spirit.m_7495_(), ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
            host.level.m_7731_(spirit, wheat.m_49966_(), 3);
            // A single item, so the later empty check proves exactly one was spent, and the
            // unchanged count proves none was spent on refusal.
            ItemStack meal = new ItemStack(Items.f_42499_);
            assertFalse(BoneMealItem.applyBonemeal(meal, host.level, spirit, host.player));
            assertEquals(1, meal.m_41613_());
            assertEquals(0, wheat.m_52305_(host.level.m_8055_(spirit)));

            // Farmland is the control case: same crop, same stack, only the soil differs.
            host.level.m_7731_(farm.m_7495_(), Blocks.f_50093_.m_49966_(), 3);
            host.level.m_7731_(farm, wheat.m_49966_(), 3);
            // The stack refused above is reused here, so success on farmland also proves the
            // refusal really left the item in place.
            assertTrue(BoneMealItem.applyBonemeal(meal, host.level, farm, host.player));
            assertTrue(meal.m_41619_());
            assertTrue(wheat.m_52305_(host.level.m_8055_(farm)) > 0);
        } finally {
            for (BlockPos pos : new BlockPos[] {spirit, spirit.m_7495_(), farm, farm.m_7495_()}) {
                host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
