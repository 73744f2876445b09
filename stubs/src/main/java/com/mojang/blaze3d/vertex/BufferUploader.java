// Stand-in for Minecraft's BufferUploader: uploads finished vertex batches to the GPU; here it only releases them.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    /** drawWithShader */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }

    /** reset: forgets the bound vertex buffer */
    public static void m_231208_() {
    }

    /** drawWithShader (readable name) */
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) {
        m_231202_(buffer);
    }
}
