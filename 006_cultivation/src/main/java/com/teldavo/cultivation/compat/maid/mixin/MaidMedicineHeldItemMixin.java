/*
 * Adjusts the maid's held-item layer in both listed renderer classes. While
 * CompanionMeditationClient.blend reports any meditation, the whole layer render is skipped, so no
 * held items are drawn. Otherwise the layer's main-hand lookup is redirected to
 * cultivation$medicineStack, which gives the medicine preview during its animation and the real
 * main-hand item at all other times.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "com.github.tartaricacid.touhoulittlemaid.client.renderer.entity.layer.LayerMaidHeldItem",
        "com.github.tartaricacid.touhoulittlemaid.client.renderer.entity.geckolayer.GeckoLayerMaidHeld"
}, remap = false)
public abstract class MaidMedicineHeldItemMixin {
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/Mob;FFFFFF)V",
            at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void cultivation$meditationHands(PoseStack pose, MultiBufferSource buffers, int light, Mob body,
            float limbSwing, float limbSwingAmount, float partialTick,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (CompanionMeditationClient.blend(body) > 0.0F) {
            ci.cancel();
        }
    }

    // Each redirect has require = 0, but the shared group with min 1 and max 1 demands that
    // exactly one of the two call forms is redirected, whichever name the render method uses.
    @Redirect(method = "render", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;getMainHandItem()Lnet/minecraft/world/item/ItemStack;",
                    remap = false), remap = false)
    @Group(name = "cultivationMedicineHand", min = 1, max = 1)
    private ItemStack cultivation$medicineNamed(Mob body) {
        return cultivation$medicineStack(body);
    }

    @Redirect(method = "render", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Mob;m_21205_()Lnet/minecraft/world/item/ItemStack;",
                    remap = false), remap = false)
    @Group(name = "cultivationMedicineHand", min = 1, max = 1)
    private ItemStack cultivation$medicineSrg(Mob body) {
        return cultivation$medicineStack(body);
    }

    @Unique
    private static ItemStack cultivation$medicineStack(Mob body) {
        MaidCultivationState state = MaidCultivationAccess.find(body);
        // The preview applies only for animation 10 while animationUntil is strictly later than
        // m_46467_(). For example, with animationUntil 1200 it shows at 1199 and switches back at
        // 1200. A preview that passes m_41619_() also falls back to m_21205_().
        return state != null && state.animation() == 10
                && state.animationUntil() > body.m_9236_().m_46467_()
                && !state.medicinePreview().m_41619_()
                ? state.medicinePreview() : body.m_21205_();
    }
}
