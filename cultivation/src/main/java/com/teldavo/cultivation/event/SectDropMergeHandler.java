package com.teldavo.cultivation.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Sect drops are consolidated before they are handed out: stacks of the same item with the same
 * tags are poured together, each result holding at most the item's stack size, so nothing is
 * lost and nothing overfills. Items that do not stack stay one per stack.
 */
public final class SectDropMergeHandler {
    private SectDropMergeHandler() {}

    /** The merged stacks, in first-seen order; the input stacks are not changed. */
    public static List<ItemStack> mergeStacks(List<ItemStack> input) {
        List<ItemStack> merged = new ArrayList<>();
        if (input == null) return merged;
        for (ItemStack stack : input) {
            if (stack == null || stack.m_41619_()) continue;
            int remaining = stack.m_41613_();
            for (ItemStack target : merged) {
                if (remaining <= 0) break;
                if (!ItemStack.m_150942_(target, stack)) continue;
                int room = target.m_41741_() - target.m_41613_();
                if (room <= 0) continue;
                int moved = Math.min(room, remaining);
                target.m_41764_(target.m_41613_() + moved);
                remaining -= moved;
            }
            while (remaining > 0) {
                ItemStack part = stack.m_41777_();
                int size = Math.min(Math.max(1, part.m_41741_()), remaining);
                part.m_41764_(size);
                merged.add(part);
                remaining -= size;
            }
        }
        return merged;
    }
}
