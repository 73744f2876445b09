/*
 * Exercises the alchemy furnace screen end to end through host commands. withFurnace places every
 * required structure block at its offset from a core position, then the core, and hands the host
 * and the core's block entity to a test body. Its finally closes the screen, clears each placed
 * position and returns the player, so each test leaves no furnace behind. Each test uses its own
 * distant x coordinate, so the two furnaces never overlap. One test selects a recipe, fills the
 * furnace, brews and counts pills; the other hovers the start button and reads tooltip and
 * catalyst text from a screen dump.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * A furnace built and clicked opens its screen; auto-fill moves the recipe's inputs in, start brews them into pills.
 * Pointed at, start shows the matched recipe's chances, and a demon core in the catalyst slot shows its share.
 */
class AlchemyScreenClientJobTest {
    /** A furnace built around core; after the body the screen closes, its blocks go and the player goes back. */
    private static void withFurnace(BlockPos core, BiConsumer<Launcher, AlchemyCoreBlockEntity> body) {
        Launcher host = TestHost.get();
        // The core is listed first, and each block is recorded before its setblock runs, so
        // cleanup also covers blocks placed before a failure.
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        // Read before anything moves, so finally can put the player back where the test found
        // them.
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks()) {
                BlockPos pos = core.m_121955_(block.offset());
                placed.add(pos);
                // Each block is set by command from its registry key, so the structure is built
                // exactly as requiredBlocks lists it.
                host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " "
                        + ForgeRegistries.BLOCKS.getKey(block.block()));
            }
            // The core is placed last, so the whole structure is already standing when it appears.
            host.run("/setblock " + core.m_123341_() + " " + core.m_123342_() + " " + core.m_123343_()
                    + " teldavo_cultivation:alchemy_core");
            // If the core failed to place, this cast fails, or the body receives null.
            body.accept(host, (AlchemyCoreBlockEntity) host.level.m_7702_(core));
        } finally {
            // The screen is closed before its blocks are removed.
            host.run("close");
            // Every recorded position, the core included, is reset, so a later run at the same
            // coordinates starts on empty ground.
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_6021_(x, y, z);
        }
    }

    @Test
    void autoFillAndStartOnTheScreenBrewPills() {
        // This test's furnace sits 1000 blocks from the other test's furnace at 237000, so each
        // builds on fresh ground.
        withFurnace(new BlockPos(236_000, 64, 0), (host, furnace) -> {
            // Qi is put into the core before the batch, so start is not refused for want of it.
            furnace.setCurrentQi(1000L);
            // A master alchemist, so that three pills hardly all fail.
            CultivationCapability.get(host.player).orElseThrow().addAlchemyXp(Integer.MAX_VALUE);
            // The player stands at the block centre three blocks from the core, close enough to
            // click it.
            host.player.m_6021_(236_000.5, 64, 3.5);
            // Three flowers make three pills, and the auto-fill check below expects exactly that
            // count.
            host.run("/give Dev teldavo_cultivation:spirit_gathering_flower 3");
            host.run("click 236000 64 0");
            assertInstanceOf(AlchemyScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());

            List<AlchemyRecipe> recipes = AlchemyRecipes.all(host.level);
            // The screen's selection is assumed to start at the first entry of AlchemyRecipes.all,
            // and each press steps one entry on; if qi_recovery is at index 2, two presses are
            // made. An absent recipe ends in an index error.
            for (int i = 0; !recipes.get(i).id().equals("qi_recovery"); i++) {
                host.run("press screen.teldavo_cultivation.alchemy.recipe");
            }
            host.run("press screen.teldavo_cultivation.alchemy.auto_fill");
            SimpleContainer io = furnace.getIoContainer();
            // Slot 0 is the input slot that auto-fill fills.
            assertEquals(3, io.m_8020_(0).m_41613_(), "auto-fill moves the flowers in: " + TestHost.output());
            host.run("press screen.teldavo_cultivation.alchemy.start");
            assertTrue(furnace.isCrafting(), "start begins the batch: " + TestHost.output());
            // Three pills take 300 ticks.
            host.run("tick 310");
            int pills = 0;
            // Slots 6 to 11 are summed, because pills may land in any of the six output slots.
            for (int slot = 6; slot < 12; slot++) pills += io.m_8020_(slot).m_41613_();
            // Only some pills are required, since individual pills can still fail; the batch must
            // also have ended.
            assertTrue(pills > 0 && !furnace.isCrafting(), "pills come out: " + TestHost.output());
        });
    }

    @Test
    void theScreenShowsTheOutcomeChancesAndTheCatalystsShare() {
        withFurnace(new BlockPos(237_000, 64, 0), (host, furnace) -> {
            try {
                SimpleContainer io = furnace.getIoContainer();
                // The inputs are put in directly here, with no auto-fill, so the recipe is matched
                // without pressing any control.
                io.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 3));
                host.player.m_6021_(237_000.5, 64, 3.5);
                host.run("click 237000 64 0");
                // The start button, at the screen's leftPos 125 and topPos 37 plus 116, 58.
                host.run("mouse 250 100");
                // The output so far is dropped, so the dump below is read on its own.
                TestHost.output();
                host.run("screen");
                String shown = TestHost.output();
                // Only the key and its opening bracket are matched, so the rolled chance values
                // themselves are not pinned.
                assertTrue(shown.contains("tooltip crafting275.success["), shown);
                assertTrue(shown.contains("tooltip crafting275.tier[pill_tier.teldavo_cultivation.low, "), shown);

                // A tier-10 core adds its whole 30% to a player with no alchemy technique.
                io.m_6836_(12, new ItemStack(ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get()));
                // One tick lets the screen take in the catalyst before the next dump.
                host.run("tick 1");
                TestHost.output();
                host.run("screen");
                shown = TestHost.output();
                assertTrue(shown.contains("text screen.teldavo_cultivation.alchemy.catalyst[30]"), shown);
            } finally {
                // The mouse leaves the button, so later tests do not start over a hovered control.
                host.run("mouse 0 0");
            }
        });
    }
}
