// Stand-in for Minecraft's BufferBuilder: collects vertices between begin and end; counts them, draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /** building */
    public boolean m_85732_() {
        return building;
    }

    /** discard: drops any batch in progress */
    public void m_85730_() {
        building = false;
        vertices = 0;
    }

    /** end: finishes the batch and hands it out */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    /** Forge putBulkData: takes ready-made vertex bytes; the stand-in draws nothing, so they are only consumed */
    public void putBulkData(java.nio.ByteBuffer buffer) {
        buffer.position(buffer.limit());
    }

    /** A finished batch of vertices. */
    public static class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        /** release */
        public void m_231200_() {
            released = true;
        }
    }

    /** begin (readable name) */
    public void begin(VertexFormat.Mode mode, VertexFormat format) {
        m_166779_(mode, format);
    }

    /** end (readable name) */
    public RenderedBuffer end() {
        return m_231175_();
    }

    /** vertex (readable name): a vertex transformed by the pose matrix */
    public VertexConsumer vertex(org.joml.Matrix4f pose, float x, float y, float z) {
        return m_252986_(pose, x, y, z);
    }
}
