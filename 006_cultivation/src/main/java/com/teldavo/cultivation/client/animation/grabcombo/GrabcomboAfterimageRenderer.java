/*
 * Draws one faded, tinted afterimage by posing the shared player model from the snapshot's stored
 * bone frames, hiding its rigid legs, then drawing the body and the rig's bent leg meshes for the
 * skin and pants layers. Leg visibility comes back when the try block's resource closes, and the
 * pose is reset in the finally block, so the model is left as it was even if drawing throws.
 */
package com.teldavo.cultivation.client.animation.grabcombo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/** Emits a tinted afterimage of a captured grabcombo pose. */
public final class GrabcomboAfterimageRenderer {

    private GrabcomboAfterimageRenderer() {
    }

    public static void emit(
        PlayerModel<?> model,
        PoseStack modelPose,
        MultiBufferSource buffers,
        GrabcomboAfterimages.Snapshot snapshot,
        double now,
        int light) {
        // Fully faded snapshots draw nothing and leave the model untouched.
        float alpha = snapshot.alpha(now);
        if (alpha <= 0.0F) return;
        Matrix4f[] frames = snapshot.frames();
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(snapshot.skin));
        // These flags are read before hideRigidLegs sets them to false; read afterwards, both
        // pants meshes would always be skipped.
        boolean rightPants = model.f_103377_.f_104207_;
        boolean leftPants = model.f_103376_.f_104207_;
        GrabcomboPlayerPose.applyFrames(model, frames);
        try (GrabcomboBentLegs.Visibility hidden = GrabcomboBentLegs.hideRigidLegs(model)) {
            model.m_7695_(
                modelPose,
                out,
                light,
                OverlayTexture.f_118083_,
                0.675F,
                0.84F,
                0.88F,
                alpha);
            // Skin pass: the two pants flags are only checked in the pants pass, so true has no
            // effect here. The 0.675, 0.84, 0.88 tint is repeated in all three calls.
            GrabcomboBentLegs.emitTinted(
                modelPose,
                out,
                frames,
                snapshot.slim,
                false,
                true,
                true,
                light,
                OverlayTexture.f_118083_,
                0.675F,
                0.84F,
                0.88F,
                alpha);
            GrabcomboBentLegs.emitTinted(
                modelPose,
                out,
                frames,
                snapshot.slim,
                true,
                rightPants,
                leftPants,
                light,
                OverlayTexture.f_118083_,
                0.675F,
                0.84F,
                0.88F,
                alpha);
        } finally {
            GrabcomboPlayerPose.reset(model);
        }
    }
}
