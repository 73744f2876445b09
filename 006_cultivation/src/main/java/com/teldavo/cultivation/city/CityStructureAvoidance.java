package com.teldavo.cultivation.city;

import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * Keeps a city square clear of the mod's large structures and of selected
 * vanilla ones.
 *
 * <p>For every candidate chunk of a relevant structure set near the square, the
 * set's weighted draws are replayed with the chunk's seed and the structure
 * start is built as the generator would build it. The square is rejected when
 * a piece of that start reaches within one chunk of it.
 *
 * <p>Predictions are cached per dimension by {@code (structure, chunk)} in a
 * two-generation memo. Uncached first draws may be built in parallel before
 * the sequential replay.
 */
public final class CityStructureAvoidance {

	private CityStructureAvoidance() {
	}

	/** A structure id and the packed chunk position of its candidate start. */
	private record Key(ResourceLocation structure, long chunk) {
	}

	/**
	 * One {@code (structure, chunk)} prediction. {@code boxes} is the flattened
	 * piece bounding boxes in {@code (minX, minZ, maxX, maxZ)} quads, or
	 * {@code null} when there is no start there.
	 */
	private record Prediction(int[] boxes) {
		/**
		 * Shared marker for "no start here"; valid() is false only for a null boxes array, and an
		 * empty array still counts as valid.
		 */
		static final Prediction INVALID = new Prediction(null);

		boolean valid() {
			return boxes != null;
		}
	}

	/** A two-generation memo: a full young map becomes the old one and a fresh young map starts. */
	private static final class Memo {
		/** Size past which the young generation is retired. */
		static final int GENERATION = 32_768;

		volatile ConcurrentHashMap<Key, Prediction> young = new ConcurrentHashMap<>();
		volatile ConcurrentHashMap<Key, Prediction> old = new ConcurrentHashMap<>();

		Prediction get(Key key) {
			Prediction hit = young.get(key);
			if (hit != null) {
				return hit;
			}
			hit = old.get(key);
			if (hit != null) {
				// An old hit is copied into the young map, so entries still in use survive the
				// next swap. Entries not used for a whole generation are dropped.
				put(key, hit);
			}
			return hit;
		}

		void put(Key key, Prediction value) {
			ConcurrentHashMap<Key, Prediction> map = young;
			map.put(key, value);
			// The size check is unlocked; the lock only guards the swap.
			if (map.size() > GENERATION) {
				synchronized (this) {
					// Double-checked swap: the size test ran unlocked, so another thread may
					// already have retired this map. Only the first thread to get here swaps, and
					// the other threads leave the fresh young map in place.
					if (young == map) {
						old = map;
						young = new ConcurrentHashMap<>();
					}
				}
			}
		}
	}

	/** Per dimension: {@code (structure, chunk)} to its prediction. Keyed by level, not seed. */
	private static final Map<ServerLevel, Memo> MEMO =
			Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Per dimension: {@code (structure, chunk)} to the footprint boxes a
	 * {@link com.teldavo.cultivation.worldgen.HorizontalFootprint} structure
	 * promises there.
	 */
	private static final Map<ServerLevel, Memo> FOOTPRINTS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	/** One dimension's footprint memo, created on first use. */
	private static Memo footprints(ServerLevel level) {
		// Holding the synchronized map's own monitor makes the lookup and insert one step, so two
		// callers never create separate memos for one level. The weak keys let a level's memo go
		// once the level itself is unreachable.
		synchronized (FOOTPRINTS) {
			return FOOTPRINTS.computeIfAbsent(level, k -> new Memo());
		}
	}

	/**
	 * Setting teldavo.city.noFootprints=true turns this shortcut off, so every candidate goes
	 * through the full replay.
	 */
	private static final boolean FOOTPRINT = !Boolean.getBoolean("teldavo.city.noFootprints");

