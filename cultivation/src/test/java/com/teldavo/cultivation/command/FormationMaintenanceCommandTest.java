/*
 * Drives the barrier purge through the host and watches the pending job count it exposes for
 * tests. The first test places a barrier far from spawn, moves the player beside it, queues a
 * forced purge of radius 8, and ticks the host until the barrier is gone. The second feeds
 * out-of-range and non-numeric radii and checks that the count does not move.
 */
package com.teldavo.cultivation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The operator's barrier purge: it queues an audit that clears barriers no dome holds; its radius stays within 1..512. */
class FormationMaintenanceCommandTest {
    @Test
    void purgeQueuesAnAuditThatClearsAnOrphanBarrier() {
        Launcher host = TestHost.get();
        BlockPos barrier = new BlockPos(10_100, 70, 100);
        Vec3 home = host.player.m_20182_();
        host.level.m_7731_(barrier, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 3);
        host.player.m_6034_(10_101, 70, 101);
        TestHost.output();
        // The count is read first rather than assumed to be zero, since other work on the shared
        // host may already have jobs queued.
        int before = FormationMaintenanceCommand.pendingJobsForGameTest();
        try {
            assertEquals(1, host.command("xxformation purge 8 force"));
            assertTrue(TestHost.output().contains("Shell audit queued"));
            assertEquals(before + 1, FormationMaintenanceCommand.pendingJobsForGameTest());
            // The chunks the player's view loads queue their own scans too, so the wait is for the barrier itself.
            for (int i = 0; i < 400 && !host.level.m_8055_(barrier).m_60795_(); i++) {
                host.tick(1);
            }
            // Checked again after the loop, because the loop also stops after 400 ticks whether or
            // not the barrier has gone.
            assertTrue(host.level.m_8055_(barrier).m_60795_(), "the orphan barrier is cleared");
        } finally {
            // The finally resets the block and the player's position, so the shared host is left
            // as it was found whether or not the audit ran.
            host.level.m_7731_(barrier, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }

    @Test
    void aRadiusOutsideOneTo512IsRefusedAndQueuesNothing() {
        Launcher host = TestHost.get();
        int before = FormationMaintenanceCommand.pendingJobsForGameTest();
        assertEquals(0, host.command("xxformation purge 0"));
        assertEquals(0, host.command("xxformation purge 513"));
        // A radius that is not a number is refused the same way, with result 0.
        assertEquals(0, host.command("xxformation purge many"));
        assertEquals(before, FormationMaintenanceCommand.pendingJobsForGameTest());
    }
}
