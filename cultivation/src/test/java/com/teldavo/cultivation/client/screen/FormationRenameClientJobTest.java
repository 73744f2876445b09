package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The plate's name box is clicked, a name typed into it, and the rename button clicked: the plate takes the name. */
class FormationRenameClientJobTest {
    @Test
    void aNameTypedIntoThePlatesScreenRenamesTheFormation() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39500, 64, 150);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.run("/setblock 39500 64 150 teldavo_cultivation:low_formation_core_plate");
            host.player.m_6021_(39500.5, 64, 152.5);
            host.run("click 39500 64 150");
            assertInstanceOf(FormationScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // The name box is at 305,53 (80x14) and the rename button at 387,53 (40x14) on the 427x240 screen.
            host.run("mouse 310 58 click");
            host.run("type Jade Gate");
            host.run("mouse 400 58 click");
            assertEquals("Jade Gate", ((FormationCorePlateBlockEntity) host.level.m_7702_(pos)).getCustomName(), TestHost.output());
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
