/*
 * Checks that a stack left in a wandering cultivator's sell slot is put on a pending queue when
 * the menu closes, the inventory is full and tossing is refused. A fresh player is filled with 36
 * stacks of 64 of a new item, and a Forge listener cancels every toss by this player. After one
 * inventory slot is emptied, retrying the queue delivers the diamond. The listener is taken off
 * the event bus and the NPC is discarded in finally.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** What a player leaves in a cultivator's sell slot comes back when he closes the menu, queued when it has nowhere to go. */
class CultivatorSellSlotReturnTest {
    @Test
    void aStackLeftInTheSellSlotIsQueuedWhenTheInventoryIsFullAndTheTossIsRefused() {
        Launcher host = TestHost.get();
        // A new player with a random UUID, so no other test shares his inventory or pending queue.
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Seller"));
        player.m_6034_(164_400.5D, 70.0D, 20.5D);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(164_401.5D, 70.0D, 20.5D);
        // A new item that nothing else uses; 64 of it fill each of the 36 slots, so no slot has
        // room for the diamond.
        Item stone = new Item(new Item.Properties());
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(stone, 64));
        Consumer<ItemTossEvent> refuse = event -> {
            if (event.getPlayer() == player) event.setCanceled(true);
        };
        // With highest priority, the listener cancels this player's tosses before any other
        // listener acts on them.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ItemTossEvent.class, refuse);
        try {
            WanderingCultivatorMenu menu = new WanderingCultivatorMenu(120_601, player.m_150109_(), npc);
            menu.getSellContainer().m_6836_(0, new ItemStack(Items.f_42415_));
            // Closing the menu empties the sell slot. With no room in the inventory and the toss
            // refused, the diamond can only go on the pending queue.
            menu.m_6877_(player);
            assertTrue(menu.getSellContainer().m_8020_(0).m_41619_());
            assertEquals(1, PlayerItemReturn.pendingItemCountForGameTest(player, stack -> stack.m_150930_(Items.f_42415_)),
                    "the diamond waits on the pending queue");
            // Emptying slot 0 makes room for the queued diamond.
            player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            // The retry returns one stack delivered.
            assertEquals(1, PlayerItemReturn.retryPending(player));
            assertEquals(1, player.m_150109_().m_18947_(Items.f_42415_));
        } finally {
            // Removing the listener here lets later tests toss items normally.
            MinecraftForge.EVENT_BUS.unregister(refuse);
            npc.m_146870_();
        }
    }
}
