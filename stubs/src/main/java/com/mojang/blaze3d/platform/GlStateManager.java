// Stand-in for Minecraft's GlStateManager: raw GL state calls; nothing is bound here, queries return 0.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _getInteger(int name) {
        return 0;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glUseProgram(int program) {
    }

    /** _bindTexture: no GL here */
    public static void _bindTexture(int texture) {
    }

    /** _texImage2D: no GL here */
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, java.nio.IntBuffer pixels) {
    }
}
