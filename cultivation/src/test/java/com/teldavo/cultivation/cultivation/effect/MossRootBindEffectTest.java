/*
 * Builds a bare anonymous Mob and applies the moss root bind effect for 80 ticks. It then checks
 * that the speed attribute drops to three quarters of its base and returns to the base once the
 * effect is removed.
 */
package com.teldavo.cultivation.cultivation.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** Moss roots slow what they bind by a quarter, and let go when the effect ends. */
class MossRootBindEffectTest {
    @Test
    void theRootsTakeAQuarterOffMovementSpeedWhileTheyHold() {
        Launcher host = TestHost.get();
        // An anonymous subclass with a plain EntityType is enough here, because the test only
        // reads attribute values.
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(7700.5, 70.0, 50.5);
        double base = mob.m_21133_(Attributes.f_22279_);
        assertTrue(base > 0.0);
        mob.m_7292_(new MobEffectInstance(ModEffects.MOSS_ROOT_BIND.get(), 80, 0));
        // For example, a base of 0.25 reads 0.1875 while the roots hold.
        assertEquals(base * 0.75, mob.m_21133_(Attributes.f_22279_), 1.0E-9);
        mob.m_21195_(ModEffects.MOSS_ROOT_BIND.get());
        assertEquals(base, mob.m_21133_(Attributes.f_22279_), 1.0E-9);
    }
}
