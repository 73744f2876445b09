// Stand-in for Minecraft's VertexBuffer: a GPU-side copy of a finished vertex batch; it keeps the vertex count, draws nothing.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    /** How often the buffer is rewritten. */
    public enum Usage {
        STATIC,
        DYNAMIC
    }

    private final Usage usage;
    private BufferBuilder.RenderedBuffer uploaded;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /** bind */
    public void m_85921_() {
    }

    /** unbind */
    public static void m_85931_() {
    }

    /** upload: takes the finished batch */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        this.uploaded = buffer;
    }

    /** drawWithShader(modelView, projection, shader): nothing is drawn here */
    public void m_253207_(org.joml.Matrix4f modelView, org.joml.Matrix4f projection,
            net.minecraft.client.renderer.ShaderInstance shader) {
    }

    @Override
    public void close() {
        uploaded = null;
    }
}
