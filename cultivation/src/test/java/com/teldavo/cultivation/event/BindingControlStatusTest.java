package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** A binding (rooted, ink seal) held by the entity that cast it: it holds while its carrier owns it and only the owner lets go. */
class BindingControlStatusTest {
    private static Mob mob(Launcher host, double x) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(x, 70.0, 490.5);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void theBindingHoldsForItsOwnerAndOnlyTheOwnerReleasesIt() {
        Launcher host = TestHost.get();
        MobEffect rooted = ModEffects.ROOTED.get();
        Mob target = mob(host, 6490.5);
        Mob first = mob(host, 6902.5);
        Mob second = mob(host, 6904.5);
        try {
            assertTrue(BindingControlStatus.maintain(first, target, rooted, 40));
            assertTrue(target.m_21023_(rooted));
            assertTrue(BindingControlStatus.maintain(first, target, rooted, 40), "holds on later ticks");
            // A second carrier whose longer binding takes hold becomes the owner; the first no longer holds it.
            assertTrue(BindingControlStatus.maintain(second, target, rooted, 80));
            assertFalse(BindingControlStatus.maintain(first, target, rooted, 40));
            BindingControlStatus.release(first, target, rooted);
            assertTrue(target.m_21023_(rooted), "a former owner cannot release it");
            BindingControlStatus.release(second, target, rooted);
            assertFalse(target.m_21023_(rooted));
            assertFalse(BindingControlStatus.maintain(second, target, rooted, 80), "a carrier binds only once");
        } finally {
            target.m_146870_();
            first.m_146870_();
            second.m_146870_();
            host.tick(1);
        }
    }
}
