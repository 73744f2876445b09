/*
 * Emits a widening, fading ring as 64 quads that face along a given outward direction, for an
 * effect lasting 0.28 time units. Radius, band width, offset and alpha all follow progress = age /
 * 0.28.
 */
package com.teldavo.cultivation.client.animation.gedang;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GedangRingMesh {
    private GedangRingMesh() {}

    public static void emit(PoseStack pose, VertexConsumer out, Vector3f outward, float age) {
        if (!Float.isFinite(age) || age < 0 || age >= 0.28F
                || !outward.isFinite() || outward.lengthSquared() < 1.0e-10F) return;
        float progress = age / 0.28F;
        // Cubic ease-out. At progress 0.5, eased is 0.875, giving a radius of 6.7/16, and alpha
        // 255 × 0.5^1.4 rounds to 97.
        float eased = 1 - (1 - progress) * (1 - progress) * (1 - progress);
        float radius = (1.8F + 5.6F * eased) / 16;
        // The band width shrinks from 0.85/16 to 0.16/16 as progress goes from 0 to 1.
        float half = (0.85F - 0.69F * progress) / 16;
        int alpha = Math.round(255 * (float) Math.pow(1 - progress, 1.4));
        pose.m_85836_();
        // The ring is built in the XY plane, so +Z is turned onto outward. The ring is then pushed
        // along outward, from 2/16 up to 5.2/16.
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 0, 1), new Vector3f(outward).normalize()));
        pose.m_252880_(0, 0, (2 + 3.2F * progress) / 16);
        for (int i = 0; i < 64; i++) {
            float a0 = (float) (i * Math.PI * 2 / 64);
            float a1 = (float) ((i + 1) * Math.PI * 2 / 64);
            // Each quad runs inner, outer, outer, inner, so winding stays the same all around the
            // ring.
            vertex(pose, out, radius - half, a0, alpha);
            vertex(pose, out, radius, a0, alpha);
            vertex(pose, out, radius, a1, alpha);
            vertex(pose, out, radius - half, a1, alpha);
        }
        pose.m_85849_();
    }

    private static void vertex(PoseStack pose, VertexConsumer out, float r, float a, int alpha) {
        out.m_252986_(pose.m_85850_().m_252922_(), r * (float) Math.cos(a), r * (float) Math.sin(a), 0)
                .m_6122_(255, 255, 255, alpha).m_7421_(0.5F, 0.5F)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), 0, 0, 1).m_5752_();
    }
}
