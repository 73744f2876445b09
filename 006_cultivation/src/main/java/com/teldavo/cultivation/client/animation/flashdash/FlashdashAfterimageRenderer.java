/*
 * Draws one fading afterimage of the player model from a stored snapshot. It poses the shared
 * model with the snapshot's bone frames and hides the rigid leg parts. It then emits the body and
 * both bent-leg passes into one translucent buffer with the same fixed tint and alpha. The model's
 * pose is restored afterwards, even if drawing throws.
 */
package com.teldavo.cultivation.client.animation.flashdash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

public final class FlashdashAfterimageRenderer {
    private FlashdashAfterimageRenderer() {}

    public static void emit(
            PlayerModel<?> model,
            PoseStack modelPose,
            MultiBufferSource buffers,
            FlashdashAfterimages.Snapshot snapshot,
            double now,
            int light) {
        float alpha = snapshot.alpha(now);
        // A snapshot at or past its lifetime gives alpha 0, so nothing is drawn and the model is
        // never posed.
        if (alpha <= 0f) return;
        Matrix4f[] frames = snapshot.frames();
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(snapshot.skin));
        // These flags are read before hideRigidLegs runs, because it clears them; the pants pass
        // needs the caller's values.
        boolean rp = model.f_103377_.f_104207_, lp = model.f_103376_.f_104207_;
        FlashdashPlayerPose.applyFrames(model, frames);
        try (FlashdashBentLegs.Visibility ignored = FlashdashBentLegs.hideRigidLegs(model)) {
            model.m_7695_(modelPose, out, light, OverlayTexture.f_118083_, 0.675f, 0.84f, 0.88f, alpha);
            // The skin pass draws both legs, while the pants pass below draws only the sides whose
            // flag was set.
            FlashdashBentLegs.emitTinted(modelPose, out, frames, snapshot.slim, false, true, true, light,
                    OverlayTexture.f_118083_, 0.675f, 0.84f, 0.88f, alpha);
            FlashdashBentLegs.emitTinted(modelPose, out, frames, snapshot.slim, true, rp, lp, light,
                    OverlayTexture.f_118083_, 0.675f, 0.84f, 0.88f, alpha);
        } finally {
            // This runs even when drawing throws, so the shared model is not left in the
            // afterimage pose for the next render.
            FlashdashPlayerPose.reset(model);
        }
    }
}
