package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
    private static boolean runUntil(Launcher host, TianjiSteleEntity stele, BlockPos pos, int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.tick(1);
            stele.serverTick();
            if (host.level.m_8055_(pos).m_61143_(TianjiSteleBlock.GLOW)) return true;
        }
        return false;
    }

    @Test
    void aSteleLightsUpToAnnounceANewNameOnTheBoards() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(19700, 64, 20);
        TianjiSavedData ledger = TianjiSavedData.get(host.server);
        UUID newcomer = UUID.randomUUID();
        host.level.m_7731_(pos, TianjiContent.STELE.get().m_49966_(), 3);
        try {
            TianjiSteleEntity stele = assertInstanceOf(TianjiSteleEntity.class, host.level.m_7702_(pos));
            assertFalse(runUntil(host, stele, pos, 120), "nothing to announce while the boards stand still");
            TianjiRecord record = ledger.ensure(newcomer);
            record.name = Component.m_237113_("Newcomer");
            record.realmPower = 1.0E9;
            ledger.changed();
            assertTrue(runUntil(host, stele, pos, 120), "the stele glows while it announces the change");
        } finally {
            ledger.reincarnated(newcomer);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
