/*
 * Leaves whose random tick searches for a connecting block before the default handling runs. Only
 * leaves already at the stored distance of 7 search, for a block in BlockTags.f_13106_ within six
 * steps.
 */
package com.teldavo.cultivation.worldgen.mojie;

import java.util.ArrayDeque;
import java.util.HashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class MojieLeavesBlock extends LeavesBlock {
    public MojieLeavesBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // When the boolean f_54419_ property is set, the tick does nothing, not even the default
        // handling.
        if (state.m_61143_(f_54419_)) return;
        if (state.m_61143_(f_54418_) == 7) {
            // Search up to six steps through connected leaves for a log; skip decay if unloaded chunks were hit
            var queue = new ArrayDeque<BlockPos>(); var seen = new HashMap<BlockPos, Integer>();
            queue.add(pos); seen.put(pos, 0); boolean cold = false;
            while (!queue.isEmpty()) { BlockPos q = queue.remove(); int d = seen.get(q) + 1; if (d > 6) continue;
                for (var direction : Direction.values()) { BlockPos n = q.m_121945_(direction); if (seen.containsKey(n)) continue;
                    // Shifting by four gives chunk coordinates, e.g. x 37 becomes chunk 2 and x -1
                    // becomes chunk -1.
                    if (!level.m_7232_(n.m_123341_() >> 4, n.m_123343_() >> 4)) { cold = true; continue; }
                    // A tagged neighbour found at depth d writes d as the new distance and
                    // returns, skipping the default tick.
                    BlockState s = level.m_8055_(n); if (s.m_204336_(BlockTags.f_13106_)) { level.m_7731_(pos, state.m_61124_(f_54418_, d), 2); return; }
                    if (s.m_60734_() instanceof LeavesBlock) { seen.put(n, d); queue.add(n); } }
            }
            if (cold) return;
        }
        super.m_213898_(state, level, pos, random);
    }
}
