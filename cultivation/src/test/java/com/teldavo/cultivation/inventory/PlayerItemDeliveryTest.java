/*
 * Checks how cave-heaven mirror tosses are handled by posting an ItemTossEvent on the Forge bus,
 * then reading back whether it was cancelled, how many slots hold a mirror, and what
 * PlayerItemReturn has queued. The toss helper wraps a stack in a new ItemEntity at fixed
 * coordinates and reports whether any listener cancelled the event. The mirrors helper counts
 * slots holding a DongXuLingJianItem. The single test must run its steps in order on one player:
 * an unbound toss, a bound toss with room, a bound toss with every slot full, then a retry after
 * one slot is emptied.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import org.junit.jupiter.api.Test;

/** A bound cave-heaven mirror cannot be tossed: it goes back into the inventory, or onto the pending queue when full. */
class PlayerItemDeliveryTest {
    /**
     * Returns true only when some listener cancelled the event. The entity is placed at the same
     * coordinates the test gives the player.
     */
    private static boolean toss(ServerPlayer player, ItemStack stack) {
        ItemTossEvent event = new ItemTossEvent(new ItemEntity(player.m_284548_(), 24020.5D, 70.0D, 20.5D, stack), player);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled();
    }

    /**
     * Counts slots rather than items, so a returned single mirror adds exactly 1.
     */
    private static int mirrors(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_41720_() instanceof DongXuLingJianItem) total++;
        }
        return total;
    }

    @Test
    void aTossedBoundMirrorReturnsWholeToTheInventoryOrIsQueuedWhenNoSlotIsFree() {
        Launcher host = TestHost.get();
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Owner"));
        player.m_6034_(24020.5D, 70.0D, 20.5D);
        Item mirrorItem = ModItems.DONG_XU_LING_JIAN.get();
        ItemStack bound = new ItemStack(mirrorItem);
        // Writing the player's UUID under OWNER is what makes this stack bound; the plain stack
        // tossed first has no such tag.
        bound.m_41784_().m_128362_(DongXuLingJianItem.OWNER, player.m_20148_());

        // An unbound mirror toss goes through uncancelled, and nothing comes back into the
        // player's slots.
        assertFalse(toss(player, new ItemStack(mirrorItem)));
        assertEquals(0, mirrors(player));

        // Each toss is given a copy, so the original bound stack is still there for the full-slot
        // case. With a free slot, the cancelled toss puts the mirror back and adds no pending
        // rows.
        assertTrue(toss(player, bound.m_41777_()));
        assertEquals(1, mirrors(player));
        assertEquals(0, PlayerItemReturn.pendingRowCountForGameTest(player));

        player.m_150109_().m_6211_();
        Item stone = new Item(new Item.Properties());
        // Full stone stacks leave no room for the mirror. The toss is still cancelled, but the
        // mirror goes to the pending queue, where it is counted with the DongXuLingJianItem::bound
        // predicate.
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(stone, 64));
        assertTrue(toss(player, bound.m_41777_()));
        assertEquals(0, mirrors(player));
        assertEquals(1, PlayerItemReturn.pendingItemCountForGameTest(player, DongXuLingJianItem::bound));

        // Once a slot frees, the queued mirror is delivered.
        player.m_150109_().m_6836_(5, ItemStack.f_41583_);
        // retryPending returns how many items it delivered: 1 here. After that the queue holds no
        // rows.
        assertEquals(1, PlayerItemReturn.retryPending(player));
        assertEquals(1, mirrors(player));
        assertEquals(0, PlayerItemReturn.pendingRowCountForGameTest(player));
    }
}
