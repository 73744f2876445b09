package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.city.CityFeature;
import host.Launcher;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The mod's features and structures, placed from the data packs' world-gen entries by the operator's /place. */
class ModFeaturesTest {
    @Test
    void placePutsAFeatureAndAStructureIntoTheWorldAndTheCityIsAFeature() {
        Launcher host = TestHost.get();
        assertInstanceOf(CityFeature.class, ForgeRegistries.FEATURES.getValue(new ResourceLocation("teldavo_cultivation", "city")));
        int x = 30000, z = 30000;
        Map<BlockPos, BlockState> before = new HashMap<>();
        try {
            // A patch of grass on stone to grow on.
            for (int dx = -16; dx <= 16; dx++) {
                for (int dz = -16; dz <= 16; dz++) {
                    for (int y = 60; y <= 63; y++) {
                        host.level.m_7731_(new BlockPos(x + dx, y, z + dz), y == 63 ? Blocks.f_50440_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
            snapshot(host, x, z, before);
            TestHost.output();
            assertEquals(1, host.command("place feature teldavo_cultivation:lingjie_cloud_pine_tree " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            assertTrue(changed(host, before) > 0, "the tree's blocks are in the world");

            snapshot(host, x, z, before);
            assertEquals(1, host.command("place structure teldavo_cultivation:realm_gate_ruin " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.structure.success"));
            assertTrue(changed(host, before) > 0, "the ruin's blocks are in the world");

            assertEquals(0, host.command("place feature teldavo_cultivation:no_such_feature"));
            assertTrue(TestHost.output().contains("commands.place.feature.invalid"));
        } finally {
            for (int dx = -48; dx <= 48; dx++) {
                for (int dz = -48; dz <= 48; dz++) {
                    for (int y = 40; y < 140; y++) {
                        host.level.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                    }
                }
            }
        }
    }

    private static void snapshot(Launcher host, int x, int z, Map<BlockPos, BlockState> into) {
        into.clear();
        for (int dx = -48; dx <= 48; dx++) {
            for (int dz = -48; dz <= 48; dz++) {
                for (int y = 40; y < 140; y++) {
                    BlockPos pos = new BlockPos(x + dx, y, z + dz);
                    into.put(pos, host.level.m_8055_(pos));
                }
            }
        }
    }

    private static int changed(Launcher host, Map<BlockPos, BlockState> before) {
        int changed = 0;
        for (Map.Entry<BlockPos, BlockState> entry : before.entrySet()) {
            if (host.level.m_8055_(entry.getKey()) != entry.getValue()) {
                changed++;
            }
        }
        return changed;
    }
}
