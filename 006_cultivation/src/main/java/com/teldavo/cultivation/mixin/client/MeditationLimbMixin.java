/*
 * Hooks ModelPart drawing so some parts can be hidden and others drawn with a substitute mesh. The
 * render hook drops a whole part when BaisheHalfPose.hidden reports it. The compile hook drops
 * hidden parts too, and it also cancels when MeditationLimbMesh.render reports that it drew the
 * part itself.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BaisheHalfPose;
import com.teldavo.cultivation.client.MeditationLimbMesh;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ModelPart.class, remap = false)
public abstract class MeditationLimbMixin {

    /**
     * Named and SRG method names are both listed so the hook resolves under either mapping.
     * require = 1 fails startup if neither matches.
     */
    @Inject(method = { "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
                       "m_104306_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V" },
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void cultivation$hideSnakeLeg(PoseStack pose, VertexConsumer out, int light, int overlay,
                                       float r, float g, float b, float a, CallbackInfo ci) {
        if (BaisheHalfPose.hidden((ModelPart) (Object) this)) ci.cancel();
    }

    @Inject(method = { "compile", "m_104290_" }, at = @At("HEAD"),
            cancellable = true, remap = false, require = 1)
    private void cultivation$meditationJoint(PoseStack.Pose pose, VertexConsumer out, int light,
                                       int overlay, float r, float g, float b, float a, CallbackInfo ci) {
        // The hidden check runs first, so a hidden part is never passed to MeditationLimbMesh. A
        // true return from render means its own vertices went to out, so the vanilla cubes are
        // skipped rather than drawn as well.
        if (BaisheHalfPose.hidden((ModelPart) (Object) this)
                || MeditationLimbMesh.render((ModelPart) (Object) this, pose, out, light, overlay, r, g, b, a)) {
            ci.cancel();
        }
    }
}
