/*
 * Builds a refining furnace from RefiningFurnaceStructure.requiredBlocks around a core, gives the
 * furnace qi and the player two items, opens RefiningScreen and drives it by mouse at fixed screen
 * points. The search, recipe pick, start and checkbox clicks follow one another, and each check
 * reads the furnace block entity or the open RefiningMenu.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.inventory.RefiningMenu;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** On the refining screen a recipe searched for and clicked fills the inputs, the drawn start starts it, and the checkbox turns auto-retry on. */
class RefiningScreenMouseClientJobTest {
    @Test
    void theDrawnStartAndAutoRetryCheckboxAreClicked() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(236_100, 66, 0);
        // Holds the core and every structure position for the finally to clear.
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (RefiningFurnaceStructure.RequiredBlock block : RefiningFurnaceStructure.requiredBlocks()) {
                BlockPos pos = core.m_121955_(block.offset());
                placed.add(pos);
                host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + ForgeRegistries.BLOCKS.getKey(block.block()));
            }
            host.run("/setblock 236100 66 0 teldavo_cultivation:refining_core");
            RefiningCoreBlockEntity furnace = (RefiningCoreBlockEntity) host.level.m_7702_(core);
            furnace.setCurrentQi(1000L);
            host.run("/give Dev teldavo_cultivation:low_spirit_stone 1");
            host.run("/give Dev teldavo_cultivation:all_creatures_true_blood 1");
            host.player.m_6021_(236_100.5, 64, 3.5);
            host.run("click 236100 66 0");
            // 441 × 0.966 ≈ 426 and 248 × 0.966 ≈ 240, so the scaled canvas covers nearly all of
            // the 427x240 screen the points below refer to.
            assertInstanceOf(RefiningScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // The screen is drawn at 0.966 of its 441x248 canvas: the search box, the first recipe row, the start button
            // and the checkbox at these points of the 427x240 screen.
            host.run("mouse 141 31 click");
            host.run("type bloodthirst");
            host.run("mouse 106 50 click");
            // One tick after the recipe click, before the start click below.
            host.run("tick 1");
            host.run("mouse 305 54 click");
            // Read on the furnace's block entity, so the start has to have reached the server
            // side.
            assertTrue(furnace.isCrafting(), "the start began the run: " + TestHost.output());
            host.run("mouse 178 137 click");
            // The checkbox state is read from the player's f_36096_ menu, cast to RefiningMenu.
            assertTrue(((RefiningMenu) host.player.f_36096_).isAutoRetryEnabled(), TestHost.output());
        } finally {
            // Parks the pointer at 0 0 before closing, as the other mouse-driven screen tests do.
            host.run("mouse 0 0");
            host.run("close");
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_6021_(x, y, z);
        }
    }
}
