/*
 * Checks TransportSavedData as a standalone store. Destinations are remembered or given a pending
 * name, players discover ids, and ids are linked in pairs. The whole store is written with m_7176_
 * and read back with load. The second test edits the written tag by hand to show that load drops
 * links which are not returned and destinations whose stored name is too long, here 33 characters.
 */
package com.teldavo.cultivation.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class TransportSavedDataTest {
    /**
     * The id is a name-based UUID, so the same name always gives the same id. The dimension is
     * fixed, and x is offset from 16500 so the three destinations sit apart.
     */
    private static TransportDestination at(String name, int x) {
        return new TransportDestination(UUID.nameUUIDFromBytes(name.getBytes()), new ResourceLocation("minecraft", "overworld"),
                new BlockPos(16500 + x, 64, 10), name);
    }

    @Test
    void linksDiscoveriesAndPendingNamesSurviveASaveAndLoad() {
        assertSame(TransportSavedData.get(TestHost.get().server), TransportSavedData.get(TestHost.get().server), "one store per server");
        UUID player = UUID.randomUUID();
        TransportDestination a = at("alpha", 0), b = at("beta", 5), c = at("gamma", 9);
        TransportSavedData data = new TransportSavedData();
        data.remember(a);
        data.remember(b);
        // c is only passed to rename, never remembered, yet after loading it is listed among the
        // player's known destinations and yields its pending name once.
        data.rename(c);
        data.discover(player, c.id());
        data.discover(player, a.id());
        data.link(a.id(), b.id());
        TransportSavedData loaded = TransportSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(b.id(), loaded.linked(a.id()));
        assertEquals(a.id(), loaded.linked(b.id()));
        // known returns destinations sorted by their id strings, so the expected list is sorted
        // the same way. The order of discovery (c before a) does not matter.
        assertEquals(List.of(a, c).stream().sorted((x, y) -> x.id().toString().compareTo(y.id().toString())).toList(), loaded.known(player));
        assertEquals("gamma", loaded.takePendingName(c.id()));
        assertNull(loaded.takePendingName(c.id()), "a pending name is taken once");
        // b was remembered and linked but never discovered by this player, so knows is false.
        assertFalse(loaded.knows(player, b.id()));
    }

    @Test
    void relinkingBreaksTheOldPairAndLoadDropsOneSidedOrDanglingLinks() {
        TransportDestination a = at("alpha", 0), b = at("beta", 5), c = at("gamma", 9);
        TransportSavedData data = new TransportSavedData();
        data.remember(a);
        data.remember(b);
        data.remember(c);
        data.link(a.id(), b.id());
        // Linking b to c breaks the a–b pair on both sides. a keeps no partner, and c points back
        // to b.
        data.link(b.id(), c.id());
        assertNull(data.linked(a.id()), "linking beta to gamma leaves alpha alone");
        assertEquals(b.id(), data.linked(c.id()));
        // A self-link on c clears c's pair and leaves b without a partner as well.
        data.link(c.id(), c.id());
        assertNull(data.linked(c.id()), "a link to itself only clears");
        assertNull(data.linked(b.id()));

        data.link(a.id(), b.id());
        CompoundTag saved = data.m_7176_(new CompoundTag());
        // Destinations is read as a list of compound tags, NBT type 10, and entries are matched by
        // their Id UUID.
        ListTag entries = saved.m_128437_("Destinations", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            if (entry.m_128342_("Id").equals(b.id())) {
                entry.m_128362_("Partner", c.id()); // beta now points elsewhere: alpha's side is one-sided
            }
            if (entry.m_128342_("Id").equals(c.id())) {
                entry.m_128359_("Name", "x".repeat(33)); // an over-long stored name is rejected
            }
        }
        TransportSavedData loaded = TransportSavedData.load(saved);
        assertNull(loaded.linked(a.id()));
        // c fails to load because of its name, so b's partner points at nothing and is dropped.
        // a's partner, b, no longer points back, so a's link is dropped too.
        assertNull(loaded.linked(b.id()), "a link to a destination that did not load is dropped");
        assertNull(loaded.find(c.id()));
    }
}
