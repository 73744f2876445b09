/*
 * Wraps Forge's static onLivingHurt hook at every return, so its final amount goes through
 * FiniteDamageGuard.beforeAbsorption with the label "living_hurt".
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.event.FiniteDamageGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes the amount returned by Forge's living-hurt hook through FiniteDamageGuard. */
@Mixin(value = ForgeHooks.class, remap = false)
public abstract class FiniteDamageHurtMixin {

    /**
     * The injector is static because the target is static. The amount parameter is the incoming
     * value, and the return value read below is the hook's output.
     */
    @Inject(method = "onLivingHurt(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)F",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void cultivation$finiteLivingHurt(LivingEntity entity, DamageSource source,
                                              float amount, CallbackInfoReturnable<Float> result) {
        float value = result.getReturnValueF();
        float safe = FiniteDamageGuard.beforeAbsorption(entity, value, "living_hurt");
        // The result is replaced only when the guard returned a different float, the same rule as
        // the magic absorption hook.
        if (safe != value) result.setReturnValue(safe);
    }
}
