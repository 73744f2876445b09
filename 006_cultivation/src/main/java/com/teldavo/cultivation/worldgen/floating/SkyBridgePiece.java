/*
 * Keeps a sky sect plan in a single piece whose box is the hull of every link's Path points, with
 * heights halved from half blocks and padding added. Placement turns each apron column into a
 * small landing and then places each link's bridge template at its stored origin and rotation, all
 * limited to the clip box it is given. deck merges apron and bridge deck heights per column into
 * one half-block map.
 */
package com.teldavo.cultivation.worldgen.floating;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/** Places the bridge templates and landing aprons of a sky sect plan's links. */
public final class SkyBridgePiece extends StructurePiece {
	private final CompoundTag plan;

	public SkyBridgePiece(CompoundTag site, boolean translated) {
		super(ModStructurePieces.SKY_BRIDGES.get(), 0, bounds(site));
		this.plan = site.m_6426_();
	}

	/**
	 * Rebuilds the piece from saved data, so the SkyPlan key must match the one written in
	 * m_183620_.
	 */
	public SkyBridgePiece(CompoundTag tag) {
		super(ModStructurePieces.SKY_BRIDGES.get(), tag);
		this.plan = tag.m_128469_("SkyPlan");
	}

	@Override
	protected void m_183620_(StructurePieceSerializationContext context,
			CompoundTag tag) {
		tag.m_128365_("SkyPlan", plan.m_6426_());
	}

	/**
	 * Needs at least one Path point, because the first point seeds the box.
	 */
	private static BoundingBox bounds(CompoundTag plan) {
		// Path heights are stored in half blocks.
		var points = points(plan);
		var first = points.get(0);
		// A path height of 401 half blocks becomes block Y 200.
		var box = new BoundingBox(first.m_123341_(), first.m_123342_() / 2, first.m_123343_(),
				first.m_123341_(), first.m_123342_() / 2, first.m_123343_());
		for (var p : points)
			box.m_162371_(new BlockPos(p.m_123341_(), p.m_123342_() / 2, p.m_123343_()));
		// Pad the path box for aprons, supports and headroom.
		return new BoundingBox(box.m_162395_() - 4, box.m_162396_() - 5,
				box.m_162398_() - 4, box.m_162399_() + 4,
				box.m_162400_() + 12, box.m_162401_() + 4);
	}

	/**
	 * Links are read as compound tags, NBT type 10. Points come link by link in Path order, which
	 * the structure's every-16th sampling depends on.
	 */
	public static List<BlockPos> points(CompoundTag plan) {
		var points = new ArrayList<BlockPos>();
		for (var tag : plan.m_128437_("Links", 10))
			for (long packed : ((CompoundTag) tag).m_128467_("Path"))
				points.add(BlockPos.m_122022_(packed));
		return points;
	}

	/**
	 * Each apron point covers the 5 by 5 columns around it, keyed with Y 0. Where aprons overlap
	 * the higher height wins, so heights 400 and 402 on one column keep 402.
	 */
	private static Map<Long, Integer> aprons(CompoundTag plan) {
		var cells = new LinkedHashMap<Long, Integer>();
		for (var tag : plan.m_128437_("Links", 10))
			for (long packed : ((CompoundTag) tag).m_128467_("Aprons")) {
				var p = BlockPos.m_122022_(packed);
				for (int x = -2; x <= 2; x++)
					for (int z = -2; z <= 2; z++)
						cells.merge(BlockPos.m_121882_(p.m_123341_() + x, 0,
								p.m_123343_() + z), p.m_123342_(), Math::max);
			}
		return cells;
	}

	public static Map<Long, Integer> deck(CompoundTag plan) {
		// Column to deck height in half blocks; bridge cells override aprons.
		var cells = aprons(plan);
		for (var tag : plan.m_128437_("Links", 10)) {
			var link = (CompoundTag) tag;
			var kind = SkyBridgeKind.kind(link);
			// Bridge cells cover local X 1 to 5 and Z 0 to the kind's span and are mapped to world
			// by the link. The deck height is twice the world Y plus halfHeight at that Z, so Y
			// 200 with halfHeight 1 gives 401.
			for (int z = 0; z <= kind.span; z++)
				for (int x = 1; x <= 5; x++) {
					var p = SkyBridgeKind.world(link, new BlockPos(x, 0, z));
					cells.put(BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_()),
							p.m_123342_() * 2 + kind.halfHeight(z));
				}
		}
		return cells;
	}

	@Override
	public void m_213694_(WorldGenLevel level, StructureManager structures,
			ChunkGenerator generator, RandomSource random, BoundingBox clip,
			ChunkPos chunk, BlockPos anchor) {
		// Aprons are placed before the templates, so template blocks win where the two meet.
		aprons(plan).forEach((packed, h) -> landing(level, clip,
				BlockPos.m_122022_(packed), h));
		for (var value : plan.m_128437_("Links", 10)) {
			var link = (CompoundTag) value;
			var offset = BlockPos.m_122022_(link.m_128454_("BridgeOrigin"));
			// The settings carry the link's stored rotation name and the clip box, so each call
			// places only the part of the template inside its clip.
			var settings = new StructurePlaceSettings()
					.m_74379_(Rotation.valueOf(link.m_128461_("BridgeRotation")))
					.m_74381_(clip).m_74392_(true);
			level.m_6018_().m_215082_().m_230359_(SkyBridgeKind.kind(link).template())
					.m_230328_(level, offset, offset, settings, random, 2);
		}
	}

	private static void landing(WorldGenLevel level, BoundingBox clip, BlockPos p, int h) {
		// Odd heights get a bottom slab and even heights an f_50387_ block one lower: h 401 puts
		// the slab at Y 200, and h 400 puts the block at Y 199.
		int y = Math.floorDiv(h - 1, 2);
		var surface = h % 2 == 0 ? Blocks.f_50387_.m_49966_()
				: Blocks.f_50602_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
		put(level, clip, new BlockPos(p.m_123341_(), y, p.m_123343_()), surface);
		// Up to three cells below the surface are filled, each only where its current state passes
		// m_60795_.
		for (int d = 1; d <= 3; d++) {
			var below = new BlockPos(p.m_123341_(), y - d, p.m_123343_());
			if (clip.m_71051_(below)
					&& level.m_8055_(below).m_60795_())
				put(level, clip, below, Blocks.f_50222_.m_49966_());
		}
		// Clear three blocks of headroom above the surface.
		for (int d = 0; d < 3; d++)
			put(level, clip, new BlockPos(p.m_123341_(), (h + 1) / 2 + d,
					p.m_123343_()), Blocks.f_50016_.m_49966_());
	}

	private static void put(WorldGenLevel level, BoundingBox clip, BlockPos p,
			BlockState state) {
		// Writes only inside the clip box, so a landing that spans chunks is completed one chunk
		// at a time as each chunk is placed.
		if (clip.m_71051_(p))
			level.m_7731_(p, state, 2);
	}
}
