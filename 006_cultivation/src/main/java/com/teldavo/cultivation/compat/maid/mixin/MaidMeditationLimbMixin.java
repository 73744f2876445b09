/*
 * Lets MaidMeditationPose.render take over the compile step of any BedrockPart. The part itself
 * and every render argument are passed through. A true result cancels the part's own compile for
 * that call, and false lets it run normally. With require = 1, mixin application fails if compile
 * is not found.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.compat.maid.tlm.MaidMeditationPose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.simplebedrockmodel.client.bedrock.model.BedrockPart", remap = false)
public abstract class MaidMeditationLimbMixin {
    @Inject(method = "compile", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void cultivation$pairedJoint(PoseStack.Pose pose, VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        if (MaidMeditationPose.render((BedrockPart) (Object) this, pose, out,
                light, overlay, red, green, blue, alpha)) {
            ci.cancel();
        }
    }
}
