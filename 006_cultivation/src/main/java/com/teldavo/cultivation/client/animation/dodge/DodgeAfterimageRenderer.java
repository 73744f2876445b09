package com.teldavo.cultivation.client.animation.dodge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Emits an already-captured silhouette through the player model.
 *
 * <p>All pose data comes from the immutable {@link DodgeAfterimages.Snapshot}; the model's
 * previous pose and part visibility are restored afterwards.</p>
 */
public final class DodgeAfterimageRenderer {
    private DodgeAfterimageRenderer() {}

    /**
     * Draws one snapshot at its faded alpha and draws nothing once alpha(now) reaches zero, which
     * happens at LIFE or later after born.
     */
    public static void emit(PlayerModel<?> model, PoseStack modelPose, MultiBufferSource buffers,
                            DodgeAfterimages.Snapshot snapshot, double now, int packedLight) {
        float phaseAlpha = snapshot.alpha(now);
        // Nothing to draw once the sample has faded out.
        if (phaseAlpha <= 0.0f) return;
        Matrix4f[] frames = snapshot.frames();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(snapshot.skin));
        // These flags are read before hideRigidLegs sets them to false. Read inside the try, they
        // would always be false and every bent pants mesh would be skipped.
        boolean rightPants = model.f_103377_.f_104207_;
        boolean leftPants = model.f_103376_.f_104207_;
        // Pose the shared model with the captured frames; the previous pose is saved for reset.
        DodgePlayerPose.applyFrames(model, frames);
        try (DodgeBentLegs.Visibility ignored = DodgeBentLegs.hideRigidLegs(model)) {
            // The model, bent skin legs and bent pants legs all go into one translucent layer,
            // tinted blue and faded by the sample's alpha.
            model.m_7695_(modelPose, consumer, packedLight, OverlayTexture.f_118083_,
                    0.675f, 0.84f, 0.88f, phaseAlpha);
            // The skin pass passes true for both sides, so skin legs are never filtered. Only the
            // pants pass uses the flags captured above.
            DodgeBentLegs.emitTinted(modelPose, consumer, frames, snapshot.slim, false,
                    true, true, packedLight, OverlayTexture.f_118083_,
                    0.675f, 0.84f, 0.88f, phaseAlpha);
            DodgeBentLegs.emitTinted(modelPose, consumer, frames, snapshot.slim, true,
                    rightPants, leftPants, packedLight, OverlayTexture.f_118083_,
                    0.675f, 0.84f, 0.88f, phaseAlpha);
        } finally {
            // The model is shared, so its pose is always restored after this call.
            DodgePlayerPose.reset(model);
        }
    }
}
