/*
 * Puts a low bag with auto pickup in slot 20, spawns ten demon bones and a mid bag, and posts
 * pickup events straight to the Forge event bus. The bones event must be cancelled, with the bones
 * entity removed and ten bones in the bag's slot 0. The other bag's event must not be cancelled
 * and that bag stays whole. Once auto pickup is off, three more bones are not taken. The second
 * test weighs items with large string tags against the bag's single-item limit.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import org.junit.jupiter.api.Test;

class StorageBagItemTest {
    @Test
    void aBagWithAutoPickupSwallowsWhatThePlayerPicksUpButNeverAnotherBag() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        ItemStack saved = inv.m_8020_(20).m_41777_();
        ItemEntity bones = new ItemEntity(host.level, 12210.5D, 70.0D, 220.5D, new ItemStack(ModItems.DEMON_BONE.get(), 10));
        ItemEntity otherBag = new ItemEntity(host.level, 12210.5D, 70.0D, 220.5D, new ItemStack(ModItems.STORAGE_BAG_MID.get()));
        try {
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            StorageBagItem.setAutoPickupEnabled(bag, true);
            inv.m_6836_(20, bag);
            host.level.m_7967_(bones);
            host.level.m_7967_(otherBag);

            // post returns true when a listener cancelled the event; here that means the bag took
            // the stack in place of normal pickup.
            assertTrue(MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(host.player, bones)));
            assertTrue(bones.m_213877_());
            SimpleContainer stored = StorageBagItem.loadContainer(bag, ItemTier.LOW);
            assertSame(ModItems.DEMON_BONE.get(), stored.m_8020_(0).m_41720_());
            assertEquals(10, stored.m_8020_(0).m_41613_());

            assertFalse(MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(host.player, otherBag)));
            assertEquals(1, otherBag.m_32055_().m_41613_(), "bags never nest");

            StorageBagItem.setAutoPickupEnabled(bag, false);
            // This entity is never added to the level; its event must still go uncancelled and
            // leave the stored count at ten.
            ItemEntity more = new ItemEntity(host.level, 12210.5D, 70.0D, 220.5D, new ItemStack(ModItems.DEMON_BONE.get(), 3));
            assertFalse(MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(host.player, more)));
            assertEquals(10, StorageBagItem.loadContainer(bag, ItemTier.LOW).m_8020_(0).m_41613_());
        } finally {
            bones.m_146870_();
            otherBag.m_146870_();
            inv.m_6836_(20, saved);
            host.tick(1);
        }
    }

    @Test
    void theSingleItemFenceWeighsAStringPastTheWriteLimitAndRefusesIt() {
        ItemStack notes = new ItemStack(net.minecraft.world.item.Items.f_42614_);
        // A 40,000-character filler still fits under the limit, while the 300,000-character one
        // that replaces it is refused.
        notes.m_41784_().m_128359_("filler", "x".repeat(40_000));
        assertTrue(StorageBagItem.fitsSingleItemFence(notes));
        notes.m_41784_().m_128359_("filler", "y".repeat(300_000));
        assertFalse(StorageBagItem.fitsSingleItemFence(notes));
    }
}
