/*
 * Builds a working storage network at a fixed position. A low formation core plate is linked to a
 * low storage flag, filled to its maximum qi and activated; a chest holds two stacks; and using a
 * storage core opens a StorageNetworkMenu. SetStorageNetworkSearchPacket requests then carry the
 * menu's f_38840_, a sequence number, the snapshot revision, a search-active flag and a mask of
 * matching entries. The test checks that a request naming an unknown revision is refused, a search
 * shows only its matches, and clearing it shows everything again. In finally the player's menu and
 * position are restored and the four blocks are cleared.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The storage network's search box: the client's matches narrow the server's view of the network; a stale or cleared search shows it all. */
class SetStorageNetworkSearchPacketTest {
    /**
     * Returns the item of the stack in the given menu slot.
     */
    private static Item shown(StorageNetworkMenu menu, int slot) {
        return menu.m_38853_(slot).m_7993_().m_41720_();
    }

    @Test
    void aSearchNarrowsTheNetworkViewToItsMatchesAndClearingItShowsAllAgain() {
        Launcher host = TestHost.get();
        // The flag, core and chest positions are all offsets from the plate.
        BlockPos plate = new BlockPos(35_800, 64, 100), flag = plate.m_7918_(3, 0, 0), core = plate.m_7494_(), chest = plate.m_7918_(3, 0, 2);
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(chest, Blocks.f_50618_.m_49966_(), 3);
            ((Container) host.level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42413_, 12));
            ((Container) host.level.m_7702_(chest)).m_6836_(1, new ItemStack(Items.f_42416_, 5));
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            // The plate is given its full maximum qi before tryActivate is called.
            plateEntity.addQi(plateEntity.getMaxQi());
            plateEntity.tryActivate();
            BlockState state = ModBlocks.STORAGE_CORE.get().m_49966_();
            host.level.m_7731_(core, state, 3);
            // The player is moved beside the core before using it; the next line requires the use
            // to open a StorageNetworkMenu.
            host.player.m_6021_(core.m_123341_() + 2.5, 64, core.m_123343_() + 0.5);
            state.m_60734_().m_6227_(state, host.level, core, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
            StorageNetworkMenu menu = assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_);
            // The network view's order is not fixed, so the index of the stack the test calls coal
            // is found first.
            int coal = shown(menu, 0) == Items.f_42413_ ? 0 : 1;
            assertEquals(Items.f_42413_, shown(menu, coal));
            // revision is the snapshot the menu last sent; a search must name it to be taken.
            long revision = menu.networkSnapshotRevision();

            // The mask's set bits mark matching entries; 1L << coal marks only the coal entry,
            // giving 2 when coal sits at index 1. Naming revision + 1 gets the request refused, so
            // the other stack is still shown.
            ModNetwork.CHANNEL.sendToServer(new SetStorageNetworkSearchPacket(menu.f_38840_, 1, revision + 1, true, new long[]{1L << coal}));
            assertEquals(Items.f_42416_, shown(menu, 1 - coal), "a search against a snapshot never sent is refused");
            host.tick(10); // searches are taken at most every 10 ticks
            ModNetwork.CHANNEL.sendToServer(new SetStorageNetworkSearchPacket(menu.f_38840_, 2, revision, true, new long[]{1L << coal}));
            // The match now sits at index 0, whatever index it had before.
            assertEquals(Items.f_42413_, shown(menu, 0), "only the match is shown");
            // With one match, slot 1 is empty.
            assertTrue(menu.m_38853_(1).m_7993_().m_41619_());
            // The clearing request has search off and an empty mask. It is sent without waiting,
            // yet the full view comes back.
            ModNetwork.CHANNEL.sendToServer(new SetStorageNetworkSearchPacket(menu.f_38840_, 3, revision, false, new long[0]));
            assertEquals(Items.f_42416_, shown(menu, 1 - coal), "a cleared search shows the whole network");
        } finally {
            // The player's open menu field is set back to its f_36095_ menu.
            host.player.f_36096_ = host.player.f_36095_;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (BlockPos p : new BlockPos[]{core, chest, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
