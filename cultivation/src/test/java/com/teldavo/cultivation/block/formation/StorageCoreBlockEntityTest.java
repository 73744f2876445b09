/*
 * Builds a low-tier plate with a linked storage flag and a chest holding 12 items, and activates
 * it. It then sets a storage core on the plate's position and has the player use it, and inspects
 * the menu that opens. The menu must be network linked, list the chest's item with its total, and
 * stop being valid for the player once the plate is deactivated.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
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

/** A storage core on a raised storage formation opens the network of the chests inside the formation. */
class StorageCoreBlockEntityTest {
    @Test
    void theCoreOnARaisedStoragePlateShowsTheChestsInItsSphere() {
        Launcher host = TestHost.get();
        // The flag is at (+3,0,0) from the plate and the chest at (+3,0,2), both inside the
        // storage formation's sphere.
        BlockPos plate = new BlockPos(39600, 64, 350), flag = plate.m_7918_(3, 0, 0), core = plate.m_7494_(), chest = plate.m_7918_(3, 0, 2);
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            // The chest is set before activation, and slot 0 gets the 12 items the network total
            // must later report.
            host.level.m_7731_(chest, Blocks.f_50618_.m_49966_(), 3);
            ((Container) host.level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42413_, 12));
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            // No effect radius is set before activation here.
            plateEntity.addQi(plateEntity.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, plateEntity.tryActivate().kind());
            BlockState state = ModBlocks.STORAGE_CORE.get().m_49966_();
            // The core is set only after activation has succeeded.
            host.level.m_7731_(core, state, 3);
            host.player.m_6021_(core.m_123341_() + 2.5, 64, core.m_123343_() + 0.5);

            // The block's use handler is called directly with a hit on the core, instead of a real
            // click.
            state.m_60734_().m_6227_(state, host.level, core, host.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
            StorageNetworkMenu menu = assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_);
            assertTrue(menu.isNetworkLinked() && !menu.isTechnologyTerminal());
            // Menu slot 0 holds the first network entry, and its item must be the chest's item.
            assertEquals(Items.f_42413_, menu.m_38853_(0).m_7993_().m_41720_(), "the chest's coal shows in the network");
            // networkTotalFor must return the full 12 from the chest.
            assertEquals(12, menu.networkTotalFor(menu.m_38853_(0).m_7993_()));
            // m_6875_ is true for the player while the formation runs, which gives the check after
            // deactivation a baseline.
            assertTrue(menu.m_6875_(host.player));
            plateEntity.deactivate();
            assertTrue(!menu.m_6875_(host.player), "the menu closes with the formation");
        } finally {
            // The finally block sets the player's menu to f_36095_, moves the player back, and
            // resets the core, chest, flag and plate.
            host.player.f_36096_ = host.player.f_36095_;
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (BlockPos p : new BlockPos[]{core, chest, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
