// Stand-in for Minecraft's SpriteContents: a sprite's pixels and animation frames; no images are loaded here, so a sprite is one 16x16 frame of clear pixels.
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

public class SpriteContents {
    private final int width;
    private final int height;

    public SpriteContents(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getUniqueFrames: the frame indices */
    public IntStream m_245638_() {
        return IntStream.of(0);
    }

    /** width in pixels */
    public int m_246492_() {
        return width;
    }

    /** height in pixels */
    public int m_245330_() {
        return height;
    }

    /** isTransparent(frame, x, y): every pixel is clear here */
    public boolean m_245970_(int frame, int x, int y) {
        return true;
    }
}
