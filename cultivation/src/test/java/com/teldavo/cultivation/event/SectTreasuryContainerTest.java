/*
 * Checks how sect treasury containers are guarded: a neighbour placement is refused, a blast
 * removes a container from the sect's records, and a chunk load reconciles the records. Each test
 * creates an isolated generated sect in SectSavedData, registers treasury positions and posts
 * Forge events or runs ticks against them. The finally blocks clear the blocks and remove the sect
 * record, so the saved data and the level return to how they were.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;

/** A sect treasury container: no item-handler block may go beside it, a blast takes it off the books, and a chunk load recovers it. */
class SectTreasuryContainerTest {
    /**
     * The helper sets the block first and only then posts a place event as the player. A refused
     * placement therefore still leaves the block in the world. The result tells whether any
     * handler cancelled the event.
     */
    private static boolean place(Launcher host, BlockPos pos, net.minecraft.world.level.block.Block block) {
        host.level.m_7731_(pos, block.m_49966_(), 3);
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(host.level, pos, block.m_49966_(), host.player);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    @Test
    void aChestBesideATreasuryIsRefusedButPlainBlocksAndDistantChestsAreNot() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 34_001L, new BlockPos(34_000, 100, 10), false, 1).id;
        BlockPos treasury = new BlockPos(34_010, 100, 10);
        // These are the east neighbour, the block above, and a block four east of the treasury.
        BlockPos beside = treasury.m_121945_(Direction.EAST), above = treasury.m_7494_(), far = treasury.m_7918_(4, 0, 0);
        try {
            place(host, treasury, Blocks.f_50618_);
            data.registerTreasuryContainer(id, treasury);
            assertTrue(place(host, beside, Blocks.f_50087_), "a chest exposes an item handler next to the treasury");
            assertFalse(place(host, above, Blocks.f_50069_), "stone has no item handler");
            assertFalse(place(host, far, Blocks.f_50087_), "not adjacent");
            // Placing at the treasury's own position is not a placement beside it, so it passes.
            assertFalse(place(host, treasury, Blocks.f_50618_), "placing onto the treasury itself is allowed");
        } finally {
            // Every tested position is cleared, because place leaves refused blocks standing.
            for (BlockPos pos : new BlockPos[]{treasury, beside, above, far}) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }

    @Test
    void aBlastRemovesTheTreasuryFromTheBooksAndLeavesItInTheBlast() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 34_002L, new BlockPos(34_100, 100, 10), false, 1).id;
        BlockPos treasury = new BlockPos(34_110, 100, 10);
        try {
            host.level.m_7731_(treasury, Blocks.f_50618_.m_49966_(), 3);
            data.registerTreasuryContainer(id, treasury);
            // This is a radius-2 destroying blast centred close to the treasury; running it fills
            // the affected-position list read next.
            Explosion blast = new Explosion(host.level, null, 34_110.5, 100.5, 11.5, 2.0F, false, Explosion.BlockInteraction.DESTROY);
            blast.m_46061_();
            // The treasury stays in the blast's list, and its record goes away with one
            // TREASURY_CONTAINER_BROKEN event.
            assertTrue(blast.m_46081_().contains(treasury), "a removed treasury is not spared");
            assertNull(data.treasurySectIdAt(host.level, treasury));
            assertEquals(1, data.eventCountForGameTest(id, SectSavedData.SectEventType.TREASURY_CONTAINER_BROKEN));
        } finally {
            host.level.m_7731_(treasury, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }

    /**
     * The setup has a staged container with 4 items and a registered position with no block in it.
     * Loading the chunk must only queue it; later ticks drop the empty position and move the
     * staged items into the warehouse.
     */
    @Test
    void aLoadedChunkIsRecoveredOnALaterTickOnlyForgettingGoneContainersAndImportingStagedOnes() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        String id = data.createIsolatedGeneratedSectForGameTest(host.level, 34_003L, new BlockPos(34_200, 100, 10), false, 1).id;
        BlockPos staged = new BlockPos(34_208, 100, 8), gone = new BlockPos(34_210, 100, 8);
        try {
            host.level.m_7731_(staged, Blocks.f_50618_.m_49966_(), 3);
            ((Container) host.level.m_7702_(staged)).m_6836_(0, new ItemStack(Items.f_42415_, 4));
            data.registerTreasuryContainer(id, staged);
            data.registerTreasuryContainer(id, gone);
            // Only the staged position is marked for import; the gone position is registered with
            // no block placed.
            data.stageUnreleasedTreasuryRecoveryForGameTest(id, staged);
            ChunkEvent.Load load = new ChunkEvent.Load(host.level.m_46745_(staged), false);
            MinecraftForge.EVENT_BUS.post(load);
            // The same load is posted twice; the outcome checked below must still hold.
            MinecraftForge.EVENT_BUS.post(load);
            // Right after the events nothing has been applied: the gone position is still
            // registered and the warehouse holds 0.
            assertEquals(id, data.treasurySectIdAt(host.level, gone), "the load only queues the chunk");
            assertEquals(0, data.warehouseItemCountForGameTest(id, Items.f_42415_));

            // The ticks recover 32 queued chunks each, those loaded before this one first (the levels' landing jobs load many).
            for (int i = 0; i < 200 && data.treasurySectIdAt(host.level, gone) != null; i++) {
                // The loop stops once the gone position is forgotten. It is capped at 200 ticks,
                // so a failed recovery reaches the asserts instead of hanging.
                host.tick(1);
            }
            assertNull(data.treasurySectIdAt(host.level, gone), "a container whose block is gone is forgotten");
            assertEquals(id, data.treasurySectIdAt(host.level, staged));
            assertEquals(4, data.warehouseItemCountForGameTest(id, Items.f_42415_), "the staged container's items went to the warehouse");
            // The staged container is left empty because its 4 items moved to the warehouse.
            assertTrue(((Container) host.level.m_7702_(staged)).m_7983_());
        } finally {
            host.level.m_7731_(staged, Blocks.f_50016_.m_49966_(), 3);
            data.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
