// Stand-in for Minecraft's Style: a text style (colour, bold...); only the empty style is used.
package net.minecraft.network.chat;

public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
