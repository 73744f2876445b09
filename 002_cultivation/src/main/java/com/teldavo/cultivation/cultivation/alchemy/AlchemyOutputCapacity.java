/*
 * Checks whether alchemy pills fit into a contiguous range of container slots, and places them.
 * canFitAnyOutcome asks whether every possible split of a batch among the recipe's distinct output
 * items would fit, using the free room in matching stacks and the empty slots. planExact simulates
 * inserting a known result into copies of the slots, filling matching stacks before empty ones.
 * canFitExact only runs that plan, while insertExact writes the plan back and marks the container
 * changed. The stack size is always the smaller of the item's limit and the container's limit.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AlchemyOutputCapacity {
    private AlchemyOutputCapacity() {
    }

    public static boolean canFitAnyOutcome(SimpleContainer container, int outputStart,
                                           int outputSlots, AlchemyRecipe recipe, int pillCount) {
        return canFitAnyOutcome(container, outputStart, outputSlots, recipe.outputs(), pillCount);
    }

    public static boolean canFitAnyOutcome(SimpleContainer container, int outputStart,
                                           int outputSlots, Map<PillTier, Item> outputs, int pillCount) {
        if (!validRange(container, outputStart, outputSlots)) return false;
        int safeCount = Math.max(0, Math.min(64, pillCount));
        // An empty batch always fits.
        if (safeCount == 0) return true;
        // Tiers that produce the same item share one group, because their pills stack together.
        List<OutputGroup> groups = outputGroups(outputs, container.m_6893_());
        // With no usable output item there is nothing to place, so the check passes.
        if (groups.isEmpty()) return true;

        int emptySlots = 0;
        // Each occupied slot credits its free room to the first group whose item matches; empty
        // slots are counted as a pool shared by all groups.
        for (int slot = outputStart; slot < outputStart + outputSlots; slot++) {
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                emptySlots++;
                continue;
            }
            for (OutputGroup group : groups) {
                if (ItemStack.m_150942_(existing, group.template)) {
                    // Room is capped by the container's stack limit as well as the item's own.
                    group.mergeRoom += Math.max(0, Math.min(existing.m_41741_(),
                            container.m_6893_()) - existing.m_41613_());
                    break;
                }
            }
        }

        // Worst case over every split of the pills between output groups: the most new slots any split needs.
        final int unreachable = Integer.MIN_VALUE / 4;
        // maximumSlots[n] is the most new slots needed when exactly n pills go to the groups
        // handled so far; the sentinel marks counts that no split can reach.
        int[] maximumSlots = new int[safeCount + 1];
        java.util.Arrays.fill(maximumSlots, unreachable);
        maximumSlots[0] = 0;
        for (OutputGroup group : groups) {
            int[] next = new int[safeCount + 1];
            java.util.Arrays.fill(next, unreachable);
            // Tries every amount this group could receive on top of each reachable count and keeps
            // the largest total. For example, with two groups of stack size 16 and no merge room,
            // a 17/3 split of 20 pills needs 2+1=3 slots, more than the 2 slots for 20/0.
            for (int assigned = 0; assigned <= safeCount; assigned++) {
                if (maximumSlots[assigned] == unreachable) continue;
                for (int amount = 0; assigned + amount <= safeCount; amount++) {
                    int used = assigned + amount;
                    int required = maximumSlots[assigned] + group.newSlotsFor(amount);
                    next[used] = Math.max(next[used], required);
                }
            }
            maximumSlots = next;
        }
        // The batch fits only if even the worst split's new slots are covered by the empty slots
        // in the range.
        return maximumSlots[safeCount] <= emptySlots;
    }

    public static boolean canFitExact(SimpleContainer container, int outputStart, int outputSlots,
                                      AlchemyRecipe recipe, AlchemyBatchResult result) {
        return canFitExact(container, outputStart, outputSlots, recipe.outputs(), result);
    }

    public static boolean canFitExact(SimpleContainer container, int outputStart, int outputSlots,
                                      Map<PillTier, Item> outputs, AlchemyBatchResult result) {
        return planExact(container, outputStart, outputSlots, outputs, result) != null;
    }

    public static boolean insertExact(SimpleContainer container, int outputStart, int outputSlots,
                                      AlchemyRecipe recipe, AlchemyBatchResult result) {
        return insertExact(container, outputStart, outputSlots, recipe.outputs(), result);
    }

    public static boolean insertExact(SimpleContainer container, int outputStart, int outputSlots,
                                      Map<PillTier, Item> outputs, AlchemyBatchResult result) {
        ItemStack[] planned = planExact(container, outputStart, outputSlots, outputs, result);
        if (planned == null) return false;
        for (int i = 0; i < planned.length; i++) container.m_6836_(outputStart + i, planned[i]);
        container.m_6596_();
        return true;
    }

    private static ItemStack[] planExact(SimpleContainer container, int outputStart, int outputSlots,
                                         Map<PillTier, Item> outputs, AlchemyBatchResult result) {
        if (!validRange(container, outputStart, outputSlots)) return null;
        // Works on copies, so a failed plan leaves the container untouched, and insertExact writes
        // only a complete plan.
        ItemStack[] planned = new ItemStack[outputSlots];
        for (int i = 0; i < outputSlots; i++) {
            planned[i] = container.m_8020_(outputStart + i).m_41777_();
        }
        // Tiers are placed in ordinal order, so a later tier can merge into stacks that an earlier
        // tier created in the plan.
        for (PillTier tier : PillTier.values()) {
            int remaining = result.count(tier);
            if (remaining <= 0) continue;
            Item outputItem = outputs.get(tier);
            // A tier that has pills but no item, or only an empty template, fails the whole plan.
            if (outputItem == null) return null;
            ItemStack template = new ItemStack(outputItem);
            if (template.m_41619_()) return null;

            // The first pass tops up existing matching stacks in slot order.
            for (ItemStack stack : planned) {
                if (remaining <= 0) break;
                if (stack.m_41619_() || !ItemStack.m_150942_(stack, template)) continue;
                int room = Math.max(0, Math.min(stack.m_41741_(), container.m_6893_()) - stack.m_41613_());
                int inserted = Math.min(room, remaining);
                stack.m_41769_(inserted);
                remaining -= inserted;
            }
            // The second pass opens fresh stacks in empty slots; for example, 70 pills with a cap
            // of 64 take one slot of 64 and one of 6.
            for (int i = 0; i < planned.length && remaining > 0; i++) {
                if (!planned[i].m_41619_()) continue;
                int inserted = Math.min(remaining,
                        Math.min(template.m_41741_(), container.m_6893_()));
                planned[i] = template.m_255036_(inserted);
                remaining -= inserted;
            }
            // Pills left over mean the range cannot hold this result.
            if (remaining > 0) return null;
        }
        return planned;
    }

    private static List<OutputGroup> outputGroups(Map<PillTier, Item> outputs,
                                                  int containerStackLimit) {
        List<OutputGroup> groups = new ArrayList<>();
        for (PillTier tier : PillTier.values()) {
            Item outputItem = outputs.get(tier);
            if (outputItem == null) continue;
            ItemStack template = new ItemStack(outputItem);
            if (template.m_41619_()) continue;
            OutputGroup matching = null;
            for (OutputGroup group : groups) {
                if (ItemStack.m_150942_(group.template, template)) {
                    matching = group;
                    break;
                }
            }
            // Only the first tier using an item creates a group, so that tier's template
            // represents the whole group.
            if (matching == null) groups.add(new OutputGroup(template, containerStackLimit));
        }
        return groups;
    }

    private static boolean validRange(SimpleContainer container, int start, int slots) {
        // The range must be non-empty and lie entirely inside the container.
        return container != null && start >= 0 && slots > 0
                && start + slots <= container.m_6643_();
    }

    private static final class OutputGroup {
        private final ItemStack template;
        private final int stackSize;
        /**
         * Starts at 0 and is summed during the slot scan in canFitAnyOutcome.
         */
        private int mergeRoom;

        private OutputGroup(ItemStack template, int containerStackLimit) {
            this.template = template;
            // Kept at least 1 so the ceiling division in newSlotsFor never divides by zero.
            this.stackSize = Math.max(1, Math.min(template.m_41741_(), containerStackLimit));
        }

        private int newSlotsFor(int amount) {
            int afterMerges = Math.max(0, amount - mergeRoom);
            // Ceiling division; for example, merge room 10, stack size 16 and 30 pills leave 20,
            // which need (20+15)/16 = 2 slots.
            return (afterMerges + stackSize - 1) / stackSize;
        }
    }
}
