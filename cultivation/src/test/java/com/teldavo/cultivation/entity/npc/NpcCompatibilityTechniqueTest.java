/*
 * Checks that a cultivator with two arts is named by the higher-tier one in its companion facts,
 * while its first loadout slot stays its main technique. It also checks that the main art's fire
 * destiny still reaches a victim through the hurt handler. The test builds an NPC and a zombie two
 * blocks apart and adds both to the shared host level. It removes both in the finally block so
 * later tests see no leftovers.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.companion.CompanionFacts;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.MainTechniqueDestinyHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** A cultivator is known by its highest art (the compatibility technique), while its main slot still carries the destiny. */
class NpcCompatibilityTechniqueTest {
    @Test
    void companionFactsNameTheHighestArtWhileSlotZeroKeepsTheDestiny() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie victim = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            // Fire Yang sits in slot zero and Qingdi Longevity second. The assertions rely on
            // Qingdi being the higher tier, so slot order and tier order disagree on purpose.
            npc.setTechniqueLoadoutForGameTest(List.of(Technique.FIRE_YANG, Technique.QINGDI_LONGEVITY));
            npc.m_21557_(true);
            victim.m_21557_(true);
            npc.m_6034_(112_700.5, 64, 100.5);
            victim.m_6034_(112_702.5, 64, 100.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(victim);

            // Companion facts are queried under the key "technique", and the id of the first entry
            // must be the higher-tier art's.
            assertEquals(Technique.QINGDI_LONGEVITY.id(), CompanionFacts.correct(npc, "technique").get(0).id(),
                    "it is known by its highest-tier art");
            assertEquals(Technique.FIRE_YANG, npc.getMainTechnique(), "slot zero stays its main art");
            // The hurt event is built directly and handed to the handler rather than dealt through
            // combat. Its source names the NPC, so the destiny is looked up on the NPC's main art.
            MainTechniqueDestinyHandler.onLivingHurt(new LivingHurtEvent(victim, host.level.m_269111_().m_269333_(npc), 2.0F));
            // A positive value here is what the test reads as the victim having been set alight.
            assertTrue(victim.m_20094_() > 0, "and the main art's fire destiny ignites its victim");
        } finally {
            npc.m_146870_();
            victim.m_146870_();
        }
    }
}
