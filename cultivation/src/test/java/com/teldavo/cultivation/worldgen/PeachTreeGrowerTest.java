/*
 * Places a peach sapling, keeps its chunk loaded, and applies bone meal until the sapling is gone
 * or eight tries have passed. It then checks a four-log trunk and at least one peach leaf one
 * block east at heights 3 to 7. Cleanup empties a 5 by 9 by 5 box around the sapling.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Bone meal grows a peach sapling into the peach tree its grower names: a peach log trunk under peach leaves. */
class PeachTreeGrowerTest {
    @Test
    void bonemealGrowsAPeachSaplingIntoAPeachTree() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17950, 70, 20);
        // Both corners are the sapling position, so only the chunk holding it is asked to stay
        // loaded.
        TestHost.keepLoaded(host.level, pos, pos);
        try {
            host.level.m_7731_(pos, ModBlocks.PEACH_SAPLING.get().m_49966_(), 3);
            ItemStack meal = new ItemStack(Items.f_42499_, 8);
            // One application may leave the sapling in place, so up to eight are tried. The loop
            // stops as soon as the block at the position is no longer the sapling.
            for (int i = 0; i < 8 && host.level.m_8055_(pos).m_60713_(ModBlocks.PEACH_SAPLING.get()); i++) {
                BoneMealItem.applyBonemeal(meal, host.level, pos, host.player);
            }
            // Trunk heights 0 to 3 are checked, starting at the sapling's own position.
            for (int y = 0; y < 4; y++) {
                assertTrue(host.level.m_8055_(pos.m_6630_(y)).m_60713_(ModBlocks.PEACH_LOG.get()), "trunk at " + y);
            }
            boolean leaves = false;
            // Only the column one block east is scanned, so the crown must reach that column at
            // some height from 3 to 7.
            for (int y = 3; y <= 7; y++) leaves |= host.level.m_8055_(pos.m_7918_(1, y, 0)).m_60713_(ModBlocks.PEACH_LEAVES.get());
            assertTrue(leaves, "a crown of peach leaves");
        } finally {
            for (int x = -2; x <= 2; x++) for (int y = 0; y <= 8; y++) for (int z = -2; z <= 2; z++) {
                host.level.m_7731_(pos.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
