/*
 * Turns a generated vanilla chest, trapped chest or barrel into its Lootr counterpart so each
 * player gets their own loot, and tests whether a block entity or open menu belongs to Lootr.
 * convert picks the loot table from a profile and switches to the FIXED profile when the box
 * carries authored items, then hands off to the private convertTable. convertTable checks Lootr's
 * config, the world border and active storage formations before it swaps the block. The swap
 * empties the vanilla box, places the replacement, makes sure a Lootr block entity exists and
 * stamps it with the table, seed and marker tags, rolling the block back on failure.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EntityBlock;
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

/**
 * Direct Lootr API usage for the optional Lootr compatibility.
 */
final class LootrIntegration {
    /**
     * Block update flags passed to each placement here; 18 is bits 2 and 16 combined.
     */
    private static final int SET_FLAGS = 18;

    private LootrIntegration() {
    }

    /**
     * True for any block entity implementing Lootr's per-player loot interface; convertTable uses
     * it to treat an already converted box as done.
     */
    static boolean personal(BlockEntity entity) {
        return entity instanceof ILootBlockEntity;
    }

    /**
     * Holds only when the open inventory is a Lootr per-player inventory for this entity's
     * position and resolves back to this very instance in the entity's level; an entity with no
     * level never matches.
     */
    static boolean menuMatches(Container inventory, BlockEntity entity) {
        return entity instanceof ILootBlockEntity
                && inventory instanceof ILootrInventory personal
                && entity.m_58904_() != null && entity.m_58899_().equals(personal.getPos())
                && personal.getBlockEntity(entity.m_58904_()) == entity;
    }

    static boolean convert(
            WorldGenLevel level, RandomizableContainerBlockEntity box,
            LootrCompat.Profile profile, long seed
    ) {
        CompoundTag authored = box.m_187482_();
        ListTag fixed = null;
        // Type ids 9 and 10 are the NBT list and compound tags, so only a non-empty list of item
        // compounds counts as authored contents; the list is copied before filtering so the saved
        // tag is not changed.
        if (authored.m_128425_("Items", 9) && !authored.m_128437_("Items", 10).isEmpty()) {
            fixed = authored.m_128437_("Items", 10).m_6426_();
            // Naturally generated sect and rogue boxes drop the stacks the random pools forbid;
            // other profiles keep every authored stack.
            if (profile == LootrCompat.Profile.SECT
                    || profile == LootrCompat.Profile.ROGUE_CAVE
                    || profile == LootrCompat.Profile.ROGUE_RUIN) {
                fixed.removeIf(tag -> CultivationRandomPools.isForbiddenNaturalLootStack(
                        ItemStack.m_41712_((CompoundTag) tag)));
            }
            // Example: a sect box authoring three stacks, one of them forbidden, keeps two and
            // switches to the FIXED profile's table with those two stored as fixed items; if all
            // three were forbidden, the original profile's table is used with no fixed items.
            if (fixed.isEmpty()) {
                fixed = null;
            } else {
                profile = LootrCompat.Profile.FIXED;
            }
        }
        return convertTable(level, box, profile.table, seed, fixed);
    }

    static boolean convertTable(
            WorldGenLevel level, RandomizableContainerBlockEntity box,
            ResourceLocation table, long seed
    ) {
        return convertTable(level, box, table, seed, null);
    }

