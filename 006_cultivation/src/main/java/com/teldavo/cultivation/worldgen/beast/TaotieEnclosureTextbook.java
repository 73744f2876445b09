/*
 * Plans and renders a walkway deck along the enclosure wall of a canyon patch. The route comes
 * from the points and passes of the TaotieEnclosure plan. Plan turns those points into deck
 * heights: it samples predicted ground, limits grade on curves, holds the route ends at the
 * enclosure's own deck heights, and levels each pass within reach of its neighbours. Plans are
 * cached per patch as futures, so concurrent callers share one build. Plan.column maps a local
 * column to its deck height, band and stair riser, and at chooses the block for one height of that
 * column.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.ModThreads;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public final class TaotieEnclosureTextbook {
	public interface Natural {
		/**
		 * Returns the predicted ground height of one column, in patch-local coordinates.
		 */
		int at(int localX, int localZ);
	}

	/**
	 * Largest deck rise per block of path length, reached only where the local turning radius is
	 * FULL_RADIUS or more.
	 */
	static final double GRADE = 0.40;
	static final int MAX_DECK = 270;
	static final int WALL = 38;
	/**
	 * Half-length along the path, on each side of a pass, that is averaged and then held at the
	 * pass level.
	 */
	static final int COURT = 66;
	static final double FLAT_RADIUS = 36.0;
	static final double FULL_RADIUS = 96.0;
	static final double LANDING = 3.0;
	/**
	 * Spacing along the path of the resampled deck profile.
	 */
	static final double FINE = 0.25;
	/**
	 * Lateral offsets from the path centreline at which ground is sampled, averaged into one
	 * target.
	 */
	private static final int[] ACROSS = {-20, 0, 20};
	private static final double SAMPLE = 12.0;
	// Small access-ordered cache of plans, evicting the least recently used patch.
	private static final Map<TaotieRegion.Patch, CompletableFuture<Plan>> PLANS = new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<TaotieRegion.Patch, CompletableFuture<Plan>> eldest) {
			return size() > 16;
		}
	};

	private TaotieEnclosureTextbook() {
	}

	/**
	 * The caller that inserts the empty future builds it outside the lock, so a slow build never
	 * blocks other patches. Other callers wait on the same future. join rethrows a failed build as
	 * a CompletionException.
	 */
	public static Plan plan(TaotieRegion.Patch patch, ServerLevel level) {
		CompletableFuture<Plan> future;
		boolean mine = false;
		synchronized (PLANS) {
			future = PLANS.get(patch);
			if (future == null) {
				future = new CompletableFuture<>();
				PLANS.put(patch, future);
				mine = true;
			}
		}
		if (mine) {
			build(patch, level, future);
		}
		return future.join();
	}

	/**
	 * Non-blocking variant: the first caller queues the build on the background executor. It
	 * returns null while the plan is pending and also after a failure, since build removes the
	 * failed entry so a later call can retry.
	 */
	public static Plan planIfReady(TaotieRegion.Patch patch, ServerLevel level) {
		CompletableFuture<Plan> future;
		boolean mine = false;
		synchronized (PLANS) {
			future = PLANS.get(patch);
			if (future == null) {
				future = new CompletableFuture<>();
				PLANS.put(patch, future);
				mine = true;
			}
		}
		if (mine) {
			CompletableFuture<Plan> target = future;
			ModThreads.BACKGROUND.execute(() -> build(patch, level, target));
		}
		return future.isDone() && !future.isCompletedExceptionally() ? future.join() : null;
	}

	private static void build(TaotieRegion.Patch patch, ServerLevel level, CompletableFuture<Plan> future) {
		long started = System.nanoTime();
		try {
			// The terrain source queries the chunk generator, so this is the slow part and runs on
			// whichever thread owns the future.
			Plan plan = new Plan(patch, TaotieEnclosure.plan(patch), natural(patch, level));
			future.complete(plan);
			TeldavoCultivationMod.LOGGER.info(
				"[TAOTIE377] enclosure walkway for the canyon at {} planned in {} ms on {}",
				patch.anchor().m_123344_(),
				(System.nanoTime() - started) / 1_000_000L,
				Thread.currentThread().getName()
			);
		} catch (Throwable failure) {
			synchronized (PLANS) {
				// Removing by key and value leaves alone any newer future that a call made after
				// clear has put under the same patch.
				PLANS.remove(patch, future);
			}
			future.completeExceptionally(failure);
			TeldavoCultivationMod.LOGGER.error(
				"[TAOTIE377] enclosure walkway plan failed for the canyon at {}",
				patch.anchor().m_123344_(),
				failure
			);
		}
	}

	public static void clear() {
		synchronized (PLANS) {
			PLANS.clear();
		}
	}

	public static Plan plan(TaotieRegion.Patch patch, Natural natural) {
		return new Plan(patch, TaotieEnclosure.plan(patch), natural);
	}

	static Natural natural(TaotieRegion.Patch patch, ServerLevel level) {
		// Predictions read the generator's heightmap rather than loaded chunks, so they work
		// before the terrain exists.
		ChunkGenerator generator = level.m_7726_().m_8481_();
		RandomState random = level.m_7726_().m_214994_();
		return (localX, localZ) -> {
			BlockPos pos = patch.at(localX, 0, localZ);
			return prediction(
				patch,
				localX,
				localZ,
				generator.m_214096_(pos.m_123341_(), pos.m_123343_(), Heightmap.Types.WORLD_SURFACE_WG, level, random) - 1
			);
		};
	}

	public static int prediction(TaotieRegion.Patch patch, int localX, int localZ, int base) {
		// The blend weight comes from how far patch.edge falls below 1, scaled over 0.22, so
		// columns near the canyon edge mix generator height with the patch's own height.
		double blend = TaotieRegion.smooth((1.0 - patch.edge(localX, localZ)) / 0.22);
		int height = (int) Math.round(base * (1.0 - blend) + patch.height(localX, localZ) * blend);
		// Caps the result at the patch centre height, and one below it at every column except the
		// centre itself.
		height = Math.min(height, localX == 0 && localZ == 0 ? patch.height(0, 0) : patch.height(0, 0) - 1);
		return patch.wallGround(localX, localZ, height);
	}

	public static boolean textbookChunk(TaotieRegion.Patch patch, int chunkX, int chunkZ) {
		// Checks each of the 256 columns of the chunk and stops at the first match.
		for (int dx = 0; dx < 16; dx++) {
			for (int dz = 0; dz < 16; dz++) {
				int wx = chunkX * 16 + dx;
				int wz = chunkZ * 16 + dz;
				if (textbookColumn(patch, patch.localX(wx, wz), patch.localZ(wx, wz))) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean textbookColumn(TaotieRegion.Patch patch, int localX, int localZ) {
		// First region: columns within 25 blocks of the wall centreline, for local x up to 236
		// either way.
		if (Math.abs(localX) <= 236 && Math.abs(localZ - patch.wallZ(localX)) <= 25) {
			return true;
		}
		for (int towerX : TaotieRampart.TOWERS) {
			// Second region: a box 31 wide and 29 deep on each side of each tower's point on the
			// wall.
			if (Math.abs(localX - towerX) <= 31 && Math.abs(localZ - patch.wallZ(towerX)) <= 29) {
				return true;
			}
		}
		// Third region: strips three blocks either side of local x = ±30, from 17 to 59 blocks on
		// the +z side of the wall. For example, x = 32 and dz = 40 is inside, but dz = 10 is not.
		if (Math.abs(Math.abs(localX) - 30) <= 3) {
			int dz = localZ - patch.wallZ(localX);
			return dz >= 17 && dz <= 59;
		}
		return false;
	}

	public record Column(
		double distance,
		double across,
		double along,
		int deck,
		int band,
		int phase,
		Direction riser,
		StairsShape riserShape,
		int parapetShift,
		TaotieEnclosure.Pass pass,
		int x,
		int z
	) {
		public int top() {
			// Pass columns reach at least 36 above the pass deck, so the tower fits above the
			// walkway's own four-block top.
			return pass == null ? deck + 4 : Math.max(deck + 4, pass.deck() + 36);
		}

		public int ground(int natural) {
			// Weight toward deck - WALL is set by smooth((distance - 28) / 36), so columns nearer
			// the centreline lean to the wall base and far ones to natural ground.
			double blend = 1.0 - TaotieRegion.smooth((distance - 28.0) / 36.0);
			return (int) Math.round(natural * (1.0 - blend) + (deck - WALL) * blend);
		}
	}

	public static final class Plan {
		final TaotieRegion.Patch patch;
		final TaotieEnclosure.Plan legacy;
		final double[] x;
		final double[] z;
		final double[] along;
		final double[] deck;
		/**
		 * Deck sampled every FINE blocks of path length and then smoothed; profile reads it.
		 */
		double[] fine;
		/**
		 * Path positions on either side of which deckAt keeps the enclosure plan's own deck.
		 * startLegacy and endLegacy are the matching point indices.
		 */
		final double startPinned;
		final double endPinned;
		final int startLegacy;
		final int endLegacy;
		/**
		 * Allowed rise per block for each segment between points i and i+1.
		 */
		final double[] grade;
		final List<TaotieEnclosure.Pass> passes;

		Plan(TaotieRegion.Patch patch, TaotieEnclosure.Plan legacy, Natural natural) {
			this.patch = patch;
			this.legacy = legacy;
			List<TaotieEnclosure.Point> points = legacy.points();
			int n = points.size();
			x = new double[n];
			z = new double[n];
			along = new double[n];
			deck = new double[n];
			for (int i = 0; i < n; i++) {
				TaotieEnclosure.Point q = points.get(i);
				x[i] = q.x();
				z[i] = q.z();
				along[i] = q.along();
			}
			// Local turning radius from the heading change over about 8 blocks each way.
			double[] radius = new double[n];
			for (int i = 0; i < n; i++) {
				int from = i;
				int to = i;
				while (from > 0 && along[i] - along[from] < 8.0) {
					from--;
				}
				while (to < n - 1 && along[to] - along[i] < 8.0) {
					to++;
				}
				if (from == i || to == i) {
					// Points within 8 blocks of either end have no run on one side, so they count
					// as straight.
					radius[i] = Double.POSITIVE_INFINITY;
					continue;
				}
				// IEEEremainder wraps the heading change into [-π, π], so a turn across the ±π
				// line is not read as almost a full circle.
				double turn = Math.abs(Math.IEEEremainder(
					Math.atan2(z[to] - z[i], x[to] - x[i]) - Math.atan2(z[i] - z[from], x[i] - x[from]),
					Math.PI * 2.0
				));
				// Example: 16 blocks of path between from and to with a 0.5 radian turn gives 16 /
				// 2 / 0.5 = 16.
				radius[i] = turn < 1.0e-9 ? Double.POSITIVE_INFINITY : (along[to] - along[from]) / 2.0 / turn;
			}
			// Allowed grade shrinks to zero on tight curves.
			grade = new double[n - 1];
			for (int i = 0; i < n - 1; i++) {
				double minRadius = Double.POSITIVE_INFINITY;
				// The radius used is the tightest one within 24 blocks either way, so grade starts
				// to shrink before a curve is reached.
				for (int m = i; m >= 0 && along[i] - along[m] <= 24.0; m--) {
					minRadius = Math.min(minRadius, radius[m]);
				}
				for (int m = i + 1; m < n && along[m] - along[i] <= 24.0; m++) {
					minRadius = Math.min(minRadius, radius[m]);
				}
				// Linear from 0 at radius 36 to GRADE at 96. Radius 66 gives 0.40 × 0.5 = 0.20.
				grade[i] = GRADE * Math.max(0.0, Math.min(1.0, (minRadius - FLAT_RADIUS) / (FULL_RADIUS - FLAT_RADIUS)));
			}
			// Sample the ground across the wall every SAMPLE blocks and interpolate between samples.
			double[] target = new double[n];
			int last = -1;
			double next = 0.0;
			for (int i = 0; i < n; i++) {
				// A sample is taken at the first point of each 12-block step and always at the
				// last point.
				if (i != n - 1 && along[i] < next) {
					continue;
				}
				next = along[i] + SAMPLE;
				// The last point has no next segment, so it uses the direction of the one before
				// it.
				int j = Math.min(i, n - 2);
				double dx = x[j + 1] - x[j];
				double dz = z[j + 1] - z[j];
				double len = Math.hypot(dx, dz);
				double ux = dx / len;
				double uz = dz / len;
				double sum = 0.0;
				for (int k : ACROSS) {
					// (-uz, ux) is the unit normal to the path, so the three samples lie across it
					// at -20, 0 and +20 blocks.
					sum += natural.at((int) Math.round(x[i] - uz * k), (int) Math.round(z[i] + ux * k));
				}
				target[i] = sum / ACROSS.length + WALL;
				if (last >= 0) {
					for (int m = last + 1; m < i; m++) {
						double fraction = (along[m] - along[last]) / (along[i] - along[last]);
						target[m] = target[last] + fraction * (target[i] - target[last]);
					}
				}
				last = i;
			}
			double[] smooth = new double[n];
			int lo = 0;
			int hi = 0;
			for (int i = 0; i < n; i++) {
				// Two pointers keep the window at about 12 blocks each way: a plain moving average
				// of the target heights.
				while (along[i] - along[lo] > SAMPLE) {
					lo++;
				}
				while (hi + 1 < n && along[hi + 1] - along[i] <= SAMPLE) {
					hi++;
				}
				double sum = 0.0;
				for (int m = lo; m <= hi; m++) {
					sum += target[m];
				}
				smooth[i] = sum / (hi - lo + 1);
			}
			// Pinned bounds sit six blocks further into the route than the seams that seamAlong
			// finds.
			startPinned = seamAlong(true) + 6.0;
			endPinned = seamAlong(false) - 6.0;
			int startIndex = 0;
			int endIndex = n - 1;
			// startIndex is the last point at or before startPinned. endIndex stops above
			// startIndex, so the free span is never negative.
			while (startIndex + 1 < n && along[startIndex + 1] <= startPinned) {
				startIndex++;
			}
			while (endIndex - 1 > startIndex && along[endIndex - 1] >= endPinned) {
				endIndex--;
			}
			startLegacy = startIndex;
			endLegacy = endIndex;
			double[] capacity = new double[n];
			// capacity[j] - capacity[i] is the most the deck can rise or fall between points i and
			// j.
			for (int i = 1; i < n; i++) {
				capacity[i] = capacity[i - 1] + grade[i - 1] * (along[i] - along[i - 1]);
			}
			double[] fixed = new double[n];
			Arrays.fill(fixed, Double.NaN);
			for (int i = 0; i < n; i++) {
				// Points outside the free span keep the enclosure plan's deck and act as fixed
				// heights below.
				if (i <= startIndex || i >= endLegacy) {
					fixed[i] = points.get(i).deck();
				}
			}
			ArrayList<TaotieEnclosure.Pass> forts = new ArrayList<>(legacy.passes());
			forts.sort(Comparator.comparingDouble(TaotieEnclosure.Pass::along));
			int[] level = new int[forts.size()];
			int[] first = new int[forts.size()];
			int[] lastIndex = new int[forts.size()];
			for (int k = 0; k < forts.size(); k++) {
				TaotieEnclosure.Pass pass = forts.get(k);
				double sum = 0.0;
				int count = 0;
				first[k] = -1;
				for (int i = 0; i < n; i++) {
					if (Math.abs(along[i] - pass.along()) <= COURT) {
						sum += smooth[i];
						count++;
						if (first[k] < 0) {
							first[k] = i;
						}
						lastIndex[k] = i;
					}
				}
				// Mean smoothed target over the court, floored and held between 102 and MAX_DECK.
				// A pass with no point in range divides 0 by 1 and gets 102.
				level[k] = (int) Math.floor(Math.max(
					102.0,
					Math.min(MAX_DECK, sum / Math.max(1, count))
				));
			}
			// Clamp each pass level so it is reachable from its neighbours within the grade budget.
			double previous = fixed[startIndex];
			int previousIndex = startIndex;
			for (int k = 0; k < forts.size(); k++) {
				// room is the grade budget from the previous fixed stretch's end to this court's
				// start.
				double room = capacity[first[k]] - capacity[previousIndex];
				level[k] = (int) Math.ceil(
					Math.max(previous - room, Math.min(previous + room, level[k])) - 1.0e-9
				);
				if (level[k] > previous + room) {
					level[k]--;
				}
				previous = level[k];
				previousIndex = lastIndex[k];
			}
			// The same clamp is repeated from the far end backwards, so each level is reachable
			// from both sides where the budget allows.
			previous = fixed[endLegacy];
			previousIndex = endLegacy;
			for (int k = forts.size() - 1; k >= 0; k--) {
				double room = capacity[previousIndex] - capacity[lastIndex[k]];
				level[k] = (int) Math.ceil(
					Math.max(previous - room, Math.min(previous + room, level[k])) - 1.0e-9
				);
				if (level[k] > previous + room) {
					level[k]--;
				}
				previous = level[k];
				previousIndex = first[k];
			}
			ArrayList<TaotieEnclosure.Pass> rebuilt = new ArrayList<>();
			// Passes are rebuilt in the enclosure plan's order with new levels, and each court's
			// points are fixed at its level.
			for (TaotieEnclosure.Pass pass : legacy.passes()) {
				int k = forts.indexOf(pass);
				rebuilt.add(new TaotieEnclosure.Pass(
					pass.index(),
					pass.x(),
					pass.z(),
					level[k],
					pass.turn(),
					pass.along()
				));
				for (int i = first[k]; i <= lastIndex[k]; i++) {
					fixed[i] = level[k];
				}
			}
			passes = List.copyOf(rebuilt);
			double[] lower = smooth.clone();
			double[] upper = smooth.clone();
			double[] hiBound = new double[n];
			double[] loBound = new double[n];
			for (int i = 0; i < n; i++) {
				hiBound[i] = Double.isNaN(fixed[i]) ? Double.POSITIVE_INFINITY : fixed[i];
				loBound[i] = Double.isNaN(fixed[i]) ? Double.NEGATIVE_INFINITY : fixed[i];
			}
			// A forward then a backward sweep: lower becomes the highest profile under the targets
			// that keeps within grade, and upper the lowest one above them. hiBound and loBound
			// become the heights reachable from every fixed point.
			for (int i = 1; i < n; i++) {
				double run = grade[i - 1] * (along[i] - along[i - 1]);
				lower[i] = Math.min(lower[i], lower[i - 1] + run);
				upper[i] = Math.max(upper[i], upper[i - 1] - run);
				hiBound[i] = Math.min(hiBound[i], hiBound[i - 1] + run);
				loBound[i] = Math.max(loBound[i], loBound[i - 1] - run);
			}
			for (int i = n - 2; i >= 0; i--) {
				double run = grade[i] * (along[i + 1] - along[i]);
				lower[i] = Math.min(lower[i], lower[i + 1] + run);
				upper[i] = Math.max(upper[i], upper[i + 1] - run);
				hiBound[i] = Math.min(hiBound[i], hiBound[i + 1] + run);
				loBound[i] = Math.max(loBound[i], loBound[i + 1] - run);
			}
			for (int i = 0; i < n; i++) {
				// The deck fits midway between the two envelopes. Free points are clamped into the
				// reachable range, or take its midpoint when fixed heights conflict and the range
				// is empty.
				double fit = Math.min(MAX_DECK, (lower[i] + upper[i]) / 2.0);
				deck[i] = Double.isNaN(fixed[i])
					? loBound[i] > hiBound[i]
						? (loBound[i] + hiBound[i]) / 2.0
						: Math.max(loBound[i], Math.min(hiBound[i], fit))
					: fixed[i];
			}
			// Resample the deck at FINE spacing, then open/close it to remove short bumps.
			int m = (int) Math.ceil(along[n - 1] / FINE) + 1;
			fine = new double[m];
			boolean[] pinned = new boolean[m];
			int i = 0;
			for (int k = 0; k < m; k++) {
				double pos = Math.min(along[n - 1], k * FINE);
				while (i < n - 2 && along[i + 1] < pos) {
					i++;
				}
				double span = along[i + 1] - along[i];
				double frac = span <= 0.0 ? 0.0 : Math.max(0.0, Math.min(1.0, (pos - along[i]) / span));
				fine[k] = deck[i] + frac * (deck[i + 1] - deck[i]);
				// A sample counts as pinned only when both points around it are fixed, so
				// smoothing never moves the enclosure ends or pass courts.
				pinned[k] = !Double.isNaN(fixed[i]) && !Double.isNaN(fixed[i + 1]);
			}
			// Six samples each way spans three blocks. Opening first flattens narrow peaks, then
			// closing fills narrow dips.
			int window = 6;
			double[] restore = fine.clone();
			fine = dilate(erode(fine, window), window);
			fine = erode(dilate(fine, window), window);
			for (int k = 0; k < m; k++) {
				if (pinned[k]) {
					fine[k] = restore[k];
				}
			}
		}

		private static double[] erode(double[] values, int window) {
			return slide(values, window, true);
		}

		private static double[] dilate(double[] values, int window) {
			return slide(values, window, false);
		}

		// Sliding-window minimum or maximum using a monotonic deque.
		private static double[] slide(double[] values, int window, boolean min) {
			int m = values.length;
			double[] out = new double[m];
			ArrayDeque<Integer> q = new ArrayDeque<>();
			int right = 0;
			for (int k = 0; k < m; k++) {
				while (right < m && right <= k + window) {
					while (
						!q.isEmpty()
							&& (
								min
									? values[q.peekLast()] >= values[right]
									: values[q.peekLast()] <= values[right]
							)
					) {
						q.pollLast();
					}
					q.addLast(right++);
				}
				// Indices that have fallen out of the window are dropped from the front, and the
				// front then holds the extreme value.
				while (q.peekFirst() < k - window) {
					q.pollFirst();
				}
				out[k] = values[q.peekFirst()];
			}
			return out;
		}

		/**
		 * Sweeps local positions 160 to 300 blocks out on one side of the wall and 110 either side
		 * of it to find a world box of chunks. It then takes, over the enclosure columns of
		 * textbook chunks in that box, the largest along in the path's first half or the smallest
		 * in its second. With none found it returns 0 or the path length.
		 */
		private double seamAlong(boolean start) {
			int sign = start ? 1 : -1;
			double length = along[along.length - 1];
			double best = start ? 0.0 : length;
			int minX = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE;
			int minZ = Integer.MAX_VALUE;
			int maxZ = Integer.MIN_VALUE;
			for (int radial = 160; radial <= 300; radial += 4) {
				for (int lateral = -110; lateral <= 110; lateral += 4) {
					BlockPos pos = patch.at(
						sign * radial,
						0,
						patch.wallZ(sign * Math.min(236, radial)) + lateral
					);
					minX = Math.min(minX, pos.m_123341_());
					maxX = Math.max(maxX, pos.m_123341_());
					minZ = Math.min(minZ, pos.m_123343_());
					maxZ = Math.max(maxZ, pos.m_123343_());
				}
			}
			for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
				for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
					if (!textbookChunk(patch, cx, cz)) {
						continue;
					}
					for (int dx = 0; dx < 16; dx++) {
						for (int dz = 0; dz < 16; dz++) {
							int wx = cx * 16 + dx;
							int wz = cz * 16 + dz;
							TaotieEnclosure.Column legacyColumn = legacy.column(
								patch.localX(wx, wz),
								patch.localZ(wx, wz)
							);
							if (legacyColumn == null) {
								continue;
							}
							if (start && legacyColumn.along() < length / 2.0) {
								best = Math.max(best, legacyColumn.along());
							}
							if (!start && legacyColumn.along() > length / 2.0) {
								best = Math.min(best, legacyColumn.along());
							}
						}
					}
				}
			}
			return best;
		}

		public List<TaotieEnclosure.Pass> passes() {
			return passes;
		}

		public List<TaotieEnclosure.Point> points() {
			return legacy.points();
		}

		public double length() {
			return legacy.length();
		}

		int deckAt(TaotieEnclosure.Column legacyColumn) {
			double pos = legacyColumn.along();
			// Outside the pinned span the enclosure plan's own deck is kept unchanged, so the
			// walkway joins it with no step.
			if (pos <= along[startLegacy] || pos >= along[endLegacy]) {
				return legacyColumn.deck();
			}
			return (int) Math.floor(profile(pos));
		}

		public double profile(double pos) {
			// Positions are clamped to the profile. The index is capped one short of the end, so
			// pos at the path end reads the last sample with fraction 1.
			double scaled = Math.max(0.0, Math.min(fine.length - 1, pos / FINE));
			int index = Math.min(fine.length - 2, (int) Math.floor(scaled));
			return fine[index] + (scaled - index) * (fine[index + 1] - fine[index]);
		}

		/**
		 * Binary search for the last point with along at most pos, capped at n - 2 so that s + 1
		 * is always a valid index.
		 */
		private int segment(double pos) {
			int lo = 0;
			int hi = along.length - 1;
			while (hi - lo > 1) {
				int m = (lo + hi) >>> 1;
				if (along[m] <= pos) {
					lo = m;
				} else {
					hi = m;
				}
			}
			return Math.min(lo, along.length - 2);
		}

		public Column column(int lx, int lz) {
			TaotieEnclosure.Column legacyColumn = legacy.column(lx, lz);
			return legacyColumn == null ? null : column(legacyColumn, lx, lz);
		}

		Column column(TaotieEnclosure.Column legacyColumn, int lx, int lz) {
			int d = deckAt(legacyColumn);
			int s = segment(legacyColumn.along());
			double dx = x[s + 1] - x[s];
			double dz = z[s + 1] - z[s];
			double len = Math.hypot(dx, dz);
			double ux = dx / len;
			double uz = dz / len;
			// reach runs from 0.5 on an axis-aligned path to about 0.71 on a diagonal, widening
			// the parapet band where block steps are diagonal.
			double reach = (Math.abs(ux) + Math.abs(uz)) / 2.0;
			double distance = legacyColumn.distance();
			int band;
			// Band 16 is the parapet line. Example on an axis-aligned path: distance 15.6 gives
			// 16, 15.4 rounds to 15, and 16.5 gives 17.
			if (distance >= 16.0 - reach && distance < 16.0 + reach) {
				band = 16;
			} else if (distance < 16.0 - reach) {
				band = Math.min(15, (int) Math.round(distance));
			} else {
				band = Math.max(17, (int) Math.round(distance));
			}
			if (legacyColumn.across() < 0.0) {
				band = -band;
			}
			Direction riser = null;
			StairsShape shape = StairsShape.STRAIGHT;
			int shift = 0;
			if (band >= -16 && band <= 16) {
				int[] neighbour = new int[4];
				Direction[] dirs = {
					Direction.NORTH,
					Direction.EAST,
					Direction.SOUTH,
					Direction.WEST
				};
				int lowerCount = 0;
				int lowerX = 0;
				int lowerZ = 0;
				for (int i = 0; i < 4; i++) {
					TaotieEnclosure.Column neighbourColumn = legacy.column(
						lx + dirs[i].m_122429_(),
						lz + dirs[i].m_122431_()
					);
					// A missing neighbour counts as level with this column.
					neighbour[i] = neighbourColumn == null ? d : deckAt(neighbourColumn);
					if (neighbour[i] < d) {
						lowerCount++;
						lowerX += dirs[i].m_122429_();
						lowerZ += dirs[i].m_122431_();
					}
					// A parapet column is raised one block when a neighbour nearer the centreline
					// is higher.
					if ((band == 16 || band == -16) && neighbourColumn != null
						&& neighbourColumn.distance() < legacyColumn.distance() - 0.3
						&& neighbour[i] > d) {
						shift = 1;
					}
				}
				// Exactly two lower neighbours at right angles mark an outer corner. The stair
				// faces the diagonal opposite them.
				if (lowerCount == 2 && lowerX != 0 && lowerZ != 0) {
					riser = corner(-lowerX, -lowerZ);
					shape = StairsShape.OUTER_LEFT;
				} else if (lowerCount > 0) {
					double sx = -lowerX;
					double sz = -lowerZ;
					double slope = Math.signum(deckSlope(legacyColumn.along()));
					double best = Double.NEGATIVE_INFINITY;
					for (int i = 0; i < 4; i++) {
						if (neighbour[i] < d) {
							continue;
						}
						// The chosen neighbour is the one that is not lower and points most
						// directly away from the lower side. The 0.001 term only breaks ties,
						// preferring the direction the deck rises along the path.
						double score = dirs[i].m_122429_() * sx + dirs[i].m_122431_() * sz
							+ 0.001 * slope * (dirs[i].m_122429_() * ux + dirs[i].m_122431_() * uz);
						if (score > best) {
							best = score;
							riser = dirs[i];
						}
					}
				}
			}
			TaotieEnclosure.Pass pass = null;
			if (legacyColumn.pass() != null) {
				// Swaps in the rebuilt pass with the same index, so towers use the levelled deck.
				for (TaotieEnclosure.Pass candidate : passes) {
					if (candidate.index() == legacyColumn.pass().index()) {
						pass = candidate;
					}
				}
			}
			return new Column(
				legacyColumn.distance(),
				legacyColumn.across(),
				legacyColumn.along(),
				d,
				band,
				(int) Math.floor(legacyColumn.along()),
				riser,
				shape,
				shift,
				pass,
				lx,
				lz
			);
		}

		private static Direction corner(int x, int z) {
			// Maps the signs of a diagonal to one direction: (+,+) south, (+,-) east, (-,+) west,
			// (-,-) north, with zero counted as negative.
			if (x > 0) {
				return z > 0 ? Direction.SOUTH : Direction.EAST;
			}
			return z > 0 ? Direction.WEST : Direction.NORTH;
		}

		private double deckSlope(double pos) {
			// Central difference over two blocks of path; column uses only its sign.
			return profile(pos + 1.0) - profile(pos - 1.0);
		}
	}

	public static BlockState at(Column column, int y) {
		if (column == null) {
			return null;
		}
		// Tower blocks take priority and are rotated by the pass's quarter turns. Where the tower
		// gives null, the walkway is drawn instead.
		if (column.pass != null) {
			TaotieEnclosure.Pass pass = column.pass;
			BlockState tower = TaotieRampart.tower(
				pass.localX(column.x, column.z),
				y,
				pass.localZ(column.x, column.z),
				pass.deck()
			);
			if (tower != null) {
				Rotation rotation = switch (pass.turn()) {
					case 1 -> Rotation.CLOCKWISE_90;
					case 2 -> Rotation.CLOCKWISE_180;
					case 3 -> Rotation.COUNTERCLOCKWISE_90;
					default -> Rotation.NONE;
				};
				return tower.m_60717_(rotation);
			}
		}
		int deck = column.deck;
		int absBand = Math.abs(column.band);
		// Nothing is placed more than 48 below the deck or more than four above it.
		if (y < deck - 48 || y > deck + 4) {
			return null;
		}
		// Columns outside the rampart's half-width at this height stay empty, which shapes the
		// wall's sides.
		int half = TaotieRampart.half(deck, y);
		if (absBand > half) {
			return null;
		}
		if (y < deck) {
			return TaotieRampart.body(
				column.phase,
				deck - y,
				absBand >= half - 1,
				column.x,
				y,
				column.z
			);
		}
		if (y == deck) {
			return column.riser != null
				? TaotieRampart.riser(column.riser)
					.m_61124_(StairBlock.f_56843_, column.riserShape)
				: TaotieDeckPattern.plain(column.phase, 0, column.band);
		}
		// Above the deck only the parapet bands at ±16 hold blocks, and every other band is air.
		if (absBand != 16) {
			return Blocks.f_50016_.m_49966_();
		}
		int dy = y - deck - column.parapetShift;
		// Only a shifted parapet reaches here, at one above the deck, and gets the default state
		// of a fixed block.
		if (dy <= 0) {
			return Blocks.f_50222_.m_49966_();
		}
		BlockState edge = TaotieDeckPattern.plain(column.phase, dy, column.band);
		// Where the deck pattern gives nothing for this height, the parapet stays open.
		return edge == null ? Blocks.f_50016_.m_49966_() : edge;
	}
}
