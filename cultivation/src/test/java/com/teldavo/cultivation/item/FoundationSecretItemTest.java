/*
 * Checks that the foundation_secret book sets the zhuji secret flag only when its use is finished,
 * not when it starts, and that finishing leaves a stack of 0. The live data is snapshotted first
 * and restored in the finally block, with the main hand set to ItemStack.f_41583_.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class FoundationSecretItemTest {
    @Test
    void studyingTheSecretToTheEndMarksItUsedAndSpendsTheBook() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // Clears the flag first, so a later true can only come from this use.
            data.setZhujiSecretUsed(false);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:foundation_secret"));
            ItemStack book = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertFalse(data.isZhujiSecretUsed(), "starting to study changes nothing yet");
            // The item's m_5922_ is called directly on the held stack after the use has started.
            // The flag must turn true only after this call, and the returned stack must count 0.
            ItemStack left = book.m_41720_().m_5922_(book, host.level, host.player);
            assertTrue(data.isZhujiSecretUsed());
            assertEquals(0, left.m_41613_());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