	/**
	 * Whether every structure the set can draw at {@code cp} promises a
	 * footprint that stays clear of {@code box} dilated by one chunk. False
	 * whenever that cannot be shown, so the full replay still runs.
	 */
	private static boolean outOfReach(ServerLevel level, StructureSet set, ChunkPos cp, net.minecraft.world.level.levelgen.structure.BoundingBox box) {
		if (!FOOTPRINT) return false;
		Memo memo = footprints(level);
		// Every entry must be ruled out, because any one of them could be the structure that
		// generates here.
		for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
			// m_203334_ is the structure itself, and only structures implementing
			// HorizontalFootprint can promise a footprint.
			if (!(entry.f_210026_().m_203334_() instanceof com.teldavo.cultivation.worldgen.HorizontalFootprint reach)) {
				// A structure without a footprint promise cannot be ruled out.
				return false;
			}
			ResourceLocation sid = entry.f_210026_().m_203543_().map(k -> k.m_135782_()).orElse(null);
			if (sid == null) {
				return false;
			}
			Key fk = new Key(sid, cp.m_45588_());
			Prediction known = memo.get(fk);
			if (known == null) {
				try {
					known = new Prediction(reach.horizontalFootprint(
							level.m_215082_(), level.m_7328_(), cp));
				} catch (RuntimeException e) {
					// A failed footprint is not cached, so the next call tries again.
					return false; // unknown must never read as safe; the full replay still runs.
				}
				memo.put(fk, known);
			}
			int[] boxes = known.boxes();
			for (int q = 0; q < boxes.length; q += 4) {
				// Inclusive overlap test against the box grown by 16 blocks on each side. For a
				// square at x=0 with size 64, maxX is 63, so a piece whose minX is 79 is rejected
				// (79 <= 63+16) and one at 80 is clear.
				if (boxes[q] <= box.m_162399_() + 16 && boxes[q + 2] >= box.m_162395_() - 16
						&& boxes[q + 1] <= box.m_162401_() + 16 && boxes[q + 3] >= box.m_162398_() - 16) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares the promised footprints of the {@link #LARGE} random-spread sets
	 * near the square with the starts actually built there.
	 *
	 * <p>Returns {@code {footprints checked, starts built, pieces compared,
	 * mismatches}}; a piece-count mismatch counts as one mismatch.
	 */
	public static int[] footprintCheckForGameTest(ServerLevel level, int x, int z, int size) {
		net.minecraft.server.level.ServerChunkCache sc = level.m_7726_();
		int[] out = new int[4];
		for (net.minecraft.core.Holder<StructureSet> holder : sc.m_255415_().m_255252_()) {
			ResourceLocation id = holder.m_203543_().map(k -> k.m_135782_()).orElse(null);
			if (id == null || !id.m_135827_().equals("teldavo_cultivation") || !LARGE.contains(id.m_135815_())) continue;
			StructureSet set = holder.m_203334_();
			int reach = id.m_135815_().equals("floating_sect") ? 512 : 256;
			if (!(set.f_210004_() instanceof RandomSpreadStructurePlacement sp)) continue;
			int spacing = sp.m_205003_();
			// floorDiv rounds negative chunk coordinates down to the correct region index. For
			// x=0, size=64, reach=256 and spacing 32, the loop visits regions -1 (from -256>>4 =
			// -16) through 0 (from 320>>4 = 20).
			for (int rx = Math.floorDiv((x - reach) >> 4, spacing); rx <= Math.floorDiv((x + size + reach) >> 4, spacing); rx++) for (int rz = Math.floorDiv((z - reach) >> 4, spacing); rz <= Math.floorDiv((z + size + reach) >> 4, spacing); rz++) {
				ChunkPos cp = sp.m_227008_(level.m_7328_(), rx * spacing, rz * spacing);
				if (!set.f_210004_().m_255071_(sc.m_255415_(), cp.f_45578_, cp.f_45579_)) continue;
				for (StructureSet.StructureSelectionEntry entry : set.f_210003_()) {
					if (!(entry.f_210026_().m_203334_() instanceof com.teldavo.cultivation.worldgen.HorizontalFootprint reach2)) continue;
					out[0]++;
					int[] boxes = reach2.horizontalFootprint(level.m_215082_(), level.m_7328_(), cp);
					net.minecraft.world.level.levelgen.structure.Structure structure = entry.f_210026_().m_203334_();
					net.minecraft.world.level.levelgen.structure.StructureStart start = structure.m_226596_(level.m_9598_(), sc.m_8481_(), sc.m_8481_().m_62218_(), sc.m_214994_(), level.m_215082_(), level.m_7328_(), cp, 0, level, structure.m_226559_()::m_203333_);
					if (!start.m_73603_()) continue;
					out[1]++;
					List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = start.m_73602_();
					// A count mismatch is counted once and its pieces are not compared, since the
					// quads could not be lined up by index.
					if (pieces.size() * 4 != boxes.length) { out[3]++; continue; }
					for (int i = 0; i < pieces.size(); i++) {
						net.minecraft.world.level.levelgen.structure.BoundingBox p = pieces.get(i).m_73547_();
						out[2]++;
						if (p.m_162395_() != boxes[i * 4] || p.m_162398_() != boxes[i * 4 + 1] || p.m_162399_() != boxes[i * 4 + 2] || p.m_162401_() != boxes[i * 4 + 3]) out[3]++;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Whether uncached starts may be built in parallel before the sequential
	 * replay. Disabled by setting {@code teldavo.city.sequentialStructures=true}.
	 */
	private static final boolean PREWARM = !Boolean.getBoolean("teldavo.city.sequentialStructures");

	private static Memo memo(ServerLevel level) {
		// One prediction memo per dimension, created on first use.
		synchronized (MEMO) {
			return MEMO.computeIfAbsent(level, k -> new Memo());
		}
	}

	/** Flattens {@code start}'s piece boxes into quads; {@link Prediction#INVALID} when there is no start. */
	private static Prediction predict(net.minecraft.world.level.levelgen.structure.StructureStart start) {
		if (!start.m_73603_()) {
			return Prediction.INVALID;
		}
		List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = start.m_73602_();
		int[] boxes = new int[pieces.size() * 4];
		int i = 0;
		for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : pieces) {
			net.minecraft.world.level.levelgen.structure.BoundingBox b = piece.m_73547_();
			boxes[i++] = b.m_162395_();
			boxes[i++] = b.m_162398_();
			boxes[i++] = b.m_162399_();
			boxes[i++] = b.m_162401_();
		}
		return new Prediction(boxes);
	}

	/** The mod's large structure sets that a city must keep clear of. */
	private static final Set<String> LARGE = Set.of(
			"floating_sect", "taotie_canyon", "shiyuan_pit", "xuanting_suanni_lairs", "moyuan_sword_retreat",
			"baijing_large", "canyan_large", "huangtai_ruins", "demon_towers", "xuanyuan_caverns",
			"grave_collection");

	/** The vanilla structure sets that a city must keep clear of. */
	private static final Set<String> VANILLA = Set.of("villages", "woodland_mansions", "desert_pyramids",
			"jungle_temples", "swamp_huts", "pillager_outposts", "igloos", "trail_ruins",
			"ruined_portals");

	/** Forgets every prediction and footprint. */
	public static void clear() {
		// Clears every level's memos at once, and later calls rebuild them on demand.
		MEMO.clear();
		FOOTPRINTS.clear();
	}

	/**
	 * Whether a Qingqiu settlement or a predicted structure start reaches within
	 * one chunk of the city square of side {@code size} at {@code (x, z)}.
	 */
	public static boolean overlaps(ServerLevel level, int x, int z, int size) {
		return overlaps(level, x, z, size, false);
	}

	/**
	 * As {@link #overlaps(ServerLevel, int, int, int)}; with {@code searchOnly},
	 * sets that yield to canyons are skipped and a Qingqiu biome source answers
	 * the settlement check directly.
	 */
	public static boolean overlaps(ServerLevel level, int x, int z, int size, boolean searchOnly) {
		return overlaps(level, x, z, size, searchOnly, false);
	}

	/**
	 * As {@link #overlaps(ServerLevel, int, int, int)}, but candidates of sets
	 * that yield to canyons are ignored where their chunks are untouched.
	 * So are those of the tower and Lingjie spread sets, which give way to cities.
	 */
	public static boolean overlapsForSizeGrid(ServerLevel level, int x, int z, int size) {
		return overlaps(level, x, z, size, false, true);
	}

	private static boolean overlaps(ServerLevel level, int x, int z, int size, boolean searchOnly, boolean sizeGrid) {
		net.minecraft.server.level.ServerChunkCache sc = level.m_7726_();
		net.minecraft.world.level.chunk.ChunkGenerator gen = sc.m_8481_();
		// The centre chunk serves as the context position. The settlement radius is half the side
		// plus one chunk.
		ChunkPos ccp = new ChunkPos((x + size / 2) >> 4, (z + size / 2) >> 4);
		net.minecraft.world.level.levelgen.structure.Structure.GenerationContext shared =
				new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(
						level.m_9598_(), gen, gen.m_62218_(), sc.m_214994_(),
						level.m_215082_(), level.m_7328_(), ccp, level, b -> true);
		// The ends are inclusive, hence the -1. The box spans the level's full height, so only the
		// horizontal extent affects the overlap tests.
		BoundingBox box = new BoundingBox(x, level.m_141937_(), z,
				x + size - 1, level.m_151558_() - 1, z + size - 1);
		// Qingqiu settlements near the centre, padded by one chunk. With searchOnly
		// and a Qingqiu biome source, the biome source answers.
		boolean nationExact = searchOnly && gen.m_62218_() instanceof com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource biomes
				? biomes.reservesSettlementNear(ccp.m_151390_(), ccp.m_151393_(), size / 2 + 16)
				: com.teldavo.cultivation.worldgen.qingqiu.QingqiuVillageStructure.overlapsSettlement(shared, size / 2 + 16);
		if (nationExact) {
			CityFeature.reject("structure qingqiu settlement");
			return true;
		}
		// Collect candidate starts in registry order...
		record Pending(ResourceLocation id, StructureSet set, ChunkPos cp) {}
		java.util.List<Pending> pending = new java.util.ArrayList<>();
		for (net.minecraft.core.Holder<StructureSet> h : sc.m_255415_().m_255252_()) {
			ResourceLocation id = h.m_203543_().map(k -> k.m_135782_()).orElse(null);
			if (id == null) continue;
			// With searchOnly, a set that yields to canyons is never a reason to reject.
			if (searchOnly && com.teldavo.cultivation.city.CanyonStructurePriority.yieldingSet(id)) continue;
			boolean sizeCanvas = sizeGrid && com.teldavo.cultivation.city.CanyonStructurePriority.yieldingSet(id);
			sizeCanvas |= sizeGrid && (h.m_203334_().f_210004_() instanceof com.teldavo.cultivation.worldgen.tower.TowerSpreadPlacement
					|| h.m_203334_().f_210004_() instanceof com.teldavo.cultivation.worldgen.lingjie.LingjieSpreadPlacement);
			boolean ours = id.m_135827_().equals("teldavo_cultivation")
					&& LARGE.contains(id.m_135815_());
			boolean vanilla = id.m_135827_().equals("minecraft") && VANILLA.contains(id.m_135815_());
			if (!ours && !vanilla) continue;
			StructureSet set = h.m_203334_();
			int reach = id.m_135815_().equals("floating_sect") ? 512 : 256;
			List<ChunkPos> candidates = new java.util.ArrayList<>();
			if (set.f_210004_() instanceof RandomSpreadStructurePlacement sp) {
				int spacing = sp.m_205003_();
				// Covers every spacing-sized region that touches the square grown by reach. Each
				// region yields one candidate chunk, which is then filtered again below.
				for (int rx = Math.floorDiv((x - reach) >> 4, spacing); rx <= Math.floorDiv((x + size + reach) >> 4, spacing); rx++)
					for (int rz = Math.floorDiv((z - reach) >> 4, spacing); rz <= Math.floorDiv((z + size + reach) >> 4, spacing); rz++)
						candidates.add(sp.m_227008_(level.m_7328_(), rx * spacing, rz * spacing));
			} else if (set.f_210004_() instanceof net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement cr) {
				// A null list yields no candidates for that set.
				List<ChunkPos> rs = sc.m_255415_().m_255182_(cr);
				if (rs != null) candidates.addAll(rs);
			}
			for (ChunkPos cp : candidates) {
				if (sizeCanvas
						&& com.teldavo.cultivation.city.CityGenerationPolicy.untouched374(level, cp.m_45604_(), cp.m_45605_(), cp.m_45608_(), cp.m_45609_())) continue;
				if (!set.f_210004_().m_255071_(sc.m_255415_(), cp.f_45578_, cp.f_45579_)) continue;
				// A region can overlap the reach while its chosen chunk lies outside it, so the
				// candidate itself is tested here.
				if (cp.m_151390_() < x - reach || cp.m_151390_() > x + size + reach || cp.m_151393_() < z - reach || cp.m_151393_() > z + size + reach) continue;
				// Skip candidates whose promised footprints cannot reach the box
				// before any start is built for them.
				if (outOfReach(level, set, cp, box)) continue;
				pending.add(new Pending(id, set, cp));
			}
		}
		// ... then build the uncached first draws in parallel. `firstDraw`
		// recovers the entry the replay below selects first; the replay stays
		// exact whatever this pass caches.
		Memo memo = memo(level);
		// The prewarm is skipped for a single candidate and when the call already runs on a
		// WorldgenPlanner leaf thread.
		if (PREWARM && pending.size() > 1 && !WorldgenPlanner.onLeafThread()) {
			List<Runnable> work = new java.util.ArrayList<>();
			// Several pending entries can map to the same key, for example sets sharing a
			// structure at one chunk, and each key is scheduled only once.
			java.util.Set<Key> scheduled = new java.util.HashSet<>();
			for (Pending p : pending) {
				StructureSet.StructureSelectionEntry first = firstDraw(level, p.set(), p.cp());
				// Falls back to the set id in the same way as the replay, so both passes produce
				// the same key.
				ResourceLocation fid = first.f_210026_().m_203543_()
						.map(k -> k.m_135782_()).orElse(p.id());
				Key fk = new Key(fid, p.cp().m_45588_());
				if (memo.get(fk) == null && scheduled.add(fk)) {
					work.add(() -> {
						try {
							// Checked again inside the task because a concurrent caller may have
							// filled the key after it was scheduled.
							if (memo.get(fk) == null) {
								memo.put(fk, generate(level, first.f_210026_().m_203334_(), p.cp()));
							}
						} catch (RuntimeException ignored) {
							// Left to the sequential replay below.
						}
					});
				}
			}
			WorldgenPlanner.runAll(work, WorldgenPlanner.Urgency.forCaller());
		}
		for (Pending pe : pending) {
			StructureSet set = pe.set(); ChunkPos cp = pe.cp(); ResourceLocation setId = pe.id();
			// ... and replay the set's weighted draws for this chunk, discarding
			// draws until one yields a start.
			java.util.ArrayList<StructureSet.StructureSelectionEntry> pool = new java.util.ArrayList<>(set.f_210003_());
			// m_190068_ reseeds the generator from the level seed and the chunk coordinates, so
			// the 0L seed is replaced before any draw. The same seeding is used in firstDraw.
			WorldgenRandom rnd = new WorldgenRandom(new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
			rnd.m_190068_(level.m_7328_(), cp.f_45578_, cp.f_45579_);
			int total = pool.stream().mapToInt(e -> e.f_210027_()).sum();
			while (!pool.isEmpty()) {
				// The roll is in [0, total). With weights 3 and 1, rolls 0-2 select the first
				// entry and roll 3 selects the second. Removing the drawn entry and its weight
				// makes each later draw pick from the remaining entries only.
				int roll = rnd.m_188503_(total);
				int idx = 0;
				for (StructureSet.StructureSelectionEntry e : pool) {
					roll -= e.f_210027_();
					if (roll < 0) break;
					idx++;
				}
				StructureSet.StructureSelectionEntry sel = pool.remove(idx);
				total -= sel.f_210027_();
				net.minecraft.world.level.levelgen.structure.Structure structure = sel.f_210026_().m_203334_();
				// Keyed by the drawn structure, so sets sharing a structure share its prediction.
				ResourceLocation id = sel.f_210026_().m_203543_().map(k -> k.m_135782_()).orElse(setId);
				Key key = new Key(id, cp.m_45588_());
				// Build the start unless an earlier call or the prewarm cached it.
				Prediction start = memo.get(key);
				if (start == null) {
					start = generate(level, structure, cp);
					memo.put(key, start);
				}
				if (!start.valid()) continue; // first-fit: defer to the set's next structure, as the tick loop does.
				for (int q = 0; q < start.boxes().length; q += 4) {
					int[] boxes = start.boxes();
					if (boxes[q] <= box.m_162399_() + 16 && boxes[q + 2] >= box.m_162395_() - 16
							&& boxes[q + 1] <= box.m_162401_() + 16 && boxes[q + 3] >= box.m_162398_() - 16) {
						CityFeature.reject("structure " + id);
						return true;
					}
				}
				break; // the first structure that yields a start is the one that generates.
			}
		}
		return false;
	}

	/** The entry the set's first weighted draw selects for {@code cp}. */
	private static StructureSet.StructureSelectionEntry firstDraw(
			ServerLevel level, StructureSet set, ChunkPos cp) {
		// This must repeat the replay's seeding and its first loop exactly. If it differs, the
		// prewarm only caches a key the replay never reads, and the result is still correct.
		List<StructureSet.StructureSelectionEntry> entries = set.f_210003_();
		WorldgenRandom rnd = new WorldgenRandom(
				new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
		rnd.m_190068_(level.m_7328_(), cp.f_45578_, cp.f_45579_);
		int total = entries.stream().mapToInt(e -> e.f_210027_()).sum();
		int roll = rnd.m_188503_(total);
		int idx = 0;
		for (StructureSet.StructureSelectionEntry e : entries) {
			roll -= e.f_210027_();
			if (roll < 0) break;
			idx++;
		}
		return entries.get(idx);
	}

	private static Prediction generate(
			ServerLevel level, net.minecraft.world.level.levelgen.structure.Structure structure,
			ChunkPos cp) {
		net.minecraft.server.level.ServerChunkCache sc = level.m_7726_();
		net.minecraft.world.level.chunk.ChunkGenerator gen = sc.m_8481_();
		if (structure instanceof com.teldavo.cultivation.worldgen.beast.ShiyuanPitStructure shiyuan) {
			return predict(shiyuan.legacyStart(level.m_9598_(), gen, gen.m_62218_(), sc.m_214994_(),
					level.m_215082_(), level.m_7328_(), cp, 0, level,
					structure.m_226559_()::m_203333_));
		}
		return predict(structure.m_226596_(level.m_9598_(),
				gen, gen.m_62218_(), sc.m_214994_(), level.m_215082_(),
				level.m_7328_(), cp, 0, level, structure.m_226559_()::m_203333_));
	}
}
