/*
 * Checks that an NPC's emergency core self-destruct, started directly on its combat channel
 * against a cow 4 blocks away, detonates once the wind-up has run. The check is that the afterglow
 * is then active and the cow has lost health. Cleanup cancels the NPC's pending death and removes
 * shockwave entities within 16 blocks of the cow before discarding both.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

class NpcCombatChannelControllerTest {
    @Test
    void anNpcsEmergencyCoreSelfDestructDetonatesWhenItsWindupCompletes() {
        Launcher host = TestHost.get();
        // The NPC is built from a fresh EntityType made from the constructor reference, not the
        // registered type the other tests use.
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            npc.m_6034_(66100.5D, 100.0D, 10.5D);
            cow.m_6034_(66104.5D, 100.0D, 10.5D);
            host.level.m_7967_(npc);
            host.level.m_7967_(cow);
            npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
            // CORE_SELF_DESTRUCT is force-learned and given 10,000 of 10,000 qi before the channel
            // is asked to begin.
            npc.setCombatQiForGameTest(10_000L, 10_000L);
            assertTrue(npc.combatChannelForGameTest().beginEmergencySelfDestruct(npc, cow));
            // Two ticks past the full charge length allow the wind-up to complete and the blast to
            // reach the cow.
            host.tick(NpcCombatChannelController.fullChargeTicks(Spell.CORE_SELF_DESTRUCT) + 2);
            assertTrue(CoreSelfDestructHandler.isAfterglowActive(npc), "the completed wind-up sets off the core");
            assertTrue(cow.m_21223_() < cow.m_21233_(), "and the blast strikes the target");
        } finally {
            // Cancelling the pending death first keeps the NPC from being killed by its own
            // detonation after the test has ended.
            CoreSelfDestructHandler.cancelPendingDeath(npc);
            // Searches a box around the cow grown by 16 blocks, so the blast's shockwaves are
            // removed even if they have moved off the cow.
            host.level.m_6443_(ShockwaveEntity.class, cow.m_20191_().m_82400_(16.0D), e -> true).forEach(e -> e.m_146870_());
            npc.m_146870_();
            cow.m_146870_();
        }
    }
}
