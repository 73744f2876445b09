/*
 * Builds a TechMenu over a placed furnace's block entity and checks its slot rules, its button
 * handler and its reach check. The player is moved next to the furnace so the reach check passes,
 * then far away so it fails. The finally block puts the player back at the saved position and
 * clears the block.
 */
package com.teldavo.cultivation.technology;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TechMenuTest {
    @Test
    void aFurnaceMenuTakesInputButNotIntoItsOutputAndItsButtonSwitchesTheMachine() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17900, 64, 20);
        // The starting position is saved so the finally block can return the player there for
        // later tests.
        Vec3 home = host.player.m_20182_();
        host.level.m_7731_(pos, TechContent.BLOCKS.get("low_lingqi_furnace").get().m_49966_(), 3);
        try {
            // Two blocks south of the furnace's centre, well within reach.
            host.player.m_6021_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 2.5);
            TechBlockEntity furnace = (TechBlockEntity) host.level.m_7702_(pos);
            // Menu id 1, the player's inventory and the block entity itself, passed in directly.
            TechMenu menu = new TechMenu(1, host.player.m_150109_(), furnace);
            assertTrue(menu.m_6875_(host.player));
            assertTrue(menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42410_)), "the input slot");
            assertFalse(menu.m_38853_(1).m_5857_(new ItemStack(Items.f_42410_)), "results only come out of the output slot");
            // The value is recorded first because the button switches it rather than setting it,
            // so only a change can be asserted.
            boolean enabled = furnace.enabled;
            assertTrue(menu.m_6366_(host.player, 0));
            assertTrue(furnace.enabled != enabled, "button 0 switches the furnace");
            // An id the menu does not handle, such as 3, returns false.
            assertFalse(menu.m_6366_(host.player, 3), "no other button");
            // Thirty blocks away puts the player out of reach.
            host.player.m_6021_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 30.5);
            assertFalse(menu.m_6875_(host.player), "out of reach");
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
