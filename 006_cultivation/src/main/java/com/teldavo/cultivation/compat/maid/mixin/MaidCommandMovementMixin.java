/*
 * Stops the maid's own movement whenever a cultivation feature has claimed it. canBrainMoving is
 * forced to false if crafting, harvest, TlmMaidCommands, heart-trial preparation or flight owns
 * the maid, or if her cultivation state has a heart-trial session; otherwise the original method
 * decides. travel is cancelled outright where m_9236_().f_46443_ is false while MaidFlight reports
 * flying or landing.
 */
package com.teldavo.cultivation.compat.maid.mixin;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidFlight;
import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.compat.maid.tlm.MaidCraftingTask;
import com.teldavo.cultivation.compat.maid.tlm.MaidHarvestTask;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidCommands;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid", remap = false)
public abstract class MaidCommandMovementMixin {
    @Inject(method = "canBrainMoving", at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$commandMovement(CallbackInfoReturnable<Boolean> result) {
        EntityMaid maid = (EntityMaid) (Object) this;
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (MaidCraftingTask.ownsMovement(maid)
                || maid.getTask() instanceof MaidHarvestTask
                || TlmMaidCommands.controlled(maid)
                || MaidHeartTrial.preparing(maid)
                || MaidFlight.ownsMovement(maid)
                || state != null && MaidHeartTrial.hasSession(state)) {
            result.setReturnValue(false);
        }
    }

    /**
     * require = 1 makes mixin application fail unless one of the two travel names is found.
     */
    @Inject(method = {"travel(Lnet/minecraft/world/phys/Vec3;)V",
            "m_7023_(Lnet/minecraft/world/phys/Vec3;)V"},
            at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void cultivation$flightTravel(Vec3 input, CallbackInfo result) {
        EntityMaid maid = (EntityMaid) (Object) this;
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        if (!maid.m_9236_().f_46443_ && (MaidFlight.flying(state) || MaidFlight.landing(state))) {
            result.cancel();
        }
    }
}
