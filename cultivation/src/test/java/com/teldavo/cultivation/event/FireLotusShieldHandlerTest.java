/*
 * Checks FireLotusShieldHandler's frontal shield. A cast succeeds once per owner, and the owner
 * reports f_19607_ while the shield lasts. A hit from the mob behind lands, while six frontal hits
 * are each blocked, give the attacker a value of 80 and spend one lotus each. The shield is then
 * gone and a frontal hit lands again. faces is also checked on its own against points around an
 * owner at the origin.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class FireLotusShieldHandlerTest {
    /**
     * Places a mob at the given x and z on a shared y of 64 and adds it to the level; owner, front
     * and behind differ only in z.
     */
    private static Mob mob(Launcher host, double x, double z) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(x, 64.0D, z);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void theShieldBlocksFrontalHitsUntilItsLotusesAreSpentAndLetsHitsFromBehindThrough() {
        Launcher host = TestHost.get();
        Mob owner = mob(host, 14060.0D, 60.0D);
        // With yaw 0 the owner faces positive z, so the mob at z 63 is in front and the one at z
        // 57 is behind.
        owner.m_146922_(0.0F);
        Mob front = mob(host, 14060.0D, 63.0D);
        Mob behind = mob(host, 14060.0D, 57.0D);
        try {
            assertTrue(FireLotusShieldHandler.cast(owner));
            assertFalse(FireLotusShieldHandler.cast(owner), "one shield per owner");
            assertNotNull(FireLotusShieldHandler.active(owner));
            assertTrue(owner.m_21023_(MobEffects.f_19607_));

            float health = owner.m_21223_();
            assertTrue(owner.m_6469_(new DamageSource(null, behind), 1.0F), "a hit from behind lands");
            assertEquals(health - 1.0F, owner.m_21223_(), 1.0E-4F);
            health = owner.m_21223_();
            // Six blocked hits match six lotuses; the frontal hit at the end is the seventh, and
            // it lands.
            for (int hit = 0; hit < 6; hit++) {
                assertFalse(owner.m_6469_(new DamageSource(null, front), 1.0F), "frontal hit " + hit + " is blocked");
            }
            assertEquals(health, owner.m_21223_());
            // The front attacker reads 80 after the return fire, four seconds in the assertion's
            // own words, while the mob behind stays at 0.
            assertEquals(80, front.m_20094_(), "the attacker is set alight for four seconds in return");
            assertEquals(0, behind.m_20094_());
            assertNull(FireLotusShieldHandler.active(owner), "six lotuses, six blocks");
            assertFalse(owner.m_21023_(MobEffects.f_19607_));
            assertTrue(owner.m_6469_(new DamageSource(null, front), 1.0F));
        } finally {
            // dismiss runs even after a failed assertion, so a leftover shield is cleared before
            // the mobs are discarded.
            FireLotusShieldHandler.dismiss(owner);
            owner.m_146870_();
            front.m_146870_();
            behind.m_146870_();
        }
    }

    @Test
    void onlyASourceInFrontOfTheOwnerCountsAsFacing() {
        Launcher host = TestHost.get();
        Mob owner = new Mob(new EntityType<Mob>(), host.level) {
        };
        owner.m_6034_(0.0D, 64.0D, 0.0D);
        owner.m_146922_(0.0F);
        // With yaw 0, a point at positive z relative to the owner counts as facing and one at
        // negative z does not, whatever the small x offset.
        assertTrue(FireLotusShieldHandler.faces(owner, new net.minecraft.world.phys.Vec3(1.0D, 64.0D, 2.0D)));
        assertFalse(FireLotusShieldHandler.faces(owner, new net.minecraft.world.phys.Vec3(1.0D, 64.0D, -2.0D)));
        // A point straight above, with no horizontal offset, does not count as in front.
        assertFalse(FireLotusShieldHandler.faces(owner, new net.minecraft.world.phys.Vec3(0.0D, 90.0D, 0.0D)));
        // A null position returns false instead of throwing.
        assertFalse(FireLotusShieldHandler.faces(owner, null));
    }
}
