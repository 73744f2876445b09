/*
 * Drives the host through text commands to play a whole compass session as a player would.
 * host.run takes slash commands, used to teleport and set blocks, and plain commands that hold an
 * item, move a key, click a block, press a screen button or close the screen. Assertions then read
 * the server's player and the plate's block entity. The order matters: flags are linked while
 * sneak is held, the key is released, and only then does a click on the plate open the screen with
 * the start button.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * With the sneak key held, the formation compass locks on a core plate and links a flag to it; let go, a click opens
 * the plate's screen, whose start button raises the formation.
 */
class FormationCompassClientJobTest {
    /**
     * Formats a position as the space-separated x y z that both setblock and click take.
     */
    private static String at(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    @Test
    void sneakingLocksTheCompassOnThePlateAndItsScreenStartsTheFormation() {
        Launcher host = TestHost.get();
        // Bare plains: no generated sect's territory reaches this spot.
        BlockPos plate = new BlockPos(47400, 64, 300), flag = plate.m_7918_(3, 0, 0);
        Vec3 home = host.player.m_20182_();
        // Starts with no screen open; the finally block closes any screen again.
        host.run("close");
        try {
            host.run("/tp Dev 47400.5 64 298.5");
            for (BlockPos pos : new BlockPos[] {plate, flag}) {
                // Nether bricks go under both the plate and the flag before they are set.
                host.run("/setblock " + at(pos.m_7495_()) + " minecraft:nether_bricks");
            }
            host.run("/setblock " + at(plate) + " teldavo_cultivation:low_formation_core_plate");
            host.run("/setblock " + at(flag) + " teldavo_cultivation:low_storage_flag");
            host.run("hold teldavo_cultivation:formation_compass");
            host.run("key key.sneak down");
            assertTrue(host.player.m_6144_(), "the server's player sneaks while the key is held");
            // With sneak held, the first click picks the plate and the second links the flag to
            // it.
            host.run("click " + at(plate));
            host.run("click " + at(flag));
            host.run("key key.sneak up");
            assertFalse(host.player.m_6144_());
            FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            // TestHost.output() serves as the failure message, so a failed link reports it.
            assertEquals(1, core.getConnectedFlagViews().size(), TestHost.output());
            // Qi is added before the screen is opened, ahead of the start button.
            core.addQi(10L);
            host.run("click " + at(plate));
            host.run("press screen.teldavo_cultivation.formation.start");
            assertTrue(core.isActivated(), TestHost.output());
        } finally {
            host.run("close");
            // Clears the flag and plate first, then the bricks beneath them.
            for (BlockPos pos : new BlockPos[] {flag, plate, flag.m_7495_(), plate.m_7495_()}) {
                host.run("/setblock " + at(pos) + " minecraft:air");
            }
            // Returns the player to the position saved before the teleport.
            host.run("/tp Dev " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_);
        }
    }
}
