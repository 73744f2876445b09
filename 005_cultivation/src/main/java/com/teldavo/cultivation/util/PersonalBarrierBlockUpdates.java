/*
 * Marks, per thread, the block write currently being made through setBlock with ordinary set, so
 * code running inside that write can ask isOrdinaryChange whether a given level, position and
 * state pair is exactly that write. The mark lasts only for the level call, and a nested marked
 * write restores the outer mark when it exits.
 */
package com.teldavo.cultivation.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** 以线程局部记录标记正在进行的普通方块写入，供守卫查询。 */
public final class PersonalBarrierBlockUpdates {
    private record Update(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {}
    private static final ThreadLocal<Update> ORDINARY = new ThreadLocal<>();

    private PersonalBarrierBlockUpdates() {
    }

    /**
     * 写入方块。
     * <p>{@code ordinary} 为真时，写入期间记录本次 before/after 状态，结束后恢复之前的记录。
     */
    public static boolean setBlock(ServerLevel level, BlockPos pos, BlockState before,
                                   BlockState after, int flags, boolean ordinary) {
        if (!ordinary) {
            return level.m_7731_(pos, after, flags);
        }

        // Saving and restoring the previous record keeps nesting correct; remove, rather than
        // setting null, leaves no entry on the thread.
        Update previous = ORDINARY.get();
        ORDINARY.set(new Update(level, pos.m_7949_(), before, after));
        try {
            return level.m_7731_(pos, after, flags);
        } finally {
            if (previous == null) {
                ORDINARY.remove();
            } else {
                ORDINARY.set(previous);
            }
        }
    }

    /** 当前线程正在进行的普通写入是否恰好是这次 level/pos/before/after 变化。 */
    public static boolean isOrdinaryChange(ServerLevel level, BlockPos pos,
                                           BlockState before, BlockState after) {
        Update update = ORDINARY.get();
        // Level and both states are matched by reference, the position by equals.
        return update != null
                && update.level() == level
                && update.pos().equals(pos)
                && update.before() == before
                && update.after() == after;
    }
}
