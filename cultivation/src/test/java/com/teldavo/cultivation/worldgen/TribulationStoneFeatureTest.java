/*
 * Runs the tribulation stone feature with a random source whose bounded int draws are all 0, over
 * a stone block set under a high spot. Placement must fail twenty blocks lower and succeed at the
 * high spot. placeStone must then refuse the occupied spot and a spot three blocks along x. Both
 * blocks the test sets are reset to air in finally.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import org.junit.jupiter.api.Test;

class TribulationStoneFeatureTest {
    private static final BlockPos HIGH = new BlockPos(16010, 150, 10);

    /** A random source whose every int draw is 0: the feature's one-in-a-thousand roll comes up. */
    private static RandomSource luckyRoll() {
        // Only the bounded int draw is overridden; every other draw still comes from the seeded
        // legacy source.
        return new net.minecraft.world.level.levelgen.LegacyRandomSource(0L) {
            @Override
            public int m_188503_(int bound) {
                return 0;
            }
        };
    }

    @Test
    void aLuckyRollAtAltitudePlacesOneDepositOnSturdyGround() {
        Launcher host = TestHost.get();
        TribulationStoneFeature feature = new TribulationStoneFeature(NoneFeatureConfiguration.f_67815_);
        // The stone set here is the sturdy support the deposit at HIGH stands on.
        host.level.m_7731_(HIGH.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        try {
            // At y 130 the same winning roll places nothing, so the roll alone does not decide
            // placement.
            assertFalse(feature.m_142674_(new FeaturePlaceContext<>(host.level, luckyRoll(), HIGH.m_6625_(20), new NoneFeatureConfiguration())));
            assertTrue(feature.m_142674_(new FeaturePlaceContext<>(host.level, luckyRoll(), HIGH, new NoneFeatureConfiguration())));
            assertEquals(ModBlocks.TRIBULATION_STONE_DEPOSIT.get(), host.level.m_8055_(HIGH).m_60734_());
            assertFalse(TribulationStoneFeature.placeStone(host.level, HIGH), "an occupied spot takes no second deposit");
            // Nothing the test sets lies under x 16013, which is what makes this spot fail.
            assertFalse(TribulationStoneFeature.placeStone(host.level, HIGH.m_7918_(3, 0, 0)), "no sturdy face below");
        } finally {
            // Resetting both blocks in finally runs even when an assertion fails, so the shared
            // level keeps neither deposit nor support.
            host.level.m_7731_(HIGH, Blocks.f_50016_.m_49966_(), 2);
            host.level.m_7731_(HIGH.m_7495_(), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
