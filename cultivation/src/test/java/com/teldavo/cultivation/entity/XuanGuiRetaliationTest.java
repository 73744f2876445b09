/*
 * Checks that the turtle treats two hits from the same zombie differently according to the damage
 * source. Both hits hurt it and close its shell, but only the plain mob hit makes the zombie its
 * target and last attacker. The helper gives each turtle frozen meridians so that no chance roll
 * can spoil a hit.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A hit that carries the no_anger tag hurts and closes the shell but makes no enemy; a plain mob hit does. */
class XuanGuiRetaliationTest {
    /**
     * Builds a turtle the same way as the spawn helper in the other turtle test, at z 40.5 and the
     * given x, then adds the meridian effect for 200 ticks.
     */
    private static XuanGuiEntity turtle(Launcher host, double x) {
        XuanGuiEntity turtle = ModEntities.XUAN_GUI.get().m_20615_(host.level);
        turtle.m_6034_(x, 70.0D, 40.5D);
        turtle.m_6518_(host.level, host.level.m_6436_(turtle.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        host.level.m_7967_(turtle);
        // frozen meridians bar its agility side-step (a chance roll), so each hit lands
        turtle.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
        return turtle;
    }

    @Test
    void aNoAngerHitClosesTheShellWithoutRetaliationWhileAMobHitDrawsIt() {
        Launcher host = TestHost.get();
        // The zombie at x 156,011.5 stands 1 block from the calm turtle and 2 blocks from the
        // angry one.
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.m_6034_(156_011.5D, 70.0D, 40.5D);
        host.level.m_7967_(zombie);
        XuanGuiEntity calm = turtle(host, 156_010.5D);
        XuanGuiEntity angry = turtle(host, 156_013.5D);
        try {
            float before = calm.m_21223_();
            // The first source built from the zombie is the no_anger hit named in the class
            // header; 2 points is enough to land without killing.
            assertTrue(calm.m_6469_(host.level.m_269111_().m_269364_(zombie), 2.0F));
            assertTrue(calm.m_21223_() < before && calm.isRetracted(), "the hit lands and the shell closes");
            assertNull(calm.m_5448_(), "no target from a no_anger hit");
            assertNull(calm.m_21188_(), "no last attacker from a no_anger hit");

            // The second source is the plain mob hit; it must set the zombie as both target and
            // last attacker.
            assertTrue(angry.m_6469_(host.level.m_269111_().m_269333_(zombie), 2.0F));
            assertSame(zombie, angry.m_5448_());
            assertSame(zombie, angry.m_21188_());
        } finally {
            calm.m_146870_();
            angry.m_146870_();
            zombie.m_146870_();
            host.tick(1);
        }
    }
}
