/*
 * Checks PillItem Qi recovery. The first test eats pill_qi_recovery_low at Golden Core from 0 Qi,
 * with two pills in the stack, and expects one pill left and 10 Qi restored. The second test calls
 * nextQiRecovery directly to show how the amount is bounded when current Qi is above or just below
 * the maximum, including a PillItem built with -1 as its last argument.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class PillItemTest {
    @Test
    void aQiRecoveryPillIsEatenAndRestoresItsQi() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(0L);
            // A maximum above 50 leaves room for the 10 expected below.
            assertTrue(data.getMaxQi() > 50L);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:pill_qi_recovery_low"));
            ItemStack stack = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // Sets the stack to 2 before finishing, so the result of 1 shows that exactly one pill
            // is spent.
            stack.m_41764_(2);
            ItemStack left = stack.m_41720_().m_5922_(stack, host.level, host.player);
            assertEquals(1, left.m_41613_());
            assertEquals(10L, data.getCurrentQi());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void theRecoveryNeverTurnsNegativeAboveTheMaximum() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            PillItem pill = (PillItem) ModItems.PILL_QI_RECOVERY_MID.get();
            data.setCurrentQi(data.getMaxQi() + 500L);
            // With current Qi 500 above the maximum, the mid pill still reports 200 and the -1
            // pill reports 0, so neither goes negative.
            assertEquals(200L, pill.nextQiRecovery(host.player));
            PillItem fill = new PillItem(new net.minecraft.world.item.Item.Properties(), pill.tier(), -1);
            assertEquals(0L, fill.nextQiRecovery(host.player));
            // Worked: with current Qi 7 below the maximum, the -1 pill reports 7. If the maximum
            // is under 7, current is floored at 0 and the pill reports the whole maximum, which
            // Math.min(7, max) also gives.
            data.setCurrentQi(Math.max(0L, data.getMaxQi() - 7L));
            assertEquals(Math.min(7L, data.getMaxQi()), fill.nextQiRecovery(host.player));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
