/*
 * Turns a generated container into a Lootr container at the same position, or leaves it as it is.
 * convert reads the stacks already in the source, drops stacks judged forbidden for the sect and
 * rogue profiles, and switches to the FIXED profile when any stacks remain, before handing off to
 * convertTable. convertTable refuses when the block is the wrong type, when Lootr's config vetoes
 * the change, or when an active storage formation covers the position. Otherwise it swaps the
 * block, carries over matching state properties and the emptied saved data, and writes the marker
 * flags, loot table and seed. A failed placement puts the source's data back and returns false; a
 * replacement that does not yield a Lootr container reverts the block and throws. personal and
 * menuMatches let other code recognise Lootr block entities and tie an open inventory back to its
 * block.
 */
package com.teldavo.cultivation.compat;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.field.IQiFieldEffect;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.CultivationRandomPools;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;
import noobanidus.mods.lootr.api.inventory.ILootrInventory;
import noobanidus.mods.lootr.config.ConfigManager;
import noobanidus.mods.lootr.init.ModBlocks;

final class LootrIntegration {
    /**
     * Shared by the replacement placement and the revert at the end, so both use the same flags.
     */
    private static final int SET_FLAGS = 18;

    private LootrIntegration() {}

    /**
     * True for any block entity that already belongs to Lootr; convertTable treats such a
     * container as already converted.
     */
    static boolean personal(BlockEntity block) {
        return block instanceof ILootBlockEntity;
    }

    /**
     * Matches only when the inventory is a Lootr inventory at the block's position and resolves
     * back to this same block entity instance in the block's level; a block without a level never
     * matches.
     */
    static boolean menuMatches(Container inventory, BlockEntity block) {
        return block instanceof ILootBlockEntity
            && inventory instanceof ILootrInventory lootr
            && block.m_58904_() != null
            && block.m_58899_().equals(lootr.getPos())
            && lootr.getBlockEntity(block.m_58904_()) == block;
    }

    /**
     * Example: a SECT chest holding three stacks, one of them forbidden, keeps two stacks and
     * converts with the FIXED table plus those two stacks; if all three were forbidden, it
     * converts with the SECT table and no fixed items.
     */
    static boolean convert(WorldGenLevel level,
                           RandomizableContainerBlockEntity source,
                           LootrCompat.Profile profile,
                           long seed) {
        CompoundTag before = source.m_187482_();
        ListTag fixedItems = null;
        // 9 = list tag, 10 = compound tag
        if (before.m_128425_("Items", 9)
                && !before.m_128437_("Items", 10).isEmpty()) {
            fixedItems = before.m_128437_("Items", 10).m_6426_();
            // Only these three profiles filter out forbidden stacks; any other profile keeps every
            // existing stack.
            if (profile == LootrCompat.Profile.SECT
                    || profile == LootrCompat.Profile.ROGUE_CAVE
                    || profile == LootrCompat.Profile.ROGUE_RUIN) {
                fixedItems.removeIf(tag -> CultivationRandomPools
                    .isForbiddenNaturalLootStack(ItemStack.m_41712_((CompoundTag) tag)));
            }
            // An emptied list falls back to the profile's own table, while any surviving stack
            // switches the table to FIXED and rides along as fixedItems.
            if (fixedItems.isEmpty()) {
                fixedItems = null;
            } else {
                profile = LootrCompat.Profile.FIXED;
            }
        }
        return convertTable(level, source, profile.table, seed, fixedItems);
    }

    static boolean convertTable(WorldGenLevel level,
                                RandomizableContainerBlockEntity source,
                                ResourceLocation table,
                                long seed) {
        return convertTable(level, source, table, seed, null);
    }

