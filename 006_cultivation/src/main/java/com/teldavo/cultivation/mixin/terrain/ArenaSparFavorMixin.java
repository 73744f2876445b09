/*
 * Lets SparRelations adjust the favorability a wandering cultivator computes toward a target.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.arena.SparRelations;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WanderingCultivatorEntity.class, remap = false)
public abstract class ArenaSparFavorMixin {
    /**
     * At RETURN the original value is already computed and is handed to SparRelations.favor;
     * whatever favor returns replaces it, so returning the base value leaves favorability
     * unchanged.
     */
    @Inject(method = "getFavorabilityToward", at = @At("RETURN"), cancellable = true)
    private void arena2PendingFavor(LivingEntity target,CallbackInfoReturnable<Integer> result) { result.setReturnValue(SparRelations.favor((WanderingCultivatorEntity)(Object)this,target,result.getReturnValue())); }
}
