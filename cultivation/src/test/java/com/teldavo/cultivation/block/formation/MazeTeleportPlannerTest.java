/*
 * Lays a 25-by-25 floor one level below a maze plate, puts a zombie at the plate's position and
 * follows where it goes over ticks. While the floor is magma the zombie must stay exactly where it
 * started. Once the floor is replaced it must end more than 5 blocks from the centre at the
 * centre's height. The finally block removes the zombie and resets the plate, the flag and the
 * floor.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A maze formation throws an intruder out of its sphere, but never onto burning ground. */
class MazeTeleportPlannerTest {
    /**
     * Sets every cell from -12 to +12 on x and z one level below the centre, a 25 by 25 square
     * that reaches well past the radius-4 sphere.
     */
    private static void floor(Launcher host, BlockPos center, Block block) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) host.level.m_7731_(center.m_7918_(dx, -1, dz), block.m_49966_(), 3);
        }
    }

    @Test
    void anIntruderOverMagmaEverywhereStaysUntilSafeGroundAppears() {
        Launcher host = TestHost.get();
        BlockPos center = new BlockPos(58300, 101, 300), flag = center.m_7918_(0, 0, 3);
        Zombie intruder = EntityType.f_20501_.m_20615_(host.level);
        try {
            floor(host, center, Blocks.f_50450_);
            host.level.m_7731_(center, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_(), 3);
            FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) host.level.m_7702_(center);
            // The maze flag gets radius 4 through the generated-sect path, and configure must
            // return true before the intruder is added.
            assertTrue(core.configureGeneratedSectArray("Maze", Map.of(flag, 4), 4));
            Vec3 start = Vec3.m_82539_(center.m_122029_());
            intruder.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            intruder.m_21557_(true);
            host.level.m_7967_(intruder);

            // Sixty ticks give the maze repeated chances to act; equality with the exact start
            // vector shows that no throw happened.
            host.tick(60);
            assertEquals(start, intruder.m_20182_(), "every landing stands on magma: the intruder is left where it was");

            // Replacing the same square changes only the floor, so any move after this is down to
            // the ground becoming safe.
            floor(host, center, Blocks.f_50069_);
            host.tick(20);
            // Comparing squared distance with 5 squared avoids a square root and requires a
            // landing beyond the radius-4 sphere.
            assertTrue(intruder.m_20182_().m_82557_(Vec3.m_82512_(center)) > 5.0D * 5.0D,
                    "on safe ground it is thrown out of the maze: " + intruder.m_20182_());
            // The landing y must match the centre's y within 0.01, so the throw keeps the intruder
            // on the floor level.
            assertEquals(center.m_123342_(), intruder.m_20186_(), 0.01D);
        } finally {
            intruder.m_146870_();
            host.level.m_7731_(flag, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(center, Blocks.f_50016_.m_49966_(), 3);
            floor(host, center, Blocks.f_50016_);
        }
    }
}
