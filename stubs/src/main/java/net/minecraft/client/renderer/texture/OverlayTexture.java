// Stand-in for Minecraft's OverlayTexture: packed overlay coordinates (the hurt/white flash overlay); no texture.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** NO_OVERLAY: packed (u 0, v 10). */
    public static final int f_118083_ = m_118093_(0, 10);

    /** pack: u in the low 16 bits, v in the high 16 bits. */
    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    /** v(hurt): the overlay row, red while hurt */
    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }

    /** u(whiteFlash): the overlay's u coordinate for a 0..1 white flash amount (0..15) */
    public static int m_118088_(float whiteFlash) {
        return (int) (whiteFlash * 15.0F);
    }
}
