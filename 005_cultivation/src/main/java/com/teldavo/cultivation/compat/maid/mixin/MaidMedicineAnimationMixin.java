/*
 * Replaces the maid's first animated hand item with the medicine preview while cultivation
 * animation 10 is running, so the medicine appears in her hand.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;

import java.util.Arrays;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidMedicineAnimationMixin {
    @Inject(method = "getHandItemsForAnimation", at = @At("RETURN"), cancellable = true, remap = false)
    private void cultivation$medicine(CallbackInfoReturnable<ItemStack[]> result) {
        LivingEntity self = (LivingEntity) (Object) this;
        MaidCultivationState state = MaidCultivationAccess.find(self);
        // Needs a state in animation 10 whose animationUntil is still ahead of the current tick
        // and whose preview stack gives false for m_41619_().
        if (state == null || state.animation() != 10
            || state.animationUntil() <= self.m_9236_().m_46467_()
            || state.medicinePreview().m_41619_()) return;
        // The returned array is copied before it is edited; an empty array comes back as an empty
        // copy.
        ItemStack[] hands = Arrays.copyOf(result.getReturnValue(), result.getReturnValue().length);
        if (hands.length > 0) hands[0] = state.medicinePreview();
        result.setReturnValue(hands);
    }
}
