/*
 * Gives items to a server player only if all of them fit, by simulating the insertion, checking
 * the inventory is unchanged, and applying the plan. Having nothing to give counts as success;
 * null arguments or items that would not fit return false and leave the inventory as it was.
 */
package com.teldavo.cultivation.inventory;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PlayerItemDelivery {
    private PlayerItemDelivery() {
    }

    public static boolean tryInsert(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return true;
        }
        return tryInsert(player, List.of(stack));
    }

    public static boolean tryInsert(ServerPlayer player, List<ItemStack> stacks) {
        if (player == null || stacks == null) {
            return false;
        }
        boolean hasItems = stacks.stream().anyMatch(stack -> stack != null && !stack.m_41619_());
        if (!hasItems) {
            return true;
        }
        InventoryInsertionPlan plan = InventoryInsertionPlan.simulate(player.m_150109_(), stacks);
        if (plan == null || !plan.stillMatches(player.m_150109_())) {
            return false;
        }
        plan.apply(player.m_150109_());
        return true;
    }
}
