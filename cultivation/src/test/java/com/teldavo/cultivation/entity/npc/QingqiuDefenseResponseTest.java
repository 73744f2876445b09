/*
 * Checks that a player's blow on a Qingqiu resident sets both that resident and a guard of its
 * settlement against the player, though each holds favourability 100 toward him. The fox helper
 * gives both the same settlement site and turns off their own automatic targeting, so the defence
 * response is the only path by which either can target the player.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.QingqiuDefenseHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A player who strikes a Qingqiu villager is its settlement's foe, however much the foxes liked him. */
class QingqiuDefenseResponseTest {
    @Test
    void aBlowOnAVillagerTurnsItAndItsGuardOnTheAttackerPastTheFavourGate() {
        Launcher host = TestHost.get();
        // The guard stands 12 blocks east of the victim; the test relies on the shared site value
        // set in fox to place them in one settlement.
        WanderingCultivatorEntity victim = fox(host, QingqiuRole.RESIDENT, 130_000.5);
        WanderingCultivatorEntity guard = fox(host, QingqiuRole.GUARD, 130_012.5);
        try {
            assertTrue(victim.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F));
            assertSame(host.player, victim.m_5448_(), "the struck villager defends itself");
            assertSame(host.player, guard.m_5448_(), "its settlement's guard takes the attacker");
            assertTrue(QingqiuDefenseHandler.isDefending(guard, host.player));
        } finally {
            // Runs in finally, so the handler gets the player respawn event even when an assertion
            // fails; the villagers are then discarded.
            QingqiuDefenseHandler.respawn(new PlayerEvent.PlayerRespawnEvent(host.player, false));
            List.of(victim, guard).forEach(WanderingCultivatorEntity::m_146870_);
        }
    }

    private static WanderingCultivatorEntity fox(Launcher host, QingqiuRole role, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.initializeQingqiuIdentity(role, 1);
        CompoundTag family = new CompoundTag();
        family.m_128356_("Site", 130_001L);
        npc.getPersistentData().m_128365_("QingqiuSettlement", family);
        // Without this, a villager could target the player through its own combat logic, and the
        // assertions would not isolate the defence response.
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // 100 is the favour that the blow is expected to override.
        npc.setFavorabilityToward(host.player, 100);
        npc.m_21557_(true);
        npc.m_6034_(x, 80, 300.5);
        host.level.m_7967_(npc);
        return npc;
    }
}
