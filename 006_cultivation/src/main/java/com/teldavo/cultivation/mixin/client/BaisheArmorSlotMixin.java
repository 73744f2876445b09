/*
 * Suppresses armor rendering for one equipment slot whenever `BaisheHalfPose.hidesArmor` reports
 * that the wearer's pose hides that slot.
 */
package com.teldavo.cultivation.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.BaisheHalfPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HumanoidArmorLayer.class, remap = false)
public abstract class BaisheArmorSlotMixin {

    /**
     * Injecting at HEAD with cancellation skips the whole piece before anything is drawn. Both the
     * readable name and the `m_` name are listed so the hook matches under either mapping.
     * `require = 1` makes loading fail if neither name matches.
     */
    @Inject(method = {"renderArmorPiece", "m_117118_"}, at = @At("HEAD"),
            cancellable = true, require = 1, remap = false)
    private void cultivation$hideSnakeArmor(PoseStack pose, MultiBufferSource buffers, LivingEntity wearer,
                                            EquipmentSlot slot, int light, HumanoidModel<?> model,
                                            CallbackInfo callback) {
        if (BaisheHalfPose.hidesArmor(wearer, slot)) {
            callback.cancel();
        }
    }
}
