/*
 * Overrides a level's day time, rain, thunder, sky darkness and day check with values from
 * DongtianClimateRuntime. A null from the runtime means no override, and the vanilla method runs.
 * Rain at a given position works differently: in a dongtian server level it is always decided
 * here, from the local climate at that position plus the usual exposure checks.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianClimate;
import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Level.class,remap = false)
public abstract class DongtianClimateLevelMixin {
    /**
     * localTime returning null means no local time applies, so getDayTime continues normally.
     */
    @Inject(method = {"getDayTime","m_46468_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$time(CallbackInfoReturnable<Long> callback) { Long time=DongtianClimateRuntime.localTime((Level)(Object)this); if(time!=null)callback.setReturnValue(time); }
    @Inject(method = {"getRainLevel","m_46722_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$rain(float partialTick,CallbackInfoReturnable<Float> callback) { Float rain=DongtianClimateRuntime.precipitation((Level)(Object)this,partialTick,false); if(rain!=null)callback.setReturnValue(rain); }
    /**
     * Thunder uses the same precipitation call with the flag set to true; the local named rain
     * holds the thunder level here.
     */
    @Inject(method = {"getThunderLevel","m_46661_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$thunder(float partialTick,CallbackInfoReturnable<Float> callback) { Float rain=DongtianClimateRuntime.precipitation((Level)(Object)this,partialTick,true); if(rain!=null)callback.setReturnValue(rain); }
    @Inject(method = {"getSkyDarken","m_7445_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$dark(CallbackInfoReturnable<Integer> callback) { Integer dark=DongtianClimateRuntime.darkness((Level)(Object)this); if(dark!=null)callback.setReturnValue(dark); }
    /**
     * isDay follows the overridden darkness instead of the vanilla rule. For example, darkness 0
     * to 3 counts as day, while 4 or more counts as night.
     */
    @Inject(method = {"isDay","m_46461_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$day(CallbackInfoReturnable<Boolean> callback) { Integer dark=DongtianClimateRuntime.darkness((Level)(Object)this); if(dark!=null)callback.setReturnValue(dark<4); }
    @Inject(method = {"isRainingAt","m_46758_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$rainAt(BlockPos pos,CallbackInfoReturnable<Boolean> callback) {
        // Only dongtian server levels are handled here; client levels and ordinary server levels
        // fall through to the vanilla method.
        if(!((Object)this instanceof ServerLevel level)||!DongtianRules.isDongtian(level)) return;
        // Without climate data at pos, or with data that is not raining, the answer is false.
        // Otherwise m_46805_ and m_45527_ must both pass, and the MOTION_BLOCKING heightmap
        // position must not be above pos by m_123342_. For example, a heightmap at 70 gives rain
        // for pos at 70 but not for pos at 69.
        DongtianClimate data=DongtianClimateRuntime.at(level,pos); callback.setReturnValue(data!=null&&data.raining()&&level.m_46805_(pos)&&level.m_45527_(pos)&&level.m_5452_(Heightmap.Types.MOTION_BLOCKING,pos).m_123342_()<=pos.m_123342_());
    }
}
