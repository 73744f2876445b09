/*
 * Stops the global weather cycle in dongtian levels. It also brackets every chunk tick, entity
 * tick and passenger tick with a DongtianClimateRuntime.enter call at HEAD and a leave call at
 * RETURN. A chunk enters with its m_151394_(96) position, and an entity or passenger enters with
 * its own m_20183_ position.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Scopes the local climate to whatever chunk or entity is currently ticking
@Mixin(value = ServerLevel.class,remap = false)
public abstract class DongtianClimateTickMixin {
    /**
     * Cancelling at HEAD skips the vanilla weather advance entirely in dongtian levels, so the
     * only precipitation there is what the local climate overrides report.
     */
    @Inject(method = {"advanceWeatherCycle","m_184096_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$localWeather(CallbackInfo callback) { if(DongtianRules.isDongtian((ServerLevel)(Object)this))callback.cancel(); }
    /**
     * enter and leave are called for every server level, dongtian or not; any filtering is left to
     * DongtianClimateRuntime.
     */
    @Inject(method = {"tickChunk","m_8714_"}, at = @At("HEAD"), remap = false)
    private void cultivation$chunkStart(LevelChunk chunk,int speed,CallbackInfo callback) { DongtianClimateRuntime.enter((ServerLevel)(Object)this,chunk.m_7697_().m_151394_(96)); }
    @Inject(method = {"tickChunk","m_8714_"}, at = @At("RETURN"), remap = false)
    private void cultivation$chunkEnd(LevelChunk chunk,int speed,CallbackInfo callback) { DongtianClimateRuntime.leave((ServerLevel)(Object)this); }
    @Inject(method = {"tickNonPassenger","m_8647_"}, at = @At("HEAD"), remap = false)
    private void cultivation$entityStart(Entity entity,CallbackInfo callback) { DongtianClimateRuntime.enter((ServerLevel)(Object)this,entity.m_20183_()); }
    /**
     * When the vanilla entity tick ticks passengers, those calls nest: the vehicle enters first,
     * then each passenger enters and leaves, and only then does the vehicle leave.
     */
    @Inject(method = {"tickNonPassenger","m_8647_"}, at = @At("RETURN"), remap = false)
    private void cultivation$entityEnd(Entity entity,CallbackInfo callback) { DongtianClimateRuntime.leave((ServerLevel)(Object)this); }
    /**
     * The position comes from the passenger, not the vehicle, so each rider is scoped to its own
     * position.
     */
    @Inject(method = {"tickPassenger","m_8662_"}, at = @At("HEAD"), remap = false)
    private void cultivation$passengerStart(Entity vehicle,Entity entity,CallbackInfo callback) { DongtianClimateRuntime.enter((ServerLevel)(Object)this,entity.m_20183_()); }
    @Inject(method = {"tickPassenger","m_8662_"}, at = @At("RETURN"), remap = false)
    private void cultivation$passengerEnd(Entity vehicle,Entity entity,CallbackInfo callback) { DongtianClimateRuntime.leave((ServerLevel)(Object)this); }
}