    private static boolean convertTable(WorldGenLevel level,
                                       RandomizableContainerBlockEntity source,
                                       ResourceLocation table,
                                       long seed,
                                       ListTag fixedItems) {
        // An existing Lootr container counts as success and is left unchanged.
        if (personal(source)) return true;
        BlockState oldState = source.m_58900_();
        boolean valid = oldState.m_60713_(Blocks.f_50087_) || oldState.m_60713_(Blocks.f_50325_)
            || oldState.m_60713_(Blocks.f_50618_);
        // Lootr's config can veto the change through its global disable, a blocked dimension, a
        // blacklisted table, or a position outside the world border when the border check is on.
        if (!valid || ((boolean) ConfigManager.DISABLE.get())
                || ConfigManager.isDimensionBlocked(level.m_6018_().m_46472_())
                || ConfigManager.isBlacklisted(table)
                || ((boolean) ConfigManager.CHECK_WORLD_BORDER.get()
                    && !level.m_6857_().m_61937_(source.m_58899_()))) {
            return false;
        }
        // A container inside an active STORAGE formation is handed to LootrCompat.protect and
        // reported as not converted. The formation's core must sit in a resident chunk, still be
        // the block entity at its own position, and cover this position.
        if (level instanceof ServerLevel server) {
            for (IQiFieldEffect effect : QiFieldRegistry.of(server)
                    .activeFieldsAt(source.m_58899_())) {
                if (effect instanceof FormationCorePlateBlockEntity core
                        && ChunkResidency.isResident(server, core.m_58899_())
                        && server.m_7702_(core.m_58899_()) == core
                        && core.containsActiveFormation(FormationType.STORAGE,
                            source.m_58899_())) {
                    LootrCompat.protect(source);
                    return false;
                }
            }
        }

        // f_50618_ maps to Lootr's BARREL, f_50325_ to TRAPPED_CHEST, and the remaining accepted
        // block, f_50087_, to CHEST.
        BaseEntityBlock replacementBlock = oldState.m_60713_(Blocks.f_50618_)
            ? (BaseEntityBlock) ModBlocks.BARREL.get()
            : oldState.m_60713_(Blocks.f_50325_)
                ? (ChestBlock) ModBlocks.TRAPPED_CHEST.get()
                : (ChestBlock) ModBlocks.CHEST.get();
        BlockState replacementState = replacementBlock.m_49966_();
        // Only properties the replacement also has are copied; copyProperty binds each property's
        // value type so the get and set calls line up.
        for (Property<?> property : oldState.m_61147_()) {
            if (replacementState.m_61138_(property)) {
                replacementState = copyProperty(replacementState, oldState, property);
            }
        }
        // Whatever chest type the source had, the replacement is forced to SINGLE.
        if (replacementState.m_61138_(ChestBlock.f_51479_)) {
            replacementState = replacementState.m_61124_(
                ChestBlock.f_51479_, ChestType.SINGLE);
        }

        BlockPos position = source.m_58899_();
        // replacementTag is kept intact for restoring on failure. emptyTag is the same data
        // without items or loot table keys, and it is loaded into the source now and into the
        // replacement later.
        CompoundTag replacementTag = source.m_187482_();
        CompoundTag emptyTag = replacementTag.m_6426_();
        emptyTag.m_128473_("Items");
        emptyTag.m_128473_("LootTable");
        emptyTag.m_128473_("LootTableSeed");
        source.m_59626_(null, 0L);
        source.m_142466_(emptyTag);
        // If placement fails, the source gets its full original tag back and the conversion
        // reports false.
        if (!level.m_7731_(position, replacementState, SET_FLAGS)) {
            source.m_142466_(replacementTag);
            return false;
        }

        // When placement did not leave a Lootr block entity here, the chunk's block entity at the
        // position is removed and a fresh one made by the replacement block is added directly.
        if (!(level.m_7702_(position) instanceof ILootBlockEntity)) {
            ChunkAccess chunk = level.m_46865_(position);
            chunk.m_8114_(position);
            BlockEntity replacement = replacementBlock.m_142194_(position, replacementState);
            if (replacement != null) chunk.m_142169_(replacement);
        }
        if (level.m_7702_(position) instanceof RandomizableContainerBlockEntity replacement
                && replacement instanceof ILootBlockEntity) {
            // Both flags are written on every successful conversion, but FIXED_ITEMS only when
            // stacks survived filtering in convert.
            replacement.m_142466_(emptyTag);
            if (fixedItems != null) {
                replacement.getPersistentData().m_128365_(
                    LootrCompat.FIXED_ITEMS,
                    fixedItems);
            }
            replacement.getPersistentData().m_128379_(
                LootrCompat.CONVERTED, true);
            replacement.getPersistentData().m_128379_(
                "teldavo_cultivation.n3_sect_loot_initialized", true);
            // The table and seed are set after the emptied tag has been loaded.
            replacement.m_59626_(table, seed);
            replacement.m_6596_();
            return true;
        }

        // Reaching this point means no Lootr container appeared, so the old state is placed back,
        // its original tag is restored if a container is there, and the failure is thrown instead
        // of returning false.
        level.m_7731_(position, oldState, SET_FLAGS);
        if (level.m_7702_(position) instanceof RandomizableContainerBlockEntity restored) {
            restored.m_142466_(replacementTag);
        }
        throw new IllegalStateException(
            "Lootr replacement did not create its container at " + position);
    }


    private static <T extends Comparable<T>> BlockState copyProperty(
            BlockState target, BlockState source, Property<T> property) {
        return target.m_61124_(property, source.m_61143_(property));
    }
}
