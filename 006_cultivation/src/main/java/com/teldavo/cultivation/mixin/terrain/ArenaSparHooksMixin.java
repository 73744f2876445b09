/*
 * Intercepts Forge's living death and living attack dispatch so that SparRuntime can stop a death
 * or block an attack before any event is posted.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class ArenaSparHooksMixin {
    /**
     * Forge treats a true result from onLivingDeath as a cancelled death, so the entity survives
     * whenever preventDeath says so.
     */
    @Inject(method = "onLivingDeath", at = @At("HEAD"), cancellable = true)
    private static void arena2Death(LivingEntity entity,DamageSource source,CallbackInfoReturnable<Boolean> result) { if(SparRuntime.preventDeath(entity)) result.setReturnValue(true); }
    /**
     * A false result from onLivingAttack counts as a cancelled attack, so the damage is dropped
     * whenever blockAttack returns true.
     */
    @Inject(method = "onLivingAttack", at = @At("HEAD"), cancellable = true)
    private static void arena2Attack(LivingEntity entity,DamageSource source,float amount,CallbackInfoReturnable<Boolean> result) { if(SparRuntime.blockAttack(entity,source)) result.setReturnValue(false); }
}
