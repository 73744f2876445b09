/*
 * Wraps another buffer source so that every request, whatever render type it names, gets the
 * delegate's buffer for the single type given at construction, wrapped in a Ghost. Ghost forwards
 * each vertex call unchanged except the two colour calls, whose alpha is multiplied by the clamped
 * alpha and divided by 255. Every chaining method returns the wrapper rather than the underlying
 * buffer, so later calls on the same vertex keep passing through the scaling.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Draws blocks as see-through ghosts: whatever render type a block model asks for, its faces go to
 * the one ghost type, with every vertex's alpha scaled to the given alpha (0 to 255).
 */
public final class GhostBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final int alpha;
    private final RenderType type;

    public GhostBufferSource(MultiBufferSource delegate, int alpha, RenderType type) {
        this.delegate = delegate;
        // The clamp keeps the scale within 0..255: an alpha of 300 acts as 255 and leaves vertices
        // unchanged, while -5 acts as 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
        this.type = type;
    }

    @Override
    public VertexConsumer m_6299_(RenderType requested) {
        // The requested type is ignored, and a fresh wrapper is made on each call.
        return new Ghost(delegate.m_6299_(type));
    }

    /** Passes every vertex through, with its alpha scaled. */
    private final class Ghost implements VertexConsumer {
        private final VertexConsumer out;

        Ghost(VertexConsumer out) {
            this.out = out;
        }

        private int scaled(int a) {
            // Integer scaling truncates. For example, a vertex alpha of 255 with alpha 128 gives
            // 128, and a vertex alpha of 200 gives 25600 / 255 = 100.
            return a * alpha / 255;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            out.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            out.m_6122_(r, g, b, scaled(a));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            out.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            out.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            out.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            out.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            out.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            out.m_7404_(r, g, b, scaled(a));
        }

        @Override
        public void m_141991_() {
            out.m_141991_();
        }
    }
}
