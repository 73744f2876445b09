/*
 * Decides whether a position counts as a spawn spot, either inside a fluid band below the sea
 * value or on ground in a shore band near that fluid. check first needs the position to be
 * resident, then filters its y against both bands before running the block tests in isWaterSpawn
 * and isShoreSpawn. Those two repeat the residency and band checks, so each can also be called on
 * its own. isShoreSpawn ends with hasWaterWithin, which scans a clamped disc over five layers, and
 * no method keeps state.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.util.ChunkResidency;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class WatersideSpawnRules {
    /**
     * The water band runs from sea-13 through sea-1, so it never includes the sea value itself.
     */
    public static final int WATER_BAND_BELOW_SEA = 13;
    public static final int SHORE_BAND_BELOW_SEA = 8;
    public static final int SHORE_BAND_ABOVE_SEA = 12;
    public static final int SHORE_WATER_RADIUS = 6;
    public static final int SHORE_MIN_LIGHT = 8;
    /**
     * hasWaterWithin runs dy from -2 to 2, so it scans five layers.
     */
    private static final int WATER_SEARCH_VERTICAL_RADIUS = 2;

    private WatersideSpawnRules() {}

    // On a server level, defer to the residency tracker; otherwise check whether the chunk is loaded.
    public static boolean resident(LevelAccessor level, BlockPos pos) {
        return level instanceof ServerLevel server
                ? ChunkResidency.isResident(server, pos)
                : level.m_46805_(pos);
    }

    public static boolean check(LevelAccessor level, BlockPos pos) {
        if (!resident(level, pos)) return false;
        int sea = level.m_5736_();
        // This y filter runs before any block lookups; with sea 63 the bands are 50–62 and 55–75,
        // so y 40 or y 80 returns false at once.
        if (!isInWaterSpawnBand(pos.m_123342_(), sea) && !isInShoreSpawnBand(pos.m_123342_(), sea)) {
            return false;
        }
        return isWaterSpawn(level, pos) || isShoreSpawn(level, pos);
    }

    public static boolean isInWaterSpawnBand(int y, int sea) {
        return y >= sea - WATER_BAND_BELOW_SEA && y <= sea - 1;
    }

    public static boolean isInShoreSpawnBand(int y, int sea) {
        return y >= sea - SHORE_BAND_BELOW_SEA && y <= sea + SHORE_BAND_ABOVE_SEA;
    }

    public static boolean isWaterSpawn(LevelAccessor level, BlockPos pos) {
        if (!resident(level, pos)
                || !isInWaterSpawnBand(pos.m_123342_(), level.m_5736_())) {
            return false;
        }
        // Both the position and the block above it must hold fluid in tag f_13131_.
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_)
                && level.m_6425_(pos.m_7494_()).m_205070_(FluidTags.f_13131_);
    }

    public static boolean isShoreSpawn(LevelAccessor level, BlockPos pos) {
        if (!resident(level, pos)
                || !isInShoreSpawnBand(pos.m_123342_(), level.m_5736_())
                || level.m_45524_(pos, 0) <= SHORE_MIN_LIGHT) {
            return false;
        }
        BlockPos below = pos.m_7495_();
        BlockState ground = level.m_8055_(below);
        // Rejects ground in either block tag or ground whose m_60783_ test on the up face fails,
        // and requires m_83281_ to hold for the shapes at the position and the block above it.
        if (ground.m_204336_(BlockTags.f_13035_)
                || ground.m_204336_(BlockTags.f_13106_)
                || !ground.m_60783_(level, below, Direction.UP)
                || !level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) {
            return false;
        }
        return hasWaterWithin(level, pos, SHORE_WATER_RADIUS);
    }

    // Scans a horizontal disc (radius clamped to SHORE_WATER_RADIUS) over a few layers for water.
    public static boolean hasWaterWithin(LevelAccessor level, BlockPos center, int radius) {
        // Radii out of range are clamped: -3 scans only the centre column, and 10 scans as 6.
        int bounded = Mth.m_14045_(radius, 0, SHORE_WATER_RADIUS);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -WATER_SEARCH_VERTICAL_RADIUS; dy <= WATER_SEARCH_VERTICAL_RADIUS; dy++) {
            for (int dx = -bounded; dx <= bounded; dx++) {
                for (int dz = -bounded; dz <= bounded; dz++) {
                    // Keeps only cells inside the circle: at radius 6, dx 4 and dz 5 give 41 > 36
                    // and are skipped, while dx 6 and dz 0 give 36 and are kept.
                    if (dx * dx + dz * dz > bounded * bounded) continue;
                    cursor.m_122178_(
                            center.m_123341_() + dx,
                            center.m_123342_() + dy,
                            center.m_123343_() + dz);
                    // Each cell is checked for residency before its fluid is read, and the first
                    // match returns early; one mutable cursor is reused for every cell.
                    if (resident(level, cursor) && level.m_6425_(cursor).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
