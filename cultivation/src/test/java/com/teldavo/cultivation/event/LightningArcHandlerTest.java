/*
 * Places the shared player at a fixed remote spot facing yaw -90 and lines up four zombies at
 * increasing x. It then casts LightningArcHandler.cast at the nearest zombie. The returned
 * CastResult lists one hit per struck target, in order. The test checks the hit count against
 * MAX_TARGETS, the first target's id, the damage factor per jump and which zombies lost health.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Lightning Arc strikes its first target, then jumps on to at most two more nearby, weaker each jump. */
class LightningArcHandlerTest {
    @Test
    void theArcJumpsToAtMostThreeTargetsLosingThirtyPercentEachJump() {
        Launcher host = TestHost.get();
        // Position, yaw and pitch are saved so that finally can put the shared player back.
        Vec3 savedPos = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        List<Zombie> zombies = new ArrayList<>();
        try {
            host.player.m_7678_(4220.5D, 70.0D, 210.5D, -90.0F, 0.0F);
            for (int i = 0; i < 4; i++) {
                Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
                // The zombies sit 8, 11, 14 and 17 blocks from the player along x, 3 apart, so
                // each jump has a clear nearest next target.
                zombie.m_7678_(4228.5D + 3.0D * i, 70.0D, 210.5D, 0.0F, 0.0F);
                host.level.m_7967_(zombie);
                zombies.add(zombie);
            }
            LightningArcHandler.CastResult result = LightningArcHandler.cast(host.player, zombies.get(0));
            assertEquals(LightningArcHandler.MAX_TARGETS, result.targetHits().size());
            assertEquals(zombies.get(0).m_20148_(), result.targetHits().get(0).targetId());
            // Each hit's attempted damage is the previous one times CHAIN_DAMAGE_MULTIPLIER. With
            // 0.7, for example, 10 becomes 7 and then 4.9.
            for (int jump = 1; jump < result.targetHits().size(); jump++) {
                assertEquals(result.targetHits().get(jump - 1).attemptedDamage() * LightningArcHandler.CHAIN_DAMAGE_MULTIPLIER,
                        result.targetHits().get(jump).attemptedDamage(), 1.0E-3F);
            }
            assertTrue(zombies.get(0).m_21223_() < zombies.get(0).m_21233_());
            // All MAX_TARGETS hits went to the first three zombies, so the fourth keeps full
            // health.
            assertEquals(zombies.get(3).m_21233_(), zombies.get(3).m_21223_(), "the fourth in line is spared");
        } finally {
            // The zombies are removed even if an assertion failed.
            zombies.forEach(Zombie::m_146870_);
            host.player.m_7678_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, yaw, pitch);
        }
    }
}
