/*
 * Drives the formation core plate's screen through the test host's command strings: each test sets
 * blocks with /setblock, prepares the plate on its block entity, opens the screen by clicking the
 * plate and presses buttons by their translation keys. Results are read on the server through
 * isActivated, from the newest SyncFormationPreviewPacket tag, or from the host's output text.
 * Each test uses its own x coordinate, and its finally closes the screen, hands the player back
 * the coordinates saved before the try and clears the placed blocks.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.network.SyncFormationPreviewPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * A placed plate with a linked flag and qi is switched on and off from its screen, and runs meanwhile; while its
 * protection recovers, start is inactive.
 */
class FormationScreenClientJobTest {
    @Test
    void startAndStopOnThePlatesScreenSwitchTheFormation() {
        Launcher host = TestHost.get();
        // The flag is offset three along x, so it lands at 39403 64 150, the spot the second
        // /setblock fills.
        BlockPos pos = new BlockPos(39400, 64, 150), flag = pos.m_7918_(3, 0, 0);
        // Read before the try so the finally can hand them back even when an assertion fails
        // midway.
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.run("/setblock 39400 64 150 teldavo_cultivation:low_formation_core_plate");
            host.run("/setblock 39403 64 150 teldavo_cultivation:low_storage_flag");
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            // The link and the 10,000 qi are set on the block entity directly, so only the
            // screen's buttons are driven by input.
            plate.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            plate.addQi(10_000L);
            host.player.m_6021_(39401.5, 64, 151.5);
            host.run("click 39400 64 150");
            // Passing TestHost.output() as the message makes a failure show what the host logged
            // up to here.
            assertInstanceOf(FormationScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("press screen.teldavo_cultivation.formation.start");
            assertTrue(plate.isActivated(), TestHost.output());
            // A hundred ticks with the formation running; the second check shows that running
            // alone does not switch it off.
            host.run("tick 100");
            assertTrue(plate.isActivated(), "the formation keeps running");
            host.run("press screen.teldavo_cultivation.formation.stop");
            // There is no tick between the stop press and this check, so the press has to take
            // effect on the plate at once.
            assertFalse(plate.isActivated(), TestHost.output());
        } finally {
            host.run("close");
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(flag, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void closingTheScreenSwitchesAFlagsPreviewOff() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39800, 64, 150), flag = pos.m_7918_(3, 0, 0);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.run("/setblock 39800 64 150 teldavo_cultivation:low_formation_core_plate");
            host.run("/setblock 39803 64 150 teldavo_cultivation:low_storage_flag");
            ((FormationCorePlateBlockEntity) host.level.m_7702_(pos)).linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_STORAGE_FLAG.get());
            host.player.m_6021_(39801.5, 64, 151.5);
            host.run("click 39800 64 150");
            // Each step here is followed by one tick before the packet is read, giving the preview
            // sync a tick to come through.
            host.run("tick 1");
            host.run("press screen.teldavo_cultivation.formation.preview");
            host.run("tick 1");
            // The Flag key in the latest preview tag marks the flag's preview as on; after the
            // close it has to be gone.
            assertTrue(SyncFormationPreviewPacket.latest().m_128441_("Flag"), TestHost.output());
            host.run("close");
            host.run("tick 1");
            assertFalse(SyncFormationPreviewPacket.latest().m_128441_("Flag"), TestHost.output());
        } finally {
            host.run("close");
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(flag, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void startIsInactiveWhileTheProtectionRecovers() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(39700, 64, 150);
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.run("/setblock 39700 64 150 teldavo_cultivation:low_formation_core_plate");
            ((FormationCorePlateBlockEntity) host.level.m_7702_(pos)).startProtectionRecovery();
            host.player.m_6021_(39700.5, 64, 152.5);
            host.run("click 39700 64 150");
            // Drains the output so the check below sees only what the start press produced.
            TestHost.output();
            host.run("press screen.teldavo_cultivation.formation.start");
            assertTrue(TestHost.output().contains("the button is inactive"), "start waits for the recovery");
        } finally {
            host.run("close");
            host.player.m_6021_(x, y, z);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
