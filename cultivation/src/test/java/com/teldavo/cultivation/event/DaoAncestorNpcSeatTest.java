/*
 * Uses two DAO_ANCESTOR wandering cultivators, four blocks apart, to show that the seat decides
 * whether an entity may be added to the level. The second add is refused while the first holds the
 * seat. It is accepted once the first has been discarded and its hold in DaoAncestorSavedData has
 * gone.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.DaoAncestorSavedData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** One Dao Ancestor cultivator may walk the world; once it is gone from its level its seat is free for the next. */
class DaoAncestorNpcSeatTest {
    /**
     * The entity is given its realm through setRealmForGameTest and placed, but not added. Adding
     * it is the step where the seat is checked.
     */
    private static WanderingCultivatorEntity ancestor(Launcher host, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setRealmForGameTest(Realm.DAO_ANCESTOR);
        npc.m_6034_(x, 64.0D, 60.5D);
        return npc;
    }

    @Test
    void aDiscardedAncestorFreesTheSeatForTheNext() {
        Launcher host = TestHost.get();
        DaoAncestorSavedData seat = DaoAncestorSavedData.get(host.level);
        WanderingCultivatorEntity first = ancestor(host, 96_600.5D);
        WanderingCultivatorEntity second = ancestor(host, 96_604.5D);
        try {
            assertTrue(host.level.m_7967_(first));
            assertFalse(host.level.m_7967_(second), "a second ancestor is refused");
            first.m_146870_();
            // The discard alone must clear the first entity's hold, with no tick in between.
            assertFalse(seat.isHolder(first.m_20148_()));
            assertTrue(host.level.m_7967_(second), "the vacated seat takes the next");
        } finally {
            // Discarding and releasing again in finally covers runs that fail before the discard
            // inside the test.
            first.m_146870_();
            second.m_146870_();
            seat.release(first.m_20148_());
            seat.release(second.m_20148_());
        }
    }
}
