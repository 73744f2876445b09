package com.teldavo.cultivation.worldgen.beast;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * Block-local geometry of the Xuanting lair template, shared by the structure acceptor and the piece.
 *
 * <p>{@link #GROUND_OFFSET}: generation places block-local {@code y=5} at the sampled surface height.
 */
public final class XuantingLairLayout {
    /** Template footprint. */
    public static final Vec3i SIZE = new Vec3i(47, 31, 47);
    /** Block-local height of the floor level placed at the sampled surface. */
    public static final int GROUND_OFFSET = 5;
    /** Rotation pivot: the integer centre of the footprint at y=0. */
    public static final BlockPos PIVOT = new BlockPos(SIZE.m_123341_() / 2, 0, SIZE.m_123343_() / 2);

    /** Front arrival point. */
    public static final BlockPos FRONT_ARRIVAL = new BlockPos(23, GROUND_OFFSET, 2);
    /** Combat-arena centre at floor level. */
    public static final BlockPos ARENA_CENTER = new BlockPos(23, GROUND_OFFSET, 21);
    /** Cave mouth centre. */
    public static final BlockPos CAVE_MOUTH = new BlockPos(23, GROUND_OFFSET, 32);
    /** Where the pounce starts. */
    public static final BlockPos POUNCE_START = new BlockPos(23, GROUND_OFFSET, 29);
    /** Boss spawn point inside the cave. */
    public static final BlockPos BEAST_SPAWN = new BlockPos(23, GROUND_OFFSET, 36);
    /**
     * Nest spot inside the cave, three blocks deeper than BEAST_SPAWN, at floor level.
     */
    public static final BlockPos NEST = new BlockPos(23, GROUND_OFFSET, 39);

    /**
     * The piece attaches loot only where the template has a randomizable container at exactly
     * these block-local spots. Moving a container in the template means updating its position
     * here.
     */
    public static final BlockPos BARREL_WEST = new BlockPos(12, GROUND_OFFSET, 27);
    public static final BlockPos BARREL_EAST = new BlockPos(34, GROUND_OFFSET, 28);
    public static final BlockPos CAVE_CHEST = new BlockPos(30, GROUND_OFFSET, 37);

    /** Terrain probe points; index 0 is the arena centre, index 3 the front. */
    public static final BlockPos[] PROBES = {
            ARENA_CENTER,
            new BlockPos(3, GROUND_OFFSET, 23),  // west mid
            new BlockPos(43, GROUND_OFFSET, 23), // east mid
            new BlockPos(23, GROUND_OFFSET, 3),  // front
            new BlockPos(23, GROUND_OFFSET, 43), // rear
    };
    /** The front probe point inside {@link #PROBES}. */
    public static final BlockPos FRONT_PROBE = PROBES[3];

    /** Arena radius around {@link #ARENA_CENTER}. */
    public static final int ARENA_RADIUS = 26;

    /**
     * Holds constants only and is never instantiated.
     */
    private XuantingLairLayout() {
    }
}
