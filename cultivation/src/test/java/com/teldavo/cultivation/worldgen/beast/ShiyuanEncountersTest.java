/*
 * Checks that registering the same pit anchor twice keeps a single entry, and that each entry's
 * id, state, boss and anchor come back after a write and load. A stored radius is limited on load.
 * Entries keep registration order, which the index checks below rely on.
 */
package com.teldavo.cultivation.worldgen.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ShiyuanEncountersTest {
    @Test
    void aPitIsRegisteredOnceAndItsStateSurvivesASaveAndLoad() {
        Launcher host = TestHost.get();
        ShiyuanEncounters data = new ShiyuanEncounters();
        data.register(host.level, new BlockPos(17400, 40, 10), 30);
        // Same anchor again, so no second entry is added.
        data.register(host.level, new BlockPos(17400, 40, 10), 30);
        data.register(host.level, new BlockPos(17500, 40, 10), 200);
        assertEquals(2, data.entries().size(), "the same pit found again is the same entry");
        ShiyuanEncounters.Entry first = data.entries().iterator().next();
        // State 2 is the closed state after a kill, as the assertion after loading expects.
        first.state = 2;
        first.boss = UUID.randomUUID();

        ShiyuanEncounters loaded = ShiyuanEncounters.load(data.m_7176_(new CompoundTag()));
        List<ShiyuanEncounters.Entry> entries = List.copyOf(loaded.entries());
        assertEquals(first.id, entries.get(0).id);
        assertEquals(2, entries.get(0).state, "a killed pit stays closed");
        assertEquals(first.boss, entries.get(0).boss);
        assertEquals(new BlockPos(17400, 40, 10), entries.get(0).anchor);
        // The second pit was never touched, so it loads in state 0 with no boss.
        assertEquals(0, entries.get(1).state);
        assertNull(entries.get(1).boss);
        // The second pit was registered with radius 200, and the load caps it at 80.
        assertEquals(80, entries.get(1).radius, "a stored radius is held to 80 on load");
    }
}
