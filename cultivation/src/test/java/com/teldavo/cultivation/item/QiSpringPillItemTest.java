/*
 * Checks QiSpringPillItem, which runs a timed Qi restoration for each pill tier. The first test
 * finishes a pill_qi_spring_high at Golden Core from 0 Qi and expects the HIGH timer to start at
 * DURATION_TICKS and drop by 20 after 20 ticks. It also expects the Qi gained in that time to be
 * at least one second's recovery. The second test calls the static helpers with predicates over
 * tier ordinals to show that active tiers add up and that null input gives 0.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class QiSpringPillItemTest {
    @Test
    void aQiSpringPillRunsForAMinuteAndRestoresEachSecond() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(0L);
            host.use("teldavo_cultivation:pill_qi_spring_high");
            ItemStack stack = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertTrue(stack.m_41720_().m_5922_(stack, host.level, host.player).m_41619_());
            assertEquals(QiSpringPillItem.DURATION_TICKS, data.getQiSpringRemainingTicks(PillTier.HIGH));
            long before = data.getCurrentQi();
            host.tick(20);
            assertEquals(QiSpringPillItem.DURATION_TICKS - 20L, data.getQiSpringRemainingTicks(PillTier.HIGH));
            // The expected amount is computed for HIGH alone against the current maximum, using
            // the same helper the second test checks.
            long expected = QiSpringPillItem.recoveryForTierActivity(o -> o == PillTier.HIGH.ordinal(), data.getMaxQi());
            // This is a lower bound; the message reports the actual gain if it falls short.
            assertTrue(data.getCurrentQi() - before >= expected, "restored " + (data.getCurrentQi() - before));
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void activeTiersStackTheirPercentAndFlatShares() {
        // Ordinals 0 and 2 on a maximum of 12345 together give 58.
        assertEquals(58L, QiSpringPillItem.recoveryForTierActivity(o -> o == 0 || o == 2, 12345L));
        // A negative maximum still yields 1 for ordinal 0, so a maximum below zero does not bring
        // the result down to 0.
        assertEquals(1L, QiSpringPillItem.recoveryForTierActivity(o -> o == 0, -50L));
        assertEquals(0L, QiSpringPillItem.recoveryForTierActivity(o -> false, 12345L));
        // A predicate with no active tier and a null predicate both give 0, as does null passed to
        // recoveryForActiveTiers.
        assertEquals(0L, QiSpringPillItem.recoveryForTierActivity(null, 12345L));
        assertEquals(0.3D, QiSpringPillItem.percentPerSecond(PillTier.HIGH), 1.0E-9);
        assertEquals(0L, QiSpringPillItem.recoveryForActiveTiers(null, 1000L));
    }
}
