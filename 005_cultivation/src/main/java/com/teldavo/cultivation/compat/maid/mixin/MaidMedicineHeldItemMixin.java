/*
 * Makes the classic and Gecko held-item render layers draw the medicine preview in place of the
 * main-hand item. It uses the same animation-10 test as MaidMedicineAnimationMixin.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
    "com.github.tartaricacid.touhoulittlemaid.client.renderer.entity.layer.LayerMaidHeldItem",
    "com.github.tartaricacid.touhoulittlemaid.client.renderer.entity.geckolayer.GeckoLayerMaidHeld"
}, remap = false)
public abstract class MaidMedicineHeldItemMixin {
    // Both redirects target the same held-item call under two names. Each has require = 0, and the
    // group's min and max of 1 demand that exactly one of them applies.
    @Redirect(method = "render", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Mob;getMainHandItem()Lnet/minecraft/world/item/ItemStack;",
        remap = false), require = 0, remap = false)
    @Group(name = "cultivationMedicineHand", min = 1, max = 1)
    private ItemStack cultivation$medicineNamed(Mob self) {
        return cultivation$medicineStack(self);
    }

    @Redirect(method = "render", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Mob;m_21205_()Lnet/minecraft/world/item/ItemStack;",
        remap = false), require = 0, remap = false)
    @Group(name = "cultivationMedicineHand", min = 1, max = 1)
    private ItemStack cultivation$medicineSrg(Mob self) {
        return cultivation$medicineStack(self);
    }

    @Unique
    private static ItemStack cultivation$medicineStack(Mob self) {
        MaidCultivationState state = MaidCultivationAccess.find(self);
        return state != null && state.animation() == 10
            && state.animationUntil() > self.m_9236_().m_46467_()
            && !state.medicinePreview().m_41619_()
            ? state.medicinePreview() : self.m_21205_();
    }
}
