/*
 * Holds eight single-item slots for an NPC: indices 0–3 are reached as treasures and 4–7 as
 * accessories. Legality is checked per slot through CultivationData's slot-index tests and
 * TreasureItemPredicate. Every write goes through normalizeForSlot, which rejects illegal items
 * and cuts stacks to one item. The change listener runs only when contents actually differ. save
 * writes non-empty slots with a byte Slot index, and loadAndCollectRejected rebuilds all slots
 * from such a list, returning overflow and unplaceable items split into stacks no larger than
 * their maximum size.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** Eight-slot NPC cultivation loadout with separate treasure/accessory legality. */
final class NpcCultivationLoadout {
    static final int SLOT_COUNT = 8;

    /**
     * Slots never hold null; empty slots contain ItemStack.f_41583_, which is also what
     * normalizeForSlot returns for null input.
     */
    private final ItemStack[] slots = new ItemStack[SLOT_COUNT];
    private final Runnable changedListener;

    NpcCultivationLoadout(Runnable changedListener) {
        // A null listener becomes a no-op, so later run() calls need no null checks.
        this.changedListener = changedListener == null ? () -> {} : changedListener;
        Arrays.fill(this.slots, ItemStack.f_41583_);
    }

    ItemStack get(int slot) {
        return validSlot(slot) ? this.slots[slot] : ItemStack.f_41583_;
    }

    ItemStack getTreasure(int treasureSlot) {
        return treasureSlot >= 0 && treasureSlot < 4
                ? this.slots[treasureSlot] : ItemStack.f_41583_;
    }

    /**
     * Accessory index n maps to array slot 4 + n, so accessory 2 reads slot 6; out-of-range
     * indices return the empty stack.
     */
    ItemStack getAccessory(int accessorySlot) {
        return accessorySlot >= 0 && accessorySlot < 4
                ? this.slots[4 + accessorySlot] : ItemStack.f_41583_;
    }

    /**
     * Returns false only for an invalid slot or an illegal item. An empty or null input clears the
     * slot, and an unchanged value still returns true.
     */
    boolean trySet(int slot, ItemStack incoming) {
        if (!validSlot(slot)) {
            return false;
        }
        ItemStack normalized = normalizeForSlot(slot, incoming);
        if (normalized == null) {
            return false;
        }
        // Equal contents skip both the write and the listener, so redundant sets cause no change
        // notification.
        if (ItemStack.m_41728_(this.slots[slot], normalized)) {
            return true;
        }
        this.slots[slot] = normalized;
        this.changedListener.run();
        return true;
    }

    boolean insertFirstTreasure(ItemStack incoming) {
        // Tries only the first empty slot in 0..3 and returns that trySet result without trying
        // later slots.
        return insertFirst(0, 4, incoming);
    }

    boolean insertFirstAccessory(ItemStack incoming) {
        return insertFirst(4, 8, incoming);
    }

    /**
     * Returns the m_41777_() result of each non-empty slot in slot order, without slot indices.
     */
    List<ItemStack> snapshotNonEmpty() {
        List<ItemStack> snapshot = new ArrayList<>(SLOT_COUNT);
        for (ItemStack stack : this.slots) {
            if (!stack.m_41619_()) {
                snapshot.add(stack.m_41777_());
            }
        }
        return snapshot;
    }

    List<ItemStack> drainAll() {
        // The listener fires only if at least one slot held something.
        List<ItemStack> snapshot = snapshotNonEmpty();
        if (!snapshot.isEmpty()) {
            Arrays.fill(this.slots, ItemStack.f_41583_);
            this.changedListener.run();
        }
        return snapshot;
    }

    /**
     * The scan exits early at the first occupied slot; an already-empty loadout triggers no
     * notification.
     */
    void clear() {
        boolean changed = false;
        for (ItemStack stack : this.slots) {
            if (!stack.m_41619_()) {
                changed = true;
                break;
            }
        }
        if (changed) {
            Arrays.fill(this.slots, ItemStack.f_41583_);
            this.changedListener.run();
        }
    }

