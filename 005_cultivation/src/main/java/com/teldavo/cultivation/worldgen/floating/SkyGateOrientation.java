package com.teldavo.cultivation.worldgen.floating;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Turns gate islands so their local west side faces the sect centre. */
public final class SkyGateOrientation {
    private SkyGateOrientation() {}

    /** Direction from the gate's footprint centre toward {@code centre}; ties favour the x axis and the positive side. */
    public static Direction inward(CompoundTag gate, BlockPos centre) {
        BoundingBox bounds = SkyIslandKind.bounds(gate);
        // Doubled coordinates keep the centre exact on odd sizes, so a box from 0 to 32 with
        // centre x 16 gives dx 0. long keeps the doubling from overflowing.
        long dx = 2L * centre.m_123341_() - bounds.m_162395_() - bounds.m_162399_();
        long dz = 2L * centre.m_123343_() - bounds.m_162398_() - bounds.m_162401_();
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Returns the one rotation that turns local west onto inward; vertical directions throw.
     */
    public static Rotation rotation(Direction inward) {
        for (Rotation rotation : Rotation.values()) {
            if (rotation.m_55954_(Direction.WEST) == inward) return rotation;
        }
        throw new IllegalArgumentException("Gate direction must be horizontal");
    }

    public static boolean facesSect(CompoundTag gate, BlockPos centre) {
        // True when the gate's local west already points toward centre.
        return Rotation.valueOf(gate.m_128461_("Rotation")).m_55954_(Direction.WEST) == inward(gate, centre);
    }
}
