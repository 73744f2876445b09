/*
 * Moves items between the spell table's two material stores and the player, from the drawing menu.
 * handleButton decodes action ids into cursor pickup, quick withdraw to the inventory, or quick
 * deposit from a player slot. quickMove sends menu slot indices to the same withdraw and deposit
 * paths. Every successful operation ends by returning menu.materialChanged().
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.SpellTableBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class SpellTableMaterialTransactions {
    private SpellTableMaterialTransactions() {
    }

    /**
     * Action ids decode as follows. 0–3 are pickup, with material id/2 and button id%2, so 3 means
     * material 1, button 1. 4–5 quick-withdraw material id-4. 8–43 quick-deposit player slot id-8,
     * offset by the menu's player slot start. 6, 7 and anything outside these ranges return false.
     */
    static boolean handleButton(TalismanDrawingMenu menu, ServerPlayer player, int actionId) {
        int pickupOffset = actionId;
        if (pickupOffset >= 0
                && pickupOffset < 4) {
            return pickup(menu, pickupOffset / 2, pickupOffset % 2);
        }
        int withdrawSlot = actionId
                - 4;
        if (withdrawSlot >= 0
                && withdrawSlot < 2) {
            return quickWithdraw(menu, player, withdrawSlot);
        }
        int playerOffset = actionId
                - 8;
        if (playerOffset >= 0 && playerOffset < 36) {
            return quickDeposit(menu, playerOffset + menu.playerSlotStart());
        }
        return false;
    }

    /**
     * On success returns the stack that moved: the table preview, or a copy of the slot contents
     * taken before the deposit. Otherwise, and for indices outside both ranges, it returns the
     * empty stack.
     */
    static ItemStack quickMove(
            TalismanDrawingMenu menu, ServerPlayer player, int slotIndex) {
        if (slotIndex >= 0 && slotIndex < menu.materialSlotCount()) {
            ItemStack preview = menu.peekMaterial(slotIndex);
            return quickWithdraw(menu, player, slotIndex) ? preview : ItemStack.f_41583_;
        }
        if (slotIndex >= menu.playerSlotStart()
                && slotIndex < menu.playerSlotStart() + 36) {
            Slot slot = menu.f_38839_.get(slotIndex);
            ItemStack before = slot.m_6657_() ? slot.m_7993_().m_41777_() : ItemStack.f_41583_;
            return quickDeposit(menu, slotIndex) ? before : ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }

    private static boolean pickup(TalismanDrawingMenu menu, int material, int mouseButton) {
        SpellTableBlockEntity table = menu.spellTableEntity();
        if (table == null || material < 0
                || material >= 2) return false;
        ItemStack carried = menu.m_142621_();
        // With nothing carried, button 1 takes half the stored stack rounded up and at least 1, so
        // 5 stored gives 3. Any other button asks for 64.
        if (carried.m_41619_()) {
            ItemStack preview = table.peekMaterial(material);
            int requested = mouseButton == 1 ? Math.max(1, (preview.m_41613_() + 1) / 2) : 64;
            ItemStack withdrawn = table.withdrawMaterial(material, requested);
            if (withdrawn.m_41619_()) return false;
            menu.m_142503_(withdrawn);
            return menu.materialChanged();
        }
        // With something carried, only an item this material accepts can go in. Button 1 offers
        // one item and other buttons offer the whole stack. The cursor then shrinks by the count
        // the table reports moved.
        if (!SpellForgeMaterials.accepts(material, carried)) return false;
        int requested = mouseButton == 1 ? 1 : carried.m_41613_();
        ItemStack offered = carried.m_41777_();
        offered.m_41764_(requested);
        int moved = table.depositMaterial(material, offered);
        if (moved <= 0) return false;
        carried.m_41774_(moved);
        if (carried.m_41619_()) menu.m_142503_(ItemStack.f_41583_);
        return menu.materialChanged();
    }

    private static boolean quickWithdraw(
            TalismanDrawingMenu menu, ServerPlayer player, int material) {
        SpellTableBlockEntity table = menu.spellTableEntity();
        if (table == null) return false;
        ItemStack preview = table.peekMaterial(material);
        if (preview.m_41619_()) return false;
        // Simulates inserting the whole previewed stack first, so nothing leaves the table unless
        // it all fits in the inventory.
        InventoryInsertionPlan insertion =
                InventoryInsertionPlan.simulate(player.m_150109_(), preview);
        if (insertion == null || !insertion.stillMatches(player.m_150109_())) return false;
        ItemStack withdrawn = table.withdrawMaterial(material, preview.m_41613_());
        // If the table hands back anything other than the exact preview, it is deposited back and
        // the move is abandoned.
        if (!sameExact(preview, withdrawn)) {
            if (!withdrawn.m_41619_()) table.depositMaterial(material, withdrawn);
            return false;
        }
        insertion.apply(player.m_150109_());
        return menu.materialChanged();
    }

    private static boolean quickDeposit(TalismanDrawingMenu menu, int slotIndex) {
        SpellTableBlockEntity table = menu.spellTableEntity();
        if (table == null || slotIndex < 0 || slotIndex >= menu.f_38839_.size()) return false;
        Slot slot = menu.f_38839_.get(slotIndex);
        if (!slot.m_6657_()) return false;
        ItemStack source = slot.m_7993_();
        int material = SpellForgeMaterials.materialIndex(source);
        if (material < 0) return false;
        // The slot's own stack is offered, so the deposit reduces it directly. That is why it is
        // checked for emptiness afterwards, to either clear the slot or mark it changed.
        int moved = table.depositMaterial(material, source);
        if (moved <= 0) return false;
        if (source.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return menu.materialChanged();
    }

    /**
     * Requires both the same count and an ItemStack.m_150942_ match, so a partial withdrawal does
     * not count as equal.
     */
    private static boolean sameExact(ItemStack expected, ItemStack actual) {
        return expected.m_41613_() == actual.m_41613_()
                && ItemStack.m_150942_(expected, actual);
    }
}
