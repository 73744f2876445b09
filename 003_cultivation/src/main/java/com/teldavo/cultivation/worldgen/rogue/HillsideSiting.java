/*
 * Pure siting rule for the hillside cave. The lowest of the four compass samples becomes the open
 * front. The site is accepted only when three things hold: the front is at or above SEA_LEVEL, the
 * center and the opposite side reach one block above the template top, and both flanking sides
 * rise at least SIDE_MIN_COVER above the template base.
 */
package com.teldavo.cultivation.worldgen.rogue;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;

/**
 * 山侧变体的挑址启发式。纯函数：输入是中心与四个方位的地表高度，
 * 输出是接受与否 + 朝向 + 模板最低方块落点。
 */
public final class HillsideSiting {
    /** 模板高度。 */
    public static final int TEMPLATE_HEIGHT = 12;

    /** piece 的模板最低方块落点 = 正面方位地表 − 3。 */
    public static final int GROUND_OFFSET = 3;

    /** 取样环半径。 */
    public static final int PROBE_DISTANCE = 14;

    /** 两侧地表至少要高出模板最低方块落点的格数。 */
    public static final int SIDE_MIN_COVER = GROUND_OFFSET + 6;

    public static final int SEA_LEVEL = 63;

    /** 恒等于 4 + 中心：选址每 piece 五次 {@code WORLD_SURFACE_WG} 查询。 */
    public static final int SAMPLES_USED = 5;

    private HillsideSiting() {}

    /**
     * front and templateY are filled in even when accepted is false, so callers must check
     * accepted before using them.
     */
    public record Verdict(boolean accepted, Direction front, int templateY, int samplesUsed) {
        public static Verdict rejected() {
            return new Verdict(false, Direction.NORTH, 0, SAMPLES_USED);
        }
    }

    /**
     * Example: center 90, N 70, E 76, S 80, W 78 picks north (70), giving templateY 67 and roof
     * 80. The checks are 70 ≥ 63, 90 ≥ 80, 80 ≥ 80, and E 76 and W 78 both ≥ 76, so the site is
     * accepted. With E 75 the same site is rejected.
     */
    public static Verdict evaluate(int centerY, int northY, int eastY, int southY, int westY) {
        int[] heights = {northY, eastY, southY, westY};
        Direction[] dirs = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int front = 0;
        // Strict less-than keeps the earlier index on ties, so equal heights prefer north, then
        // east, then south, then west.
        for (int i = 1; i < heights.length; i++) {
            if (heights[i] < heights[front]) {
                front = i;
            }
        }
        int frontY = heights[front];
        // Indices run clockwise N, E, S, W, so +2 is the opposite side and +1 and +3 are the two
        // flanks.
        int backY = heights[(front + 2) % 4];
        int sideA = heights[(front + 1) % 4];
        int sideB = heights[(front + 3) % 4];
        int templateY = frontY - GROUND_OFFSET;
        int roof = templateY + TEMPLATE_HEIGHT + 1;
        boolean accepted = frontY >= SEA_LEVEL
                && centerY >= roof
                && backY >= roof
                && sideA >= templateY + SIDE_MIN_COVER
                && sideB >= templateY + SIDE_MIN_COVER;
        return new Verdict(accepted, dirs[front], templateY, SAMPLES_USED);
    }

    /**
     * Maps the front to a template rotation; NORTH and any non-horizontal value fall through to
     * NONE.
     */
    public static Rotation rotationFor(Direction front) {
        return switch (front) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
