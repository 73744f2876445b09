/*
 * Lets block-change hooks identify the change in progress and postpone path refreshes for changes
 * that are not ordinary. setBlock records the level, position and both states in a thread-local
 * while the level call runs, then restores any outer record, so nested calls stack.
 * isOrdinaryChange and deferDharmaChange compare a hook's arguments against that record. Deferred
 * positions gather in a per-thread stack of NavigationBatch scopes opened by batch; the outermost
 * scope for a level passes them to PersonalBarrierNavigationUpdates.flush when it closes.
 */
package com.teldavo.cultivation.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

/** Tracks the block update in progress and batches navigation refreshes for shield changes. */
public final class PersonalBarrierBlockUpdates {
    /**
     * Only a record with ordinary false can be claimed by deferDharmaChange.
     */
    private record Update(ServerLevel level, BlockPos pos, BlockState before, BlockState after, boolean ordinary) {}

    private static final ThreadLocal<Update> UPDATE = new ThreadLocal<>();
    private static final ThreadLocal<NavigationBatch> BATCH = new ThreadLocal<>();

    private PersonalBarrierBlockUpdates() {}

    public static NavigationBatch batch(ServerLevel level) {
        NavigationBatch batch = new NavigationBatch(level, BATCH.get());
        BATCH.set(batch);
        return batch;
    }

    public static boolean setBlock(ServerLevel level, BlockPos pos, BlockState before, BlockState after,
            int flags, boolean ordinary) {
        Update previous = UPDATE.get();
        UPDATE.set(new Update(level, pos.m_7949_(), before, after, ordinary));
        try {
            return level.m_7731_(pos, after, flags);
        } finally {
            // Restoring instead of clearing keeps an outer setBlock's record valid after a nested
            // one returns.
            if (previous == null) UPDATE.remove(); else UPDATE.set(previous);
        }
    }

    private static boolean exact(Update update, ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        // States are compared with ==, so a hook must receive the very state objects given to
        // setBlock; positions only need to be equal.
        return update != null && update.level() == level && update.pos().equals(pos)
                && update.before() == before && update.after() == after;
    }

    public static boolean isOrdinaryChange(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        Update update = UPDATE.get();
        return exact(update, level, pos, before, after) && update.ordinary();
    }

    public static boolean deferDharmaChange(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
        Update update = UPDATE.get();
        NavigationBatch batch = BATCH.get();
        while (batch != null && batch.level != level) batch = batch.previous;
        // Returns false unless the record matches exactly, is not ordinary, and a batch for this
        // level is open.
        if (!exact(update, level, pos, before, after) || update.ordinary() || batch == null) return false;
        // The chunk change is sent now; navigation refresh waits for the batch to close.
        level.m_7726_().m_8450_(pos);
        // Only positions for which Shapes.m_83157_ reports true on the two m_60812_ shapes under
        // f_82687_ are queued; the chunk call above runs either way.
        if (Shapes.m_83157_(before.m_60812_(level, pos), after.m_60812_(level, pos), BooleanOp.f_82687_)) {
            batch.positions.add(pos.m_7949_());
        }
        return true;
    }

    public static final class NavigationBatch implements AutoCloseable {
        private final ServerLevel level;
        private final NavigationBatch previous;
        private final List<BlockPos> positions = new ArrayList<>();
        private boolean closed;

        private NavigationBatch(ServerLevel level, NavigationBatch previous) {
            this.level = level;
            this.previous = previous;
        }

        @Override
        public void close() {
            // A second close does nothing, so an explicit close inside try-with-resources is
            // harmless.
            if (closed) return;
            // Only the innermost open batch may close; closing an outer one first throws.
            if (BATCH.get() != this) {
                throw new IllegalStateException("Shield navigation scopes closed out of order");
            }
            closed = true;
            if (previous == null) BATCH.remove(); else BATCH.set(previous);
            NavigationBatch outer = previous;
            while (outer != null && outer.level != level) outer = outer.previous;
            if (outer != null) {
                outer.positions.addAll(positions);
            } else if (!positions.isEmpty()) {
                PersonalBarrierNavigationUpdates.flush(level, positions);
            }
        }
    }
}
