package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

/**
 * Derives Qingqiu regions, their clans and their settlement sites from the
 * {@link QingqiuBiomeSource} patches, keeping every cache bounded.
 */
public final class QingqiuRegionIdentity {
	public static final int CELL = 32;
	/**
	 * A map larger than this is trimmed to three quarters of it, e.g. 2049 entries means 513 are
	 * dropped.
	 */
	private static final int CAPACITY = 2048;

	private final QingqiuBiomeSource source;
	private final long seed;

	public record Region(long id, int clan, List<BlockPos> candidates) {
	}

	/**
	 * The region when it is known, or whether its build is still pending.
	 */
	public record Lookup(Region region, boolean pending) {
		static final Lookup NONE = new Lookup(null, false);
		static final Lookup PENDING = new Lookup(null, true);
	}

	/** completed regions by patch id */
	private final ConcurrentHashMap<Long, Region> regions = new ConcurrentHashMap<>();
	/** in-flight background region builds, one per patch */
	private final ConcurrentHashMap<Long, CompletableFuture<Region>> regionBuilds = new ConcurrentHashMap<>();

	/**
	 * A shared site computation for one region, together with the urgency of
	 * its planner run.
	 */
	private record Flight(CompletableFuture<Optional<BlockPos>> future, WorldgenPlanner.Urgency urgency) {
	}

	/** site lookups per region id, shared by concurrent callers */
	private final ConcurrentHashMap<Long, Flight> ancestralSites = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, Flight> villageSites = new ConcurrentHashMap<>();

	QingqiuRegionIdentity(QingqiuBiomeSource source, long seed) {
		this.source = source;
		this.seed = seed;
	}

	public Optional<BlockPos> ancestralSite(Region region, Predicate<BlockPos> suitable) {
		return ancestralSite(region, suitable, null);
	}

	public Optional<BlockPos> ancestralSite(Region region, Predicate<BlockPos> suitable, Predicate<BlockPos> fallback) {
		if (!source.allowsAncestral()) return Optional.empty();
		// The preferred rule is tried first, then the fallback.
		return site(this.ancestralSites, region, suitable, fallback);
	}

	public Optional<BlockPos> villageSite(Region region, Predicate<BlockPos> suitable) {
		return site(this.villageSites, region, suitable, null);
	}

	/** Whether both site lookups for the region have finished; never blocks. */
	public boolean sitesKnown(long regionId) {
		Flight ancestral = this.ancestralSites.get(regionId);
		Flight village = this.villageSites.get(regionId);
		// This only reads existing flights, so it stays false until site has been called for the
		// region.
		return (!source.allowsAncestral() || ancestral != null && ancestral.future().isDone())
				&& village != null && village.future().isDone();
	}

	/**
	 * The first candidate matching the rules, planned once per region and
	 * shared with every concurrent caller.
	 */
	private static Optional<BlockPos> site(
			ConcurrentHashMap<Long, Flight> flights,
			Region region,
			Predicate<BlockPos> preferred,
			Predicate<BlockPos> fallback) {
		// putIfAbsent makes exactly one caller the owner of the plan; the others reuse its future.
		Flight flight = flights.get(region.id());
		if (flight == null) {
			Flight candidate = new Flight(new CompletableFuture<>(), WorldgenPlanner.Urgency.forCaller());
			flight = flights.putIfAbsent(region.id(), candidate);
			if (flight == null) {
				// We installed the flight: this caller plans the site for everyone.
				long started = System.nanoTime();
				try {
					Optional<BlockPos> result = plan(region, preferred, fallback, candidate.urgency());
					candidate.future().complete(result);
					// The map is trimmed after completion, so this finished flight is itself a
					// candidate for eviction.
					bound(flights);
					long cost = (System.nanoTime() - started) / 1_000_000L;
					// Only slow plans are logged.
					if (cost >= 1_000L) {
						TeldavoCultivationMod.LOGGER.info(
								"Qingqiu region {} planned in {} ms on {} (anchor {}, {} candidates, urgent={})",
								region.id(), cost, Thread.currentThread().getName(), result.orElse(null),
								region.candidates().size(), candidate.urgency().urgent());
					}
					return result;
				} catch (RuntimeException | Error failure) {
					// The flight is removed before failing its future, so the next caller starts a
					// fresh plan instead of inheriting the failure.
					flights.remove(region.id(), candidate);
					candidate.future().completeExceptionally(failure);
					throw failure;
				}
			}
		}
		// The shared answer comes from the owner's predicates. A joiner's own predicates are used
		// only here or after a failure.
		if (WorldgenPlanner.onLeafThread() && !flight.future().isDone()) {
			// Leaf threads never wait on an unfinished plan; they filter the
			// candidates directly instead.
			Optional<BlockPos> first = region.candidates().stream().filter(preferred).findFirst();
			return first.isEmpty() && fallback != null ? region.candidates().stream().filter(fallback).findFirst() : first;
		}
		// A caller outside the prefetch thread makes the shared plan urgent.
		if (!WorldgenPlanner.onPrefetchThread()) flight.urgency().escalate();
		try {
			return flight.future().join();
		} catch (CompletionException | CancellationException abandoned) {
			// The owner failed; plan again here without urgency.
			return plan(region, preferred, fallback, null);
		}
	}

