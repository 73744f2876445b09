/*
 * Checks that a demon cultivator with the XUAN_WU lineage answers a LivingDeathEvent posted on the
 * Forge event bus in three ways: the event is cancelled, the cultivator leaves its human form, and
 * m_21188_ then returns the player who dealt the blow.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** A demon rogue that bursts out of a fatal blow remembers its killer as the last attacker and turns on it. */
class WanderingCultivatorThreatTest {
    @Test
    void aBurstingDemonRogueLeasesItsKillerAsTheLastAttacker() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(80010.5, 64.0, 10.5);
        // Race and lineage are set before the entity joins host.level, so it is already a demon
        // when the event arrives.
        npc.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, true);
        host.level.m_7967_(npc);
        try {
            // m_21153_ takes 1.0F just before the death event is built, matching the fatal blow
            // the test describes.
            npc.m_21153_(1.0F);
            // The damage source is built from the level's damage sources with host.player as its
            // cause, which is the entity the last assertion expects back.
            LivingDeathEvent lethal = new LivingDeathEvent(npc, host.level.m_269111_().m_269075_(host.player));
            MinecraftForge.EVENT_BUS.post(lethal);
            assertTrue(lethal.isCanceled(), "the burst takes the blow");
            assertFalse(npc.humanForm());
            assertSame(host.player, npc.m_21188_(), "the killer is the last attacker");
        } finally {
            // Removal sits in finally so a failed assertion still takes the cultivator out of
            // host.level.
            npc.m_146870_();
        }
    }
}
