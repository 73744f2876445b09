/*
 * Checks the mod's world-gen features and structures by running /place through the shared TestHost
 * and then reading the level. Most tests work at their own far-off x/z, build terrain with
 * ground(), record a region with snapshot(), place, and count the positions that differ with
 * changed(). snapshot must run after the terrain is built and before the command, or the terrain
 * edits would be counted as placed blocks. Before randomized placements the level's random is
 * reseeded so the same blocks are written on every run. Cleanup sits in finally blocks so a failed
 * assertion still resets the area.
 */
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
    /**
     * Confirms the city id resolves to a CityFeature, places a tree feature and then a ruin
     * structure on a prepared patch, and finally checks that an unknown feature id is rejected;
     * the command returns 1 on success and 0 on refusal, and output is matched on translation
     * keys.
     */
    @Test
    void placePutsAFeatureAndAStructureIntoTheWorldAndTheCityIsAFeature() {
        Launcher host = TestHost.get();
        assertInstanceOf(CityFeature.class, ForgeRegistries.FEATURES.getValue(new ResourceLocation("teldavo_cultivation", "city")));
        // Kept apart from the x/z the other tests use, so their edits stay out of this test's
        // 97-wide cleanup box.
        int x = 30000, z = 30000;
        Map<BlockPos, BlockState> before = new HashMap<>();
        // The finally block sets the whole x±48, z±48, y 40 to 139 box to air, the same box
        // snapshot() records, even when an assertion fails.
        try {
            // A patch of grass on stone to grow on.
            for (int dx = -16; dx <= 16; dx++) {
                for (int dz = -16; dz <= 16; dz++) {
                    for (int y = 60; y <= 63; y++) {
                        // The y 63 layer gets one block state and y 60 to 62 another, giving a
                        // four-deep base 33x33 wide whose top sits just under the y 64 the place
                        // commands use.
                        host.level.m_7731_(new BlockPos(x + dx, y, z + dz), y == 63 ? Blocks.f_50440_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
            // Taken after the patch is built, so the patch itself is not counted; 97 by 97 columns
            // of 100 heights puts 940,900 positions in the map.
            snapshot(host, x, z, before);
            // Drains the output gathered so far, so the contains check below sees only the place
            // command's messages.
            TestHost.output();
            assertEquals(1, host.command("place feature teldavo_cultivation:lingjie_cloud_pine_tree " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            // A positive count proves only that something changed inside the snapshot box, not the
            // tree's shape.
            assertTrue(changed(host, before) > 0, "the tree's blocks are in the world");

            // The ruin reads the generator's ground, which the host takes from the level's blocks: the tree is cleared first.
            ground(host, x, z, Blocks.f_50440_);
            // Re-recorded after ground(), so removing the tree becomes part of the baseline
            // instead of being counted as ruin blocks.
            snapshot(host, x, z, before);
            assertEquals(1, host.command("place structure teldavo_cultivation:realm_gate_ruin " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.structure.success"));
            assertTrue(changed(host, before) > 0, "the ruin's blocks are in the world");

            // An unregistered id makes the command return 0 and print the invalid key.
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

    /**
     * Runs the city locate command, waits for its answer, places the city feature at the reported
     * x/z, and checks that the site is paved and that more than one layer's worth of blocks
     * changed in that chunk column.
     */
    @Test
    void theCityIsBuiltOnTheSiteItsLocateAnswersOnTheNextTick() throws InterruptedException {
        Launcher host = TestHost.get();
        TestHost.output();
        assertEquals(1, host.command("xiaoxiangcity locate"));
        // The search runs off the server thread; its answer reaches the source on a later server tick.
        String found = "";
        // Up to 3000 rounds of a 5 ms sleep plus one tick, so about 15 s of sleeping before giving
        // up; each round's output is appended because the found message may arrive on any tick.
        for (int i = 0; i < 3000 && !found.contains("xiaoxiangcity.found"); i++) {
            Thread.sleep(5);
            host.run("tick 1");
            found += TestHost.output();
        }
        // Captures the three integers after the dimension id; for "...found[Name,
        // minecraft:overworld, 120, 70, -340]" group 1 is x = 120, group 2 is y = 70 and group 3
        // is z = -340.
        java.util.regex.Matcher at = java.util.regex.Pattern
                .compile("command\\.xiaoxiangcity\\.found\\[[^,]+, minecraft:overworld, (-?\\d+), (-?\\d+), (-?\\d+)]").matcher(found);
        assertTrue(at.find(), found);
        // Group 2, the site's ground height, is read later for the paving check.
        int x = Integer.parseInt(at.group(1)), z = Integer.parseInt(at.group(3));
        Map<BlockPos, BlockState> before = new HashMap<>();
        // Records only the 16x16 column that holds the site, from y -64 to 139 (52,224 positions);
        // x & ~15 rounds down to a multiple of 16, so 120 gives 112 and -340 gives -352.
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int y = -64; y < 140; y++) {
                    BlockPos pos = new BlockPos((x & ~15) + dx, y, (z & ~15) + dz);
                    before.put(pos, host.level.m_8055_(pos));
                }
            }
        }
        // This site is the world's own terrain rather than a prepared patch, so the finally block
        // writes every recorded state back instead of filling with air.
        try {
            // Placed at y 64 even though locate reported its own height; the paving check below
            // uses the reported height, not 64.
            assertEquals(1, host.command("place feature teldavo_cultivation:city " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            // The city's ground: paving on the site's ground level, filled below.
            assertTrue(!host.level.m_8055_(new BlockPos(x, Integer.parseInt(at.group(2)) - 1, z)).m_60795_(), "the paving");
            // 256 is one full 16x16 layer, so the city must change more blocks than a single layer
            // of this column holds.
            assertTrue(changed(host, before) > 256, "the city's blocks are in the world");
        } finally {
            for (Map.Entry<BlockPos, BlockState> entry : before.entrySet()) {
                host.level.m_7731_(entry.getKey(), entry.getValue(), 2 | 16);
            }
        }
    }

    /**
     * Places biome-bound or ground-bound features where they fit and, for the petals and the Mojie
     * vegetation, first where they don't; each success is measured against a fresh snapshot.
     */
    @Test
    void featuresThatKeepToABiomeOrGroundPlaceThereAndRefuseElsewhere() {
        Launcher host = TestHost.get();
        int x = 31000, z = 31000;
        Map<BlockPos, BlockState> before = new HashMap<>();
        try {
            TestHost.output();
            // Petals fall only in the Qingqiu biomes: refused on the plains, written once the area is Qingqiu.
            ground(host, x, z, Blocks.f_50440_);
            // Before fillbiome the patch is not Qingqiu, so the petals are refused with 0 and the
            // failed key.
            assertEquals(0, host.command("place feature teldavo_cultivation:qingqiu_petals " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.feature.failed"));
            // Covers x-16 to x+31 and z-16 to z+31, the same 48x48 columns ground() rewrites, from
            // y 0 to 127.
            host.command("fillbiome " + (x - 16) + " 0 " + (z - 16) + " " + (x + 31) + " 127 " + (z + 31) + " teldavo_cultivation:qingqiu");
            // Recorded after the biome change and before the place, so only the petals' blocks
            // count.
            snapshot(host, x, z, before);
            // The features roll the level's random: it is seeded, so each place writes the same blocks every run.
            host.level.m_213780_().m_188584_(37L);
            assertEquals(1, host.command("place feature teldavo_cultivation:qingqiu_petals " + x + " 64 " + z));
            assertTrue(changed(host, before) > 0, "the petals");
            // Lingjie's landscape keeps to Lingjie's biomes.
            host.command("fillbiome " + (x - 16) + " 0 " + (z - 16) + " " + (x + 31) + " 127 " + (z + 31) + " teldavo_cultivation:lingjie_spirit_meadow");
            // Rebuilds the ground, which wipes the petals, so the landscape's changes are measured
            // from a bare patch.
            ground(host, x, z, Blocks.f_50440_);
            snapshot(host, x, z, before);
            host.level.m_213780_().m_188584_(37L);
            assertEquals(1, host.command("place feature teldavo_cultivation:lingjie_landscape " + x + " 64 " + z));
            assertTrue(changed(host, before) > 0, "the landscape");
            // Difu's flora grows on soul ground only.
            ground(host, x, z, Blocks.f_50135_);
            snapshot(host, x, z, before);
            host.level.m_213780_().m_188584_(37L);
            assertEquals(1, host.command("place feature teldavo_cultivation:difu_nether_flora " + x + " 64 " + z));
            assertTrue(changed(host, before) > 0, "the flora");
        } finally {
            // Puts plains back over the fillbiome box and clears the region even after a failure,
            // before the Mojie part reuses the same x/z.
            host.command("fillbiome " + (x - 16) + " 0 " + (z - 16) + " " + (x + 31) + " 127 " + (z + 31) + " minecraft:plains");
            clear(host, x, z);
        }
        // Mojie's vegetation needs Mojie's level (its biome source) and its soil.
        net.minecraft.server.level.ServerLevel mojie = host.server.m_129880_(com.teldavo.cultivation.registry.ModDimensions.MOJIE);
        // Sent without execute in, so it runs in the host's level, and before any Mojie soil or
        // biome exists; it must return 0.
        assertEquals(0, host.command("place feature teldavo_cultivation:mojie_vegetation " + x + " 64 " + z));
        try {
            for (int dx = -16; dx <= 31; dx++) {
                for (int dz = -16; dz <= 31; dz++) {
                    // Lays the soil block at y 63, one below the y 64 placement, across the same
                    // 48x48 columns the biome covers.
                    mojie.m_7731_(new BlockPos(x + dx, 63, z + dz), com.teldavo.cultivation.worldgen.mojie.MojieContent.MOSS.get().m_49966_(), 2);
                }
            }
            host.command("execute in teldavo_cultivation:mojie run fillbiome " + (x - 16) + " 0 " + (z - 16) + " " + (x + 31) + " 127 " + (z + 31)
                    + " teldavo_cultivation:mojie_thorn_forest");
            // Drains the fillbiome's output so the success check reads only the place command's
            // messages.
            TestHost.output();
            mojie.m_213780_().m_188584_(37L);
            assertEquals(1, host.command("execute in teldavo_cultivation:mojie run place feature teldavo_cultivation:mojie_vegetation " + x + " 64 " + z));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            // Counts non-air blocks at y 64 in the 16x16 column holding the site; for x = 31000
            // that is x 30992 to 31007.
            int written = 0;
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    written += mojie.m_8055_(new BlockPos((x & ~15) + dx, 64, (z & ~15) + dz)).m_60795_() ? 0 : 1;
                }
            }
            assertTrue(written > 0, "the vegetation");
        } finally {
            // Cleanup runs in the Mojie level: the biome goes back to plains and the x±48, z±48, y
            // 40 to 139 box goes to air.
            host.command("execute in teldavo_cultivation:mojie run fillbiome " + (x - 16) + " 0 " + (z - 16) + " " + (x + 31) + " 127 " + (z + 31) + " minecraft:plains");
            for (int dx = -48; dx <= 48; dx++) {
                for (int dz = -48; dz <= 48; dz++) {
                    for (int y = 40; y < 140; y++) {
                        mojie.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                    }
                }
            }
        }
    }

    /**
     * Checks features that place only at a suitable site: the tribulation stone deposit by height
     * and random roll, the cliff spring by the shape of the terrain, and the greater world ore by
     * dimension.
     */
    @Test
    void featuresThatNeedTheirSitePlaceOnceItIsThere() {
        Launcher host = TestHost.get();
        int x = 33000, z = 33000;
        try {
            // A deposit forms 1 time in 1000, from y 140 up, on sturdy ground: the level's random is seeded to a first roll of 0.
            host.level.m_7731_(new BlockPos(x, 149, z), Blocks.f_50069_.m_49966_(), 2);
            // At y 139, under the y 140 floor named above, the command returns 0.
            assertEquals(0, host.command("place feature teldavo_cultivation:tribulation_stone " + x + " 139 " + z));
            // Counts up from 0 to the first seed whose fresh random draws 0 on its first draw
            // below 1000; fed to the level's random, that seed makes the deposit's 1-in-1000 roll
            // succeed.
            long seed = 0;
            while (net.minecraft.util.RandomSource.m_216335_(seed).m_188503_(1000) != 0) {
                seed++;
            }
            host.level.m_213780_().m_188584_(seed);
            assertEquals(1, host.command("place feature teldavo_cultivation:tribulation_stone " + x + " 150 " + z));
            // The deposit block itself must sit at the placement position.
            assertEquals(com.teldavo.cultivation.registry.ModBlocks.TRIBULATION_STONE_DEPOSIT.get(), host.level.m_8055_(new BlockPos(x, 150, z)).m_60734_());
            // A spring breaks from a cliff face at least 10 above the sea: none on flat ground, one once the cliff stands.
            int cx = (x & ~15) + 8;
            for (int dx = -16; dx < 32; dx++) {
                for (int dz = -16; dz < 32; dz++) {
                    // Columns with x below cx rise to y 80 and the rest stop at 65, so a 15-block
                    // face stands between cx-1 and cx along the whole 48-wide strip.
                    for (int y = 60; y <= (x + dx < cx ? 80 : 65); y++) {
                        host.level.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
            host.level.m_213780_().m_188584_(37L);
            // x+16 = 33016 lies past cx, so its chunk (33008 to 33023) is flat at y 65 with no
            // face, and the spring is refused.
            assertEquals(0, host.command("place feature teldavo_cultivation:qingqiu_cliff_spring " + (x + 16) + " 70 " + (z + 16)));
            // At x the chunk spans 32992 to 33007 and contains the face, so one spring is placed.
            assertEquals(1, host.command("place feature teldavo_cultivation:qingqiu_cliff_spring " + x + " 70 " + z));
            // Scans the last high column, x = cx-1, at y 76 to 80 across the chunk's 16 z values,
            // and expects exactly one water source there.
            int water = 0;
            for (int dz = 0; dz < 16; dz++) {
                for (int y = 76; y <= 80; y++) {
                    water += host.level.m_8055_(new BlockPos(cx - 1, y, (z & ~15) + dz)).m_60713_(Blocks.f_49990_) ? 1 : 0;
                }
            }
            assertEquals(1, water, "the spring's source in the cliff face");
        } finally {
            // clear() sets y 40 to 139 around x, z to air, which removes the cliff and the deposit
            // as well.
            clear(host, x, z);
        }
        // The greater world's ore keeps out of the overworld; in Lingjie it veins the stone.
        net.minecraft.server.level.ServerLevel lingjie = host.server.m_129880_(com.teldavo.cultivation.registry.ModDimensions.LINGJIE);
        try {
            // The same 7x7x7 stone cube around (x, 40, z) is built in both levels, so the
            // dimension is the only difference between the two placements.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        host.level.m_7731_(new BlockPos(x + dx, 40 + dy, z + dz), Blocks.f_50069_.m_49966_(), 2);
                        lingjie.m_7731_(new BlockPos(x + dx, 40 + dy, z + dz), Blocks.f_50069_.m_49966_(), 2);
                    }
                }
            }
            // In the host's level the ore is refused.
            assertEquals(0, host.command("place feature teldavo_cultivation:greater_world_ore " + x + " 40 " + z));
            lingjie.m_213780_().m_188584_(37L);
            // execute in runs the identical place in Lingjie, whose random was just reseeded.
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place feature teldavo_cultivation:greater_world_ore " + x + " 40 " + z));
            // Counts jade ore among the cube's 343 positions; one is enough to pass.
            int ore = 0;
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        ore += lingjie.m_8055_(new BlockPos(x + dx, 40 + dy, z + dz)).m_60713_(
                                ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_cultivation", "lingjie_jade_ore"))) ? 1 : 0;
                    }
                }
            }
            assertTrue(ore > 0, "the vein");
        } finally {
            // Only the cube is cleared here, in both levels.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        host.level.m_7731_(new BlockPos(x + dx, 40 + dy, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                        lingjie.m_7731_(new BlockPos(x + dx, 40 + dy, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                    }
                }
            }
        }
    }

    /**
     * Places the structure at 32000, 64, 32000 with no prepared ground and no cleanup; only the
     * success key is checked.
     */
    @Test
    void aStructureWhoseTemplateIsPackagedIsPlaced() {
        Launcher host = TestHost.get();
        TestHost.output();
        assertEquals(1, host.command("place structure teldavo_cultivation:rogue_cave 32000 64 32000"));
        assertTrue(TestHost.output().contains("commands.place.structure.success"));
    }

    /**
     * Rewrites a 48x48 area from x-16 to x+31 and z-16 to z+31, so it is not centred on x, z: y 60
     * to 62 get the fill block, y 63 the given top, and y 64 to 139 air, which removes anything an
     * earlier placement left.
     */
    private static void ground(Launcher host, int x, int z, net.minecraft.world.level.block.Block top) {
        for (int dx = -16; dx <= 31; dx++) {
            for (int dz = -16; dz <= 31; dz++) {
                for (int y = 60; y <= 63; y++) {
                    host.level.m_7731_(new BlockPos(x + dx, y, z + dz), y == 63 ? top.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
                }
                for (int y = 64; y < 140; y++) {
                    host.level.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                }
            }
        }
    }

    /**
     * Sets x±48, z±48, y 40 to 139 to air, removing the ground that ground() laid as well as
     * anything placed on it.
     */
    private static void clear(Launcher host, int x, int z) {
        for (int dx = -48; dx <= 48; dx++) {
            for (int dz = -48; dz <= 48; dz++) {
                for (int y = 40; y < 140; y++) {
                    host.level.m_7731_(new BlockPos(x + dx, y, z + dz), Blocks.f_50016_.m_49966_(), 2 | 16);
                }
            }
        }
    }

    /**
     * Clears the map first so the same map can be reused between placements, then stores the state
     * at every position of the x±48, z±48, y 40 to 139 box.
     */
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

    /**
     * Counts recorded positions whose current state is a different object from the stored one;
     * states are compared by identity, and positions outside the snapshot are never looked at.
     */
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
