/*
 * Game tests that check the sect settlement siting and layout code against synthetic terrain
 * instead of generated worlds. Each test builds a TerrainSampler from height lambdas and one biome
 * holder. It then calls audit entry points on SectSettlementFeature or static helpers on
 * SectSiteSelector and reads the results out of the returned long[] or int[] slots. The cases
 * cover determinism and the sampling budget, the water, spread and biome vetoes, the candidate
 * search against the single-shot picker, plot gating and branch roads, and agreement between
 * siting and placement heights. One test overrides the max-water-fraction config value and resets
 * it in a finally block, so later tests read the normal value.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.SectSiteSelector;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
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

/**
 * With PrefixGameTestTemplate(false), the template name sect_cleanup_empty is used as written in
 * this namespace and is not prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    // Terrain whose surface and floor heights come from the given functions, with one biome everywhere.
    private record SyntheticTerrain(java.util.function.IntBinaryOperator surface,
                                    java.util.function.IntBinaryOperator floor,
                                    Holder<Biome> biome) implements SectSiteSelector.TerrainSampler {
        @Override
        public int minBuildHeight() {
            // The sampler reports a build range of -64 to 320, so any height the lambdas return
            // should stay inside it.
            return -64;
        }

        @Override
        public int maxBuildHeight() {
            return 320;
        }

        @Override
        public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) {
            // Only WORLD_SURFACE_WG reads the surface function; every other heightmap type gets
            // the floor. A column whose floor sits below its surface therefore looks like water,
            // for example surface 63 over floor 40.
            return heightmap == Heightmap.Types.WORLD_SURFACE_WG
                    ? surface.applyAsInt(x, z)
                    : floor.applyAsInt(x, z);
        }

        @Override
        public Holder<Biome> noiseBiome(int x, int z) {
            // The biome ignores position, so a fixture built on this record can only change its
            // verdict through heights or the blacklist.
            return biome;
        }
    }

    /**
     * Turns a biome key into the Holder<Biome> that the fixtures hand back, using the call chain
     * on helper, so blacklist entries match real registry entries.
     */
    private static Holder<Biome> biomeHolder(GameTestHelper helper, ResourceKey<Biome> key) {
        return helper.m_177100_().m_9598_()
                .m_175515_(Registries.f_256952_).m_246971_(key);
    }

    /**
     * These are the fixed numeric thresholds most tests share, with the blacklist strings parsed
     * into matchers. The tests that need a variant build the same numbers by hand.
     */
    private static SectSiteSelector.Thresholds siteThresholds(List<String> blacklist) {
        return new SectSiteSelector.Thresholds(0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D,
                SectSiteSelector.parseBlacklist(blacklist));
    }

    private static SyntheticTerrain flatTerrain(Holder<Biome> biome, int y) {
        // Surface and floor are equal everywhere, so no column counts as water and the ground has
        // no spread.
        return new SyntheticTerrain((x, z) -> y, (x, z) -> y, biome);
    }

    // Resolving the same cell twice must pick the same site.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteResolutionIsDeterministic(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // Heights stay within 67..73. The term floorMod(...,13)-6 ranges from -6 to 6, and integer
        // division by 2 truncates it to -3..3. For example x=0,z=0 gives (0-6)/2=-3, so 67, and
        // x=1,z=0 gives (7-6)/2=0, so 70.
        var terrain = new SyntheticTerrain((x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2,
                (x, z) -> 70 + (Math.floorMod(x * 7 + z * 3, 13) - 6) / 2, plains);
        var thresholds = siteThresholds(List.of());
        long seed = 90074380259701L;
        int accepted = 0;
        for (int cell = 0; cell < 24; cell++) {
            // Slot 0 non-zero means the cell produced a site, and the two calls use identical
            // inputs. A whole-array comparison catches any differing slot, including anchor and
            // sample count.
            long[] first = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            long[] second = SectSettlementFeature.auditResolveCellSite(terrain, thresholds, seed, cell * 32, cell * 32, 1.0F, false);
            helper.m_246336_(Arrays.equals(first, second),
                    "Site resolution must be deterministic for cell " + cell);
            if (first[0] != 0L) {
                accepted++;
                // Slot 6 holds the samples used, and the budget comes from the same thresholds.
                // The check runs only for accepted cells and requires at least one sample and no
                // more than the budget.
                long budget = SectSettlementFeature.siteSampleBudget(thresholds);
                helper.m_246336_(first[6] > 0L && first[6] <= budget,
                        "Sampling must stay inside the per-cell budget of " + budget + ", got " + first[6]);
            }
        }
        // Without this check, a resolver that rejects every cell would pass the determinism loop
        // trivially.
        helper.m_246336_(accepted > 0,
                "Gentle synthetic terrain must accept at least one site");
        helper.m_177412_();
    }

    // Open water and jagged terrain must both be refused; only a full water allowance switches the
    // water gate off.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteGateRejectsOpenWaterAndJaggedTerrain(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084323300L;

        // Open sea across the whole footprint: no dry column at all.
        var sea = new SyntheticTerrain((x, z) -> 63, (x, z) -> 40, plains);
        // Every column has surface 63 over floor 40, which is 23 blocks of water. Slot 5 carries
        // the Reject ordinal that the later messages decode with Reject.values().
        long[] onSea = SectSettlementFeature.auditResolveCellSite(sea, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(onSea[0] == 0L, "An open-sea cell must not generate a sect");
        helper.m_246336_(onSea[5] == SectSiteSelector.Reject.WATER.ordinal(),
                "An open-sea cell must be refused for water, got " + SectSiteSelector.Reject.values()[(int) onSea[5]]);

        long[] seaAllowedOnsea;
        long[] seaStillRefused;
        try {
            // The config is changed only inside try, and the results are stored in outer
            // variables. They are checked after the finally block has run, so a failing check
            // cannot skip the reset.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, 1.0D);
            // The thresholds are rebuilt from config after each override, because the Thresholds
            // passed elsewhere are fixed values and would not see the change.
            SectSiteSelector.Thresholds disabled = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(disabled.waterGateDisabled(),
                    "sectMaxWaterFraction=1.0 must switch the water gate off entirely");
            seaAllowedOnsea = SectSettlementFeature.auditResolveCellSite(sea, disabled, seed, 0, 0, 1F, false);

            // Just below the top of the range the water rules must still apply.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, 0.99D);
            SectSiteSelector.Thresholds nearlyAll = SectSettlementFeature.siteThresholdsForTest();
            helper.m_246336_(!nearlyAll.waterGateDisabled(),
                    "Only the very top of the range may bypass the per-building water rules");
            // At 0.99 either WATER or ANCHOR_WATER is accepted below, because the test pins down
            // only that some water rule refuses the sea.
            seaStillRefused = SectSettlementFeature.auditResolveCellSite(sea, nearlyAll, seed, 0, 0, 1F, false);
        } finally {
            // The reset sits in finally so it runs even if resolution throws, and later tests then
            // read the normal config value.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SECT_MAX_WATER_FRACTION, null);
        }
        helper.m_246336_(seaAllowedOnsea[0] != 0L,
                "sectMaxWaterFraction=1.0 must restore sea sects, got reject "
                        + SectSiteSelector.Reject.values()[(int) seaAllowedOnsea[5]]);
        helper.m_246336_(seaStillRefused[0] == 0L
                        && (seaStillRefused[5] == SectSiteSelector.Reject.WATER.ordinal()
                                || seaStillRefused[5] == SectSiteSelector.Reject.ANCHOR_WATER.ordinal()),
                "At 0.99 the open sea must still be refused by a water rule, got "
                        + SectSiteSelector.Reject.values()[(int) seaStillRefused[5]]);

        // Terrain spread: a jagged spike field must be refused.
        var spikes = new SyntheticTerrain((x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97),
                (x, z) -> 70 + Math.floorMod(x * 31 + z * 17, 97), plains);
        // Spike heights are 70 + floorMod(x*31+z*17,97), which spans 70..166. For example x=1,z=0
        // gives 101 next to 70 at the origin. Surface equals floor, so the refusal must come from
        // SPREAD, not water.
        long[] onSpikes = SectSettlementFeature.auditResolveCellSite(spikes, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(onSpikes[0] == 0L, "A jagged spike field must not generate a sect");
        helper.m_246336_(onSpikes[5] == SectSiteSelector.Reject.SPREAD.ordinal(),
                "A jagged spike field must be refused for terrain spread, got "
                        + SectSiteSelector.Reject.values()[(int) onSpikes[5]]);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectSiteBiomeBlacklistIsConfigurableAndFailSafe(GameTestHelper helper) {
        long seed = 1441190084546788L;
        // The biome is ocean but the ground is flat and dry at 70. Any refusal here can therefore
        // only come from the blacklist.
        var oceanBiomeButFlatGround = flatTerrain(biomeHolder(helper, Biomes.f_48174_), 70);

        // An empty blacklist vetoes nothing.
        long[] noBlacklist = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of()), seed, 0, 0, 1F, false);
        helper.m_246336_(noBlacklist[0] != 0L,
                "An empty blacklist must not veto anything, got reject " + SectSiteSelector.Reject.values()[(int) noBlacklist[5]]);

        // A single biome id.
        long[] byId = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of("minecraft:ocean")), seed, 0, 0, 1F, false);
        helper.m_246336_(byId[0] == 0L && byId[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A plain biome id entry must veto that biome");

        // A whole tag, without listing every member.
        long[] byTag = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround, siteThresholds(List.of("#minecraft:is_ocean")), seed, 0, 0, 1F, false);
        helper.m_246336_(byTag[0] == 0L && byTag[5] == SectSiteSelector.Reject.BIOME_BLACKLIST.ordinal(),
                "A biome tag entry must veto every biome in the tag");

        // A typo must not wipe out the rest of the list. The surviving entry still applies.
        List<SectSiteSelector.BiomeMatcher> withGarbage = SectSiteSelector.parseBlacklist(
                List.of("NOT A RESOURCE LOCATION", "", "#minecraft:is_ocean"));
        helper.m_246336_(withGarbage.size() == 1,
                "Malformed blacklist entries must be dropped, kept " + withGarbage.size());
        // These numbers match siteThresholds, but the already-parsed matcher list is passed in
        // directly, since siteThresholds only accepts strings.
        long[] surviving = SectSettlementFeature.auditResolveCellSite(oceanBiomeButFlatGround,
                new SectSiteSelector.Thresholds(0.20D, 24, 10, 12, 10, 2, 1, 10, 6, 0.60D, withGarbage),
                seed, 0, 0, 1F, false);
        helper.m_246336_(surviving[0] == 0L, "A typo must not disable the surviving blacklist entries");
        helper.m_177412_();
    }

    // The candidate search must rescue cells whose legacy anchor is vetoed, and must keep the
    // legacy site wherever that one is accepted.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteCandidateSearchFindsLandPocketsAndKeepsLegacyFirst(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        Holder<Biome> ocean = biomeHolder(helper, Biomes.f_48174_);
        long seed = 90074380290573L;

        // Flat dry ground whose biome alternates between plains and ocean in chunk-sized pockets,
        // so acceptance is decided by the biome blacklist.
        var patchy = new SectSiteSelector.TerrainSampler() {
            @Override public int minBuildHeight() { return -64; }
            @Override public int maxBuildHeight() { return 320; }
            @Override public int rawBaseHeight(int x, int z, Heightmap.Types heightmap) { return 70; }
            @Override
            public Holder<Biome> noiseBiome(int x, int z) {
                // A column is plains when ((x>>4)+(z>>4)) mod 3 is 0, so one chunk in three is
                // plains. At z=-32..-17, z>>4 is -2. For x=0..15 that gives floorMod(-2,3)=1,
                // which is ocean, while x=32..47 gives 0, which is plains.
                return Math.floorMod((x >> 4) + (z >> 4), 3) == 0 ? plains : ocean;
            }
        };
        // Only minecraft:ocean is blacklisted, so the ocean pockets are vetoed and the plains
        // pockets pass on flat dry ground.
        var thresholds = siteThresholds(List.of("minecraft:ocean"));
        int legacyAccepted = 0;
        int searchAccepted = 0;
        for (int cx = -12; cx <= 12; cx++) {
            int centerX = cx * 32;
            int centerZ = -32;
            // The thresholds are the same as the shared set except the third value is 1 instead of
            // 10. The test counts the acceptances under those values as the single-shot picker's.
            if (SectSettlementFeature.auditResolveCellSite(
                    patchy, new SectSiteSelector.Thresholds(0.20D, 24, 1, 12, 10, 2, 1, 10, 6, 0.60D, thresholds.blacklist()),
                    seed, centerX, centerZ, 1F, false)[0] != 0L) {
                legacyAccepted++;
            }
            if (SectSettlementFeature.auditResolveCellSite(patchy, thresholds, seed, centerX, centerZ, 1F, false)[0] != 0L) {
                searchAccepted++;
            }
        }
        // 25 cells at z=-32 step x by 32 from -384 to 384, so both the legacy anchor and the extra
        // candidates land on varying mixes of pockets.
        helper.m_246336_(searchAccepted >= legacyAccepted,
                "The candidate search must never accept fewer cells than the single-shot picker ("
                        + searchAccepted + " < " + legacyAccepted + ")");
        // Strict greater-than requires the search to accept at least one cell that the single-shot
        // run refused. Equality alone would not show a rescue.
        helper.m_246336_(searchAccepted > legacyAccepted,
                "The candidate search must rescue cells whose legacy anchor is vetoed ("
                        + searchAccepted + " vs " + legacyAccepted + ")");

        // On flat dry ground the accepted site must be the legacy candidate at the legacy anchor chunk.
        var flat = flatTerrain(plains, 70);
        for (int cx = 0; cx < 8; cx++) {
            // Slots 1 and 2 of both results are compared as the anchor chunk coordinates. Slot 4
            // of the resolved site is 0 when the legacy candidate was used.
            var single = SectSettlementFeature.auditLegacyAnchor(seed, cx * 32, cx * 32, 1F);
            long[] site = SectSettlementFeature.auditResolveCellSite(flat, thresholds, seed, cx * 32, cx * 32, 1F, false);
            helper.m_246336_(site[0] != 0L, "Perfectly flat dry ground must always be accepted");
            helper.m_246336_(site[4] == 0L, "Flat ground must be satisfied by the legacy candidate");
            helper.m_246336_(site[1] == single[1] && site[2] == single[2],
                    "An unchanged site must keep the legacy anchor chunk");
        }
        helper.m_177412_();
    }

    // Cliffs must be refused outright, and the plot gate must drop optional buildings standing in water.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSiteBaselineRejectsCliffsAndPlotGateDropsWetBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        long seed = 1441190084612607L;
        var thresholds = siteThresholds(List.of());

        // Heights are 70 where floorMod(x,256) < 128 and 110 otherwise. At x=0 the value is 70,
        // while at x=-1 floorMod gives 255 and so 110. Every cell on this loop is centred at x=0,
        // right on the 40-block step.
        var cliff = new SyntheticTerrain((x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110,
                (x, z) -> Math.floorMod(x, 256) < 128 ? 70 : 110, plains);
        int cliffAccepted = 0;
        for (int cz = -6; cz <= 6; cz++) {
            long[] site = SectSettlementFeature.auditResolveCellSite(cliff, thresholds, seed, 0, cz * 32, 1F, false);
            if (site[0] != 0L) {
                cliffAccepted++;
            }
        }
        helper.m_246336_(cliffAccepted == 0,
                "No sect may straddle a 40-block cliff, accepted " + cliffAccepted);

        // Plot gating: flat dry ground keeps every optional plot, while a lake under part of the
        // site must drop the optional buildings standing in it.
        var flat = flatTerrain(plains, 70);
        // Slot 0 is optional plots kept, slot 1 is optional plots in the plan, and slot 2 is plots
        // nudged. They are read in that order below.
        int[] dryRun = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, seed, 0, 0, 70);
        helper.m_246336_(dryRun[1] > 0, "The fixture plan must contain optional plots to gate");
        // On flat dry ground nothing should be dropped or nudged. This run is also the reference
        // count for the lake run.
        helper.m_246336_(dryRun[0] == dryRun[1], "Flat dry ground must keep every optional plot ("
                + dryRun[0] + " of " + dryRun[1] + ")");
        helper.m_246336_(dryRun[2] == 0, "Flat dry ground must not need to nudge any plot");

        // A lake on x > 0.
        var lake = new SyntheticTerrain((x, z) -> 70, (x, z) -> x > 0 ? 52 : 70, plains);
        int[] wetRun = SectSettlementFeature.auditPlotTerrainGate(lake, thresholds, seed, 0, 0, 70);
        helper.m_246336_(wetRun[0] < dryRun[0],
                "Optional plots standing in a lake must be dropped (" + wetRun[0] + " of " + wetRun[1] + ")");
        // Requiring some plots to remain separates dropping the wet plots from dropping
        // everything.
        helper.m_246336_(wetRun[0] > 0, "The dry half of the site must still keep its plots (" + wetRun[0] + ")");
        helper.m_177412_();
    }

    // A branch road may not end at an optional building that was dropped.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectBranchRoadsNeverEndAtMissingBuildings(GameTestHelper helper) {
        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        var thresholds = siteThresholds(List.of());
        long seed = 90074380247213L;

        var flat = flatTerrain(plains, 70);
        var lake = new SyntheticTerrain((x, z) -> 70, (x, z) -> x > 0 ? 52 : 70, plains);
        // Heights are 70 + floorMod(x*17+z*29,19) - 9, which spans 61..79. Surface equals floor,
        // so this terrain is dry and uneven.
        var rough = new SyntheticTerrain((x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9,
                (x, z) -> 70 + Math.floorMod(x * 17 + z * 29, 19) - 9, plains);

        int totalDoors = 0;
        int droppedSomewhere = 0;
        for (var terrain : List.of(flat, lake, rough)) {
            for (int cell = 0; cell < 6; cell++) {
                // XOR with the cell index times a fixed constant gives each of the six cells its
                // own seed. Cell 0 keeps the base seed.
                long cellSeed = seed ^ ((long) cell * 0x9E3779B97F4A7C15L);
                // The baseline always runs on flat ground, so it counts the plots kept with
                // nothing to gate. A lower count on the fixture terrain means plots were pruned
                // there.
                var baseline = SectSettlementFeature.auditPlotTerrainGate(flat, thresholds, cellSeed, 0, 0, 70);
                var gated = SectSettlementFeature.auditPlotTerrainGate(terrain, thresholds, cellSeed, 0, 0, 70);
                if (gated[0] < baseline[0]) {
                    droppedSomewhere++;
                }
                // Slot 0 counts doors, slot 1 stranded plots, slot 2 doors without a matching
                // building, and slot 3 roads, as the messages below read them.
                var roads = SectSettlementFeature.auditBranchRoadTermini(terrain, thresholds, cellSeed, 0, 0, 70);
                totalDoors += roads[0];
                helper.m_246336_(roads[1] == 0, "Every surviving optional plot must be reachable by a "
                        + "branch road, " + roads[1] + " of " + roads[0] + " were stranded");
                helper.m_246336_(roads[2] == 0, "Branch-road doors must correspond 1:1 to surviving "
                        + "buildings, " + roads[2] + " did not");
                // The road count is only checked when doors exist. A plan whose optional plots
                // were all dropped may legitimately get no branch roads.
                helper.m_246336_(roads[0] == 0 || roads[3] > 0, "A site with surviving plots must "
                        + "actually get branch roads");
            }
        }
        helper.m_246336_(totalDoors > 0, "The fixtures must produce optional plots to connect");
        // The road checks only exercise pruning if some terrain actually dropped a plot. This
        // count guards against fixtures that never do.
        helper.m_246336_(droppedSomewhere > 0,
                "At least one fixture must actually drop plots, otherwise the pruning path is untested");
        helper.m_177412_();
    }

    // The height that accepts a site and the height a footprint is placed at must agree.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectSitePlacementHeightsAgreeWithSiting(GameTestHelper helper) {
        // A mismatch counter exposed for tests must read zero before any comparison in this method
        // runs.
        helper.m_246336_(
                SectSettlementFeature.sitePlacementMismatchCountForTest() == 0L,
                "Site selection and placement must never disagree about a building's height");

        Holder<Biome> plains = biomeHolder(helper, Biomes.f_48202_);
        // The surface spans 64..86. Where (x+z) mod 5 is 0 the floor is 9 below the surface, so a
        // regular diagonal pattern of water columns is mixed into uneven ground.
        var rugged = new SyntheticTerrain((x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23),
                (x, z) -> 64 + Math.floorMod(x * 13 + z * 7, 23)
                        - (Math.floorMod(x + z, 5) == 0 ? 9 : 0), plains);
        var thresholds = siteThresholds(List.of());
        int compared = 0;
        int wetSeen = 0;
        for (int i = 0; i < 40; i++) {
            // The 40 origins step diagonally from (-400,-500) to (1043,1567), so each footprint
            // samples a different part of the pattern.
            int originX = -400 + i * 37;
            int originZ = -500 + i * 53;
            // Width ranges 9..27 and depth 9..33. For example i=4 gives 9 + floorMod(20,19) = 10
            // for width.
            int width = 9 + Math.floorMod(i * 5, 19);
            int depth = 9 + Math.floorMod(i * 11, 25);
            // The SampleBudget of Integer.MAX_VALUE means sampling is never cut short. The Y from
            // footprint is then based on every column, just like the placement path it is compared
            // with.
            int baseY = SectSiteSelector.footprint(rugged, thresholds, originX, originZ, width, depth, 12, 70,
                    4096, 5,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE)).baseY();

            int measured = SectSettlementFeature.auditPlacementBaseY(rugged, originX, originZ, width, depth);
            helper.m_246336_(baseY == measured,
                    "Siting predicted Y " + baseY + " but the placement path derives " + measured
                            + " for the footprint at " + originX + "," + originZ);

            // footprintColumns is called directly on the same footprint, so its baseY, maxSurfaceY
            // and waterSamples can be checked against the placement value.
            var columns = SectSiteSelector.footprintColumns(rugged, originX, originZ, width, depth,
                    new SectSiteSelector.SampleBudget(Integer.MAX_VALUE));
            helper.m_246336_(columns.baseY() == measured,
                    "footprintColumns must be the single source of Y");
            helper.m_246336_(columns.maxSurfaceY() >= columns.baseY(),
                    "The highest sampled column can never sit below the derived floor");
            // The count rises when a footprint saw any water column. This shows the water branch
            // ran at least once across the 40 footprints.
            wetSeen += columns.waterSamples() > 0 ? 1 : 0;
            compared++;
        }
        helper.m_246336_(compared == 40, "Every sampled footprint must be compared");
        helper.m_246336_(wetSeen > 0, "The fixture must include water columns so the water branch "
                + "of the shared maths is exercised");

        // The first case is water, surface 63 over floor 40, and the second is dry land with
        // surface and floor both 70. Both use -64 as the third argument.
        helper.m_246336_(SectSiteSelector.placementY(63, 40, -64) == 62,
                "On water the settlement floor must sit one block under the surface");
        helper.m_246336_(SectSiteSelector.placementY(70, 70, -64) == 70,
                "On dry land the settlement floor must sit on the surface");
        // The three burial cases hold the first two arguments at 10 and 6 and vary the height: 3
        // yields 6, 24 yields 10, and 16 yields 8, between the two.
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 3) == 6,
                "A flat plate must still get the minimum burial allowance");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 24) == 10,
                "A tall piece must be capped by the configured burial limit");
        helper.m_246336_(SectSiteSelector.burialAllowance(10, 6, 16) == 8,
                "A mid-height piece must scale its allowance with its own height");

        helper.m_177412_();
    }

    /**
     * Counts load and unload events for one chunk in one level while it is registered on the Forge
     * event bus.
     */
    private static final class ExactChunkLifecycleProbe implements AutoCloseable {
        private final ServerLevel level;
        private final ChunkPos chunkPos;
        private int loadEvents;
        private int unloadEvents;
        private boolean closed;

        private ExactChunkLifecycleProbe(ServerLevel level, ChunkPos chunkPos) {
            this.level = level;
            this.chunkPos = chunkPos;
        }

        /**
         * The constructor is private, so open is the only way to get a probe, and it returns one
         * already registered.
         */
        private static ExactChunkLifecycleProbe open(ServerLevel level, ChunkPos chunkPos) {
            ExactChunkLifecycleProbe probe = new ExactChunkLifecycleProbe(level, chunkPos);
            MinecraftForge.EVENT_BUS.register(probe);
            return probe;
        }

        @SubscribeEvent
        public void onChunkLoad(ChunkEvent.Load event) {
            // The level is compared by identity and the position from m_7697_ by equals, so events
            // from other levels or chunks are ignored.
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
            // The closed flag makes a second close a no-op, so an explicit close followed by
            // try-with-resources does not unregister twice.
            if (closed) {
                return;
            }
            closed = true;
            MinecraftForge.EVENT_BUS.unregister(this);
        }
    }
}
