package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Palm thunder's ball of lightning: a glowing core of crossed planes and a ring of jagged arcs
 * that jump to new shapes a few times a second. Drawn additively, centred on the pose's origin.
 */
public final class PalmThunderModel {
    private static final int ARCS = 6;
    private static final int ARC_SEGMENTS = 5;

    private PalmThunderModel() {
    }

    /**
     * @param age       ticks of age, with the partial tick
     * @param radius    the orb's radius in blocks
     * @param intensity alpha of the core, 0..1; the arcs are a little fainter
     */
    public static void renderOrb(PoseStack pose, MultiBufferSource buffers, float age, float radius, float intensity) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        float pulse = 1.0F + 0.08F * Mth.m_14031_(age * 1.3F);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 9.0F));
        Matrix4f m = pose.m_85850_().m_252922_();
        float core = radius * 0.55F * pulse;
        // Core: white-violet planes across each axis.
        quad(consumer, m, -core, -core, 0, core, -core, 0, core, core, 0, -core, core, 0, 0.85F, 0.80F, 1.0F, intensity);
        quad(consumer, m, 0, -core, -core, 0, -core, core, 0, core, core, 0, core, -core, 0.85F, 0.80F, 1.0F, intensity);
        quad(consumer, m, -core, 0, -core, core, 0, -core, core, 0, core, -core, 0, core, 0.85F, 0.80F, 1.0F, intensity);
        // Arcs: each runs from near the core out to the rim; the shape changes every 3 ticks.
        int frame = (int) (age / 3.0F);
        float width = radius * 0.06F;
        for (int arc = 0; arc < ARCS; arc++) {
            float yaw = (float) (arc * Math.PI * 2.0 / ARCS);
            float pitch = jitter(frame, arc, 0) * 1.2F;
            float px = 0, py = 0, pz = 0;
            for (int s = 1; s <= ARC_SEGMENTS; s++) {
                float reach = radius * pulse * s / ARC_SEGMENTS;
                float kink = radius * 0.18F * jitter(frame, arc, s);
                float x = Mth.m_14089_(yaw) * Mth.m_14089_(pitch) * reach + kink;
                float y = Mth.m_14031_(pitch) * reach;
                float z = Mth.m_14031_(yaw) * Mth.m_14089_(pitch) * reach - kink;
                quad(consumer, m, px - width, py, pz, px + width, py, pz, x + width, y, z, x - width, y, z,
                        0.55F, 0.65F, 1.0F, intensity * 0.8F);
                px = x;
                py = y;
                pz = z;
            }
        }
        pose.m_85849_();
    }

    /** A repeatable value in -1..1 for a frame, an arc and a segment. */
    private static float jitter(int frame, int arc, int segment) {
        int h = frame * 73856093 ^ arc * 19349663 ^ segment * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return ((h & 0xFFFF) / 32767.5F) - 1.0F;
    }

    private static void quad(VertexConsumer c, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a) {
        c.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }
}
