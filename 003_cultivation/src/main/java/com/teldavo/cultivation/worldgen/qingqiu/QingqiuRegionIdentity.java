/*
 * Builds and caches one Region per biome-source patch, holding a distance-sorted list of sample
 * positions inside that patch and a clan number from 0 to 3. Site choices are then picked from
 * those candidates and cached per region. All three caches are bounded LRU maps. Every public
 * method is synchronized, and the private forPatch relies on being called only from inside them.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Climate;

/** Per-patch region records with cached candidate positions and site choices. */
public final class QingqiuRegionIdentity {
    /**
     * Spacing in blocks between candidate sample points. Each point sits 8 blocks into its
     * 32-block cell.
     */
    public static final int CELL = 32;
    private final QingqiuBiomeSource source;
    private final long seed;

    /**
     * The id is the patch id. The candidates list cannot be modified because it comes from
     * List.copyOf.
     */
    public record Region(long id, int clan, List<BlockPos> candidates) {}
    private final Map<Long, Region> regions = bounded();
    /**
     * An empty Optional is cached as well, so a region with no suitable candidate is not searched
     * again until its entry is evicted.
     */
    private final Map<Long, Optional<BlockPos>> ancestralSites = bounded();
    private final Map<Long, Optional<BlockPos>> villageSites = bounded();

    /** Access-ordered cache that drops the least recently used entry beyond 2048 entries. */
    private static <V> Map<Long, V> bounded() {
        // The third argument true selects access order, so a get or computeIfAbsent refreshes an
        // entry. Once size exceeds 2048, the least recently touched entry is dropped.
        return new LinkedHashMap<>(64, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, V> eldest) { return size() > 2048; }
        };
    }

    /**
     * The result is cached by region id alone, so the predicate from the first call decides the
     * site. Later predicates are ignored while the entry stays cached.
     */
    public synchronized Optional<BlockPos> ancestralSite(Region region, Predicate<BlockPos> suitable) {
        return ancestralSites.computeIfAbsent(region.id(), ignored ->
                region.candidates().stream().filter(suitable).findFirst());
    }

    public synchronized Optional<BlockPos> villageSite(Region region, Predicate<BlockPos> suitable) {
        return villageSites.computeIfAbsent(region.id(), ignored ->
                region.candidates().stream().filter(suitable).findFirst());
    }

    QingqiuRegionIdentity(QingqiuBiomeSource source, long seed) { this.source = source; this.seed = seed; }

    /**
     * Returns null when the block lies in no patch.
     */
    public synchronized Region at(int blockX, int blockZ, Climate.Sampler climate) {
        QingqiuBiomeSource.Patch patch = source.patchAt(blockX, blockZ);
        return patch == null ? null : forPatch(patch, climate);
    }

    /** Regions whose patch centre lies within the radius plus 400 blocks of the given position. */
    public synchronized List<Region> near(int blockX, int blockZ, int blockRadius, Climate.Sampler climate) {
        List<Region> result = new ArrayList<>();
        // Patch centres are searched up to 400 blocks beyond the radius, matching the candidate
        // half-width used in forPatch.
        int reach = blockRadius + 400;
        int patchCell = 1024;
        // Scans every 1024-block patch cell that overlaps the square of half-width reach. Example:
        // blockX 0 with radius 100 gives reach 500, so cx runs from floorDiv(-500,1024)=-1 to 0.
        for (int cx = Math.floorDiv(blockX - reach, patchCell); cx <= Math.floorDiv(blockX + reach, patchCell); cx++)
            for (int cz = Math.floorDiv(blockZ - reach, patchCell); cz <= Math.floorDiv(blockZ + reach, patchCell); cz++) {
                QingqiuBiomeSource.Patch patch = source.patchForCell(cx, cz);
                // Uses a square (per-axis) test on the centre, not a circular distance.
                if (patch != null && Math.abs(patch.centerX() - blockX) <= reach && Math.abs(patch.centerZ() - blockZ) <= reach)
                    result.add(forPatch(patch, climate));
            }
        return result;
    }

    private Region forPatch(QingqiuBiomeSource.Patch patch, Climate.Sampler climate) {
        return regions.computeIfAbsent(patch.id(), ignored -> {
            List<BlockPos> candidates = new ArrayList<>();
            int r = 400;
            // The start is snapped to the 32-grid plus 8. Example: centerX 1000 gives
            // floorDiv(600,32)*32+8 = 584, and steps run up to 1384, which makes 26 columns.
            for (int x = Math.floorDiv(patch.centerX() - r, CELL) * CELL + 8; x <= patch.centerX() + r; x += CELL)
                for (int z = Math.floorDiv(patch.centerZ() - r, CELL) * CELL + 8; z <= patch.centerZ() + r; z += CELL) {
                    // Skips points within about 1000 blocks of the ±30,000,000 world edge. The
                    // long casts keep Math.abs from overflowing.
                    if (Math.abs((long) x) > 29_999_000L || Math.abs((long) z) > 29_999_000L) continue;
                    QingqiuBiomeSource.Patch actual = source.patchAt(x, z);
                    // A point counts only if it maps back to this same patch and the noise biome
                    // there, sampled at scaled x and z and fixed height 16, passes isQingqiu.
                    if (actual != null && actual.id() == patch.id() && QingqiuSpawnPolicy.isQingqiu(source.m_203407_(x >> 2, 16, z >> 2, climate)))
                        candidates.add(new BlockPos(x, 0, z));
                }
            // Sorts nearest-first by squared distance to the centre, with ties broken by the
            // packed position long, so a recomputed region gets the same order.
            candidates.sort(Comparator.<BlockPos>comparingDouble(pos ->
                    Math.pow(pos.m_123341_() - patch.centerX(), 2) + Math.pow(pos.m_123343_() - patch.centerZ(), 2))
                    .thenComparingLong(BlockPos::m_121878_));
            long tag = patch.id() ^ seed; tag ^= tag >>> 33; tag *= 0xff51afd7ed558ccdL; tag ^= tag >>> 33;
            // floorMod keeps the clan in 0..3 even when the int cast of the mixed tag is negative.
            // The clan depends only on patch id and seed.
            return new Region(patch.id(), Math.floorMod((int) tag, 4), List.copyOf(candidates));
        });
    }
}
