/*
 * Drops container button click packets on the server when SectTerritoryProtection.guardMenu
 * rejects the click for the sending player and their menu.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, remap = false)
public abstract class SectTerritoryMenuMixin {

    /** Cancels container button clicks that territory protection rejects. */
    @Inject(method = {"handleContainerButtonClick", "m_6557_"},
        at = @At("HEAD"), cancellable = true, remap = false)
    private void teldavo$territoryButton(
        ServerboundContainerButtonClickPacket packet,
        CallbackInfo ci) {
        // The player comes from the listener's own field, which the cast through Object makes
        // reachable from the mixin.
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this)
            .f_9743_;
        // The guard is consulted only when the check on the player's server passes. Otherwise the
        // packet goes on to the original handler untouched, and it does so too whenever guardMenu
        // returns true.
        if (player.f_8924_.m_18695_()
            && !SectTerritoryProtection.guardMenu(player, player.f_36096_)) {
            ci.cancel();
        }
    }

}
