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
 * Pure site-selection policy for the sect generator: probing a candidate chunk
 * centre for terrain suitability and walking a deterministic, budgeted
 * candidate list to the first acceptable site.
 *
 * <p>Every environment answer (height, biome, reservation) reaches the logic
 * through the {@link TerrainSampler} facade, and the final placed-environment
 * check through a caller-supplied {@link CandidateGate}.</p>
 */
public final class SectSiteSelector {
    /**
     * Logger for blacklist entries that cannot be parsed; nothing else in this class logs.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Height clamp margins below the build top and above the build bottom. */
    public static final int HEIGHT_CLAMP_BELOW_TOP = 32;

    public static final int HEIGHT_CLAMP_ABOVE_BOTTOM = 4;

    /** The 13-point probe fan: a centre, an inner ring, and an outer ring. */
    public static final int PROBE_INNER_RADIUS = 40;

    public static final int PROBE_OUTER_RADIUS = 88;

    private static final int PROBE_INNER_COUNT = 8;

    private static final int PROBE_OUTER_COUNT = 4;

    /**
     * Thirteen probes: one centre, eight inner and four outer. Each probe reads two heightmaps, so
     * one probe() costs 26 budget samples.
     */
    public static final int PROBE_COUNT = 1 + PROBE_INNER_COUNT + PROBE_OUTER_COUNT;

    /** The five-column per-structure footprint probe (four corners, then the centre). */
    public static final int FOOTPRINT_PROBE_COUNT = 5;

    /** At or above this {@code maxWaterFraction}, the water gate is disabled. */
    public static final double WATER_GATE_DISABLED_THRESHOLD = 0.999;

    /** Score weighting between dry-land score and low-spread score. */
    private static final double SCORE_WATER_WEIGHT = 0.6;

    private static final double SCORE_SPREAD_WEIGHT = 0.4;

    private static final long CANDIDATE_SALT = 104210158182575L;

    private SectSiteSelector() {}

    /** Stable rejection taxonomy. */
    public enum Reject {
        NONE,
        BIOME_BLACKLIST,
        WATER,
        SPREAD,
        TREED_ROLL,
        ANCHOR_WATER,
        ANCHOR_BASELINE,
        ANCHOR_BURIAL,
        BUDGET
    }

    /** The per-structure footprint probe's refusal reasons, ordered as evaluated. */
    public enum FootprintReject {
        NONE,
        WATER,
        BASELINE,
        BURIAL;

        /** The matching whole-lot rejection reason. */
        public Reject asAnchorReject() {
            return switch (this) {
                case NONE -> Reject.NONE;
                case WATER -> Reject.ANCHOR_WATER;
                case BASELINE -> Reject.ANCHOR_BASELINE;
                case BURIAL -> Reject.ANCHOR_BURIAL;
            };
        }
    }

