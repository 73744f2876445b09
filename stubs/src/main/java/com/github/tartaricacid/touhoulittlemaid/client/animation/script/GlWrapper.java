// Stand-in for Touhou Little Maid's GlWrapper: lets animation scripts move the model being drawn; the stand-in draws nothing.
package com.github.tartaricacid.touhoulittlemaid.client.animation.script;

public final class GlWrapper {
    private GlWrapper() {
    }

    /** Moves the model being drawn (nothing is drawn here). */
    public static void translate(double x, double y, double z) {
    }
}
