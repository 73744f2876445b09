/*
 * Exposes the player's spawnInvulnerableTime counter through PlayerArrivalProtection, so other
 * code can ask whether arrival protection is in effect.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.PlayerArrivalProtection;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = ServerPlayer.class, remap = false)
public abstract class PlayerArrivalProtectionMixin implements PlayerArrivalProtection {
    @Shadow(aliases = "f_8921_", remap = false)
    private int spawnInvulnerableTime;

    @Override
    public boolean cultivation$hasArrivalProtection() {
        // A count of zero or below means unprotected.
        return spawnInvulnerableTime > 0;
    }
}
