// Stand-in for Minecraft's Mirror: flipping across the x or z axis.
package net.minecraft.world.level.block;

public enum Mirror {
    NONE,
    /** flips z */
    LEFT_RIGHT,
    /** flips x */
    FRONT_BACK
}
