/*
 * Decides whether a natural spawn of the Xuanyuan Longgui entity may happen at a position. check
 * first runs a one-in-five random gate, then requires the position's chunk to be resident, and
 * finally accepts either a two-block water column inside the water band or a lit, open shore cell
 * near water. The band bounds and the final shore decision come from LongguiAquaticRules, and the
 * nearby-water search comes from XuanGuiSpawnRules.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class XuanyuanLongguiSpawnRules {
    /** Natural spawn chance: one in this many. */
    public static final int SPAWN_CHANCE_DENOMINATOR = 5;

    private XuanyuanLongguiSpawnRules() {}

    public static boolean passesChanceGate(RandomSource random) {
        // A null random fails the gate; otherwise only one of the five values from nextInt(5)
        // passes, giving a 20% chance.
        return random != null && random.nextInt(SPAWN_CHANCE_DENOMINATOR) == 0;
    }

    /** A 2-tall water column inside the water spawn depth band. */
    public static boolean isWaterSpawn(LevelAccessor level, BlockPos pos) {
        if (!LongguiAquaticRules.isInWaterSpawnBand(pos.getY(), level.getSeaLevel())) {
            return false;
        }
        return level.getFluidState(pos).is(FluidTags.WATER)
                && level.getFluidState(pos.above()).is(FluidTags.WATER);
    }

    /** A bright shore cell in the shore band, on sturdy ground with 2 free blocks, near water. */
    public static boolean isShoreSpawn(LevelAccessor level, BlockPos pos) {
        int sea = level.getSeaLevel();
        if (!LongguiAquaticRules.isInShoreSpawnBand(pos.getY(), sea)) {
            return false;
        }
        // Brightness of 8 or lower rejects the cell early; the same brightness value is passed
        // again to shoreSpawnAllowed.
        if (level.getRawBrightness(pos, 0) <= 8) {
            return false;
        }
        BlockPos ground = pos.below();
        BlockState groundState = level.getBlockState(ground);
        if (!groundState.isFaceSturdy(level, ground, Direction.UP)) {
            return false;
        }
        // Both the feet cell and the head cell need empty collision shapes, so a two-block-tall
        // body fits.
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) {
            return false;
        }
        // The final decision is delegated, with a search for water within 6 blocks of the
        // position.
        return LongguiAquaticRules.shoreSpawnAllowed(
                pos.getY(),
                sea,
                level.getRawBrightness(pos, 0),
                XuanGuiSpawnRules.hasWaterWithin(level, pos, 6));
    }

    public static boolean check(
            EntityType<XuanyuanLongguiEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // The cheap random roll runs first, so four of five attempts are rejected before any chunk
        // or block lookup.
        if (!passesChanceGate(random)) {
            return false;
        }
        if (!resident(level, pos)) {
            return false;
        }
        // The shore test is only evaluated when the water column test fails.
        return isWaterSpawn(level, pos) || isShoreSpawn(level, pos);
    }

    public static boolean resident(LevelAccessor level, BlockPos pos) {
        // On a server level, residency is decided by ChunkResidency; on any other level, a loaded
        // chunk is enough.
        return level instanceof ServerLevel server
                ? ChunkResidency.isResident(server, pos)
                : level.hasChunkAt(pos);
    }
}
