// Stand-in for Minecraft's HttpTexture: a downloaded player skin; the image is handed to upload once read.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class HttpTexture extends AbstractTexture {
    private NativeImage image;

    /** upload: takes the skin image */
    private void m_118020_(NativeImage image) {
        this.image = image;
    }
}
