/*
 * Drives the stall's ownership rules through the Forge event bus on the shared test host. The
 * stall state is written into the level and its placement hook is run with the host player, so the
 * block entity records an owner. Break and left-click events are then posted and their cancel
 * flags checked. Ownership is changed by writing a random UUID straight into the owner field, so
 * the one test player acts first as owner and then as customer.
 */
package com.teldavo.cultivation.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A placed trading stall belongs to whoever placed it: only the owner breaks it, a customer's click buys instead. */
class StallEventsTest {
    @Test
    void onlyTheOwnerBreaksTheStallAndACustomersLeftClickIsNoBreak() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(6200, 70, 200);
        BlockState state = ModBlocks.TRADING_STALL.get().m_49966_();
        try {
            host.level.m_7731_(pos, state, 3);
            // Calling the placement hook with the host player is what the owner assertion below
            // relies on, since only the state was written above.
            state.m_60734_().m_6402_(host.level, pos, state, host.player, ItemStack.f_41583_);
            TradingStallBlockEntity stall = (TradingStallBlockEntity) host.level.m_7702_(pos);
            assertEquals(host.player.m_20148_(), stall.owner, "the placer owns the stall");
            BlockEvent.BreakEvent own = new BlockEvent.BreakEvent(host.level, pos, state, host.player);
            MinecraftForge.EVENT_BUS.post(own);
            assertFalse(own.isCanceled());
            // The same player, state and position are reused, so the outcome of the next two
            // events turns only on the owner field no longer matching the player.
            stall.owner = UUID.randomUUID();
            BlockEvent.BreakEvent theirs = new BlockEvent.BreakEvent(host.level, pos, state, host.player);
            MinecraftForge.EVENT_BUS.post(theirs);
            assertTrue(theirs.isCanceled(), "a customer cannot break someone else's stall");
            // START is used for the left click, on the UP face of the stall's position.
            PlayerInteractEvent.LeftClickBlock click = new PlayerInteractEvent.LeftClickBlock(host.player, pos,
                    Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START);
            MinecraftForge.EVENT_BUS.post(click);
            assertTrue(click.isCanceled(), "a customer's left click never breaks the stall");
        } finally {
            // The position is overwritten with Blocks.f_50016_'s default state even when an
            // assertion fails, so the stall is not left in the shared level for later tests.
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