    /**
     * Returns true when the box is or becomes a Lootr container and false when it stays vanilla; a
     * failed placement is rolled back, while a placement that yields no Lootr block entity
     * restores the vanilla block and throws.
     */
    private static boolean convertTable(
            WorldGenLevel level, RandomizableContainerBlockEntity box,
            ResourceLocation table, long seed, ListTag fixed
    ) {
        if (personal(box)) {
            return true;
        }
        BlockState state = box.m_58900_();
        // Only the vanilla chest, trapped chest and barrel are converted, matching the three Lootr
        // blocks chosen below.
        if (!state.m_60713_(Blocks.f_50087_) && !state.m_60713_(Blocks.f_50325_) && !state.m_60713_(Blocks.f_50618_)) {
            return false;
        }
        if (ConfigManager.DISABLE.get() || ConfigManager.isDimensionBlocked(
                level.m_6018_().m_46472_()) || ConfigManager.isBlacklisted(table)) {
            return false;
        }
        // Respect Lootr's world-border policy instead of mutating storage outside the border.
        if (ConfigManager.CHECK_WORLD_BORDER.get() && !level.m_6857_().m_61937_(box.m_58899_())) {
            return false;
        }
        // The formation lookup needs a server level, so when the level is not a ServerLevel, as
        // during world generation, this check is skipped.
        if (level instanceof ServerLevel server) {
            for (IQiFieldEffect field : QiFieldRegistry.of(server).activeFieldsAt(box.m_58899_())) {
                // A plate counts only if its chunk is resident and the level still maps its
                // position to this same plate, so a stale or unloaded plate cannot claim the box.
                if (field instanceof FormationCorePlateBlockEntity plate
                        && ChunkResidency.isResident(server, plate.m_58899_())
                        && server.m_7702_(plate.m_58899_()) == plate
                        && plate.containsActiveFormation(FormationType.STORAGE, box.m_58899_())) {
                    // Storage sealed by an active formation is left to the formation.
                    LootrCompat.protect(box);
                    return false;
                }
            }
        }
        Block reference = state.m_60713_(Blocks.f_50618_) ? ModBlocks.BARREL.get()
                : state.m_60713_(Blocks.f_50325_) ? ModBlocks.TRAPPED_CHEST.get() : ModBlocks.CHEST.get();
        BlockState replacement = reference.m_49966_();
        // Copies each property that the Lootr block also declares, so the replacement keeps the
        // vanilla block's state values such as its facing.
        for (Property<?> property : state.m_61147_()) {
            if (replacement.m_61138_(property)) {
                replacement = copyProperty(replacement, state, property);
            }
        }
        if (replacement.m_61138_(ChestBlock.f_51479_)) {
            // The replacement chest always stands alone.
            replacement = replacement.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        }
        BlockPos pos = box.m_58899_();
        // The saved tag is kept for rollback; the copy loses its items and loot table so the
        // shared contents are carried into neither block.
        CompoundTag original = box.m_187482_();
        CompoundTag empty = original.m_6426_();
        empty.m_128473_("Items");
        empty.m_128473_("LootTable");
        empty.m_128473_("LootTableSeed");
        // The loot table is cleared and the empty tag loaded before placement, so the vanilla box
        // holds nothing when it is replaced.
        box.m_59626_(null, 0L);
        box.m_142466_(empty);
        if (!level.m_7731_(pos, replacement, SET_FLAGS)) {
            // The block could not be placed; give the vanilla container its contents back.
            box.m_142466_(original);
            return false;
        }
        // Make sure the position holds a block entity created by the replacement block.
        if (!(level.m_7702_(pos) instanceof ILootBlockEntity)) {
            ChunkAccess chunk = level.m_46865_(pos);
            chunk.m_8114_(pos);
            BlockEntity fresh = ((EntityBlock) reference).m_142194_(pos, replacement);
            if (fresh != null) {
                chunk.m_142169_(fresh);
            }
        }
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity converted
                && converted instanceof ILootBlockEntity) {
            // The empty tag keeps the vanilla box's other saved data, while the loot comes only
            // from the table and seed set below.
            converted.m_142466_(empty);
            if (fixed != null) {
                converted.getPersistentData().m_128365_("teldavo_cultivation.lootr_fixed_items_0266", fixed);
            }
            // Persistent markers record that this container was converted and that its sect loot
            // is already initialized.
            converted.getPersistentData().m_128379_("teldavo_cultivation.lootr_0266", true);
            converted.getPersistentData().m_128379_("teldavo_cultivation.n3_sect_loot_initialized", true);
            converted.m_59626_(table, seed);
            converted.m_6596_();
            return true;
        }
        // Restore the original vanilla container before failing.
        level.m_7731_(pos, state, SET_FLAGS);
        if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity restored) {
            restored.m_142466_(original);
        }
        throw new IllegalStateException("Lootr replacement did not create its container at " + pos);
    }

    /**
     * Generic helper that binds the property's value type, so a value read from one state can be
     * set on another.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(
            BlockState to, BlockState from, Property<T> property) {
        return to.m_61124_(property, from.m_61143_(property));
    }
}
