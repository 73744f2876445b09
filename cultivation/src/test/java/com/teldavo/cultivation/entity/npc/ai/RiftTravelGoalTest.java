/*
 * Checks that a Mahayana wandering cultivator with Shatter Void, set on a foe 60 blocks away,
 * claims rift travel within ten ticks. While that travel stays pending, a later walk order must
 * leave its navigation finished. The finally block cancels the travel, discards both entities and
 * puts back the block state first read at the landing spot.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A cultivator that has opened a rift after a far foe stays put while the rift travel is pending. */
class RiftTravelGoalTest {
    @Test
    void aPursuerWaitingOnItsRiftDoesNotWalk() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        BlockPos landing = new BlockPos(32_456, 63, 300); // the rift lands 4 blocks short of the foe
        // The state read here is what finally writes back, so the shared host's level is left as
        // it was found.
        BlockState ground = host.level.m_8055_(landing);
        try {
            host.level.m_46597_(landing, Blocks.f_50069_.m_49966_());
            npc.setRealmForGameTest(Realm.MAHAYANA);
            npc.forceLearnSpellForGameTest(Spell.SHATTER_VOID);
            npc.m_6034_(32_400.5, 64, 300.5);
            // The foe's x is 60 blocks past the npc's (32460.5 − 32400.5), well over the pursuit
            // threshold.
            foe.m_6034_(32_460.5, 64, 300.5); // beyond the 48 blocks a pursuit needs
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            // Polls one tick at a time and stops as soon as the rift owns the travel; if ten ticks
            // pass without it, the assertion below fails.
            for (int i = 0; i < 10 && !RiftTactics.ownsTravel(npc); i++) host.tick(1);
            assertTrue(RiftTactics.ownsTravel(npc), "the pursuer opened a rift after its foe");
            // A target 10 blocks along x from the npc's start, issued while the rift is pending;
            // the checks after the next tick require that it does not set the npc walking.
            npc.m_21573_().m_26519_(32_410.5, 64, 300.5, 1.0);
            host.tick(1);
            assertTrue(RiftTactics.ownsTravel(npc));
            assertTrue(npc.m_21573_().m_26571_(), "while the rift is pending the pursuer does not walk");
        } finally {
            // Runs first in finally, even after a failed assertion, so no pending travel stays
            // tied to the npc once it is discarded.
            MengPoTravelHandler.cancel(npc);
            npc.m_146870_();
            foe.m_146870_();
            host.level.m_46597_(landing, ground);
        }
    }
}
