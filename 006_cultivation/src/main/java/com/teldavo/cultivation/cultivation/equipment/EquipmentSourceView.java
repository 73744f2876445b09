/*
 * Finds the first worn accessory whose item carries a requested effect, searching in a fixed
 * priority order for each kind of owner and returning the fallback stack when nothing matches.
 * Players are searched through their cultivation data and cultivators through their own slots.
 * Human-form beasts are searched by recursing into the cultivator their equipment is loaded on,
 * and maids through their unlocked extra slots. Every candidate passes through matches, so only
 * stacks whose item is an AccessoryItem with that exact effect count.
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

/** Resolves the equipped accessory carrying a given effect for players, cultivators, beasts and maids. */
public final class EquipmentSourceView {
    private EquipmentSourceView() { }

    public static ItemStack findAccessory(LivingEntity owner, AccessoryEffect effect) {
        // Owners barred from ordinary equipment, or a null effect, end the search before any slot
        // is read.
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner) || effect == null)
            return ItemStack.f_41583_;
        // The player branch always returns, so a player never reaches the maid lookup; the eight
        // active slots are checked before the natal treasure.
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null)
                return ItemStack.f_41583_;
            for (int slot = 0; slot < 8; slot++) {
                ItemStack stack = data.getActiveAccessorySlot(slot);
                if (matches(stack, effect))
                    return stack;
            }
            ItemStack natal = data.getNatalTreasure();
            return matches(natal, effect) ? natal : ItemStack.f_41583_;
        }
        // A cultivator with no matching slot keeps going, tries its natal treasure, and can then
        // still reach the beast and maid checks below.
        if (owner instanceof WanderingCultivatorEntity cultivator) {
            for (int slot = 0; slot < 8; slot++) {
                ItemStack stack = cultivator.getCultivationAccessorySlot(slot);
                if (matches(stack, effect))
                    return stack;
            }
        }
        if (owner instanceof WanderingCultivatorEntity cultivator
                && matches(cultivator.getCultivationNatalTreasure(), effect))
            return cultivator.getCultivationNatalTreasure();
        if (owner instanceof BeastCombatant beast && beast.humanForm()) {
            // Recursing with the loaded cultivator reruns the owner rule on that entity and
            // searches its slots and natal treasure; a miss there returns without trying the maid
            // lookup.
            WanderingCultivatorEntity ledger = NativeBeastCommerce.loadedEquipment(beast);
            if (ledger != null)
                return findAccessory(ledger, effect);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null)
            for (int slot = 0; slot < maid.extraEquipment().getSlots(); slot++)
                if (maid.data().isEquipmentSlotUnlocked(MaidCultivationState.formalEquipmentSlot(slot))) {
                    ItemStack stack = maid.extraEquipment().getStackInSlot(slot);
                    if (matches(stack, effect))
                        return stack;
                }
        return ItemStack.f_41583_;
    }

    /**
     * Effects are compared by identity, and null or empty stacks never match.
     */
    private static boolean matches(ItemStack stack, AccessoryEffect effect) {
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof AccessoryItem accessory
                && accessory.effect() == effect;
    }
}
