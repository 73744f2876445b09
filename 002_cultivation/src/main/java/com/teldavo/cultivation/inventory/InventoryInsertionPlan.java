/*
 * Plans a change to an inventory by recording every slot into a before list, replaying the
 * requested removals and insertions on a separate Inventory built from that list, and keeping the
 * resulting after list only if every step succeeds in full. The live inventory is not touched
 * while simulating. A caller holding a plan calls apply, which writes after into the inventory
 * only while the inventory still matches before. restoreBefore writes before back.
 */
package com.teldavo.cultivation.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class InventoryInsertionPlan {
    /**
     * Slot-indexed stacks recorded before any change. Its size is what stillMatches and
     * restoreBefore compare with the live inventory.
     */
    private final List<ItemStack> before;
    /**
     * Slot-indexed stacks after all simulated removals and insertions. apply writes these into the
     * live inventory.
     */
    private final List<ItemStack> after;

    private InventoryInsertionPlan(List<ItemStack> before, List<ItemStack> after) {
        this.before = before;
        this.after = after;
    }

    @Nullable
    public static InventoryInsertionPlan simulate(Inventory inventory, ItemStack incoming) {
        // A null or m_41619_ stack gives no plan at all, rather than an empty one.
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
            List<ItemStack> incoming) {
        // Every failure path in this method returns null, so callers must treat null as a refusal.
        if (inventory == null || removals == null || incoming == null) {
            return null;
        }

        List<ItemStack> before = snapshot(inventory);
        // The simulation runs on a new Inventory built from f_35978_ and filled from the snapshot,
        // and f_35977_ is carried over too, so the steps below only change this copy.
        Inventory simulated = new Inventory(inventory.f_35978_);
        applySnapshot(simulated, before);
        simulated.f_35977_ = inventory.f_35977_;

        boolean changedAny = false;
        for (ItemStack removal : removals) {
            if (removal == null || removal.m_41619_()) {
                continue;
            }
            changedAny = true;
            // Each removal must be taken in full. For example, asking for 5 when matching slots
            // hold only 3 gives 3 != 5, and the whole plan is dropped.
            if (removeExact(simulated, removal) != removal.m_41613_()) {
                return null;
            }
        }

        for (ItemStack requested : incoming) {
            if (requested == null || requested.m_41619_()) {
                continue;
            }
            changedAny = true;
            List<ItemStack> stepBefore = snapshot(simulated);
            ItemStack remainder = requested.m_41777_();
            simulated.m_36054_(remainder);
            List<ItemStack> stepAfter = snapshot(simulated);
            // Success is measured as the rise in matching items across all slots. For a request of
            // 16, a rise from 10 to 26 passes; a leftover remainder, or any other rise, fails the
            // plan.
            int inserted = exactCount(stepAfter, requested) - exactCount(stepBefore, requested);
            if (!remainder.m_41619_() || inserted != requested.m_41613_()) {
                return null;
            }
        }

        // Lists holding only null or m_41619_ entries would change nothing, so no plan is
        // returned.
        if (!changedAny) {
            return null;
        }

        List<ItemStack> after = snapshot(simulated);
        return new InventoryInsertionPlan(before, after);
    }

    public boolean stillMatches(Inventory inventory) {
        // Slots are compared one by one with sameStack, so any count or item difference breaks the
        // match.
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
        // Refuses if the inventory changed since simulation; the exception is thrown before any
        // slot is written.
        if (!stillMatches(inventory)) {
            throw new IllegalStateException("Player inventory changed after insertion preflight");
        }
        applySnapshot(inventory, after);
        inventory.m_6596_();
    }

    public void restoreBefore(Inventory inventory) {
        // Only the slot count is checked here, so current contents are overwritten whatever they
        // are.
        if (inventory == null || inventory.m_6643_() != before.size()) {
            throw new IllegalArgumentException("Player inventory rollback size mismatch");
        }
        applySnapshot(inventory, before);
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
        // A size mismatch throws before any slot is written, so an inventory is never left partly
        // overwritten.
        if (inventory.m_6643_() != snapshot.size()) {
            throw new IllegalArgumentException("Inventory snapshot size mismatch");
        }
        for (int slot = 0; slot < snapshot.size(); slot++) {
            inventory.m_6836_(slot, snapshot.get(slot).m_41777_());
        }
    }

    /**
     * Two m_41619_ stacks count as equal; otherwise both count and the m_150942_ comparison must
     * agree.
     */
    private static boolean sameStack(ItemStack left, ItemStack right) {
        if (left.m_41619_() || right.m_41619_()) {
            return left.m_41619_() && right.m_41619_();
        }
        return left.m_41613_() == right.m_41613_()
                && ItemStack.m_150942_(left, right);
    }

    /**
     * Sums counts over every slot matching by m_150942_, ignoring match's own count.
     */
    private static int exactCount(List<ItemStack> stacks, ItemStack match) {
        int count = 0;
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, match)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private static int removeExact(Inventory inventory, ItemStack requested) {
        int remaining = requested.m_41613_();
        // Slots are walked in order until the full count is taken. For example, requesting 5 from
        // slots holding 2 and 4 takes 2, then 3, and returns 5.
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack current = inventory.m_8020_(slot);
            if (current.m_41619_() || !ItemStack.m_150942_(current, requested)) {
                continue;
            }

            int moved = Math.min(remaining, current.m_41613_());
            current.m_41774_(moved);
            if (current.m_41619_()) {
                // A drained slot is reset to f_41583_.
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
            remaining -= moved;
        }
        return requested.m_41613_() - remaining;
    }
}
