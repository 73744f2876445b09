/*
 * Records the vertices an entity's own renderer emits and replays them with a stone texture.
 * capture runs the renderer against a buffer source that sends render types using
 * DefaultVertexFormat.f_85812_ to an accepting Collector and all others to a discarding one. It
 * then validates what was collected and builds the mesh. The constructor derives bounds, scale and
 * height from the vertices, and render uses them to stand the model centred in its block.
 */
package com.teldavo.cultivation.client.renderer.tower;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class PetrifiedMesh {
    public static final ResourceLocation STONE =
            new ResourceLocation("minecraft", "textures/block/stone.png");
    public static final int MAX_VERTICES = 262_144;
    /**
     * Floats per vertex: position x, y, z, then u, v, then normal x, y, z; Collector writes this
     * layout and render reads it.
     */
    private static final int STRIDE = 8;

    private final float[] data;
    public final int vertices;
    public final float scale;
    public final float height;
    public final float centerX;
    public final float centerZ;
    public final float minY;

    private PetrifiedMesh(float[] data, int vertices) {
        this.data = data;
        this.vertices = vertices;
        float minX = Float.POSITIVE_INFINITY;
        float minZ = minX;
        float low = minX;
        float maxX = -minX;
        float maxZ = maxX;
        float high = maxX;
        for (int i = 0; i < vertices; i++) {
            int o = i * STRIDE;
            minX = Math.min(minX, data[o]);
            maxX = Math.max(maxX, data[o]);
            low = Math.min(low, data[o + 1]);
            high = Math.max(high, data[o + 1]);
            minZ = Math.min(minZ, data[o + 2]);
            maxZ = Math.max(maxZ, data[o + 2]);
        }
        // Shrinks but never enlarges, so the model fits 6 tall and 4.2 across its wider horizontal
        // extent, with both extents floored at 0.01. Example: a model 12 tall and 2 wide gives
        // min(1, 0.5, 2.1) = 0.5, so height becomes 6.
        scale = Math.min(1.0F, Math.min(6.0F / Math.max(0.01F, high - low),
                4.2F / Math.max(0.01F, Math.max(maxX - minX, maxZ - minZ))));
        height = (high - low) * scale;
        centerX = (minX + maxX) * 0.5F;
        centerZ = (minZ + maxZ) * 0.5F;
        minY = low;
    }

    /**
     * Throws IllegalStateException if the entity has no renderer, emits no whole quads, or emits a
     * non-finite value.
     */
    public static PetrifiedMesh capture(Entity entity) {
        Collector stone = new Collector(true);
        Collector ignored = new Collector(false);
        MultiBufferSource source = type -> type.m_110508_() == DefaultVertexFormat.f_85812_ ? stone : ignored;
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> renderer = (EntityRenderer<Entity>)
                Minecraft.m_91087_().m_91290_().m_114382_(entity);
        if (renderer == null) throw new IllegalStateException("No entity renderer for " + entity.m_6095_());
        renderer.m_7392_(entity, 0.0F, 0.0F, new PoseStack(), source, 15_728_880);
        // Only whole groups of four vertices are kept: 8 vertices pass, while 0 or 6 throw.
        if (stone.count < 4 || stone.count % 4 != 0) {
            throw new IllegalStateException("Native renderer has no complete stone quads");
        }
        for (int i = 0; i < stone.count * STRIDE; i++) {
            if (!Float.isFinite(stone.data[i])) {
                throw new IllegalStateException("Native renderer emitted a non-finite vertex");
            }
        }
        return new PetrifiedMesh(Arrays.copyOf(stone.data, stone.count * STRIDE), stone.count);
    }

    /**
     * The pose is pushed and then popped in finally, so the caller's matrix survives a failing
     * write. Vertices are shifted by (-centerX, -minY, -centerZ) to put the model's base centre at
     * the origin, then scaled, then moved to (0.5, 0, 0.5).
     */
    public void render(PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        try {
            pose.m_85837_(0.5D, 0.0D, 0.5D);
            pose.m_85841_(scale, scale, scale);
            pose.m_252880_(-centerX, -minY, -centerZ);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(STONE));
            PoseStack.Pose matrix = pose.m_85850_();
            for (int i = 0; i < vertices; i++) {
                int o = i * STRIDE;
                // Colour is fixed white and the captured UVs are reused, so the stone texture
                // follows the original model's mapping.
                out.m_252986_(matrix.m_252922_(), data[o], data[o + 1], data[o + 2])
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(data[o + 3], data[o + 4])
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(light)
                        .m_252939_(matrix.m_252943_(), data[o + 5], data[o + 6], data[o + 7])
                        .m_5752_();
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Keeps the latest position, UV and normal in fields and appends them as one vertex when
     * m_5752_ is called. Colour, overlay and light calls are ignored, and any value not set for a
     * vertex carries over from the previous one. The normal starts as (0, 1, 0).
     */
    private static final class Collector implements VertexConsumer {
        final boolean accept;
        float[] data = new float[8192];
        int count;
        float x;
        float y;
        float z;
        float u;
        float v;
        float nx;
        float ny = 1.0F;
        float nz;

        Collector(boolean accept) {
            this.accept = accept;
            if (!accept) data = new float[0];
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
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
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            if (!accept) return;
            if (count >= MAX_VERTICES) {
                throw new IllegalStateException("Stone mesh exceeds " + MAX_VERTICES + " vertices");
            }
            int o = count * STRIDE;
            // Capacity doubles from 8,192 floats and is capped at 2,097,152. That cap is
            // MAX_VERTICES times STRIDE, so growth stops where the vertex check above already
            // throws.
            if (o + STRIDE > data.length) data = Arrays.copyOf(data, Math.min(2_097_152, data.length * 2));
            data[o] = x;
            data[o + 1] = y;
            data[o + 2] = z;
            data[o + 3] = u;
            data[o + 4] = v;
            data[o + 5] = nx;
            data[o + 6] = ny;
            data[o + 7] = nz;
            count++;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
