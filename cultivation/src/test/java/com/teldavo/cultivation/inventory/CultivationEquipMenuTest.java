/*
 * Checks shift-clicking in CultivationEquipMenu with a blank CultivationData. The menu's slots are
 * the equipment slots first, then the player's inventory from inventory slot 9 on, so menu slot
 * `first` is inventory slot 9. A treasure goes to equipment slot 0, an accessory to slot 4, and a
 * material stays where it is. Moving an item marks an equipment sync as pending until the menu's
 * sync call clears it. The data and every inventory slot are copied first and put back in finally.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CultivationEquipMenuTest {
    @Test
    void shiftClickSendsTreasuresAndAccessoriesToTheirSlotsOnly() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack[] slots = new ItemStack[inv.m_6643_()];
        for (int i = 0; i < slots.length; i++) {
            // Copies are stored, so later changes to the live stacks do not alter what is put
            // back.
            slots[i] = inv.m_8020_(i).m_41777_();
        }
        try {
            // Loads the NBT of a new CultivationData, so every equipment slot starts empty.
            data.deserializeNBT(new CultivationData().serializeNBT());
            inv.m_6836_(9, new ItemStack(ModItems.DONG_XU_LING_JIAN.get()));
            inv.m_6836_(10, new ItemStack(ModItems.TONGXIN_LIFE.get()));
            inv.m_6836_(11, new ItemStack(ModItems.DEMON_BONE.get(), 4));
            CultivationEquipMenu menu = new CultivationEquipMenu(5, inv);
            // The number of equipment slots, which is also the menu index of inventory slot 9.
            int first = CultivationEquipMenu.equipSlotCount();

            assertFalse(menu.m_7648_(host.player, first).m_41619_());
            assertSame(ModItems.DONG_XU_LING_JIAN.get(), data.getEquipmentSlot(0).m_41720_());
            assertFalse(menu.m_7648_(host.player, first + 1).m_41619_());
            assertSame(ModItems.TONGXIN_LIFE.get(), data.getEquipmentSlot(4).m_41720_());
            // An empty result means nothing moved, and the 4 bones stay in inventory slot 11.
            assertTrue(menu.m_7648_(host.player, first + 2).m_41619_(), "a material is no equipment");
            assertEquals(4, inv.m_8020_(11).m_41613_());
            assertTrue(menu.hasPendingEquipmentSyncForGameTest());
            // The sync call sends the pending equipment change and clears the flag.
            menu.m_38946_();
            assertFalse(menu.hasPendingEquipmentSyncForGameTest());

            // Shift-clicking equipment slot 0 moves the treasure back out and leaves the slot
            // empty.
            assertFalse(menu.m_7648_(host.player, 0).m_41619_());
            assertTrue(data.getEquipmentSlot(0).m_41619_());
            // Slot 4 holds an accessory, and its placement check refuses a treasure.
            assertFalse(menu.m_38853_(4).m_5857_(new ItemStack(ModItems.DONG_XU_LING_JIAN.get())),
                    "a treasure does not fit an accessory slot");
        } finally {
            data.deserializeNBT(saved);
            for (int i = 0; i < slots.length; i++) {
                inv.m_6836_(i, slots[i]);
            }
        }
    }
}
