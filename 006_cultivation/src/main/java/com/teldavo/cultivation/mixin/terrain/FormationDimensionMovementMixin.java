/*
 * Cancels ServerPlayer.teleportTo into an explicit destination level when
 * FormationMovementGuard.denies the arrival point there. The player then stays where it was, and
 * FormationMovementGuard.rejected is told.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.block.formation.FormationMovementGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels player teleports into a level when the formation guard denies the arrival point. */
@Mixin(value = ServerPlayer.class, remap = false)
public abstract class FormationDimensionMovementMixin {
    @Inject(method = { "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V",
            "m_8999_(Lnet/minecraft/server/level/ServerLevel;DDDFF)V" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$wardArrival(ServerLevel destination, double x, double y, double z, float yaw, float pitch, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        // The point is judged in the destination level, not the player's current one; yaw and
        // pitch play no part.
        if (FormationMovementGuard.denies(self, destination, new Vec3(x, y, z))) {
            ci.cancel(); FormationMovementGuard.rejected(self);
        }
    }
}
