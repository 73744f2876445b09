/*
 * Checks a rearrangement plan that arrives in batches against the slot snapshot given to the
 * constructor. The snapshot is split into per-identity item totals, and append draws each cell's
 * count from those totals while filling result. complete then requires every total to be zero and
 * the live slots to still equal the snapshot.
 */
package com.teldavo.cultivation.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** 逐批复核基于同一快照的全量整理计划；每个目标槽只能放一次，源物品总数必须恰好用完。 */
public final class BagSortPlan {
    public record Cell(int target, int source, int count) {
    }

    private final Map<Integer, ItemStack> before = new TreeMap<>();
    private final int capacity;
    private final Map<CompoundTag, Long> remaining = new HashMap<>();
    private final Map<Integer, CompoundTag> identities = new HashMap<>();
    private final NavigableMap<Integer, ItemStack> result = new TreeMap<>();
    private int received;

    public BagSortPlan(Map<Integer, ItemStack> snapshot, int capacity) {
        this.capacity = capacity;
        snapshot.forEach((slot, stack) -> {
            ItemStack copy = stack.m_41777_();
            before.put(slot, copy);
            // The identity is the saved tag with Count removed. Stacks with the same item and data
            // in different slots therefore share one remaining total.
            CompoundTag identity = copy.m_41739_(new CompoundTag());
            identity.m_128473_("Count");
            identities.put(slot, identity);
            remaining.merge(identity, (long) copy.m_41613_(), Long::sum);
        });
    }

    public boolean append(int start, List<Cell> cells) {
        // received counts accepted cells, so each batch must start at the running total. After
        // start 0 with 3 cells, the next batch must start at 3.
        if (start != received) {
            return false;
        }
        for (Cell cell : cells) {
            ItemStack source = before.get(cell.source());
            // A cell fails if its source slot is not in the snapshot, if its target is outside 0
            // to capacity or already filled, or if its count is not between 1 and the smaller of
            // 64 and the source's stack limit.
            if (source == null
                    || cell.target() < 0 || cell.target() >= capacity || result.containsKey(cell.target())
                    || cell.count() <= 0 || cell.count() > Math.min(64, source.m_41741_())) {
                return false;
            }
            CompoundTag identity = identities.get(cell.source());
            // Totals are pooled per identity. A cell may therefore take more than its own source
            // slot held, as long as the pooled total stays at zero or above.
            long left = remaining.getOrDefault(identity, 0L) - cell.count();
            if (left < 0) {
                return false;
            }
            remaining.put(identity, left);
            ItemStack output = source.m_41777_();
            output.m_41764_(cell.count());
            result.put(cell.target(), output);
            received++;
        }
        return true;
    }

    public boolean complete(Map<Integer, ItemStack> current) {
        return remaining.values().stream().allMatch(value -> value == 0L) && unchanged(current);
    }

    /** 原槽任何改变都拒绝提交旧快照。 */
    public boolean unchanged(Map<Integer, ItemStack> current) {
        // Compares whole saved tags, counts included. Any slot that was added, removed or altered
        // fails the check.
        if (!before.keySet().equals(current.keySet())) {
            return false;
        }
        for (var entry : before.entrySet()) {
            ItemStack actual = current.get(entry.getKey());
            if (actual == null || !entry.getValue().m_41739_(new CompoundTag())
                    .equals(actual.m_41739_(new CompoundTag()))) {
                return false;
            }
        }
        return true;
    }

    public NavigableMap<Integer, ItemStack> result() {
        return result;
    }
}
