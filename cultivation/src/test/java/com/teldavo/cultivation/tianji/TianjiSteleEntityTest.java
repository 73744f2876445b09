/*
 * Places a Tianji stele and lets it settle on the boards as they stand. It then adds a record with
 * a very high realm power and steps until the block glows while the stele displays the newcomer.
 * step advances the host one tick and then runs the stele's serverTick by hand, so the stele sees
 * each new game time. The finally block drops the newcomer's record and clears the block.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class TianjiSteleEntityTest {
    /**
     * serverTick is called directly after each host tick, so each step gives the stele one
     * explicit update.
     */
    private static void step(Launcher host, TianjiSteleEntity stele) {
        host.tick(1);
        stele.serverTick();
    }

    @Test
    void aSteleLightsUpToAnnounceANewNameOnTheBoards() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17960, 64, 20);
        TianjiSavedData ledger = TianjiSavedData.get(host.server);
        UUID newcomer = UUID.randomUUID();
        host.level.m_7731_(pos, TianjiContent.STELE.get().m_49966_(), 3);
        try {
            TianjiSteleEntity stele = assertInstanceOf(TianjiSteleEntity.class, host.level.m_7702_(pos));
            // The stele first reads the boards as they stand, then finishes whatever it still had to show.
            for (int i = 0; i < 120; i++) step(host, stele);
            // Up to 2000 more steps drain any queued or running announcement so the newcomer is
            // not stuck behind older changes.
            for (int i = 0; i < 2000 && (stele.presentation().pendingCount() > 0
                    || stele.presentation().announcing(host.level.m_46467_())); i++) step(host, stele);

            TianjiRecord record = ledger.ensure(newcomer);
            record.name = Component.m_237113_("Newcomer");
            // A realm power of 1e9 puts the newcomer on the boards.
            record.realmPower = 1.0E9;
            // changed is called after the record's fields are edited directly.
            ledger.changed();
            boolean announced = false;
            for (int i = 0; i < 2000 && !announced; i++) {
                step(host, stele);
                // Both conditions must hold on the same step; the name is found by searching the
                // display tag's string form.
                announced = host.level.m_8055_(pos).m_61143_(TianjiSteleBlock.GLOW)
                        && stele.presentation().display().toString().contains("Newcomer");
            }
            assertTrue(announced, "the stele glows while it announces the newcomer on the boards");
        } finally {
            ledger.reincarnated(newcomer);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
