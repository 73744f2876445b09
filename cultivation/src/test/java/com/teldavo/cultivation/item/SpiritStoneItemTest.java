/*
 * Raises the player to the tribulation transcendence realm with no qi. It then eats a low stone
 * through the host and one of three high stones directly. Each bite must take one stone and raise
 * qi from zero to that stone's amount: 10 for low and 1,000 for high. The data is saved beforehand
 * and restored afterwards, and the main hand is emptied.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class SpiritStoneItemTest {
    @Test
    void eatingAStoneRestoresItsTierQiAndUsesItUp() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // The realm is set before any stone is eaten. Qi is reset to zero before each bite, so
            // the value read afterwards is that stone's amount alone.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(0L);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:low_spirit_stone"));
            ItemStack stone = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertEquals(1, stone.m_41613_());
            // the game finishes the use once the 32 eating ticks are over
            ItemStack left = stone.m_41720_().m_5922_(stone, host.level, host.player);
            assertEquals(0, left.m_41613_());
            assertEquals(10L, data.getCurrentQi());

            ItemStack high = new ItemStack(ModItems.HIGH_SPIRIT_STONE.get(), 3);
            data.setCurrentQi(0L);
            high.m_41720_().m_5922_(high, host.level, host.player);
            assertEquals(2, high.m_41613_());
            assertEquals(1_000L, data.getCurrentQi());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
