/*
 * Holds fourteen single-item slots for an NPC's cultivation gear and calls a change listener
 * whenever their contents actually change. Every write goes through normalizeForSlot, which checks
 * the slot index and that index's placement rule and keeps a one-item copy. save writes non-empty
 * slots as rows tagged with their slot byte. loadAndCollectRejected rebuilds all slots from such
 * rows and returns whatever it could not place, split into legal stack sizes.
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

/** Fixed 14-slot loadout: treasure slots 0-3, accessory slots 4-11. */
final class NpcCultivationLoadout {
    static final int SLOT_COUNT = 14;

    /**
     * Never holds null: every slot starts as, and is reset to, the shared empty stack.
     */
    private final ItemStack[] slots = new ItemStack[SLOT_COUNT];
    private final Runnable changedListener;

    NpcCultivationLoadout(Runnable changedListener) {
        // A null listener becomes a no-op, so change notification never needs a null check.
        this.changedListener = changedListener == null ? () -> {
        } : changedListener;
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    ItemStack get(int slot) {
        // Returns the stored stack itself, not a copy, and returns the empty stack for indexes
        // outside 0 to 13; changing the returned stack does not fire the listener.
        return validSlot(slot) ? slots[slot] : ItemStack.f_41583_;
    }

    ItemStack getTreasure(int treasureSlot) {
        return treasureSlot >= 0 && treasureSlot < 4
                ? slots[treasureSlot] : ItemStack.f_41583_;
    }

    ItemStack getAccessory(int accessorySlot) {
        // Accessory indexes 0 to 7 map to slots 4 to 11.
        return accessorySlot >= 0 && accessorySlot < 8
                ? slots[4 + accessorySlot] : ItemStack.f_41583_;
    }

    /**
     * Returns false for a bad index or an item the slot refuses, and true otherwise. An empty or
     * null item clears the slot; any other item is stored as a one-item copy, and the caller's
     * stack is left untouched.
     */
    boolean trySet(int slot, ItemStack incoming) {
        if (!validSlot(slot)) return false;
        ItemStack normalized = normalizeForSlot(slot, incoming);
        if (normalized == null) return false;
        // The listener fires only when the stored stack changes, so setting the same item twice
        // notifies once.
        if (ItemStack.m_41728_(slots[slot], normalized)) return true;
        slots[slot] = normalized;
        changedListener.run();
        return true;
    }

    boolean insertFirstTreasure(ItemStack incoming) {
        return insertFirst(0, 4, incoming);
    }

    boolean insertFirstAccessory(ItemStack incoming) {
        return insertFirst(4, 12, incoming);
    }

    /**
     * Copies of the non-empty slots in slot order; the slot positions are not kept.
     */
    List<ItemStack> snapshotNonEmpty() {
        List<ItemStack> snapshot = new ArrayList<>(SLOT_COUNT);
        for (ItemStack stack : slots) if (!stack.m_41619_()) snapshot.add(stack.m_41777_());
        return snapshot;
    }

    /**
     * Copies out and empties every slot, firing the listener once, and only if something was
     * there.
     */
    List<ItemStack> drainAll() {
        List<ItemStack> drained = snapshotNonEmpty();
        if (drained.isEmpty()) return drained;
        Arrays.fill(slots, ItemStack.f_41583_);
        changedListener.run();
        return drained;
    }

    void clear() {
        boolean changed = false;
        for (ItemStack stack : slots) if (!stack.m_41619_()) { changed = true; break; }
        if (!changed) return;
        Arrays.fill(slots, ItemStack.f_41583_);
        changedListener.run();
    }

    /**
     * The slot is written as a byte, which holds 0 to 13; empty slots get no row.
     */
    ListTag save() {
        ListTag saved = new ListTag();
        for (int slot = 0; slot < slots.length; slot++) {
            ItemStack stack = slots[slot];
            if (stack.m_41619_()) continue;
            CompoundTag row = new CompoundTag();
            row.m_128344_("Slot", (byte) slot);
            stack.m_41739_(row);
            saved.add(row);
        }
        return saved;
    }

    /**
     * Loads into a scratch array first, so slots missing from the save end up empty, and fires the
     * listener once if any slot differs from before.
     */
    List<ItemStack> loadAndCollectRejected(ListTag saved) {
        ItemStack[] loaded = new ItemStack[SLOT_COUNT];
        Arrays.fill(loaded, ItemStack.f_41583_);
        boolean[] claimed = new boolean[SLOT_COUNT];
        List<ItemStack> rejected = new ArrayList<>();
        if (saved != null) {
            for (int rowIndex = 0; rowIndex < saved.size(); rowIndex++) {
                CompoundTag row = saved.m_128728_(rowIndex);
                ItemStack decoded = ItemStack.m_41712_(row);
                // Rows whose item decodes as empty are skipped, not rejected.
                if (decoded.m_41619_()) continue;
                // A missing or non-byte Slot tag (tag type 1 is byte) sends the whole item to
                // rejected.
                if (!row.m_128425_("Slot", 1)) {
                    addLegalStackCopies(rejected, decoded);
                    continue;
                }
                // Masking reads the byte as 0 to 255; indexes above 13, items the slot refuses,
                // and a second row for an already claimed slot are all rejected.
                int slot = row.m_128445_("Slot") & 0xFF;
                ItemStack normalized = normalizeForSlot(slot, decoded);
                if (normalized == null || claimed[slot]) {
                    addLegalStackCopies(rejected, decoded);
                    continue;
                }
                loaded[slot] = normalized;
                claimed[slot] = true;
                // Only one item stays in the slot; e.g. a row of 5 keeps 1 and rejects 4.
                if (decoded.m_41613_() > 1) {
                    ItemStack remainder = decoded.m_41777_();
                    remainder.m_41764_(decoded.m_41613_() - 1);
                    addLegalStackCopies(rejected, remainder);
                }
            }
        }
        boolean changed = false;
        for (int slot = 0; slot < slots.length; slot++) {
            if (!ItemStack.m_41728_(slots[slot], loaded[slot])) changed = true;
            slots[slot] = loaded[slot];
        }
        if (changed) changedListener.run();
        return rejected;
    }

    /** Adds legal max-stack copies without mutating the source stack. */
    static void addLegalStackCopies(List<ItemStack> destination, ItemStack source) {
        // A null destination or source, or an empty stack, adds nothing.
        if (destination == null || source == null || source.m_41619_()) return;
        int remaining = source.m_41613_();
        // Splits by the item's max stack size, taken as at least 1 so the loop always advances;
        // e.g. 150 items with a max of 64 become 64, 64 and 22.
        int maxStackSize = Math.max(1, source.m_41741_());
        while (remaining > 0) {
            ItemStack split = source.m_41777_();
            int splitCount = Math.min(maxStackSize, remaining);
            split.m_41764_(splitCount);
            destination.add(split);
            remaining -= splitCount;
        }
    }

    /**
     * Only the first empty slot in the range is tried; if its rule refuses the item, false is
     * returned even when later slots are empty.
     */
    private boolean insertFirst(int startInclusive, int endExclusive, ItemStack incoming) {
        if (incoming == null || incoming.m_41619_()) return false;
        for (int slot = startInclusive; slot < endExclusive; slot++) {
            if (slots[slot].m_41619_()) return trySet(slot, incoming);
        }
        return false;
    }

    private static ItemStack normalizeForSlot(int slot, ItemStack incoming) {
        if (!validSlot(slot)) return null;
        if (incoming == null || incoming.m_41619_()) return ItemStack.f_41583_;
        if (!mayPlace(slot, incoming)) return null;
        ItemStack normalized = incoming.m_41777_();
        normalized.m_41764_(1);
        return normalized;
    }

    /**
     * Treasure indexes take treasures, accessory indexes take accessories, and any other index
     * falls to the equipment-slot rule, which gets the raw slot number.
     */
    private static boolean mayPlace(int slot, ItemStack stack) {
        if (CultivationData.isTreasureSlotIndex(slot)) return TreasureItemPredicate.isTreasure(stack);
        if (CultivationData.isAccessorySlotIndex(slot)) return TreasureItemPredicate.isAccessory(stack);
        return TreasureItemPredicate.mayPlaceInEquipmentSlot(slot, stack);
    }

    private static boolean validSlot(int slot) { return slot >= 0 && slot < SLOT_COUNT; }
}
