// Stand-in for Minecraft's Mirror: flipping across the x or z axis.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    /** flips z */
    LEFT_RIGHT,
    /** flips x */
    FRONT_BACK;

    /** getRotation: the turn that brings the facing to its mirrored facing (half a turn when the mirror flips its axis) */
    public Rotation m_54846_(net.minecraft.core.Direction facing) {
        boolean flipped = this == LEFT_RIGHT && facing.m_122434_() == net.minecraft.core.Direction.Axis.Z
                || this == FRONT_BACK && facing.m_122434_() == net.minecraft.core.Direction.Axis.X;
        return flipped ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
