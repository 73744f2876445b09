/*
 * Keeps blood-refinement materials on one eligible item as a list in the item's tag under KEY.
 * Each entry holds a single-count serialized stack and a long "Amount". deposit moves matching
 * materials out of a container's slot range into the list, merging identical stacks. points and
 * count read the list back, and withdraw returns materials to a player's inventory. consume drops
 * the list without returning anything, and every reader treats a negative Amount as zero.
 */
package com.teldavo.cultivation.cultivation.refining;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RefinementBlood {
    /**
     * Tag key that every method here reads or writes; withdraw and consume remove it from the
     * stack when nothing should remain.
     */
    public static final String KEY = "TeldavoRefinementBlood";

    private RefinementBlood() {
    }

    /**
     * Gives a fresh empty list when the stack has no tag, so readers need no null checks; methods
     * that modify the result copy it first, which keeps the stack unchanged until they write the
     * list back.
     */
    private static ListTag entries(ItemStack stack) {
        return stack.m_41782_()
                ? stack.m_41783_().m_128437_(KEY, 10)
                : new ListTag();
    }

    /**
     * Adds amount times per-unit blood points over all entries. For example, 3 units worth 10 and
     * 2 units worth 40 give 110, which the cap returns as 95.
     */
    public static double points(ItemStack stack) {
        double value = 0.0;

        for (Tag tag : entries(stack)) {
            CompoundTag entry = (CompoundTag) tag;
            long amount = Math.max(0L, entry.m_128454_("Amount"));
            ItemStack source = ItemStack.m_41712_(entry.m_128469_("Stack"));
            value += amount * RefinementMaterials.bloodPoints(source);
        }

        return Math.min(95.0, value);
    }

    /**
     * Total stored units across all entries, ignoring what kind each entry holds.
     */
    public static long count(ItemStack stack) {
        long value = 0L;

        for (Tag tag : entries(stack)) {
            long amount = Math.max(
                    0L,
                    ((CompoundTag) tag).m_128454_("Amount")
            );

            // Checks for room before adding so the total saturates at Long.MAX_VALUE instead of
            // wrapping negative.
            value = amount > Long.MAX_VALUE - value
                    ? Long.MAX_VALUE
                    : value + amount;
        }

        return value;
    }

    public static long deposit(
            ItemStack stack,
            Container input,
            int limit
    ) {
        return deposit(stack, input, 0, limit);
    }

    /**
     * Scans slots from first (inclusive) to limit (exclusive) and returns how many units it took.
     * The target must be a single eligible item, otherwise it returns 0 and nothing moves.
     */
    public static long deposit(
            ItemStack stack,
            Container input,
            int first,
            int limit
    ) {
        if (stack.m_41613_() != 1 || !RefinementData.eligible(stack)) {
            return 0L;
        }

        // Works on a copy; the stack gets the new list only when at least one unit was added.
        ListTag entries = entries(stack).m_6426_();
        long added = 0L;

        for (int slot = first; slot < limit; slot++) {
            ItemStack source = input.m_8020_(slot);

            if (RefinementMaterials.bloodPoints(source) <= 0.0) {
                continue;
            }

            // The stack is serialized at count 1 so stacks that differ only in count match the
            // same entry.
            ItemStack one = source.m_255036_(1);
            CompoundTag serialized = one.m_41739_(new CompoundTag());
            CompoundTag match = null;

            // Linear search comparing serialized compounds; the first equal entry is used.
            for (Tag tag : entries) {
                if (
                        ((CompoundTag) tag).m_128469_("Stack")
                                .equals(serialized)
                ) {
                    match = (CompoundTag) tag;
                    break;
                }
            }

            if (match == null) {
                // Once 256 distinct kinds are stored, new kinds stay in the container, while kinds
                // already stored can still merge.
                if (entries.size() >= 256) {
                    continue;
                }

                match = new CompoundTag();
                match.m_128365_("Stack", serialized);
                entries.add(match);
            }

            long current = Math.max(
                    0L,
                    match.m_128454_("Amount")
            );

            // A slot whose count would overflow the stored long is skipped and left in place.
            if (Long.MAX_VALUE - current < source.m_41613_()) {
                continue;
            }

            match.m_128356_(
                    "Amount",
                    current + source.m_41613_()
            );

            added += source.m_41613_();
            // The whole slot is cleared because its full count was just recorded.
            input.m_6836_(slot, ItemStack.f_41583_);
        }

        // The stack and the container are only updated when something actually moved.
        if (added > 0L) {
            stack.m_41784_().m_128365_(KEY, entries);
            input.m_6596_();
        }

        return added;
    }

    /**
     * Returns stored materials to the owner and reports how many were delivered, with at most 64
     * insertion attempts in total. For example, an entry of 100 units with a max stack size of 64
     * uses two attempts (64, then 36) and is removed once both fit.
     */
    public static long withdraw(
            ItemStack stack,
            Player owner
    ) {
        ListTag entries = entries(stack).m_6426_();
        long returned = 0L;
        int attempts = 64;

        // Walks backward so removing the current index never shifts entries that have not been
        // visited yet.
        for (int index = entries.size() - 1; index >= 0 && attempts > 0; index--) {
            CompoundTag entry = entries.m_128728_(index);
            long remaining = Math.max(0L, entry.m_128454_("Amount"));
            ItemStack material = ItemStack.m_41712_(entry.m_128469_("Stack"));

            // Entries that no longer resolve to a blood material are left stored as they are.
            if (
                    material.m_41619_()
                    || RefinementMaterials.bloodPoints(material) <= 0.0
            ) {
                continue;
            }

            // The attempt counter is only decremented after remaining > 0 passes, so an entry
            // already at zero uses no attempt.
            while (remaining > 0L && attempts-- > 0) {
                int requested = (int) Math.min(
                        remaining,
                        material.m_41741_()
                );

                ItemStack batch = material.m_255036_(requested);
                owner.m_150109_().m_36054_(batch);

                // Whatever is left in batch after insertion is counted as not delivered.
                int delivered =
                        requested - batch.m_41613_();

                remaining -= delivered;
                returned += delivered;

                // A partial insert means the inventory is full, so the loop moves on to the next
                // entry and the rest stays stored.
                if (delivered < requested) {
                    break;
                }
            }

            if (remaining == 0L) {
                entries.remove(index);
            } else {
                entry.m_128356_("Amount", remaining);
            }
        }

        // Removes the key once every entry has been delivered, so the stack does not keep an empty
        // list.
        if (entries.isEmpty()) {
            stack.m_41749_(KEY);
        } else {
            stack.m_41784_().m_128365_(KEY, entries);
        }

        owner.m_150109_().m_6596_();
        return returned;
    }

    /**
     * Discards all stored materials without returning them to anyone.
     */
    public static void consume(ItemStack stack) {
        stack.m_41749_(KEY);
    }
}
