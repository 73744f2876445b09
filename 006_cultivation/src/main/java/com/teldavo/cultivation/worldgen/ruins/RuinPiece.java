/*
 * Places one ruin template as a world-generation structure piece, one chunk at a time, and adds
 * its own steps around the template placement. Each placement call checks that the template has a
 * nonzero size and clears natural tree blocks above the footprint. It then places the template
 * through the parent class, applies decorations, relocates containers, fills loot in containers
 * that stayed put and hangs fruit under leaves. The cave plan, decoration candidates, decoration
 * plan and container moves are built lazily from the stored template, rotation, seed and position,
 * then cached in fields so later calls on the same piece reuse them. The settings are written to
 * and read from NBT, so a reloaded piece can rebuild the same plans.
 */
package com.teldavo.cultivation.worldgen.ruins;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.RogueCaveDome;
import com.teldavo.cultivation.worldgen.RogueCaveFruitPlacer;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

/**
 * Template structure piece for world ruins, with ruin decorations, container relocation, loot and fruit.
 */
public class RuinPiece extends TemplateStructurePiece {
	/**
	 * NBT keys shared by the save method and the tag constructor; renaming one without the other
	 * breaks loading of saved pieces.
	 */
	private static final String TAG_ROT = "Rot";
	private static final String TAG_PIVOT = "Pivot";
	private static final String TAG_SEED = "PieceSeed";
	private static final String TAG_GROUND = "GroundOffset";
	private static final String TAG_RELIC_CHANCE = "RelicChance";
	private static final String TAG_BONE_CHANCE = "BoneChance";
	private static final String TAG_SKULL_CHANCE = "SkullChance";
	private static final String TAG_FRUIT_CHANCE = "FruitChance";
	private static final String TAG_CONTAINER_MOVES = "ContainerMoves";

	/**
	 * Shared by every piece and safe for concurrent adds; add returns true only for a new key, so
	 * each template key logs its warning once until clearRuntimeState empties the sets.
	 */
	private static final Set<String> EMPTY_TEMPLATE_WARNED = ConcurrentHashMap.newKeySet();
	private static final Set<String> CONTAINER_MOVE_WARNED = ConcurrentHashMap.newKeySet();

	private final ResourceLocation templateId;
	private final Rotation rotation;
	private final BlockPos pivot;
	private final long pieceSeed;
	private final int groundOffset;
	private final RuinDecorationPlan.Chances chances;
	private final double fruitChance;
	private final boolean containerRelocation;

	/**
	 * Lazy caches that are not saved to NBT; a piece loaded from a tag starts with them null and
	 * rebuilds them on first use.
	 */
	@Nullable
	private RogueCavePlan plan;
	@Nullable
	private RuinDecorationPlan.Candidates candidates;
	@Nullable
	private RuinDecorationPlan.Plan decorations;
	@Nullable
	private Map<BlockPos, BlockPos> containerMoves;

	/**
	 * Number of blocks above the placed footprint's top that clearNaturalTreesAbove scans for tree
	 * blocks.
	 */
	private static final int TREE_CLEAR_HEIGHT = 64;

	public RuinPiece(StructureTemplateManager templates, ResourceLocation templateId, BlockPos origin,
			Rotation rotation, BlockPos pivot, long pieceSeed, int groundOffset,
			RuinDecorationPlan.Chances chances, double fruitChance) {
		// Placement settings come from the rotation and pivot, so the template is rotated about
		// the same pivot that is saved and restored later.
		super(ModStructurePieces.RUIN_PIECE.get(), 0, templates, templateId, templateId.toString(),
				RogueCavePiece.makeSettings(rotation, pivot), origin);
		this.templateId = templateId;
		this.rotation = rotation;
		this.pivot = pivot.m_7949_();
		this.pieceSeed = pieceSeed;
		this.groundOffset = groundOffset;
		this.chances = chances;
		this.fruitChance = fruitChance;
		// A newly built piece always plans container relocation; only a piece loaded from a tag
		// can have it turned off.
		this.containerRelocation = true;
	}

