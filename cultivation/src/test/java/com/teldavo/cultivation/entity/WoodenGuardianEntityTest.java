/*
 * Places a wooden guardian owned by the player with a zombie 4 blocks away and another 10 blocks
 * away. The test checks that the guardian refuses to whip before it has assembled and refuses the
 * far zombie. It must whip the near zombie once, hurting and slowing it, and refuse an immediate
 * second swing. The finally block discards the entities and restores the player's position.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The wooden guardian whips an enemy within six blocks once it has assembled, then waits out its swing. */
class WoodenGuardianEntityTest {
    @Test
    void anAssembledGuardianWhipsANearEnemyOncePerCooldownAndNotOneOutOfReach() {
        Launcher host = TestHost.get();
        Vec3 savedPos = host.player.m_20182_();
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        Zombie near = new Zombie(EntityType.f_20501_, host.level);
        Zombie far = new Zombie(EntityType.f_20501_, host.level);
        try {
            // The player, who is passed as owner, stands 2 blocks from the guardian.
            host.player.m_6034_(4260.5D, 70.0D, 250.5D);
            guardian.m_7678_(4262.5D, 70.0D, 250.5D, 0.0F, 0.0F);
            // The last argument, 6.0F, matches the six-block reach given in the class comment.
            guardian.configure(host.player, 1L, 7, 6.0F);
            host.level.m_7967_(guardian);
            // The near zombie stands 4 blocks from the guardian (4266.5 - 4262.5) and the far
            // zombie 10 blocks away.
            near.m_7678_(4266.5D, 70.0D, 250.5D, 0.0F, 0.0F);
            far.m_7678_(4272.5D, 70.0D, 250.5D, 0.0F, 0.0F);
            host.level.m_7967_(near);
            host.level.m_7967_(far);
            // This is checked right after spawning, before any tick, while the guardian is still
            // assembling.
            assertFalse(guardian.tryWhip(host.level, near), "no whip while it is still assembling");
            // One tick past the assembly time makes the guardian ready.
            host.tick(WoodenGuardianEntity.ASSEMBLY_TICKS + 1);
            // Monsters the host ticks wander; put them back on their marks.
            near.m_6034_(4266.5D, 70.0D, 250.5D);
            far.m_6034_(4272.5D, 70.0D, 250.5D);
            // At 10 blocks the far zombie is outside the 6-block reach.
            assertFalse(guardian.tryWhip(host.level, far), "ten blocks is out of reach");
            // At 4 blocks the near zombie is inside reach, so the whip hits.
            assertTrue(guardian.tryWhip(host.level, near));
            assertTrue(near.m_21223_() < near.m_21233_());
            assertTrue(near.m_21023_(MobEffects.f_19597_), "the whip slows what it hits");
            // A second swing in the same tick is refused by the cooldown.
            assertFalse(guardian.tryWhip(host.level, near), "the next swing waits for the cooldown");
        } finally {
            guardian.m_146870_();
            near.m_146870_();
            far.m_146870_();
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }
}
