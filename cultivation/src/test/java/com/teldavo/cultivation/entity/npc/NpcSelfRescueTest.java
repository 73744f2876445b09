/*
 * Encases two Golden Core NPCs with full Qi in IceShellEntity, only one of which knows Clear Mind.
 * After twelve ticks the one with Clear Mind must be out of the restraint and the frozen effect
 * and have spent Qi, while the other stays restrained at full Qi. Runtime restraint state in
 * IceShellRestraintHandler is cleared for both before they are discarded.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** A frozen NPC that knows Clear Mind frees itself from its own tick and pays for it; one without it stays frozen. */
class NpcSelfRescueTest {
    /**
     * Spawns a restrained NPC at the given x on a fixed row. The clearMind flag decides whether it
     * can free itself.
     */
    private static WanderingCultivatorEntity frozenNpc(Launcher host, double x, boolean clearMind) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(x, 64.0, 20.5);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // Full Qi of 5000 out of 5000, so any spending shows up as a drop below 5000.
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        if (clearMind) npc.forceLearnSpellForGameTest(Spell.CLEAR_MIND);
        host.level.m_7967_(npc);
        // The shell must actually join the level, otherwise the NPC was never frozen and the later
        // checks would pass for the wrong reason.
        assertTrue(host.level.m_7967_(new IceShellEntity(host.level, npc)));
        return npc;
    }

    @Test
    void aFrozenNpcWithClearMindCleansesItselfOnItsTick() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity cleanser = frozenNpc(host, 102010.5, true);
        WanderingCultivatorEntity helpless = frozenNpc(host, 102020.5, false);
        try {
            assertTrue(cleanser.m_21023_(ModEffects.FROZEN.get()));
            // Twelve ticks give the NPC's own tick time to notice the freeze and cast Clear Mind.
            // No player or handler acts on it.
            host.tick(12);
            assertFalse(IceShellRestraintHandler.isRestrained(cleanser), "the cleanse breaks the shell");
            assertFalse(cleanser.m_21023_(ModEffects.FROZEN.get()));
            assertTrue(cleanser.getCurrentQi() < 5_000L, "the cleanse is paid");
            assertTrue(IceShellRestraintHandler.isRestrained(helpless));
            // Unchanged Qi shows that the NPC without Clear Mind attempted nothing that cost Qi.
            assertEquals(5_000L, helpless.getCurrentQi());
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {cleanser, helpless}) {
                // The handler's state for each NPC is cleared before discarding it, so no entry
                // for a removed entity remains.
                IceShellRestraintHandler.clearTargetRuntime(host.level, npc);
                npc.m_146870_();
            }
        }
    }
}