	public RuinPiece(StructureTemplateManager templates, CompoundTag tag) {
		// The settings factory reads rotation and pivot from the same tag as the fields below, so
		// a reloaded piece is placed with the transform it was saved with.
		super(ModStructurePieces.RUIN_PIECE.get(), tag, templates,
				id -> RogueCavePiece.makeSettings(Rotation.valueOf(tag.m_128461_(TAG_ROT)),
						NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT))));
		ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Template"));
		// An unparseable Template value would leave the piece with no template id, so it falls
		// back to a fixed ruin template and logs the raw value.
		if (id == null) {
			id = new ResourceLocation("teldavo_cultivation", "huangtai_ruins");
			TeldavoCultivationMod.LOGGER.warn("Ruin piece has an unparseable Template tag {}; falling back to {}",
					tag.m_128461_("Template"), id);
		}
		this.templateId = id;
		this.rotation = Rotation.valueOf(tag.m_128461_(TAG_ROT));
		this.pivot = NbtUtils.m_129239_(tag.m_128469_(TAG_PIVOT));
		this.pieceSeed = tag.m_128454_(TAG_SEED);
		// Falls back to 6 when the GroundOffset entry is absent.
		this.groundOffset = tag.m_128441_(TAG_GROUND) ? tag.m_128451_(TAG_GROUND)
				: 6;
		this.chances = new RuinDecorationPlan.Chances(tag.m_128459_(TAG_RELIC_CHANCE),
				tag.m_128459_(TAG_BONE_CHANCE), tag.m_128459_(TAG_SKULL_CHANCE));
		this.fruitChance = tag.m_128459_(TAG_FRUIT_CHANCE);
		this.containerRelocation = tag.m_128471_(TAG_CONTAINER_MOVES);
	}

	/**
	 * Empties both warning sets and the container placement state, so warnings can fire again
	 * after a reset.
	 */
	public static void clearRuntimeState() {
		EMPTY_TEMPLATE_WARNED.clear();
		CONTAINER_MOVE_WARNED.clear();
		RuinContainerPlacement.clearRuntimeState();
	}

	/**
	 * Test hook that marks a template key as already warned without logging anything.
	 */
	public static void noteEmptyTemplateForGameTest(String templateKey) {
		EMPTY_TEMPLATE_WARNED.add(templateKey);
	}

	public static int warnedTemplateCountForGameTest() {
		return EMPTY_TEMPLATE_WARNED.size();
	}

	@Override
	protected void m_183620_(StructurePieceSerializationContext ctx, CompoundTag tag) {
		super.m_183620_(ctx, tag);
		tag.m_128359_(TAG_ROT, this.rotation.name());
		tag.m_128365_(TAG_PIVOT, NbtUtils.m_129224_(this.pivot));
		tag.m_128356_(TAG_SEED, this.pieceSeed);
		tag.m_128405_(TAG_GROUND, this.groundOffset);
		tag.m_128347_(TAG_RELIC_CHANCE, this.chances.relic());
		tag.m_128347_(TAG_BONE_CHANCE, this.chances.bones());
		tag.m_128347_(TAG_SKULL_CHANCE, this.chances.skull());
		tag.m_128347_(TAG_FRUIT_CHANCE, this.fruitChance);
		tag.m_128379_(TAG_CONTAINER_MOVES, this.containerRelocation);
	}

	@Override
	protected void m_213704_(String metadata, BlockPos pos, ServerLevelAccessor level, RandomSource random,
			BoundingBox chunkBoundingBox) {
	}

	@Override
	public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
			RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos initialPos) {
		// Timing wraps the whole body in try/finally, so an early return for an empty template or
		// a thrown exception is still measured; a threshold of zero or less turns the
		// slow-placement warning off.
		long tick = System.nanoTime();
		try {
			if (!templateUsable()) {
				return;
			}
			// Order matters: decorations overwrite blocks the template just placed, container
			// moves run before loot filling so that fill can skip moved sources, and fruit goes
			// last.
			clearNaturalTreesAbove(level, chunkBox);
			super.m_213694_(level, structureManager, generator, random, chunkBox, chunkPos, initialPos);
			RogueCavePlan ruinPlan = plan();
			RuinDecorationPlan.Plan decoration = decorations();
			applyDecorations(level, decoration, chunkBox);
			RuinContainerPlacement.apply(level, ruinPlan, containerMoves(), chunkBox, this.pieceSeed);
			fillContainers(level, ruinPlan, chunkBox);
			placeFruit(level, ruinPlan, decoration, chunkBox);
		} finally {
			long ms = (System.nanoTime() - tick) / 1_000_000L;
			int threshold = ModCommonConfig.rogueCaveWorldgenSlowLogMs();
			if (threshold > 0 && ms >= threshold) {
				TeldavoCultivationMod.LOGGER.warn(
						"Slow ruin worldgen: {} ms for {} at chunk [{}, {}]",
						ms, this.templateId, chunkPos.f_45578_, chunkPos.f_45579_);
			}
		}
	}

	/**
	 * Clears natural logs and non-persistent leaves above the placed footprint, up to
	 * TREE_CLEAR_HEIGHT blocks over its top, within the current chunk.
	 */
	private void clearNaturalTreesAbove(WorldGenLevel level, BoundingBox chunkBox) {
		// Intersects the template's placed box with the current chunk box, so each call only
		// touches blocks of its own chunk.
		BoundingBox placed = this.f_73656_.m_74633_(this.f_73657_, this.f_73658_);
		int minX = Math.max(placed.m_162395_(), chunkBox.m_162395_());
		int maxX = Math.min(placed.m_162399_(), chunkBox.m_162399_());
		int minZ = Math.max(placed.m_162398_(), chunkBox.m_162398_());
		int maxZ = Math.min(placed.m_162401_(), chunkBox.m_162401_());
		if (minX > maxX || minZ > maxZ) {
			return;
		}
		// Scanning starts one block above the footprint's top, so template blocks are never
		// cleared; for a top of 70 it scans 71 through 134 unless the level bound is lower.
		int topY = Math.min(level.m_151558_() - 1, placed.m_162400_() + TREE_CLEAR_HEIGHT);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int y = placed.m_162400_() + 1; y <= topY; y++) {
					pos.m_122178_(x, y, z);
					BlockState state = level.m_8055_(pos);
					if (state.m_60795_() || !naturalTree(state)) {
						continue;
					}
					// Flag 2 is passed, as in the other block writes in this class.
					level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
				}
			}
		}
	}

	/**
	 * Leaves count only if they have the persistence property and it is false, so template or
	 * player leaves survive; logs count unless their registry path contains "stripped".
	 */
	static boolean naturalTree(BlockState state) {
		if (state.m_204336_(BlockTags.f_13035_)) {
			return state.m_61138_(LeavesBlock.f_54419_)
					&& !state.m_61143_(LeavesBlock.f_54419_);
		}
		if (state.m_204336_(BlockTags.f_13106_)) {
			String path = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).m_135815_();
			return !path.contains("stripped");
		}
		return false;
	}

	private boolean templateUsable() {
		// A template with any zero or negative dimension has nothing to place; the warning is
		// keyed by template name, so repeated chunks of the same piece log once.
		Vec3i size = this.f_73656_.m_163801_();
		if (size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
			if (EMPTY_TEMPLATE_WARNED.add(this.f_163658_)) {
				TeldavoCultivationMod.LOGGER.warn(
						"Ruin piece {} has an empty template; nothing placed", this.f_163658_);
			}
			return false;
		}
		return true;
	}

	/**
	 * Built once per piece from the template id, rotation, seed, position, template and settings,
	 * then shared by decorations, container moves, loot and fruit.
	 */
	public RogueCavePlan plan() {
		RogueCavePlan p = this.plan;
		if (p == null) {
			p = RogueCavePlan.of(this.templateId, this.rotation, this.pieceSeed, true,
					this.f_73658_, this.f_73656_, this.f_73657_);
			this.plan = p;
		}
		return p;
	}

	/**
	 * World Y of the standing layer: the origin's Y plus the local layer index RuinStructure
	 * derives from the ground offset.
	 */
	public static int groundLayerWorldY(int originY, int groundOffset) {
		return originY + RuinStructure.groundLayerLocalY(groundOffset);
	}

	public int groundLayerWorldY() {
		return groundLayerWorldY(this.f_73658_.m_123342_(), this.groundOffset);
	}

	/**
	 * Candidates depend on both the plan and the ground layer, and both decorations() and
	 * containerMoves() reuse them.
	 */
	private RuinDecorationPlan.Candidates candidates() {
		RuinDecorationPlan.Candidates c = this.candidates;
		if (c == null) {
			c = RuinDecorationPlan.candidates(plan(), groundLayerWorldY());
			this.candidates = c;
		}
		return c;
	}

	public RuinDecorationPlan.Plan decorations() {
		RuinDecorationPlan.Plan d = this.decorations;
		if (d == null) {
			d = RuinDecorationPlan.plan(candidates(), plan(), this.pieceSeed, this.chances);
			this.decorations = d;
		}
		return d;
	}

	/**
	 * Decoration entries outside the current chunk are skipped; other chunks of the piece place
	 * them from the same cached plan. Formation core plates placed here are marked inert through
	 * RogueCaveDome.
	 */
	private void applyDecorations(WorldGenLevel level, RuinDecorationPlan.Plan decoration, BoundingBox chunkBox) {
		for (var entry : decoration.blocks().entrySet()) {
			BlockPos target = entry.getKey();
			if (!chunkBox.m_71051_(target)) {
				continue;
			}
			level.m_7731_(target, entry.getValue(), 2);
			BlockEntity be = level.m_7702_(target);
			if (be instanceof FormationCorePlateBlockEntity plate) {
				RogueCaveDome.markInertPlate(plate);
			}
		}
	}

	/**
	 * Returns an empty map when relocation is off. Otherwise it plans once per piece and warns at
	 * most once per template name about containers that could not be moved up.
	 */
	public Map<BlockPos, BlockPos> containerMoves() {
		if (!this.containerRelocation) {
			return Map.of();
		}
		Map<BlockPos, BlockPos> moves = this.containerMoves;
		if (moves == null) {
			moves = RuinContainerPlacement.plan(candidates(), plan(), groundLayerWorldY(), this.pieceSeed);
			this.containerMoves = moves;
			int stranded = ruinContainersNotMoved(moves);
			if (stranded > 0 && CONTAINER_MOVE_WARNED.add(this.f_163658_)) {
				TeldavoCultivationMod.LOGGER.warn(
						"Ruin piece {}: {} of {} template containers found no standing-layer target and stay buried",
						this.f_163658_, stranded, plan().containers().size());
			}
		}
		return moves;
	}

	/**
	 * Counts containers at or below the ground layer that have no move; for example, with a ground
	 * Y of 64, an unmoved container at Y 60 counts, while one at Y 65 is ignored because it is
	 * already above ground.
	 */
	private int ruinContainersNotMoved(Map<BlockPos, BlockPos> moves) {
		int stranded = 0;
		int groundY = groundLayerWorldY();
		for (BlockPos c : plan().containers()) {
			if (c.m_123342_() > groundY) {
				continue;
			}
			if (!moves.containsKey(c)) {
				stranded++;
			}
		}
		return stranded;
	}

	private void fillContainers(WorldGenLevel level, RogueCavePlan ruinPlan, BoundingBox chunkBox) {
		Map<BlockPos, BlockPos> moves = containerMoves();
		for (BlockPos c : ruinPlan.containers()) {
			// Move sources are skipped here; RuinContainerPlacement.apply handled them earlier, so
			// their original spot is not filled as well.
			if (moves.containsKey(c) || !chunkBox.m_71051_(c)) {
				continue;
			}
			BlockEntity be = level.m_7702_(c);
			if (be instanceof RandomizableContainerBlockEntity container) {
				// The loot seed mixes the piece seed with the container's packed position, so each
				// container gets its own repeatable key.
				RogueCaveLoot.fill(level, container,
						RogueCaveKeys.derive(this.pieceSeed ^ c.m_121878_(), 5507743414701745529L),
						true);
			}
		}
	}

	private void placeFruit(WorldGenLevel level, RogueCavePlan ruinPlan,
			RuinDecorationPlan.Plan decoration, BoundingBox chunkBox) {
		List<BlockPos> leaves = ruinPlan.leavesWithAirBelow();
		if (leaves.isEmpty()) {
			return;
		}
		List<BlockPos> inChunk = new ArrayList<>();
		for (BlockPos leaf : leaves) {
			// A leaf is kept only when the block below it lies in this chunk, because fruit is
			// placed underneath the leaf.
			if (!chunkBox.m_71051_(leaf.m_7495_())) {
				continue;
			}
			inChunk.add(leaf);
		}
		if (inChunk.isEmpty()) {
			return;
		}
		// Placed with chance 1.0 so the forced leaf always gets fruit; this only runs when some
		// leaf is in the chunk, and the forced leaf also stays in the chance-based pass below.
		decoration.forcedFruitLeaf().ifPresent(forced -> {
			if (!chunkBox.m_71051_(forced.m_7495_())) {
				return;
			}
			RogueCaveFruitPlacer.place(level, List.of(forced), chunkBox, this.pieceSeed, 1.0D);
		});
		RogueCaveFruitPlacer.place(level, inChunk, chunkBox, this.pieceSeed, this.fruitChance);
	}

	public ResourceLocation templateId() {
		return this.templateId;
	}

	public long pieceSeed() {
		return this.pieceSeed;
	}

	public Rotation rotation() {
		return this.rotation;
	}

	public int groundOffset() {
		return this.groundOffset;
	}

	public RuinDecorationPlan.Chances chances() {
		return this.chances;
	}

	public double fruitChance() {
		return this.fruitChance;
	}

	public boolean containerRelocation() {
		return this.containerRelocation;
	}
}
