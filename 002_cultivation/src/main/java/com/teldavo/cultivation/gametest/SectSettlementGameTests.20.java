/*
 * Game tests that exercise the sect settlement site selector and feature through their audit entry
 * points. They use synthetic terrain samplers in place of real chunks, so each fixture's heights
 * and biomes are known exactly. Each test builds terrain from lambdas, either wrapped in
 * SyntheticTerrain or as an anonymous sampler. It then runs the audit methods over a range of
 * cells, seeds or footprints and checks counts or returned arrays with helper.m_246336_, calling
 * helper.m_177412_ as its last step. The tests share no fields and rebuild their thresholds and
 * terrain each time. The nested probe counts Forge load and unload events for one chunk between
 * open and close.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.util.List;
import java.util.function.IntBinaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Terrain whose two height layers come from lambdas over block x and z, with one biome
     * everywhere. The fixed build range -64 to 320 matches the anonymous sampler in the first
     * test.
     */
    private record SyntheticTerrain(IntBinaryOperator surface, IntBinaryOperator floor,
                                    Holder<Biome> biome) implements SectSiteSelector.TerrainSampler {
        @Override
        public int minBuildHeight() {
            return -64;
        }

        @Override
        public int maxBuildHeight() {
            return 320;
        }

        @Override
        public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
            // Only WORLD_SURFACE_WG reads the surface lambda; every other heightmap type reads the
            // floor lambda. The lake fixtures below rely on the gap between the layers as water
            // depth: surface 70 over floor 52 is 18 blocks.
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG ? surface.applyAsInt(x, z) : floor.applyAsInt(x, z);
        }

        @Override
        public Holder<Biome> noiseBiome(int x, int z) {
            // The biome ignores position, so the result is the same holder for every column of
            // this terrain.
            return biome;
        }
    }

    /// Plains ground exists only in scattered tiles between oceans. The candidate search must accept at least as
    /// many cells as the single-shot picker, and strictly more, and must keep the legacy anchor whenever that anchor
    /// is already acceptable.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteCandidateSearchFindsLandPocketsAndKeepsLegacyFirst(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        Holder<Biome> ocean = biomeHolder(helper, Biomes.f_48174_);
        long seed = 90074380290573L;
        SectSiteSelector.TerrainSampler patchy = new SectSiteSelector.TerrainSampler() {
            @Override
            public int minBuildHeight() {
                return -64;
            }

            @Override
            public int maxBuildHeight() {
                return 320;
            }

            @Override
            public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
                // Every column reports height 70 for every heightmap type, so only the biome
                // varies across this sampler.
                return 70;
            }

            // Tile indices are block coordinates shifted right by 4. For example, x=16, z=32 gives
            // tiles 1 and 2, sum 3, so plains, while x=16, z=0 gives sum 1, so ocean. floorMod
            // keeps negative sums in 0..2, so a third of the tiles are plains.
            @Override
            public Holder<Biome> noiseBiome(int x, int z) {
                // 16-block tiles: plains on every third diagonal of tiles, ocean elsewhere.
                return Math.floorMod((x >> 4) + (z >> 4), 3) == 0 ? plains : ocean;
            }
        };
        // Thresholds for the candidate search are built with the ocean id in the list. The
        // single-shot set reuses thresholds.blacklist(), so both runs share the same list and
        // differ only in their numeric fields.
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of("minecraft:ocean"));
        // Single-shot thresholds to compare the candidate search against.
        SectSiteSelector.Thresholds singleShot = new SectSiteSelector.Thresholds(
                0.20D, 24, 1, 12, 10, 2, 1, 10, 6, 0.60D, thresholds.blacklist());

        // Both counters walk the same 25 cells with the same seed and sampler, so the two
        // threshold sets are judged on identical inputs.
        int singleShotAccepted = 0;
        int candidateSearchAccepted = 0;
        for (int cell = -12; cell <= 12; cell++) {
            // Cells are 32 chunks apart along x, from chunk x -384 to 384, in one row at chunk z
            // -32. A nonzero first element of the returned array is what this test counts as
            // acceptance.
            int chunkX = cell * 32;
            int chunkZ = -32;
            if (SectSettlementFeature.auditResolveCellSite(patchy, singleShot, seed, chunkX, chunkZ, 1.0F, false)[0]
                    != 0L) {
                singleShotAccepted++;
            }
            if (SectSettlementFeature.auditResolveCellSite(patchy, thresholds, seed, chunkX, chunkZ, 1.0F, false)[0]
                    != 0L) {
                candidateSearchAccepted++;
            }
        }
        // The first check stops the search from losing sites. The second requires it to win at
        // least one extra cell on this patchy land, so a tie also fails the test.
        helper.m_246336_(candidateSearchAccepted >= singleShotAccepted,
                "The candidate search must never accept fewer cells than the single-shot picker ("
                        + candidateSearchAccepted + " < " + singleShotAccepted + ")");
        helper.m_246336_(candidateSearchAccepted > singleShotAccepted,
                "The candidate search must rescue cells whose legacy anchor is vetoed ("
                        + candidateSearchAccepted + " vs " + singleShotAccepted + ")");

        // On flat dry ground the legacy anchor is acceptable, so it must be kept as candidate 0.
        SyntheticTerrain flat = flatTerrain(plains, 70);
        // Eight cells run along the diagonal, from chunk (0,0) to (224,224). Each compares the
        // resolved site with auditLegacyAnchor for the same seed and cell: element 4 of the site
        // must be 0, and elements 1 and 2 must equal the legacy ones.
        for (int cell = 0; cell < 8; cell++) {
            long[] legacy = SectSettlementFeature.auditLegacyAnchor(seed, cell * 32, cell * 32, 1.0F);
            long[] site = SectSettlementFeature.auditResolveCellSite(flat, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            helper.m_246336_(site[0] != 0L, "Perfectly flat dry ground must always be accepted");
            helper.m_246336_(site[4] == 0L, "Flat ground must be satisfied by the legacy candidate");
            helper.m_246336_(site[1] == legacy[1] && site[2] == legacy[2],
                    "An unchanged site must keep the legacy anchor chunk");
        }
        helper.m_177412_();
    }

    /// A site must never straddle a 40-block cliff, and optional buildings standing in water must be dropped before
    /// placement.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteBaselineRejectsCliffsAndPlotGateDropsWetBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084612607L;
        // Built with an empty list, unlike the ocean entry in the first test.
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());

        // Alternating 128-block bands along x at Y 70 and Y 110.
        SyntheticTerrain cliff = new SyntheticTerrain(
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110,
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110, plains);
        // The bands flip at x mod 256 = 128, so x=127 is Y 70 and x=128 is Y 110. floorMod sends
        // x=-1 to 255, which is Y 110, so at chunk x 0 a 40-block step sits right at block x 0.
        // Cells vary only chunk z, from -192 to 192.
        int cliffAccepted = 0;
        for (int cell = -6; cell <= 6; cell++) {
            if (SectSettlementFeature.auditResolveCellSite(cliff, thresholds, seed, 0, cell * 32, 1.0F, false)[0]
                    != 0L) {
                cliffAccepted++;
            }
        }
        // All 13 cells must be rejected; a single accepted cell fails the test.
        helper.m_246336_(cliffAccepted == 0,
                "No sect may straddle a 40-block cliff, accepted " + cliffAccepted);

        // Flat dry ground keeps every optional plot and nudges none.
        SyntheticTerrain flat = flatTerrain(plains, 70);
        // The gate runs at origin 0,0 with base Y 70. The assertions read element 1 as the number
        // of optional plots, element 0 as plots kept and element 2 as plots nudged.
        int[] dry = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, seed, 0, 0, 70);
        helper.m_246336_(dry[1] > 0, "The fixture plan must contain optional plots to gate");
        helper.m_246336_(dry[0] == dry[1],
                "Flat dry ground must keep every optional plot (" + dry[0] + " of " + dry[1] + ")");
        helper.m_246336_(dry[2] == 0, "Flat dry ground must not need to nudge any plot");

        // Water 18 blocks deep for x > 0: buildings anchored there would stand in a lake.
        SyntheticTerrain lake = new SyntheticTerrain(
                (x, z) -> 70,
                (x, z) -> x > 0 ? 52 : 70, plains);
        // The floor drops to 52 only for x > 0, so plots at x <= 0 stay dry. The same seed as the
        // dry run makes the counts comparable, and the test needs some plots kept but fewer than
        // on dry ground.
        int[] wet = SectSettlementFeature.auditPlotTerrainGate(lake, thresholds, seed, 0, 0, 70);
        helper.m_246336_(wet[0] < dry[0],
                "Optional plots standing in a lake must be dropped (" + wet[0] + " of " + wet[1] + ")");
        helper.m_246336_(wet[0] > 0, "The dry half of the site must still keep its plots (" + wet[0] + ")");
        helper.m_177412_();
    }

    /// After gating, every surviving optional plot must be reachable by a branch road and every branch-road door
    /// must belong to a surviving building.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectBranchRoadsNeverEndAtMissingBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        SyntheticTerrain flat = flatTerrain(plains, 70);
        SyntheticTerrain lake = new SyntheticTerrain(
                (x, z) -> 70,
                (x, z) -> x > 0 ? 52 : 70, plains);
        // Both layers are equal, so there is no gap that would count as water. Height spans 61 to
        // 79: for example, x=1, z=0 gives 17 mod 19, so Y 78, and x=0, z=1 gives 29 mod 19 = 10,
        // so Y 71.
        SyntheticTerrain rough = new SyntheticTerrain(
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9,
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9, plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());

        long seed = 90074380247213L;
        int totalDoors = 0;
        int droppedSomewhere = 0;
        for (SyntheticTerrain terrain : List.of(flat, lake, rough)) {
            for (int cell = 0; cell < 6; cell++) {
                // The cell index times an odd constant is XORed into the seed. Cell 0 therefore
                // uses the seed as is, and the six cells all get distinct seeds. Each cellSeed
                // feeds all three audit calls for that cell.
                long cellSeed = seed ^ cell * 0x9E3779B97F4A7C15L;
                // The baseline always gates on flat ground with the same cellSeed. gated[0] below
                // baseline[0] therefore means this terrain cost plots.
                int[] baseline = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, cellSeed, 0, 0, 70);
                int[] gated = SectSettlementFeature.auditPlotTerrainGate(terrain, thresholds, cellSeed, 0, 0, 70);
                if (gated[0] < baseline[0]) {
                    droppedSomewhere++;
                }
                // Element 0 is read as the door count, 1 as stranded plots, 2 as doors without a
                // building and 3 as roads. A result with no doors passes the last check whether or
                // not there are roads.
                int[] roads = SectSettlementFeature.auditBranchRoadTermini(terrain, thresholds, cellSeed, 0, 0, 70);
                totalDoors += roads[0];
                helper.m_246336_(roads[1] == 0,
                        "Every surviving optional plot must be reachable by a branch road, "
                                + roads[1] + " of " + roads[0] + " were stranded");
                helper.m_246336_(roads[2] == 0,
                        "Branch-road doors must correspond 1:1 to surviving buildings, "
                                + roads[2] + " did not");
                helper.m_246336_(roads[0] == 0 || roads[3] > 0,
                        "A site with surviving plots must actually get branch roads");
            }
        }
        // These totals span all 18 terrain and cell runs and prove the fixtures were not vacuous:
        // some doors existed and some plots were dropped.
        helper.m_246336_(totalDoors > 0, "The fixtures must produce optional plots to connect");
        helper.m_246336_(droppedSomewhere > 0,
                "At least one fixture must actually drop plots, otherwise the pruning path is untested");
        helper.m_177412_();
    }

    /// Site selection and placement must derive a footprint's base Y from the same samples, and the burial
    /// allowance must scale with the building's height.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSitePlacementHeightsAgreeWithSiting(GameTestHelper helper) {
        // Checked before this test samples anything itself.
        helper.m_246336_(SectSettlementFeature.sitePlacementMismatchCountForTest() == 0L,
                "Site selection and placement must never disagree about a building's height");

        // The surface rises from 64 to 86 via floorMod 23. Where x+z is a multiple of 5, the floor
        // sits 9 lower: x=0, z=0 has surface 64 and floor 55, while x=1, z=0 has 77 on both
        // layers.
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // A 23-block ripple with 9-block-deep water pits on every fifth diagonal.
        SyntheticTerrain rugged = new SyntheticTerrain(
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23),
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23) - (Math.floorMod(x + z, 5) == 0 ? 9 : 0), plains);
        SectSiteSelector.Thresholds thresholds = siteThresholds(List.of());
        int compared = 0;
        int wetSeen = 0;
        // Footprint origins start at x -400 and z -500 and step by 37 and 53, with sizes within
        // 9..27 by 9..33. For example, i=1 gives origin -363,-447 and a size of 14 by 20.
        for (int i = 0; i < 40; i++) {
            int x0 = -400 + i * 37;
            int z0 = -500 + i * 53;
            int sizeX = 9 + Math.floorMod(i * 5, 19);
            int sizeZ = 9 + Math.floorMod(i * 11, 25);
            // The largest int budget is passed to both sampling calls, and only baseY of the
            // footprint result is compared with auditPlacementBaseY.
            int predicted = SectSiteSelector.footprint(rugged, thresholds, x0, z0, sizeX, sizeZ, 12, 70, 4096, 5,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE)).baseY();
            int placed = SectSettlementFeature.auditPlacementBaseY(rugged, x0, z0, sizeX, sizeZ);
            helper.m_246336_(predicted == placed,
                    "Siting predicted Y " + predicted + " but the placement path derives " + placed
                            + " for the footprint at " + x0 + "," + z0);
            // footprintColumns must also match the placed Y. Its waterSamples count records
            // whether this footprint touched a pit.
            SectSiteSelector.FootprintColumns columns = SectSiteSelector.footprintColumns(
                    rugged, x0, z0, sizeX, sizeZ, new SectSiteSelector.SampleBudget(Integer.MAX_VALUE));
            helper.m_246336_(columns.baseY() == placed, "footprintColumns must be the single source of Y");
            helper.m_246336_(columns.maxSurfaceY() >= columns.baseY(),
                    "The highest sampled column can never sit below the derived floor");
            wetSeen += columns.waterSamples() > 0 ? 1 : 0;
            compared++;
        }
        helper.m_246336_(compared == 40, "Every sampled footprint must be compared");
        // Without any wet footprint, the water branch would go untested, so the fixture itself is
        // asserted here.
        helper.m_246336_(wetSeen > 0,
                "The fixture must include water columns so the water branch of the shared maths is exercised");

        // The settlement floor sits one block under water and on the surface on dry land.
        helper.m_246336_(SectSiteSelector.placementY(63, 40, -64) == 62,
                "On water the settlement floor must sit one block under the surface");
        // The first case passes 63 and 40 and expects 62, one below the first argument; this case
        // passes 70 and 70 and expects 70. The last argument, -64, matches the fixtures' minimum
        // build height.
        helper.m_246336_(SectSiteSelector.placementY(70, 70, -64) == 70,
                "On dry land the settlement floor must sit on the surface");

        // The burial allowance grows with a piece's height between the minimum and the configured limit.
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 3) == 6,
                "A flat plate must still get the minimum burial allowance");
        // With 10 and 6 as the first two arguments, a height of 3 expects 6, 24 expects 10 and 16
        // expects 8. The expected value stays between 6 and 10 and rises with height.
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 24) == 10,
                "A tall piece must be capped by the configured burial limit");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 16) == 8,
                "A mid-height piece must scale its allowance with its own height");
        helper.m_177412_();
    }

    /// Counts load and unload events of exactly one chunk in one level.
    private static final class ExactChunkLifecycleProbe implements AutoCloseable {
        /**
         * The level is compared by identity in the handlers, so events from another level with the
         * same chunk coordinates are ignored.
         */
        private final ServerLevel level;
        private final ChunkPos chunkPos;
        /**
         * Plain int counters, incremented only by the two handlers and read through the accessors
         * below.
         */
        private int loadEvents;
        private int unloadEvents;
        /**
         * Set by the first close so that later calls skip unregistering.
         */
        private boolean closed;

        /**
         * The constructor is private, so instances come only from open, which registers each probe
         * on the Forge bus before returning it.
         */
        private ExactChunkLifecycleProbe(ServerLevel level, ChunkPos chunkPos) {
            this.level = level;
            this.chunkPos = chunkPos;
        }

        private static ExactChunkLifecycleProbe open(ServerLevel level, ChunkPos chunkPos) {
            ExactChunkLifecycleProbe probe = new ExactChunkLifecycleProbe(level, chunkPos);
            MinecraftForge.EVENT_BUS.register(probe);
            return probe;
        }

        @SubscribeEvent
        public void onChunkLoad(ChunkEvent.Load event) {
            // Both the level and the position from m_7697_ must match; the position check uses
            // equals, not identity.
            if (event.getLevel() == level && event.getChunk().m_7697_().equals(chunkPos)) {
                loadEvents++;
            }
        }

        @SubscribeEvent
        public void onChunkUnload(ChunkEvent.Unload event) {
            if (event.getLevel() == level && event.getChunk().m_7697_().equals(chunkPos)) {
                unloadEvents++;
            }
        }

        private int loadEvents() {
            return loadEvents;
        }

        private int unloadEvents() {
            return unloadEvents;
        }

        @Override
        public void close() {
            // A second close returns here, so the bus unregister runs at most once per probe, even
            // if close is called explicitly and again by try-with-resources.
            if (closed) {
                return;
            }
            closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }

}
