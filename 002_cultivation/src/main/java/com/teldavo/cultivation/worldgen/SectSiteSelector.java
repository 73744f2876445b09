package com.teldavo.cultivation.worldgen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Sect-site selection: probe + candidate ranking.
 *
 * <p>The whole pipeline is a sequence of pure functions over a {@link TerrainSampler}, driven by a
 * hard {@link SampleBudget} and deterministic in its inputs — candidate order, probe rings, the
 * anchor baseline and the footprint decision all reproduce exactly for the same inputs.
 *
 * <p>Algorithm:
 * <ol>
 *   <li>{@link #candidateChunks} — deterministic pick-without-replacement over the cell window; the
 *       legacy chunk is always candidate #1.</li>
 *   <li>{@link #probe} — 13 columns (center + 8@r40 + 4@r88), each sampled with
 *       {@code WORLD_SURFACE_WG} and {@code OCEAN_FLOOR_WG}; gates on water ratio / spread, scores
 *       survivors.</li>
 *   <li>Anchor gate (kernel {@link #baselineY}/{@link #footprint}) — run by the caller through a
 *       {@link CandidateGate}.</li>
 * </ol>
 *
 * <p>{@link TerrainSampler} abstracts the height and biome queries so this class does not depend on
 * a {@code ChunkGenerator} instance.
 */
public final class SectSiteSelector {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Clamp applied to a candidate height: never above {@code maxBuildHeight - HEIGHT_CLAMP_BELOW_TOP}
     * nor below {@code minBuildHeight + HEIGHT_CLAMP_ABOVE_BOTTOM}.
     */
    public static final int HEIGHT_CLAMP_BELOW_TOP = 32;
    public static final int HEIGHT_CLAMP_ABOVE_BOTTOM = 4;

    /** Probe ring radii around the candidate center (blocks). */
    public static final int PROBE_INNER_RADIUS = 40;
    public static final int PROBE_OUTER_RADIUS = 88;
    private static final int PROBE_INNER_COUNT = 8;
    private static final int PROBE_OUTER_COUNT = 4;
    /** Total probe count = center + inner ring + outer ring. */
    public static final int PROBE_COUNT = 1 + PROBE_INNER_COUNT + PROBE_OUTER_COUNT;

    /** Columns sampled across the final footprint (corners + center) for the Y-less baseline. */
    public static final int FOOTPRINT_PROBE_COUNT = 5;

    /** At or above this water threshold the water gate is disabled, so no water rejection occurs. */
    public static final double WATER_GATE_DISABLED_THRESHOLD = 0.999;

    private static final double SCORE_WATER_WEIGHT = 0.6;
    private static final double SCORE_SPREAD_WEIGHT = 0.4;

    /** Salt folded into the cell seed for candidate ordering. */
    private static final long CANDIDATE_SALT = 0x5EC75175E0AFL;

    private SectSiteSelector() {
    }

    /** Why a candidate was rejected (non-{@link #NONE} = rejected). */
    public enum Reject {
        NONE, BIOME_BLACKLIST, WATER, SPREAD, TREED_ROLL,
        ANCHOR_WATER, ANCHOR_BASELINE, ANCHOR_BURIAL, BUDGET
    }

    /** Footprint-stage gate reject: water, baseline jump, or excessive burial. */
    public enum FootprintReject {
        NONE, WATER, BASELINE, BURIAL;

        public Reject asAnchorReject() {
            // A switch expression over the enum without a default must be exhaustive, so a new
            // FootprintReject constant needs a mapping here before it compiles.
            return switch (this) {
                case WATER -> Reject.ANCHOR_WATER;
                case BASELINE -> Reject.ANCHOR_BASELINE;
                case BURIAL -> Reject.ANCHOR_BURIAL;
                case NONE -> Reject.NONE;
            };
        }
    }

    /** Probe + footprint tuning. */
    public record Thresholds(
            double maxWaterFraction,
            int maxTerrainSpread,
            int candidateAttempts,
            int anchorMaxDelta,
            int plotMaxDelta,
            int anchorMaxWaterSamples,
            int plotMaxWaterSamples,
            int maxBurial,
            int minBurialAllowance,
            double treedBiomeSpawnChance,
            List<BiomeMatcher> blacklist
    ) {
        public Thresholds {
            // List.copyOf makes the list immutable and throws on a null list or null elements.
            blacklist = List.copyOf(blacklist);
        }

        public boolean waterGateDisabled() {
            return maxWaterFraction >= WATER_GATE_DISABLED_THRESHOLD;
        }
    }

    /** Pre-resolved biome blacklist matcher (tag or exact key). */
    public record BiomeMatcher(@Nullable TagKey<Biome> tag, @Nullable ResourceKey<Biome> key) {
        public boolean matches(Holder<Biome> biome) {
            // If both fields are set, the tag takes precedence. parseEntry only ever sets one of
            // them.
            if (tag != null) {
                return biome.m_203656_(tag);
            }
            return key != null && biome.m_203565_(key);
        }
    }

    /**
     * Terrain access abstraction: the height query plus the biome query the selector needs.
     * {@link #rawBaseHeight} is called with {@code WORLD_SURFACE_WG} and {@code OCEAN_FLOOR_WG}.
     */
    public interface TerrainSampler {
        int minBuildHeight();
        int maxBuildHeight();
        /** Unclamped base height of the given heightmap type at {@code (blockX, blockZ)}. */
        int rawBaseHeight(int blockX, int blockZ, Heightmap.Types type);
        /** Noise biome at {@code (blockX, blockZ)}. */
        Holder<Biome> noiseBiome(int blockX, int blockZ);
    }

    /**
     * Hard budget of terrain samples per selection: {@code 2} samples per sampled column.
     */
    public static final class SampleBudget {
        private final int limit;
        private int used;

        public SampleBudget(int limit) {
            // A negative limit becomes 0, so the budget is exhausted from the start.
            this.limit = Math.max(0, limit);
        }

        public boolean exhausted() {
            return used >= limit;
        }

        public void spend(int amount) {
            // Negative amounts are ignored, so used never decreases.
            this.used += Math.max(0, amount);
        }

        public int used() {
            return used;
        }
    }

    /**
     * Immutable candidate probe report. {@code refY} is the visual-consistency baseline: the
     * median of the dry probes' {@code WORLD_SURFACE_WG} heights; for all-wet probes it falls back
     * to {@link #placementY} at the median surface.
     */
    public record Probe(Reject reject, int refY, int waterSamples, int spread, double score) {
        public boolean pass() {
            return reject == Reject.NONE;
        }

        public double waterFraction() {
            // The denominator is always PROBE_COUNT, so a blacklist reject reads as 1.0.
            return (double) waterSamples / PROBE_COUNT;
        }
    }

    /** Footprint-stage verdict for the Y-less, buried-aware anchor gate. */
    public record FootprintVerdict(FootprintReject reject, int baseY, int maxSurfaceY, int waterSamples) {
        public boolean pass() {
            return reject == FootprintReject.NONE;
        }
    }

    /** Final site resolution outcome. {@code refY} is meaningless when rejected. */
    public record Site(boolean accepted, int chunkX, int chunkZ, int refY,
                       int candidateIndex, Reject reject, int samplesUsed) {
    }

    /**
     * Runs the anchor gate for a passed probe; returns {@link Reject#NONE} when the anchor passed,
     * otherwise the reject reason.
     */
    @FunctionalInterface
    public interface CandidateGate {
        Reject test(int anchorX, int anchorZ, int refY);
    }

    /** Clamps a candidate height into the buffered {@code [bottom + 4, top - 32]} band. */
    public static int clampHeight(int rawHeight, int minBuildHeight, int maxBuildHeight) {
        // Example: build heights -64..320 give the band [-60, 288].
        return Mth.m_14045_(rawHeight, minBuildHeight + HEIGHT_CLAMP_ABOVE_BOTTOM,
                maxBuildHeight - HEIGHT_CLAMP_BELOW_TOP);
    }

    /**
     * Structure placement baseline: when the surface is strictly above the ocean floor the column
     * is water-covered, so placement sits one block below the surface (never below
     * {@code minBuildHeight + 4}); otherwise it stays at the surface.
     */
    public static int placementY(int surfaceY, int oceanFloorY, int minBuildHeight) {
        // Example: surface 63 over floor 50 places at 62. Surface 50 over floor 50 stays at 50.
        return surfaceY > oceanFloorY ? Math.max(minBuildHeight + HEIGHT_CLAMP_ABOVE_BOTTOM, surfaceY - 1) : surfaceY;
    }

    /** Clamped {@code WORLD_SURFACE_WG} height at one column. */
    public static int surfaceY(TerrainSampler sampler, int blockX, int blockZ) {
        return clampHeight(sampler.rawBaseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG),
                sampler.minBuildHeight(), sampler.maxBuildHeight());
    }

    /** Clamped {@code OCEAN_FLOOR_WG} companion query. */
    public static int oceanFloorY(TerrainSampler sampler, int blockX, int blockZ) {
        return clampHeight(sampler.rawBaseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG),
                sampler.minBuildHeight(), sampler.maxBuildHeight());
    }

    /**
     * Deterministic candidate order: the legacy chunk (clamped into the window) is always first,
     * followed by the remaining window chunks in a seeded Fisher-Yates order. Pure function of its
     * inputs.
     *
     * @return flattened {@code [x0, z0, x1, z1, ...]} chunk coordinates
     */
    public static int[] candidateChunks(long cellSeed, int windowOriginChunkX, int windowOriginChunkZ,
                                        int windowSpan, int legacyChunkX, int legacyChunkZ, int attempts) {
        int span = Math.max(1, windowSpan);
        int total = span * span;
        // Zero or negative attempts still yield one candidate, the legacy chunk.
        int wanted = Mth.m_14045_(attempts, 1, total);

        int[] order = new int[total];
        for (int i = 0; i < total; i++) {
            order[i] = i;
        }
        // Each axis is clamped separately, and the index is dx * span + dz, which matches the
        // decode at the end. Example: span 3 with the legacy offset (5, -2) clamps to (2, 0),
        // giving index 6.
        int legacyIndex = Mth.m_14045_(legacyChunkX - windowOriginChunkX, 0, span - 1) * span
                + Mth.m_14045_(legacyChunkZ - windowOriginChunkZ, 0, span - 1);

        // The same cellSeed always gives the same order.
        RandomSource random = RandomSource.m_216335_(cellSeed ^ CANDIDATE_SALT);
        for (int i = total - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        for (int i = 0; i < total; i++) {
            if (order[i] == legacyIndex) {
                // Moves the legacy index to the front by shifting the slots before it right by
                // one, so the other chunks keep their shuffled order. System.arraycopy handles the
                // overlapping ranges. The loop always finds it, because legacyIndex is clamped
                // inside [0, total).
                System.arraycopy(order, 0, order, 1, i);
                order[0] = legacyIndex;
                break;
            }
        }

        int[] result = new int[wanted * 2];
        for (int i = 0; i < wanted; i++) {
            result[i * 2] = windowOriginChunkX + order[i] / span;
            result[i * 2 + 1] = windowOriginChunkZ + order[i] % span;
        }
        return result;
    }

    /** Internal probe sample aggregation shared by {@link #probe} and {@link #baselineY}. */
    private record Samples(int water, int spread, int refY) {
    }

    private static Samples sample(TerrainSampler sampler, int centerX, int centerZ, SampleBudget budget) {
        int[] surfaces = new int[PROBE_COUNT];
        int[] dry = new int[PROBE_COUNT];
        int water = 0;
        int dryCount = 0;
        for (int i = 0; i < PROBE_COUNT; i++) {
            int sx = centerX;
            int sz = centerZ;
            // Index 0 is the center, 1..8 step 45 degrees around the inner ring, and 9..12 step 90
            // degrees around the outer ring.
            if (i >= 1 && i <= PROBE_INNER_COUNT) {
                double angle = 2.0 * Math.PI * (i - 1) / PROBE_INNER_COUNT;
                sx += Mth.m_14107_(Math.cos(angle) * PROBE_INNER_RADIUS);
                sz += Mth.m_14107_(Math.sin(angle) * PROBE_INNER_RADIUS);
            } else if (i > PROBE_INNER_COUNT) {
                double angle = 2.0 * Math.PI * (i - 1 - PROBE_INNER_COUNT) / PROBE_OUTER_COUNT;
                sx += Mth.m_14107_(Math.cos(angle) * PROBE_OUTER_RADIUS);
                sz += Mth.m_14107_(Math.sin(angle) * PROBE_OUTER_RADIUS);
            }
            int surface = surfaceY(sampler, sx, sz);
            int floor = oceanFloorY(sampler, sx, sz);
            // The budget is charged after both queries and never checked inside the loop, so a
            // probe always samples all 13 columns. The used count can overshoot the limit by up to
            // 26 before resolve sees it as exhausted.
            budget.spend(2);
            surfaces[i] = surface;
            // A column is wet only when the surface is strictly above the ocean floor; equal
            // heights count as dry.
            if (surface > floor) {
                water++;
            } else {
                dry[dryCount++] = surface;
            }
        }
        int[] sorted = surfaces.clone();
        java.util.Arrays.sort(sorted);
        // Spread ignores the single highest and lowest sample.
        int spread = sorted[PROBE_COUNT - 2] - sorted[1];
        int refY;
        if (dryCount > 0) {
            int[] dryHeights = Arrays.copyOf(dry, dryCount);
            java.util.Arrays.sort(dryHeights);
            // With an even dry count this takes the upper of the two middle values. Example: 4 dry
            // heights use index 2.
            refY = dryHeights[dryCount / 2];
        } else {
            int median = sorted[PROBE_COUNT / 2];
            // Passing median - 1 as the floor forces the wet branch of placementY, so an all-wet
            // probe gets max(min + 4, median - 1). Example: median 62 gives refY 61.
            refY = placementY(median, median - 1, sampler.minBuildHeight());
        }
        return new Samples(water, spread, refY);
    }

    /**
     * The visual-consistency baseline kernel: median of the probe columns' dry
     * {@code WORLD_SURFACE_WG} heights (see {@link Probe#refY()}). Charges 2 samples per probe
     * column against {@code budget}.
     */
    public static int baselineY(TerrainSampler sampler, int centerX, int centerZ, SampleBudget budget) {
        return sample(sampler, centerX, centerZ, budget).refY();
    }

    /** Pre-anchor probe: biome blacklist, thirteen surface + ocean-floor column samples, water/spread gates, scoring. */
    public static Probe probe(TerrainSampler sampler, Thresholds thresholds,
                              int centerX, int centerZ, SampleBudget budget) {
        Holder<Biome> centerBiome = sampler.noiseBiome(centerX, centerZ);
        for (BiomeMatcher matcher : thresholds.blacklist()) {
            if (matcher.matches(centerBiome)) {
                // Only the center biome is checked, and no terrain is sampled, so a blacklist
                // reject spends no budget. It reports every probe as wet and refY 0.
                return new Probe(Reject.BIOME_BLACKLIST, 0, PROBE_COUNT, 0, 0.0);
            }
        }
        Samples samples = sample(sampler, centerX, centerZ, budget);
        double waterFraction = (double) samples.water() / PROBE_COUNT;
        // An all-wet probe has fraction 1.0, which still exceeds 0.999, so the explicit disable
        // check is what lets it through. Example: 12 wet of 13 is about 0.923.
        if (!thresholds.waterGateDisabled() && waterFraction > thresholds.maxWaterFraction()) {
            return new Probe(Reject.WATER, samples.refY(), samples.water(), samples.spread(), 0.0);
        }
        if (samples.spread() > thresholds.maxTerrainSpread()) {
            return new Probe(Reject.SPREAD, samples.refY(), samples.water(), samples.spread(), 0.0);
        }
        // This branch only avoids dividing by zero. With maxTerrainSpread <= 0, any spread above 0
        // was already rejected, so the penalty here is 0. Example: spread 5 of 20 gives penalty
        // 0.25; with 2 of 13 wet, score = 0.6 * 11/13 + 0.4 * 0.75, about 0.808.
        double spreadPenalty = thresholds.maxTerrainSpread() <= 0
                ? (samples.spread() == 0 ? 0.0 : 1.0)
                : Math.min(1.0, (double) samples.spread() / thresholds.maxTerrainSpread());
        double score = SCORE_WATER_WEIGHT * (1.0 - Math.min(1.0, waterFraction))
                + SCORE_SPREAD_WEIGHT * (1.0 - spreadPenalty);
        return new Probe(Reject.NONE, samples.refY(), samples.water(), samples.spread(), score);
    }

    /** Per-column footprint facts: the Y-less baseline, the buried maximum, and the water-sample count. */
    public record FootprintColumns(int baseY, int maxSurfaceY, int waterSamples) {
    }

    /**
     * The runtime footprint column sampler: five samples over the footprint
     * {@code (baseX, baseZ, sizeX, sizeZ)} — the four corners ({@code size-1} offsets) and the
     * center, each charged 2 budget samples. The base is the median of their placement heights.
     */
    public static FootprintColumns footprintColumns(TerrainSampler sampler, int baseX, int baseZ,
                                                    int sizeX, int sizeZ, SampleBudget budget) {
        int minBuildHeight = sampler.minBuildHeight();
        int[] ys = new int[FOOTPRINT_PROBE_COUNT];
        int maxSurfaceY = Integer.MIN_VALUE;
        int waterSamples = 0;
        // Corners use size - 1 so they stay inside the footprint, and the center uses size / 2.
        // Example: sizeX 16 samples x offsets 0, 15 and 8.
        int[] sx = {baseX, baseX + sizeX - 1, baseX, baseX + sizeX - 1, baseX + sizeX / 2};
        int[] sz = {baseZ, baseZ, baseZ + sizeZ - 1, baseZ + sizeZ - 1, baseZ + sizeZ / 2};
        for (int i = 0; i < FOOTPRINT_PROBE_COUNT; i++) {
            int surface = surfaceY(sampler, sx[i], sz[i]);
            int floor = oceanFloorY(sampler, sx[i], sz[i]);
            budget.spend(2);
            if (surface > floor) {
                waterSamples++;
            }
            // The burial maximum uses the clamped surface, including water surfaces, rather than
            // the placement height.
            maxSurfaceY = Math.max(maxSurfaceY, surface);
            ys[i] = placementY(surface, floor, minBuildHeight);
        }
        java.util.Arrays.sort(ys);
        // Index 2 of 5 sorted values is the exact median.
        return new FootprintColumns(ys[(FOOTPRINT_PROBE_COUNT - 1) / 2], maxSurfaceY, waterSamples);
    }

    /**
     * The footprint anchor gate, Y-less and buried-aware. Up to {@code maxWaterSamples} out of
     * {@link #FOOTPRINT_PROBE_COUNT} columns may be wet. All columns are sampled first; the checks
     * then run in order water → baseline → burial.
     */
    public static FootprintVerdict footprint(TerrainSampler sampler, Thresholds thresholds,
                                             int baseX, int baseZ, int sizeX, int sizeZ, int sizeY,
                                             int refY, int maxDelta, int maxWaterSamples,
                                             SampleBudget budget) {
        // All five columns are charged, 10 samples, before any check, so every verdict costs the
        // same budget.
        FootprintColumns columns = footprintColumns(sampler, baseX, baseZ, sizeX, sizeZ, budget);
        int baseY = columns.baseY();
        FootprintReject reject = FootprintReject.NONE;
        // Water is tested first, so a wet footprint reports WATER even when the baseline also
        // fails.
        if (!thresholds.waterGateDisabled() && columns.waterSamples() > maxWaterSamples) {
            reject = FootprintReject.WATER;
        } else if (Math.abs(baseY - refY) > maxDelta) {
            reject = FootprintReject.BASELINE;
        } else if (columns.maxSurfaceY() - baseY
                > burialAllowance(thresholds.maxBurial(), thresholds.minBurialAllowance(), sizeY)) {
            reject = FootprintReject.BURIAL;
        }
        return new FootprintVerdict(reject, baseY, columns.maxSurfaceY(), columns.waterSamples());
    }

    /** Terrain-following burial allowance: {@code min(maxBurial, max(minBurialAllowance, sizeY / 2))}. */
    public static int burialAllowance(int maxBurial, int minBurialAllowance, int sizeY) {
        // Example: sizeY 20, minBurialAllowance 6 and maxBurial 8 give min(8, max(6, 10)) = 8.
        // maxBurial wins even when it is below minBurialAllowance.
        return Math.min(maxBurial, Math.max(minBurialAllowance, sizeY / 2));
    }

    /**
     * Candidate waterfall: walks candidates in {@link #candidateChunks} order, returning the first
     * that passes probe → anchor gate. The first reject (probe or gate) is remembered for
     * diagnostics when every candidate fails.
     *
     * @param gate returns the anchor-stage verdict for a passed probe; it shares {@code budget}
     */
    public static Site resolve(TerrainSampler sampler, Thresholds thresholds, long cellSeed,
                               int windowOriginChunkX, int windowOriginChunkZ, int windowSpan,
                               int legacyChunkX, int legacyChunkZ, int maxCandidateGates,
                               SampleBudget budget, CandidateGate gate) {
        int[] candidates = candidateChunks(cellSeed, windowOriginChunkX, windowOriginChunkZ,
                windowSpan, legacyChunkX, legacyChunkZ, thresholds.candidateAttempts());
        Reject firstReject = Reject.NONE;
        int gatesRun = 0;
        for (int i = 0; i < candidates.length / 2; i++) {
            // The budget is checked only between candidates, never in the middle of a probe or
            // gate.
            if (budget.exhausted()) {
                // Rejected sites report the legacy chunk, candidateIndex -1 and refY 0.
                return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                        firstReject == Reject.NONE ? Reject.BUDGET : firstReject, budget.used());
            }
            int chunkX = candidates[i * 2];
            int chunkZ = candidates[i * 2 + 1];
            // Anchors sit at the block center of the chunk. Example: chunk 3 gives block 56.
            int anchorX = (chunkX << 4) + 8;
            int anchorZ = (chunkZ << 4) + 8;
            Probe probe = probe(sampler, thresholds, anchorX, anchorZ, budget);
            if (!probe.pass()) {
                if (firstReject == Reject.NONE) {
                    firstReject = probe.reject();
                }
                continue;
            }
            // The gate cap is checked only after a probe has passed, so that probe's samples are
            // already charged when the cap rejects.
            if (gatesRun >= maxCandidateGates) {
                return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                        firstReject == Reject.NONE ? Reject.BUDGET : firstReject, budget.used());
            }
            gatesRun++;
            Reject verdict = gate.test(anchorX, anchorZ, probe.refY());
            if (verdict == Reject.NONE) {
                return new Site(true, chunkX, chunkZ, probe.refY(), i, Reject.NONE, budget.used());
            }
            if (firstReject == Reject.NONE) {
                firstReject = verdict;
            }
        }
        return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                firstReject == Reject.NONE ? Reject.WATER : firstReject, budget.used());
    }

    /**
     * This is a single-entry cache holding only the last parsed list. Concurrent callers with
     * different lists may each parse and overwrite it. Being volatile means a reader sees a fully
     * built record.
     */
    private static volatile ParsedBlacklist cachedBlacklist;

    private record ParsedBlacklist(List<String> source, List<BiomeMatcher> matchers) {
    }

    /**
     * Pre-resolved biome blacklist, cached for an unchanged source list. Entries with {@code #}
     * prefix are tags; others are exact biome keys. Malformed ids are logged and ignored.
     */
    public static List<BiomeMatcher> parseBlacklist(List<? extends String> raw) {
        // Copies the entries so the cache compares by content and does not follow later changes to
        // raw.
        List<String> source = new java.util.ArrayList<>();
        for (String entry : raw) {
            source.add(entry);
        }
        ParsedBlacklist cached = cachedBlacklist;
        // On a hit this returns the same immutable matcher list instance.
        if (cached != null && source.equals(cached.source())) {
            return cached.matchers();
        }
        List<BiomeMatcher> parsed = new java.util.ArrayList<>();
        for (String entry : source) {
            BiomeMatcher matcher = parseEntry(entry);
            if (matcher != null) {
                parsed.add(matcher);
            }
        }
        ParsedBlacklist result = new ParsedBlacklist(List.copyOf(source), List.copyOf(parsed));
        cachedBlacklist = result;
        return result.matchers();
    }

    @Nullable
    private static BiomeMatcher parseEntry(@Nullable String entry) {
        if (entry == null) {
            return null;
        }
        String trimmed = entry.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        boolean isTag = trimmed.startsWith("#");
        String id = isTag ? trimmed.substring(1) : trimmed;
        // A null result is logged and the entry is dropped, so one bad entry does not discard the
        // rest of the list.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            LOGGER.warn("Ignoring malformed sect biome blacklist entry '{}' (not a valid resource location)", entry);
            return null;
        }
        return isTag
                ? new BiomeMatcher(TagKey.m_203882_(Registries.f_256952_, location), null)
                : new BiomeMatcher(null, ResourceKey.m_135785_(Registries.f_256952_, location));
    }
}
