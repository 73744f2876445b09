/*
 * A Probe block records, each time it is placed, what PersonalBarrierBlockUpdates.isOrdinaryChange
 * and deferDharmaChange report for that change. The test places it directly, then through setBlock
 * with true, then with false outside a batch, then with false inside an open batch, and finally
 * directly again. Only the true call reads as ordinary, and only the batched call reads as
 * deferred. A second part checks the order in which nested batches must close.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class PersonalBarrierBlockUpdatesTest {
    /** What the level's block-update hook would be told about the change it is making (ordinary, deferred). */
    private static final List<String> SEEN = new ArrayList<>();

    /**
     * Reads both flags from inside its placement callback, the one moment when the change is in
     * progress.
     */
    private static final class Probe extends Block {
        Probe() {
            super(BlockBehaviour.Properties.m_284310_());
        }

        @Override
        public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
            ServerLevel server = (ServerLevel) level;
            SEEN.add(PersonalBarrierBlockUpdates.isOrdinaryChange(server, pos, old, state) + "/"
                    + PersonalBarrierBlockUpdates.deferDharmaChange(server, pos, old, state));
        }
    }

    @Test
    void theChangeInProgressIsKnownAsOrdinaryOrDeferredOnlyWhileItIsBeingMade() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17250, 64, 20);
        // Two separate Probe instances give two distinct states, so each setBlock call is a real
        // change that fires the callback.
        BlockState a = new Probe().m_49966_(), b = new Probe().m_49966_();
        // SEEN is static, so it is emptied both before the run and in finally.
        SEEN.clear();
        try {
            host.level.m_7731_(pos, a, 3);
            PersonalBarrierBlockUpdates.setBlock(host.level, pos, a, b, 3, true);
            PersonalBarrierBlockUpdates.setBlock(host.level, pos, b, a, 3, false);
            try (PersonalBarrierBlockUpdates.NavigationBatch batch = PersonalBarrierBlockUpdates.batch(host.level)) {
                PersonalBarrierBlockUpdates.setBlock(host.level, pos, a, b, 3, false);
            }
            host.level.m_7731_(pos, a, 3);
            assertEquals(List.of("false/false", "true/false", "false/false", "false/true", "false/false"), SEEN,
                    "placing, an ordinary change, a shield change with no batch open, one inside a batch, a plain change");
            // Once every call has returned, the same question reports false.
            assertFalse(PersonalBarrierBlockUpdates.isOrdinaryChange(host.level, pos, a, b), "nothing is in progress now");

            PersonalBarrierBlockUpdates.NavigationBatch outer = PersonalBarrierBlockUpdates.batch(host.level);
            PersonalBarrierBlockUpdates.NavigationBatch inner = PersonalBarrierBlockUpdates.batch(host.level);
            // Closing the outer batch while the inner one is open throws; the inner batch is then
            // closed first, which leaves no batch open for later tests.
            assertThrows(IllegalStateException.class, outer::close, "batches close innermost first");
            inner.close();
            outer.close();
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            SEEN.clear();
        }
    }
}
