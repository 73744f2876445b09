/*
 * Reports a position to ArenaRuntime.changed, along with the chunk's m_62953_ value, after a chunk
 * block write finishes. It reports only when the write actually replaced a block state.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.arena.ArenaRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelChunk.class, remap = false)
public abstract class ArenaDirtyChunkMixin {
    /**
     * The hook runs at RETURN, so the previous state is already known. A null return, or a return
     * that is the very same object as the new state, means nothing was replaced, and both cases
     * skip the report.
     */
    @Inject(method = {"setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;", "m_6978_"}, at = @At("RETURN"), remap = false)
    private void arena274$changed(BlockPos pos, BlockState state, boolean movedByPiston, CallbackInfoReturnable<BlockState> result) { if (result.getReturnValue()!=null&&result.getReturnValue()!=state) ArenaRuntime.changed(((LevelChunk)(Object)this).m_62953_(),pos); }
}
