/*
 * Decides which stacks may go into cultivation equipment slots. A treasure is any
 * TreasureEquipment, TieredItem or TieredWeapon item. The flight and natal sword checks narrow
 * that to SwordItem, and accessories are AccessoryEquipment or SectTokenItem.
 * mayPlaceInEquipmentSlot picks one of these rules using the CultivationData slot-range tests.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;

/** Server-authoritative placement predicates for treasure slots. */
public final class TreasureItemPredicate {
    private TreasureItemPredicate() {
    }

    public static boolean isTreasure(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        // TieredItem makes any tiered tool pass as a treasure, not only weapons.
        return item instanceof TreasureEquipment
                || item instanceof TieredItem
                || item instanceof TieredWeapon;
    }

    public static boolean isFlightSword(ItemStack stack) {
        return isTreasure(stack) && stack.m_41720_() instanceof SwordItem;
    }

    /**
     * Both natal checks delegate to isFlightSword, so they accept exactly the treasures whose item
     * is a SwordItem.
     */
    public static boolean isNatalSwordCandidate(ItemStack stack) { return isFlightSword(stack); }

    public static boolean isNatalTreasure(ItemStack stack) { return isNatalSwordCandidate(stack); }

    public static boolean isAccessory(ItemStack stack) {
        return stack != null && !stack.m_41619_()
                && (stack.m_41720_() instanceof AccessoryEquipment
                || stack.m_41720_() instanceof SectTokenItem);
    }

    /** Checks whether a stack may go into the given treasure, accessory, natal or storage-bag slot. */
    public static boolean mayPlaceInEquipmentSlot(int equipmentIndex, ItemStack stack) {
        // The treasure range is tested first. An index in none of the four rejects every stack.
        if (CultivationData.isTreasureSlotIndex(equipmentIndex)) {
            return isTreasure(stack);
        }
        if (CultivationData.isAccessorySlotIndex(equipmentIndex)) {
            return isAccessory(stack);
        }
        if (CultivationData.isNatalTreasureSlotIndex(equipmentIndex)) {
            // The natal slot accepts any treasure or accessory, a wider rule than
            // isNatalTreasure's sword-only check.
            return isTreasure(stack) || isAccessory(stack);
        }
        if (CultivationData.isStorageBagSlotIndex(equipmentIndex)) {
            // This branch guards only against null; unlike the other rules, it does not run the
            // stack's m_41619_ check before testing for StorageBagItem.
            return stack != null && stack.m_41720_() instanceof com.teldavo.cultivation.item.StorageBagItem;
        }
        return false;
    }
}
