package com.teldavo.cultivation.cultivation.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** A sect's arena is laid from the bafang tiles, comes ready, and a spar between two starts in it. */
class ArenaPreparationTest {
    @Test
    void theArenaTilesAreLaidAndASparStartsOnTheirFloor() {
        Launcher host = TestHost.get();
        ServerLevel arena = host.server.m_129880_(ModDimensions.SECT_ARENA);
        ArenaLedger ledger = ArenaRuntime.ledger(host.server);
        ArenaLedger.Entry row = ledger.allocate("arena-preparation-test");
        BlockPos first = BlockPos.m_274446_(SparRuntime.startPoint(row, true));
        BlockPos second = BlockPos.m_274446_(SparRuntime.startPoint(row, false));
        int tile = ArenaRuntime.tileAt(row, first);
        assertEquals(tile, ArenaRuntime.tileAt(row, second));
        // The runtime lays a row's marked tiles from the templates, as it does for a reset.
        row.state = "resetting";
        row.replay = 1L << tile;
        for (int i = 0; i < 40 && !row.ready(); i++) host.tick(20);
        assertEquals("ready", row.state);
        assertFalse(arena.m_8055_(first.m_7495_()).m_60795_(), "the fighters stand on the arena floor");
        assertFalse(arena.m_8055_(second.m_7495_()).m_60795_());
        UUID match = UUID.randomUUID();
        assertTrue(ledger.beginMatch(row, match, UUID.randomUUID(), UUID.randomUUID()), "a spar starts in the built arena");
        assertTrue(ledger.endMatch(row, match));
    }
}
