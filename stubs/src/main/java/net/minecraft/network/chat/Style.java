// Stand-in for Minecraft's Style: a text style (colour, bold...); only the empty style is used.
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style();

    private Style() {
    }

    private Integer color;

    /** withColor(rgb): a copy of this style with the given 0xRRGGBB colour */
    public Style m_178520_(int rgb) {
        Style copy = new Style();
        copy.color = rgb;
        return copy;
    }
}
