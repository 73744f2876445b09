/*
 * Checks the plate's two outcomes against the player's identity id. An empty id gets CONSUME, a
 * plate left in hand, a cooldown on the plate item and a last received message ending in the
 * opened key; a set identity gets FAIL and no cooldown. The player's cultivation data is saved to
 * NBT first and restored in the finally block, together with the held stack and the cooldown, so
 * the host player is left as it was found.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The reincarnation fate plate, used by the player from the main hand. */
class ReincarnationFatePlateItemTest {
    @Test
    void thePlateOpensTheDrawForAPlayerWithoutAnOriginAndIsRefusedOnceOneIsChosen() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        Item plate = ModItems.REINCARNATION_FATE_PLATE.get();
        try {
            // The empty identity id is the state that opens the plate in this run, so it is set
            // before the first use.
            data.setIdentityId("");
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:reincarnation_fate_plate"));
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the plate is not used up");
            assertTrue(host.player.m_36335_().m_41519_(plate));
            Component last = (Component) host.player.received().get(host.player.received().size() - 1);
            assertTrue(last.getString().endsWith("reincarnation_fate_plate.opened"));
            // The cooldown is cleared here, so the refused second use is judged only on whether it
            // starts a cooldown of its own.
            host.player.m_36335_().m_41527_(plate);

            data.setIdentityId(Identity.LONE_CULTIVATOR.id());
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:reincarnation_fate_plate"));
            assertFalse(host.player.m_36335_().m_41519_(plate), "a refused plate starts no cooldown");
        } finally {
            host.player.m_36335_().m_41527_(plate);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            data.deserializeNBT(saved);
        }
    }
}
