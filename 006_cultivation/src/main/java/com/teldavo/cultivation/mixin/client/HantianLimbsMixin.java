/*
 * Lets `HantianLimbMeshes` replace whole-model rendering for humanoid models. When its `render`
 * call returns true, the vanilla body-part drawing is cancelled. Models that are not humanoid, and
 * false results, fall through to the normal path.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.hantian.HantianLimbMeshes;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.HumanoidModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AgeableListModel.class, remap = false)
public abstract class HantianLimbsMixin {

    @Inject(method = {"renderToBuffer", "m_7695_"}, at = @At("HEAD"),
            cancellable = true, require = 1, remap = false)
    private void cultivation$splitLimbs(PoseStack pose, VertexConsumer out, int light, int overlay,
                                        float r, float g, float b, float alpha, CallbackInfo ci) {
        // The check goes through Object because the mixin class is not a `HumanoidModel` at
        // compile time. Thanks to `&&`, `render` is called only for humanoid models.
        if ((Object) this instanceof HumanoidModel<?> model
                && HantianLimbMeshes.render(model, pose, out, light, overlay, r, g, b, alpha)) {
            ci.cancel();
        }
    }
}
