/*
 * Tests the tower ledger kept inside the sect save. A private helper builds a fresh server and
 * overworld so each test works on an empty save rather than the host's. The first test assigns
 * cells to two players, records climbed floors and a seen gate, then round-trips the whole sect
 * save. It checks that the higher of two floors survives, that an oversized floor is capped at 9,
 * and that the gate and the cell center are kept. The second test feeds hand-made cell tags to
 * load and checks which ones survive. It then shows that a newer schema is kept as loaded and
 * blocks new cell assignment.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The tower ledger kept in the sect save: each player's cell, the floors climbed and the towers seen. */
class TowerLedgerTest {
    private static SectSavedData freshSave() {
        // The server writes to an in-memory stream, so this throwaway server prints nothing.
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        return SectSavedData.get(overworld);
    }

    @Test
    void cellsAndClimbedFloorsSurviveTheSectSave() {
        TestHost.get();
        SectSavedData data = freshSave();
        UUID a = UUID.nameUUIDFromBytes("tower-a".getBytes());
        UUID b = UUID.nameUUIDFromBytes("tower-b".getBytes());
        int slotA = data.tower.slot(a);
        int slotB = data.tower.slot(b);
        assertEquals(slotA, data.tower.slot(a));
        assertTrue(slotA != slotB);
        data.tower.completed(a, 5);
        // A lower floor recorded after 5 does not lower the record; the reload still reads 5.
        data.tower.completed(a, 3);
        // Floor 42 is beyond the top floor, and the reload reads 9 for it.
        data.tower.completed(b, 42);
        BlockPos gate = new BlockPos(10_300, 64, 300);
        data.tower.remember(gate);

        SectSavedData loaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(slotA, loaded.tower.slot(a));
        assertEquals(5, loaded.tower.completed(a));
        assertEquals(9, loaded.tower.completed(b));
        assertTrue(loaded.tower.remembered(gate));
        assertEquals(data.tower.center(b), loaded.tower.center(b));
    }

    @Test
    void loadDropsBadAndDuplicateCellsAndANewerSchemaIsKeptUntouched() {
        TestHost.get();
        SectSavedData data = freshSave();
        CompoundTag cells = new CompoundTag();
        // Of the four entries only the first valid UUID with slot 7 is kept. The bad key is
        // dropped, the second claim on slot 7 loses, and the negative slot is rejected.
        cells.m_128365_("not-a-uuid", slot(4));
        cells.m_128365_("00000000-0000-0000-0000-000000000001", slot(7));
        cells.m_128365_("00000000-0000-0000-0000-000000000002", slot(7));
        cells.m_128365_("00000000-0000-0000-0000-000000000003", slot(-1));
        CompoundTag root = new CompoundTag();
        root.m_128365_("Cells", cells);
        data.tower.load(root);
        CompoundTag kept = data.tower.save().m_128469_("Cells");
        assertEquals(java.util.Set.of("00000000-0000-0000-0000-000000000001"), kept.m_128431_());
        // The player whose duplicate slot was dropped is given a different cell on request.
        assertTrue(data.tower.slot(UUID.fromString("00000000-0000-0000-0000-000000000002")) != 7);

        CompoundTag newer = new CompoundTag();
        newer.m_128405_("Schema", 2);
        newer.m_128365_("Cells", cells);
        data.tower.load(newer);
        assertFalse(data.tower.knownSchema());
        assertEquals(newer, data.tower.save());
        // Under an unknown schema no new cell can be handed out. A completed floor is not recorded
        // either, so the saved tag stays equal to what was loaded.
        assertThrows(IllegalStateException.class, () -> data.tower.slot(UUID.randomUUID()));
        data.tower.completed(UUID.randomUUID(), 4);
        assertEquals(newer, data.tower.save());
    }

    private static CompoundTag slot(int value) {
        CompoundTag cell = new CompoundTag();
        cell.m_128405_("Slot", value);
        return cell;
    }
}
