/*
 * Raises a radius-4 dome from a high-tier plate and checks every barrier found in the surrounding
 * 13-block cube. For each one it asks the dome handler which plate owns the protected shell at
 * that position, and the answer must be this same plate. The closing count check stops the loop
 * from passing when no barrier was raised at all.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Every barrier block a started plate raises is its dome's protected shell, the shell its attackers aim at. */
class FormationShellBandTest {
    @Test
    void theRaisedShellIsTheShellTheDomeOwns() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        BlockPos core = new BlockPos(116_100, 80, 20);
        BlockPos flag = new BlockPos(116_100, 80, 23);
        TestHost.keepLoaded(level, core, flag);
        try {
            level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("shell band", Map.of(flag, 4), 4));
            int barriers = 0;
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-6, -6, -6), core.m_7918_(6, 6, 6))) {
                if (!level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) continue;
                barriers++;
                // assertSame checks identity, so another instance standing for the same plate
                // would fail; the message gives the barrier's offset from the core.
                assertSame(plate, SectProtectionDomeHandler.domeOwningProtectedShell(level, pos),
                        "a raised barrier block lies on the dome's own shell: " + pos.m_121996_(core));
            }
            // Without this check, a dome that raised nothing would pass the loop with zero
            // assertions.
            assertTrue(barriers > 0, "the started plate raises its shell");
        } finally {
            // The plate is broken first so it can take down its own shell before the cube sweep
            // resets whatever remains.
            level.m_46961_(core, false);
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-6, -6, -6), core.m_7918_(6, 6, 6))) {
                if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
