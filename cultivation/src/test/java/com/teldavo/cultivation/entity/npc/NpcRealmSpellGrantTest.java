/*
 * Covers two ways an NPC gains spells. In the first test, a Foundation Building NPC at peak with
 * full cultivation is ticked until it breaks through to Golden Core, after which it must know Void
 * Step. In the second, making a mortal NPC a Huangshulang demon grants the Weasel Petition, and
 * WeaselPetition.grantFoundation then sets both its realm and its foundation dao.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import org.junit.jupiter.api.Test;

/**
 * An NPC that breaks through on its own gets the new realm's spells, as a player's realm change grants them; a demon
 * NPC knows its lineage's arts, and the weasel's foundation raises it to Foundation Building.
 */
class NpcRealmSpellGrantTest {
    @Test
    void aBreakthroughIntoGoldenCoreGrantsVoidStep() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_7678_(170_010.5D, 64.0D, 10.5D, 0.0F, 0.0F);
        // The snapshot sets Foundation Building peak and fills cultivation to the maximum, so the
        // NPC is ready to break through on its next ticks. Void Step is checked as absent first,
        // so its later presence can only come from the breakthrough.
        npc.applySectCultivationSnapshot(Realm.FOUNDATION_BUILDING, SubStage.PEAK, npc.getMaxCultivation());
        assertFalse(npc.knowsSpell(Spell.VOID_STEP));
        host.level.m_7967_(npc);
        try {
            // Ticks at most 120 times and stops as soon as the realm changes. If no breakthrough
            // happens, the loop ends and the assertion below reports the failure instead of
            // looping forever.
            for (int i = 0; i < 120 && npc.getRealm() == Realm.FOUNDATION_BUILDING; i++) host.tick(1);
            assertEquals(Realm.GOLDEN_CORE, npc.getRealm(), "the NPC broke through on its own");
            assertTrue(npc.knowsSpell(Spell.VOID_STEP), "the realm's Void Step comes with it");
        } finally {
            npc.m_146870_();
        }
    }
    @Test
    void aHuangshulangDemonKnowsThePetitionAndTheWeaselsFoundationRaisesIt() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_7678_(204_020.5D, 64.0D, 10.5D, 0.0F, 0.0F);
        // Starting from mortal makes the later Foundation Building realm a change that can only
        // come from the grant.
        npc.setRealmForGameTest(Realm.MORTAL);
        // Setting the race alone must hand over the lineage's petition, since no spell is learned
        // by hand here.
        npc.setNpcRace(Race.DEMON, BeastLineage.HUANGSHULANG, false);
        assertTrue(npc.knowsSpell(Spell.WEASEL_PETITION), "the lineage's petition comes with the race");
        // A single call must set both the realm and the foundation dao checked below.
        WeaselPetition.grantFoundation(npc, FoundationDao.HEAVEN);
        assertEquals(Realm.FOUNDATION_BUILDING, npc.getRealm());
        assertEquals(FoundationDao.HEAVEN, npc.getFoundationDao());
    }
}