	private static Optional<BlockPos> plan(
			Region region,
			Predicate<BlockPos> preferred,
			Predicate<BlockPos> fallback,
			WorldgenPlanner.Urgency urgency) {
		Optional<BlockPos> result = urgency == null
				? WorldgenPlanner.firstMatch(region.candidates(), preferred)
				: WorldgenPlanner.firstMatch(region.candidates(), preferred, urgency);
		// The fallback is tried only when the preferred rule finds nothing.
		if (result.isPresent() || fallback == null) return result;
		return urgency == null
				? WorldgenPlanner.firstMatch(region.candidates(), fallback)
				: WorldgenPlanner.firstMatch(region.candidates(), fallback, urgency);
	}

	/**
	 * The region owning a column, or null where no patch reaches.
	 */
	public Region at(int x, int z, Climate.Sampler clan) {
		QingqiuBiomeSource.Patch patch = source.patchAt(x, z);
		return patch == null ? null : forPatch(patch, clan);
	}

	/**
	 * Returns a known region without building it on this thread; an unknown
	 * region is built in the background and reported as pending.
	 */
	public Lookup lookupNonBlocking(int x, int z, Climate.Sampler clan) {
		QingqiuBiomeSource.Patch patch = source.patchAt(x, z);
		if (patch == null) return Lookup.NONE;
		Region known = this.regions.get(patch.id());
		if (known != null) return new Lookup(known, false);
		CompletableFuture<Region> build = this.regionBuilds.get(patch.id());
		if (build == null) {
			CompletableFuture<Region> mine = new CompletableFuture<>();
			build = this.regionBuilds.putIfAbsent(patch.id(), mine);
			if (build == null) {
				build = mine;
				Util.m_183991_().execute(() -> {
					try {
						mine.complete(forPatch(patch, clan));
					} catch (Throwable failure) {
						mine.completeExceptionally(failure);
					} finally {
						// The build is removed whether it succeeded or failed. A success is
						// already stored by forPatch, and a failure lets the next lookup start
						// over.
						this.regionBuilds.remove(patch.id(), mine);
					}
				});
			}
		}
		// A failed build is reported as pending; the next call starts a new one.
		if (!build.isDone() || build.isCompletedExceptionally()) return Lookup.PENDING;
		return new Lookup(build.join(), false);
	}

	public OptionalInt clanAt(int x, int z) {
		QingqiuBiomeSource.Patch patch = source.patchAt(x, z);
		return patch == null ? OptionalInt.empty() : OptionalInt.of(clanOf(patch.id()));
	}

	/** Mixes the patch id with the seed into one of four clans. */
	private int clanOf(long patchId) {
		// The casts and floorMod keep the clan in 0..3 even for negative mixed values.
		long mixed = patchId ^ this.seed;
		mixed ^= mixed >>> 33;
		mixed *= 0xff51afd7ed558ccdL;
		mixed ^= mixed >>> 33;
		return Math.floorMod((int) mixed, 4);
	}

