/*
 * Exercises the pact rules with a fresh CultivationData, so learning, realm and Qi layer can
 * change without touching the player's own record. BeastContract.blocker returns a word for the
 * check that stops a pact, or null once all pass. The first test walks it from "learning" to
 * "favor", then to null, then to "owned", and reloads the saved record through the private static
 * load method. The second test checks capacity per realm and the favor-to-chance mapping, and that
 * a Mortal's claim and a claim on the player itself both fail.
 */
package com.teldavo.cultivation.cultivation.yuling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Taming a demon beast: the pact's checks, the claim and the saved pact record. */
class BeastPactsTest {
    @Test
    void aBeastWithEnoughFavorIsClaimedOnceAndThePactSurvivesASave() throws Exception {
        Launcher host = TestHost.get();
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        beast.m_6034_(10_010, 70, 10);
        CultivationData data = new CultivationData();
        BeastPacts pacts = BeastPacts.get(host.level);
        try {
            assertEquals("learning", BeastContract.blocker(host.player, data, beast));
            data.learnTechnique(Technique.YULING_TRUE_EXPLANATION.id());
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(13);
            // Subtracting 1000 drives favor to its floor, whatever that is; adding 9 - low then
            // lands on exactly 9, one short of the 10 that the next add reaches.
            int low = BeastPacts.addFavor(beast, host.player, -1_000);
            assertEquals(low, BeastPacts.favor(beast, host.player));
            BeastPacts.addFavor(beast, host.player, 9 - low);
            assertEquals("favor", BeastContract.blocker(host.player, data, beast));
            assertEquals(10, BeastPacts.addFavor(beast, host.player, 1));
            assertNull(BeastContract.blocker(host.player, data, beast));

            assertTrue(pacts.claim(host.player, beast, data.getRealm()));
            assertEquals(host.player.m_20148_(), BeastPacts.owner(beast));
            int intimacy = BeastCare.intimacy(beast);
            // A fresh pact starts with intimacy somewhere from 1 to 5.
            assertTrue(intimacy >= 1 && intimacy <= 5, "intimacy " + intimacy);
            assertEquals("owned", BeastContract.blocker(host.player, data, beast));
            // The same beast cannot be claimed a second time.
            assertFalse(pacts.claim(host.player, beast, data.getRealm()));
            assertTrue(BeastPacts.allies(beast, host.player));

            // The round trip must keep both the owner and the player's pact count.
            BeastPacts loaded = reload(pacts);
            assertEquals(host.player.m_20148_(), loaded.recordedOwner(beast.m_20148_()));
            assertEquals(pacts.count(host.player.m_20148_()), loaded.count(host.player.m_20148_()));
        } finally {
            pacts.remove(beast.m_20148_());
            beast.m_146870_();
        }
    }

    @Test
    void capacityByRealmAndTheChanceOfFavorLimitTheClaim() {
        assertEquals(0, BeastPacts.capacity(Realm.MORTAL));
        assertEquals(1, BeastPacts.capacity(Realm.QI_REFINING));
        assertEquals(2, BeastPacts.capacity(Realm.GOLDEN_CORE));
        assertEquals(3, BeastPacts.capacity(Realm.NASCENT_SOUL));
        // Favor 9 gives chance 0, favor 40 gives 40, and favor 120 is held at 95.
        assertEquals(0, BeastPacts.chance(9));
        assertEquals(40, BeastPacts.chance(40));
        assertEquals(95, BeastPacts.chance(120));

        Launcher host = TestHost.get();
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        try {
            // A Mortal's capacity of 0 makes the claim fail and leaves no owner.
            assertFalse(BeastPacts.get(host.level).claim(host.player, beast, Realm.MORTAL));
            assertNull(BeastPacts.owner(beast));
            assertFalse(BeastPacts.get(host.level).claim(host.player, host.player, Realm.NASCENT_SOUL));
        } finally {
            beast.m_146870_();
        }
    }

    /**
     * Writes the pacts into a new tag with the save method, then builds a new instance through the
     * load method, reached by reflection with setAccessible.
     */
    private static BeastPacts reload(BeastPacts pacts) throws Exception {
        CompoundTag saved = pacts.m_7176_(new CompoundTag());
        var load = BeastPacts.class.getDeclaredMethod("load", CompoundTag.class);
        load.setAccessible(true);
        return (BeastPacts) load.invoke(null, saved);
    }
}
