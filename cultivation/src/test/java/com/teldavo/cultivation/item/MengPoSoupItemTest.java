/*
 * Checks that the meng_po_soup resets the reincarnation route and the hungry-ghost suppression
 * time on the live data. The test ticks 40 after the use before asserting, and restores the
 * snapshot afterwards.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Meng Po's soup starts a new life: the last life's route and its curse suppression go with it. */
class MengPoSoupItemTest {

    @Test
    void theSoupRetiresTheLastLifesRouteAndCurseSuppression() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // Seeds a route other than none and a suppression time other than 0, so the reset is
            // visible.
            data.setReincarnationPath("hungry_ghost");
            data.setHungryGhostSuppressedUntil(998877L);
            host.use("teldavo_cultivation:meng_po_soup");
            host.tick(40);
            assertEquals("none", data.getReincarnationPath(), "the new life walks no route yet");
            assertEquals(0L, data.getHungryGhostSuppressedUntil());
            assertFalse(data.isGhostCultivator());
            // Also reads the serialized NBT, so the reset route is what gets written under
            // reincarnationPath, not only what the getter returns.
            assertEquals("none", data.serializeNBT().m_128461_("reincarnationPath"));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
