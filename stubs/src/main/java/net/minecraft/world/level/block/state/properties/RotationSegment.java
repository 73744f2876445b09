// Stand-in for Minecraft's RotationSegment: a turn in sixteenths of a circle (0 = facing south, going clockwise).
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {
    }

    /** convertToSegment: the segment a horizontal direction points to */
    public static int m_245225_(net.minecraft.core.Direction direction) {
        return Math.floorMod(Math.round(direction.m_122435_() * 16.0F / 360.0F), 16);
    }
}
