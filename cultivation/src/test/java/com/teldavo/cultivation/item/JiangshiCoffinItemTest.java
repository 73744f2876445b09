/*
 * Checks that the jiangshi coffin item places the coffin block on the block above floor when
 * clicked, and refuses while the player's persistent data holds the JiangshiCoffinRitual173 flag.
 * The test keeps the area loaded, sets a block at floor and builds one UseOnContext that both
 * attempts share. The finally block removes the flag, resets the layer around the placed cell and
 * the floor cell with Blocks.f_50016_, and gives back the held stack.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class JiangshiCoffinItemTest {
    @Test
    void aCoffinIsSetDownOnTheFloorButNotDuringTheRitual() {
        Launcher host = TestHost.get();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        BlockPos floor = new BlockPos(12180, 69, 190);
        TestHost.keepLoaded(host.level, floor, floor);
        try {
            host.level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            ItemStack coffin = new ItemStack(ModItems.JIANGSHI_COFFIN.get());
            host.player.m_21008_(InteractionHand.MAIN_HAND, coffin);
            // The hit reports Direction.UP on floor, which is why the asserts inspect
            // floor.m_7494_() as the target cell.
            UseOnContext click = new UseOnContext(host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false));

            // With the persistent-data flag set true, m_6225_ must return FAIL and the target cell
            // must still pass m_60795_.
            host.player.getPersistentData().m_128379_("JiangshiCoffinRitual173", true);
            assertEquals(InteractionResult.FAIL, coffin.m_41720_().m_6225_(click));
            assertTrue(host.level.m_8055_(floor.m_7494_()).m_60795_());

            // Once the key is removed, the same click must succeed, put ModBlocks.JIANGSHI_COFFIN
            // in the target cell and leave the held coffin stack with m_41619_ true.
            host.player.getPersistentData().m_128473_("JiangshiCoffinRitual173");
            assertTrue(coffin.m_41720_().m_6225_(click).m_19077_());
            assertSame(ModBlocks.JIANGSHI_COFFIN.get(), host.level.m_8055_(floor.m_7494_()).m_60734_());
            assertTrue(coffin.m_41619_());
        } finally {
            host.player.getPersistentData().m_128473_("JiangshiCoffinRitual173");
            // The cleanup covers offsets -3 to 3 on both horizontal axes one level above floor,
            // which is 7 by 7, or 49 cells, not just the single cell the test checks.
            for (BlockPos cell : BlockPos.m_121940_(floor.m_7918_(-3, 1, -3), floor.m_7918_(3, 1, 3))) {
                host.level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 3);
            }
            host.level.m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }
}
