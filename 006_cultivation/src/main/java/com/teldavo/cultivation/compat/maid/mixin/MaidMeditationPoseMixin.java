/*
 * Makes a meditating maid kneel with empty hands where m_9236_().f_46443_ is true.
 * cultivation$meditating requires that flag and a blend above zero from CompanionMeditationClient.
 * While it holds, isMaidInSittingPose returns true and getHandItemsForAnimation returns a new
 * two-slot array of ItemStack.f_41583_. Both methods otherwise run unchanged.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.teldavo.cultivation.client.CompanionMeditationClient;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidMeditationPoseMixin {
    private boolean cultivation$meditating() {
        LivingEntity maid = (LivingEntity) (Object) this;
        // The flag is tested first, so blend is never called when it is false.
        return maid.m_9236_().f_46443_ && CompanionMeditationClient.blend(maid) > 0.0F;
    }

    @Inject(method = "isMaidInSittingPose", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$nativeKneeling(CallbackInfoReturnable<Boolean> ci) {
        if (cultivation$meditating()) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "getHandItemsForAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$restHands(CallbackInfoReturnable<ItemStack[]> ci) {
        if (cultivation$meditating()) {
            ci.setReturnValue(new ItemStack[]{ItemStack.f_41583_, ItemStack.f_41583_});
        }
    }
}
