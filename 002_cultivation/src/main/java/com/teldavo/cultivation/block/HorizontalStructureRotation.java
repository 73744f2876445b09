/*
 * Turns a horizontal facing into the rotation that carries a north-aligned layout to that facing,
 * and applies that rotation to offsets and block states.
 */
package com.teldavo.cultivation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

public final class HorizontalStructureRotation {
    private HorizontalStructureRotation() {}

    public static Direction normalizeFacing(Direction facing) {
        // Null or a facing whose axis fails m_122479_ falls back to NORTH, so UP, DOWN and null
        // all end up as Rotation.NONE below.
        return facing == null || !facing.m_122434_().m_122479_() ? Direction.NORTH : facing;
    }

    public static Rotation rotationFromNorth(Direction facing) {
        return switch (normalizeFacing(facing)) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static BlockPos rotateOffsetFromNorth(BlockPos offset, Direction facing) {
        return offset.m_7954_(rotationFromNorth(facing));
    }

    public static BlockState rotateStateFromNorth(BlockState state, Direction facing) {
        return state.m_60717_(rotationFromNorth(facing));
    }
}
