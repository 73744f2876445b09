/*
 * Covers eating a cultivation fruit through the host's use command, and the item's static helpers
 * for years, tiers and gain. The player's cultivation data is saved as NBT first and reset to a
 * fresh record. In finally it is restored along with the held stack, so later tests see the state
 * they had.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import org.junit.jupiter.api.Test;

class CultivationFruitItemTest {
    @Test
    void eatingAFruitGrantsItsYearsAsCultivationAndUsesItUp() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Loading the NBT of a new record resets the player to starting progress, which the 0
            // check after 31 ticks depends on.
            data.deserializeNBT(new CultivationData().serializeNBT());
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:cultivation_fruit"));
            ItemStack fruit = host.player.m_21120_(InteractionHand.MAIN_HAND);
            // The use lasts 32 ticks: after 31 ticks progress is still 0, and the 32nd tick
            // finishes eating.
            assertEquals(32, fruit.m_41779_());
            assertSame(UseAnim.EAT, fruit.m_41780_());
            // The years are written onto the stack after eating has already begun, and the gain of
            // 7 shows they are read when eating finishes.
            CultivationFruitItem.setYears(fruit, 7L);
            host.tick(31);
            assertEquals(0L, data.getCultivationProgress(), "still eating");
            host.tick(1);
            assertFalse(host.player.m_6117_());
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the fruit is used up");
            assertEquals(7L, data.getCultivationProgress());

            long max = data.getMaxCultivation();
            // Progress sits five short of the maximum and the fruit carries Long.MAX_VALUE years,
            // so the gain must stop at max instead of carrying progress past it.
            data.setCultivationProgress(max - 5L);
            ItemStack old = ModItems.CULTIVATION_FRUIT.get().m_7968_();
            CultivationFruitItem.setYears(old, Long.MAX_VALUE);
            // Calls the item's hook on a separate stack directly, with no eating ticks, so only
            // the clamp is being tested.
            old.m_41720_().m_5922_(old, host.level, host.player);
            assertEquals(max, data.getCultivationProgress(), "the gain stops at the bottleneck");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void ageSetsTheTierWithInclusiveUpperBounds() {
        TestHost.get();
        // The bounds are inclusive: 10 is still LOW and 11 starts MID, 1,000 is HIGH, 10,000 is
        // SUPREME and 10,001 is IMMORTAL. A negative age falls to LOW.
        assertSame(ItemTier.LOW, CultivationFruitItem.tierForYears(10L));
        assertSame(ItemTier.MID, CultivationFruitItem.tierForYears(11L));
        assertSame(ItemTier.HIGH, CultivationFruitItem.tierForYears(1_000L));
        assertSame(ItemTier.SUPREME, CultivationFruitItem.tierForYears(10_000L));
        assertSame(ItemTier.IMMORTAL, CultivationFruitItem.tierForYears(10_001L));
        assertSame(ItemTier.LOW, CultivationFruitItem.tierForYears(-4L));
        // A fresh demon bone stack with no years set reads as 1 year.
        assertEquals(1L, CultivationFruitItem.getYears(new ItemStack(ModItems.DEMON_BONE.get())));
        // cultivationGain(90, 100, 25) gives 10, the room left below 100. From 150, already above
        // 100, it gives 0 rather than a negative number.
        assertEquals(10L, CultivationFruitItem.cultivationGain(90L, 100L, 25L));
        assertEquals(0L, CultivationFruitItem.cultivationGain(150L, 100L, 25L));
        // A null cultivation record gains nothing.
        assertEquals(0L, CultivationFruitItem.addCultivationProgress(null, 5L));
    }
}
