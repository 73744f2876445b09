/*
 * Decorates four Lingjie biomes one chunk at a time: place() snaps the feature origin to its chunk
 * corner and, by biome name, runs crag building, shore resurfacing and chance-gated pools,
 * boulders and fallen logs. Each routine finds its surface through floor() or a heightmap and
 * checks biome membership with same(), so decoration stops at biome edges. value() and noise()
 * give repeatable numbers in [0,1) from the world seed plus a salt, so crag layout agrees across
 * neighbouring chunks, while the per-chunk RandomSource picks sizes and spots.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

final class LingjieVistaDecoration {
	static boolean handles(String biome) {
		return biome.equals("lingjie_jade_peaks") || biome.equals("lingjie_cloud_forest")
				|| biome.equals("lingjie_spirit_meadow") || biome.equals("lingjie_glaze_shore");
	}

	/**
	 * Scrambles all 64 bits with xor-shift and multiply rounds, so nearby inputs give unrelated
	 * outputs.
	 */
	private static long mix(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	/**
	 * Hashes a lattice point into [0,1): the top 53 bits of the mixed value are scaled by 2^-53,
	 * so 1.0 is never reached.
	 */
	static double value(long seed, int x, int z) {
		return (mix(seed + x * 341873128712L + z * 132897987541L) >>> 11) * 0x1.0p-53;
	}

	/**
	 * Value noise: the point is split into an integer cell and a fractional offset, the offset is
	 * eased with 3t²−2t³, and the four corner hashes are blended, so the result stays in [0,1).
	 */
	static double noise(long seed, double x, double z) {
		int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
		double fx = x - ix, fz = z - iz;
		fx = fx * fx * (3.0D - 2.0D * fx);
		fz = fz * fz * (3.0D - 2.0D * fz);
		return Mth.m_14139_(fz,
				Mth.m_14139_(fx, value(seed, ix, iz), value(seed, ix + 1, iz)),
				Mth.m_14139_(fx, value(seed, ix, iz + 1), value(seed, ix + 1, iz + 1)));
	}

	private static boolean ground(BlockState state) {
		return LingjieConceptDecoration.ground(state);
	}

	private static boolean soft(BlockState state) {
		return state.m_60795_() || state.m_60713_(Blocks.f_50125_) || state.m_60734_() instanceof BushBlock;
	}

	/**
	 * Starts one block below the no-leaves motion-blocking height and walks down at most 20
	 * blocks, passing soft or tagged blocks. It returns the first ground block, or null if another
	 * block, the world bottom or the step limit comes first.
	 */
	private static BlockPos floor(WorldGenLevel level, int x, int z) {
		int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		for (int n = 0; n < 20 && y > level.m_141937_(); n++, y--) {
			BlockState s = level.m_8055_(new BlockPos(x, y, z));
			if (ground(s))
				return new BlockPos(x, y, z);
			if (!soft(s) && !s.m_204336_(BlockTags.f_13035_))
				break;
		}
		return null;
	}

	private static boolean same(WorldGenLevel level, BlockPos pos, String biome) {
		return level.m_204166_(pos).m_203373_(LingjieContent.id(biome));
	}

	static void place(FeaturePlaceContext<NoneFeatureConfiguration> ctx, String biome) {
		WorldGenLevel level = ctx.m_159774_();
		RandomSource random = ctx.m_225041_();
		long seed = level.m_7328_();
		// Masking with -16 rounds toward negative infinity to the chunk corner, e.g. x = -5 gives
		// -16, not 0.
		int bx = ctx.m_159777_().m_123341_() & -16, bz = ctx.m_159777_().m_123343_() & -16;
		boolean peak = biome.endsWith("jade_peaks"), forest = biome.endsWith("cloud_forest"),
				shore = biome.endsWith("glaze_shore");
		if (peak) crags(ctx, bx, bz, biome);
		if (shore) shore(level, bx, bz, seed, biome);
		// Pools are certain on shores, 1 in 5 in cloud forest and 1 in 4 in meadow; peaks get
		// none. Offsets 3..12 keep the pool's ±3 footprint inside the chunk.
		if (!peak && random.m_188503_(shore ? 1 : forest ? 5 : 4) == 0)
			pool(level, bx + 3 + random.m_188503_(10), bz + 3 + random.m_188503_(10), random, shore, biome);
		// Shores get one boulder plus a second half the time; other non-peak biomes get one with
		// chance 1 in 3.
		if (shore) {
			boulder(level, bx + 3 + random.m_188503_(10), bz + 3 + random.m_188503_(10), random, true, biome);
			if (random.m_188499_())
				boulder(level, bx + 3 + random.m_188503_(10), bz + 3 + random.m_188503_(10), random, true,
						biome);
		} else if (!peak && random.m_188503_(3) == 0)
			boulder(level, bx + 3 + random.m_188503_(10), bz + 3 + random.m_188503_(10), random, false, biome);
		// Offset 2..10 plus a length of at most 5 keeps every log block inside the chunk.
		if ((forest && random.m_188503_(4) == 0) || (shore && random.m_188503_(5) == 0))
			log(level, bx + 2 + random.m_188503_(9), bz + 2 + random.m_188503_(9), random, biome);
	}

	private static BlockState herb(String name) {
		return LingjieContent.block(name).m_49966_().m_61124_(LingjieCropBlock.AGE, 3);
	}

	/**
	 * One rock: centre, base height, elliptical radii, peak height and a salt for its shape noise.
	 */
	private record Crag(int x, int z, int base, double rx, double rz, int height, long salt) {
	}

	private static void crags(FeaturePlaceContext<NoneFeatureConfiguration> ctx, int bx, int bz, String biome) {
		// Crag building needs the region's server level to reach the chunk source's RandomState;
		// on any other level it does nothing.
		if (!(ctx.m_159774_() instanceof WorldGenRegion region))
			return;
		WorldGenLevel level = ctx.m_159774_();
		long seed = level.m_7328_();
		ChunkGenerator gen = ctx.m_159775_();
		RandomState state = region.m_6018_().m_7726_()
				.m_214994_();
		Climate.Sampler sampler = state.m_224579_();
		List<Crag> rocks = new ArrayList<>();
		// Crags sit one per 28-block grid cell; the scanned cells cover the chunk plus a 12-block
		// margin on every side, so rocks centred in neighbouring chunks still add their
		// overlapping part.
		for (int gx = Math.floorDiv(bx - 12, 28); gx <= Math.floorDiv(bx + 27, 28); gx++)
			for (int gz = Math.floorDiv(bz - 12, 28); gz <= Math.floorDiv(bz + 27, 28); gz++) {
				// About 72% of cells (hash ≥ 0.28) hold a crag.
				if (value(seed + 371, gx, gz) < 0.28)
					continue;
				// Centre lies 5..22 blocks into the cell.
				int x = gx * 28 + 5 + (int) (value(seed + 8, gx, gz) * 18.0), z = gz * 28 + 5
						+ (int) (value(seed + 9, gx, gz) * 18.0);
				// Biome is read from the generator's biome source at quarter resolution, so no
				// neighbouring chunk is needed.
				if (!gen.m_62218_().m_203407_(x >> 2, 20, z >> 2, sampler).m_203373_(LingjieContent.id(biome)))
					continue;
				int base = gen.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, state) - 1;
				// rx is in [4,8), rz in [4,7) and peak height 9..24.
				rocks.add(new Crag(x, z, base, 4.0 + value(seed + 17, gx, gz) * 4.0,
						4.0 + value(seed + 18, gx, gz) * 3.0,
						9 + (int) (value(seed + 19, gx, gz) * 16.0), mix(seed + x * 31L + z)));
			}
		for (int x = bx; x < bx + 16; x++)
			for (int z = bz; z < bz + 16; z++) {
				BlockPos floorPos = floor(level, x, z);
				if (floorPos == null || !same(level, floorPos.m_7494_(), biome))
					continue;
				int top = floorPos.m_123342_();
				Crag selected = null;
				for (Crag rock : rocks) {
					double dx = x - rock.x, dz = z - rock.z;
					// Normalised elliptical distance: 0 at the centre, 1 on the rim.
					double d = Math.sqrt(dx * dx / (rock.rx * rock.rx) + dz * dz / (rock.rz * rock.rz));
					// A sine ripple of ±0.1 roughens the outline.
					d += 0.1 * Math.sin(dx * 1.1 + dz * 0.7 + value(rock.salt, 0, 0) * 6.0);
					// Rocks whose base lies more than 15 blocks from this column's floor are
					// ignored.
					if (d >= 1.0 || Math.abs(floorPos.m_123342_() - rock.base) > 15)
						continue;
					// The 0.55 power keeps flanks steep: height 16 at d = 0.5 gives 16·0.683 ≈
					// 10.9, so 10 blocks.
					double height = rock.height * Math.pow(1.0 - d, 0.55);
					int candidate = rock.base + (int) height;
					// The tallest overlapping rock wins, and only if it rises above the existing
					// floor.
					if (candidate > top) {
						top = candidate;
						selected = rock;
					}
				}
				if (selected == null)
					continue;
				// Keeps the top at least three blocks under the build limit.
				top = Math.min(top, level.m_151558_() - 3);
				// Filling starts one block under the floor and stops at the first block that is
				// neither ground nor soft, so crags do not cut through other structures.
				for (int y = floorPos.m_123342_() - 1; y <= top; y++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState old = level.m_8055_(pos);
					if (!ground(old) && !soft(old))
						break;
					double seam = noise(selected.salt + 2, x / 2.7 + y * 0.075, z / 2.7);
					// Veined rock appears only where seam noise exceeds 0.72 above the lowest
					// three layers; every other block is jade_rock.
					Block block = seam > 0.72 && y > floorPos.m_123342_() + 2 ? LingjieContent.block("jade_veined_rock")
							: noise(selected.salt + 7, x / 3.0, z / 3.0) < 0.32 ? LingjieContent.block("jade_rock")
									: LingjieContent.block("jade_rock");
					level.m_7731_(pos, block.m_49966_(), 2);
				}
			}
	}

	private static void shore(WorldGenLevel level, int bx, int bz, long seed, String biome) {
		for (int x = bx; x < bx + 16; x++)
			for (int z = bz; z < bz + 16; z++) {
				// The top of the ocean-floor heightmap is the first free block, so one below is
				// the seabed or ground.
				BlockPos floorPos = level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG, new BlockPos(x, 0, z)).m_7495_();
				if (!same(level, floorPos.m_7494_(), biome) || !ground(level.m_8055_(floorPos)))
					continue;
				BlockState above = level.m_8055_(floorPos.m_7494_());
				// Only exposed floors are restyled: the block above must be soft or
				// Blocks.f_49990_.
				if (!soft(above) && !above.m_60713_(Blocks.f_49990_))
					continue;
				// Noise at 1/8 scale gives patches: above 0.46 glazestone, 0.31 to 0.46 one block,
				// below 0.31 another.
				double n = noise(seed + 43, x / 8.0, z / 8.0);
				Block block = n > 0.46 ? LingjieContent.block("glazestone")
						: n > 0.31 ? Blocks.f_49994_ : Blocks.f_50228_;
				level.m_7731_(floorPos, block.m_49966_(), 2);
				// Kelp goes on about 12% of covered columns, and only where its waterlogged state
				// can survive.
				if (above.m_60713_(Blocks.f_49990_) && value(seed + 101, x, z) < 0.12
						&& LingjieConceptDecoration.herb("tide_kelp").m_61124_(LingjieHabitatCropBlock.WATERLOGGED, true)
								.m_60710_(level, floorPos.m_7494_()))
					level.m_7731_(floorPos.m_7494_(),
							LingjieConceptDecoration.herb("tide_kelp").m_61124_(LingjieHabitatCropBlock.WATERLOGGED, true), 2);
			}
	}

	private static void boulder(WorldGenLevel level, int x, int z, RandomSource random, boolean shore, String biome) {
		// The centre is the first free block above the floor; null means no usable floor.
		BlockPos center = shore ? level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG, new BlockPos(x, 0, z))
				: Optional.ofNullable(floor(level, x, z)).map(BlockPos::m_7494_).orElse(null);
		if (center == null || !same(level, center, biome) || !ground(level.m_8055_(center.m_7495_())))
			return;
		// Shore boulders are skipped when the column above the seabed is deeper than 5 blocks.
		if (shore && level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z)
				- center.m_123342_() > 5)
			return;
		int rx = 2 + random.m_188503_(2), rz = 2 + random.m_188503_(2),
				h = shore ? 2 + random.m_188503_(5) : 1 + random.m_188503_(2);
		long salt = random.m_188505_();
		for (int dx = -rx; dx <= rx; dx++)
			for (int dz = -rz; dz <= rz; dz++) {
				// The +1 in each denominator widens the ellipse: with rx = 2 the edge column gives
				// 4/5 = 0.8, still inside the 1.1 limit.
				double d = (double) (dx * dx) / (rx * rx + 1) + (double) (dz * dz) / (rz * rz + 1);
				if (d > 1.1)
					continue;
				BlockPos base = shore ? level.m_5452_(Heightmap.Types.OCEAN_FLOOR_WG,
						center.m_7918_(dx, 0, dz)).m_7495_() : floor(level, x + dx, z + dz);
				// Columns whose floor differs from the centre by more than 3 blocks are left out,
				// avoiding overhangs on slopes.
				if (base == null || Math.abs(base.m_123342_() + 1 - center.m_123342_()) > 3 || !same(level, base.m_7494_(), biome))
					continue;
				// Shore boulders rise to a common level from the centre; inland ones follow each
				// column's floor. Near the rim (1−d)·h is slightly negative and truncates to 0.
				int end = shore ? center.m_123342_() + (int) ((1.0 - d) * h)
						: base.m_123342_() + 1 + (int) ((1.0 - d) * h);
				for (int y = base.m_123342_(); y <= end; y++) {
					BlockPos pos = base.m_175288_(y);
					BlockState old = level.m_8055_(pos);
					if (!ground(old) && !soft(old) && (!shore || !old.m_60713_(Blocks.f_49990_)))
						break;
					Block block = shore ? value(salt, dx, dz) < 0.20 ? Blocks.f_50228_
							: LingjieContent.block("glazestone") : value(salt, dx, dz) < 0.55
									? LingjieContent.block("mossy_rock") : Blocks.f_50334_;
					level.m_7731_(pos, block.m_49966_(), 2);
				}
			}
	}

	/**
	 * A 7×7 patch must be ground three blocks deep with a soft block above and all in the biome,
	 * or the whole pool is dropped.
	 */
	private static void pool(WorldGenLevel level, int x, int z, RandomSource random, boolean shore, String biome) {
		BlockPos floorPos = floor(level, x, z);
		if (floorPos == null)
			return;
		int y = floorPos.m_123342_();
		for (int dx = -3; dx <= 3; dx++)
			for (int dz = -3; dz <= 3; dz++) {
				BlockPos pos = new BlockPos(x + dx, y, z + dz);
				if (!same(level, pos, biome) || !ground(level.m_8055_(pos)) || !ground(
						level.m_8055_(pos.m_7495_())) || !ground(
								level.m_8055_(pos.m_6625_(2))) || !soft(level.m_8055_(pos.m_7494_())))
					return;
			}
		long salt = random.m_188505_();
		for (int dx = -3; dx <= 3; dx++)
			for (int dz = -3; dz <= 3; dz++) {
				// Ellipse with half-widths √7 and √5 plus up to 0.32 of noise: dx = 2, dz = 0
				// gives 0.57..0.89, inside; dx = 3 gives 1.29 or more, rim.
				double d = (dx * dx) / 7.0 + (dz * dz) / 5.0 + value(salt, dx, dz) * 0.32;
				BlockPos pos = new BlockPos(x + dx, y, z + dz);
				// Inside: basin block below, Blocks.f_49990_ at floor level, air above. The rim
				// band up to 1.8 becomes a stone edge.
				if (d < 1.0) {
					level.m_7731_(pos.m_7495_(),
							(shore ? LingjieContent.block("glazestone") : Blocks.f_50129_).m_49966_(), 2);
					level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 2);
					level.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
				} else if (d < 1.8)
					level.m_7731_(pos,
							(shore ? Blocks.f_49994_ : LingjieContent.block("mossy_rock")).m_49966_(), 2);
			}
	}

	/**
	 * Sends one or two log blocks out from the origin in each horizontal direction, each aligned
	 * to its direction's axis, stopping at the first spot that is not soft or lacks ground
	 * beneath.
	 */
	static void roots(WorldGenLevel level, BlockPos origin, RandomSource random) {
		for (Direction d : Direction.Plane.HORIZONTAL) {
			int length = 1 + random.m_188503_(2);
			for (int n = 1; n <= length; n++) {
				BlockPos pos = origin.m_5484_(d, n);
				if (!soft(level.m_8055_(pos)) || !ground(level.m_8055_(pos.m_7495_())))
					break;
				level.m_7731_(pos,
						LingjieContent.block("cloud_pine_log").m_49966_().m_61124_(
								RotatedPillarBlock.f_55923_,
								d.m_122434_()),
						2);
			}
		}
	}

	private static void log(WorldGenLevel level, int x, int z, RandomSource random, String biome) {
		BlockPos floorPos = floor(level, x, z);
		if (floorPos == null)
			return;
		Direction d = random.m_188499_() ? Direction.EAST : Direction.SOUTH;
		int length = 3 + random.m_188503_(3);
		// Every position is checked before any block is placed, so a failed check leaves no
		// partial log.
		List<BlockPos> plan = new ArrayList<>();
		for (int n = 0; n < length; n++) {
			BlockPos pos = floorPos.m_7494_().m_5484_(d, n);
			if (!same(level, pos, biome) || !soft(level.m_8055_(pos)) || !ground(
					level.m_8055_(pos.m_7495_())))
				return;
			plan.add(pos);
		}
		for (BlockPos pos : plan)
			level.m_7731_(pos,
					LingjieContent.block("cloud_pine_log").m_49966_().m_61124_(
							RotatedPillarBlock.f_55923_,
							d.m_122434_()),
					2);
	}

	private LingjieVistaDecoration() {
	}
}
