/*
 * Records vertices that renderers write through it, one list per texture, and later replays them
 * tinted and faded through a real buffer source. Only render types that expose a texture through
 * DodgeTextureAccess and use the entity vertex format in quad mode are recorded; any other type
 * gets a consumer that drops its vertices. One counter covers all textures, and once it passes
 * LIMIT every layer is cleared and the mesh stays empty: size returns 0, later vertices are
 * ignored and emit draws nothing.
 */
package com.teldavo.cultivation.client.animation.dodge;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Collects a transient quad mesh through the MultiBufferSource seam, grouped by texture.
 * It captures only textures exposed by {@link DodgeTextureAccess} with the entity vertex format
 * and quad mode, and discards everything once more than {@link #LIMIT} vertices are recorded.
 */
public final class DodgeMesh implements MultiBufferSource {
    public static final int LIMIT = 32768;
    private record Vertex(float x, float y, float z, int r, int g, int b, int a, float u, float v,
                          int overlay, int light, float nx, float ny, float nz) {}
    /**
     * Insertion order is kept, so emit replays the layers in the order their textures were first
     * requested.
     */
    private final Map<ResourceLocation, List<Vertex>> layers = new LinkedHashMap<>();
    private int count;
    private boolean overflow;
    public int size() { return overflow ? 0 : count; }

    @Override public VertexConsumer m_6299_(RenderType type) {
        ResourceLocation texture = type instanceof DodgeTextureAccess access ? access.cultivation$dodgeTexture() : null;
        boolean supported = texture != null
                && type.m_110508_().equals(DefaultVertexFormat.f_85812_)
                && type.m_173186_() == VertexFormat.Mode.QUADS;
        // Each request for the same texture appends to the same list; a null target means the
        // vertices are accepted and thrown away.
        List<Vertex> target = supported ? layers.computeIfAbsent(texture, k -> new ArrayList<>()) : null;
        return new VertexConsumer() {
            // Fields persist between vertices, so a value not set for a vertex carries over from
            // the one before; colour starts as opaque white.
            float x, y, z, u, v, nx, ny, nz; int r = 255, g = 255, b = 255, a = 255, overlay, light;
            @Override public VertexConsumer m_5483_(double px, double py, double pz) { x = (float) px; y = (float) py; z = (float) pz; return this; }
            @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { r = red; g = green; b = blue; a = alpha; return this; }
            @Override public VertexConsumer m_7421_(float texU, float texV) { u = texU; v = texV; return this; }
            // Packs u into the low 16 bits and v above them, so u 10 and v 15 give 10 | 983040 =
            // 983050; light is packed the same way.
            @Override public VertexConsumer m_7122_(int u, int v) { overlay = u | (v << 16); return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { light = u | (v << 16); return this; }
            @Override public VertexConsumer m_5601_(float normalX, float normalY, float normalZ) { nx = normalX; ny = normalY; nz = normalZ; return this; }
            @Override public void m_5752_() {
                if (target == null || overflow) return;
                // The count rises before the check, so the 32769th vertex sets overflow and drops
                // every vertex recorded so far.
                if (++count > LIMIT) { overflow = true; layers.clear(); return; }
                target.add(new Vertex(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz));
            }
            @Override public void m_7404_(int r, int g, int b, int a) { m_6122_(r, g, b, a); }
            @Override public void m_141991_() {}
        };
    }

    /**
     * The stored colour is tinted and its alpha scaled, so a = 255 at alpha 0.25 gives (int) 63.75
     * = 63, and r = 200 gives 135.
     */
    public void emit(PoseStack pose, MultiBufferSource consumers, float alpha) {
        if (overflow) return;
        for (Map.Entry<ResourceLocation, List<Vertex>> layer : layers.entrySet()) {
            VertexConsumer consumer = consumers.m_6299_(RenderType.m_110473_(layer.getKey()));
            // Emit only complete quads.
            int complete = layer.getValue().size() / 4 * 4;
            for (int i = 0; i < complete; i++) {
                Vertex vertex = layer.getValue().get(i);
                // Recorded positions are taken as written and transformed again by the given
                // pose's current matrix, with normals using its normal matrix.
                consumer.m_252986_(pose.m_85850_().m_252922_(), vertex.x, vertex.y, vertex.z)
                        .m_6122_((int) (vertex.r * 0.675f), (int) (vertex.g * 0.84f),
                                (int) (vertex.b * 0.88f), (int) (vertex.a * alpha))
                        .m_7421_(vertex.u, vertex.v)
                        .m_86008_(vertex.overlay).m_85969_(vertex.light)
                        .m_252939_(pose.m_85850_().m_252943_(), vertex.nx, vertex.ny, vertex.nz)
                        .m_5752_();
            }
        }
    }
}
