/*
 * Guards two Level mutation entry points at their head. setBlock or m_6933_ is refused when
 * DongtianBoundary.writable is false, or when the new state carries tag BlockTags.f_13076_ and
 * SectTerritoryProtection.protectedAt is true. destroyBlock or m_7740_ is refused only on the
 * boundary check. A refusal sets the return value to false, which cancels the call before anything
 * changes.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.dongtian.DongtianBoundary;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rejects direct Level block writes and destroys where the Dongtian boundary
 * is not writable, and tagged block placement in protected sect territory. */
@Mixin(value = Level.class, remap = false)
public abstract class DongtianTerrainLockMixin {

    @Inject(
            method = {"setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", "m_6933_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cultivation$lockedWrite(BlockPos pos, BlockState state, int flags, int recursion,
                                  CallbackInfoReturnable<Boolean> callback) {
        // Setting a return value on a cancellable callback cancels the original method; the check
        // below still runs but can only set the same false.
        if (!DongtianBoundary.writable((Level) (Object) this, pos)) {
            callback.setReturnValue(false);
        }
        // This test is independent of the boundary test, so a tagged block is refused in protected
        // territory even where the boundary allows writes.
        if (state.m_204336_(BlockTags.f_13076_)
                && SectTerritoryProtection.protectedAt((Level) (Object) this, pos)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(
            method = {"destroyBlock", "m_7740_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cultivation$lockedDrop(BlockPos pos, boolean drops, Entity entity, int recursion,
                                 CallbackInfoReturnable<Boolean> callback) {
        // Destroys are held only to the boundary, not to the sect territory check.
        if (!DongtianBoundary.writable((Level) (Object) this, pos)) {
            callback.setReturnValue(false);
        }
    }
}
