/*
 * Watches Level.setBlock or m_6933_ at every return. When the write reported success on a
 * ServerLevel, it passes the position to SealedTowerRuntime.dirty.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.tower.SealedTowerRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports each successful server-side block write position to the sealed tower runtime. */
@Mixin(value = Level.class, remap = false)
public abstract class SealedTowerDirtyMixin {
    @Inject(method = {
            "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            "m_6933_" }, at = @At("RETURN"), remap = false)
    private void tower274$dirty(BlockPos pos, BlockState state, int flags, int recursion,
            CallbackInfoReturnable<Boolean> ci) {
        // Reading the return value means a write that returned false is never reported, and client
        // levels are ignored.
        if (ci.getReturnValueZ() && (Object) this instanceof ServerLevel l)
            SealedTowerRuntime.dirty(l, pos);
    }
}
