/*
 * Finds the first equipped accessory stack whose AccessoryItem effect equals a requested
 * AccessoryEffect, searching by owner kind. Players are searched through their capability's eight
 * accessory slots and then the natal treasure. Wandering cultivators use the same
 * slot-then-treasure layout. Beasts in human form delegate to the cultivator entity returned by
 * NativeBeastCommerce.loadedEquipment. Any owner with maid state has its extra-equipment slots
 * searched. When nothing matches, ItemStack.f_41583_ is returned rather than null.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.equipment.AccessoryItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Looks up an equipped accessory with a given effect on players, wandering cultivators,
 * beasts in human form and maids.
 */
public final class EquipmentSourceView {
    private EquipmentSourceView() {}

    /**
     * The eligibility and null-effect checks run first. After that, the first match wins, so a
     * lower slot index takes priority over a higher one, and the slots take priority over the
     * natal treasure.
     */
    public static ItemStack findAccessory(LivingEntity owner, AccessoryEffect wanted) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner) || wanted == null) return ItemStack.f_41583_;
        // Every path in this block returns, so players never reach the beast or maid lookups, even
        // when their capability data is missing.
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) return ItemStack.f_41583_;
            for (int i = 0; i < 8; i++) {
                ItemStack stack = data.getAccessorySlot(i);
                if (matches(stack, wanted)) return stack;
            }
            ItemStack natal = data.getNatalTreasure();
            return matches(natal, wanted) ? natal : ItemStack.f_41583_;
        }
        // A cultivator with no slot match falls through to the natal treasure check, then the
        // beast check, then the maid lookup.
        if (owner instanceof WanderingCultivatorEntity npc) {
            for (int i = 0; i < 8; i++) {
                ItemStack stack = npc.getCultivationAccessorySlot(i);
                if (matches(stack, wanted)) return stack;
            }
        }
        if (owner instanceof WanderingCultivatorEntity npc && matches(npc.getCultivationNatalTreasure(), wanted)) {
            return npc.getCultivationNatalTreasure();
        }
        // The recursive call reapplies canUseOrdinaryEquipment to the ledger entity. If the ledger
        // is null, the search falls through to the maid lookup.
        if (owner instanceof BeastCombatant beast && beast.humanForm()) {
            WanderingCultivatorEntity ledger = NativeBeastCommerce.loadedEquipment(beast);
            if (ledger != null) return findAccessory(ledger, wanted);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            // Maid extra-equipment slot 0 is skipped
            for (int i = 1; i < maid.extraEquipment().getSlots(); i++) {
                ItemStack stack = maid.extraEquipment().getStackInSlot(i);
                if (matches(stack, wanted)) return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Null and empty stacks are rejected before the item type is checked. Effects are compared by
     * identity.
     */
    private static boolean matches(ItemStack stack, AccessoryEffect wanted) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof AccessoryItem item && item.effect() == wanted;
    }
}
