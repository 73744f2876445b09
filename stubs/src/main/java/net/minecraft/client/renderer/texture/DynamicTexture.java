// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage the code fills; upload does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean zero) {
        this.pixels = new NativeImage(width, height, zero);
    }

    /** upload */
    public void m_117985_() {
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
