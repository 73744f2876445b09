/*
 * Plans an all-or-nothing change to a player Inventory by replaying removals and insertions on a
 * separate Inventory and keeping per-slot snapshots from before and after. simulateExchange
 * returns null when there is nothing to do or when any removal or insertion cannot be done in
 * full, so a returned plan always describes a complete exchange. Callers then use stillMatches to
 * confirm the real inventory still equals the before snapshot, and apply to overwrite every slot
 * with the after snapshot.
 */
package com.teldavo.cultivation.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class InventoryInsertionPlan {
    /**
     * Both lists are indexed by slot and have the inventory's m_6643_ size at simulation time.
     */
    private final List<ItemStack> before;
    private final List<ItemStack> after;

    private InventoryInsertionPlan(List<ItemStack> before, List<ItemStack> after) {
        this.before = before;
        this.after = after;
    }

    @Nullable
    public static InventoryInsertionPlan simulate(Inventory inventory, ItemStack incoming) {
        if (incoming == null || incoming.m_41619_()) {
            return null;
        }
        return simulate(inventory, List.of(incoming));
    }

    @Nullable
    public static InventoryInsertionPlan simulate(Inventory inventory, List<ItemStack> incoming) {
        return simulateExchange(inventory, List.of(), incoming);
    }

    @Nullable
    public static InventoryInsertionPlan simulateExchange(
            Inventory inventory,
            List<ItemStack> removals,
            List<ItemStack> incoming
    ) {
        if (inventory == null || removals == null || incoming == null) {
            return null;
        }
        List<ItemStack> before = snapshot(inventory);
        // The work happens on a separate Inventory filled from the snapshot, so the caller's
        // inventory is untouched while simulating; f_35977_ is carried over too.
        Inventory simulated = new Inventory(inventory.f_35978_);
        applySnapshot(simulated, before);
        simulated.f_35977_ = inventory.f_35977_;
        // Stays false when every entry is null or m_41619_, and then no plan is returned.
        boolean changedAny = false;
        for (ItemStack removal : removals) {
            if (removal == null || removal.m_41619_()) {
                continue;
            }
            changedAny = true;
            // A removal that cannot be taken in full aborts the whole plan; asking for 5 when
            // matching slots hold 3 gives 3 back, so the result is null.
            if (removeExact(simulated, removal) != removal.m_41613_()) {
                return null;
            }
        }
        for (ItemStack requested : incoming) {
            if (requested == null || requested.m_41619_()) {
                continue;
            }
            changedAny = true;
            var stepBefore = snapshot(simulated);
            // The m_41777_ of the request goes to m_36054_; anything still left in it afterwards
            // means the insertion did not fit.
            ItemStack remainder = requested.m_41777_();
            simulated.m_36054_(remainder);
            var stepAfter = snapshot(simulated);
            // Measures the insertion by counting matching items across all slots before and after;
            // with 10 present and 16 requested, 26 afterwards passes.
            int inserted = exactCount(stepAfter, requested) - exactCount(stepBefore, requested);
            if (!remainder.m_41619_() || inserted != requested.m_41613_()) {
                return null;
            }
        }
        if (!changedAny) {
            return null;
        }
        List<ItemStack> after = snapshot(simulated);
        return new InventoryInsertionPlan(before, after);
    }

    /**
     * Slot order matters: each slot must agree in count and by m_150942_, and a size change fails
     * at once.
     */
    public boolean stillMatches(Inventory inventory) {
        if (inventory == null || inventory.m_6643_() != before.size()) {
            return false;
        }
        for (int slot = 0; slot < before.size(); slot++) {
            if (!sameStack(before.get(slot), inventory.m_8020_(slot))) {
                return false;
            }
        }
        return true;
    }

    public void apply(Inventory inventory) {
        if (!stillMatches(inventory)) {
            throw new IllegalStateException("Player inventory changed after insertion preflight");
        }
        // Every slot is overwritten, not only those the simulation touched.
        applySnapshot(inventory, after);
        inventory.m_6596_();
    }

    private static List<ItemStack> snapshot(Inventory inventory) {
        List<ItemStack> result = new ArrayList<>(inventory.m_6643_());
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            result.add(inventory.m_8020_(slot).m_41777_());
        }
        return result;
    }

    private static void applySnapshot(Inventory inventory, List<ItemStack> snapshot) {
        if (inventory.m_6643_() != snapshot.size()) {
            throw new IllegalArgumentException("Inventory snapshot size mismatch");
        }
        for (int slot = 0; slot < snapshot.size(); slot++) {
            inventory.m_6836_(slot, snapshot.get(slot).m_41777_());
        }
    }

    /**
     * Two stacks match when both are m_41619_, or when neither is and their counts and m_150942_
     * agree.
     */
    private static boolean sameStack(ItemStack left, ItemStack right) {
        if (left.m_41619_() || right.m_41619_()) {
            return left.m_41619_() && right.m_41619_();
        }
        return left.m_41613_() == right.m_41613_() && ItemStack.m_150942_(left, right);
    }

    private static int exactCount(List<ItemStack> stacks, ItemStack match) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, match)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Takes from matching slots in ascending order until the request is met, emptying slots to
     * ItemStack.f_41583_, and returns how much was taken; for 5 requested from slots holding 2
     * then 4 it takes 2, then 3, and returns 5.
     */
    private static int removeExact(Inventory inventory, ItemStack requested) {
        int remaining = requested.m_41613_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack current = inventory.m_8020_(slot);
            if (current.m_41619_() || !ItemStack.m_150942_(current, requested)) {
                continue;
            }
            int moved = Math.min(remaining, current.m_41613_());
            current.m_41774_(moved);
            if (current.m_41619_()) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
            remaining -= moved;
        }
        return requested.m_41613_() - remaining;
    }
}
