/*
 * Checks that the soul reaper and the three role cultivators have default attribute sets, then
 * summons the three by command and runs three ticks. Every living entity of those types past x
 * 160,000 must report at least 20 from m_21233_, and exactly three must be found.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Meng Po, Moyuan and Bai Suzhen (and the retired soul reaper) have attribute sets: the three are summoned and tick. */
class RoleNpcAttributesTest {
    @Test
    void theRoleCultivatorsAreSummonedWithTheirAttributesAndTick() {
        Launcher host = TestHost.get();
        assertNotNull(ModEntities.SOUL_REAPER.get().defaultAttributes());
        List<EntityType<?>> types = List.of(ModEntities.MENG_PO.get(), ModEntities.MOYUAN.get(), ModEntities.BAI_SUZHEN.get());
        for (EntityType<?> type : types) {
            assertNotNull(type.defaultAttributes());
        }
        host.run("/summon teldavo_cultivation:meng_po 160300 64 300");
        host.run("/summon teldavo_cultivation:moyuan 160304 64 300");
        host.run("/summon teldavo_cultivation:bai_suzhen 160308 64 300");
        // Removed entities are skipped in the count below, so a summon only counts if it is still
        // present after these ticks.
        host.run("tick 3");
        // The captured command output is the failure message of each later assertion, so a failed
        // summon shows why.
        String out = TestHost.output();
        int alive = 0;
        for (Entity entity : host.level.entities()) {
            // The x bound keeps out entities of the same types that stand elsewhere on the shared
            // host.
            if (types.contains(entity.m_6095_()) && !entity.m_213877_() && entity.m_20185_() > 160_000) {
                assertTrue(((LivingEntity) entity).m_21233_() >= 20.0F, out);
                alive++;
            }
        }
        assertEquals(3, alive, out);
    }
}
