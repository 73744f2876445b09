/*
 * Defines the refining furnace multiblock as 38 block offsets around the core, written for a
 * north-facing core, with rotated copies precomputed for the other horizontal facings. facing
 * reads the core's state and falls back to NORTH. isComplete and missingBlocks add each rotated
 * offset to the core position and test the world's state with BlockVariantMatcher. The missing
 * list supplies the count in the core's warning and display states rotated to the core's facing.
 */
package com.teldavo.cultivation.block.refining;

import com.teldavo.cultivation.block.BlockVariantMatcher;
import com.teldavo.cultivation.block.HorizontalStructureRotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 炼器炉多方块结构（偏移相对核心坐标，按朝北定义，其余朝向旋转得到）。
 */
public final class RefiningFurnaceStructure {
    /**
     * Holds only static data and helpers and is never instantiated.
     */
    private RefiningFurnaceStructure() {}

    public record RequiredBlock(BlockPos offset, Block block) {
        /**
         * Matching is left to BlockVariantMatcher, so any state it accepts for the block counts as
         * present.
         */
        public boolean matches(BlockState state) {
            return BlockVariantMatcher.matches(state, block);
        }
    }

    /** 缺失/不匹配的多方块单元 */
    public record MissingBlock(BlockPos pos, Block expected, Direction facing) {
        /**
         * Rotates the expected block's default state from north to the recorded facing, so a
         * preview shows it as it must be placed.
         */
        public BlockState displayState() {
            return HorizontalStructureRotation.rotateStateFromNorth(expected.m_49966_(), facing);
        }
    }

    /**
     * REQUIRED must stay declared above REQUIRED_BY_FACING because static fields initialise in
     * textual order. Swapped, buildRequiredByFacing would read a null list.
     */
    private static final List<RequiredBlock> REQUIRED = buildRequired();
    private static final Map<Direction, List<RequiredBlock>> REQUIRED_BY_FACING = buildRequiredByFacing();

    public static List<RequiredBlock> requiredBlocks() {
        return REQUIRED;
    }

    public static List<RequiredBlock> requiredBlocks(Direction facing) {
        // The map holds only the four horizontal facings, so this lookup relies on normalizeFacing
        // returning one of them.
        return REQUIRED_BY_FACING.get(HorizontalStructureRotation.normalizeFacing(facing));
    }

    public static List<RequiredBlock> requiredBlocks(BlockState coreState) {
        return requiredBlocks(facing(coreState));
    }

    public static Direction facing(LevelReader level, BlockPos corePos) {
        return facing(level.m_8055_(corePos));
    }

    public static Direction facing(BlockState coreState) {
        // A null state, a different block or a state without the facing property falls back to the
        // north layout.
        if (coreState != null
            && coreState.m_60734_() instanceof RefiningCoreBlock
            && coreState.m_61138_(RefiningCoreBlock.f_54117_)) {
            return coreState.m_61143_(RefiningCoreBlock.f_54117_);
        }
        return Direction.NORTH;
    }

    /**
     * The count is 38 for every facing, because rotation changes only the offsets.
     */
    public static int totalBlockCount() {
        return REQUIRED.size();
    }

    private static Map<Direction, List<RequiredBlock>> buildRequiredByFacing() {
        EnumMap<Direction, List<RequiredBlock>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            if (facing == Direction.NORTH) {
                // NORTH reuses the base list unrotated, since the offsets are written for a
                // north-facing core.
                result.put(facing, REQUIRED);
                continue;
            }
            // Each rotated list keeps the base order and blocks, so missingBlocks reports cells in
            // the same order for every facing.
            result.put(facing, REQUIRED.stream()
                .map(required -> new RequiredBlock(
                    HorizontalStructureRotation.rotateOffsetFromNorth(required.offset(), facing),
                    required.block()))
                .toList());
        }
        return Collections.unmodifiableMap(result);
    }

    private static List<RequiredBlock> buildRequired() {
        List<RequiredBlock> list = new ArrayList<>();

        // Y-2 层
        list.add(new RequiredBlock(new BlockPos(-1, -2, -2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(-1, -2, 2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, -2, -2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, -2, 2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(0, -2, 0), Blocks.f_50684_));

        // Y-1 层，X0 列
        list.add(new RequiredBlock(new BlockPos(0, -1, -1), Blocks.f_152504_));
        list.add(new RequiredBlock(new BlockPos(0, -1, 0), Blocks.f_152504_));
        list.add(new RequiredBlock(new BlockPos(0, -1, 1), Blocks.f_152504_));

        // Y-1 层，X±1 两侧及 Z±2 前后
        list.add(new RequiredBlock(new BlockPos(-1, -1, -1), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(-1, -1, 0), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(-1, -1, 1), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, -1, -1), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, -1, 0), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, -1, 1), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(0, -1, -2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(0, -1, 2), Blocks.f_152566_));

        // Y0 层
        int[][] y0Copper = new int[][]{
            {-1, 0, -2}, {-1, 0, -1}, {-1, 0, 1}, {-1, 0, 2},
            {0, 0, -2}, {0, 0, 2},
            {1, 0, -2}, {1, 0, -1}, {1, 0, 1}, {1, 0, 2}
        };
        // Each triple is (x, y, z). The cells (0, 0, -1), the core at (0, 0, 0) and (0, 0, 1) are
        // absent, so they are never checked.
        for (int[] p : y0Copper) {
            list.add(new RequiredBlock(new BlockPos(p[0], p[1], p[2]), Blocks.f_152504_));
        }

        // Y1 层
        list.add(new RequiredBlock(new BlockPos(-1, 1, -2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(-1, 1, 2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, 1, -2), Blocks.f_152566_));
        list.add(new RequiredBlock(new BlockPos(1, 1, 2), Blocks.f_152566_));

        list.add(new RequiredBlock(new BlockPos(-1, 1, -1), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(-1, 1, 0), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(-1, 1, 1), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(0, 1, -2), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(0, 1, 2), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(1, 1, -1), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(1, 1, 0), Blocks.f_152570_));
        list.add(new RequiredBlock(new BlockPos(1, 1, 1), Blocks.f_152570_));

        return Collections.unmodifiableList(list);
    }

    /**
     * Stops at the first mismatch. The facing comes from the core's state, the same as in
     * missingBlocks.
     */
    public static boolean isComplete(LevelReader level, BlockPos corePos) {
        for (RequiredBlock rb : requiredBlocks(level.m_8055_(corePos))) {
            BlockPos pos = corePos.m_121955_(rb.offset);
            if (!rb.matches(level.m_8055_(pos))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gathers every mismatch in list order instead of stopping early. An empty result means the
     * structure is complete, and each entry carries the facing needed to render its ghost state.
     */
    public static List<MissingBlock> missingBlocks(LevelReader level, BlockPos corePos) {
        List<MissingBlock> missing = new ArrayList<>();
        Direction facing = facing(level, corePos);
        for (RequiredBlock rb : requiredBlocks(facing)) {
            BlockPos pos = corePos.m_121955_(rb.offset);
            if (!rb.matches(level.m_8055_(pos))) {
                missing.add(new MissingBlock(pos, rb.block, facing));
            }
        }
        return missing;
    }
}
