package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import host.Launcher;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The plate's name box is clicked, a name typed into it, and the rename button clicked: the plate takes the name. A
 * named plate's box opens with its name, and rename without an edit keeps it.
 */
class FormationRenameClientJobTest {
    /** A low formation core plate set at pos; after the body the screen closes, the player goes back and the plate goes. */
    private static void withPlate(BlockPos pos, Consumer<Launcher> body) {
        Launcher host = TestHost.get();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.run("/setblock " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                    + " teldavo_cultivation:low_formation_core_plate");
            body.accept(host);
        } finally {
            host.run("mouse 0 0");
            host.run("close");
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aNameTypedIntoThePlatesScreenRenamesTheFormation() {
        BlockPos pos = new BlockPos(39500, 64, 150);
        withPlate(pos, host -> {
            host.player.m_6021_(39500.5, 64, 152.5);
            host.run("click 39500 64 150");
            assertInstanceOf(FormationScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // The name box is at 305,53 (80x14) and the rename button at 387,53 (40x14) on the 427x240 screen.
            host.run("mouse 310 58 click");
            host.run("type Jade Gate");
            host.run("mouse 400 58 click");
            assertEquals("Jade Gate", ((FormationCorePlateBlockEntity) host.level.m_7702_(pos)).getCustomName(), TestHost.output());
        });
    }

    @Test
    void aNamedPlatesBoxOpensWithItsNameAndAnUneditedRenameKeepsIt() {
        BlockPos pos = new BlockPos(39600, 64, 150);
        withPlate(pos, host -> {
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            plate.setCustomName("Jade Gate");
            host.player.m_6021_(39600.5, 64, 152.5);
            host.run("click 39600 64 150");
            host.run("press screen.teldavo_cultivation.formation.rename");
            assertEquals("Jade Gate", plate.getCustomName(), TestHost.output());
            host.run("mouse 310 58 click");
            host.run("type !");
            assertTrue(TestHost.output().contains("holds \"Jade Gate!\""), "the box holds the plate's name");
        });
    }
}
