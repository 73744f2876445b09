/*
 * Draws a hit ring that lasts 0.24 seconds of age, growing and fading linearly, built from 48
 * quads in the z = 0 plane of the current pose.
 */
package com.teldavo.cultivation.client.animation.kick;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Expanding, fading white ring drawn on the hit plane. */
public final class KickImpactRing {
    private KickImpactRing() {
    }

    public static void emit(PoseStack poseStack, VertexConsumer consumer, double ageSeconds) {
        // A non-finite age, or one outside [0, 0.24), draws nothing.
        if (!Double.isFinite(ageSeconds) || ageSeconds < 0 || ageSeconds >= 0.24) return;
        double progress = ageSeconds / 0.24;
        double radius = 0.1875 + progress * 0.525;
        double inner = radius * 0.8;
        // Example at 0.12 s: progress 0.5, outer radius 0.45, inner radius 0.36, alpha 108.
        int alpha = (int) (217.0 * (1 - progress));
        for (int i = 0; i < 48; i++) {
            double one = Math.PI * 2 * i / 48;
            double two = Math.PI * 2 * (i + 1) / 48;
            // Each quad spans angles i and i+1, so the last quad ends at 2π and closes the ring.
            vertex(poseStack, consumer, inner, one, alpha);
            vertex(poseStack, consumer, radius, one, alpha);
            vertex(poseStack, consumer, radius, two, alpha);
            vertex(poseStack, consumer, inner, two, alpha);
        }
    }

    private static void vertex(PoseStack stack, VertexConsumer consumer, double radius, double angle, int alpha) {
        consumer.m_252986_(stack.m_85850_().m_252922_(), (float) (Math.cos(angle) * radius), (float) (Math.sin(angle) * radius), 0F)
                .m_6122_(255, 255, 255, alpha).m_5752_();
    }
}
