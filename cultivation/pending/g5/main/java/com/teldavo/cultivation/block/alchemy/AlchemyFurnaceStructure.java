package com.teldavo.cultivation.block.alchemy;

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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The alchemy furnace multiblock around its core. Offsets are relative to the core in the
 * north-facing frame; other facings rotate them. The furnace stands on a 5x5 floor of nether
 * bricks one below the core, with a nether-brick fence post at each of the floor's corners beside
 * the core (29 cells; the core itself is not counted).
 */
public final class AlchemyFurnaceStructure {
    private AlchemyFurnaceStructure() {}

    /** One required cell: its offset from the core and its block (matched by BlockVariantMatcher). */
    public record RequiredBlock(BlockPos offset, Block block) {
        public boolean matches(BlockState state) {
            return BlockVariantMatcher.matches(state, block);
        }
    }

    /** A missing or wrong cell: where, what belongs there, and the structure's facing. */
    public record MissingBlock(BlockPos pos, Block expected, Direction facing) {
        /** The state a ghost preview shows, turned from north to the structure's facing. */
        public BlockState displayState() {
            return HorizontalStructureRotation.rotateStateFromNorth(expected.m_49966_(), facing);
        }
    }

    /** Declared first: the facing map below is built from it. */
    private static final List<RequiredBlock> REQUIRED = buildRequired();
    private static final Map<Direction, List<RequiredBlock>> REQUIRED_BY_FACING = buildRequiredByFacing();

    public static List<RequiredBlock> requiredBlocks() {
        return REQUIRED;
    }

    public static List<RequiredBlock> requiredBlocks(Direction facing) {
        return REQUIRED_BY_FACING.get(HorizontalStructureRotation.normalizeFacing(facing));
    }

    public static List<RequiredBlock> requiredBlocks(BlockState coreState) {
        return requiredBlocks(facing(coreState));
    }

    public static Direction facing(LevelReader level, BlockPos corePos) {
        return facing(level.m_8055_(corePos));
    }

    /** The core's horizontal facing; anything without one counts as facing north. */
    public static Direction facing(BlockState coreState) {
        if (coreState != null && coreState.m_61138_(HorizontalDirectionalBlock.f_54117_)) {
            return coreState.m_61143_(HorizontalDirectionalBlock.f_54117_);
        }
        return Direction.NORTH;
    }

    public static int totalBlockCount() {
        return REQUIRED.size();
    }

    private static Map<Direction, List<RequiredBlock>> buildRequiredByFacing() {
        EnumMap<Direction, List<RequiredBlock>> result = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            if (facing == Direction.NORTH) {
                result.put(facing, REQUIRED);
                continue;
            }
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
        // Floor one below the core.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                list.add(new RequiredBlock(new BlockPos(x, -1, z), Blocks.f_50197_));
            }
        }
        // Corner posts level with the core.
        list.add(new RequiredBlock(new BlockPos(-2, 0, -2), Blocks.f_50198_));
        list.add(new RequiredBlock(new BlockPos(2, 0, -2), Blocks.f_50198_));
        list.add(new RequiredBlock(new BlockPos(-2, 0, 2), Blocks.f_50198_));
        list.add(new RequiredBlock(new BlockPos(2, 0, 2), Blocks.f_50198_));
        return Collections.unmodifiableList(list);
    }

    /** Whether every required cell holds its block (stops at the first mismatch). */
    public static boolean isComplete(LevelReader level, BlockPos corePos) {
        for (RequiredBlock rb : requiredBlocks(level.m_8055_(corePos))) {
            if (!rb.matches(level.m_8055_(corePos.m_121955_(rb.offset)))) {
                return false;
            }
        }
        return true;
    }

    /** Every required cell that does not hold its block, with the structure's facing. */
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
