/*
 * Checks that StorageNetworkRecipeTransferService fills a storage menu's crafting grid from
 * network storage. An IMMORTAL core plate gets a LOW crafting flag three blocks east and a LOW
 * storage flag three blocks west. A container holds one stack of 2 Items.f_42647_, and
 * configureGeneratedSectArray binds both flags to the plate. A StorageNetworkMenu is then built
 * directly for the core block above the plate and installed as the open menu. The service is asked
 * for minecraft:stick and must report SUCCESS with 1. Grid offsets 1 and 4 must then hold the
 * item.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A linked storage menu moves a vanilla recipe's ingredients from the network into its crafting grid, in the recipe's shape. */
class StorageNetworkRecipeTransferServiceTest {
    @Test
    void theStickRecipeTakesTwoPlanksIntoOneColumn() {
        Launcher host = TestHost.get();
        BlockPos plate = new BlockPos(290_000, 64, 100), craft = plate.m_7918_(3, 0, 0), storage = plate.m_7918_(-3, 0, 0), chest = plate.m_7918_(2, 0, 2);
        // Stays null until the block entity is fetched, so finally deactivates only a plate that
        // was actually set up.
        FormationCorePlateBlockEntity core = null;
        try {
            host.level.m_7731_(plate, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(craft, ModBlocks.LOW_CRAFTING_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(storage, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            ((Container) host.level.m_7702_(chest)).m_6836_(0, new ItemStack(Items.f_42647_, 2));
            core = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            core.configureGeneratedSectArray("recipe transfer", Map.of(craft, 3, storage, 3), 3);
            host.level.m_7731_(plate.m_7494_(), ModBlocks.STORAGE_CORE.get().m_49966_(), 3);
            host.player.m_6034_(plate.m_123341_() + 0.5, plate.m_123342_() + 1.5, plate.m_123343_() + 0.5);
            StorageNetworkMenu menu = new StorageNetworkMenu(290, host.player.m_150109_(), plate.m_7494_(), true);
            // The menu is assigned directly as the open menu instead of being opened through the
            // block.
            host.player.f_36096_ = menu;
            assertEquals(new StorageNetworkRecipeTransferService.Result(StorageNetworkRecipeTransferService.Status.SUCCESS, 1),
                    StorageNetworkRecipeTransferService.transfer(menu, host.player, new ResourceLocation("minecraft", "stick"), false));
            // Offsets 1 and 4 differ by 3, so in a three-wide grid they sit in one column, one row
            // apart. That is the vertical pair the test name describes for the stick recipe.
            int start = menu.craftGridStart();
            assertEquals(Items.f_42647_, menu.f_38839_.get(start + 1).m_7993_().m_41720_());
            assertEquals(Items.f_42647_, menu.f_38839_.get(start + 4).m_7993_().m_41720_());
        } finally {
            // Deactivation comes before the blocks are cleared, and the five positions are set to
            // air starting with the core above the plate.
            if (core != null) core.deactivate();
            host.player.f_36096_ = host.player.f_36095_;
            for (BlockPos p : new BlockPos[]{plate.m_7494_(), chest, storage, craft, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
