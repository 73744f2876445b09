/*
 * Defines a disk item whose tag holds a list of entries, each with a slot, an amount and a
 * one-item template stack, so one slot can hold far more than a normal stack. Total capacity and
 * the number of types per tier come from TechConfig. handler returns a Contents view that shares
 * one Index per disk stack through a weak map. Each access re-parses the tag only when the
 * TechDisk compound object differs from the one last parsed. Each committed change edits the
 * entries list in place and rewrites Total and Types, and clients are sent only those two values.
 */
package com.teldavo.cultivation.technology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

/** Virtual multi-type item storage. Capacity means total item count. */
public final class StorageDiskItem extends Item {
    public final int tier;

    public StorageDiskItem(int tier) {
        // Disks do not stack, so each disk stack carries its own tag and its own index.
        super(new Properties().m_41487_(1));
        this.tier = tier;
    }

    public long capacity() { return TechConfig.DISK_ITEMS[tier].get(); }
    public int types() { return TechConfig.DISK_TYPES[tier].get(); }

    /**
     * A disk with no tag reports zero. A tag without a TechDisk compound also reads as zero,
     * because the missing compound comes back empty.
     */
    public static long total(ItemStack disk) {
        return disk.m_41782_() ? disk.m_41783_().m_128469_("TechDisk").m_128454_("Total") : 0;
    }

    public static int usedTypes(ItemStack disk) {
        return disk.m_41782_() ? disk.m_41783_().m_128469_("TechDisk").m_128451_("Types") : 0;
    }

    /** Integer saturation percentage for the item-bar overlay, by item count
     *  or by used types, whichever is fuller. */
    public static int fullness(ItemStack disk) {
        // Example: 300 of 1000 items and 2 of 5 types gives max(0.3, 0.4), which shows as 40. The
        // ceiling makes any nonzero fill show at least 1.
        if (!(disk.m_41720_() instanceof StorageDiskItem item)) return 0;
        return (int) Math.min(100, Math.ceil(100.0 * Math.max(
                (double) total(disk) / item.capacity(), (double) usedTypes(disk) / item.types())));
    }

    @Override public CompoundTag getShareTag(ItemStack stack) {
        CompoundTag copied = stack.m_41783_();
        if (copied == null) return null;
        CompoundTag result = new CompoundTag();
        // Copies every other top-level key, then puts in a fresh TechDisk compound holding only
        // Total and Types.
        for (String key : copied.m_128431_()) {
            // Only the disk's totals are sent to clients, never its entries.
            if (!key.equals("TechDisk")) result.m_128365_(key, copied.m_128423_(key).m_6426_());
        }
        CompoundTag derived = new CompoundTag();
        derived.m_128356_("Total", total(stack));
        derived.m_128405_("Types", usedTypes(stack));
        result.m_128365_("TechDisk", derived);
        return result;
    }

