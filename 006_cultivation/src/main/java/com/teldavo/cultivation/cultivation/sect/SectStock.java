/*
 * Helpers for reading and moving items in Forge item handlers, with faster paths for the project's
 * storage types. slots lists occupied slot indices, reusing a cached list for VersionedStorage
 * while its revision is unchanged and scanning otherwise; extract and rarestSeed walk those lists.
 * insert and extract hand off to IndexedStorage when available and otherwise loop over slots.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.item.SpiritSeedItem;
import com.teldavo.cultivation.technology.IndexedStorage;
import com.teldavo.cultivation.technology.VersionedStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public final class SectStock {
    private record Rows(long revision, List<Integer> slots) {}

    /** Occupied-slot lists of versioned storages, weakly keyed by storage identity. */
    private static final Map<Object, Rows> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Indices of non-empty slots; reused for versioned storage while its revision is unchanged. */
    public static List<Integer> slots(IItemHandler h) {
        // An empty handler returns an empty list without touching the cache.
        if (h.getSlots() == 0) return List.of();
        if (h instanceof VersionedStorage v) {
            Object key = v.storageIdentity();
            long rev = v.contentRevision();
            Rows old = CACHE.get(key);
            // An unchanged revision returns the same list object, so callers must not modify it.
            if (old != null && old.revision == rev) return old.slots;
            List<Integer> result = v.occupiedSlots();
            CACHE.put(key, new Rows(rev, result));
            return result;
        }
        return scan(h);
    }
    private static List<Integer> scan(IItemHandler h) {
        List<Integer> out = new ArrayList<>();
        for (int s = 0; s < h.getSlots(); s++) if (!h.getStackInSlot(s).m_41619_()) out.add(s);
        // Returned as an unmodifiable list.
        return List.copyOf(out);
    }

    public static ItemStack insert(IItemHandler h, ItemStack s, boolean simulate) {
        if (h instanceof IndexedStorage i) return i.insertMatching(s, false, simulate);
        ItemStack left = s;
        // Offers the remainder slot by slot until none is left; the result is what did not fit.
        for (int slot = 0; slot < h.getSlots() && !left.m_41619_(); slot++)
            left = h.insertItem(slot, left, simulate);
        return left;
    }

    public static ItemStack extract(IItemHandler h, ItemStack s, int amount, boolean simulate) {
        if (h instanceof IndexedStorage i) return i.extractMatching(s, amount, simulate);
        int n = 0;
        for (int slot : slots(h)) {
            if (!ItemStack.m_150942_(s, h.getStackInSlot(slot))) continue;
            // Asks each matching slot only for what is still missing: 10 requested from stacks of
            // 6 and 8 takes 6, then 4.
            n += h.extractItem(slot, amount - n, simulate).m_41613_();
            if (n >= amount) break;
        }
        // A stack of the requested item holding the amount removed, empty when nothing matched.
        return s.m_255036_(n);
    }

    /** Returns the accepted seed with the smallest stored total, counted across all slots; the first
     *  item found wins ties. Null when no seed is accepted. */
    public static Item rarestSeed(List<IItemHandler> storage, Predicate<SpiritSeedItem> accepts) {
        // Insertion order means that on a tie the first item found is kept, because the later loop
        // replaces only on a strictly smaller count.
        Map<Item, Integer> counts = new LinkedHashMap<>();
        for (IItemHandler h : storage) {
            for (int slot : slots(h)) {
                ItemStack stack = h.getStackInSlot(slot);
                if (stack.m_41720_() instanceof SpiritSeedItem seed && accepts.test(seed))
                    counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            }
        }
        Item best = null;
        int least = Integer.MAX_VALUE;
        for (Map.Entry<Item, Integer> e : counts.entrySet()) {
            if (e.getValue() < least) {
                least = e.getValue();
                best = e.getKey();
            }
        }
        return best;
    }

    private SectStock() {}
}
