/*
 * Gives ShiyuanBurrowHandler the first say over each player's travel step, handing it the player
 * and the movement input.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.event.ShiyuanBurrowHandler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the burrow handler take over player travel, skipping vanilla movement when it does. */
@Mixin(value = Player.class, remap = false)
public abstract class ShiyuanBurrowTravelMixin {

    @Inject(method = {"travel(Lnet/minecraft/world/phys/Vec3;)V", "m_7023_"},
            at = @At("HEAD"), cancellable = true, remap = false)
    private void shiyuanTravel(Vec3 input, CallbackInfo ci) {
        // A true result cancels vanilla travel for this call, so true has to mean the handler has
        // dealt with the movement itself. False leaves normal movement running.
        if (ShiyuanBurrowHandler.travel((Player) (Object) this, input)) ci.cancel();
    }

}
