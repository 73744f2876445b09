/*
 * Ties three retreat containers, two barrels and a chest at fixed offsets from a retreat's home
 * position, to loot tables and to tags naming that home. attach serves generation and binds only
 * positions inside the given box, while furnishOld first places containers into empty spots of an
 * existing retreat. bind gives each container a loot seed from the world seed and its position,
 * lets the Lootr compatibility layer convert it, then tags whichever block entity is there.
 * ownerBlock reads those tags back and accepts a container only when its stored position matches
 * and the encounter data owns the home.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanEncounters;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Binds loot tables and owner tags to the containers of a Moyuan retreat. */
public final class MoyuanRetreatLoot {
    /**
     * Persistent-data key holding the home position as a packed long.
     */
    public static final String OWNER = "MoyuanRetreatOwner283";
    /**
     * Key holding the container's own packed position; owned compares it with where the block
     * entity actually is.
     */
    private static final String ORIGIN = "MoyuanRetreatContainer283";

    /**
     * Offset from home before rotation, the state to place, and the loot table to bind.
     */
    private record Store(BlockPos offset, BlockState state, ResourceLocation table) {}
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "chests/moyuan_retreat_" + path);
    }
    private static final ResourceLocation STORES = id("stores");
    private static final ResourceLocation SWORD_CHEST = id("sword_chest");
    /**
     * Offsets are unrotated; both attach and furnishOld rotate them by the retreat's rotation
     * around home.
     */
    private static final List<Store> LAYOUT = List.of(
        new Store(new BlockPos(-7, 0, -8), Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP), STORES),
        new Store(new BlockPos(7, 0, -8), Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP), STORES),
        new Store(new BlockPos(5, 0, -6), Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.SOUTH), SWORD_CHEST)
    );

    /** Binds the retreat containers that lie inside the clip box. */
    public static void attach(WorldGenLevel level, BlockPos home, Rotation rotation, BoundingBox clip) {
        for (Store store : LAYOUT) {
            BlockPos pos = home.offset(store.offset.rotate(rotation));
            // Positions outside clip are skipped, so each call touches only the containers inside
            // its own box.
            if (clip.isInside(pos)) bind(level, home, pos, store);
        }
    }

    /** Places and binds containers only where the position is still empty. */
    static void furnishOld(ServerLevel level, BlockPos home, Rotation rotation) {
        for (Store store : LAYOUT) {
            BlockPos pos = home.offset(store.offset.rotate(rotation));
            // Occupied positions are left alone, so this never overwrites an existing block or
            // container.
            if (!level.isEmptyBlock(pos)) continue;
            // The stored state is rotated to match the layout, and binding runs only if the block
            // was actually set.
            if (level.setBlockAndUpdate(pos, store.state.rotate(rotation))) bind(level, home, pos, store);
        }
    }

    /** Assigns the loot table and owner tags unless the container is already bound. */
    private static void bind(WorldGenLevel level, BlockPos home, BlockPos pos, Store store) {
        // Binding needs the expected block and a randomizable container entity; anything else at
        // the position is ignored.
        if (level.getBlockState(pos).is(store.state.getBlock()) && level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity box) {
            // An existing owner tag means the container was bound before, so its loot is not
            // reassigned.
            if (box.getPersistentData().contains(OWNER)) return;
            // The seed depends only on the world seed and the position, so binding the same spot
            // again gives the same loot roll.
            long seed = RogueCaveKeys.derive(level.getSeed() ^ pos.asLong(), 5507743414701745529L);
            box.setLootTable(store.table, seed);
            // Lootr may replace the block entity, so the tags go on whichever one is there afterwards.
            LootrCompat.convertTable(level, pos, store.table, seed);
            BlockEntity result = level.getBlockEntity(pos);
            if (result != null) {
                // Storing both home and origin lets owned reject tags found on a block entity that
                // is not at its recorded position.
                result.getPersistentData().putLong(OWNER, home.asLong());
                result.getPersistentData().putLong(ORIGIN, pos.asLong());
                result.setChanged();
            }
        }
    }

    /** Returns the owned retreat container at pos, or its double-chest partner; null if neither is owned. */
    public static BlockEntity ownerBlock(ServerLevel level, BlockPos pos) {
        // Outside the Lingjie dimension or in an unloaded chunk nothing counts as owned, and the
        // lookup never reaches unloaded chunks.
        if (level.dimension() != ModDimensions.LINGJIE || !level.isLoaded(pos)) return null;
        BlockEntity direct = level.getBlockEntity(pos);
        if (owned(level, direct)) return direct;
        BlockState state = level.getBlockState(pos);
        // The tags sit on one block entity, so for a double chest the connected half is checked as
        // well.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
            if (level.isLoaded(partner)) {
                BlockEntity other = level.getBlockEntity(partner);
                if (owned(level, other)) return other;
            }
        }
        return null;
    }

    private static boolean owned(ServerLevel level, BlockEntity box) {
        if (box == null) return false;
        CompoundTag tag = box.getPersistentData();
        // All four checks must pass: both tags are longs, the origin equals the current position,
        // and ownsHome accepts the home.
        return tag.contains(OWNER, Tag.TAG_LONG) && tag.contains(ORIGIN, Tag.TAG_LONG)
            && tag.getLong(ORIGIN) == box.getBlockPos().asLong()
            && MoyuanEncounters.get(level).ownsHome(tag.getLong(OWNER));
    }
}
