/*
 * Checks ProgressionPillItem realm gating and what each kind records. The first test drives
 * zhuji_dan through the host on live data. In Foundation Building the finished use keeps the stack
 * at 1 and adds no pill; in Qi Refining it empties the stack and adds one. The second test calls
 * applyPreparation on detached data. The earth_evil_qi ticket adds only its credit key, the Qi
 * gathering pill adds credit and a pill, and soul state makes canApply false.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ProgressionPillItemTest {
    @Test
    void aBreakthroughPillCountsOnlyInItsOwnRealm() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.FOUNDATION_BUILDING);
            host.use("teldavo_cultivation:zhuji_dan");
            ItemStack wrong = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // Finishing the use outside the pill's realm returns a stack of 1, so the pill is
            // kept.
            assertEquals(1, wrong.m_41720_().m_5922_(wrong, host.level, host.player).m_41613_(), "a Qi Refining pill is kept");
            assertEquals(0, data.progression().pills());

            data.setRealm(Realm.QI_REFINING);
            host.use("teldavo_cultivation:zhuji_dan");
            ItemStack pill = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // The same call in Qi Refining returns an empty stack and counts one pill.
            assertTrue(pill.m_41720_().m_5922_(pill, host.level, host.player).m_41619_());
            assertEquals(1, data.progression().pills());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void ticketsAddCreditAndQiGatheringPillsAddBoth() {
        TestHost.get();
        CultivationData data = new CultivationData();
        data.setRealm(Realm.FOUNDATION_BUILDING);
        ProgressionPillItem ticket = (ProgressionPillItem) ModItems.EARTH_EVIL_QI.get();
        // In Foundation Building the ticket adds 1 under earth_evil_qi but leaves pills() at 0.
        assertTrue(ticket.applyPreparation(data));
        assertEquals(1L, data.progression().credit("earth_evil_qi"));
        assertEquals(0, data.progression().pills());

        CultivationData refiner = new CultivationData();
        refiner.setRealm(Realm.QI_REFINING);
        ProgressionPillItem gathering = (ProgressionPillItem) ModItems.QI_GATHERING_PILL.get();
        assertTrue(gathering.applyPreparation(refiner));
        assertEquals(1L, refiner.progression().credit("qi_gathering_pill"));
        assertEquals(1, refiner.progression().pills());
        refiner.setSoulState(true);
        // Soul state makes canApply false even though the realm still fits.
        assertFalse(gathering.canApply(refiner));
    }
}
