/*
 * Builds a small surface marker above a given plate position during world generation. The marker
 * is a stone floor, a column with a cap, a waxed sign with four translatable lines, and a barrel
 * holding a sect token that records the plate position and dimension. Only the plate position is
 * saved to NBT; the surface height is read again from the heightmap each time generation runs for
 * a chunk. Every block write goes through place, which skips positions outside the current chunk's
 * bounds, and the sign text and token are set up only when their block was placed in that call.
 */
package com.teldavo.cultivation.worldgen.rogue;

import com.teldavo.cultivation.compat.LootrCompat;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The Xuanyuan stele: a small stone platform on the surface above the plate position, with a
 * stele, a waxed wall sign and a barrel holding a sect token linked to that position.
 */
public class XuanyuanStelePiece extends StructurePiece {
    private static final String TAG_PLATE = "Plate";
    /** Prefix of the lang keys for the four stele sign lines. */
    public static final String SIGN_KEY_PREFIX = "sign.teldavo_cultivation.rogue_cave.stele.line";
    /**
     * Index 13 is the middle slot of a 27-slot barrel inventory.
     */
    private static final int TOKEN_SLOT = 13;

    private final BlockPos platePos;

    /**
     * The box spans one block on each side of the plate: a plate at x 10, z 20 gives x 9..11 and z
     * 19..21, with y from floorY to topY.
     */
    public XuanyuanStelePiece(BlockPos plateWorldPos, int floorY, int topY) {
        super(ModStructurePieces.XUANYUAN_STELE_PIECE.get(), 0,
                new BoundingBox(
                        plateWorldPos.m_123341_() - 1, floorY, plateWorldPos.m_123343_() - 1,
                        plateWorldPos.m_123341_() + 1, topY, plateWorldPos.m_123343_() + 1));
        this.platePos = plateWorldPos.m_7949_();
        // No orientation is set; generation below uses absolute world coordinates rather than the
        // piece's local ones.
        m_73519_(null);
    }

    public XuanyuanStelePiece(CompoundTag tag) {
        super(ModStructurePieces.XUANYUAN_STELE_PIECE.get(), tag);
        // Reads back the position written by the save method; the superclass constructor restores
        // the bounding box from the same tag.
        this.platePos = NbtUtils.m_129239_(tag.m_128469_(TAG_PLATE));
    }

    @Override
    protected void m_183620_(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only the plate is stored, since the surface height is recomputed during generation.
        tag.m_128365_(TAG_PLATE, NbtUtils.m_129224_(platePos));
    }

    public BlockPos platePos() {
        return platePos;
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                          RandomSource random, BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos reference) {
        int baseX = platePos.m_123341_();
        int baseZ = platePos.m_123343_();
        // topY is the first block above the generated surface, so the floor goes at topY - 1 and
        // the build starts at topY.
        int topY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, baseX, baseZ);
        // The build reaches topY + 4, so the range check leaves room below the top limit; with a
        // minimum height of -64, topY must exceed -60.
        if (topY <= level.m_141937_() + 4 || topY >= level.m_151558_() - 6) return;

        // Don't build on top of liquid.
        BlockPos plate = new BlockPos(baseX, topY - 1, baseZ);
        // The fluid check runs in every chunk the piece touches, so all of them agree.
        if (!level.m_6425_(plate).m_76178_()) return;

        // 3x3 floor with the space above it cleared.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The floor replaces the surface block itself, one layer below topY.
                place(level, chunkBounds, new BlockPos(baseX + x, topY - 1, baseZ + z),
                        Blocks.f_50222_.m_49966_());
                for (int h = 0; h <= 4; h++) {
                    BlockPos airPos = new BlockPos(baseX + x, topY + h, baseZ + z);
                    // Clears layers topY to topY + 4 above each floor cell, but only inside this
                    // chunk and only where the block is not already air. Flag 2 sends the change
                    // to clients without neighbour updates.
                    if (chunkBounds.m_71051_(airPos) && !level.m_8055_(airPos).m_60795_()) {
                        level.m_7731_(airPos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }

        // The stele column and its cap.
        for (int h = 0; h <= 2; h++) {
            place(level, chunkBounds, new BlockPos(baseX, topY + h, baseZ), Blocks.f_50225_.m_49966_());
        }
        // The cap sits at topY + 3, inside the cleared space above the three-high column.
        place(level, chunkBounds, new BlockPos(baseX, topY + 3, baseZ), Blocks.f_50411_.m_49966_());

        // The sign hangs on the south face of the column, one block above the floor, facing south.
        BlockPos sign = new BlockPos(baseX, topY + 1, baseZ + 1);
        if (place(level, chunkBounds, sign,
                Blocks.f_50158_.m_49966_().m_61124_(WallSignBlock.f_58064_, Direction.SOUTH))) {
            writeSign(level, sign);
        }

        // The barrel with the token.
        BlockPos chest = new BlockPos(baseX + 1, topY, baseZ);
        // The barrel stands on the floor east of the column with its opening facing up.
        if (place(level, chunkBounds, chest, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP))) {
            writeToken(level, chest);
        }
    }

    /**
     * Returns false when the position lies outside the chunk bounds, so callers skip block-entity
     * setup there.
     */
    private static boolean place(WorldGenLevel level, BoundingBox bounds, BlockPos pos, BlockState state) {
        if (!bounds.m_71051_(pos)) return false;
        level.m_7731_(pos, state, 2);
        return true;
    }

    private static void writeSign(WorldGenLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        // If no sign block entity exists at the position, the text is silently skipped.
        if (!(be instanceof SignBlockEntity sign)) return;
        ListTag messages = new ListTag();
        for (int line = 1; line <= 4; line++) {
            // Each line is a translatable component serialized to JSON, with keys ending in 1 to
            // 4.
            messages.add(StringTag.m_129297_(Component.Serializer.m_130703_(
                    Component.m_237115_(SIGN_KEY_PREFIX + line))));
        }
        CompoundTag frontText = new CompoundTag();
        frontText.m_128365_("messages", messages);
        frontText.m_128359_("color", "black");
        frontText.m_128379_("has_glowing_text", false);
        CompoundTag signTag = new CompoundTag();
        signTag.m_128365_("front_text", frontText);
        // Waxed signs cannot be edited by players.
        signTag.m_128379_("is_waxed", true);
        sign.m_142466_(signTag);
    }

    private void writeToken(WorldGenLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof RandomizableContainerBlockEntity barrel)) return;
        ItemStack token = new ItemStack(ModItems.SECT_TOKEN.get());
        CompoundTag nbt = token.m_41784_();
        // The packed plate position and the dimension id tie the token to this stele.
        nbt.m_128356_("linkedCorePos", platePos.m_121878_());
        nbt.m_128359_("linkedCoreDim", level.m_6018_().m_46472_().m_135782_().toString());
        nbt.m_128359_("linkedCoreName", RogueCaveDome.nameToken("xuanyuan"));
        nbt.m_128359_("ownerName", "");
        nbt.m_128379_("temporarySectToken", false);
        barrel.m_6836_(TOKEN_SLOT, token);
        // The barrel is handed to the loot compatibility layer with the fixed profile, using its
        // packed position as the key, after the token is placed.
        LootrCompat.prepare(level, barrel, LootrCompat.Profile.FIXED, pos.m_121878_(), false);
    }
}
