/*
 * Tests DongtianSavedData as a standalone object: allocation by owner, slot lookup by position,
 * guest passes with a cap and deadlines, and return points. It also covers radius growth and the
 * save format's version and slot checks. Owners and guests are UUIDs made from fixed names, so
 * every run builds the same ids. Most checks write the data with m_7176_, read it back with load,
 * and assert on the copy.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

/** The cave-heaven directory: one island per owner on its own slot, guest passes, return points, and the save. */
class DongtianSavedDataTest {
    /**
     * Name-based UUIDs are stable, so the same string always gives the same id.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Test
    void islandsGrantsAndReturnPointsSurviveASave() {
        DongtianSavedData data = new DongtianSavedData();
        DongtianSavedData.Island first = data.allocate(id("owner-1"));
        DongtianSavedData.Island second = data.allocate(id("owner-2"));
        // Allocating for an owner that already has an island returns that same object rather than
        // a new slot.
        assertSame(first, data.allocate(id("owner-1")));
        // Slots are handed out in order, each one after the previous.
        assertEquals(first.slot + 1, second.slot);
        // at takes block x and z, and a point 5 blocks off the centre still falls in the second
        // island's square.
        assertSame(second, data.at(DongtianRules.center(second.slot).m_123341_() + 5, DongtianRules.center(second.slot).m_123343_() - 5));
        // A deadline of 0 is treated as no expiry: after reloading, the pass still admits the
        // guest and allows building at the current time.
        DongtianSavedData.Grant grant = data.grant(first, id("guest"), "Guest", true, 0L);
        data.rememberReturn(id("guest"), new DongtianSavedData.ReturnPoint("minecraft:overworld", 1.5, 70, -3.5, 90F, 0F, id("owner-1")));

        DongtianSavedData loaded = DongtianSavedData.load(data.m_7176_(new CompoundTag()));
        DongtianSavedData.Island back = loaded.find(id("owner-1"));
        assertEquals(first.slot, back.slot);
        assertEquals(grant, back.guests.get(id("guest")));
        assertTrue(loaded.admitted(id("owner-1"), id("guest"), System.currentTimeMillis()));
        assertTrue(loaded.builder(back, id("guest"), System.currentTimeMillis()));
        assertEquals(-3.5, loaded.returnPoint(id("guest")).z());
        // The loaded data continues numbering after the last slot it holds, so owner-3 gets the
        // slot after second.
        assertEquals(second.slot + 1, loaded.allocate(id("owner-3")).slot);
    }

    @Test
    void growthOnlyRisesToTheCapAndFollowsOnlyOnceTheTerrainIsReady() {
        DongtianSavedData data = new DongtianSavedData();
        DongtianSavedData.Island island = data.allocate(id("grower"));
        data.grow(island, 48);
        data.grow(island, 16);
        // grow keeps the larger request, so 48 followed by 16 leaves 48.
        assertEquals(48, island.desiredRadius);
        assertEquals(0, island.radius, "not built yet");
        // All 256 terrain chunks are reported before complete, and only then does the built radius
        // follow the desired value.
        for (int i = 0; i < 256; i++) {
            data.terrainChunk(island, i);
        }
        data.complete(island, 48);
        data.grow(island, 500);
        // A request of 500 is held at 160. With the terrain already ready, the built radius
        // follows to 160 without another complete.
        assertEquals(160, island.desiredRadius);
        assertEquals(160, island.radius);
        // A later complete with a smaller radius does not shrink the island.
        data.complete(island, 30);
        assertEquals(160, island.radius);
    }

    @Test
    void passesAreCappedExpireAndOnlyABuildPassMayBuild() {
        DongtianSavedData data = new DongtianSavedData();
        DongtianSavedData.Island island = data.allocate(id("host"));
        long now = System.currentTimeMillis();
        // An owner with no island is refused even for itself.
        assertFalse(data.admitted(id("nobody"), id("nobody"), now), "no island, no entry even for its owner");
        assertTrue(data.admitted(id("host"), id("host"), now));
        data.grant(island, id("visitor"), "Visitor", false, now + 60_000);
        assertTrue(data.admitted(id("host"), id("visitor"), now));
        assertFalse(data.builder(island, id("visitor"), now));
        // The pass admits at now but not at now + 60000, so the deadline itself is already too
        // late.
        assertFalse(data.admitted(id("host"), id("visitor"), now + 60_000), "the deadline is exclusive");
        // With visitor's pass and 63 more new guests granted, the next new guest gets null.
        for (int i = 0; i < 63; i++) {
            assertNotNull(data.grant(island, id("guest-" + i), "g", false, 0L));
        }
        assertNull(data.grant(island, id("one-too-many"), "g", false, 0L));
        // Re-granting an existing guest replaces its pass instead of adding one, so the cap does
        // not block it.
        assertNotNull(data.grant(island, id("visitor"), "Visitor", true, 0L), "a re-grant replaces even at the cap");
        data.revoke(island, id("visitor"));
        assertFalse(data.admitted(id("host"), id("visitor"), now));
    }

    @Test
    void aConflictingOrNewerSaveIsRefused() {
        CompoundTag newer = new CompoundTag();
        // A save marked with a version above SCHEMA is refused rather than read.
        newer.m_128405_("Version", DongtianSavedData.SCHEMA + 1);
        assertThrows(IllegalStateException.class, () -> DongtianSavedData.load(newer));
        ListTag islands = new ListTag();
        // Two owners claiming slot 3 conflict, and load rejects that with IllegalStateException as
        // well.
        for (String owner : new String[] {"a", "b"}) {
            CompoundTag island = new CompoundTag();
            island.m_128362_("Owner", id(owner));
            island.m_128405_("Slot", 3);
            islands.add(island);
        }
        CompoundTag clash = new CompoundTag();
        clash.m_128405_("Version", DongtianSavedData.SCHEMA);
        clash.m_128365_("Islands", islands);
        assertThrows(IllegalStateException.class, () -> DongtianSavedData.load(clash));
    }
}
