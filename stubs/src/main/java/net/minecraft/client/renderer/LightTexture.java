// Stand-in for Minecraft's LightTexture: packs block and sky light levels into one int.
package net.minecraft.client.renderer;

public class LightTexture {
    /** pack(blockLight, skyLight) */
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    /** block: the block light of a packed light value */
    public static int m_109883_(int packedLight) {
        return packedLight >> 4 & 0xF;
    }

    /** sky: the sky light of a packed light value */
    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 0xF;
    }

    /** full light (block and sky 15), a fixed light for self-lit quads */
    public static final int f_109880_ = m_109885_(15, 15);
    /** full light (block and sky 15), a fixed light for self-lit quads */
    public static final int f_109887_ = m_109885_(15, 15);
}
