/*
 * Checks that a low cultivation pill raises cultivation progress for the player and for a Mowu,
 * spending one pill per call. It also checks how the static progressAfterConsumption clamps its
 * result. Player data is saved as NBT and restored in finally, where the Mowu is also removed and
 * the held stack handed back.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CultivationPillItemTest {
    @Test
    void aCultivationPillFeedsThePlayerOrAMowuOneAtATime() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        // The Mowu is created before the try block so finally can remove it even if an earlier
        // assertion fails.
        MowuEntity mowu = ModEntities.MOWU.get().m_20615_(host.level);
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            // The use command puts a pill in hand. Its count is then set to 3, so one call of the
            // hook visibly leaves 2.
            host.use("teldavo_cultivation:pill_cultivation_low");
            ItemStack pill = host.player.m_21120_(InteractionHand.MAIN_HAND);
            pill.m_41764_(3);
            // From a fresh record the expected gain is 100, unless the maximum is lower than that.
            long expected = Math.min(100L, data.getMaxCultivation());
            assertEquals(2, pill.m_41720_().m_5922_(pill, host.level, host.player).m_41613_());
            assertEquals(expected, data.getCultivationProgress());

            // The Mowu is placed and fed the same way: its stack of 2 drops to 1 and its progress
            // rises.
            mowu.m_6034_(12190.5D, 70.0D, 200.5D);
            long before = mowu.data().getCultivationProgress();
            ItemStack fed = new ItemStack(ModItems.PILL_CULTIVATION_LOW.get(), 2);
            fed.m_41720_().m_5922_(fed, host.level, mowu);
            assertEquals(1, fed.m_41613_());
            assertTrue(mowu.data().getCultivationProgress() > before);
        } finally {
            mowu.m_146870_();
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void progressFillsUpToTheMaximumAndANegativeAmountFillsIt() {
        // 80 plus 50 stops at 100, and 150, already past 100, is pulled down to 100. An amount of
        // -1 fills to the maximum, a negative maximum gives 0, and 40 plus 20 gives 60.
        assertEquals(100L, CultivationPillItem.progressAfterConsumption(80L, 100L, 50));
        assertEquals(100L, CultivationPillItem.progressAfterConsumption(150L, 100L, 10));
        assertEquals(100L, CultivationPillItem.progressAfterConsumption(0L, 100L, -1));
        assertEquals(0L, CultivationPillItem.progressAfterConsumption(40L, -5L, 10));
        assertEquals(60L, CultivationPillItem.progressAfterConsumption(40L, 100L, 20));
    }
}
