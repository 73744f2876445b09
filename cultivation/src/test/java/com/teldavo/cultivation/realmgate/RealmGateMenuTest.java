/*
 * Builds a realm gate far from spawn and opens its menu for the test player. It then checks three
 * things in turn: the key slot takes a link stone only when the stone carries a RealmPair id,
 * button 0 flips the core's enabled flag while any other button is refused, and out of reach the
 * menu stops counting as valid and refuses the toggle. The finally block puts the player back,
 * empties the core's inventory and turns the box around the gate to air.
 */
package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RealmGateMenuTest {
    @Test
    void theGateMenuTakesOnlyGateKeysAndTogglesTheGateForANearbyEditor() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17650, 65, 20);
        Vec3 home = host.player.m_20182_();
        RealmGateCore core = RealmGateShape.build(host.level, pos, Direction.NORTH, false);
        try {
            // Three blocks south of the core is within reach, so the validity check below passes.
            host.player.m_6021_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 3.5);
            RealmGateMenu menu = new RealmGateMenu(1, host.player.m_150109_(), core);
            assertTrue(menu.m_6875_(host.player));
            ItemStack bound = new ItemStack(RealmGateContent.STONE.get());
            // Only the tag's presence matters here, so any random id will do.
            bound.m_41784_().m_128362_("RealmPair", java.util.UUID.randomUUID());
            assertTrue(menu.m_38853_(0).m_5857_(bound), "a bound link stone fits the key slot");
            assertFalse(menu.m_38853_(0).m_5857_(new ItemStack(RealmGateContent.STONE.get())), "an unbound one does not");
            assertFalse(menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42410_)), "an apple does not");
            assertFalse(core.enabled);
            assertTrue(menu.m_6366_(host.player, 0), "the toggle button");
            assertTrue(core.enabled);
            assertFalse(menu.m_6366_(host.player, 1), "no other button");
            // Twenty blocks south, the same checks flip: the menu is invalid and button 0 is
            // refused, with enabled left true.
            host.player.m_6021_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 20.5);
            assertFalse(menu.m_6875_(host.player), "out of reach");
            assertFalse(menu.m_6366_(host.player, 0));
            assertTrue(core.enabled);
        } finally {
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            core.inventory.m_6211_();
            // The box runs 5 blocks either side on x, 3 on z, and from one below to nine above the
            // core. Each position is copied to an immutable one because BlockPos.betweenClosed
            // reuses one mutable position.
            for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-5, -1, -3), pos.m_7918_(5, 9, 3))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
