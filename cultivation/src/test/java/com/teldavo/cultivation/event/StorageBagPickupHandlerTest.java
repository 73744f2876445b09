/*
 * Puts a low-tier storage bag into inventory slot 8 and twice posts an item pickup event for a
 * 40-item drop on the Forge event bus. With auto pickup off, the event must not be cancelled, the
 * bag must stay empty and the drop must keep all 40. With it on, the event is cancelled, the bag
 * holds all 40 and the drop entity is removed. The slot's original stack is put back in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import org.junit.jupiter.api.Test;

/** A storage bag with auto pickup on takes what the player picks up. */
class StorageBagPickupHandlerTest {
    /**
     * Reads the bag's stored contents back at the LOW tier, matching the bag item used, and counts
     * one item kind, the same kind the drop carries.
     */
    private static int stored(ItemStack bag) {
        SimpleContainer items = StorageBagItem.loadContainer(bag, ItemTier.LOW);
        return items.m_18947_(Items.f_42329_);
    }

    @Test
    void anAutoPickupBagStoresThePickupWholeAndABagWithItOffTakesNothing() {
        Launcher host = TestHost.get();
        int slot = 8;
        // The slot's current stack is kept so finally can put it back.
        ItemStack held = host.player.m_150109_().m_8020_(slot);
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
        // Auto pickup is switched off before the bag goes into the slot, so the first event meets
        // a disabled bag.
        StorageBagItem.setAutoPickupEnabled(bag, false);
        host.player.m_150109_().m_6836_(slot, bag);
        try {
            ItemEntity drop = new ItemEntity(host.level, 2020.0D, 64.0D, 20.0D, new ItemStack(Items.f_42329_, 40));
            host.level.m_7967_(drop);
            EntityItemPickupEvent off = new EntityItemPickupEvent(host.player, drop);
            // Forge's post returns whether the event was cancelled, so false here means the normal
            // pickup is left to proceed.
            assertFalse(MinecraftForge.EVENT_BUS.post(off));
            assertEquals(0, stored(bag));
            assertEquals(40, drop.m_32055_().m_41613_());

            StorageBagItem.setAutoPickupEnabled(bag, true);
            // A fresh event is built for the same drop, since the first one has already been
            // posted.
            EntityItemPickupEvent on = new EntityItemPickupEvent(host.player, drop);
            assertTrue(MinecraftForge.EVENT_BUS.post(on), "a pickup stored whole is cancelled");
            assertEquals(40, stored(bag));
            // Storing the pickup whole leaves nothing behind, so the drop entity itself must be
            // gone.
            assertTrue(drop.m_213877_());
        } finally {
            host.player.m_150109_().m_6836_(slot, held);
        }
    }
}
