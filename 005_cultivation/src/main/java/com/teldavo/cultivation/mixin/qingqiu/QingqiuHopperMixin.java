/*
 * Static HEAD injection into suckInItems. require = 1 fails mixin loading if neither method name
 * matches. When blocksHopperExtraction is false, no return value is set and the vanilla method
 * continues unchanged.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.event.QingqiuWarehouseSecurity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 漏斗吸入物品前先由仓库安全检查裁决；被拦截时直接返回 false，不再取物。
 */
@Mixin(value = HopperBlockEntity.class, remap = false)
public abstract class QingqiuHopperMixin {
	@Inject(method = {"suckInItems", "m_155552_"},
		at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private static void cultivation$qingqiuWarehouseHopper(Level level, Hopper hopper,
			CallbackInfoReturnable<Boolean> result) {
		// Setting a return value on a cancellable callback ends the method at once, so the hopper
		// pulls nothing this call.
		if (QingqiuWarehouseSecurity.blocksHopperExtraction(level, hopper)) {
			result.setReturnValue(false);
		}
	}
}
