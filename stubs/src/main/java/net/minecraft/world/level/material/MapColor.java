// Stand-in for Minecraft's MapColor: the colour a block shows on maps (none, or one RGB colour shaded by slope).
package net.minecraft.world.level.material;

public class MapColor {
    /** NONE: nothing to draw */
    public static final MapColor f_283808_ = new MapColor(0);
    /** The stand-in's colour for every drawn block (a mid grey). */
    public static final MapColor GREY = new MapColor(0x808080);

    /** col: the RGB colour */
    public final int f_283871_;

    public MapColor(int col) {
        this.f_283871_ = col;
    }

    /** calculateRGBColor: the colour shaded for the slope, as ABGR with full alpha (as map images store pixels) */
    public int m_284280_(Brightness brightness) {
        if (this == f_283808_) return 0;
        int r = (f_283871_ >> 16 & 255) * brightness.percent / 100;
        int g = (f_283871_ >> 8 & 255) * brightness.percent / 100;
        int b = (f_283871_ & 255) * brightness.percent / 100;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    /** How a map pixel is shaded: lower than its northern neighbour, level, or higher. */
    public enum Brightness {
        LOW(80),
        NORMAL(90),
        HIGH(100);

        final int percent;

        Brightness(int percent) {
            this.percent = percent;
        }
    }
}
