/*
 * On server levels, compares the block already stored in the target chunk with the requested state
 * before setBlock or m_6933_ runs. When the change would break the SectProtectionBarrierBlock
 * rules, it cancels with false; those rules also consult the level's ActiveDomeIndex.
 */
package com.teldavo.cultivation.mixin.terrain;

import com.teldavo.cultivation.block.formation.ActiveDomeIndex;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A barrier block may only be cleared to air, and not while it lies on an
 * active dome surface; a barrier may only be placed into air. */
@Mixin(value = Level.class, remap = false)
public abstract class FormationBarrierMutationMixin {
    @Inject(method = { "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", "m_6933_" }, at = @At("HEAD"), cancellable = true, remap = false)
    private void cultivation$immutableShell(BlockPos pos, BlockState next, int flags, int recursion, CallbackInfoReturnable<Boolean> ci) {
        // Client levels are left alone; the rules apply only to ServerLevel.
        if (!((Object) this instanceof ServerLevel level)) return;
        // Chunk coordinates are block coordinates shifted right by 4, which floors negatives: x =
        // 35 gives 2, and x = -1 gives -1. When m_7131_ yields no chunk, the write goes ahead
        // without these rules.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return;
        BlockState before = chunk.m_8055_(pos);
        // Rewriting an identical state is let through, so it never counts as removing or placing a
        // barrier.
        if (before.equals(next)) return;
        if (before.m_60734_() instanceof SectProtectionBarrierBlock) {
            // A barrier stays when the new state fails m_60795_, or when ActiveDomeIndex.onSurface
            // with margin argument 1 finds a dome at pos.
            if (!next.m_60795_() || ActiveDomeIndex.get(level).onSurface(pos, 1) != null) {
                ci.setReturnValue(false);
            }
        } else if (next.m_60734_() instanceof SectProtectionBarrierBlock && !before.m_60795_()) {
            // Placing a barrier is refused when the old state fails m_60795_.
            ci.setReturnValue(false);
        }
    }
}
