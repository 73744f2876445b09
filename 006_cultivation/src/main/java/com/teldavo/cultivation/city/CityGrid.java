/*
 * Derives city placement from the world seed alone, so the same seed and cell always yield the
 * same result. cellSeed mixes seed and cell coordinates; kind and candidates use it for the single
 * 2048-block grid. The Tier grid gives each size its own cell spacing, salt, chance and attempt
 * count. tierWorldSeed, tierCellSeed, tierEnabled and tierCandidates chain through mix in that
 * order. tiers returns the built-ins unless a test override is installed.
 */
package com.teldavo.cultivation.city;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 城市放置网格：旧的单一网格（按格定档）与三档独立网格（大/中/小各自格距）。
 */
public final class CityGrid {

    // 旧网格的格距（块）
    public static final int CELL = 2048;

    // 候选原点距格边的最小偏移
    public static final int MARGIN = 128;
    // 候选偏移范围额外扣除的余量
    public static final int GAP = 256;

    private static final long LINGJIE_SALT = 0x4c4a43495459374cL; // "LJCITY7L"

    private CityGrid() {}

    public static long mix(long x) { // SplitMix64 finalizer
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    public static long cellSeed(long worldSeed, int cellX, int cellZ) {
        // Multiplying the int coordinates by long constants promotes them to long, so large cell
        // indices do not wrap in int arithmetic before mixing.
        return mix(worldSeed ^ (cellX * 341873128712L) ^ (cellZ * 132897987541L) ^ 0x5943514349545931L /* "YCQCITY1" */);
    }

    /** 槽位里这座城是什么档。 */
    public static CitySize kind(long worldSeed, int cellX, int cellZ) {
        return CitySize.forSeed(mix(cellSeed(worldSeed, cellX, cellZ) ^ 0x53495a45L /* "SIZE" */));
    }

    /**
     * 槽位的候选原点坐标，候选数随档位而定。
     */
    public static List<int[]> candidates(long worldSeed, int cellX, int cellZ) {
        Random r = new Random(cellSeed(worldSeed, cellX, cellZ));
        List<int[]> cs = new ArrayList<>();
        CitySize size = kind(worldSeed, cellX, cellZ);
        int dim = size.blocks;
        int maxOff = dim + GAP;
        // Larger cities get more origin tries within their cell.
        int n = size == CitySize.LARGE ? 32
                : size == CitySize.MEDIUM ? 16
                : 8;
        for (int i = 0; i < n; i++) {
            // The origin lies in cellX*2048+128 up to that plus 2048-blocks-256-1. So the city
            // ends no later than 129 blocks before the next cell. nextInt needs a positive bound,
            // so blocks must stay below 1792.
            int x = cellX * CELL + MARGIN + r.nextInt(CELL - maxOff);
            int z = cellZ * CELL + MARGIN + r.nextInt(CELL - maxOff);
            cs.add(new int[]{x, z});
        }
        return cs;
    }

    /**
     * 独立城档：每档有自己的格距、成城概率、候选数与盐值。
     */
    public record Tier(CitySize kind, int cell, double chance, int attempts, long salt) {
        /**
         * 格距必须大于城市边长加余量；候选数至少为 1，概率在 [0, 1] 内。
         */
        public Tier {
            // Requiring cell >= blocks+GAP+1 keeps offsetRange in tierCandidates at least 1, as
            // Random.nextInt needs.
            if (cell < kind.blocks + GAP + 1) {
                throw new IllegalArgumentException(
                        "City grid cell too small for " + kind);
            }
            if (attempts < 1 || chance < 0.0 || chance > 1.0) {
                throw new IllegalArgumentException("Invalid city grid tier " + kind);
            }
        }
    }

    /**
     * Every built-in chance is 1.0, so tierEnabled returns true for these tiers without hashing.
     */
    public static final List<Tier> TIERS = List.of(
            new Tier(CitySize.LARGE, 2048, 1.0, 48, 5494763486425855796L),
            new Tier(CitySize.MEDIUM, 1280, 1.0, 32, 5567931595931989812L),
            new Tier(CitySize.SMALL, 768, 1.0, 64, 6002525674306484020L));

    private static volatile List<Tier> gameTestTiers;

    /** Built-in tiers, or the override installed by GameTest. */
    public static List<Tier> tiers() {
        // Reading the volatile field once means the null check and the return see the same value.
        List<Tier> override = gameTestTiers;
        return override != null ? override : TIERS;
    }

    /** GameTest-only production configuration seam; null restores built-ins. */
    public static void overrideTiersForGameTest(List<Tier> tiers) {
        // The copy is unmodifiable, so later changes to the caller's list cannot alter the active
        // tiers.
        gameTestTiers = tiers == null ? null : List.copyOf(tiers);
    }

    static boolean overridden() {
        return gameTestTiers != null;
    }

    /**
     * 凌霄界的城档网格种子与主世界错开。
     */
    public static long tierWorldSeed(long worldSeed, boolean lingjie) {
        return lingjie ? worldSeed ^ LINGJIE_SALT : worldSeed;
    }

    public static long tierCellSeed(long tierWorldSeed, Tier tier, int cellX, int cellZ) {
        return mix(cellSeed(tierWorldSeed, cellX, cellZ) ^ tier.salt());
    }

    public static boolean tierEnabled(long tierWorldSeed, Tier tier, int cellX, int cellZ) {
        if (tier.chance() >= 1.0) return true;
        // The top 53 bits scaled by 2^-53 give a uniform double in [0,1). A chance of 0 therefore
        // never enables a cell.
        return (mix(tierCellSeed(tierWorldSeed, tier, cellX, cellZ) ^ 0x454e41424c45L /* "ENABLE" */) >>> 11)
                * 0x1.0p-53 < tier.chance();
    }

    public static List<int[]> tierCandidates(long tierWorldSeed, Tier tier, int cellX, int cellZ) {
        Random random = new Random(tierCellSeed(tierWorldSeed, tier, cellX, cellZ));
        List<int[]> candidates = new ArrayList<>(tier.attempts());
        // Example: for the MEDIUM tier the range is 1280 - blocks - 256, measured from
        // cellX*1280+128.
        int offsetRange = tier.cell() - tier.kind().blocks - GAP;
        for (int i = 0; i < tier.attempts(); i++) {
            candidates.add(new int[]{
                    cellX * tier.cell() + MARGIN + random.nextInt(offsetRange),
                    cellZ * tier.cell() + MARGIN + random.nextInt(offsetRange)
            });
        }
        return candidates;
    }
}
