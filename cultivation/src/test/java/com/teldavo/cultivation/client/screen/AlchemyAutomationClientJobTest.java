package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.alchemy.AlchemyFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.technology.IndexedStorage;
import com.teldavo.cultivation.technology.MachineScreenLayout;
import com.teldavo.cultivation.technology.StorageDiskItem;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechNetworks;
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
 * The alchemy core's automation as a player runs it: the furnace, a machine core, a disk cabinet, a storage
 * mirror and a spirit vein core placed by hand; the vein core draws qi orbs and feeds the network and the
 * furnace; the disk goes into the cabinet and the flowers into the network through the mirror; the alchemy
 * screen's toggle and filter switch the automation on, and it brews the flowers by itself.
 */
class AlchemyAutomationClientJobTest {
    @Test
    void aPlayersNetworkAndTheScreensToggleBrewTheFlowersByThemselves() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(237_000, 64, 0);
        List<BlockPos> placed = new ArrayList<>(List.of(core, core.m_122029_(), core.m_122024_(), core.m_122019_(),
                core.m_122029_().m_122019_()));
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            for (AlchemyFurnaceStructure.RequiredBlock block : AlchemyFurnaceStructure.requiredBlocks()) {
                BlockPos pos = core.m_121955_(block.offset());
                placed.add(pos);
                host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " "
                        + ForgeRegistries.BLOCKS.getKey(block.block()));
            }
            host.run("/setblock 237000 64 0 teldavo_cultivation:alchemy_core");
            host.run("/tp Dev 237000.5 64 3.5");
            // Each block is placed on the furnace floor beside the core: machine core east, cabinet west,
            // mirror south, the spirit vein core south of the machine core.
            host.run("hold teldavo_cultivation:taichu_machine_core");
            host.run("click 237001 63 0");
            host.run("hold teldavo_cultivation:naxu_array_cabinet");
            host.run("click 236999 63 0");
            host.run("hold teldavo_cultivation:naxu_storage_mirror");
            host.run("click 237000 63 1");
            host.run("hold teldavo_cultivation:high_spirit_vein_core");
            host.run("click 237001 63 1");
            host.run("hold minecraft:air");
            AlchemyCoreBlockEntity furnace = (AlchemyCoreBlockEntity) host.level.m_7702_(core);
            for (int i = 0; i < 60 && !(TechNetworks.powered(host.level, core) && furnace.getCurrentQi() >= 10); i++) {
                host.run("tick 20");
            }
            assertTrue(TechNetworks.powered(host.level, core), "the vein core's qi powers the network: " + TestHost.output());

            host.run("hold teldavo_cultivation:cangwu_jade_low");
            host.run("click 236999 64 0");
            host.run("slot 37");
            host.run("slot 0");
            host.run("close");
            host.run("/give Dev teldavo_cultivation:spirit_gathering_flower 3");
            host.run("click 237000 64 1");
            host.run("slot 99 0 QUICK_MOVE");
            host.run("close");
            TechBlockEntity cabinet = (TechBlockEntity) host.level.m_7702_(core.m_122024_());
            assertEquals(3, flowers(cabinet), "the mirror puts the flowers on the cabinet's disk: " + TestHost.output());

            host.run("/give Dev teldavo_cultivation:spirit_gathering_flower 1");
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
            // The first ingredient's filter: the flower in the first hotbar slot taken up, clicked on the
            // first filter slot and put back.
            int hotbar = AlchemyCoreBlockEntity.CONTAINER_SIZE + 27;
            host.run("slot " + hotbar);
            host.run("slot " + screen.m_6262_().automationStart);
            host.run("slot " + hotbar);
            host.run("close");
            host.run("tick 400");
            assertTrue(flowers(cabinet) < 3 && CultivationCapability.get(host.player).orElseThrow().getAlchemyXp() > 0,
                    "the automation brews the network's flowers and pays the brewer: " + TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            placed.forEach(pos -> host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            host.player.m_6021_(x, y, z);
            host.run("tick 1");
        }
    }

    private static int flowers(TechBlockEntity cabinet) {
        return ((IndexedStorage) StorageDiskItem.handler(cabinet.items.getStackInSlot(0), () -> {}))
                .extractMatching(new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get()), 64, true).m_41613_();
    }
}
