/*
 * Checks that a cultivator placed from its Qi Refining spawn egg takes the player as its target
 * after being hit. The player's health stays at 20 while the origin protection started at the
 * current game time applies. The test then moves the protection start 6,000 ticks into the past,
 * and the player's health must fall below 20 within 60 more ticks. The finally block removes the
 * cultivator and returns the player to the starting spot.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.IdentityDrawHandler;
import host.Launcher;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** A cultivator born from its egg turns on the player who struck it; its blows land once the newcomer's protection is over. */
class CultivatorStruckBackTest {
    @Test
    void aStruckCultivatorStrikesBackOnceTheNewcomerProtectionEnds() {
        Launcher host = TestHost.get();
        net.minecraft.world.phys.Vec3 at = host.player.m_20182_();
        // The protection start is set to the current game time, so the player counts as newly
        // protected when the fight begins.
        IdentityDrawHandler.setOriginProtectionStartForGameTest(host.player, host.level.m_46467_());
        host.run("/tp Dev 172900.5 65 3.3");
        host.run("hold teldavo_cultivation:wandering_cultivator_spawn_egg_qi_refining");
        host.run("click 172900 64 2");
        WanderingCultivatorEntity npc = null;
        // The egg was used near x 172900, so the check for x above 172000 picks out the new
        // cultivator; if several match, the last one wins.
        for (Entity entity : host.level.m_8583_()) {
            if (entity instanceof WanderingCultivatorEntity found && found.m_20185_() > 172_000) npc = found;
        }
        try {
            // The player strikes the cultivator by its entity id, and 60 ticks give it time to
            // pick the player as target and attack.
            host.run("attack " + npc.m_19879_());
            host.run("tick 60");
            assertSame(host.player, npc.m_5448_(), "it turns on the attacker");
            assertEquals(20.0F, host.player.m_21223_(), "a newcomer without an origin is not harmed");
            // Moving the start 6,000 ticks back ends the protection, on the assumption that it
            // lasts less than that; the next 60 ticks must lower the player's health.
            IdentityDrawHandler.setOriginProtectionStartForGameTest(host.player, host.level.m_46467_() - 6_000L);
            host.run("tick 60");
            assertTrue(host.player.m_21223_() < 20.0F, "its blows land once the protection is over: " + TestHost.output());
        } finally {
            npc.m_146870_();
            host.player.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
