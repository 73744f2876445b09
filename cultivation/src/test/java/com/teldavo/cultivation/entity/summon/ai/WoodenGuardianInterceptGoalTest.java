/*
 * Checks the guardian's interception against two arrows flying toward its owner along z. The
 * guardian is first ticked past ASSEMBLY_TICKS. An arrow shot by the owner is then spawned, and
 * five ticks later the mode must still be IDLE. That arrow is discarded, and an arrow from a
 * zombie placed behind the arrow's path must turn the guardian to INTERCEPT within five ticks. The
 * arrow helper gives every arrow the same x and height and varies only its start z and z speed.
 */
package com.teldavo.cultivation.entity.summon.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import org.junit.jupiter.api.Test;

/** The guardian steps in front of its owner when an enemy's arrow flies at the owner, but not for the owner's own. */
class WoodenGuardianInterceptGoalTest {
    /**
     * Both callers pass z 462.5 and velocityZ -0.5, so the arrow starts 12 blocks beyond the
     * owner's z of 450.5 and heads back toward lower z, at the owner.
     */
    private static Arrow arrow(Launcher host, LivingEntity shooter, double z, double velocityZ) {
        Arrow arrow = new Arrow(host.level, shooter);
        arrow.m_7678_(24500.5D, 65.1D, z, 0.0F, 0.0F);
        arrow.m_20242_(true);
        arrow.m_20334_(0.0D, 0.0D, velocityZ);
        host.level.m_7967_(arrow);
        return arrow;
    }

    @Test
    void anEnemyArrowAtTheOwnerIsInterceptedAndTheOwnersOwnArrowIsNot() {
        Launcher host = TestHost.get();
        // A fresh owner, so no earlier summon claim of the host's player outranks this guardian.
        ServerPlayer owner = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Warden"));
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        Zombie shooter = new Zombie(EntityType.f_20501_, host.level);
        Arrow own = null;
        Arrow enemy = null;
        try {
            owner.m_6034_(24500.5D, 64.0D, 450.5D);
            guardian.m_7678_(24501.5D, 64.0D, 450.5D, 0.0F, 0.0F);
            guardian.configure(owner, 1L, 7, 6.0F);
            host.level.m_7967_(guardian);
            // The loop waits for activeAge to pass ASSEMBLY_TICKS, not merely reach it, because
            // the assertion below needs strictly greater.
            for (int i = 0; i < 30 && guardian.activeAge() < WoodenGuardianEntity.ASSEMBLY_TICKS + 1; i++) host.tick(1);
            assertTrue(guardian.activeAge() > WoodenGuardianEntity.ASSEMBLY_TICKS);

            own = arrow(host, owner, 462.5D, -0.5D);
            // This is the same five-tick window the enemy arrow gets below, so any difference in
            // outcome comes from who shot the arrow.
            host.tick(5);
            assertEquals(WoodenGuardianEntity.GuardMode.IDLE, guardian.guardMode());
            // Discarded before the enemy arrow appears, so the guardian's reaction can only come
            // from the second arrow.
            own.m_146870_();

            // Same x as the owner, at z 465.5, behind the arrow's start at 462.5.
            shooter.m_7678_(24500.5D, 64.0D, 465.5D, 0.0F, 0.0F);
            host.level.m_7967_(shooter);
            enemy = arrow(host, shooter, 462.5D, -0.5D);
            for (int i = 0; i < 5 && guardian.guardMode() != WoodenGuardianEntity.GuardMode.INTERCEPT; i++) host.tick(1);
            assertEquals(WoodenGuardianEntity.GuardMode.INTERCEPT, guardian.guardMode());
        } finally {
            guardian.m_146870_();
            shooter.m_146870_();
            // The null checks cover a failure that happens before either arrow was made.
            if (own != null) own.m_146870_();
            if (enemy != null) enemy.m_146870_();
        }
    }
}
