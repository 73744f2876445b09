/*
 * Checks that current Qi never exceeds maximum Qi, both when stones are consumed and when the
 * setter is called directly. It uses the shared host player and restores its data and empty main
 * hand afterwards.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Qi pool never holds more than its maximum, whatever writes it. */
class QiCeilingTest {
    @Test
    void supremeStonesFillAFreshMortalOnlyToItsMaximum() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // A fresh mortal has the smallest maximum, so three supreme stones are sure to
            // overshoot it.
            data.copyFrom(new CultivationData());
            // One low spirit stone is used through the host before the supreme ones.
            host.use("teldavo_cultivation:low_spirit_stone");
            ItemStack stones = new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get(), 3);
            // Each pass finishes using a supreme stone from the same stack of three, adding its Qi
            // directly.
            for (int i = 0; i < 3; i++) stones.m_41720_().m_5922_(stones, host.level, host.player);
            assertEquals(data.getMaxQi(), data.getCurrentQi());
            // Writing five over the maximum must be clamped back down by the setter itself.
            data.setCurrentQi(data.getMaxQi() + 5L);
            assertEquals(data.getMaxQi(), data.getCurrentQi(), "re-clamping through the setter caps");
        } finally {
            data.deserializeNBT(saved);
            // Clear the main hand, which the host's use call may have left holding an item.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
