/*
 * Builds an alchemy furnace from AlchemyFurnaceStructure.requiredBlocks around a core, opens
 * AlchemyScreen with five diamonds in hand and clicks slots with the mouse command at points from
 * pointAt. The steps depend on their order: a left click lifts the held stack, a right click on
 * input slot 0 drops one, a left click on the hand slot returns four, and a shift click moves the
 * whole stack in.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * The pointer clicks a menu screen's slots: a stack taken from the hand, one of it put in the furnace, the rest put back,
 * then moved in whole by a click with shift held.
 */
class MenuSlotMouseClientJobTest {
    @Test
    void mouseClicksOverSlotsMoveTheStack() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(238_000, 64, 0);
        // Starts with the core and gains every structure position, so the finally clears all of
        // them.
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks()) {
                BlockPos pos = core.m_121955_(block.offset());
                placed.add(pos);
                host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " "
                        + ForgeRegistries.BLOCKS.getKey(block.block()));
            }
            host.run("/setblock 238000 64 0 teldavo_cultivation:alchemy_core");
            host.player.m_6021_(238_000.5, 64, 3.5);
            host.run("hold minecraft:diamond 5");
            host.run("click 238000 64 0");
            AlchemyScreen screen = assertInstanceOf(AlchemyScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // Assumes the menu lists the core's CONTAINER_SIZE slots, then 27 inventory slots,
            // then the hotbar; adding the inventory's f_35977_ lands on the held stack, e.g.
            // CONTAINER_SIZE + 29 when it is 2.
            Slot hand = screen.m_6262_().f_38839_.get(AlchemyCoreBlockEntity.CONTAINER_SIZE + 27 + host.player.m_150109_().f_35977_);
            host.run(pointAt(screen, hand) + " click");
            host.run(pointAt(screen, screen.m_6262_().f_38839_.get(0)) + " click 1");
            // One tick before reading the core's container so the placed diamond shows there.
            host.run("tick 1");
            assertEquals(1, ((AlchemyCoreBlockEntity) host.level.m_7702_(core)).getIoContainer().m_8020_(0).m_41613_(),
                    "the right button puts one diamond in the first input: " + TestHost.output());
            host.run(pointAt(screen, hand) + " click");
            // Five diamonds less the one put in the input.
            assertEquals(4, host.player.m_21205_().m_41613_(), "the rest goes back to the hand: " + TestHost.output());
            // Released again in the finally, so a failed assertion does not leave shift held for
            // later tests.
            host.run("key key.sneak down");
            host.run(pointAt(screen, hand) + " click");
            assertTrue(host.player.m_21205_().m_41619_() && screen.m_6262_().m_142621_().m_41619_(),
                    "with shift held the click moves the whole stack in, none onto the cursor: " + TestHost.output());
        } finally {
            host.run("key key.sneak up");
            host.run("mouse 0 0");
            host.run("close");
            // Empties the hand of any diamonds a failure left behind.
            host.run("hold minecraft:air");
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_6021_(x, y, z);
        }
    }

    /** The mouse word for the middle of the slot, in the screen's coordinates. */
    private static String pointAt(AlchemyScreen screen, Slot slot) {
        // Slot x and y are canvas offsets of a 16-pixel slot, so adding 8 aims at its middle;
        // scaling and the display origin map that onto the screen, e.g. slot 8,18 at scale 0.5
        // from 100,20 gives mouse 108 33.
        float scale = screen.canvasScale();
        return "mouse " + (screen.displayBounds().x() + (slot.f_40220_ + 8) * scale) + " "
                + (screen.displayBounds().y() + (slot.f_40221_ + 8) * scale);
    }
}
