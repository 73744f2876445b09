/*
 * Keeps up to 64 pages of one accepted item, each page an item stack capped at the smaller of 64
 * and the item's own stack limit. Deposits first top up pages that merge with the source, then
 * fill empty pages in index order, shrinking the caller's stack in place. Withdrawals take from
 * the lowest non-empty page. Operations that actually move items run the owner's change callback,
 * while a successful load does not. Pages persist as a list of index and stack entries that load
 * validates as a whole.
 */
package com.teldavo.cultivation.block;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

final class TalismanTableBulkStorage {
    static final int PAGE_COUNT = 64;
    /**
     * 64 pages times 64 items, so 4096.
     */
    static final long MAX_TOTAL = 64L * 64L;

    private static final String PAGE_KEY = "Page";
    private static final String STACK_KEY = "Stack";

    /**
     * Free pages hold the empty stack, never null.
     */
    private final NonNullList<ItemStack> pages = NonNullList.m_122780_(PAGE_COUNT, ItemStack.f_41583_);
    private final Predicate<ItemStack> accepts;
    private final Runnable changed;

    TalismanTableBulkStorage(Predicate<ItemStack> accepts, Runnable changed) {
        this.accepts = accepts;
        this.changed = changed;
    }

    /**
     * Summed as a long over all pages, at most 4096.
     */
    long count() {
        long total = 0L;
        for (ItemStack page : pages) {
            total += page.m_41619_() ? 0L : page.m_41613_();
        }
        return total;
    }

    /**
     * Returns a copy of the lowest non-empty page, so callers cannot change stored items through
     * it.
     */
    ItemStack peek() {
        for (ItemStack page : pages) {
            if (!page.m_41619_()) {
                return page.m_41777_();
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * A source larger than its legal limit is refused outright. Example: 40 paper with page 0
     * holding 50 moves 14 into page 0 and 26 into the first empty page, returning 40. When every
     * page is full, fewer move and the rest stays in source.
     */
    int deposit(ItemStack source) {
        if (!isLegalSource(source)) {
            return 0;
        }
        int before = source.m_41613_();
        mergeIntoCompatiblePages(source);
        fillEmptyPages(source);
        int moved = before - source.m_41613_();
        if (moved > 0) {
            changed.run();
        }
        return moved;
    }

    /**
     * Example: with pages holding 10 and 30 and maximum 20, only the first page is used and 10 is
     * returned.
     */
    ItemStack withdraw(int maximum) {
        if (maximum <= 0) {
            return ItemStack.f_41583_;
        }
        for (int index = 0; index < pages.size(); index++) {
            ItemStack page = pages.get(index);
            if (page.m_41619_()) {
                continue;
            }
            int amount = Math.min(maximum, page.m_41613_());
            ItemStack result = page.m_41777_();
            result.m_41764_(amount);
            page.m_41774_(amount);
            // Replacing the emptied page keeps it free for fillEmptyPages.
            if (page.m_41619_()) {
                pages.set(index, ItemStack.f_41583_);
            }
            changed.run();
            return result;
        }
        return ItemStack.f_41583_;
    }

    boolean consumeOne() {
        return !withdraw(1).m_41619_();
    }

    /**
     * Copies out and empties every non-empty page, with one callback for the whole drain.
     */
    List<ItemStack> drain() {
        List<ItemStack> result = new ArrayList<>(PAGE_COUNT);
        for (int index = 0; index < pages.size(); index++) {
            ItemStack page = pages.get(index);
            if (!page.m_41619_()) {
                result.add(page.m_41777_());
                pages.set(index, ItemStack.f_41583_);
            }
        }
        if (!result.isEmpty()) {
            changed.run();
        }
        return result;
    }

    /**
     * The callback runs only if some page held items.
     */
    void clear() {
        boolean changedAny = false;
        for (int index = 0; index < pages.size(); index++) {
            changedAny |= !pages.get(index).m_41619_();
            pages.set(index, ItemStack.f_41583_);
        }
        if (changedAny) {
            changed.run();
        }
    }

    /**
     * Empty pages are skipped, but each entry keeps its page index, so gaps survive a round trip.
     */
    ListTag save() {
        ListTag list = new ListTag();
        for (int index = 0; index < pages.size(); index++) {
            ItemStack page = pages.get(index);
            if (page.m_41619_()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128405_(PAGE_KEY, index);
            entry.m_128365_(STACK_KEY, page.m_41739_(new CompoundTag()));
            list.add(entry);
        }
        return list;
    }

    // Any malformed entry rejects the whole list and leaves the storage empty.
    boolean load(ListTag list) {
        // Entries are collected in candidate, so a rejected list never leaves a partly applied
        // state in pages.
        NonNullList<ItemStack> candidate = NonNullList.m_122780_(PAGE_COUNT, ItemStack.f_41583_);
        boolean[] occupied = new boolean[PAGE_COUNT];
        if (list.size() > PAGE_COUNT) {
            clear();
            return false;
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.m_128728_(index);
            // 3 is the int tag type id, 10 the compound tag type id.
            if (!entry.m_128425_(PAGE_KEY, 3)
                || !entry.m_128425_(STACK_KEY, 10)) {
                clear();
                return false;
            }
            int pageIndex = entry.m_128451_(PAGE_KEY);
            ItemStack stack = ItemStack.m_41712_(entry.m_128469_(STACK_KEY));
            // A duplicate index, an out-of-range index or a stack that fails the acceptance and
            // limit checks all reject the list.
            if (pageIndex < 0
                || pageIndex >= PAGE_COUNT
                || occupied[pageIndex]
                || !isLegalPage(stack)) {
                clear();
                return false;
            }
            occupied[pageIndex] = true;
            candidate.set(pageIndex, stack.m_41777_());
        }
        // Replaces every page, including ones absent from the list, and runs no callback.
        for (int index = 0; index < PAGE_COUNT; index++) {
            pages.set(index, candidate.get(index));
        }
        return true;
    }

    /**
     * Pages whose stacks do not pass the ItemStack.m_150942_ check with the source, or are already
     * at the limit, are skipped.
     */
    private void mergeIntoCompatiblePages(ItemStack source) {
        for (ItemStack page : pages) {
            if (source.m_41619_()) {
                return;
            }
            if (page.m_41619_() || !ItemStack.m_150942_(page, source)) {
                continue;
            }
            int pageLimit = legalLimit(page);
            int moved = Math.min(source.m_41613_(), pageLimit - page.m_41613_());
            if (moved <= 0) {
                continue;
            }
            page.m_41769_(moved);
            source.m_41774_(moved);
        }
    }

    /**
     * Each empty page receives up to one legal limit of the source until the source is used up.
     */
    private void fillEmptyPages(ItemStack source) {
        for (int index = 0; index < pages.size() && !source.m_41619_(); index++) {
            if (!pages.get(index).m_41619_()) {
                continue;
            }
            int moved = Math.min(source.m_41613_(), legalLimit(source));
            ItemStack page = source.m_41777_();
            page.m_41764_(moved);
            pages.set(index, page);
            source.m_41774_(moved);
        }
    }

    private boolean isLegalSource(ItemStack stack) {
        return stack != null
            && !stack.m_41619_()
            && accepts.test(stack)
            && stack.m_41613_() <= legalLimit(stack);
    }

    private boolean isLegalPage(ItemStack stack) {
        return isLegalSource(stack) && stack.m_41613_() <= legalLimit(stack);
    }

    /**
     * Page cap: the smaller of 64 and the item's own stack limit.
     */
    private static int legalLimit(ItemStack stack) {
        return Math.min(64, stack.m_41741_());
    }
}
