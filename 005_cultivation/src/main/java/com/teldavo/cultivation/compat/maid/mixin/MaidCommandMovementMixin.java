/*
 * Stops the maid's brain-driven movement by forcing canBrainMoving to return false while her task
 * is MaidCommandTask or MaidHeartTrial reports her as preparing.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.compat.maid.tlm.MaidCommandTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidCommandMovementMixin {

    @Inject(method = "canBrainMoving", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$commandMovement(CallbackInfoReturnable<Boolean> result) {
        if (((EntityMaid) (Object) this).getTask().getUid().equals(MaidCommandTask.ID)
            || MaidHeartTrial.preparing((EntityMaid) (Object) this)) {
            // Only false is ever forced; in every other case the original canBrainMoving runs and
            // decides.
            result.setReturnValue(false);
        }
    }
}
