/*
 * Feeds a Taotie and checks its attribute array. A feed of 7 raises the first two entries and
 * leaves the rest unchanged. A negative feed changes nothing. A feed of Integer.MAX_VALUE leaves
 * the first entry at exactly Integer.MAX_VALUE. The array also survives a save-and-load round trip
 * into a second Taotie.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class TaotieEntityTest {
    @Test
    void feedingGrowsTheFirstTwoAttributesUpToTheCapAndIsKeptOnReload() {
        Launcher host = TestHost.get();
        TaotieEntity taotie = ModEntities.TAOTIE.get().m_20615_(host.level);
        TaotieEntity loaded = ModEntities.TAOTIE.get().m_20615_(host.level);
        try {
            taotie.m_6034_(12200.5D, 70.0D, 210.5D);
            // Initialised through the spawn call with SPAWN_EGG before reading its attributes.
            taotie.m_6518_(host.level, host.level.m_6436_(taotie.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // The clone is a copy, so the snapshot stays fixed whatever later feeding does to the
            // array.
            int[] before = taotie.getZhenyuanAttrs().clone();
            taotie.addFeedingAttributes(7);
            int[] fed = taotie.getZhenyuanAttrs();
            assertEquals(before[0] + 7, fed[0]);
            assertEquals(before[1] + 7, fed[1]);
            for (int i = 2; i < fed.length; i++) {
                assertEquals(before[i], fed[i]);
            }
            taotie.addFeedingAttributes(-50);
            assertArrayEquals(fed, taotie.getZhenyuanAttrs(), "a negative feed takes nothing away");
            // Adding Integer.MAX_VALUE to a value that already includes the earlier feed of 7
            // would wrap negative in int arithmetic; an entry of exactly Integer.MAX_VALUE shows
            // it is held at the cap instead.
            taotie.addFeedingAttributes(Integer.MAX_VALUE);
            assertEquals(Integer.MAX_VALUE, taotie.getZhenyuanAttrs()[0]);

            // Saves the fed Taotie to a fresh tag and loads that tag into the second instance,
            // which has never been fed.
            loaded.m_20258_(taotie.m_20240_(new CompoundTag()));
            assertArrayEquals(taotie.getZhenyuanAttrs(), loaded.getZhenyuanAttrs());
        } finally {
            taotie.m_146870_();
            loaded.m_146870_();
        }
    }
}
