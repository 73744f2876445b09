/*
 * Makes a mob report no controlling passenger while its m_146895_ passenger is a
 * WanderingCultivatorEntity that NpcBeastKeepers counts as mounted. Callers asking who steers the
 * mob then get null instead of that cultivator.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.cultivation.yuling.NpcBeastKeepers;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Mob.class, remap = false)
public abstract class BeastKeeperMobMixin {
    @Inject(method = {"getControllingPassenger", "m_6688_"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void teldavo$independentPactAi(CallbackInfoReturnable<LivingEntity> ci) {
        Mob pet = (Mob) (Object) this;
        // Any other passenger, no passenger, or a cultivator not counted as mounted leaves the
        // vanilla result untouched.
        if (!(pet.m_146895_() instanceof WanderingCultivatorEntity n) || !NpcBeastKeepers.mounted(n))
            return;
		ci.setReturnValue(null);
    }
}
