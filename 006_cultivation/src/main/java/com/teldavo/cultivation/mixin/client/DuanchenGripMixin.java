/*
 * Intercepts per-arm held-item rendering and lets several custom poses take over, checked in a
 * fixed order. The first condition that holds cancels the vanilla drawing, and the `else if` chain
 * means later poses are not consulted. Meditation hides held items outright whenever its blend is
 * above zero. The Qingyuan and Tianku pose helpers receive the buffers and light, and their true
 * result cancels the vanilla draw. Moyuan is asked only for the arm equal to `owner.m_5737_()`, so
 * the other arm always falls through to the later checks.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.client.model.MoyuanPlayerPose;
import com.teldavo.cultivation.qingyuan.QingyuanPlayerPose;
import com.teldavo.cultivation.tianku.TiankuPlayerPose;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandLayer.class, remap = false)
public abstract class DuanchenGripMixin {

    @Inject(method = {"renderArmWithItem", "m_117184_"}, at = @At("HEAD"),
            cancellable = true, require = 1, remap = false)
    private void cultivation$duanchen(LivingEntity owner, ItemStack stack,
                                      ItemDisplayContext context, HumanoidArm arm,
                                      PoseStack pose, MultiBufferSource buffers,
                                      int light, CallbackInfo ci) {
        // The blend is checked before any pose helper runs, so a partly blended meditation
        // suppresses items even while another pose is active.
        if (CompanionMeditationClient.blend(owner) > 0.0F) {
            ci.cancel();
        } else if (QingyuanPlayerPose.held(owner, stack, arm, pose, buffers, light)) {
            ci.cancel();
        } else if (TiankuPlayerPose.held(owner, stack, arm, pose, buffers, light)) {
            ci.cancel();
        } else if (arm == owner.m_5737_() && MoyuanPlayerPose.held(owner, stack, pose, buffers, light)) {
            ci.cancel();
        }
    }
}
