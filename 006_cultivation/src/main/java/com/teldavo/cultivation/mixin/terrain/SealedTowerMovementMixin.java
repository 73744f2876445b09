/*
 * Cancels handleMovePlayer or m_7185_ outright for any player SealedTowerRuntime.frozen reports,
 * so that player's movement packets have no effect.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops movement packets from players frozen by a sealed tower. */
@Mixin(value=ServerGamePacketListenerImpl.class,remap=false)
public abstract class SealedTowerMovementMixin {
  @Inject(method={"handleMovePlayer","m_7185_"}, at=@At("HEAD"), cancellable=true, remap=false)
  private void tower274$move(ServerboundMovePlayerPacket packet, CallbackInfo ci){
    ServerPlayer player=((ServerGamePacketListenerImpl)(Object)this).f_9743_;
    // The m_18695_ test on f_8924_ limits the check to the call on the server thread. Cancelling
    // discards the whole packet, rotation included.
    if(player.f_8924_.m_18695_() && SealedTowerRuntime.frozen(player)) ci.cancel();
  }
}
