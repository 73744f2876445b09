/*
 * Raises the shared test player's base max health, attack damage and armour far above their
 * vanilla limits, then reads back the final values. Health and attack must come through unchanged,
 * while armour is clamped to 30. Every base value is put back in finally, so the host player
 * leaves the test as it came.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The loaded mod lifts the vanilla ceilings of max health and attack damage; armour keeps its ceiling. */
class AttributeLimitLifterTest {
    @Test
    void aPlayersHealthAndAttackGrowPastTheVanillaCeilingsButArmourStaysCapped() {
        Launcher host = TestHost.get();
        AttributeInstance health = host.player.m_21051_(Attributes.f_22276_);
        AttributeInstance attack = host.player.m_21051_(Attributes.f_22281_);
        AttributeInstance armor = host.player.m_21051_(Attributes.f_22284_);
        // The bases are captured before any change so that finally can restore them even when an
        // assertion fails.
        double healthBase = health.m_22115_(), attackBase = attack.m_22115_(), armorBase = armor.m_22115_();
        try {
            health.m_22100_(50_000.0D);
            attack.m_22100_(9_000.0D);
            armor.m_22100_(200.0D);
            // The 1.0E-6 tolerance only absorbs rounding; any clamp to the vanilla ceiling would
            // land far outside it.
            assertEquals(50_000.0D, host.player.m_21133_(Attributes.f_22276_), 1.0E-6, "past vanilla 1024");
            assertEquals(9_000.0D, host.player.m_21133_(Attributes.f_22281_), 1.0E-6, "past vanilla 2048");
            assertEquals(30.0D, host.player.m_21133_(Attributes.f_22284_), 1.0E-6, "armour stays at 30");
        } finally {
            health.m_22100_(healthBase);
            attack.m_22100_(attackBase);
            armor.m_22100_(armorBase);
        }
    }
}
