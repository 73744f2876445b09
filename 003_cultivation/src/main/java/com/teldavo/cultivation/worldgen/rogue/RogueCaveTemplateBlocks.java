/*
 * Turns a loaded template's saved NBT into a list of block entries placed in world space, without
 * touching any level. It serialises the template, decodes one palette of block states, then maps
 * each stored block's local position and state through the placement settings and origin.
 * Malformed entries are skipped rather than raising an error.
 */
package com.teldavo.cultivation.worldgen.rogue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Reads block entries straight out of a loaded {@link StructureTemplate} —
 * positions, states and block-entity data — without placing it, transformed
 * into absolute world coordinates by the given placement settings.
 */
public final class RogueCaveTemplateBlocks {
    /** @param nbt template-authored block-entity data, or null */
    public record Entry(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    private RogueCaveTemplateBlocks() {
    }

    public static List<Entry> worldEntries(StructureTemplate template, StructurePlaceSettings settings, BlockPos origin) {
        // Saving to a fresh tag exposes the raw palette and block list.
        CompoundTag saved = template.m_74618_(new CompoundTag());
        ListTag paletteTag;
        // A single "palette" list is preferred. With the "palettes" form only the first palette is
        // read, and with neither the result is an empty list.
        if (saved.m_128425_("palette", Tag.TAG_LIST)) {
            paletteTag = saved.m_128437_("palette", Tag.TAG_COMPOUND);
        } else if (saved.m_128425_("palettes", Tag.TAG_LIST) && !saved.m_128437_("palettes", Tag.TAG_LIST).isEmpty()) {
            paletteTag = saved.m_128437_("palettes", Tag.TAG_LIST).m_128744_(0);
        } else {
            return List.of();
        }
        HolderGetter<Block> blocks = BuiltInRegistries.f_256975_.m_255303_();
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < paletteTag.size(); i++) {
            // Palette slot i decodes to the state that a block's "state" index i refers to.
            palette[i] = NbtUtils.m_247651_(blocks, paletteTag.m_128728_(i));
        }
        ListTag blockList = saved.m_128437_("blocks", Tag.TAG_COMPOUND);
        List<Entry> out = new ArrayList<>(blockList.size());
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.m_128728_(i);
            // The position is read as a list of ints. Entries that don't have exactly three
            // coordinates are dropped.
            ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
            if (pos.size() == 3) {
                // A missing "state" key reads as 0. Any index outside the palette drops the entry
                // instead of throwing.
                int stateIndex = block.m_128451_("state");
                if (stateIndex < 0 || stateIndex >= palette.length) {
                    continue;
                }
                BlockPos local = new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
                BlockPos world = toWorld(local, settings, origin);
                // The state is transformed with the same two placement values as its position, so
                // directional blocks turn along with the layout.
                BlockState state = palette[stateIndex]
                        .m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
                // Null when the stored block has no compound "nbt" tag.
                CompoundTag nbt = block.m_128425_("nbt", Tag.TAG_COMPOUND) ? block.m_128469_("nbt") : null;
                out.add(new Entry(world, state, nbt));
            }
        }
        return List.copyOf(out);
    }

    /** Template-local -> absolute world position: mirror and rotate about the pivot, then translate. */
    public static BlockPos toWorld(BlockPos local, StructurePlaceSettings settings, BlockPos origin) {
        // The pivot comes from the settings, so callers must pass the same pivot that the
        // placement uses or the positions will not line up with the placed blocks.
        return StructureTemplate
                .m_74593_(local, settings.m_74401_(), settings.m_74404_(), settings.m_74407_())
                .m_121955_(origin);
    }
}
