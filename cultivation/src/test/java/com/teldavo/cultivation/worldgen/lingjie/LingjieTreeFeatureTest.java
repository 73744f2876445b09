/*
 * Grows each wood in LingjieContent.WOODS from its registered lingjie_<wood>_tree feature, with
 * trees 20 blocks apart along x. For each tree it checks for a log five above the origin and more
 * than ten leaves inside a 13 by 17 by 13 box, each leaf with a distance from 1 to 6. Direct calls
 * to LingjieTreeFeature.grow must then refuse a spot on stone and a spot whose trunk path is
 * blocked, and the blocked origin must be left unwritten. The finally block resets the whole test
 * area.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class LingjieTreeFeatureTest {
    @SuppressWarnings("unchecked")
    @Test
    void everyWoodGrowsItsLogsAndConnectedLeavesOnDirtOnly() {
        Launcher host = TestHost.get();
        BlockPos start = new BlockPos(16400, 65, 60);
        // The loaded box reaches 120 east and 80 south, far enough for the farthest tree origin
        // and the refusal spots at z offsets 40 and 80.
        TestHost.keepLoaded(host.level, start, start.m_7918_(6 * 20, 0, 80));
        try {
            for (int i = 0; i < LingjieContent.WOODS.length; i++) {
                String wood = LingjieContent.WOODS[i];
                BlockPos origin = start.m_7918_(i * 20, 0, 0);
                host.level.m_7731_(origin.m_7495_(), Blocks.f_50440_.m_49966_(), 2);
                // The registry returns an untyped feature, and the unchecked cast is what allows
                // it to be placed with a NoneFeatureConfiguration.
                Feature<NoneFeatureConfiguration> tree = (Feature<NoneFeatureConfiguration>) ForgeRegistries.FEATURES.getValue(
                        new ResourceLocation("teldavo_cultivation", "lingjie_" + wood + "_tree"));
                // A fixed seed of 11 gives each wood the same shape on every run, so the counts
                // below are repeatable.
                assertTrue(tree.m_142674_(new FeaturePlaceContext<>(host.level, RandomSource.m_216335_(11L), origin, new NoneFeatureConfiguration())), wood);
                assertTrue(host.level.m_8055_(origin.m_6630_(5)).m_60713_(LingjieContent.block(wood + "_log")), wood + " trunk");
                int leaves = 0;
                for (BlockPos p : BlockPos.m_121940_(origin.m_7918_(-6, 0, -6), origin.m_7918_(6, 16, 6))) {
                    BlockState state = host.level.m_8055_(p);
                    if (state.m_60713_(LingjieContent.block(wood + "_leaves"))) {
                        leaves++;
                        // Leaf distances from 1 to 6 tie each leaf to a log within six steps, so a
                        // crown cut off from its trunk fails here.
                        int distance = state.m_61143_(LeavesBlock.f_54418_);
                        assertTrue(distance >= 1 && distance <= 6, wood + " leaf distance " + distance);
                    }
                }
                // Any more than ten leaves in the box passes. The check needs a crown but no exact
                // shape.
                assertTrue(leaves > 10, wood + " has a crown: " + leaves);
            }
            BlockPos stone = start.m_7918_(0, 0, 40);
            host.level.m_7731_(stone.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            assertFalse(LingjieTreeFeature.grow(host.level, stone, RandomSource.m_216335_(11L), "cloud_pine"), "stone is no ground");
            BlockPos blocked = start.m_7918_(0, 0, 80);
            host.level.m_7731_(blocked.m_7495_(), Blocks.f_50493_.m_49966_(), 2);
            // The block at height 4 sits inside the trunk's path, which the log check at height 5
            // shows reaches that far.
            host.level.m_7731_(blocked.m_6630_(4), Blocks.f_50069_.m_49966_(), 2);
            assertFalse(LingjieTreeFeature.grow(host.level, blocked, RandomSource.m_216335_(11L), "cloud_pine"), "stone in the trunk's way");
            // The origin itself must be unchanged, so grow has to decide to refuse before it
            // places any block.
            assertTrue(host.level.m_8055_(blocked).m_60795_(), "a refused tree writes nothing");
        } finally {
            // The box runs from 8 west, 1 down and 8 north out to 120 east, 20 up and 88 south. It
            // covers every crown, ground block and refusal spot written above.
            for (BlockPos p : BlockPos.m_121940_(start.m_7918_(-8, -1, -8), start.m_7918_(6 * 20, 20, 88))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
