/*
 * Checks the white snake's bite rules in BaisheCombat. Begin refuses a target that never fought
 * the snake, and a bite starts on the next tick once the snake stands beside its target. A second
 * begin fails while a bite runs, and damage lands only after the bite's contact tick. The three
 * entities are spawned far from other tests and removed in finally, with a tick afterwards.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class BaisheEntityTest {
    @Test
    void aSnakeBesideItsTargetBitesOnceAndOnlyItsAttackerOrTargetIsFair() {
        Launcher host = TestHost.get();
        BaisheEntity snake = ModEntities.BAISHE.get().m_20615_(host.level);
        WanderingCultivatorEntity prey = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity bystander = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            snake.m_6034_(39040.5D, 64.0D, 80.5D);
            snake.m_6518_(host.level, host.level.m_6436_(snake.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // The prey stands 1.5 blocks east of the snake and the bystander 1.5 blocks south.
            prey.m_6034_(39042.0D, 64.0D, 80.5D);
            bystander.m_6034_(39040.5D, 64.0D, 82.0D);
            host.level.m_7967_(snake);
            host.level.m_7967_(prey);
            host.level.m_7967_(bystander);
            assertFalse(BaisheCombat.begin(snake, bystander, 0), "a bystander that never fought it is left alone");
            snake.m_6710_(prey);
            float before = prey.m_21223_();
            host.tick(1);
            assertTrue(BaisheCombat.active(snake), "the bite starts beside its target");
            assertFalse(BaisheCombat.begin(snake, prey, 0), "no second bite while one runs");
            // The tick that started the bite has dealt no damage yet.
            assertEquals(before, prey.m_21223_());
            // Runs up to BITE_CONTACT + 3 ticks and stops as soon as the prey is hurt.
            for (int t = 0; t < BaisheCombat.BITE_CONTACT + 3 && prey.m_21223_() >= before; t++) host.tick(1);
            assertTrue(prey.m_21223_() < before, "the bite lands");
        } finally {
            snake.m_146870_();
            prey.m_146870_();
            bystander.m_146870_();
            host.tick(1);
        }
    }
}
