/*
 * Retrofits existing retreats in place. It checks the marker block under the seat and fills an
 * empty seat with a cushion. It then infers the hall's rotation from the entrance and furnishes
 * it. Roof changes from a bundled NBT file are applied last. false means the surrounding chunks
 * were not resident; every other path returns true or throws.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class MoyuanRetreatUpgrade {
    private MoyuanRetreatUpgrade() {}

    public static boolean apply(ServerLevel level, BlockPos seat) {
        if (!ChunkResidency.isHaloResident(level, seat, 16)) return false;
        // A seat without the Blocks.f_50737_ marker beneath it is treated as nothing to upgrade.
        if (!level.m_8055_(seat.m_7495_()).m_60713_(Blocks.f_50737_)) return true;
        if (level.m_46859_(seat)) level.m_46597_(seat, ModBlocks.CUSHION.get().m_49966_());
        Direction facing = MoyuanRetreatStructure.entranceDirection(level, seat);
        if (facing == null) return true;
        // entranceDirection only returns horizontal directions, so the default branch covers
        // SOUTH.
        Rotation rotation = switch (facing) {
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        MoyuanRetreatLoot.furnishOld(level, seat, rotation);
        // A missing resource fails at requireNonNull; read errors are rethrown unchecked.
        try (InputStream stream = MoyuanRetreatUpgrade.class.getResourceAsStream(
                "/data/teldavo_cultivation/upgrades/moyuan_retreat_282.nbt")) {
            CompoundTag tag = NbtIo.m_128939_(Objects.requireNonNull(stream));
            // Type 10 selects compound entries and type 9 selects list entries. Palette states are
            // rotated so they compare against the rotated hall.
            ListTag paletteTag = tag.m_128437_("palette", 10);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++)
                palette[i] = NbtUtils.m_247651_(level.m_9598_().m_255025_(Registries.f_256747_),
                        paletteTag.m_128728_(i)).m_60717_(rotation);
            for (Tag value : tag.m_128437_("roofs", 9))
                upgradeRoof(level, seat, rotation, palette, (ListTag) value);
            return true;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /**
     * Each change is an int array: a seat-relative offset, then an old and a new palette index.
     * The first pass aborts the whole roof if any position holds neither the old nor the new
     * state, so altered roofs stay as they are. The second pass writes only differing blocks, so a
     * rerun changes nothing.
     */
    private static void upgradeRoof(ServerLevel level, BlockPos seat, Rotation rotation,
                                    BlockState[] palette, ListTag changes) {
        BlockPos[] positions = new BlockPos[changes.size()];
        for (int i = 0; i < positions.length; i++) {
            int[] change = changes.m_128767_(i);
            positions[i] = seat.m_121955_(new BlockPos(change[0], change[1], change[2]).m_7954_(rotation));
            BlockState current = level.m_8055_(positions[i]);
            if (!matches(current, palette[change[3]]) && !matches(current, palette[change[4]])) return;
        }
        for (int i = 0; i < positions.length; i++) {
            BlockState expected = palette[changes.m_128767_(i)[4]];
            if (!matches(level.m_8055_(positions[i]), expected)) level.m_7731_(positions[i], expected, 2);
        }
    }

    private static boolean matches(BlockState current, BlockState expected) {
        // Copies StairBlock.f_56843_ from the expected state so that property is ignored when the
        // block matches. The == comparison works because each distinct block state is one shared
        // instance.
        if (current.m_60713_(expected.m_60734_()) && expected.m_61138_(StairBlock.f_56843_))
            current = current.m_61124_(StairBlock.f_56843_, expected.m_61143_(StairBlock.f_56843_));
        return current == expected || current.m_60795_() && expected.m_60795_();
    }
}
