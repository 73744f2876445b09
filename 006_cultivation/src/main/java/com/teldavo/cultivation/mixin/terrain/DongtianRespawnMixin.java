/*
 * Hooks the head of PlayerList respawn so DongtianSleep.prepareRespawn handles the player before
 * any respawn work begins.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianSleep;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prepares Dongtian respawn handling before PlayerList respawns the player. */
@Mixin(value = PlayerList.class, remap = false)
public abstract class DongtianRespawnMixin {

    /**
     * Both the readable name and m_11236_ are listed so the injection finds its target under
     * either name.
     */
    @Inject(method = {"respawn", "m_11236_"}, at = @At("HEAD"), remap = false)
    private void cultivation$bedAdmission(ServerPlayer player, boolean keepEverything,
                                           CallbackInfoReturnable<ServerPlayer> cir) {
        // The hook never cancels, so respawn always continues and returns its normal result.
        DongtianSleep.prepareRespawn(player);
    }
}
