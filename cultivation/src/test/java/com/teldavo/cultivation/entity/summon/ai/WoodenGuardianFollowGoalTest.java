/*
 * Runs a wooden guardian through the shared host's ticks and reads its guard mode to check how its
 * goals switch. Placed six blocks from a fresh owner, it must reach FOLLOW, and only once its
 * active age has reached ASSEMBLY_TICKS. After a zombie is handed to rememberThreat, it must reach
 * RETALIATE. tickUntilMode is the polling helper for both steps.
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
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The guardian's goals as its goal selector runs them: follow a distant owner, and turn on a remembered threat. */
class WoodenGuardianFollowGoalTest {
    /**
     * Advances one tick at a time, at most 30, and stops as soon as the wanted mode shows. It
     * returns the mode it ends on, so on a timeout the caller's assertEquals reports the mode
     * actually reached.
     */
    private static WoodenGuardianEntity.GuardMode tickUntilMode(Launcher host, WoodenGuardianEntity guardian,
            WoodenGuardianEntity.GuardMode wanted) {
        for (int i = 0; i < 30 && guardian.guardMode() != wanted; i++) host.tick(1);
        return guardian.guardMode();
    }

    @Test
    void aGuardianFarFromItsOwnerFollowsAndARememberedThreatMakesItRetaliate() {
        Launcher host = TestHost.get();
        // A fresh owner, so no earlier summon claim of the host's player outranks this guardian.
        ServerPlayer owner = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Warden"));
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        Zombie zombie = new Zombie(EntityType.f_20501_, host.level);
        try {
            owner.m_6034_(24400.5D, 70.0D, 400.5D);
            // Six blocks along x from the owner (24406.5 − 24400.5).
            guardian.m_7678_(24406.5D, 70.0D, 400.5D, 0.0F, 0.0F);
            guardian.configure(owner, 1L, 7, 6.0F);
            host.level.m_7967_(guardian);
            assertEquals(WoodenGuardianEntity.GuardMode.FOLLOW,
                    tickUntilMode(host, guardian, WoodenGuardianEntity.GuardMode.FOLLOW));
            assertTrue(guardian.activeAge() >= WoodenGuardianEntity.ASSEMBLY_TICKS, "not before it has assembled");

            // Relative to the guardian's starting spot this is 3 blocks back in x and 4 in z, five
            // blocks in a straight line.
            zombie.m_7678_(24403.5D, 70.0D, 404.5D, 0.0F, 0.0F);
            host.level.m_7967_(zombie);
            guardian.rememberThreat(zombie, 80);
            assertEquals(WoodenGuardianEntity.GuardMode.RETALIATE,
                    tickUntilMode(host, guardian, WoodenGuardianEntity.GuardMode.RETALIATE));
        } finally {
            // Runs even after a failed assertion, so these entities do not linger in the shared
            // level for later tests.
            guardian.m_146870_();
            zombie.m_146870_();
        }
    }
}
