/*
 * Checks that two cultivators in the same sect id never fight each other. An attack report and a
 * direct target set between mates both leave no target. A mate held as the remembered attacker is
 * cleared by the next tick, while an outsider target stays. An outsider who joins the sect is
 * dropped on the following tick. Each cultivator is built with automatic combat targeting off and
 * morality 0, so only the test's own calls pick targets.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A cultivator never fights a sect mate: it neither takes one as target or threat, and drops one that becomes a mate. */
class CultivatorSectAllyTargetTest {
    @Test
    void sectMatesAreRefusedAsTargetsAndDroppedOnTheNextAiStepEachOnItsOwn() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = cultivator(host, 60_100.5);
        WanderingCultivatorEntity mate = cultivator(host, 60_102.5);
        WanderingCultivatorEntity stranger = cultivator(host, 60_104.5);
        try {
            // Only npc and mate join h6_sect at first; stranger stays outside until later in the
            // test.
            npc.assignSectMembership("h6_sect", "H6 Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
            mate.assignSectMembership("h6_sect", "H6 Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
            // SectCombatHandler is told npc attacked mate, and npc is then given mate as target.
            // It must end with no target and no personal hostility toward mate.
            SectCombatHandler.handleVerifiedNpcAttack(npc, mate, false);
            npc.m_6710_(mate);
            assertNull(npc.m_5448_(), "a sect mate is never taken as target");
            assertFalse(npc.isPersonallyHostileTo(mate), "nor a personal enemy");

            // The outsider becomes the target and the mate is passed to m_6703_. After
            // m_21561_(true) and one tick, m_21188_ must return null while the outsider is still
            // the target.
            npc.m_6710_(stranger);
            npc.m_6703_(mate);
            npc.m_21561_(true);
            host.tick(1);
            assertNull(npc.m_21188_(), "the remembered mate is forgotten");
            assertSame(stranger, npc.m_5448_(), "while the outsider stays the target");

            // Once the stranger joins the same sect, one tick must clear the target, and m_5912_
            // must then return false.
            stranger.assignSectMembership("h6_sect", "H6 Sect", SectRole.OUTER_DISCIPLE, null, null, null, null, false);
            host.tick(1);
            assertNull(npc.m_5448_(), "a target that joined the sect is dropped");
            assertFalse(npc.m_5912_(), "and the aggression with it");
        } finally {
            List.of(npc, mate, stranger).forEach(WanderingCultivatorEntity::m_146870_);
        }
    }

    /**
     * Builds a cultivator with automatic combat targeting off and morality 0, places it at the
     * given x on a fixed row, and adds it to the level.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setMorality(0);
        npc.m_6034_(x, 64, 320.5);
        host.level.m_7967_(npc);
        return npc;
    }
}
