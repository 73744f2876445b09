/*
 * Sets up a wandering cultivator at the Golden Core realm that knows a water technique and a fire
 * technique, and puts the fire one in slot 0. It then posts a LivingHurtEvent with the cultivator
 * as attacker straight to the Forge bus. The victim being set alight shows that the handler reads
 * the main technique from slot 0, while getTechniqueId still returns the first learned.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** A cultivator's main technique is the one in its first equipped slot, not the first it learned: a Fire main sets its victim alight. */
class MainTechniqueDestinySlotTest {
    @Test
    void theFireTechniqueInSlotZeroIgnitesTheVictimThoughWaterWasLearnedFirst() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // WATER_STREAM comes first in the loadout, so it counts as the first learned.
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.WATER_STREAM, Technique.FIRE_YANG));
        // true means slot 0 accepted FIRE_YANG.
        assertTrue(npc.configureDiscipleTechnique(0, Technique.FIRE_YANG.id()));
        assertEquals(Technique.WATER_STREAM.id(), npc.getTechniqueId(), "the first learned stays the first known");
        // The victim is never added to the level, and posting the event alone applies no damage.
        Zombie victim = new Zombie(host.level);
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(npc), 2.0F));
        assertTrue(victim.m_20094_() > 0, "the Fire main in slot zero ignites the victim");
    }
}
