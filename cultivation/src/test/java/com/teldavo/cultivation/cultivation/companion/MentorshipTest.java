/*
 * Tests Mentorship using a fresh instance but the server's CompanionLedger for intimacy, which
 * issue reads. issue returns the first failed rule as a key ("realm", "intimacy" or "bound") or an
 * empty string when a bond may form. bind and separate report success. The bond is written to a
 * tag and reloaded to check the master link and separation on the copy.
 */
package com.teldavo.cultivation.cultivation.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Master and pupil: the master ranks above, a pupil has one master, no loops, and cultivators need some liking first. */
class MentorshipTest {
    /**
     * Builds a cultivator with the given realm at one fixed spot, shared by all three bodies in
     * the test.
     */
    private static WanderingCultivatorEntity npc(Launcher host, Realm realm) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(11_400, 80, 400);
        npc.setRealm(realm);
        return npc;
    }

    @Test
    void aHigherCultivatorWhoLikesTheOtherTakesItAsPupilOnce() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity elder = npc(host, Realm.NASCENT_SOUL);
        WanderingCultivatorEntity junior = npc(host, Realm.FOUNDATION_BUILDING);
        WanderingCultivatorEntity peer = npc(host, Realm.FOUNDATION_BUILDING);
        Mentorship mentorship = new Mentorship();
        CompanionLedger social = CompanionLedger.get(host.server);
        try {
            // Argument order matters: the first is the would-be master, so a Foundation Building
            // junior cannot take a Nascent Soul elder.
            assertEquals("realm", mentorship.issue(junior, elder));
            assertEquals("intimacy", mentorship.issue(elder, junior), "cultivators need 20 intimacy both ways");
            // Both directions get 20, matching the rule that cultivators need that much intimacy
            // each way.
            social.change(elder, junior.m_20148_(), 20);
            social.change(junior, elder.m_20148_(), 20);
            assertEquals("", mentorship.issue(elder, junior));
            assertTrue(mentorship.bind(elder, junior));
            assertTrue(mentorship.connected(elder.m_20148_(), junior.m_20148_()));
            assertEquals("bound", mentorship.issue(elder, junior));
            // Equal realms get the same "realm" refusal as a lower master.
            assertEquals("realm", mentorship.issue(junior, peer), "equal rank is refused");

            Mentorship loaded = Mentorship.load(mentorship.m_7176_(new CompoundTag()));
            assertEquals(elder.m_20148_(), loaded.master(junior.m_20148_()));
            // separate takes the server, the pupil id and then the master id. A pair that is not
            // bound returns false and changes nothing.
            assertFalse(loaded.separate(host.server, junior.m_20148_(), peer.m_20148_()), "not a pair");
            assertTrue(loaded.separate(host.server, junior.m_20148_(), elder.m_20148_()));
            assertNull(loaded.master(junior.m_20148_()));
        } finally {
            // Both intimacy entries are set back to 0 in the server-wide ledger so later tests
            // start from nothing.
            social.change(elder, junior.m_20148_(), -social.intimacy(elder, junior.m_20148_()));
            social.change(junior, elder.m_20148_(), -social.intimacy(junior, elder.m_20148_()));
            elder.m_146870_();
            junior.m_146870_();
            peer.m_146870_();
        }
    }
}
