/*
 * Builds a top-down colour map of a size×size block square from startX/startZ, one pixel per
 * column, over many calls. pixel runs row by row; each column is read down from its surface
 * height, or from below a ceiling, to the first visible block. That block's map colour is shaded
 * by comparing its height with the same column in the row before. Read, column and time budgets
 * end each call, and a column left unfinished resumes through scanningColumn and y. After a full
 * pass it is marked complete, restarts at pixel 0, and waits 100 calls before redrawing.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.registry.ModBlocks;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** 分时读取已加载客户端区块的地表颜色。 */
final class SectTerrainSurvey {
    private static final int READ_BUDGET = 4096;
    /**
     * At size 208, 832 columns is four rows per call.
     */
    private static final int COLUMN_BUDGET = 832;

    private final int startX;
    private final int startZ;
    private final int size;
    /**
     * Heights of the last drawn row, by x, used for shading the next row.
     */
    private final int[] previousHeights;
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private int pixel;
    private int y;
    private int pause;
    private boolean scanningColumn;
    private boolean complete;
    private boolean belowRoof;

    SectTerrainSurvey(int startX, int startZ, int size) {
        this.startX = startX;
        this.startZ = startZ;
        this.size = size;
        this.previousHeights = new int[size];
    }

    boolean complete() {
        return complete;
    }

    boolean tick(ClientLevel level, NativeImage pixels) {
        // Convenience overload with a 0.6 ms budget.
        return tick(level, pixels, System.nanoTime() + 600_000L);
    }

    boolean tick(ClientLevel level, NativeImage pixels, long deadline) {
        // After a full pass each call only counts pause down, drawing nothing until it reaches
        // zero.
        if (pause > 0) {
            pause--;
            return false;
        }
        int reads = 0;
        int columns = 0;
        boolean changed = false;
        while (pixel < size * size && reads < READ_BUDGET && columns < COLUMN_BUDGET
                && System.nanoTime() < deadline) {
            int x = pixel % size;
            int z = pixel / size;
            int wx = startX + x;
            int wz = startZ + z;
            LevelChunk chunk = level.m_7726_().m_7587_(wx >> 4, wz >> 4,
                    ChunkStatus.f_62326_, false);
            // Columns in unloaded chunks are skipped and keep their old colour; their previous
            // height is not updated.
            if (chunk == null) {
                pixel++;
                columns++;
                scanningColumn = false;
                continue;
            }
            if (!scanningColumn) {
                y = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
                // 有天花板的维度从逻辑高度上限开始，先向下越过天花板。
                belowRoof = !level.m_6042_().f_63856_();
                if (!belowRoof) {
                    // The start is capped at the minimum build height plus f_63865_ minus one.
                    y = Math.min(y, level.m_141937_() + level.m_6042_().f_63865_() - 1);
                }
                scanningColumn = true;
            }
            cursor.m_122178_(wx, y, wz);
            BlockState state = chunk.m_8055_(cursor);
            reads++;
            if (!belowRoof) {
                // 跳过天花板的实心方块，直到遇到空气。
                if (y > level.m_141937_() && !state.m_60795_()) {
                    y--;
                    continue;
                }
                belowRoof = true;
            }
            // Air and the two barrier blocks are passed downward, so the map shows the ground
            // beneath them; the build floor stops the descent.
            if (y > level.m_141937_() && (state.m_60795_()
                    || state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                    || state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()))) {
                y--;
                continue;
            }
            MapColor color = state.m_284242_(level, cursor);
            // The first row compares with itself and gets NORMAL; e.g. previous 64 and y 66 give
            // HIGH.
            int previous = z == 0 ? y : previousHeights[x];
            MapColor.Brightness shade = y > previous ? MapColor.Brightness.HIGH
                    : y < previous ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
            // The f_283808_ colour is drawn as the same fill used for unscanned pixels.
            pixels.m_84988_(x, z, color == MapColor.f_283808_
                    ? 0xFFB8A899 : color.m_284280_(shade));
            previousHeights[x] = y;
            changed = true;
            scanningColumn = false;
            pixel++;
            columns++;
        }
        if (pixel == size * size) {
            complete = true;
            pixel = 0;
            pause = 100;
        }
        return changed;
    }
}