    @Override public void m_7373_(ItemStack stack, Level level,
                                          List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.tech.disk_items",
                total(stack), capacity()));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.tech.disk_types",
                usedTypes(stack), types()));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.tech.disk_no_nesting"));
    }

    /** Storage view of the disk's contents; the disk tag is only created on
     *  the first committed change. */
    public static IItemHandler handler(ItemStack disk, Runnable changed) {
        return new Contents(disk, changed);
    }

    /**
     * Record equality compares tag contents, so two stacks of the same item with equal tags share
     * one key.
     */
    private record Key(Item item, CompoundTag tag) {
        static Key of(ItemStack stack) { return new Key(stack.m_41720_(), stack.m_41783_()); }
    }

    /** Cached view of each disk's tag, keyed by stack identity. Removing an
        entry moves the tail entry into its place instead of rewriting the
        rest of the list. */
    private static final Map<ItemStack, Index> INDEX =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Derived from the tag: rows maps each slot to its stack with the full logical count, lookup
     * maps each key to its slots in ascending order, and offsets maps each slot to its position in
     * entries. revision rises on every rebuild and every commit.
     */
    private static final class Index {
        CompoundTag observed; ListTag entries; long total; long revision;
        final TreeMap<Integer, ItemStack> rows = new TreeMap<>();
        final Map<Key, NavigableSet<Integer>> lookup = new HashMap<>();
        final Map<Integer, Integer> offsets = new HashMap<>();
        void add(int slot, ItemStack stack) {
            rows.put(slot, stack);
            lookup.computeIfAbsent(Key.of(stack), ignored -> new TreeSet<>()).add(slot);
        }
        /**
         * A key is dropped once its last slot goes, so lookup never keeps empty sets.
         */
        void remove(int slot) {
            ItemStack row = rows.remove(slot); if (row == null) return;
            NavigableSet<Integer> slots = lookup.get(Key.of(row)); slots.remove(slot);
            if (slots.isEmpty()) lookup.remove(Key.of(row));
        }
    }

    private static final class Contents implements VersionedStorage {
        private final ItemStack disk; private final StorageDiskItem item; private final Runnable changed;
        private final Index index;
        Contents(ItemStack disk, Runnable changed) {
            this.disk = disk; this.item = (StorageDiskItem) disk.m_41720_(); this.changed = changed;
            // Every view built on the same stack object shares this Index, so a change made
            // through one view is seen by the others.
            this.index = INDEX.computeIfAbsent(disk, ignored -> new Index());
        }

        private void refresh() {
            CompoundTag tag = disk.m_41783_(); CompoundTag current =
                    tag == null || !tag.m_128425_("TechDisk", 10)
                    ? null : tag.m_128469_("TechDisk");
            // The rebuild is skipped only when the TechDisk compound is the very object already
            // parsed. Replacing the tag, or the compound inside it, forces a full rebuild.
            if (current == index.observed && index.entries != null) return;
            index.revision++; index.observed = current; index.rows.clear(); index.lookup.clear();
            index.offsets.clear(); index.total = 0; index.entries = current == null
                    ? new ListTag() : current.m_128437_("Entries", 10);
            for (int i = 0; i < index.entries.size(); i++) {
                CompoundTag entry = index.entries.m_128728_(i); int slot = entry.m_128451_("Slot");
                int count = entry.m_128451_("Amount");
                ItemStack stack = ItemStack.m_41712_(entry.m_128469_("Stack"));
                // Entries are skipped when their slot is outside 0 to 4095, their amount is not
                // positive, their stack is empty or a disk, or their slot is already taken.
                // Skipped entries stay in entries but get no offset.
                if (slot < 0 || slot >= 4096 || count <= 0 || stack.m_41619_()
                        || stack.m_41720_() instanceof StorageDiskItem || index.rows.containsKey(slot)) continue;
                // The template is stored with a count of one, so the row's count is set from
                // Amount instead.
                stack.m_41764_(count); index.add(slot, stack); index.offsets.put(slot, i);
                index.total += count;
            }
        }

        /**
         * Writes one slot's change back to the tag: it removes the entry, updates its Amount or
         * appends a new entry, then rewrites Total and Types and notifies the owner. On the first
         * change the TechDisk compound is created here and observed is pointed at it, so the next
         * refresh sees nothing new.
         */
        private void commit(int slot) {
            index.revision++; if (index.observed == null) {
                index.observed = new CompoundTag(); disk.m_41784_().m_128365_("TechDisk", index.observed);
            }
            index.observed.m_128365_("Entries", index.entries);
            ItemStack logical = index.rows.get(slot); Integer position = index.offsets.get(slot);
            if (logical == null && position != null) {
                // Swap-remove example: with entries at positions 0, 1 and 2, emptying the slot at
                // position 0 moves entry 2 into position 0, sets that slot's offset to 0, and
                // shrinks the list to two.
                int last = index.entries.size() - 1;
                if (position != last) {
                    CompoundTag tail = index.entries.m_128728_(last);
                    index.entries.set(position, tail); int tailSlot = tail.m_128451_("Slot");
                    // Only an indexed tail entry has its offset moved; a skipped one stays unmapped.
                    if (Integer.valueOf(last).equals(index.offsets.get(tailSlot))) index.offsets.put(tailSlot, position);
                }
                index.entries.remove(last); index.offsets.remove(slot);
            } else if (logical != null) {
                if (position != null) index.entries.m_128728_(position).m_128405_("Amount", logical.m_41613_());
                else {
                    CompoundTag entry = new CompoundTag(); entry.m_128405_("Slot", slot);
                    // The stored stack is a one-item copy, and the real count lives only in
                    // Amount.
                    entry.m_128405_("Amount", logical.m_41613_()); entry.m_128365_("Stack", logical.m_255036_(1).m_41739_(new CompoundTag()));
                    index.offsets.put(slot, index.entries.size()); index.entries.add(entry);
                }
            }
            // Types counts indexed rows, so skipped entries are not included.
            index.observed.m_128356_("Total", index.total); index.observed.m_128405_("Types", index.rows.size());
            changed.run();
        }

        @Override public Object storageIdentity() { return index; }
        @Override public long contentRevision() { refresh(); return index.revision; }
        @Override public List<Integer> occupiedSlots() { refresh(); return List.copyOf(index.rows.keySet()); }
        /**
         * Reports at least the tier's type count, and more if the tag holds a higher slot. For
         * example, 5 types with a row at slot 7 gives 8.
         */
        @Override public int getSlots() {
            refresh(); return Math.max(item.types(),
                    index.rows.isEmpty() ? 0 : index.rows.lastKey() + 1);
        }
        @Override public ItemStack getStackInSlot(int slot) {
            // A copy is returned, so editing the result cannot change the index.
            refresh(); return index.rows.getOrDefault(slot, ItemStack.f_41583_).m_41777_();
        }
        @Override public int getSlotLimit(int slot) { return (int) item.capacity(); }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // Reject disks and any item whose tag nests a disk, so storage cannot be nested.
            return !(stack.m_41720_() instanceof StorageDiskItem) && !containsDisk(stack.m_41783_(), 0)
                    && slot >= 0 && slot < item.types();
        }
        /**
         * Nesting deeper than 32 levels is treated as containing a disk, which bounds the
         * recursion.
         */
        private boolean containsDisk(Tag tag, int depth) {
            if (tag == null) return false; if (depth > 32) return true;
            if (tag instanceof CompoundTag compound) {
                if (compound.m_128441_("TechDisk")) return true;
                for (String key : compound.m_128431_()) if (containsDisk(compound.m_128423_(key), depth + 1)) return true;
            } else if (tag instanceof ListTag list) {
                for (Tag child : list) if (containsDisk(child, depth + 1)) return true;
            }
            return false;
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            refresh(); if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
            ItemStack current = index.rows.getOrDefault(slot, ItemStack.f_41583_);
            if (!current.m_41619_() && !ItemStack.m_150942_(current, stack)) return stack;
            // Room is the disk's free total capacity, not a per-slot limit, and the count is also
            // capped so the slot's int count cannot overflow. For example, capacity 1000 with 990
            // stored accepts 10 of an offered 64 and returns 54.
            long room = Math.max(0, item.capacity() - index.total);
            int accepted = (int) Math.min(Math.min(stack.m_41613_(), room), Integer.MAX_VALUE - current.m_41613_());
            if (accepted <= 0) return stack;
            if (!simulate) {
                // A new row takes a copy sized to the accepted amount, while an existing row grows
                // in place.
                if (current.m_41619_()) index.add(slot, stack.m_255036_(accepted));
                else current.m_41769_(accepted);
                index.total += accepted; commit(slot);
            }
            return stack.m_255036_(stack.m_41613_() - accepted);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            refresh(); ItemStack current = index.rows.getOrDefault(slot, ItemStack.f_41583_);
            // A negative amount or an empty slot extracts nothing and returns the empty stack.
            int extracted = Math.min(Math.max(0, amount), current.m_41613_()); if (extracted == 0) return ItemStack.f_41583_;
            ItemStack result = current.m_255036_(extracted);
            if (!simulate) {
                // Taking the whole count removes the row, and commit then swap-removes its entry.
                if (extracted == current.m_41613_()) index.remove(slot);
                else current.m_41774_(extracted);
                index.total -= extracted; commit(slot);
            }
            return result;
        }

        @Override
        public ItemStack insertMatching(ItemStack stack, boolean mergeOnly, boolean simulate) {
            refresh();
            if (stack.m_41619_()) return stack;
            // A committed insert goes straight to insertIndexed, because each insertItem raises
            // total as it goes. Simulated calls leave total unchanged, so the stack is first
            // capped to free capacity. Otherwise, with 10 free and two matching slots, each slot
            // would accept 10.
            if (!simulate) return insertIndexed(stack, mergeOnly, false);

            int accepted = (int) Math.min(stack.m_41613_(), Math.max(0, item.capacity() - index.total));
            if (accepted == 0) return stack;
            ItemStack remainder = insertIndexed(stack.m_255036_(accepted), mergeOnly, true);
            return stack.m_255036_(stack.m_41613_() - accepted + remainder.m_41613_());
        }

        private ItemStack insertIndexed(ItemStack stack, boolean mergeOnly, boolean simulate) {
            // Fills slots already holding this key in ascending order, then, unless mergeOnly is
            // set, tries the lowest unused slot. For example, used slots 0, 1 and 3 give terminal
            // 2.
            ItemStack remaining = stack; NavigableSet<Integer> matches =
                    index.lookup.get(Key.of(stack)); if (matches != null) {
                for (int slot : matches) {
                    remaining = insertItem(slot, remaining, simulate);
                    if (remaining.m_41619_()) return remaining;
                }
            }
            if (mergeOnly) return remaining;
            // First slot not yet in use.
            int terminal = 0;
            for (int used : index.rows.keySet()) {
                if (used != terminal) break;
                terminal++;
            }
            // Only one new slot is tried, and if it is at or past the type limit the rest is
            // returned.
            return terminal >= item.types() ? remaining : insertItem(terminal, remaining, simulate);
        }

        @Override public ItemStack extractMatching(ItemStack sample, int amount, boolean simulate) {
            refresh(); NavigableSet<Integer> matches = index.lookup.get(Key.of(sample));
            if (matches == null || amount <= 0) return ItemStack.f_41583_;
            // Loops over a copy because a full extraction removes that slot from the live set.
            int extracted = 0; for (int slot : new ArrayList<>(matches)) {
                ItemStack result = extractItem(slot, amount - extracted, simulate);
                extracted += result.m_41613_(); if (extracted >= amount) break;
            }
            // The result combines what was taken from all matching slots, up to the amount
            // requested.
            return sample.m_255036_(extracted);
        }
    }
}
