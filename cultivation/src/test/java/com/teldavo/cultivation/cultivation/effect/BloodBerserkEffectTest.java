/*
 * Checks three registered effects on a spawned zombie by comparing its attribute values before,
 * during and after each effect. Blood berserk multiplies speed by 1.2 and blood mist slow
 * multiplies it by 0.8. Dao heart wound takes 4 off attack and multiplies speed by 0.85. The first
 * two effects are removed by hand, while the wound is left to run out.
 */
package com.teldavo.cultivation.cultivation.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The blood arts' stat effects put their modifiers on while active and take them off again. */
class BloodBerserkEffectTest {
    @Test
    void berserkMistAndDaoWoundChangeSpeedAndAttackOnlyWhileActive() {
        Launcher host = TestHost.get();
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.m_6034_(2030.0D, 64.0D, 30.0D);
        host.level.m_7967_(zombie);
        zombie.m_21051_(Attributes.f_22281_).m_22100_(7.0D);
        try {
            // Both base values are read before any effect is applied, and every later check is
            // relative to them, so the test does not depend on the zombie's default stats.
            double speed = zombie.m_21133_(Attributes.f_22279_);
            double attack = zombie.m_21133_(Attributes.f_22281_);
            zombie.m_7292_(new MobEffectInstance(ModEffects.BLOOD_BERSERK.get(), 100, 0));
            // The change is multiplicative: a speed of 0.23 reads 0.276 while berserk holds, and
            // removing the effect must restore exactly 0.23.
            assertEquals(speed * 1.2D, zombie.m_21133_(Attributes.f_22279_), 1.0E-6);
            zombie.m_21195_(ModEffects.BLOOD_BERSERK.get());
            assertEquals(speed, zombie.m_21133_(Attributes.f_22279_), 1.0E-6);

            zombie.m_7292_(new MobEffectInstance(ModEffects.BLOOD_MIST_SLOW.get(), 100, 0));
            assertEquals(speed * 0.8D, zombie.m_21133_(Attributes.f_22279_), 1.0E-6);
            zombie.m_21195_(ModEffects.BLOOD_MIST_SLOW.get());

            zombie.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 100, 0));
            // With the attack base set to 7 above, the wound's minus 4 leaves 3.
            assertEquals(attack - 4.0D, zombie.m_21133_(Attributes.f_22281_), 1.0E-6);
            assertEquals(speed * 0.85D, zombie.m_21133_(Attributes.f_22279_), 1.0E-6);
            // The wound was given 100 ticks, so 101 ticks let it expire by itself; this checks
            // that the modifiers also come off on natural expiry, not only on removal.
            host.tick(101);
            assertEquals(attack, zombie.m_21133_(Attributes.f_22281_), 1.0E-6);
            assertEquals(speed, zombie.m_21133_(Attributes.f_22279_), 1.0E-6);
        } finally {
            // This cleanup is in finally, so it runs even when an assertion fails.
            zombie.m_146870_();
        }
    }
}
