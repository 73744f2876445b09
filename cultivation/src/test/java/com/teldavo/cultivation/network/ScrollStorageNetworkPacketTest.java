/*
 * Builds a storage formation in the test level and opens its menu by using the core. The formation
 * is a core plate linked to a storage flag, four container blocks holding 100 distinct tagged
 * items, and a storage core placed above the plate. Scroll packets carry the menu's container id
 * and move its row offset. The checks are that a one-row step brings the second row to the top,
 * that a huge request stops at maxRowOffset, and that a packet naming a different container id is
 * ignored. The finally block restores the player's menu and position and clears every block
 * placed.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Scrolling the storage network view: the server moves the window over the network's rows, never past the last. */
class ScrollStorageNetworkPacketTest {
    @Test
    void aScrollMovesTheNetworkWindowByRowsAndStopsAtTheLastRow() {
        Launcher host = TestHost.get();
        // Coordinates far from other tests' builds; the flag, core and four containers are all
        // derived from the plate position.
        BlockPos plate = new BlockPos(35_900, 64, 100), flag = plate.m_7918_(3, 0, 0), core = plate.m_7494_();
        BlockPos[] barrels = {plate.m_7918_(3, 0, 2), plate.m_7918_(4, 0, 2), plate.m_7918_(5, 0, 2), plate.m_7918_(6, 0, 2)};
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            // 100 papers told apart by their tags make 100 entries: more rows than the view shows.
            for (int n = 0; n < 100; n++) {
                // A new container block is placed every 27 items: n / 27 picks which one (0 to 3)
                // and n % 27 the slot, so n = 60 goes to container 2, slot 6, and only 19 items
                // land in the fourth.
                if (n % 27 == 0) host.level.m_7731_(barrels[n / 27], Blocks.f_50618_.m_49966_(), 3);
                ItemStack paper = new ItemStack(Items.f_42516_);
                paper.m_41784_().m_128405_("n", n);
                ((Container) host.level.m_7702_(barrels[n / 27])).m_6836_(n % 27, paper);
            }
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            // The flag is linked, qi is topped up to getMaxQi, and tryActivate is called before
            // the storage core block is placed.
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            plateEntity.addQi(plateEntity.getMaxQi());
            plateEntity.tryActivate();
            BlockState state = ModBlocks.STORAGE_CORE.get().m_49966_();
            host.level.m_7731_(core, state, 3);
            host.player.m_6021_(core.m_123341_() + 2.5, 64, core.m_123343_() + 0.5);
            // Calls the core block's handler directly with a hit on the top face at the block's
            // centre; the player must already be beside the core, and the call is expected to open
            // the network menu.
            state.m_60734_().m_6227_(state, host.level, core, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
            StorageNetworkMenu menu = assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_);
            assertTrue(menu.isScrollable());
            // Slot index COLUMNS is the first slot of the second row; its stack is copied before
            // scrolling because the menu refills its slots when the window moves.
            ItemStack second = menu.m_38853_(StorageNetworkMenu.COLUMNS).m_7993_().m_41777_();

            // The packet names the open menu's container id; the last check shows that a scroll
            // for any other id is not applied.
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageNetworkPacket(menu.f_38840_, 1));
            assertEquals(1, menu.rowOffset());
            assertTrue(ItemStack.m_150942_(second, menu.m_38853_(0).m_7993_()), "the second row moved to the top");
            host.tick(1);
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageNetworkPacket(menu.f_38840_, 10_000));
            assertEquals(menu.maxRowOffset(), menu.rowOffset());
            host.tick(1);
            // The id plus one never matches the open menu, so even a request for row 0 leaves the
            // offset at the last row.
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageNetworkPacket(menu.f_38840_ + 1, 0));
            assertEquals(menu.maxRowOffset(), menu.rowOffset(), "a scroll for another menu is dropped");
        } finally {
            // Puts back the player's own menu and position, then clears the core, flag, plate and
            // all four containers.
            host.player.f_36096_ = host.player.f_36095_;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (BlockPos p : new BlockPos[]{core, flag, plate, barrels[0], barrels[1], barrels[2], barrels[3]}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
