/*
 * Intercepts ServerLevel.sendBlockUpdated before its body runs. When PersonalBarrierBlockUpdates
 * classifies the change as ordinary, the position is passed to m_8450_ on the object returned by
 * m_7726_(), and the original method is cancelled. Any other change runs the original method
 * untouched.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class PersonalBarrierNavigationMixin {
	@Inject(method = {"sendBlockUpdated", "m_7260_"},
		at = @At("HEAD"), cancellable = true, remap = false)
	private void teldavo$ordinaryShieldUpdate(BlockPos pos, BlockState before, BlockState after, int flags,
			CallbackInfo callback) {
		ServerLevel level = (ServerLevel) (Object) this;
		if (!PersonalBarrierBlockUpdates.isOrdinaryChange(level, pos, before, after)) {
			return;
		}
		level.m_7726_().m_8450_(pos);
		// Cancelling here means nothing else in the original method runs for an ordinary change.
		callback.cancel();
	}
}
