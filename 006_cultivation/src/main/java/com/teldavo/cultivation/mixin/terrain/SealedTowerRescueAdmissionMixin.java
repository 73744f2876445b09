/*
 * Short-circuits WeaselGratitude.landing with a null result whenever SealedTowerRuntime reports
 * the beneficiary as an isolated actor, before the original body runs.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WeaselGratitude.class, remap = false)
public abstract class SealedTowerRescueAdmissionMixin {

    @Inject(method = "landing", at = @At("HEAD"), cancellable = true)
    private static void tower274$rescue(LivingEntity traveler,
                                        LivingEntity beneficiary,
                                        CallbackInfoReturnable<Vec3> ci) {
        // Only the beneficiary is tested and the traveler argument plays no part. For any other
        // beneficiary, the original landing computation runs unchanged.
        if (SealedTowerRuntime.isolatedActor(beneficiary)) {
            ci.setReturnValue(null);
        }
    }

}
