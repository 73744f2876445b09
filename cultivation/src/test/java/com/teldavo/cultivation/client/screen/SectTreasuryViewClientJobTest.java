/*
 * Checks the treasury view against the sect's ledger with two players holding it open at once. A
 * chest is registered as the sect's treasury, three of Items.f_42415_ go into its warehouse, and
 * the host player and a fake second player join as outer disciples. The second opens his
 * TreasuryMenu through a posted right-click event, and the host opens the screen by clicking the
 * chest. The host takes the stack from slot 0, the second's pickup on his own view must yield
 * nothing, and the host's next click returns all three. The finally block closes both menus and
 * removes both members, the sect record and the chest.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.inventory.TreasuryMenu;
import host.Launcher;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/**
 * A sect member's right-click on the treasury prop opens the paged view of the sect's ledger, through which he takes
 * and returns; a second member's view of the same last stack takes nothing once it is gone.
 */
class SectTreasuryViewClientJobTest {
    @Test
    void aMemberClickingTheTreasuryPropTakesAndReturnsTheSectsStockOnItsScreen() {
        Launcher host = TestHost.get();
        BlockPos chest = new BlockPos(241_000, 64, 0);
        TestHost.keepLoaded(host.level, chest, chest);
        SectSavedData sects = SectSavedData.get(host.level);
        String id = sects.createIsolatedGeneratedSectForGameTest(host.level, 241_001L, chest, false, 16).id;
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        // The UUID is built from two fixed longs, so the fake player has the same identity each
        // run and removeMember in finally finds him.
        ServerPlayer second = FakePlayerFactory.get(host.level, new GameProfile(new UUID(241_000L, 1L), "Second"));
        host.run("close");
        try {
            host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            sects.registerTreasuryContainer(id, chest);
            sects.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42415_, 3));
            sects.joinPlayer(host.player, id, SectRole.OUTER_DISCIPLE);
            sects.joinPlayer(second, id, SectRole.OUTER_DISCIPLE);
            // Posting the event on the Forge bus runs the right-click handling for the fake player
            // without a client of his own; it must leave a TreasuryMenu as his open container,
            // asserted next.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(second, InteractionHand.MAIN_HAND, chest,
                    new BlockHitResult(Vec3.m_82512_(chest), Direction.UP, chest, false)));
            TreasuryMenu other = assertInstanceOf(TreasuryMenu.class, second.f_36096_);
            host.player.m_6021_(241_000.5D, 64.0D, 3.5D);
            host.run("click 241000 64 0");
            host.run("tick 1");
            TreasuryScreen screen = assertInstanceOf(TreasuryScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // Slot 0's stack must hold all 3, so the page mirrors the warehouse count.
            assertEquals(3, screen.m_6262_().m_38853_(0).m_7993_().m_41613_(), "the page shows the sect's stock");
            host.run("slot 0");
            // The take lowers the ledger count itself, from 3 to 0, not just the screen's slot.
            assertEquals(0, sects.warehouseItemCountForGameTest(id, Items.f_42415_), "taken: " + TestHost.output());
            // The second player's view still shows the old slot; his PICKUP on slot 0 must come
            // back empty, since the stock is gone.
            other.m_150399_(0, 0, ClickType.PICKUP, second);
            assertTrue(other.m_142621_().m_41619_(), "the second taker gets nothing");
            // Clicking slot 0 again with the taken stack puts it back, bringing the ledger count
            // from 0 to 3.
            host.run("slot 0");
            assertEquals(3, sects.warehouseItemCountForGameTest(id, Items.f_42415_), "returned: " + TestHost.output());
        } finally {
            host.run("close");
            // The fake player's menu is closed and f_36096_ is set back to f_36095_, so his
            // treasury menu is not left open.
            second.f_36096_.m_6877_(second);
            second.f_36096_ = second.f_36095_;
            sects.removeMember(second.m_20148_());
            sects.removeMember(host.player.m_20148_());
            sects.removeGeneratedSectRecordForGameTest(id);
            host.level.m_7731_(chest, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6021_(x, y, z);
            // One tick lets the close, the removals and the cleared chest go through before the
            // next job.
            host.run("tick 1");
        }
    }
}
