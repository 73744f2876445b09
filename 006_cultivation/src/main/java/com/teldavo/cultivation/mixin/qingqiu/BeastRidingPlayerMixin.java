/*
 * Forces wantsToStopRiding to false for a player whose vehicle is a beast body, under conditions
 * reported by BeastRiding and QinglongPose.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.qinglong.QinglongPose;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, remap = false)
public abstract class BeastRidingPlayerMixin {
    /**
     * Keeps the rider on a beast body while the initial sneak dismount is suppressed or the
     * vehicle is in dragon beast pose.
     */
    @Inject(method = { "wantsToStopRiding", "m_36342_" }, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void teldavo$dragonDescent(CallbackInfoReturnable<Boolean> ci) {
        Player rider = (Player) (Object) this;
        Entity vehicle = rider.m_20202_();
        // The m_20202_ result is handed to BeastRiding.body with no null check here. A false
        // answer leaves vanilla's result.
        if (!BeastRiding.body(vehicle)) return;
        // The sneak suppression is tested first. The dragon pose only counts for a LivingEntity
        // vehicle. If neither holds, the vanilla answer stands.
        if (BeastRiding.suppressInitialSneakDismount(rider)
                || vehicle instanceof LivingEntity living && QinglongPose.beast(living))
            ci.setReturnValue(false);
    }
}
