/*
 * Stops SectSavedData's sect-member emergency handling whenever SparRuntime.pair reports that the
 * victim and attacker are paired.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SectSavedData.class, remap = false)
public abstract class ArenaSparEmergencyMixin {
    /**
     * Injecting at HEAD means a cancel skips the whole original body, whether or not the hit is
     * lethal; for unpaired fighters the method runs unchanged.
     */
    @Inject(method = "handleSectMemberEmergency", at = @At("HEAD"), cancellable = true)
    private void arena2Emergency(ServerLevel level, LivingEntity victim, LivingEntity attacker, boolean lethal, CallbackInfo callback) { if(SparRuntime.pair(victim,attacker)) callback.cancel(); }
}
