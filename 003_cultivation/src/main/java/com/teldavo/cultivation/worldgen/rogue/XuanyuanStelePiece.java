package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.ModStructurePieces;
import com.teldavo.cultivation.worldgen.RogueCaveDome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A small stele with a sign and a token barrel, standing on the live surface above the plate
 * column. Every write is clipped to the chunk currently being decorated.
 */
public class XuanyuanStelePiece extends StructurePiece {
    private static final String TAG_PLATE = "Plate";
    /** Lang key prefix of the sign lines; the line number 1 to 4 is appended. */
    public static final String SIGN_KEY_PREFIX = "sign.teldavo_cultivation.rogue_cave.stele.line";
    /** The barrel slot that receives the sect token. */
    private static final int TOKEN_SLOT = 13;

    /** The stele's column; its surface height is read again during {@code postProcess}. */
    private final BlockPos platePos;

    /**
     * @param platePos the stele's column
     * @param minY     lower bound of the piece's bounding box
     * @param maxY     upper bound of the piece's bounding box
     */
    public XuanyuanStelePiece(final BlockPos platePos, final int minY, final int maxY) {
        // The box is the 3 by 3 columns around the plate, e.g. a plate at x=10, z=20 covers x 9 to
        // 11 and z 19 to 21, spanning minY to maxY.
        super(ModStructurePieces.XUANYUAN_STELE_PIECE.get(), 0, new BoundingBox(
                platePos.m_123341_() - 1, minY, platePos.m_123343_() - 1,
                platePos.m_123341_() + 1, maxY, platePos.m_123343_() + 1));
        this.platePos = platePos.m_7949_();
        this.m_73519_(null); // no orientation: coordinates are used as given
    }

    public XuanyuanStelePiece(final CompoundTag tag) {
        super(ModStructurePieces.XUANYUAN_STELE_PIECE.get(), tag);
        // Reads the key written by the save method below; both must use TAG_PLATE.
        this.platePos = NbtUtils.m_129239_(tag.m_128469_(TAG_PLATE));
    }

    @Override
    protected void m_183620_(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.m_128365_(TAG_PLATE, NbtUtils.m_129224_(this.platePos));
    }

    public BlockPos platePos() { return this.platePos; }

    @Override
    public void m_213694_(final WorldGenLevel level, final StructureManager structureManager,
                          final ChunkGenerator chunkGenerator, final RandomSource random,
                          final BoundingBox chunkBox, final ChunkPos chunkPos, final BlockPos pivot) {
        final int plateX = this.platePos.m_123341_();
        final int plateZ = this.platePos.m_123343_();
        // Each chunk the piece touches reads this column again, so its parts line up only if every
        // chunk sees the same surface height.
        final int surface = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, plateX, plateZ);
        // The stele reaches up to surface + 4 and down to surface - 1; these margins keep all of
        // it inside the build height.
        if (surface <= level.m_141937_() + 4 || surface >= level.m_151558_() - 6) {
            return; // too close to the bottom or top of the world
        }
        final BlockPos foundation = new BlockPos(plateX, surface - 1, plateZ);
        // No stele over liquid; every chunk the piece touches runs the check, so all of them agree.
        if (!level.m_6425_(foundation).m_76178_()) {
            return;
        }
        // Lays a 3 by 3 base at surface - 1 and clears five blocks above each base cell, surface
        // to surface + 4.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                place(level, chunkBox, new BlockPos(plateX + dx, surface - 1, plateZ + dz),
                        Blocks.f_50222_.m_49966_());
                for (int gap = 0; gap <= 4; gap++) {
                    final BlockPos air = new BlockPos(plateX + dx, surface + gap, plateZ + dz);
                    if (chunkBox.m_71051_(air) && !level.m_8055_(air).m_60795_()) {
                        level.m_7731_(air, Blocks.f_50016_.m_49966_(), 2); // clear the space above the plate
                    }
                }
            }
        }
        // A three-block column from surface to surface + 2, capped at surface + 3.
        for (int height = 0; height <= 2; height++) {
            place(level, chunkBox, new BlockPos(plateX, surface + height, plateZ), Blocks.f_50225_.m_49966_());
        }
        place(level, chunkBox, new BlockPos(plateX, surface + 3, plateZ), Blocks.f_50411_.m_49966_());

        // The sign hangs on the column's +z side at surface + 1 and faces south, away from the
        // column.
        final BlockPos sign = new BlockPos(plateX, surface + 1, plateZ + 1);
        final boolean signPlaced = place(level, chunkBox, sign,
                Blocks.f_50158_.m_49966_().m_61124_(WallSignBlock.f_58064_, Direction.SOUTH));
        // The block entity exists only if this chunk placed the sign, so the text is written once,
        // by that chunk.
        if (signPlaced) {
            writeSign(level, sign);
        }

        // The barrel sits beside the column at plate level, opening upward.
        final BlockPos barrel = new BlockPos(plateX + 1, surface, plateZ);
        final boolean barrelPlaced = place(level, chunkBox, barrel,
                Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP));
        if (barrelPlaced) {
            this.writeToken(level, barrel);
        }
    }

    /**
     * Returns whether the block was written, so callers fill only block entities placed in this
     * chunk.
     */
    private static boolean place(final WorldGenLevel level, final BoundingBox chunkBox,
                                 final BlockPos pos, final BlockState state) {
        if (!chunkBox.m_71051_(pos)) return false;
        level.m_7731_(pos, state, 2);
        return true;
    }

    /** Lines are translatable keys, so they resolve per locale at runtime. */
    private static void writeSign(final WorldGenLevel level, final BlockPos pos) {
        // Without a sign block entity at the position, nothing is written.
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return;
        final ListTag lines = new ListTag();
        // One translatable line per key, from SIGN_KEY_PREFIX + 1 to SIGN_KEY_PREFIX + 4.
        for (int index = 1; index <= 4; index++) {
            lines.add(StringTag.m_129297_(
                    Component.Serializer.m_130703_(
                            Component.m_237115_(SIGN_KEY_PREFIX + index))));
        }
        final CompoundTag frontText = new CompoundTag();
        frontText.m_128365_("messages", lines);
        frontText.m_128359_("color", "black");
        frontText.m_128379_("has_glowing_text", false);
        final CompoundTag signTag = new CompoundTag();
        signTag.m_128365_("front_text", frontText);
        signTag.m_128379_("is_waxed", true); // waxed, so players cannot edit the text
        sign.m_142466_(signTag);
    }

    private void writeToken(final WorldGenLevel level, final BlockPos pos) {
        if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity barrel)) return;
        final ItemStack token = new ItemStack(ModItems.SECT_TOKEN.get());
        final CompoundTag tag = token.m_41784_();
        // The plate position is stored as one packed long.
        tag.m_128356_("linkedCorePos", this.platePos.m_121878_());
        tag.m_128359_("linkedCoreDim", level.m_6018_().m_46472_().m_135782_().toString());
        tag.m_128359_("linkedCoreName", RogueCaveDome.nameToken("xuanyuan"));
        tag.m_128359_("ownerName", ""); // no owner
        tag.m_128379_("temporarySectToken", false);
        barrel.m_6836_(TOKEN_SLOT, token);
    }
}
