/*
 * Checks the per-tier dose limit of zhenyuan pills. A stack of eight low pills is fed to the
 * item's finish step five times, outside the hand, and each call raises the low-tier dose count by
 * one. A sixth call must leave the stack and the count as they are, and a right click through the
 * host must not answer CONSUME. The mid tier's count stays at zero throughout.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ZhenyuanPillItemTest {
    @Test
    void eachTierTakesFiveDosesAndThenRefusesWithTheStackWhole() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // The stack is held outside the player's hand and fed straight to the finish step, so
            // no use time has to be ticked.
            ItemStack pills = new ItemStack(ModItems.PILL_ZHENYUAN_LOW.get(), 8);
            for (int dose = 1; dose <= 5; dose++) {
                pills.m_41720_().m_5922_(pills, host.level, host.player);
                assertEquals(dose, data.getZhenyuanPillDoses(PillTier.LOW));
            }
            // Five doses taken from eight leave three.
            assertEquals(3, pills.m_41613_());
            assertFalse(data.canApplyZhenyuanPill(PillTier.LOW));
            pills.m_41720_().m_5922_(pills, host.level, host.player);
            assertEquals(3, pills.m_41613_(), "a refused dose leaves the stack whole");
            // The count stays at the five-dose limit after the refused sixth call.
            assertEquals(5, data.getZhenyuanPillDoses(PillTier.LOW));
            // the right click itself is refused once the tier is full
            assertNotEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:pill_zhenyuan_low"));
            // another tier keeps its own tolerance
            assertEquals(0, data.getZhenyuanPillDoses(PillTier.MID));
        } finally {
            // The doses taken here are undone by loading the saved data back.
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
