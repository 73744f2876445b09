package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Glowing shapes the spell-effect renderers are drawn from: orbs of crossed planes, flat rings,
 * four-sided spikes and a turn that points a shape along a direction. All are additive
 * position-colour quads centred on the pose's origin.
 */
final class GlowShapes {
    private GlowShapes() {
    }

    static VertexConsumer glow(MultiBufferSource buffers) {
        return buffers.m_6299_(RenderType.m_110502_());
    }

    /** Turns the pose so +y points along {@code direction} (nothing when it is zero). */
    static void pointAlong(PoseStack pose, Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-8) return;
        Vec3 d = direction.m_82541_();
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 1.0F, 0.0F),
                new Vector3f((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_)));
    }

    /** Three crossed squares of half-size {@code radius}. */
    static void orb(PoseStack pose, VertexConsumer c, float radius, float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float h = radius;
        quad(c, m, -h, -h, 0, h, -h, 0, h, h, 0, -h, h, 0, r, g, b, a);
        quad(c, m, 0, -h, -h, 0, -h, h, 0, h, h, 0, h, -h, r, g, b, a);
        quad(c, m, -h, 0, -h, h, 0, -h, h, 0, h, -h, 0, h, r, g, b, a);
    }

    /** A flat ring in the x-z plane between {@code radius - width} and {@code radius}. */
    static void ring(PoseStack pose, VertexConsumer c, float radius, float width, int segments,
                     float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float inner = Math.max(0.0F, radius - width);
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            quad(c, m, c0 * inner, 0, s0 * inner, c0 * radius, 0, s0 * radius,
                    c1 * radius, 0, s1 * radius, c1 * inner, 0, s1 * inner, r, g, b, a);
        }
    }

    /** A four-sided spike from a square base of half-size {@code base} at y 0 to a point at y {@code length}. */
    static void spike(PoseStack pose, VertexConsumer c, float length, float base, float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float[][] corners = {{-base, -base}, {base, -base}, {base, base}, {-base, base}};
        for (int i = 0; i < 4; i++) {
            float[] p = corners[i];
            float[] q = corners[(i + 1) % 4];
            // each face is a triangle, drawn as a quad with the tip doubled
            quad(c, m, p[0], 0, p[1], q[0], 0, q[1], 0, length, 0, 0, length, 0, r, g, b, a);
        }
    }

    static void quad(VertexConsumer c, Matrix4f m,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     float x2, float y2, float z2, float x3, float y3, float z3,
                     float r, float g, float b, float a) {
        c.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }
}
