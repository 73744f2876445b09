/*
 * Places one Qingqiu building from a structure template, rotated around a pivot, and saves its
 * rotation, pivot and a settlement tag so it can be reloaded. Each clipped placement runs in a
 * fixed order. First it clears a fixed set of blocks above the template's base level and extends
 * support columns down to solid ground. Then it places the template, fixes entrance stairs and
 * floors, fills containers with loot and, for the shrine, adds one extra block. Helper methods map
 * template-local positions to world positions with the same rotation and pivot given to the place
 * settings.
 */
package com.teldavo.cultivation.worldgen.qingqiu;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.QingqiuContainerLoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class QingqiuBuildingPiece extends TemplateStructurePiece {
    /**
     * Rotation and pivot are kept beside the place settings so worldPosition can repeat the
     * template transform and the save method can write them.
     */
    private final Rotation rotation;
    private final BlockPos pivot;
    /**
     * Empty until setSettlement runs; saved and reloaded with the piece.
     */
    private CompoundTag settlement = new CompoundTag();

    /**
     * Writes into the existing tag, so a second call overwrites the same five keys; the site is
     * stored as a packed long.
     */
    public void setSettlement(BlockPos site, long region, int clan, boolean ancestral) {
        settlement.m_128405_("Version", 1);
        settlement.m_128356_("Site", site.m_121878_());
        settlement.m_128356_("Region", region);
        settlement.m_128405_("Clan", clan);
        settlement.m_128379_("Ancestral", ancestral);
    }

    /**
     * Returns a copy, so callers cannot change the piece's own tag.
     */
    public CompoundTag settlement() { return settlement.m_6426_(); }

    public String buildingName() {
        // Keeps the text after the last slash of the template id, e.g. ns:qingqiu/shrine gives
        // shrine; an id without a slash comes back whole, namespace included.
        return this.f_163658_.substring(this.f_163658_.lastIndexOf('/') + 1);
    }

    public BlockPos worldPosition(BlockPos local) {
        // Rotates the local position about the pivot with no mirror, then offsets it by the
        // template origin.
        return StructureTemplate.m_74593_(local, Mirror.NONE, rotation, pivot).m_121955_(f_73658_);
    }

    public BoundingBox authoredBounds() {
        Vec3i size = f_73656_.m_163801_();
        // Transforms two opposite corners and takes the per-axis min and max, because rotation can
        // make the far corner the smaller one; e.g. a 180-degree turn about pivot (0,0,0) maps
        // (9,4,7) to (-9,4,-7). Unlike the piece's box, this one is not inflated.
        BlockPos a = worldPosition(BlockPos.f_121853_);
        BlockPos b = worldPosition(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1,
                size.m_123343_() - 1));
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    public List<BlockPos> blocks(Block block) {
        // Works on a copy of the place settings with a null box, leaving the stored settings
        // unchanged; callers that need chunk bounds test them afterwards, as the loot loop does.
        return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null), block).stream()
                .map(info -> info.f_74675_().m_7949_()).toList();
    }

    /** Template state of the trading stall at the given world position, rotated with the building. */
    public BlockState stateAt(BlockPos world) {
        // Scans the trading-stall entries for an exact position match, so any position that is not
        // a stall reads as the default air state.
        return f_73656_.m_74603_(f_73658_, f_73657_.m_74374_().m_74381_(null),
                        ModBlocks.TRADING_STALL.get()).stream()
                .filter(info -> info.f_74675_().equals(world))
                .map(info -> info.f_74676_())
                .findFirst().orElse(Blocks.f_50016_.m_49966_());
    }

    public QingqiuBuildingPiece(StructureTemplateManager manager, ResourceLocation id,
                                BlockPos origin, Rotation rotation, BlockPos pivot) {
        // Generation depth is 0, and the template name is the full id string, which buildingName
        // later trims.
        super(ModStructurePieces.QINGQIU_BUILDING.get(), 0, manager, id, id.toString(),
                settings(rotation, pivot), origin);
        this.rotation = rotation;
        this.pivot = pivot;
        // Grows the box by 6 on every side; the clearing pass in the placement method sweeps this
        // wider area.
        this.f_73383_ = this.f_73383_.m_191961_(6);
    }

    public QingqiuBuildingPiece(StructureTemplateManager manager, CompoundTag tag) {
        // Rebuilds the place settings from the Rot and Pivot entries the save method writes; a
        // missing Rot reads as an empty string, which Rotation.valueOf rejects.
        super(ModStructurePieces.QINGQIU_BUILDING.get(), tag, manager,
                id -> settings(Rotation.valueOf(tag.m_128461_("Rot")),
                        NbtUtils.m_129239_(tag.m_128469_("Pivot"))));
        this.rotation = Rotation.valueOf(tag.m_128461_("Rot"));
        this.pivot = NbtUtils.m_129239_(tag.m_128469_("Pivot"));
        // A missing settlement entry reads as an empty tag.
        this.settlement = tag.m_128469_("QingqiuSettlement").m_6426_();
        this.f_73383_ = this.f_73383_.m_191961_(6);
    }

    private static StructurePlaceSettings settings(Rotation rotation, BlockPos pivot) {
        return new StructurePlaceSettings().m_74379_(rotation)
                .m_74385_(pivot).m_74392_(true).m_74402_(true);
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        super.m_183620_(context, tag);
        // Rotation is stored by enum name and the pivot as a block-position tag, under the keys
        // the loading constructor reads back.
        tag.m_128359_("Rot", rotation.name());
        tag.m_128365_("Pivot", NbtUtils.m_129224_(pivot));
        tag.m_128365_("QingqiuSettlement", settlement.m_6426_());
    }

    /**
     * Template data markers get no handling.
     */
    @Override
    protected void m_213704_(String marker, BlockPos pos, ServerLevelAccessor level,
                             RandomSource random, BoundingBox box) {
    }

    /**
     * Synchronized on the piece, so placements of the same building in different chunks run one at
     * a time, including the temporary change to the bounding box.
     */
    @Override
    public synchronized void m_213694_(WorldGenLevel level, StructureManager structures,
                                       ChunkGenerator generator, RandomSource random,
                                       BoundingBox clip, ChunkPos chunk, BlockPos anchor) {
        // First pass: for each column in both the clip and the inflated box, scans from one above
        // the template base up to five above the box top, capped below the build limit, and clears
        // the listed blocks and the tagged ones.
        for (int x = Math.max(clip.m_162395_(), f_73383_.m_162395_());
                x <= Math.min(clip.m_162399_(), f_73383_.m_162399_()); x++) {
            for (int z = Math.max(clip.m_162398_(), f_73383_.m_162398_());
                    z <= Math.min(clip.m_162401_(), f_73383_.m_162401_()); z++) {
                for (int y = f_73658_.m_123342_() + 1;
                        y <= Math.min(level.m_151558_() - 1, f_73383_.m_162400_() + 5); y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(at);
                    if (state.m_60713_(Blocks.f_271115_) || state.m_60713_(Blocks.f_271170_)
                            || state.m_60713_(Blocks.f_271348_) || state.m_60713_(Blocks.f_50717_)
                            || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                            || state.m_204336_(BlockTags.f_13041_)) {
                        // Any block entity at the position is removed from the chunk before the
                        // block becomes air.
                        if (state.m_155947_()) {
                            level.m_46865_(at).m_8114_(at);
                        }
                        // Flag 2 sends the change to clients without neighbour updates.
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        // Second pass: under each bottom-layer block of these six types, except in the bridge,
        // fills downward with the first listed block until m_60804_ holds, for at most 32 blocks;
        // e.g. a base at y 64 over such a block at 60 fills 63, 62 and 61.
        for (Block supportBlock : List.of(Blocks.f_50222_, Blocks.f_50387_, Blocks.f_50714_,
                Blocks.f_50283_, Blocks.f_50470_, Blocks.f_50609_)) {
            for (StructureTemplate.StructureBlockInfo info : f_73656_.m_74603_(
                    f_73658_, f_73657_.m_74374_().m_74381_(clip), supportBlock)) {
                BlockPos base = info.f_74675_();
                if (base.m_123342_() == f_73658_.m_123342_() && clip.m_71051_(base)
                        && !buildingName().equals("bridge")) {
                    for (int y = base.m_123342_() - 1;
                            y >= Math.max(level.m_141937_(), base.m_123342_() - 32); y--) {
                        BlockPos below = new BlockPos(base.m_123341_(), y, base.m_123343_());
                        BlockState state = level.m_8055_(below);
                        if (state.m_60804_(level, below)) break;
                        level.m_7731_(below, Blocks.f_50222_.m_49966_(), 2);
                    }
                }
            }
        }
        BoundingBox reserved = f_73383_;
        try {
            // Entrance floor blocks present before placement.
            List<BlockPos> levelEntrance = levelEntranceFloor(level, clip);
            super.m_213694_(level, structures, generator, random, clip, chunk, anchor);
            // Flip the entrance rail stairs to their upper half.
            invertEntranceRails(level, clip);
            // Restore entrance floor blocks that the template replaced.
            for (BlockPos floor : levelEntrance) {
                // A captured floor that the template turned into f_50641_ gets back the block it
                // held; floors that did not hold f_50387_ were never captured and keep what the
                // template placed.
                if (level.m_8055_(floor).m_60713_(Blocks.f_50641_)) {
                    level.m_7731_(floor, Blocks.f_50387_.m_49966_(), 2);
                }
            }
            // Container loot is seeded by the level seed XOR the packed position, and the boolean
            // flag is set only for the warehouse_house building.
            for (Block block : List.of(Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_)) {
                for (BlockPos pos : blocks(block)) {
                    // The clip test keeps each container to the chunk being placed, and the
                    // instanceof check skips positions whose block entity is missing or of another
                    // kind.
                    if (clip.m_71051_(pos) && level.m_7702_(pos)
                            instanceof RandomizableContainerBlockEntity container) {
                        QingqiuContainerLoot.fillGenerated(level, container,
                                level.m_7328_() ^ pos.m_121878_(),
                                buildingName().equals("warehouse_house"));
                    }
                }
            }
            if (buildingName().equals("shrine")) {
                // Runs once, for y 15: a core goes at local (15,15,18) only when that spot is air,
                // inside the clip, and directly above an existing core.
                for (int y : new int[]{15}) {
                    BlockPos extra = worldPosition(new BlockPos(15, y, 18));
                    if (clip.m_71051_(extra) && level.m_8055_(extra).m_60795_()
                            && level.m_8055_(extra.m_7495_()).m_60713_(ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get())) {
                        level.m_7731_(extra, ModBlocks.IMMORTAL_SPIRIT_VEIN_CORE.get().m_49966_(), 2);
                    }
                }
            }
        } finally {
            // Restore the bounding box in case placement changed it.
            f_73383_ = reserved;
        }
    }

    private void invertEntranceRails(WorldGenLevel level, BoundingBox clip) {
        int entranceMiddle = entranceMiddle();
        if (entranceMiddle < 0) return;
        for (int side : new int[]{-2, 2}) {
            // Rails sit two blocks either side of the entrance middle, one block up on the front
            // row; e.g. the pavilion's middle 6 gives local x 4 and 8.
            BlockPos rail = worldPosition(new BlockPos(entranceMiddle + side, 1, 0));
            if (!clip.m_71051_(rail)) continue;
            BlockState state = level.m_8055_(rail);
            if (state.m_60713_(Blocks.f_50637_)) {
                // Only f_50637_ stairs change; they keep their other properties, and their half is
                // set to the top.
                level.m_7731_(rail, state.m_61124_(StairBlock.f_56842_, Half.TOP), 2);
            }
        }
    }

    private List<BlockPos> levelEntranceFloor(WorldGenLevel level, BoundingBox clip) {
        // Collects the middle floor position and one either side at local y 0, z 0 that lie in the
        // clip and hold f_50387_; e.g. small_house checks local x 4, 5 and 6.
        ArrayList<BlockPos> result = new ArrayList<>(3);
        int middle = entranceMiddle();
        if (middle < 0) return result;
        for (int side = -1; side <= 1; side++) {
            BlockPos floor = worldPosition(new BlockPos(middle + side, 0, 0));
            if (clip.m_71051_(floor) && level.m_8055_(floor).m_60713_(Blocks.f_50387_)) {
                result.add(floor);
            }
        }
        return result;
    }

    private int entranceMiddle() {
        // Local x of the entrance middle on the front row; -1 turns off both entrance fixes.
        return switch (buildingName()) {
            case "pavilion" -> 6;
            case "small_house" -> 5;
            case "medium_house", "warehouse_house" -> 8;
            default -> -1;
        };
    }
}
