/*
 * Decides whether and where a floating sect generates for a chunk, and which pieces it adds. A
 * seed drawn from the context random builds a SkySectPlan. Modern plans become a cluster of
 * island, sect and bridge pieces raised above the sampled terrain under every island and bridge,
 * while other plans become one FloatingSectPiece above a grid of ground samples. Both paths reject
 * sites that overlap Qingqiu or a resolved sect, or that reach too close to the top of the build
 * range. horizontalFootprint repeats the same random draws without a level to report the boxes a
 * chunk's structure would cover.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.mojang.serialization.Codec;
import com.teldavo.cultivation.registry.ModStructures;
import com.teldavo.cultivation.worldgen.HorizontalFootprint;
import com.teldavo.cultivation.worldgen.SectPlacementPolicy;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import com.teldavo.cultivation.worldgen.WorldgenHeights;
import com.teldavo.cultivation.worldgen.WorldgenPlanner;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class FloatingSectStructure extends Structure implements HorizontalFootprint {
	/**
	 * The structure has no fields beyond its settings, so the codec is built from the settings
	 * constructor alone.
	 */
	public static final Codec<FloatingSectStructure> CODEC = m_226607_(FloatingSectStructure::new);

	public FloatingSectStructure(StructureSettings settings) {
		super(settings);
	}

	/**
	 * DANGONG islands get a FloatingSectPiece built from the whole plan, and other islands get a
	 * SkyIslandPiece; one bridge piece is added when the Bridges flag is set. Generation and
	 * footprint estimates both call this, so they see the same pieces.
	 */
	static void addClusterPieces(StructureTemplateManager manager, CompoundTag plan,
			StructurePiecesBuilder builder) {
		for (var island : SkySectPlan.islands(plan))
			if (SkyIslandKind.kind(island) == SkyIslandKind.DANGONG) {
				builder.m_142679_(new FloatingSectPiece(manager, plan, true));
			} else {
				builder.m_142679_(new SkyIslandPiece(manager, island, plan));
			}
		if (plan.m_128471_("Bridges"))
			builder.m_142679_(new SkyBridgePiece(plan, true));
	}

	@Override
	protected Optional<GenerationStub> m_214086_(GenerationContext context) {
		int x = context.f_226628_().m_151390_();
		int z = context.f_226628_().m_151393_();
		// This must be the first draw from the random, because horizontalFootprint also takes its
		// layout seed as its first draw.
		long seed = context.f_226626_().m_188505_();
		var plan = SkySectPlan.create(seed);
		if (SkySectPlan.modern(plan)) {
			// The island boxes are joined and then widened to take in every bridge cell, so a
			// modern plan needs at least one island for orElseThrow. The box is then offset by the
			// chunk's x and z before the overlap check.
			var footprint = BoundingBox.m_162388_(SkySectPlan.islands(plan).stream()
					.map(SkyIslandKind::bounds).toList()).orElseThrow();
			var bridgeCells = SkyBridgePiece.points(plan);
			for (var bridgeCell : bridgeCells)
				footprint.m_162371_(bridgeCell);
			footprint.m_162367_(x, 0, z);
			if (!allowed(context, footprint))
				return Optional.empty();

			int terrainTop = context.f_226629_().m_141937_();
			int minLocal = 0, maxLocal = 0;
			// Sample each island on a 16-block grid including its far edges, plus every 16th bridge cell.
			var columns = new LongArrayList();
			for (var island : SkySectPlan.islands(plan)) {
				var bounds = SkyIslandKind.bounds(island);
				// With island X bounds -20 to 13, sx takes -20, -4, 12 and 28, and the clamp turns
				// 28 into 13, so the far edge is always sampled.
				for (int sx = bounds.m_162395_(); sx <= bounds.m_162399_() + 15; sx += 16)
					for (int sz = bounds.m_162398_(); sz <= bounds.m_162401_() + 15; sz += 16)
						columns.add(WorldgenPlanner.column(x + Math.min(sx, bounds.m_162399_()),
								z + Math.min(sz, bounds.m_162401_())));
			}
			// Takes path points in link order, every 16th starting with the first.
			for (int i = 0; i < bridgeCells.size(); i += 16)
				columns.add(WorldgenPlanner.column(x + bridgeCells.get(i).m_123341_(),
						z + bridgeCells.get(i).m_123343_()));
			// The same columns are read one by one in the loops below, so all of them are passed
			// to warmHeights first.
			WorldgenPlanner.warmHeights(context.f_226622_(), context.f_226624_(),
					context.f_226629_(), columns.toLongArray(), Heightmap.Types.WORLD_SURFACE_WG);
			for (var island : SkySectPlan.islands(plan)) {
				var bounds = SkyIslandKind.bounds(island);
				// Both values start at 0, so minLocal never ends above 0 and maxLocal never ends
				// below it.
				minLocal = Math.min(minLocal, bounds.m_162396_());
				maxLocal = Math.max(maxLocal, bounds.m_162400_());
				for (int sx = bounds.m_162395_(); sx <= bounds.m_162399_() + 15; sx += 16)
					for (int sz = bounds.m_162398_(); sz <= bounds.m_162401_() + 15; sz += 16)
						terrainTop = Math.max(terrainTop,
								WorldgenHeights.firstOccupiedHeight(context.f_226622_(),
										x + Math.min(sx, bounds.m_162399_()),
										z + Math.min(sz, bounds.m_162401_()),
										Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(),
										context.f_226624_()));
			}
			for (int i = 0; i < bridgeCells.size(); i += 16) {
				var bridgeCell = bridgeCells.get(i);
				terrainTop = Math.max(terrainTop,
						WorldgenHeights.firstOccupiedHeight(context.f_226622_(),
								x + bridgeCell.m_123341_(), z + bridgeCell.m_123343_(),
								Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(),
								context.f_226624_()));
			}
			// Subtracting minLocal lifts the plan so its lowest island part sits at least 48 above
			// the highest sample. Terrain top 170 with minLocal -30 gives 248, while terrain top
			// 90 gives 168, which is raised to the 200 floor before the m_188503_(9) addend.
			int y = Math.max(200, terrainTop + 48 - minLocal)
					+ context.f_226626_().m_188503_(9);
			// The plan is dropped when its highest point would come within 8 of m_151558_().
			if (y + maxLocal >= context.f_226629_().m_151558_() - 8)
				return Optional.empty();
			// The plan is moved into world coordinates before the builder runs, so the pieces read
			// final positions.
			SkySectPlan.translate(plan, new BlockPos(x, y, z));
			return Optional.of(new GenerationStub(new BlockPos(x, y, z),
					builder -> addClusterPieces(context.f_226625_(), plan, builder)));
		}

		int ground = context.f_226629_().m_141937_();
		var columns = new LongArrayList();
		// Legacy plans sample a 17 by 17 grid, 8 blocks apart, spanning 128 blocks around the
		// chunk origin.
		for (int dx = -64; dx <= 64; dx += 8)
			for (int dz = -64; dz <= 64; dz += 8)
				columns.add(WorldgenPlanner.column(x + dx, z + dz));
		WorldgenPlanner.warmHeights(context.f_226622_(), context.f_226624_(),
				context.f_226629_(), columns.toLongArray(), Heightmap.Types.WORLD_SURFACE_WG);
		for (int dx = -64; dx <= 64; dx += 8)
			for (int dz = -64; dz <= 64; dz += 8)
				ground = Math.max(ground,
						WorldgenHeights.firstOccupiedHeight(context.f_226622_(), x + dx, z + dz,
								Heightmap.Types.WORLD_SURFACE_WG, context.f_226629_(),
								context.f_226624_()));
		// The legacy floor is 144, and a 72-block height above y must still fit below m_151558_()
		// minus 8.
		int y = Math.max(144, ground + 48) + context.f_226626_().m_188503_(17);
		if (y + 72 >= context.f_226629_().m_151558_() - 8)
			return Optional.empty();
		var origin = new BlockPos(x - 52, y, z - 44);
		// Rotation and piece seed are drawn after the height addend and in this order, which
		// horizontalFootprint repeats exactly.
		var rotation = Rotation.m_221990_(context.f_226626_());
		long pieceSeed = context.f_226626_().m_188505_();
		var piece = new FloatingSectPiece(context.f_226625_(), origin, rotation, pieceSeed);
		if (!allowed(context, piece.m_73547_()))
			return Optional.empty();
		return Optional.of(new GenerationStub(new BlockPos(x, y + 48, z),
				builder -> builder.m_142679_(piece)));
	}

	@Override
	public int[] horizontalFootprint(StructureTemplateManager manager, long worldSeed, ChunkPos chunk) {
		// m_190068_ replaces the zero seed using the world seed and chunk coordinates, so every
		// draw below depends only on those.
		var random = new WorldgenRandom(new LegacyRandomSource(0L));
		random.m_190068_(worldSeed, chunk.f_45578_, chunk.f_45579_);
		int x = chunk.m_151390_();
		int z = chunk.m_151393_();
		long layoutSeed = random.m_188505_();
		var plan = SkySectPlan.create(layoutSeed);
		List<BoundingBox> boxes = new ArrayList<>();
		if (SkySectPlan.modern(plan)) {
			// Y is 0 because only horizontal extents are reported.
			SkySectPlan.translate(plan, new BlockPos(x, 0, z));
			var builder = new StructurePiecesBuilder();
			addClusterPieces(manager, plan, builder);
			for (var piece : builder.m_192780_().f_192741_())
				boxes.add(piece.m_73547_());
		} else {
			// Discards the draw that generation uses for the height addend, so rotation and piece
			// seed line up with those at generation.
			random.m_188503_(17);
			var rotation = Rotation.m_221990_(random);
			long pieceSeed = random.m_188505_();
			boxes.add(new FloatingSectPiece(manager, new BlockPos(x - 52, 0, z - 44),
					rotation, pieceSeed).m_73547_());
		}
		// Four ints per box in the order written below, so n boxes give 4n values.
		int[] out = new int[boxes.size() * 4];
		int i = 0;
		for (var b : boxes) {
			out[i++] = b.m_162395_();
			out[i++] = b.m_162398_();
			out[i++] = b.m_162399_();
			out[i++] = b.m_162401_();
		}
		return out;
	}

	private static boolean allowed(GenerationContext context, BoundingBox footprint) {
		// A site is allowed only when it avoids Qingqiu land and no resolved sect overlaps it,
		// with 128 passed to that second check.
		return !SectPlacementPolicy.overlapsQingqiu(context.f_226622_().m_62218_(),
				context.f_226624_().m_224579_(), footprint)
				&& !SectSettlementFeature.resolvedSectOverlaps(context, footprint, 128);
	}

	@Override
	public StructureType<?> m_213658_() {
		return ModStructures.FLOATING_SECT.get();
	}
}
