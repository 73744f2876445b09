/*
 * After LivingEntity computes the damage left by magic absorption, the result is handed to
 * FiniteDamageGuard.beforeAbsorption with the label "magic_absorb", and the method returns
 * whatever the guard gives back.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.event.FiniteDamageGuard;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes the damage left after magic absorption through FiniteDamageGuard. */
@Mixin(value = LivingEntity.class, remap = false)
public abstract class FiniteDamageAbsorbMixin {

    /**
     * At RETURN the amount parameter is the value before absorption, while result holds the value
     * after it; only the latter is passed to the guard.
     */
    @Inject(method = {
                    "getDamageAfterMagicAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F",
                    "m_6515_(Lnet/minecraft/world/damagesource/DamageSource;F)F"},
            at = @At("RETURN"), cancellable = true, remap = false)
    private void cultivation$finiteAfterMagicAbsorb(DamageSource source, float amount,
                                             CallbackInfoReturnable<Float> result) {
        float value = result.getReturnValueF();
        float safe = FiniteDamageGuard.beforeAbsorption((LivingEntity) (Object) this,
                value, "magic_absorb");
        // Exact float comparison decides the overwrite, and a NaN value never equals itself, so
        // the guard's output always replaces it.
        if (safe != value) result.setReturnValue(safe);
    }
}
