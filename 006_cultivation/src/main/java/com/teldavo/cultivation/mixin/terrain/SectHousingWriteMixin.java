/*
 * Feeds server-side block changes to two sect listeners. A setBlock that reports success goes to
 * SectConstructionMonitor with the requested state. A finished markAndNotifyBlock goes to
 * SectHousingHooks with the old state and the state read back from the chunk. Both hooks run at
 * RETURN, so they see the write after it happened, and both ignore any level that is not a
 * ServerLevel.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.cultivation.sect.SectConstructionMonitor;
import com.teldavo.cultivation.cultivation.sect.SectHousingHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Level.class, remap = false)
public abstract class SectHousingWriteMixin {

    /** Reports successful server-thread block writes to the construction monitor. */
    @Inject(method = {"setBlock(Lnet/minecraft/core/BlockPos;"
        + "Lnet/minecraft/world/level/block/state/BlockState;II)Z", "m_6933_"},
        at = @At("RETURN"), remap = false)
    private void cultivation$housingChanged(BlockPos pos, BlockState state,
        int flags, int recursion, CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the primitive boolean result. When it is false the write did not
        // take, so nothing is reported.
        if (!cir.getReturnValueZ() || !((Object) this instanceof ServerLevel level)
            || !level.m_7654_().m_18695_()) {
            return;
        }
        SectConstructionMonitor.changed(level, pos, state);
    }

    /** Reports the state the loaded chunk holds after a committed write to the housing hooks. */
    @Inject(method = "markAndNotifyBlock", at = @At("RETURN"), remap = false)
    private void cultivation$housingCommitted(BlockPos pos, LevelChunk chunk,
        BlockState oldState, BlockState state, int flags, int recursion,
        CallbackInfo ci) {
        if (!((Object) this instanceof ServerLevel level)
            || !level.m_7654_().m_18695_()) {
            return;
        }
        // Shifting a block coordinate right by 4 gives its chunk coordinate and floors negatives.
        // For example, 17 maps to 1 and -1 maps to -1.
        LevelChunk resident = level.m_7726_().m_7131_(pos.m_123341_() >> 4,
            pos.m_123343_() >> 4);
        // With no chunk to read from, the housing hooks are not called at all for this write.
        if (resident == null) return;
        SectHousingHooks.changed(level, pos, oldState,
            resident.m_8055_(pos));
    }

}
