/*
 * Builds a formation: a mid core plate with a low storage flag 3 blocks to one side on x and a low
 * crafting flag 3 to the other, both linked to the plate. The plate is filled to its maximum qi
 * and activated. A storage core is then set at y 65, over the plate at 64, and clicked, which must
 * open a StorageNetworkMenu whose crafting grid is filled straight through its slots. Taking the
 * result must give a spell table and leave all nine grid slots empty. Cleanup closes the screen,
 * clears the inventory, restores the saved position and removes the four placed blocks.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The spell table taken from the storage core's crafting grid uses up the ingredients it was made of. */
class StorageCraftingClientJobTest {
    /**
     * Builds a one-item stack from a registry id such as "minecraft:book".
     */
    private static ItemStack item(String id) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
    }

    @Test
    void takingTheSpellTableUsesUpItsIngredients() {
        Launcher host = TestHost.get();
        BlockPos plate = new BlockPos(84_300, 64, 100), flag = plate.m_7918_(3, 0, 0), crafting = plate.m_7918_(-3, 0, 0);
        BlockPos core = plate.m_7494_();
        Vec3 home = host.player.m_20182_();
        try {
            host.level.m_7731_(plate, ModBlocks.MID_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_STORAGE_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(crafting, ModBlocks.LOW_CRAFTING_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plateEntity = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            // Each flag is linked with its own block cast to FormationFlagBlock, so the plate
            // knows one storage and one crafting flag.
            plateEntity.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            plateEntity.linkFlag(crafting, (FormationFlagBlock) ModBlocks.LOW_CRAFTING_FLAG.get());
            // The plate is filled to its maximum qi before tryActivate, so activation does not
            // depend on qi gathered over time.
            plateEntity.addQi(plateEntity.getMaxQi());
            plateEntity.tryActivate();
            // The core goes in only after the formation is active, and the click that opens its
            // menu follows.
            host.run("/setblock 84300 65 100 teldavo_cultivation:storage_core");
            host.player.m_6021_(core.m_123341_() + 2.5, 64, core.m_123343_() + 0.5);
            host.run("close");
            host.run("click 84300 65 100");
            StorageNetworkMenu menu = assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_, TestHost.output());
            // The grid is read row by row, slot i being row i / 3 and column i % 3; the empty
            // string at index 7 marks the bottom middle gap, which the loop skips.
            String[] grid = {"minecraft:dark_oak_slab", "minecraft:book", "minecraft:dark_oak_slab",
                    "teldavo_cultivation:high_spirit_stone", "teldavo_cultivation:writing_brush", "teldavo_cultivation:high_spirit_stone",
                    "minecraft:dark_oak_planks", "", "minecraft:dark_oak_planks"};
            for (int i = 0; i < 9; i++) {
                if (!grid[i].isEmpty()) menu.m_38853_(menu.craftGridStart() + i).m_5852_(item(grid[i]));
            }
            host.run("tick 1");
            // The result slot is craftGridStart() + 9, right after the nine grid slots.
            host.run("slot " + (menu.craftGridStart() + 9));
            assertTrue(menu.m_142621_().m_150930_(ModItems.SPELL_TABLE.get()), TestHost.output());
            // All nine slots must read a count of 0, including index 7 which was never filled.
            for (int i = 0; i < 9; i++) {
                assertEquals(0, menu.m_38853_(menu.craftGridStart() + i).m_7993_().m_41613_(), "grid slot " + i + ": " + TestHost.output());
            }
        } finally {
            host.run("close");
            host.player.m_150109_().m_6211_();
            host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (BlockPos p : new BlockPos[]{core, flag, crafting, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
