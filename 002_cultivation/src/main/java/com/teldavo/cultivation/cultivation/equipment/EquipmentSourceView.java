/*
 * Finds the first equipped accessory whose AccessoryItem effect equals the requested one. Server
 * players are read through their CultivationData equipment slots and wandering cultivators through
 * their own accessory slots. Owners failing EquipmentOwnerRules.canUseOrdinaryEquipment, other
 * entity types, missing capability data or no match all give ItemStack.f_41583_.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.equipment.AccessoryItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EquipmentSourceView {
    private EquipmentSourceView() {
    }

    public static ItemStack findAccessory(LivingEntity player, AccessoryEffect effect) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(player) || effect == null) {
            return ItemStack.f_41583_;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            CultivationData data = CultivationCapability.get(serverPlayer).orElse(null);
            if (data == null) {
                return ItemStack.f_41583_;
            }
            // The player scan starts at slot 4 and runs to equipmentSlotCount, so CultivationData
            // slots 0 to 3 are never searched here.
            for (int slot = 4; slot < CultivationData.equipmentSlotCount(); slot++) {
                ItemStack stack = data.getEquipmentSlot(slot);
                if (matches(stack, effect)) {
                    return stack;
                }
            }
        } else if (player instanceof WanderingCultivatorEntity npc) {
            // The NPC scan covers accessory slots 0 to 3, in order.
            for (int slot = 0; slot < 4; slot++) {
                ItemStack stack = npc.getCultivationAccessorySlot(slot);
                if (matches(stack, effect)) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Rejects null stacks and stacks for which m_41619_ is true before the AccessoryItem check.
     */
    private static boolean matches(ItemStack stack, AccessoryEffect effect) {
        return stack != null
                && !stack.m_41619_()
                && stack.m_41720_() instanceof AccessoryItem accessory
                && accessory.effect() == effect;
    }
}
