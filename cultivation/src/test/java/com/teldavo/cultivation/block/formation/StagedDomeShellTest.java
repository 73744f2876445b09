package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A dome too big to raise at once is raised by the shell scheduler over ticks, and taken down by it once its plate is broken. */
class StagedDomeShellTest {
    @Test
    void aBrokenPlatesStagedDomeIsClearedOverTicks() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        // Radius 34 is past the volume raised at once; mid-chunk, the plate's chunk holds the shell's top and bottom cells.
        BlockPos core = new BlockPos(131_208, 80, 8), flag = core.m_122030_(3), top = core.m_6630_(34), bottom = core.m_6625_(34);
        try {
            level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("staged dome", Map.of(flag, 34), 34));
            // The shell's chunks are made as the scheduler reaches them, each with the structures the world starts there; the scheduler works
            // a fixed time slice a tick, so a busy machine takes more ticks.
            for (int i = 0; i < 200 && !(level.m_8055_(top).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                    && level.m_8055_(bottom).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())); i++) host.run("tick 50");
            assertTrue(level.m_8055_(top).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()), "the scheduler raised the top cell");
            assertTrue(level.m_8055_(bottom).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()));
            host.run("/setblock 131208 80 8 minecraft:air");
            for (int i = 0; i < 200 && !(level.m_8055_(top).m_60795_() && level.m_8055_(bottom).m_60795_()); i++) host.run("tick 50");
            assertTrue(level.m_8055_(top).m_60795_(), "the broken plate's dome is cleared");
            assertTrue(level.m_8055_(bottom).m_60795_());
        } finally {
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(flag, Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
