/*
 * Adds sealed-tower freezing to TimeStasisHandler. For an entity SealedTowerRuntime.frozen
 * accepts, isEntityStopped answers true; for a frozen player, canPerformStoppedTimeAction answers
 * false. Both run before the handler's own logic.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;
import com.teldavo.cultivation.event.TimeStasisHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entities frozen by a sealed tower count as time-stopped and cannot cast. */
@Mixin(value=TimeStasisHandler.class,remap=false)
public abstract class SealedTowerFreezeMixin {
  @Inject(method="isEntityStopped", at=@At("HEAD"), cancellable=true)
  private static void tower274$stopped(Entity e, CallbackInfoReturnable<Boolean> ci){
    // A null entity skips the frozen lookup, and so does any entity that is not frozen; both fall
    // through to the handler.
    if(e!=null && SealedTowerRuntime.frozen(e)) ci.setReturnValue(true);
  }

  @Inject(method="canPerformStoppedTimeAction", at=@At("HEAD"), cancellable=true)
  private static void tower274$cast(ServerPlayer p, Spell spell, CallbackInfoReturnable<Boolean> ci){
    // The spell plays no part; a player that is not frozen falls through to the handler's own
    // rule.
    if(SealedTowerRuntime.frozen(p)) ci.setReturnValue(false);
  }
}
