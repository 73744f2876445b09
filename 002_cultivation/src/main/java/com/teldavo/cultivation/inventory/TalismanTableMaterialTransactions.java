/*
 * Moves paper and cinnabar between the talisman table and the player in response to menu buttons
 * and shift-clicks. handleButton splits an action id into three ranges: pickup from proxy 0 or 1
 * with button 0 or 1, quick withdraw of a proxy, or quick deposit from one of 36 player menu
 * slots. quickMove maps slot indices onto the same withdraw and deposit paths. Proxy 0 is paper
 * and proxy 1 is cinnabar in deposit, withdraw and matches. A successful move returns
 * menu.materialChanged().
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Authoritative material deposit/withdrawal actions for the talisman workstation.
 */
final class TalismanTableMaterialTransactions {
    private TalismanTableMaterialTransactions() {
    }

    static boolean handleButton(TalismanDrawingMenu menu, ServerPlayer player, int actionId) {
        // Offsets 0–3 decode as proxy = offset / 2 and button = offset % 2; for example, offset 3
        // gives proxy 1 (cinnabar) with button 1.
        int pickupOffset = actionId - TalismanTableMenuActions.MATERIAL_PICKUP_BASE;
        if (pickupOffset >= 0 && pickupOffset < 4) {
            return pickup(menu, pickupOffset / 2, pickupOffset % 2);
        }
        int withdrawProxy = actionId - TalismanTableMenuActions.MATERIAL_QUICK_WITHDRAW_BASE;
        if (withdrawProxy >= 0 && withdrawProxy < 2) {
            return quickWithdraw(menu, player, withdrawProxy);
        }
        int playerOffset = actionId - TalismanTableMenuActions.PLAYER_QUICK_DEPOSIT_BASE;
        if (playerOffset >= 0 && playerOffset < 36) {
            // Offsets 0–35 index the player slots, counting from menu.playerSlotStart().
            return quickDeposit(menu, menu.playerSlotStart() + playerOffset);
        }
        return false;
    }

    static ItemStack quickMove(TalismanDrawingMenu menu, ServerPlayer player, int slotIndex) {
        // Menu slots 0 and 1 are the two material proxies. The preview taken before the withdrawal
        // is what a successful move returns.
        if (slotIndex == 0 || slotIndex == 1) {
            ItemStack preview = menu.peekMaterial(slotIndex);
            return quickWithdraw(menu, player, slotIndex) ? preview : ItemStack.f_41583_;
        }
        if (slotIndex < menu.playerSlotStart() || slotIndex >= menu.playerSlotStart() + 36) {
            return ItemStack.f_41583_;
        }
        Slot slot = menu.f_38839_.get(slotIndex);
        // The copy is taken before depositing, so the returned stack shows the slot as it was
        // before the move.
        ItemStack before = slot.m_6657_() ? slot.m_7993_().m_41777_() : ItemStack.f_41583_;
        return quickDeposit(menu, slotIndex) ? before : ItemStack.f_41583_;
    }

    private static boolean pickup(TalismanDrawingMenu menu, int proxy, int mouseButton) {
        TalismanTableBlockEntity table = menu.tableEntity();
        if (table == null) {
            return false;
        }
        ItemStack carried = menu.m_142621_();
        if (carried.m_41619_()) {
            ItemStack preview = menu.peekMaterial(proxy);
            // With nothing carried, button 1 asks for half of preview.m_41613_() rounded up, with
            // a minimum of 1; any other button asks for 64. Example: 7 gives (7 + 1) / 2 = 4.
            int requested = mouseButton == 1 ? Math.max(1, (preview.m_41613_() + 1) / 2) : 64;
            ItemStack withdrawn = withdraw(table, proxy, requested);
            if (withdrawn.m_41619_()) {
                return false;
            }
            menu.m_142503_(withdrawn);
            return menu.materialChanged();
        }
        // A carried stack that is not this proxy's item is refused without changes.
        if (!matches(proxy, carried)) {
            return false;
        }
        // Button 1 offers one item, otherwise the whole carried count. A copy is offered, and the
        // carried stack is reduced afterwards only by the moved count that deposit returns.
        int requested = mouseButton == 1 ? 1 : carried.m_41613_();
        ItemStack offered = carried.m_41777_();
        offered.m_41764_(requested);
        int moved = deposit(table, proxy, offered);
        if (moved <= 0) {
            return false;
        }
        carried.m_41774_(moved);
        if (carried.m_41619_()) {
            menu.m_142503_(ItemStack.f_41583_);
        }
        return menu.materialChanged();
    }

    private static boolean quickWithdraw(TalismanDrawingMenu menu, ServerPlayer player, int proxy) {
        TalismanTableBlockEntity table = menu.tableEntity();
        if (table == null) {
            return false;
        }
        ItemStack preview = menu.peekMaterial(proxy);
        if (preview.m_41619_()) {
            return false;
        }
        // The insertion is simulated before the table is touched. A null plan, or one that no
        // longer matches the player's inventory, aborts with nothing withdrawn.
        InventoryInsertionPlan insertion = InventoryInsertionPlan.simulate(player.m_150109_(), preview);
        if (insertion == null || !insertion.stillMatches(player.m_150109_())) {
            return false;
        }
        ItemStack withdrawn = withdraw(table, proxy, preview.m_41613_());
        // Anything other than an exact match of the preview is undone by depositing the withdrawn
        // stack back, and nothing reaches the player.
        if (!sameExact(preview, withdrawn)) {
            if (!withdrawn.m_41619_()) {
                deposit(table, proxy, withdrawn);
            }
            return false;
        }
        insertion.apply(player.m_150109_());
        return menu.materialChanged();
    }

    private static boolean quickDeposit(TalismanDrawingMenu menu, int slotIndex) {
        TalismanTableBlockEntity table = menu.tableEntity();
        if (table == null || slotIndex < 0 || slotIndex >= menu.f_38839_.size()) {
            return false;
        }
        Slot slot = menu.f_38839_.get(slotIndex);
        if (!slot.m_6657_()) {
            return false;
        }
        ItemStack source = slot.m_7993_();
        int moved;
        // Only paper and cinnabar are accepted. After a deposit, the slot is either set to
        // ItemStack.f_41583_ or has m_6654_ called, depending on source.m_41619_().
        if (source.m_150930_(ModItems.TALISMAN_PAPER.get())) {
            moved = table.depositPaper(source);
        } else if (source.m_150930_(ModItems.CINNABAR.get())) {
            moved = table.depositCinnabar(source);
        } else {
            return false;
        }
        if (moved <= 0) {
            return false;
        }
        if (source.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return menu.materialChanged();
    }

    private static int deposit(TalismanTableBlockEntity table, int proxy, ItemStack stack) {
        return proxy == 0 ? table.depositPaper(stack) : table.depositCinnabar(stack);
    }

    private static ItemStack withdraw(TalismanTableBlockEntity table, int proxy, int maximum) {
        return proxy == 0 ? table.withdrawPaper(maximum) : table.withdrawCinnabar(maximum);
    }

    private static boolean matches(int proxy, ItemStack stack) {
        return proxy == 0
                ? stack.m_150930_(ModItems.TALISMAN_PAPER.get())
                : stack.m_150930_(ModItems.CINNABAR.get());
    }

    /**
     * The counts must be equal as well as passing ItemStack.m_150942_.
     */
    private static boolean sameExact(ItemStack expected, ItemStack actual) {
        return expected.m_41613_() == actual.m_41613_()
                && ItemStack.m_150942_(expected, actual);
    }
}
