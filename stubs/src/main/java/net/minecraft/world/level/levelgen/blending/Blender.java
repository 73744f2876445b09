// Stand-in for Minecraft's Blender: blends new terrain into old chunks at a generation boundary (the stand-in has no old chunks).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    /** empty: the blender that changes nothing */
    public static Blender m_190153_() {
        return EMPTY;
    }
}
