/*
 * Draws a BeastArtMesh frame as colored quads, either directly with a given opacity or through
 * animated. animated turns elapsed time into a grow-in scale, a fade-out at the end and a mesh
 * time that starts once the opening has passed.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class BeastArtMeshRenderer {
    private BeastArtMeshRenderer() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, BeastArtMesh.Art art, double seconds, float scale, float opacity) {
        // Non-finite time or scale, or non-positive scale or opacity, draws nothing.
        if (!Double.isFinite(seconds) || !Float.isFinite(scale) || scale <= 0 || opacity <= 0) return;
        pose.m_85836_();
        // scale is passed with y and z negated.
        pose.m_85841_(scale, -scale, -scale);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        for (BeastArtMesh.Face face : BeastArtMesh.frame(art, seconds)) {
            vertex(consumer, matrix, face.a(), face.rgb(), face.alpha() * opacity);
            vertex(consumer, matrix, face.b(), face.rgb(), face.alpha() * opacity);
            vertex(consumer, matrix, face.c(), face.rgb(), face.alpha() * opacity);
            vertex(consumer, matrix, face.d(), face.rgb(), face.alpha() * opacity);
        }
        pose.m_85849_();
    }

    public static void animated(PoseStack pose, MultiBufferSource buffers, BeastArtMesh.Art art, float seconds, float opening, float duration, float scale) {
        // Example with opening 1 and duration 5: at 0.5 s the effect draws at half scale with mesh
        // time 0. At 4.8 s, fade is 0.4 and mesh time is 3.8. HALO and VEIL stay hidden until the
        // opening ends.
        if (seconds < 0 || seconds >= duration) return;
        float grow = Math.min(1f, seconds / Math.max(0.1f, opening));
        if ((art == BeastArtMesh.Art.HALO || art == BeastArtMesh.Art.VEIL) && seconds < opening) return;
        float fade = Math.min(1f, (duration - seconds) / 0.5f);
        render(pose, buffers, art, Math.max(0, seconds - opening), scale * Math.max(0.03f, grow), fade);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, BeastArtMesh.Point p, int rgb, float alpha) {
        // Splits 0xRRGGBB into 0..1 channels and clamps alpha, which face alpha times opacity
        // could push outside 0..1.
        out.m_252986_(matrix, (float) p.x(), (float) p.y(), (float) p.z())
                .m_85950_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, Math.min(1f, Math.max(0f, alpha)))
                .m_5752_();
    }
}
