/*
 * Places one cross-section of a road during structure generation: a row of deck blocks across the
 * travel direction, with headroom and overhanging tree blocks cleared above it, optional rail
 * blocks on top, and support blocks filled down to solid ground. The constructors record the
 * centre, direction and look, and the chained ones add a seven-entry rail pattern and a narrower
 * half width. The tag constructor and the save method carry these through serialization, writing
 * the pattern and half width only when they are set. Placement writes only columns inside the box
 * it is given, and clearanceColumns reports which inner road columns carry no rails.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.registry.ModStructurePieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class QingqiuPathPiece extends StructurePiece {
	private final int x;
	private final int y;
	private final int z;
	private final Direction direction;
	private final boolean step;
	private final boolean rails;
	private final boolean crest;
	// New pieces are graded; pieces saved without Graded0231 read false and
	// keep their outer rail columns and report no clearance columns.
	private final boolean graded;
	// Rail role per column from -3 to +3 across the road; null uses the default rails.
	private int[] railPattern;
	/**
	 * Half the road width in columns. The road spans -halfWidth to +halfWidth, so 3 gives seven
	 * columns and 2 gives five.
	 */
	private int halfWidth = 3;

	public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step) {
		this(x, y, z, direction, step, true);
	}

	public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean rails) {
		this(x, y, z, direction, step, rails, false);
	}

	public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean rails, boolean crest) {
		// The box reaches three blocks each way on both horizontal axes whatever the direction or
		// width. It also reaches 24 below for the support fill and 4 above for the headroom.
		super(ModStructurePieces.QINGQIU_PATH.get(), 0, new BoundingBox(x - 3, y - 24, z - 3, x + 3, y + 4, z + 3));
		this.x = x;
		this.y = y;
		this.z = z;
		this.direction = direction;
		this.step = step;
		this.rails = rails;
		this.crest = crest;
		// Every constructor-built piece is graded; only the tag constructor can yield an ungraded
		// one.
		this.graded = true;
	}

	public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean crest, int[] railPattern) {
		// Default rails are turned off because the pattern alone decides which columns carry
		// rails.
		this(x, y, z, direction, step, false, crest);
		if (railPattern.length != 7) throw new IllegalArgumentException("Seven road columns required");
		// Index lateral+3 maps column -3 to entry 0 and +3 to entry 6; the clone keeps later
		// changes to the caller's array out of the piece.
		this.railPattern = railPattern.clone();
	}

	public QingqiuPathPiece(int x, int y, int z, Direction direction, boolean step, boolean crest, int halfWidth,
			int[] railPattern) {
		this(x, y, z, direction, step, crest, railPattern);
		// The pattern is stored before this check, so it always has seven entries even when only
		// five columns are placed.
		if (halfWidth < 2 || halfWidth > 3)
			throw new IllegalArgumentException("Road width outside authored entrance range");
		this.halfWidth = halfWidth;
	}

	public QingqiuPathPiece(CompoundTag tag) {
		super(ModStructurePieces.QINGQIU_PATH.get(), tag);
		this.x = tag.m_128451_("X");
		this.y = tag.m_128451_("Y");
		this.z = tag.m_128451_("Z");
		this.direction = Direction.m_122407_(tag.m_128451_("Dir"));
		this.step = tag.m_128471_("Step");
		this.rails = tag.m_128471_("Rails");
		this.crest = tag.m_128471_("Crest");
		this.graded = tag.m_128471_("Graded0231");
		// A missing pattern key reads as an empty array, leaving railPattern null, and a missing
		// width key reads as 0, leaving the default 3.
		int[] saved = tag.m_128465_("RailPattern0233");
		if (saved.length == 7) this.railPattern = saved;
		if (tag.m_128451_("HalfWidth0234") == 2) this.halfWidth = 2;
	}

	@Override
	protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
		tag.m_128405_("X", this.x);
		tag.m_128405_("Y", this.y);
		tag.m_128405_("Z", this.z);
		tag.m_128405_("Dir", this.direction.m_122416_());
		tag.m_128379_("Step", this.step);
		tag.m_128379_("Rails", this.rails);
		tag.m_128379_("Crest", this.crest);
		tag.m_128379_("Graded0231", this.graded);
		if (this.railPattern != null) tag.m_128385_("RailPattern0233", this.railPattern);
		// Only width 2 is written, which matches the tag constructor treating anything but 2 as 3.
		if (this.halfWidth != 3) tag.m_128405_("HalfWidth0234", this.halfWidth);
	}

	// The rail-free road columns inside the outer edges of a graded piece.
	public List<BlockPos> clearanceColumns() {
		if (!this.graded) return List.of();
		ArrayList<BlockPos> cleared = new ArrayList<>();
		// The outer edges are skipped: half width 3 gives laterals -2 to 2, and half width 2 gives
		// -1 to 1. A pattern entry of 0 marks a column with no rail role, so it is kept.
		for (int lateral = 1 - this.halfWidth; lateral < this.halfWidth; lateral++) {
			if (this.railPattern != null && this.railPattern[lateral + 3] != 0) continue;
			cleared.add(new BlockPos(
					this.x + (this.direction.m_122434_() == Direction.Axis.Z ? lateral : 0), this.y,
					this.z + (this.direction.m_122434_() == Direction.Axis.X ? lateral : 0)));
		}
		return cleared;
	}

	@Override
	public void m_213694_(
			WorldGenLevel level,
			StructureManager structureManager,
			ChunkGenerator chunkGenerator,
			RandomSource random,
			BoundingBox box,
			ChunkPos chunkPos,
			BlockPos pos) {
		for (int lateral = -this.halfWidth; lateral <= this.halfWidth; lateral++) {
			BlockPos surface = new BlockPos(
					this.x + (this.direction.m_122434_() == Direction.Axis.Z ? lateral : 0),
					this.y,
					this.z + (this.direction.m_122434_() == Direction.Axis.X ? lateral : 0));
			// Columns outside the given box are skipped, so each call writes only its own share of
			// the row.
			if (!box.m_71051_(surface))
				continue;
			// Clear headroom above the deck, then leaves and tree parts further up.
			for (int clearance = 1; clearance <= 4; clearance++) {
				level.m_7731_(surface.m_6630_(clearance), Blocks.f_50016_.m_49966_(), 2);
			}
			// The scan stops 32 above the deck or at the build height. Only blocks in one tag or
			// one of three listed blocks are removed; anything else above the first 4 stays.
			for (int clearance = 5; clearance <= 32 && this.y + clearance < level.m_151558_(); clearance++) {
				BlockPos vegetation = surface.m_6630_(clearance);
				BlockState blocking = level.m_8055_(vegetation);
				if (blocking.m_204336_(BlockTags.f_13035_) || blocking.m_60713_(Blocks.f_271170_)
						|| blocking.m_60713_(Blocks.f_271348_) || blocking.m_60713_(Blocks.f_50717_)) {
					// The block entity is removed before its block is overwritten.
					if (blocking.m_155947_()) level.m_46865_(vegetation).m_8114_(vegetation);
					level.m_7731_(vegetation, Blocks.f_50016_.m_49966_(), 2);
				}
			}
			// Without a pattern every column has role 0, so the default-rail branch below handles
			// the outer columns.
			int roadRole = this.railPattern == null ? 0 : this.railPattern[lateral + 3];
			// With a pattern, a column is a rail lane when its role is positive. Otherwise only
			// columns at ±3 are, and on graded pieces only when rails are on; ungraded pieces keep
			// outer rail lanes even with rails off.
			boolean railLane = this.railPattern != null ? roadRole > 0 : Math.abs(lateral) == 3 && (!this.graded || this.rails);
			// Role 7 overrides everything, then crest, then step (a stair facing the travel
			// direction), then rail lane versus plain deck.
			BlockState deck = roadRole == 7 ? Blocks.f_50472_.m_49966_()
					: this.crest ? Blocks.f_50602_.m_49966_()
					: this.step
						? Blocks.f_50641_.m_49966_().m_61124_(StairBlock.f_56841_, this.direction)
						: railLane ? Blocks.f_50714_.m_49966_() : Blocks.f_50387_.m_49966_();
			level.m_7731_(surface, deck, 2);
			if (roadRole > 0) {
				BlockState railboard;
				// Role 7 repeats the deck block, 1 places its own block, 6 places a top slab, and
				// 2 to 5 place upside-down stairs facing north, south, west and east.
				if (roadRole == 7) {
					railboard = Blocks.f_50472_.m_49966_();
				} else if (roadRole == 1) {
					railboard = Blocks.f_50283_.m_49966_();
				} else if (roadRole == 6) {
					railboard = Blocks.f_50650_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.TOP);
				} else {
					railboard = Blocks.f_50637_.m_49966_().m_61124_(StairBlock.f_56842_, Half.TOP)
							.m_61124_(StairBlock.f_56841_, switch (roadRole) {
								case 2 -> Direction.NORTH;
								case 3 -> Direction.SOUTH;
								case 4 -> Direction.WEST;
								default -> Direction.EAST;
							});
				}
				level.m_7731_(surface.m_7494_(), railboard, 2);
				// Roles 1 and 7 also get a block two above the deck: the slab block used by role
				// 6, in its default state.
				if (roadRole == 1 || roadRole == 7)
					level.m_7731_(surface.m_6630_(2), Blocks.f_50650_.m_49966_(), 2);
			} else if (this.railPattern == null && this.rails && Math.abs(lateral) == 3) {
				level.m_7731_(surface.m_7494_(), Blocks.f_50714_.m_49966_(), 2);
				int along = this.direction.m_122434_() == Direction.Axis.Z ? this.z : this.x;
				// The coordinate along the road picks the top block: at 16 or -8 the first block
				// is used, at 17 the slab; floorMod keeps negative coordinates on the same
				// eight-block spacing.
				if (Math.floorMod(along, 8) == 0)
					level.m_7731_(surface.m_6630_(2), Blocks.f_50283_.m_49966_(), 2);
				else
					level.m_7731_(surface.m_6630_(2), Blocks.f_50650_.m_49966_(), 2);
			}
			// Fill downward with support blocks until solid ground that is not part of a tree.
			for (int fill = 1; fill <= 24 && surface.m_123342_() - fill > level.m_141937_(); fill++) {
				BlockPos below = surface.m_6625_(fill);
				BlockState state = level.m_8055_(below);
				// The fill stops at the first solid block that is not a tree part, after at most
				// 24 blocks, and never reaches the minimum build height.
				if (state.m_60804_(level, below) && !QingqiuBuildingPiece.naturalTree(state)) break;
				if (state.m_155947_()) level.m_46865_(below).m_8114_(below);
				level.m_7731_(below, Blocks.f_50222_.m_49966_(), 2);
			}
		}
	}
}
