package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.technology.MachineScreenLayout;
import com.teldavo.cultivation.technology.StorageDiskItem;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechContent;
import com.teldavo.cultivation.technology.VersionedStorage;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * The alchemy screen's automation panel switches the core's automation on; with a filter set and a powered
 * network whose cabinet holds the ingredients, the core loads them and starts a batch by itself.
 */
class AlchemyAutomationClientJobTest {
    @Test
    void theScreensTogglesSwitchOnTheAutomationWhichStartsABatch() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(237_000, 64, 0);
        List<BlockPos> placed = new ArrayList<>(List.of(core));
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks()) {
                BlockPos pos = core.m_121955_(block.offset());
                placed.add(pos);
                host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " "
                        + ForgeRegistries.BLOCKS.getKey(block.block()));
            }
            host.run("/setblock 237000 64 0 teldavo_cultivation:alchemy_core");
            AlchemyCoreBlockEntity furnace = (AlchemyCoreBlockEntity) host.level.m_7702_(core);
            furnace.setCurrentQi(1000L);
            // The network: a powered machine core east of the furnace, a cabinet west of it whose disk holds flowers.
            TechBlockEntity reservoir = place(host, core.m_122030_(2), "low_qiankun_reservoir", placed);
            place(host, core.m_122029_(), "taichu_machine_core", placed);
            TechBlockEntity cabinet = place(host, core.m_122024_(), "naxu_array_cabinet", placed);
            reservoir.addQi(5000L);
            ItemStack disk = new ItemStack(TechContent.ITEMS.stream().map(r -> r.get())
                    .filter(i -> i instanceof StorageDiskItem d && d.tier == 0).findFirst().orElseThrow());
            ((VersionedStorage) StorageDiskItem.handler(disk, () -> {})).insertMatching(
                    new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 10), false, false);
            cabinet.items.setStackInSlot(0, disk);

            host.player.m_6021_(237_000.5, 64, 3.5);
            host.player.m_150109_().m_6836_(9, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get()));
            host.run("click 237000 64 0");
            AlchemyScreen screen = assertInstanceOf(AlchemyScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            float scale = screen.canvasScale();
            MachineScreenLayout.Rect bounds = screen.displayBounds();
            // The automation tab, right of the furnace (drawn at left + 182, top + 3).
            host.run("mouse " + (bounds.x() + 190 * scale) + " " + (bounds.y() + 10 * scale) + " click");
            bounds = screen.displayBounds();
            // The panel's toggle (drawn at left - 88, top + 132; the panel's bounds start at left - 100).
            host.run("mouse " + (bounds.x() + 47 * scale) + " " + (bounds.y() + 141 * scale) + " click");
            host.run("tick 1");
            assertTrue(furnace.automation().enabled, "the toggle reaches the core: " + TestHost.output());
            // The first ingredient's filter: a flower taken up and clicked on the first filter slot.
            AlchemyMenu menu = screen.m_6262_();
            host.run("slot " + (AlchemyCoreBlockEntity.CONTAINER_SIZE));
            host.run("slot " + menu.automationStart);
            host.run("slot " + (AlchemyCoreBlockEntity.CONTAINER_SIZE));
            host.run("tick 40");
            assertTrue(furnace.isCrafting(), "the automation loads the flowers and starts a batch: " + TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_150109_().m_6836_(9, ItemStack.f_41583_);
            host.player.m_6021_(x, y, z);
            host.run("tick 1");
        }
    }

    private static TechBlockEntity place(Launcher host, BlockPos pos, String id, List<BlockPos> placed) {
        placed.add(pos);
        host.level.m_7731_(pos, TechContent.BLOCKS.get(id).get().m_49966_(), 3);
        return (TechBlockEntity) host.level.m_7702_(pos);
    }
}
