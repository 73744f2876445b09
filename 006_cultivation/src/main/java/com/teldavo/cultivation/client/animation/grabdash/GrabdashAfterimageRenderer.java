/*
 * Draws one afterimage snapshot as a translucent, tinted copy of the player model. It takes its
 * fade from the snapshot's age and poses the shared model with the snapshot's copied bone frames.
 * It then renders the model with four parts' flags cleared and emits the bent-leg meshes for the
 * skin and pants layers. The model's pose is restored in every case before returning.
 */
package com.teldavo.cultivation.client.animation.grabdash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws a tinted, fading afterimage of the player model posed from a captured snapshot.
 */
public final class GrabdashAfterimageRenderer {
    private GrabdashAfterimageRenderer() {
    }

    public static void emit(
        PlayerModel<?> model,
        PoseStack modelPose,
        MultiBufferSource buffers,
        GrabdashAfterimages.Snapshot snapshot,
        double now,
        int light
    ) {
        float alpha = snapshot.alpha(now);
        // Snapshots that have fully faded draw nothing, and the model is not posed for them.
        if (alpha <= 0.0F) {
            return;
        }
        Matrix4f[] frames = snapshot.frames();
        VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(snapshot.skin));
        // These flags are read before hideRigidLegs sets them false; read inside the try, the
        // pants pass would skip both legs.
        boolean rp = model.f_103377_.f_104207_;
        boolean lp = model.f_103376_.f_104207_;
        GrabdashPlayerPose.applyFrames(model, frames);
        try (GrabdashBentLegs.Visibility ignored = GrabdashBentLegs.hideRigidLegs(model)) {
            model.m_7695_(
                modelPose, out, light, OverlayTexture.f_118083_,
                0.675F, 0.84F, 0.88F, alpha
            );
            GrabdashBentLegs.emitTinted(
                modelPose, out, frames, snapshot.slim, false, true, true,
                light, OverlayTexture.f_118083_, 0.675F, 0.84F, 0.88F, alpha
            );
            GrabdashBentLegs.emitTinted(
                modelPose, out, frames, snapshot.slim, true, rp, lp,
                light, OverlayTexture.f_118083_, 0.675F, 0.84F, 0.88F, alpha
            );
        } finally {
            // The Visibility resource closes before this finally block runs, so the leg flags come
            // back first; reset then restores the pose that applyFrames saved.
            GrabdashPlayerPose.reset(model);
        }
    }

}