    /** Every value the policy reads from configuration, snapshotted before resolution starts. */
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
            List<BiomeMatcher> blacklist) {
        public Thresholds {
            // The blacklist is copied, so later changes to the caller's list do not reach a
            // snapshotted threshold set.
            blacklist = List.copyOf(blacklist);
        }

        public boolean waterGateDisabled() {
            // The comparison is inclusive, so a configured 1.0 also disables the gate, and a site
            // whose 13 columns are all submerged can still pass.
            return maxWaterFraction >= WATER_GATE_DISABLED_THRESHOLD;
        }
    }

    /** A parsed blacklist entry: a biome id or a {@code #}-prefixed biome tag. */
    public record BiomeMatcher(@Nullable TagKey<Biome> tag, @Nullable ResourceKey<Biome> key) {
        public boolean matches(Holder<Biome> biome) {
            // A tag takes precedence over a key. A matcher with neither set never matches.
            if (this.tag != null) {
                return biome.m_203656_(this.tag);
            }
            return this.key != null && biome.m_203565_(this.key);
        }

        @Nullable
        public TagKey<Biome> tag() {
            return tag;
        }

        @Nullable
        public ResourceKey<Biome> key() {
            return key;
        }
    }

    /** Environment reads for height, biome and reservation lookups. */
    public interface TerrainSampler {
        int minBuildHeight();

        int maxBuildHeight();

        int rawBaseHeight(int blockX, int blockZ, Heightmap.Types type);

        Holder<Biome> noiseBiome(int blockX, int blockZ);

        /** Whether another settlement already reserves the given area; defaults to none. */
        default boolean reservedSettlement(int minX, int minZ, int maxStepDelta) {
            return false;
        }
    }

    /** Caps sampler work; each probed column costs two samples. */
    public static final class SampleBudget {
        private final int limit;
        private int used;

        public SampleBudget(int limit) {
            // A negative limit becomes zero, so that budget is exhausted before the first
            // candidate.
            this.limit = Math.max(0, limit);
        }

        public boolean exhausted() {
            // The budget is only checked by callers and never enforced, so a probe started just
            // under the limit runs to completion and used() can pass the limit.
            return this.used >= this.limit;
        }

        public void spend(int samples) {
            this.used += Math.max(0, samples);
        }

        public int used() {
            return this.used;
        }
    }

    /**
     * One probed centre. {@code refY} is the median dry surface, or one below the
     * median surface when every column is submerged.
     * {@code spread} is the second-highest minus the second-lowest surface, robust to a single spike.
     */
    public record Probe(Reject reject, int refY, int waterSamples, int spread, double score) {
        public boolean pass() {
            return this.reject == Reject.NONE;
        }

        public double waterFraction() {
            return this.waterSamples / (double) PROBE_COUNT;
        }
    }

    /** The per-structure footprint probe's verdict. */
    public record FootprintVerdict(FootprintReject reject, int baseY, int maxSurfaceY, int waterSamples) {
        public boolean pass() {
            return this.reject == FootprintReject.NONE;
        }
    }

    /** The chosen site plus an audit trail. */
    public record Site(boolean accepted, int chunkX, int chunkZ, int refY, int candidateIndex, Reject reject,
                       int samplesUsed) {
    }

    /** Final placed-environment check for a probed candidate. */
    @FunctionalInterface
    public interface CandidateGate {
        Reject test(int centerX, int centerZ, int refY);
    }

    public static int clampHeight(int rawHeight, int minBuildHeight, int maxBuildHeight) {
        return Mth.m_14045_(rawHeight,
                minBuildHeight + HEIGHT_CLAMP_ABOVE_BOTTOM,
                maxBuildHeight - HEIGHT_CLAMP_BELOW_TOP);
    }

    /** Submerged columns place one block below the surface, never below the bottom clamp. */
    public static int placementY(int surfaceY, int oceanFloorY, int minBuildHeight) {
        if (surfaceY > oceanFloorY) {
            // The lower bound keeps a submerged placement from dropping below the bottom height
            // margin.
            return Math.max(minBuildHeight + HEIGHT_CLAMP_ABOVE_BOTTOM, surfaceY - 1);
        }
        return surfaceY;
    }

    public static int surfaceY(TerrainSampler sampler, int blockX, int blockZ) {
        return clampHeight(sampler.rawBaseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG),
                sampler.minBuildHeight(), sampler.maxBuildHeight());
    }

    public static int oceanFloorY(TerrainSampler sampler, int blockX, int blockZ) {
        return clampHeight(sampler.rawBaseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG),
                sampler.minBuildHeight(), sampler.maxBuildHeight());
    }

    /**
     * A deterministic order over {@code window x window} candidate chunks for
     * one generation cell, with the legacy chunk moved to the front.
     *
     * @return interleaved {@code (chunkX, chunkZ)} pairs
     */
    public static int[] candidateChunks(long cellSeed, int windowOriginChunkX, int windowOriginChunkZ,
                                        int windowSpan, int legacyChunkX, int legacyChunkZ, int attempts) {
        int span = Math.max(1, windowSpan);
        int total = span * span;
        // At most window*window candidates and at least one are returned, so the legacy chunk is
        // always offered.
        int wanted = Mth.m_14045_(attempts, 1, total);
        int[] order = new int[total];
        for (int index = 0; index < total; index++) {
            order[index] = index;
        }
        // Row-major index, x offset times span plus z offset, matching the divide and remainder
        // decode below. With span 5 and legacy offset (2, 3), the index is 13.
        int legacyIndex = Mth.m_14045_(legacyChunkX - windowOriginChunkX, 0, span - 1) * span
                + Mth.m_14045_(legacyChunkZ - windowOriginChunkZ, 0, span - 1);
        // The XOR constant gives this shuffle a stream distinct from other uses of the same cell
        // seed, while keeping it reproducible per cell.
        RandomSource random = RandomSource.m_216335_(cellSeed ^ CANDIDATE_SALT);
        // Each position is swapped with an index drawn from the positions at or below it, so every
        // window index appears exactly once.
        for (int index = total - 1; index > 0; index--) {
            int swap = random.m_188503_(index + 1);
            int holder = order[index];
            order[index] = order[swap];
            order[swap] = holder;
        }
        // The legacy index is moved to the front and the entries before it shift right by one, so
        // the shuffled order of every other candidate is preserved.
        for (int index = 0; index < total; index++) {
            if (order[index] == legacyIndex) {
                System.arraycopy(order, 0, order, 1, index);
                order[0] = legacyIndex;
                break;
            }
        }
        int[] result = new int[wanted * 2];
        for (int index = 0; index < wanted; index++) {
            result[index * 2] = windowOriginChunkX + order[index] / span;
            result[index * 2 + 1] = windowOriginChunkZ + order[index] % span;
        }
        return result;
    }

    private record Samples(int water, int spread, int refY) {
    }

    /**
     * The 13-point fan's block coordinates, flattened in probe order (centre,
     * then the inner ring, then the outer ring).
     */
    public static int[] probeColumns(int centerX, int centerZ) {
        int[] columns = new int[PROBE_COUNT * 2];
        for (int probe = 0; probe < PROBE_COUNT; probe++) {
            int probeX = centerX;
            int probeZ = centerZ;
            if (probe >= 1 && probe <= PROBE_INNER_COUNT) {
                // Inner ring at 45-degree steps, 40 blocks out. Probe 2 sits near (+28, +28) from
                // the centre.
                double angle = Math.PI * 2.0 * (probe - 1) / PROBE_INNER_COUNT;
                probeX += Mth.m_14107_(Math.cos(angle) * PROBE_INNER_RADIUS);
                probeZ += Mth.m_14107_(Math.sin(angle) * PROBE_INNER_RADIUS);
            } else if (probe > PROBE_INNER_COUNT) {
                // Outer ring at 90-degree steps, 88 blocks out, on the same axes as the first four
                // inner probes.
                double angle = Math.PI * 2.0 * (probe - 1 - PROBE_INNER_COUNT) / PROBE_OUTER_COUNT;
                probeX += Mth.m_14107_(Math.cos(angle) * PROBE_OUTER_RADIUS);
                probeZ += Mth.m_14107_(Math.sin(angle) * PROBE_OUTER_RADIUS);
            }
            columns[probe * 2] = probeX;
            columns[probe * 2 + 1] = probeZ;
        }
        return columns;
    }

    private static Samples sample(TerrainSampler sampler, int centerX, int centerZ, SampleBudget budget) {
        int[] surfaces = new int[PROBE_COUNT];
        int[] dry = new int[PROBE_COUNT];
        int water = 0;
        int dryCount = 0;
        int[] columns = probeColumns(centerX, centerZ);
        for (int probe = 0; probe < PROBE_COUNT; probe++) {
            int probeX = columns[probe * 2];
            int probeZ = columns[probe * 2 + 1];
            int surface = surfaceY(sampler, probeX, probeZ);
            int floor = oceanFloorY(sampler, probeX, probeZ);
            // Spent before any check, so every probe pays the full 26 samples even if it is later
            // rejected.
            budget.spend(2);
            surfaces[probe] = surface;
            if (surface > floor) {
                water++;
            } else {
                dry[dryCount++] = surface;
            }
        }
        int[] sorted = surfaces.clone();
        Arrays.sort(sorted);
        // Dropping the lowest and highest surface means one spike or pit does not fail the spread
        // gate. For sorted heights 50,60,...,70,95, the spread is 70 - 60 = 10, not 45.
        int spread = sorted[PROBE_COUNT - 2] - sorted[1];
        int refY;
        if (dryCount > 0) {
            int[] dryHeights = Arrays.copyOf(dry, dryCount);
            Arrays.sort(dryHeights);
            // With an even count this takes the upper median. Dry heights 60, 62, 64, 70 give 64.
            refY = dryHeights[dryCount / 2];
        } else {
            int median = sorted[PROBE_COUNT / 2];
            // Passing median-1 as the floor forces the submerged branch, so refY is one below the
            // median surface, never below the bottom margin.
            refY = placementY(median, median - 1, sampler.minBuildHeight());
        }
        return new Samples(water, spread, refY);
    }

    /** A centre's representative baseline surface alone, as computed by the probe fan. */
    public static int baselineY(TerrainSampler sampler, int centerX, int centerZ, SampleBudget budget) {
        return sample(sampler, centerX, centerZ, budget).refY();
    }

    /** Probes one centre against the blacklist, water and spread gates, and scores it. */
    public static Probe probe(TerrainSampler sampler, Thresholds thresholds,
                              int centerX, int centerZ, SampleBudget budget) {
        // Only the centre column's biome is tested, and a blacklisted centre spends no samples.
        Holder<Biome> centerBiome = sampler.noiseBiome(centerX, centerZ);
        for (BiomeMatcher matcher : thresholds.blacklist()) {
            if (matcher.matches(centerBiome)) {
                // Water samples are reported as all 13, so waterFraction() reads 1.0 for a
                // blacklisted probe.
                return new Probe(Reject.BIOME_BLACKLIST, 0, PROBE_COUNT, 0, 0.0);
            }
        }
        Samples samples = sample(sampler, centerX, centerZ, budget);
        double waterFraction = samples.water() / (double) PROBE_COUNT;
        // The rejection requires the fraction to strictly exceed the limit. At 0.3, 3/13 (about
        // 0.23) passes and 4/13 (about 0.31) fails.
        if (!thresholds.waterGateDisabled() && waterFraction > thresholds.maxWaterFraction()) {
            return new Probe(Reject.WATER, samples.refY(), samples.water(), samples.spread(), 0.0);
        }
        if (samples.spread() > thresholds.maxTerrainSpread()) {
            return new Probe(Reject.SPREAD, samples.refY(), samples.water(), samples.spread(), 0.0);
        }
        // This guards the division. With a non-positive limit, the spread gate above has already
        // rejected everything except a spread of 0 at limit 0.
        double spreadPenalty = thresholds.maxTerrainSpread() <= 0
                ? (samples.spread() == 0 ? 0.0 : 1.0)
                : Math.min(1.0, (double) samples.spread() / thresholds.maxTerrainSpread());
        // For 2 of 13 submerged and spread 6 of limit 12: 0.6 * (1 - 0.154) + 0.4 * 0.5 = about
        // 0.708. resolve takes the first passing candidate and does not compare scores.
        double score = SCORE_WATER_WEIGHT * (1.0 - Math.min(1.0, waterFraction))
                + SCORE_SPREAD_WEIGHT * (1.0 - spreadPenalty);
        return new Probe(Reject.NONE, samples.refY(), samples.water(), samples.spread(), score);
    }

    /** The footprint probe's raw finding: the median placement height, highest surface and water count. */
    public record FootprintColumns(int baseY, int maxSurfaceY, int waterSamples) {
    }

    /** Samples the four corners plus centre of a {@code sizeX x sizeZ} footprint anchored at {@code (x0, z0)}. */
    public static FootprintColumns footprintColumns(TerrainSampler sampler, int x0, int z0,
                                                    int sizeX, int sizeZ, SampleBudget budget) {
        int minY = sampler.minBuildHeight();
        int[] placement = new int[FOOTPRINT_PROBE_COUNT];
        int maxSurface = Integer.MIN_VALUE;
        int water = 0;
        int[] columns = footprintProbeColumns(x0, z0, sizeX, sizeZ);
        for (int probe = 0; probe < FOOTPRINT_PROBE_COUNT; probe++) {
            int surface = surfaceY(sampler, columns[probe * 2], columns[probe * 2 + 1]);
            int floor = oceanFloorY(sampler, columns[probe * 2], columns[probe * 2 + 1]);
            budget.spend(2);
            if (surface > floor) {
                water++;
            }
            // Submerged columns count their surface height here, so water can trigger a burial
            // rejection.
            maxSurface = Math.max(maxSurface, surface);
            placement[probe] = placementY(surface, floor, minY);
        }
        Arrays.sort(placement);
        // Median of five placements, index 2 after sorting.
        return new FootprintColumns(placement[FOOTPRINT_PROBE_COUNT / 2], maxSurface, water);
    }

    /** The four corners plus centre of a {@code sizeX x sizeZ} footprint anchored at {@code (x0, z0)}. */
    public static int[] footprintProbeColumns(int x0, int z0, int sizeX, int sizeZ) {
        // Corners are inclusive, at size minus one. For sizeX 9, the x samples are x0, x0+8 and
        // centre x0+4. With size 1, all five columns coincide.
        return new int[] {
                x0, z0,
                x0 + sizeX - 1, z0,
                x0, z0 + sizeZ - 1,
                x0 + sizeX - 1, z0 + sizeZ - 1,
                x0 + sizeX / 2, z0 + sizeZ / 2
        };
    }

    /**
     * The per-structure footprint probe: rejects on too many submerged columns,
     * a baseline too far from the site's reference height, or a surface rising
     * above the baseline by more than the structure's burial allowance.
     */
    public static FootprintVerdict footprint(TerrainSampler sampler, Thresholds thresholds,
                                             int x0, int z0, int sizeX, int sizeZ, int sizeY,
                                             int sectBaseY, int anchorMaxDelta,
                                             int anchorMaxWaterSamples, SampleBudget budget) {
        FootprintColumns columns = footprintColumns(sampler, x0, z0, sizeX, sizeZ, budget);
        int baseY = columns.baseY();
        FootprintReject reject = FootprintReject.NONE;
        // Checks run water, then baseline, then burial, and only the first failure is reported, so
        // reordering changes the reported reason.
        if (!thresholds.waterGateDisabled() && columns.waterSamples() > anchorMaxWaterSamples) {
            reject = FootprintReject.WATER;
        } else if (Math.abs(baseY - sectBaseY) > anchorMaxDelta) {
            reject = FootprintReject.BASELINE;
        } else if (columns.maxSurfaceY() - baseY
                > burialAllowance(thresholds.maxBurial(), thresholds.minBurialAllowance(), sizeY)) {
            reject = FootprintReject.BURIAL;
        }
        return new FootprintVerdict(reject, baseY, columns.maxSurfaceY(), columns.waterSamples());
    }

    public static int burialAllowance(int cap, int minAllowance, int sizeY) {
        // The allowance is half the height, raised to the minimum, then capped. For cap 6, min 2
        // and sizeY 9, the result is 4. If the minimum exceeds the cap, the cap wins.
        return Math.min(cap, Math.max(minAllowance, sizeY / 2));
    }

    /**
     * Walks the candidate order to the first site that passes probing and the
     * supplied final gate, bounded by {@code maxCandidateGates} gate checks and
     * a sampler-work budget. When nothing qualifies, the returned site is not
     * accepted, points at the legacy chunk, and reports the first rejection
     * seen ({@link Reject#BUDGET} when a limit ran out first).
     */
    public static Site resolve(TerrainSampler sampler, Thresholds thresholds, long cellSeed,
                               int windowOriginChunkX, int windowOriginChunkZ, int windowSpan,
                               int legacyChunkX, int legacyChunkZ, int maxCandidateGates,
                               SampleBudget budget, CandidateGate gate) {
        int[] candidates = candidateChunks(cellSeed, windowOriginChunkX, windowOriginChunkZ,
                windowSpan, legacyChunkX, legacyChunkZ, thresholds.candidateAttempts());
        Reject firstReject = Reject.NONE;
        int gatesRun = 0;
        for (int index = 0; index < candidates.length / 2; index++) {
            // Checked only before each candidate, so the last probe may overrun the budget by up
            // to 26 samples.
            if (budget.exhausted()) {
                return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                        firstReject == Reject.NONE ? Reject.BUDGET : firstReject, budget.used());
            }
            int candidateChunkX = candidates[index * 2];
            int candidateChunkZ = candidates[index * 2 + 1];
            // Block centre of the chunk. The shift also holds for negative chunks: chunk -3 gives
            // -48 + 8 = -40.
            int centerX = (candidateChunkX << 4) + 8;
            int centerZ = (candidateChunkZ << 4) + 8;
            Probe probe = probe(sampler, thresholds, centerX, centerZ, budget);
            if (!probe.pass()) {
                if (firstReject == Reject.NONE) {
                    firstReject = probe.reject();
                }
                continue;
            }
            // Only candidates that pass probing count against the gate limit. With a limit of 0,
            // the first passing candidate ends the search unaccepted.
            if (gatesRun >= maxCandidateGates) {
                return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                        firstReject == Reject.NONE ? Reject.BUDGET : firstReject, budget.used());
            }
            gatesRun++;
            Reject gateReject = gate.test(centerX, centerZ, probe.refY());
            if (gateReject == Reject.NONE) {
                // The index records the candidate's position in the shuffled order, where 0 is the
                // legacy chunk.
                return new Site(true, candidateChunkX, candidateChunkZ, probe.refY(), index,
                        Reject.NONE, budget.used());
            }
            if (firstReject == Reject.NONE) {
                firstReject = gateReject;
            }
        }
        return new Site(false, legacyChunkX, legacyChunkZ, 0, -1,
                firstReject == Reject.NONE ? Reject.WATER : firstReject, budget.used());
    }

    private record ParsedBlacklist(List<String> source, List<BiomeMatcher> matchers) {
    }

    /**
     * Holds only the most recent parse. Concurrent callers may each reparse, and the last write
     * wins.
     */
    private static volatile ParsedBlacklist cachedBlacklist = null;

    /**
     * Parses the biome blacklist, cached behind the raw values. Entries are:
     *
     * <ul>
     *   <li>{@code "minecraft:ocean"} - an exact biome id</li>
     *   <li>{@code "#minecraft:is_ocean"} - a biome tag</li>
     * </ul>
     *
     * Malformed entries are logged and skipped.
     */
    public static List<BiomeMatcher> parseBlacklist(List<? extends String> raw) {
        // Copied into a plain list so the cache comparison is element-wise, whatever list type the
        // caller passed.
        List<String> source = new ArrayList<>();
        for (String entry : raw) {
            source.add(entry);
        }
        // Read once into a local, so the equality check and the returned value come from the same
        // snapshot.
        ParsedBlacklist cached = cachedBlacklist;
        if (cached != null && source.equals(cached.source())) {
            return cached.matchers();
        }
        List<BiomeMatcher> parsed = new ArrayList<>();
        for (String rawEntry : source) {
            BiomeMatcher matcher = parseEntry(rawEntry);
            if (matcher != null) {
                parsed.add(matcher);
            }
        }
        // Both lists are immutable, so the cached matchers can be shared between callers.
        ParsedBlacklist result = new ParsedBlacklist(List.copyOf(source), List.copyOf(parsed));
        cachedBlacklist = result;
        return result.matchers();
    }

    @Nullable
    private static BiomeMatcher parseEntry(@Nullable String entry) {
        if (entry == null) {
            return null;
        }
        // Surrounding whitespace is ignored before the tag prefix is checked, so " #a:b" is still
        // a tag.
        String trimmed = entry.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        boolean isTag = trimmed.startsWith("#");
        String id = isTag ? trimmed.substring(1) : trimmed;
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null) {
            // The warning shows the entry as written, before trimming.
            LOGGER.warn("Ignoring malformed sect biome blacklist entry '{}' (not a valid resource location)", entry);
            return null;
        }
        return isTag
                ? new BiomeMatcher(TagKey.m_203882_(Registries.f_256952_, location), null)
                : new BiomeMatcher(null, ResourceKey.m_135785_(Registries.f_256952_, location));
    }
}
