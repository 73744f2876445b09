/*
 * Checks the cultivator's realm state in three ways. Setting a realm for a test fills the Qi pool
 * to that realm's maximum, until combat Qi pins a custom one. A save-and-load round trip restores
 * realm, sub-stage, race, bloodline, form, foundation dao and burst time. The forced keys of a
 * spawn tag set realm, race, bloodline and human form. Each NPC comes from
 * WanderingCultivatorEntityTest.npc on the shared host.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The NPC's realm, race and bloodline (the block that joins with Realm). */
class WanderingCultivatorRealmTest {
    @Test
    void theQiPoolFollowsTheRealmUntilATestPinsIt() {
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(TestHost.get());
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        assertSame(Realm.GOLDEN_CORE, npc.getRealm());
        // The expected maximum is read from the realm at the NPC's current sub-stage, and current
        // Qi must start equal to it.
        assertEquals(Realm.GOLDEN_CORE.maxQi(npc.getSubStage()), npc.getMaxQi());
        assertEquals(npc.getMaxQi(), npc.getCurrentQi());
        // Setting 5 current and 40 maximum overrides the realm's figure, so getMaxQi then returns
        // 40 rather than Golden Core's value.
        npc.setCombatQiForGameTest(5L, 40L);
        assertEquals(40L, npc.getMaxQi());
    }

    @Test
    void realmRaceBloodlineAndDaoComeBackOnLoad() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity source = WanderingCultivatorEntityTest.npc(host);
        source.setRealmForGameTest(Realm.NASCENT_SOUL);
        source.setSubStage(SubStage.PEAK);
        // The false third argument comes back after loading as humanForm false.
        source.setNpcRace(Race.DEMON, BeastLineage.BAISHE, false);
        source.setFoundationDao(FoundationDao.HEAVEN);
        // The burst tick 1_234 must come back unchanged after the round trip.
        source.setDemonBurstReadyAt(1_234L);

        WanderingCultivatorEntity loaded = WanderingCultivatorEntityTest.npc(host);
        loaded.m_20258_(source.m_20240_(new CompoundTag()));

        assertSame(Realm.NASCENT_SOUL, loaded.getRealm());
        assertSame(SubStage.PEAK, loaded.getSubStage());
        assertSame(Race.DEMON, loaded.race());
        assertSame(BeastLineage.BAISHE, loaded.bloodline());
        assertFalse(loaded.humanForm());
        assertSame(FoundationDao.HEAVEN, loaded.getFoundationDao());
        assertEquals(1_234L, loaded.getDemonBurstReadyAt());
        // The loaded maximum must equal Nascent Soul's value at PEAK, the sub-stage restored
        // above.
        assertEquals(Realm.NASCENT_SOUL.maxQi(SubStage.PEAK), loaded.getMaxQi());
    }

    @Test
    void theSpawnTagCanForceRealmAndRace() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(host);
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        forced.m_128359_("forcedRaceId", Race.DEMON.id());
        forced.m_128359_("forcedBloodlineId", BeastLineage.BAISHE.id());
        // With forcedHumanForm true, the forced demon must report humanForm true.
        forced.m_128379_("forcedHumanForm", true);
        // Difficulty, spawn reason and spawn data are all null here, so the forced keys alone must
        // decide the result.
        npc.m_6518_(host.level, null, null, null, forced);
        assertSame(Realm.BODY_INTEGRATION, npc.getRealm());
        assertSame(Race.DEMON, npc.race());
        assertSame(BeastLineage.BAISHE, npc.bloodline());
        assertTrue(npc.humanForm());
    }
}
