/*
 * Checks that a cultivator loaded from a tag missing newer keys still comes out whole. One test
 * strips the bloodline from a half-demon's save and loads the same tag twice. The other strips the
 * cached maximum health and raises the tribulation count before loading. Each NPC comes from
 * WanderingCultivatorEntityTest.npc on the shared TestHost.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** What an NPC's older saves still give back: its race and bloodline, and its wounds as a share of a rebuilt maximum. */
class WanderingCultivatorLegacySaveTest {
    @Test
    void aHalfDemonSavedWithoutItsBloodlineLoadsTheSameOneEachTime() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity source = WanderingCultivatorEntityTest.npc(host);
        source.setNpcRace(Race.HALF_DEMON, BeastLineage.XUAN_WU, false);
        CompoundTag saved = source.m_20240_(new CompoundTag());
        // The race key is confirmed to be written before the bloodline key is removed, so the
        // loads below see a half-demon with no bloodline rather than a missing race.
        assertEquals(Race.HALF_DEMON.id(), saved.m_128461_("race"));
        saved.m_128473_("bloodline");
        // A fixed UUID is written into the tag so both loads read the same identity and every
        // other input to the load is identical.
        UUID id = new UUID(0x1518L, 0x9E3779B97F4A7C15L);
        saved.m_128362_("UUID", id);

        WanderingCultivatorEntity first = WanderingCultivatorEntityTest.npc(host);
        first.m_20258_(saved);
        WanderingCultivatorEntity again = WanderingCultivatorEntityTest.npc(host);
        again.m_20258_(saved);
        assertEquals(Race.HALF_DEMON, first.race());
        assertNotNull(first.bloodline(), "a half-demon always ends up with a bloodline");
        assertEquals(first.bloodline(), again.bloodline());
    }

    @Test
    void aSaveWithoutItsCachedMaximumKeepsItsHealthShareOfTheRebuiltOne() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity old = WanderingCultivatorEntityTest.npc(host);
        old.setRealm(Realm.LOOSE_IMMORTAL);
        old.setLooseImmortalTribulations(9);
        // Health is set to half the maximum, so the share checked at the end is 0.5.
        old.m_21153_(old.m_21233_() * 0.5F);
        CompoundTag saved = old.m_20240_(new CompoundTag());
        saved.m_128473_("NpcEffectiveMaxHealth");
        // The tribulation count goes from 9 to 56 after saving, so the maximum rebuilt on load
        // must differ from the old body's, as the first assertion requires.
        saved.m_128405_("looseImmortalTribulations", 56);

        WanderingCultivatorEntity repaired = WanderingCultivatorEntityTest.npc(host);
        repaired.m_20258_(saved);
        assertTrue(repaired.m_21233_() > old.m_21233_(), "the maximum is rebuilt for the new level");
        // With a share of 0.5, a rebuilt maximum of 200 would have to hold 100 current health,
        // within 1.0E-4 of the ratio.
        assertEquals(0.5F, repaired.m_21223_() / repaired.m_21233_(), 1.0E-4F);
    }
}