	/** Every region whose patch centre lies within the radius plus 400 blocks of the point. */
	public List<Region> near(int x, int z, int blockRadius, Climate.Sampler clan) {
		List<Region> regions = new ArrayList<>();
		// The extra 400 matches the sampling radius in buildRegion. Patches are looked up one per
		// 1024-block cell, e.g. x 0 with radius 100 scans cells -1 and 0.
		int reserveReach = blockRadius + 400;
		int cell = 1024;
		for (int cx = Math.floorDiv(x - reserveReach, cell); cx <= Math.floorDiv(x + reserveReach, cell); cx++) {
			for (int cz = Math.floorDiv(z - reserveReach, cell); cz <= Math.floorDiv(z + reserveReach, cell); cz++) {
				QingqiuBiomeSource.Patch patch = source.patchForCell(cx, cz);
				if (patch != null
						&& Math.abs(patch.centerX() - x) <= reserveReach
						&& Math.abs(patch.centerZ() - z) <= reserveReach) {
					regions.add(forPatch(patch, clan));
				}
			}
		}
		return regions;
	}

	Region forPatch(QingqiuBiomeSource.Patch patch, Climate.Sampler clan) {
		Region region = this.regions.get(patch.id());
		if (region != null) return region;
		Region built = buildRegion(patch, clan);
		// If another thread stored first, its region is returned and this build is discarded, so
		// every caller shares one instance.
		Region raced = this.regions.putIfAbsent(patch.id(), built);
		bound(this.regions);
		return raced != null ? raced : built;
	}

	private Region buildRegion(QingqiuBiomeSource.Patch patch, Climate.Sampler clan) {
		List<BlockPos> candidates = new ArrayList<>();
		int radius = 400;
		// Sample every 32 blocks around the patch centre, keeping points that
		// belong to this patch and lie in a Qingqiu biome.
		int firstX = Math.floorDiv(patch.centerX() - radius, 32) * 32 + 8;
		int lastX = patch.centerX() + radius;
		int firstZ = Math.floorDiv(patch.centerZ() - radius, 32) * 32 + 8;
		int lastZ = patch.centerZ() + radius;
		for (int x = firstX; x <= lastX; x += 32) {
			for (int z = firstZ; z <= lastZ; z += 32) {
				// Points beyond ±29,999,000 are skipped.
				if (Math.abs((long) x) > 29999000 || Math.abs((long) z) > 29999000) continue;
				QingqiuBiomeSource.Patch actual = source.patchAt(x, z);
				if (actual == null || actual.id() != patch.id()) continue;
				// The biome is queried at quarter-block coordinates, with 16 standing for block
				// height 64.
				if (!QingqiuSpawnPolicy.isQingqiu(source.m_203407_(x >> 2, 16, z >> 2, clan))) continue;
				candidates.add(new BlockPos(x, 0, z));
			}
		}
		// Candidates are ordered nearest the centre first, with the packed position breaking ties,
		// so the first match is deterministic.
		candidates.sort(Comparator.comparingDouble((BlockPos pos) -> {
			double dx = pos.m_123341_() - patch.centerX();
			double dz = pos.m_123343_() - patch.centerZ();
			return dx * dx + dz * dz;
		}).thenComparingLong(BlockPos::m_121878_));
		return new Region(patch.id(), clanOf(patch.id()), List.copyOf(candidates));
	}

	private static <V> void bound(ConcurrentHashMap<Long, V> map) {
		if (map.size() <= CAPACITY) return;
		int drop = (map.size() - (CAPACITY * 3 / 4));
		Iterator<Map.Entry<Long, V>> it = map.entrySet().iterator();
		// Iteration order is arbitrary, and unfinished entries are skipped, so the map may stay
		// above the target size.
		while (it.hasNext() && drop > 0) {
			V value = it.next().getValue();
			// never evict an unfinished shared computation (a waiter still needs it)
			if (value instanceof CompletableFuture<?> pending && !pending.isDone()) continue;
			if (value instanceof Flight flight && !flight.future().isDone()) continue;
			it.remove();
			drop--;
		}
	}
}
