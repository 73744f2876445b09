/*
 * Hooks into ServerLevel to check navigation bindings whenever a level is built and to intercept
 * block update broadcasts, letting PersonalBarrierBlockUpdates divert or hold back the changes it
 * recognises.
 */
package com.teldavo.cultivation.mixin.qingqiu;

import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;
import com.teldavo.cultivation.util.PersonalBarrierNavigationUpdates;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLevel.class, remap = false)
public abstract class PersonalBarrierNavigationMixin {
    /**
     * Runs after each ServerLevel constructor finishes, so ensureRuntimeBindings is called before
     * the new level is used.
     */
    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void teldavo$validateNavigationBindings(CallbackInfo callback) {
        PersonalBarrierNavigationUpdates.ensureRuntimeBindings();
    }

    @Inject(method = {"sendBlockUpdated", "m_7260_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void teldavo$ordinaryShieldUpdate(BlockPos pos, BlockState before, BlockState after, int flags, CallbackInfo callback) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Ordinary changes are handed to m_8450_ on the object from m_7726_ instead of the vanilla
        // path. deferDharmaChange is consulted only when this check fails, and a true result
        // cancels with nothing sent here. If both return false the vanilla update runs.
        if (PersonalBarrierBlockUpdates.isOrdinaryChange(level, pos, before, after)) {
            level.m_7726_().m_8450_(pos);
            callback.cancel();
        } else if (PersonalBarrierBlockUpdates.deferDharmaChange(level, pos, before, after)) {
            callback.cancel();
        }
    }
}
