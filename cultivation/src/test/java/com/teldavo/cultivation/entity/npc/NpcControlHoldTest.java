/*
 * Checks that a Palm Thunder burst centred on a cultivator suppresses its combat actions, and that
 * the suppression lifts once the stun runs out. The NPC comes from the shared helper in
 * WanderingCultivatorEntityTest, and a zombie two blocks away serves as the exploding orb.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.PalmThunderHandler;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A Palm Thunder burst holds the cultivators it stuns from acting, and the hold ends with the stun. */
class NpcControlHoldTest {
    @Test
    void theStunHoldsTheCultivatorUntilItRunsOut() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = WanderingCultivatorEntityTest.npc(host);
        Zombie orb = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.m_6034_(116_200.5, 64.0, 30.5);
            orb.m_6034_(116_200.5, 64.0, 32.5);
            host.level.m_7967_(npc);
            assertFalse(npc.isCombatActionSuppressedByControl(), "a free cultivator acts");
            // The burst is centred on the NPC's own position so it lies inside it. The call must
            // return a positive result before the hold is checked.
            assertTrue(PalmThunderHandler.explode(host.level, orb, null, npc.m_20182_(), 1.0F, 2.0F) > 0);
            assertTrue(npc.isCombatActionSuppressedByControl(), "the stunned cultivator is held");
            // Forty-one ticks are enough for the stun to expire, after which the hold must be gone
            // as well.
            host.tick(41);
            assertFalse(npc.isCombatActionSuppressedByControl(), "the stun ran out and the cultivator acts again");
        } finally {
            // Target control is cleared even if an assertion failed, so a lingering stun cannot
            // carry into later tests.
            PalmThunderHandler.clearTargetControl(npc);
            npc.m_146870_();
        }
    }
}
