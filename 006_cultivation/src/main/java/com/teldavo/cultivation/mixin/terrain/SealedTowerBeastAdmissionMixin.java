/*
 * Short-circuits BeastTalismanStorage.release at its head. When SealedTowerRuntime.isolatedActor
 * reports the actor isolated, release returns null and its body never runs.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;
import com.teldavo.cultivation.cultivation.yuling.BeastTalismanStorage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** An actor isolated by a sealed tower may not release the stored beast. */
@Mixin(value=BeastTalismanStorage.class,remap=false)
public abstract class SealedTowerBeastAdmissionMixin {
  @Inject(method="release", at=@At("HEAD"), cancellable=true)
  private void tower274$release(LivingEntity actor, ItemStack paper, CallbackInfoReturnable<Mob> ci){
    // The paper stack is not examined; the actor alone decides the outcome.
    if(SealedTowerRuntime.isolatedActor(actor)) ci.setReturnValue(null);
  }
}
