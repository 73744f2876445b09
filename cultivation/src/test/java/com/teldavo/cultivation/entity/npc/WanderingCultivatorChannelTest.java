/*
 * Gives a soul formation cultivator palm thunder, the core self-destruct and 20,000 qi, places it
 * six blocks from a zombie, and targets the zombie. A palm channel begun through
 * beginNpcCombatChannel must still be charging after 45 ticks, with qi spent and no orb; on the
 * next tick it must end and an orb must appear. A second channel is cut by one hit, recorded as
 * DAMAGED, and the qi already spent stays spent. The self-destruct charges in the same channel and
 * a hit ends it too.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A wind-up the cultivator begins charges in its channel on its own ticks and goes off at full charge; a landed hit breaks a charge off. */
class WanderingCultivatorChannelTest {
    @Test
    void aBegunWindupChargesAndGoesOffWhileAHitBreaksTheChargeOff() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.SOUL_FORMATION);
            npc.forceLearnSpellForGameTest(Spell.PALM_THUNDER);
            npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
            npc.setCombatQiForGameTest(20_000L, 20_000L);
            npc.m_21557_(true);
            foe.m_21557_(true);
            foe.m_20331_(true);
            npc.m_6034_(112_010.5, 64, 40.5);
            foe.m_6034_(112_016.5, 64, 40.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);

            assertTrue(npc.beginNpcCombatChannel(Spell.PALM_THUNDER, foe));
            // Qi is read as the channel opens, so the later check shows payment made during
            // charging.
            long opened = npc.getCurrentQi();
            // The 45-then-1 split assumes full charge is reached on the 46th tick after the
            // channel begins; another charge time fails one side or the other.
            host.tick(45);
            assertTrue(npc.isNpcCombatChanneling() && npc.getNpcCombatChannelProgressPermille() > 0,
                    "it charges on its own ticks: " + npc.getNpcCombatChannelProgressPermille());
            assertTrue(npc.getCurrentQi() < opened, "and pays as it charges");
            assertTrue(orbs(npc).isEmpty(), "nothing goes off before full charge");
            host.tick(1);
            assertFalse(npc.isNpcCombatChanneling(), "the channel ends at full charge");
            assertFalse(orbs(npc).isEmpty(), "and the palm goes off");

            assertTrue(npc.beginNpcCombatChannel(Spell.PALM_THUNDER, foe));
            host.tick(10);
            // Read after ten ticks of charging; any refund on interruption would show up as more
            // qi than this.
            long paid = npc.getCurrentQi();
            // The damage source names the foe, so the blow counts as a hit taken while
            // channelling.
            assertTrue(npc.m_6469_(host.level.m_269111_().m_269333_(foe), 1.0F));
            assertFalse(npc.isNpcCombatChanneling(), "a landed hit breaks the charge off");
            assertEquals(NpcCombatChannelController.Interruption.DAMAGED, npc.combatChannelForGameTest().lastInterruption());
            assertEquals(paid, npc.getCurrentQi(), "the qi paid stays spent");

            npc.f_19802_ = 0;
            assertTrue(npc.beginEmergencySelfDestruct(foe));
            // The self-destruct is read back through the same channel-spell getter that palm
            // thunder used.
            assertEquals(Spell.CORE_SELF_DESTRUCT, npc.getNpcCombatChannelSpell(), "the core charges in the same channel");
            assertTrue(npc.m_6469_(host.level.m_269111_().m_269333_(foe), 1.0F));
            assertFalse(npc.isEmergencySelfDestructCharging(), "a hit ends the self-destruct charge too");
        } finally {
            orbs(npc).forEach(PalmThunderOrbEntity::m_146870_);
            npc.m_146870_();
            foe.m_146870_();
        }
    }

    /**
     * Searches for orbs within 24 blocks of the cultivator's box, which covers the foe six blocks
     * away; the finally block uses the same search to clear them.
     */
    private static java.util.List<PalmThunderOrbEntity> orbs(WanderingCultivatorEntity npc) {
        return npc.m_9236_().m_45976_(PalmThunderOrbEntity.class, npc.m_20191_().m_82400_(24.0));
    }
}
