/*
 * Lets `BaisheHalfPose` adjust where held items attach by running after the model has moved the
 * pose stack to the hand.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BaisheHalfPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Both classes are targeted, so the hook runs in whichever class's `translateToHand` body is
 * executed.
 */
@Mixin(value = {HumanoidModel.class, PlayerModel.class}, remap = false)
public abstract class BaisheHeldItemMixin {

    @Inject(method = {"translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
                    "m_6002_(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V"},
            at = @At("TAIL"), require = 1, remap = false)
    private void cultivation$elbowGrip(HumanoidArm side, PoseStack pose, CallbackInfo ci) {
        // TAIL places this call after the model's own hand transform, so `BaisheHalfPose.hand`
        // adjusts the final grip position. The cast goes through Object because the mixin class is
        // not a `HumanoidModel` at compile time.
        BaisheHalfPose.hand((HumanoidModel<?>) (Object) this, side, pose);
    }
}
