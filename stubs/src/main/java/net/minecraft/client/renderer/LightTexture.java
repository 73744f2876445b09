// Stand-in for Minecraft's LightTexture: packs block and sky light levels into one int.
package net.minecraft.client.renderer;

public class LightTexture {
    /** pack(blockLight, skyLight) */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
