package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanCombat;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.MoyuanCastEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The Moyuan Formation cast by the cast key stays out while the key is held, past its 20-tick hold, and ends when it is let go. */
class MoyuanHoldClientJobTest {
    @Test
    void holdingTheCastKeyHoldsTheFormation() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.TRUE_IMMORTAL);
        // The formation is a Taixuan art: the technique learned and equipped opens it.
        data.learnTechnique(Technique.TAIXUAN_EXTINCTION.id());
        data.setEquippedTechniqueId(Technique.TAIXUAN_EXTINCTION.id());
        data.learnSpell(Spell.MOYUAN_FORMATION);
        data.setEquippedSpellAt(0, Spell.MOYUAN_FORMATION.id());
        data.setSelectedSpellSlot(0);
        data.setCurrentQi(data.getMaxQi());
        CapabilityEvents.syncToClient(host.player);
        ClientKeybindings.CAST_SPELL.m_7249_(true);
        try {
            host.run("tick 40");
            assertTrue(MoyuanCombat.owned(host.player).stream().anyMatch(cast -> !cast.ending()), "held out past 20 ticks");
        } finally {
            ClientKeybindings.CAST_SPELL.m_7249_(false);
        }
        host.run("tick 1");
        assertFalse(MoyuanCombat.owned(host.player).stream().anyMatch(cast -> !cast.ending()), "letting go ends it");
        MoyuanCombat.owned(host.player).forEach(MoyuanCastEntity::m_146870_);
    }
}
