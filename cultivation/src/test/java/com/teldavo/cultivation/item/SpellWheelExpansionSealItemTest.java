/*
 * Sets the spell wheel capacity directly through a test setter, uses the seal through the host and
 * checks the result, the new capacity and what is left in the main hand. The data is saved to NBT
 * beforehand and restored afterwards, and the held stack is put back.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SpellWheelExpansionSealItemTest {
    @Test
    void aSealAddsOneSlotOfCapacityUntilSixteen() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            data.setSpellWheelCapacityForGameTest(8);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:spell_wheel_expansion_seal"));
            assertEquals(9, data.getSpellWheelCapacity());
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the seal is used up");
            // At 16 the seal is refused: the result is FAIL, the capacity stays at 16 and one seal
            // stays in hand. From 8, one use gave CONSUME and a capacity of 9.
            data.setSpellWheelCapacityForGameTest(16);
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:spell_wheel_expansion_seal"));
            assertEquals(16, data.getSpellWheelCapacity());
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "kept at the maximum");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
