/*
 * Checks that a dongtian pass fails both when it is blank and when its tag names a grant, an owner
 * and a guest that were never issued. The held stack is restored in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DongtianPassItemTest {
    @Test
    void aBlankOrForgedPassOpensNoChannel() {
        Launcher host = TestHost.get();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // A pass obtained through the use command carries no grant and fails, and the last
            // chat line must be the invalid pass message.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:dongtian_pass"));
            java.util.List<net.minecraft.network.chat.Component> said = host.player.received();
            assertTrue(said.get(said.size() - 1).getString().contains("invalid_pass"), said.get(said.size() - 1).getString());
            ItemStack forged = new ItemStack(ModItems.DONGTIAN_PASS.get());
            // Random grant and owner ids with the player as guest give a tag that looks complete
            // but matches no grant the owner made.
            CompoundTag grant = new CompoundTag();
            grant.m_128362_("Grant", UUID.randomUUID());
            grant.m_128362_("Owner", UUID.randomUUID());
            grant.m_128362_("Guest", host.player.m_20148_());
            forged.m_41751_(grant);
            host.player.m_21008_(InteractionHand.MAIN_HAND, forged);
            // The forged pass is used directly through the item, and the result is read from the
            // holder it returns.
            assertEquals(InteractionResult.FAIL,
                    forged.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_(),
                    "a pass the owner never granted is refused");
        } finally {
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
