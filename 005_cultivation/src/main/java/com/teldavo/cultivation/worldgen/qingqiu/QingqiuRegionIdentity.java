/*
 * Maps world positions to regions through the biome source's patches, builds each region's ordered
 * candidate list once, and memoises per-region site searches. Builds and searches share concurrent
 * maps keyed by id. The first caller to claim a key does the work, later callers reuse or wait on
 * its result, and bound trims a map once it passes capacity. lookupNonBlocking hands builds to the
 * executor from Util.m_183991_, while at, near and forPatch build on the calling thread.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Climate;

/// Identifies Qingqiu regions by biome patch and caches their candidate sites.
public final class QingqiuRegionIdentity {
    /**
     * Grid step in blocks for candidate sampling; samples sit 8 blocks into each 32-block cell.
     */
    public static final int CELL = 32;
    /**
     * Trigger size for bound. A map at 2049 entries gets 2049 - 2048 + 512 = 513 removals,
     * bringing it toward 1536.
     */
    private static final int CAPACITY = 2048;

    private final QingqiuBiomeSource source;
    private final long seed;

    /**
     * clan is 0 to 3 from clanOf; candidates is an immutable list at y = 0, nearest to the patch
     * centre first.
     */
    public record Region(long id, int clan, List<BlockPos> candidates) {
    }

    /**
     * NONE means no patch at the position. PENDING means a build is running or has just failed,
     * and a later call may start it again.
     */
    public record Lookup(Region region, boolean pending) {
        static final Lookup NONE = new Lookup(null, false);
        static final Lookup PENDING = new Lookup(null, true);
    }

    /// Regions by patch id, built once and shared by all callers.
    private final ConcurrentHashMap<Long, Region> regions = new ConcurrentHashMap<>();
    /**
     * Holds only in-flight builds from lookupNonBlocking; each task removes its own entry when it
     * ends, and finished regions are read from regions.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Region>> regionBuilds = new ConcurrentHashMap<>();

    /// A site search, running or finished, with the urgency of the thread that runs it.
    private record Flight(CompletableFuture<Optional<BlockPos>> future,
                          WorldgenPlanner.Urgency urgency) {
    }

    /**
     * Keyed by region id. A failed search removes its entry, so the next call searches again;
     * bound may evict finished entries, which then rerun on demand.
     */
    private final ConcurrentHashMap<Long, Flight> ancestralSites = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Flight> villageSites = new ConcurrentHashMap<>();

    QingqiuRegionIdentity(QingqiuBiomeSource source, long seed) {
        this.source = source;
        this.seed = seed;
    }

    /// First suitable candidate for the region's ancestral site.
    public Optional<BlockPos> ancestralSite(Region region, Predicate<BlockPos> suitable) {
        return site(ancestralSites, region, suitable);
    }

    /// First suitable candidate for the region's village site.
    public Optional<BlockPos> villageSite(Region region, Predicate<BlockPos> suitable) {
        return site(villageSites, region, suitable);
    }

    /// Whether both site searches for the region have finished.
    public boolean sitesKnown(long regionId) {
        // Returns false again once bound evicts either finished entry.
        var a = ancestralSites.get(regionId);
        var v = villageSites.get(regionId);
        return a != null && a.future().isDone() && v != null && v.future().isDone();
    }

    private static Optional<BlockPos> site(ConcurrentHashMap<Long, Flight> map, Region region,
                                           Predicate<BlockPos> suitable) {
        // The caller that wins putIfAbsent runs the search on its own thread; every other caller
        // works from that flight.
        Flight existing = map.get(region.id());

        if (existing == null) {
            var mine = new Flight(new CompletableFuture<>(), WorldgenPlanner.Urgency.forCaller());
            existing = map.putIfAbsent(region.id(), mine);
            if (existing == null) {
                long started = System.nanoTime();
                try {
                    Optional<BlockPos> site = WorldgenPlanner.firstMatch(
                        region.candidates(), suitable, mine.urgency());
                    mine.future().complete(site);
                    bound(map);
                    // Elapsed milliseconds; only searches taking a second or more are logged.
                    long elapsed = (System.nanoTime() - started) / 1_000_000L;
                    if (elapsed >= 1_000L) {
                        TeldavoCultivationMod.LOGGER.info(
                            "Qingqiu region {} planned in {} ms on {} (anchor {}, {} candidates, urgent={})",
                            region.id(), elapsed, Thread.currentThread().getName(),
                            site.orElse(null), region.candidates().size(), mine.urgency().urgent());
                    }
                    return site;
                } catch (RuntimeException | Error error) {
                    // The two-argument remove drops only this caller's entry. Completing
                    // exceptionally sends waiters down the fallback path instead of leaving them
                    // blocked.
                    map.remove(region.id(), mine);
                    mine.future().completeExceptionally(error);
                    throw error;
                }
            }
        }

        // Leaf threads do not wait on an unfinished search; they scan the candidates themselves.
        if (WorldgenPlanner.onLeafThread() && !existing.future().isDone()) {
            return region.candidates().stream().filter(suitable).findFirst();
        }
        // Threads other than prefetch threads call escalate on the running search's urgency before
        // blocking on it.
        if (!WorldgenPlanner.onPrefetchThread()) existing.urgency().escalate();
        try {
            return existing.future().join();
        } catch (CompletionException | CancellationException failure) {
            // If the owner failed or the future was cancelled, the waiter runs its own search
            // without an urgency argument.
            return WorldgenPlanner.firstMatch(region.candidates(), suitable);
        }
    }

    /// Region at the position, built on demand; null outside any patch.
    public Region at(int x, int z, Climate.Sampler climate) {
        var patch = source.patchAt(x, z);
        return patch == null ? null : forPatch(patch, climate);
    }

    /// Returns a cached region, or starts a background build and reports it as pending.
    public Lookup lookupNonBlocking(int x, int z, Climate.Sampler climate) {
        var patch = source.patchAt(x, z);
        if (patch == null) return Lookup.NONE;
        Region ready = regions.get(patch.id());
        // The finished cache is checked first, so a built region never goes to the executor again.
        if (ready != null) return new Lookup(ready, false);

        var flight = regionBuilds.get(patch.id());
        if (flight == null) {
            var mine = new CompletableFuture<Region>();
            // putIfAbsent picks one builder per patch. Its task stores the region through
            // forPatch, then removes its future in finally, even on failure.
            flight = regionBuilds.putIfAbsent(patch.id(), mine);
            if (flight == null) {
                flight = mine;
                Util.m_183991_().execute(() -> {
                    try {
                        mine.complete(forPatch(patch, climate));
                    } catch (Throwable e) {
                        mine.completeExceptionally(e);
                    } finally {
                        regionBuilds.remove(patch.id(), mine);
                    }
                });
            }
        }
        // A task that has already finished successfully is reported ready. A running or failed one
        // gives PENDING, and since a failed future is removed, the next call starts a fresh build.
        if (flight.isDone() && !flight.isCompletedExceptionally()) {
            return new Lookup(flight.join(), false);
        }
        return Lookup.PENDING;
    }

    /// Clan of the patch at the position, if any.
    public OptionalInt clanAt(int x, int z) {
        var patch = source.patchAt(x, z);
        return patch == null ? OptionalInt.empty() : OptionalInt.of(clanOf(patch.id()));
    }

    private int clanOf(long id) {
        // Mixing in the seed lets clans differ between worlds. floorMod keeps the result in 0..3
        // even for a negative int; for example, -5 gives 3.
        long h = id ^ seed;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return Math.floorMod((int) h, 4);
    }

    /// Regions whose patch centre lies within the radius plus a margin of the position.
    public List<Region> near(int x, int z, int radius, Climate.Sampler climate) {
        var result = new ArrayList<Region>();
        // Patches come from 1024-block cells covering a square of half-width radius + 400. For
        // radius 100 at x = 0, that is cells -1 and 0 on each axis, four cells in all.
        int reach = radius + 400;
        int cell = 1024;
        for (int cx = Math.floorDiv(x - reach, cell); cx <= Math.floorDiv(x + reach, cell); cx++) {
            for (int cz = Math.floorDiv(z - reach, cell); cz <= Math.floorDiv(z + reach, cell); cz++) {
                var patch = source.patchForCell(cx, cz);
                // The centre test is per axis, so the kept area is a square, not a circle; each
                // kept patch is built synchronously by forPatch.
                if (patch == null
                    || Math.abs(patch.centerX() - x) > reach
                    || Math.abs(patch.centerZ() - z) > reach) continue;
                result.add(forPatch(patch, climate));
            }
        }
        return result;
    }

    /// Cached region for the patch, built if missing; concurrent builders agree on the first stored.
    Region forPatch(QingqiuBiomeSource.Patch patch, Climate.Sampler climate) {
        // Two threads that both miss the cache may both build; putIfAbsent keeps the first stored
        // region, and the other result is discarded.
        var existing = regions.get(patch.id());
        if (existing != null) return existing;

        var built = buildRegion(patch, climate);
        var prior = regions.putIfAbsent(patch.id(), built);
        // bound may evict entries, even this one, but the returned region stays valid for the
        // caller.
        bound(regions);
        return prior != null ? prior : built;
    }

    /// Samples the patch on a grid and keeps the Qingqiu positions that belong to it.
    private Region buildRegion(QingqiuBiomeSource.Patch patch, Climate.Sampler climate) {
        List<BlockPos> candidates = new ArrayList<>();
        // Samples cover 400 blocks either side of the centre on the offset 32-block grid. For
        // centreX 1000, floorDiv(600, 32) * 32 + 8 = 584, so the x samples run 584, 616 … 1384: 26
        // values per axis, up to 676 positions.
        int halfWorldScaleRegionBlocks = 400;
        int sample = CELL;
        int minX = patch.centerX() - halfWorldScaleRegionBlocks;
        int maxX = patch.centerX() + halfWorldScaleRegionBlocks;
        int minZ = patch.centerZ() - halfWorldScaleRegionBlocks;
        int maxZ = patch.centerZ() + halfWorldScaleRegionBlocks;
        for (int x = Math.floorDiv(minX, sample) * sample + 8; x <= maxX; x += sample) {
            for (int z = Math.floorDiv(minZ, sample) * sample + 8; z <= maxZ; z += sample) {
                // Skip positions near the world border.
                if (Math.abs((long) x) > 29_999_000L || Math.abs((long) z) > 29_999_000L) continue;
                var owner = source.patchAt(x, z);
                // A position is kept only if patchAt returns this same patch and the biome sampled
                // at (x >> 2, 16, z >> 2) passes isQingqiu.
                if (owner == null || owner.id() != patch.id()) continue;
                if (!QingqiuSpawnPolicy.isQingqiu(source.m_203407_(x >> 2, 16, z >> 2, climate))) continue;
                candidates.add(new BlockPos(x, 0, z));
            }
        }
        // Nearest to the patch centre first, ties broken by packed position for a stable order.
        candidates.sort(Comparator.<BlockPos>comparingDouble(pos -> Math.pow(pos.m_123341_() - patch.centerX(), 2.0)
                + Math.pow(pos.m_123343_() - patch.centerZ(), 2.0))
            .thenComparingLong(BlockPos::m_121878_));

        return new Region(patch.id(), clanOf(patch.id()), List.copyOf(candidates));
    }

    /**
     * Removes finished entries in iteration order, not by age, until the computed excess is used
     * up. Unfinished futures and flights are skipped, so the map can stay above capacity. Region
     * values match neither test and are always removable.
     */
    private static <V> void bound(ConcurrentHashMap<Long, V> map) {
        if (map.size() <= CAPACITY) return;
        int excess = map.size() - CAPACITY + CAPACITY / 4;
        var iterator = map.entrySet().iterator();
        while (iterator.hasNext() && excess > 0) {
            V value = iterator.next().getValue();
            // Unfinished work is never evicted.
            if (value instanceof CompletableFuture<?> future && !future.isDone()) continue;
            if (value instanceof Flight flight && !flight.future().isDone()) continue;
            iterator.remove();
            excess--;
        }
    }
}