    ListTag save() {
        ListTag list = new ListTag();
        for (int i = 0; i < this.slots.length; i++) {
            ItemStack stack = this.slots[i];
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                // Stored as a byte; load masks it back to 0..255.
                entry.m_128344_("Slot", (byte) i);
                stack.m_41739_(entry);
                list.add(entry);
            }
        }
        return list;
    }

    List<ItemStack> loadAndCollectRejected(ListTag list) {
        // Everything is built into a separate array and swapped in at the end, so a partial load
        // never leaves the live slots half-filled.
        ItemStack[] next = new ItemStack[SLOT_COUNT];
        Arrays.fill(next, ItemStack.f_41583_);
        boolean[] slotUsed = new boolean[SLOT_COUNT];
        List<ItemStack> rejected = new ArrayList<>();

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                ItemStack legacy = ItemStack.m_41712_(entry);
                if (legacy.m_41619_()) {
                    continue;
                }
                // Type id 1 is the NBT byte tag, so entries with a missing or differently typed
                // Slot go to rejected.
                if (!entry.m_128425_("Slot", 1)) {
                    // Entries without a slot index are handed back as legal-sized rejected stacks.
                    addLegalStackCopies(rejected, legacy);
                    continue;
                }
                // Masking turns a signed byte into 0..255. Indices 8 and above fail validSlot
                // inside normalizeForSlot, return null, and end up in rejected.
                int slot = entry.m_128445_("Slot") & 0xFF;
                ItemStack normalized = normalizeForSlot(slot, legacy);
                // The first entry for a slot wins and later duplicates are rejected. A legacy
                // stack of 5 places one item and rejects the other 4.
                if (normalized != null && !slotUsed[slot]) {
                    next[slot] = normalized;
                    slotUsed[slot] = true;
                    if (legacy.m_41613_() > 1) {
                        ItemStack remainder = legacy.m_41777_();
                        remainder.m_41764_(legacy.m_41613_() - 1);
                        addLegalStackCopies(rejected, remainder);
                    }
                } else {
                    addLegalStackCopies(rejected, legacy);
                }
            }
        }

        // The listener fires once for the whole load, and only if some slot ended up different.
        boolean changed = false;
        for (int i = 0; i < this.slots.length; i++) {
            if (!ItemStack.m_41728_(this.slots[i], next[i])) {
                changed = true;
            }
            this.slots[i] = next[i];
        }
        if (changed) {
            this.changedListener.run();
        }
        return rejected;
    }

    /**
     * Splits a stack into copies of at most its max size: 70 items with max 64 become 64 and 6. A
     * max of zero is raised to 1 so the loop always ends.
     */
    static void addLegalStackCopies(List<ItemStack> destination, ItemStack source) {
        if (destination == null || source == null || source.m_41619_()) {
            return;
        }
        int remaining = source.m_41613_();
        int maxSize = Math.max(1, source.m_41741_());
        while (remaining > 0) {
            ItemStack copy = source.m_41777_();
            int amount = Math.min(maxSize, remaining);
            copy.m_41764_(amount);
            destination.add(copy);
            remaining -= amount;
        }
    }

    private boolean insertFirst(int first, int end, ItemStack incoming) {
        if (incoming == null || incoming.m_41619_()) {
            return false;
        }
        for (int slot = first; slot < end; slot++) {
            if (this.slots[slot].m_41619_()) {
                return trySet(slot, incoming);
            }
        }
        return false;
    }

    /**
     * Null means the item cannot go in this slot; the empty stack means the slot should be
     * cleared.
     */
    private static ItemStack normalizeForSlot(int slot, ItemStack incoming) {
        if (!validSlot(slot)) {
            return null;
        }
        if (incoming == null || incoming.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (!mayPlace(slot, incoming)) {
            return null;
        }
        // Each slot holds a single item.
        ItemStack normalized = incoming.m_41777_();
        normalized.m_41764_(1);
        return normalized;
    }

    /**
     * Slots that are neither treasure nor accessory indices accept nothing.
     */
    private static boolean mayPlace(int slot, ItemStack stack) {
        if (CultivationData.isTreasureSlotIndex(slot)) {
            return TreasureItemPredicate.isTreasure(stack);
        }
        if (CultivationData.isAccessorySlotIndex(slot)) {
            return TreasureItemPredicate.isAccessory(stack);
        }
        return false;
    }

    private static boolean validSlot(int slot) {
        return slot >= 0 && slot < SLOT_COUNT;
    }
}
