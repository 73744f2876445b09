/*
 * Overrides Level's m_8044_ to return DongtianClimateRuntime.localTime when that call gives a
 * value, and m_6106_().m_6792_() otherwise. This matches the null rule used by the getDayTime
 * hook.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianClimateRuntime;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = Level.class,remap = false)
public abstract class DongtianClimateTimeAccessMixin implements LevelAccessor {
    @Override public long m_8044_() { Level level=(Level)(Object)this; Long time=DongtianClimateRuntime.localTime(level); return time==null?level.m_6106_().m_6792_():time; }
}
