/*
 * Tests the sealed tower save with one round trip and one refusal. The first test builds a roster
 * for an arena origin and checks it holds nine profiles. It checks that a later call with another
 * seed gets back the same list. It then records a session, two changed cells and a cooldown for
 * one climber, writes and reloads the data, and checks that each part survives except the
 * out-of-range cell. The second test loads a tag with Schema 2 and checks that writes made
 * afterwards leave the saved tag equal to what was loaded.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The sealed tower save: each arena's nine sealed beasts, the climbers' sessions and the arena cells they changed. */
class SealedTowerDataTest {
    @Test
    void anArenaKeepsItsNineBeastsAndASessionKeepsItsChangedCellsThroughASave() {
        Launcher host = TestHost.get();
        SealedTowerData data = new SealedTowerData();
        BlockPos origin = new BlockPos(11_200, 64, 200);
        List<SealedBeastProfile> roster = data.roster(host.level, origin, 99L);
        assertEquals(9, roster.size());
        // Once an origin has a roster, the seed no longer matters: seed 12345 still yields the
        // list first drawn with 99.
        assertEquals(roster.size(), data.roster(host.level, origin, 12_345L).size());
        assertEquals(roster.get(0).save(), data.roster(host.level, origin, 12_345L).get(0).save(), "the first roster is kept");

        UUID climber = UUID.randomUUID();
        CompoundTag session = new CompoundTag();
        session.m_128362_("Session", UUID.randomUUID());
        session.m_128359_("Phase", "fight");
        data.put(climber, session);
        data.markDirty(climber, 17);
        // Cell 311364 lies outside the arena, so after the reload only cell 17 is counted.
        data.markDirty(climber, 311_364);
        data.cooldown(climber, 2, 5_000L);

        SealedTowerData loaded = SealedTowerData.load(data.m_7176_(new CompoundTag()));
        assertTrue(loaded.active(climber));
        assertEquals("fight", loaded.phase(climber));
        assertEquals(1, loaded.dirtyCount(climber), "cells beyond the arena are ignored");
        assertTrue(loaded.dirty(climber, 17));
        assertEquals(5_000L, loaded.cooldown(climber, 2));
        // The reloaded save keeps the ninth profile of the first roster, even with yet another
        // seed, 1.
        assertEquals(roster.get(8).save(), loaded.roster(host.level, origin, 1L).get(8).save());

        loaded.put(climber, new CompoundTag());
        assertFalse(loaded.active(climber), "an empty session ends it");
    }

    @Test
    void aNewerSaveIsKeptAsItIsAndNotTouched() {
        CompoundTag newer = new CompoundTag();
        newer.m_128405_("Schema", 2);
        SealedTowerData data = SealedTowerData.load(newer);
        UUID climber = UUID.randomUUID();
        data.put(climber, new CompoundTag());
        data.cooldown(climber, 1, 9L);
        assertFalse(data.compatible());
        assertEquals(newer, data.m_7176_(new CompoundTag()));
    }
}
