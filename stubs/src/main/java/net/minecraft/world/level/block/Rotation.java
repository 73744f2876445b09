// Stand-in for Minecraft's Rotation: a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** rotate: the direction turned by this rotation (up and down stay) */
    public net.minecraft.core.Direction m_55954_(net.minecraft.core.Direction dir) {
        if (dir.m_122434_() == net.minecraft.core.Direction.Axis.Y) return dir;
        return switch (this) {
            case NONE -> dir;
            case CLOCKWISE_90 -> dir.m_122427_();
            case CLOCKWISE_180 -> dir.m_122424_();
            case COUNTERCLOCKWISE_90 -> dir.m_122428_();
        };
    }

    /** getRandom: one of the four rotations */
    public static Rotation m_221990_(net.minecraft.util.RandomSource random) {
        return values()[random.m_188503_(values().length)];
    }

    /** getRotated: this turn followed by the other */
    public Rotation m_55952_(Rotation other) {
        Rotation[] clockwise = {NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90};
        int turns = java.util.Arrays.asList(clockwise).indexOf(this) + java.util.Arrays.asList(clockwise).indexOf(other);
        return clockwise[turns % 4];
    }
}
