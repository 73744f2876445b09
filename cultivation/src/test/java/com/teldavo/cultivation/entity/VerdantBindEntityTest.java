/*
 * Binds a Xuan Gui with Verdant Bind vines. The vines must pull the target back to its anchor,
 * refuse damage with no source entity, and take tripled damage from a fireball source until they
 * burn. Once burned, the bind effect is gone and the vines remove themselves after their release
 * lifetime.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class VerdantBindEntityTest {
    @Test
    void theVinesHoldTheirTargetUntilFireBurnsThemAway() {
        Launcher host = TestHost.get();
        LivingEntity target = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        TeldavoFireballEntity fireball = ModEntities.TELDAVO_FIREBALL.get().m_20615_(host.level);
        VerdantBindEntity vines = null;
        try {
            target.m_6034_(12140.5D, 70.0D, 150.5D);
            host.level.m_7967_(target);
            // The vines are created with no caster, the target, and 5, then added to the level.
            vines = new VerdantBindEntity(host.level, null, target, 5);
            host.level.m_7967_(vines);
            // The bind effect is on the target as soon as the vines join the level.
            assertTrue(target.m_21023_(ModEffects.VERDANT_BIND.get()));

            // The target is moved 3 blocks along +x; one tick later it must be back at the anchor
            // x of 12140.5.
            target.m_6034_(12143.5D, 70.0D, 150.5D);
            host.tick(1);
            assertEquals(12140.5D, target.m_20185_(), 1.0E-6, "the target is pulled back to the anchor");
            assertTrue(vines.isBindingActive());

            // A damage source with no entities is refused and returns false.
            assertFalse(vines.m_6469_(new DamageSource(null, null, null), 10.0F), "only a living hand or fire hurts vines");
            assertTrue(vines.m_6469_(new DamageSource(null, fireball, null), 7.0F));
            // A 7-point fireball hit takes 21 from the vines' health, three times the amount
            // dealt.
            assertEquals(VerdantBindEntity.MAX_HEALTH - 21.0F, vines.health(), 1.0E-4F);
            // Another 20 from fire, taken as 60 under the same tripling, burns the vines and
            // releases the target.
            assertTrue(vines.m_6469_(new DamageSource(null, fireball, null), 20.0F));
            assertSame(VerdantBindEntity.ReleaseReason.BURNED, vines.releaseReason());
            assertFalse(target.m_21023_(ModEffects.VERDANT_BIND.get()));
            // One tick past the release lifetime, the vines have removed themselves.
            host.tick(vines.releaseLifetimeTicks() + 1);
            assertTrue(vines.m_213877_());
        } finally {
            if (vines != null) vines.m_146870_();
            target.m_146870_();
            host.tick(1);
        }
    }
}
