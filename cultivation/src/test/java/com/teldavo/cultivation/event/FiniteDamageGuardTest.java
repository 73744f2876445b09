/*
 * Pins FiniteDamageGuard's rules. finite maps positive infinity to Float.MAX_VALUE, negative
 * infinity and NaN to 0, and leaves any finite value alone. beforeAbsorption passes a finite
 * amount through while resetting broken absorption to 0. A mob that joins the level with NaN
 * absorption has it repaired.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class FiniteDamageGuardTest {
    @Test
    void aBodyJoiningWithBrokenAbsorptionHasItRepaired() {
        Launcher host = TestHost.get();
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14010.0D, 64.0D, 10.0D);
        mob.m_7911_(Float.NaN);
        host.level.m_7967_(mob);
        try {
            assertEquals(0.0F, mob.m_6103_());
        } finally {
            mob.m_146870_();
        }
    }

    @Test
    void onlyNonFiniteAmountsAreCleaned() {
        assertEquals(Float.MAX_VALUE, FiniteDamageGuard.finite(Float.POSITIVE_INFINITY));
        assertEquals(0.0F, FiniteDamageGuard.finite(Float.NEGATIVE_INFINITY));
        assertEquals(0.0F, FiniteDamageGuard.finite(Float.NaN));
        // The value -3.5 comes back unchanged, so negative finite amounts are not clamped.
        assertEquals(-3.5F, FiniteDamageGuard.finite(-3.5F));
        Mob mob = new Mob(new EntityType<Mob>(), TestHost.get().level) {
        };
        mob.m_7911_(Float.POSITIVE_INFINITY);
        // This mob is never added to the level, so only beforeAbsorption can have reset its
        // infinite absorption.
        assertEquals(7.0F, FiniteDamageGuard.beforeAbsorption(mob, 7.0F, "test"));
        assertEquals(0.0F, mob.m_6103_());
    }
}
