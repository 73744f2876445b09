/*
 * Checks the broken thunder tree feature against its own plan. A placement with seed 5 at a
 * prepared origin must succeed and match, log for log and axis for axis, the plan the feature
 * computes for that origin and seed. Then, through the feature's test hooks, it checks that a
 * placement is refused when a block is in the way or the ground block is wrong, that a refusal
 * writes nothing, and that a plan reaching past the build height is rejected. The finally block
 * empties the whole box the test touched.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModFeatures;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import org.junit.jupiter.api.Test;

class BrokenThunderTreeFeatureTest {
    @Test
    void theTreeGrowsOnDirtAllOrNothing() {
        Launcher host = TestHost.get();
        // The origin lies far out on x, so the blocks written here stay apart from the areas the
        // other tests prepare.
        BlockPos origin = new BlockPos(16300, 65, 40);
        BlockState log = Blocks.f_49999_.m_49966_();
        BlockStateConfiguration config = new BlockStateConfiguration(log);
        host.level.m_7731_(origin.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
        try {
            assertTrue(ModFeatures.BROKEN_THUNDER_TREE.get().m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(5L), origin, config)));
            // The plan is derived only from the origin and the seed, so it has to use the same 5
            // as the placement above for the block-by-block comparison to hold.
            List<BrokenThunderTreeFeature.PlannedLog> plan = BrokenThunderTreeFeature.planForGameTest(origin, 5L);
            for (BrokenThunderTreeFeature.PlannedLog planned : plan) {
                BlockState placed = host.level.m_8055_(planned.pos());
                assertTrue(placed.m_60713_(Blocks.f_49999_), "log at " + planned.pos());
                assertEquals(planned.axis(), placed.m_61143_(RotatedPillarBlock.f_55923_));
            }
            // Logs in the origin's own x and z column are counted as the trunk. A plan with logs
            // at origin height and the two blocks above it, plus side logs elsewhere, counts 3.
            int trunk = (int) plan.stream().filter(p -> p.pos().m_123341_() == origin.m_123341_() && p.pos().m_123343_() == origin.m_123343_()).count();
            assertTrue(trunk >= 3 && trunk <= 5, "trunk of 3 to 5 logs: " + trunk);

            // Leaves near the planned logs, stone instead of dirt: nothing is written.
            BlockPos other = origin.m_7918_(20, 0, 0);
            host.level.m_7731_(other.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
            host.level.m_7731_(other.m_7918_(1, 1, 0), Blocks.f_50050_.m_49966_(), 2);
            // The same seed gives the same plan shape, shifted 20 east, so the block set at one
            // east and one up lands next to the planned logs, and the refusal comes from that
            // block.
            assertFalse(BrokenThunderTreeFeature.placeForGameTest(host.level, other, log, 5L));
            // The origin is checked after the refusal to show the planned trunk was not partly
            // written before the check failed.
            assertTrue(host.level.m_8055_(other).m_60795_(), "a refused tree leaves no log");
            // The blocker is cleared before the ground block is changed, so this second refusal
            // can only come from the ground.
            host.level.m_7731_(other.m_7918_(1, 1, 0), Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(other.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            assertFalse(BrokenThunderTreeFeature.placeForGameTest(host.level, other, log, 5L), "stone is no ground for the tree");
            // The origin is two blocks under the upper limit passed in, so a trunk of at least
            // three logs, the range asserted above for seed 5, cannot fit.
            assertFalse(BrokenThunderTreeFeature.planFitsBuildHeightForGameTest(new BlockPos(0, host.level.m_151558_() - 2, 0), 5L,
                    host.level.m_141937_(), host.level.m_151558_()), "a tree that would reach past the build limit");
        } finally {
            // The box runs from 3 west to 23 east of the origin, so it also clears the second
            // origin, its blocker and the blocks set under both origins.
            for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-3, -1, -3), origin.m_7918_(23, 8, 3))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
