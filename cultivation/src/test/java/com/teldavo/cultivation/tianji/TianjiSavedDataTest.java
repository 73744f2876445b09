/*
 * Tests TianjiSavedData without a server. The person helper registers a record under a UUID
 * derived from its name and sets a fixed realm power, a strength and a race. One test shows board
 * order by strength, race-specific boards, and a defeat lifting the winner just above the loser.
 * It then shows that a save and load keeps that order and the revision. The other shows crafted
 * counts saturating at Long.MAX_VALUE and ignoring bad input without moving the revision.
 */
package com.teldavo.cultivation.tianji;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class TianjiSavedDataTest {
    private static TianjiRecord person(TianjiSavedData data, String name, double strength, String race) {
        // nameUUIDFromBytes gives the same UUID for the same name, so a name always reaches one
        // record.
        TianjiRecord r = data.ensure(UUID.nameUUIDFromBytes(name.getBytes()));
        r.name = Component.m_237113_(name);
        r.realmPower = 5;
        r.strength[0] = strength;
        r.race = race;
        return r;
    }

    @Test
    void anUpsetLiftsTheWinnerAboveItsEqualAndSurvivesASaveAndLoad() {
        TianjiSavedData data = new TianjiSavedData();
        // All have realm power 5, and they are listed by strength: 30, 20, 10.
        TianjiRecord a = person(data, "A", 30, "human"), b = person(data, "B", 20, "human"), c = person(data, "C", 10, "demon");
        person(data, " ", 99, "human"); // a blank name stands on no board
        assertEquals(List.of(a, b, c), data.personal(TianjiBoard.SUMMIT));
        // C beats A at time 1000: A's fallen becomes that time, and C moves in directly above A.
        data.defeat(c.id, a.id, 1000L);
        assertEquals(List.of(c, a, b), data.personal(TianjiBoard.SUMMIT), "the winner moves just above the loser");
        assertEquals(1000L, a.fallen);
        // Race boards keep only their race: humans A and B in their order, and C alone as demon.
        assertEquals(List.of(a, b), data.personal(TianjiBoard.HUMAN));
        assertEquals(List.of(c), data.personal(TianjiBoard.DEMON));
        data.defeat(b.id, b.id, 1001L);
        data.defeat(b.id, UUID.randomUUID(), 1001L);
        assertEquals(-1L, b.fallen, "a self-defeat or an unknown loser changes nothing");

        // m_7176_ writes into the given tag and load builds a new instance from it, so both the
        // order and the revision must survive the round trip.
        TianjiSavedData loaded = TianjiSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(List.of(c.id, a.id, b.id), loaded.personal(TianjiBoard.SUMMIT).stream().map(r -> r.id).toList());
        assertEquals(data.revision(), loaded.revision());
    }

    @Test
    void craftedCountsSaturateAndIgnoreOutOfRangeInput() {
        TianjiSavedData data = new TianjiSavedData();
        UUID id = UUID.randomUUID();
        // Adding 5 to MAX_VALUE - 1 would overflow to a negative number; the count stops at
        // MAX_VALUE instead.
        data.crafted(id, true, 4, Long.MAX_VALUE - 1);
        data.crafted(id, true, 4, 5);
        assertEquals(Long.MAX_VALUE, data.person(id).pills[4]);
        // Each call below has an out-of-range index, a zero amount or a null id, and none may bump
        // the revision.
        long revision = data.revision();
        data.crafted(id, true, 5, 1);
        data.crafted(id, false, -1, 1);
        data.crafted(id, false, 0, 0);
        data.crafted(null, false, 0, 1);
        assertEquals(revision, data.revision());
        assertEquals(0L, data.person(id).artifacts[0]);
    }
}
