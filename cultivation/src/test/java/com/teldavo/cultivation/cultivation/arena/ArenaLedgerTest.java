/*
 * Tests the ledger of sect arenas that lives inside the sect save. Allocation gives each sect one
 * row with a slot and an origin, and a position lookup maps a point back to its row. beginMatch
 * opens a match only on a ready, clean row for two distinct fighters. The save is written to a tag
 * and read back through SectSavedData.load, and the reloaded rows keep their match, their slot and
 * the next free slot. A second test feeds the ledger's load hand-built rows and expects it to
 * reject a shared slot or an unknown state.
 */
package com.teldavo.cultivation.cultivation.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The sect arenas: one grid cell per sect, the match each holds, kept in the sect save. */
class ArenaLedgerTest {
    /**
     * Builds a server with a silenced console and one level, so each caller starts from an empty
     * sect save. TestHost.get() runs first so the host is set up before any server object is
     * created.
     */
    private static SectSavedData freshSave() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        return SectSavedData.get(overworld);
    }

    @Test
    void aReadyArenaHoldsOneMatchBetweenTwoAndTheRowSurvivesTheSave() {
        SectSavedData data = freshSave();
        ArenaLedger ledger = data.arenaLedger;
        ArenaLedger.Entry first = ledger.allocate("sect-a");
        ArenaLedger.Entry second = ledger.allocate("sect-b");
        // Allocating again for the same sect returns the row it already has rather than taking a
        // new slot.
        assertSame(first, ledger.allocate("sect-a"));
        // These offsets from the second row's origin must still resolve to that row, while the
        // position on the next line must resolve to none.
        assertSame(second, ledger.at(second.origin().m_7918_(511, 0, -512)));
        assertNull(ledger.at(new BlockPos(-513, 64, 0)));

        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // A new row is not yet in the "ready" state, so this first attempt is refused even with
        // two valid fighters.
        assertFalse(ledger.beginMatch(first, UUID.randomUUID(), a, b), "not built yet");
        first.state = "ready";
        assertFalse(ledger.beginMatch(first, UUID.randomUUID(), a, a), "two distinct fighters");
        // Marking the tile dirty with a count of 3 holds the row back, and clearing dirty to 0 two
        // lines down lets the match start.
        ledger.dirty(first, 3);
        assertFalse(ledger.beginMatch(first, UUID.randomUUID(), a, b), "a dirty tile waits for its reset");
        first.dirty = 0;
        UUID match = UUID.randomUUID();
        assertTrue(ledger.beginMatch(first, match, a, b));
        // While a match is held, any further beginMatch on the row fails until endMatch releases
        // it.
        assertFalse(ledger.beginMatch(first, UUID.randomUUID(), a, b), "one match at a time");

        // Round trip: the save writes into a fresh tag and load builds a separate save from it, so
        // the assertions below read the reloaded ledger, not the original.
        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        ArenaLedger.Entry back = loaded.arenaLedger.find("sect-a");
        assertEquals(match, back.match);
        assertEquals(first.slot, back.slot);
        // endMatch needs the id of the held match. A random id leaves the match in place, and the
        // right one moves the row to "cleanup".
        assertFalse(loaded.arenaLedger.endMatch(back, UUID.randomUUID()));
        assertTrue(loaded.arenaLedger.endMatch(back, match));
        assertEquals("cleanup", back.state);
        // The reloaded ledger keeps counting after the slots it read: sect-a and sect-b hold two
        // slots, so sect-c gets the second slot plus one.
        assertEquals(second.slot + 1, loaded.arenaLedger.allocate("sect-c").slot);
    }

    @Test
    void aSaveWithAnUnknownStateOrDuplicateSlotIsRefused() {
        ArenaLedger ledger = freshSave().arenaLedger;
        // A blank sect id is rejected before any row is made.
        assertThrows(IllegalArgumentException.class, () -> ledger.allocate(" "));
        CompoundTag root = new CompoundTag();
        root.m_128405_("Schema", 1);
        ListTag rows = new ListTag();
        rows.add(row("sect-a", 0, "ready"));
        rows.add(row("sect-b", 0, "ready"));
        root.m_128365_("Entries", rows);
        // Two rows that both claim slot 0 make load throw.
        assertThrows(IllegalArgumentException.class, () -> ledger.load(root));
        ListTag odd = new ListTag();
        odd.add(row("sect-a", 0, "exploded"));
        root.m_128365_("Entries", odd);
        // The same root with its Entries replaced by a row in an unknown state must also make load
        // throw.
        assertThrows(IllegalArgumentException.class, () -> ledger.load(root));
    }

    /**
     * Builds one saved row with the three keys the ledger reads: Sect, Slot and State.
     */
    private static CompoundTag row(String sect, int slot, String state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Sect", sect);
        tag.m_128405_("Slot", slot);
        tag.m_128359_("State", state);
        return tag;
    }
}
