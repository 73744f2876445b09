/*
 * Checks SparRules.issue, which names the first reason a wandering cultivator turns down a
 * friendly spar. The test makes each reason hold and then clears it in turn: low favor, half
 * health, a current target, and finally no arena. After the last refusal, SparRuntime.start also
 * fails and the player is left outside any spar.
 */
package com.teldavo.cultivation.cultivation.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Whether a wandering cultivator agrees to a spar, and the first reason it refuses. */
class SparRulesTest {
    @Test
    void aFriendlySparIsRefusedForDislikeLowHealthAFightOrNoArena() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        net.minecraft.world.phys.Vec3 home = host.player.m_20182_();
        BlockPos floor = new BlockPos(10_400, 79, 400);
        // Lays a four-block floor at y 79 under the spots where the player and the npc are placed
        // at y 80, so both stand on solid blocks. The finally block resets the same four
        // positions.
        for (int x = 0; x <= 3; x++) {
            host.level.m_7731_(floor.m_7918_(x, 0, 0), Blocks.f_50069_.m_49966_(), 3);
        }
        host.player.m_6034_(10_400.5, 80, 400.5);
        npc.m_6034_(10_402.5, 80, 400.5);
        try {
            // Favor of -5 is reported first, ahead of every later reason.
            npc.setFavorabilityToward(host.player, -5);
            assertEquals("favor", SparRules.issue(host.player, npc, false));
            npc.setFavorabilityToward(host.player, 10);
            // With favor raised to 10, setting health to half the maximum is reported as "health".
            npc.m_21153_(npc.m_21233_() * 0.5F);
            assertEquals("health", SparRules.issue(host.player, npc, false));
            npc.m_21153_(npc.m_21233_());
            npc.m_6710_(host.player);
            assertEquals("combat", SparRules.issue(host.player, npc, false));
            // Once the target is cleared only the arena is missing, so start must fail as well and
            // the player must not be participating.
            npc.m_6710_(null);
            assertEquals("no_arena", SparRules.issue(host.player, npc, false));
            assertFalse(SparRuntime.start(host.player, npc, false));
            assertFalse(SparRuntime.participating(host.player));
        } finally {
            // Removes the npc and puts back the player's position and the floor blocks, because
            // the host world is shared with other tests.
            npc.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            for (int x = 0; x <= 3; x++) {
                host.level.m_7731_(floor.m_7918_(x, 0, 0), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
