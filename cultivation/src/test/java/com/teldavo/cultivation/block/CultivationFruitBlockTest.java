/*
 * Hangs a cultivation fruit under leaves and checks three things: its block entity adds one year
 * per elapsed game day, using it removes the block and gives the player one fruit item carrying
 * that age, and without leaves above it the fruit cannot survive. The two cells and every
 * inventory slot are saved first and put back in finally, because the host and its player are
 * shared across tests.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cultivation fruit hanging under leaves ages one year per game day and is picked with its age. */
class CultivationFruitBlockTest {
    /**
     * A fixed cell far from other tests; FRUIT is the cell directly below it.
     */
    private static final BlockPos LEAF = new BlockPos(4050, 90, 60);
    private static final BlockPos FRUIT = LEAF.m_7495_();

    @Test
    void aHangingFruitAgesAYearPerDayAndIsPickedWithItsAge() {
        Launcher host = TestHost.get();
        // The saved states are restored in finally, not replaced with air, so whatever the world
        // had there returns.
        BlockState savedLeaf = host.level.m_8055_(LEAF);
        BlockState savedFruit = host.level.m_8055_(FRUIT);
        Inventory inventory = host.player.m_150109_();
        List<ItemStack> savedInventory = new ArrayList<>();
        // Copies every slot so that the inventory clear before picking can be undone.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            savedInventory.add(inventory.m_8020_(slot).m_41777_());
        }
        try {
            // The leaves go in first, because the fruit's survival depends on them, as the last
            // assertion shows.
            host.level.m_7731_(LEAF, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
            host.level.m_7731_(FRUIT, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3);
            BlockState state = host.level.m_8055_(FRUIT);
            assertTrue(state.m_60710_(host.level, FRUIT));
            CultivationFruitBlockEntity fruit = (CultivationFruitBlockEntity) host.level.m_7702_(FRUIT);
            assertNotNull(fruit);
            // Gets the ticker from the block for the registered fruit type, so the test can drive
            // it directly. The cast is unchecked because the block hands back a ticker with a
            // wildcard type.
            @SuppressWarnings("unchecked")
            BlockEntityTicker<CultivationFruitBlockEntity> ticker = (BlockEntityTicker<CultivationFruitBlockEntity>)
                    ((CultivationFruitBlock) state.m_60734_()).m_142354_(host.level, state, ModBlockEntities.CULTIVATION_FRUIT.get());
            assertNotNull(ticker);

            // Turns the level's time into a day number with the same helper the entity uses.
            long today = CultivationFruitBlockEntity.dayFromTime(host.level.m_46468_());
            // Starts at 40 years, last counted yesterday, so the next look should add exactly one
            // year.
            fruit.initialize(40L, today - 1L);
            // Twenty rounds of one ticker call plus one host tick. The age must still read 41
            // afterwards, so looking again on the same day adds nothing.
            for (int tick = 0; tick < 20; tick++) {
                ticker.m_155252_(host.level, FRUIT, state, fruit);
                host.tick(1);
            }
            assertEquals(41L, fruit.getYears(), "one day passed since the last look");

            // Emptied so the only fruit item found afterwards is the one just picked.
            inventory.m_6211_();
            assertEquals(InteractionResult.CONSUME, state.m_60664_(host.level, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(FRUIT), Direction.DOWN, FRUIT, false)));
            assertTrue(host.level.m_8055_(FRUIT).m_60795_());
            ItemStack picked = ItemStack.f_41583_;
            // Keeps the last matching slot; the count check below expects a single fruit.
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                if (inventory.m_8020_(slot).m_150930_(ModItems.CULTIVATION_FRUIT.get())) {
                    picked = inventory.m_8020_(slot);
                }
            }
            assertEquals(1, picked.m_41613_());
            // The age of 41 travels with the picked item.
            assertEquals(41L, CultivationFruitItem.getYears(picked));

            // Re-hangs a fresh fruit, then takes away its leaves to test that it cannot survive
            // without them.
            host.level.m_7731_(FRUIT, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3);
            host.level.m_7731_(LEAF, Blocks.f_50016_.m_49966_(), 3);
            assertTrue(!host.level.m_8055_(FRUIT).m_60710_(host.level, FRUIT), "without leaves above it a fruit cannot hang");
        } finally {
            host.level.m_7731_(FRUIT, savedFruit, 3);
            host.level.m_7731_(LEAF, savedLeaf, 3);
            // Puts each saved slot copy back.
            for (int slot = 0; slot < savedInventory.size(); slot++) {
                inventory.m_6836_(slot, savedInventory.get(slot));
            }
        }
    }
}
