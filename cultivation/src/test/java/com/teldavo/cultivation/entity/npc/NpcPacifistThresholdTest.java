/*
 * Builds two Golden Core cultivators with morality 0 that differ only in their favour toward the
 * host player, 125 and 99, and has the player hit each of them once. The fond one loses a fifth of
 * its favour, landing exactly on the threshold of 100, and takes no target, even when one is set
 * by hand. The cool one targets the player.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A cultivator whose favour toward a player is at the pacifist threshold (100) takes no offence at his blow, which costs
 * a fifth of it (NpcFavorabilityHelper.applyAttackPenalty); one point less and it strikes back.
 */
class NpcPacifistThresholdTest {
    @Test
    void aFondCultivatorTakesNoOffenceWhileOneBelowTheThresholdStrikesBack() {
        Launcher host = TestHost.get();
        // The two cultivators stand 4 blocks apart along x on the same row, so they stay separate
        // entities in the world.
        WanderingCultivatorEntity fond = cultivator(host, 125, 112_900.5);
        WanderingCultivatorEntity cool = cultivator(host, 99, 112_904.5);
        try {
            // The hurt call must report true, so the blow landed and the favour penalty was
            // applied. Without that, the null target would prove nothing.
            assertTrue(fond.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F));
            assertNull(fond.m_5448_(), "at the threshold the blow is let pass");
            // 125 minus a fifth (25) gives exactly 100, the threshold, so this cultivator is
            // tested at the boundary after its penalty.
            assertEquals(100, fond.getFavorabilityToward(host.player), "the blow cost a fifth of the favour");
            // Setting the target directly checks that the threshold also blocks explicit
            // targeting, not just the reaction to being hurt.
            fond.m_6710_(host.player);
            assertNull(fond.m_5448_(), "nor can the player still at the threshold be made its target");

            assertTrue(cool.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F));
            // Starting at 99, the cool cultivator is below the threshold both before and after
            // losing its fifth.
            assertSame(host.player, cool.m_5448_(), "one point below, it turns on the attacker");
        } finally {
            List.of(fond, cool).forEach(WanderingCultivatorEntity::m_146870_);
        }
    }

    /**
     * Each cultivator is spawned at the given x on a fixed row, with its favour toward the host
     * player set before it joins the level.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, int favour, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // Automatic targeting is turned off, so a target can only come from the hurt reaction or
        // from the explicit set in the test.
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // Both cultivators get the same morality, so favour is the only difference between them.
        npc.setMorality(0);
        npc.setFavorabilityToward(host.player, favour);
        npc.m_21557_(true);
        npc.m_6034_(x, 64, 170.5);
        host.level.m_7967_(npc);
        return npc;
    }
}
