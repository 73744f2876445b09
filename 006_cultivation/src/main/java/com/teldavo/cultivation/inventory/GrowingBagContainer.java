/*
 * Sparse item container for a bag whose stacks live in a slot-ordered map, so empty indices cost
 * nothing. The reported size never drops below 108. When growing is set, writes near the end raise
 * the size through headroom: with 108 slots, writing slot 95 lifts it to (95/9+3)*9 = 117. A fixed
 * bag refuses indices past its size. Saved tags keep each stack's index so loading can restore it.
 */
package com.teldavo.cultivation.inventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GrowingBagContainer extends SimpleContainer {
    /**
     * Entries can hold emptied stacks, since m_8020_ hands out the live stack, so readers filter
     * with m_41619_.
     */
    private final NavigableMap<Integer,ItemStack> occupied=new TreeMap<>();
    private int slots;
    private final boolean growing;

    public GrowingBagContainer(int slots, boolean growing) { super(0); this.slots=Math.max(108,slots); this.growing=growing; }

    /**
     * Only the reported size changes; stacks above it stay in the map.
     */
    public void resizeView(int size) { slots=Math.max(108,size); }
    /**
     * Grows first so the size covers the highest incoming key, then stores the given stacks
     * without copying them.
     */
    public void replaceSorted(NavigableMap<Integer,ItemStack> sorted) { if(!sorted.isEmpty()) headroom(sorted.lastKey()); occupied.clear(); occupied.putAll(sorted); m_6596_(); }
    public int occupiedCount() { return (int)occupied.values().stream().filter(s -> !s.m_41619_()).count(); }
    public void forEachOccupied(BiConsumer<Integer,ItemStack> action) { occupied.forEach(action); }
    public boolean anyOccupied(Predicate<ItemStack> predicate) { return occupied.values().stream().anyMatch(s -> !s.m_41619_() && predicate.test(s)); }
    @Override public int m_6643_() { return slots; }
    @Override public ItemStack m_8020_(int slot) { return occupied.getOrDefault(slot, ItemStack.f_41583_); }
    @Override public boolean m_7983_() { return occupied.values().stream().allMatch(ItemStack::m_41619_); }

    // Keeps at least two spare rows past the given index when the bag grows.
    private void headroom(int index) { if(!growing || index<slots-18) return; long next=((index/9L)+3L)*9L; if(next>Integer.MAX_VALUE-8) throw new IllegalStateException("Bag slot address exhausted"); slots=Math.max(slots,(int)next); }
    /**
     * Negative slots are always ignored, while a growing bag accepts any higher index. The
     * caller's own stack is stored after being trimmed in place to the container limit.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { if(slot<0||(!growing&&slot>=slots)) return; if(stack.m_41619_()) occupied.remove(slot); else { headroom(slot); if(stack.m_41613_()>m_6893_()) stack.m_41764_(m_6893_()); occupied.put(slot,stack); } m_6596_(); }
    /**
     * Drops the entry once the live stack is emptied, so free-slot scans can reuse the index.
     */
    @Override public ItemStack m_7407_(int slot, int amount) { ItemStack stack=m_8020_(slot); if(stack.m_41619_()||amount<=0) return ItemStack.f_41583_; ItemStack taken=stack.m_41620_(amount); if(stack.m_41619_()) occupied.remove(slot); m_6596_(); return taken; }
    @Override public ItemStack m_8016_(int slot) { ItemStack stack=occupied.remove(slot); return stack==null?ItemStack.f_41583_:stack; }
    @Override public List<ItemStack> m_19195_() { List<ItemStack> all=new ArrayList<>(occupied.values()); occupied.clear(); m_6596_(); return all; }

    /**
     * Drains matches in ascending slot order: asking for 10 with 4 in slot 3 and 8 in slot 7
     * empties slot 3 and leaves 2 in slot 7.
     */
    @Override public ItemStack m_19170_(Item item, int amount) {
        ItemStack result=new ItemStack(item,0);
        Iterator<Map.Entry<Integer,ItemStack>> iterator=occupied.entrySet().iterator();
        while(iterator.hasNext() && result.m_41613_()<amount) {
            ItemStack stack=iterator.next().getValue();
            if(!stack.m_150930_(item)) continue;
            int n=Math.min(amount-result.m_41613_(),stack.m_41613_());
            result.m_41769_(n); stack.m_41774_(n);
            if(stack.m_41619_()) iterator.remove();
        }
        if(!result.m_41619_()) m_6596_();
        return result;
    }

    /**
     * Tops up matching stacks first, then fills the lowest empty indices with capped stacks. It
     * works on a copy, and the remainder is non-empty only when a fixed bag runs out of slots.
     */
    @Override public ItemStack m_19173_(ItemStack incoming) {
        ItemStack remaining=incoming.m_41777_();
        for(ItemStack existing:occupied.values()) {
            if(remaining.m_41619_()) break;
            if(!ItemStack.m_150942_(existing,remaining)) continue;
            int n=Math.min(remaining.m_41613_(),Math.min(existing.m_41741_(),m_6893_())-existing.m_41613_());
            if(n>0) { existing.m_41769_(n); remaining.m_41774_(n); }
        }
        int free=0;
        while(!remaining.m_41619_()) {
            while(!m_8020_(free).m_41619_()) free++;
            // The scan above skips every non-empty index, so reaching the size here means a fixed
            // bag is full.
            if(!growing&&free>=slots) break;
            headroom(free);
            int n=Math.min(remaining.m_41613_(),Math.min(remaining.m_41741_(),m_6893_()));
            ItemStack added=remaining.m_41777_(); added.m_41764_(n); occupied.put(free++,added); remaining.m_41774_(n);
        }
        if(remaining.m_41613_()!=incoming.m_41613_()) m_6596_();
        return remaining;
    }

    @Override public boolean m_19183_(ItemStack incoming) {
        if(incoming.m_41619_()) return false;
        if(growing||occupied.size()<slots) return true;
        // A full fixed bag can still take the item when a matching stack is below its limit.
        return occupied.values().stream().anyMatch(s -> ItemStack.m_150942_(s,incoming)&&s.m_41613_()<Math.min(s.m_41741_(),m_6893_()));
    }

    @Override public void m_6211_() { occupied.clear(); m_6596_(); }
    /**
     * Sums in a long and caps the total at Integer.MAX_VALUE so the count cannot wrap.
     */
    @Override public int m_18947_(Item item) { long count=0; for(ItemStack s:occupied.values()) if(s.m_150930_(item)) count+=s.m_41613_(); return (int)Math.min(Integer.MAX_VALUE,count); }
    public boolean m_18949_(Set<Item> items) { return occupied.values().stream().anyMatch(s -> items.contains(s.m_41720_())); }
    @Override public void m_5809_(StackedContents contents) { occupied.values().forEach(contents::m_36491_); }

    @Override public ListTag m_7927_() {
        ListTag list=new ListTag();
        occupied.forEach((i,s)->{if(!s.m_41619_()){CompoundTag tag=s.m_41739_(new CompoundTag());tag.m_128405_("Slot",i);list.add(tag);}});
        return list;
    }

    @Override public void m_7797_(ListTag list) {
        occupied.clear();
        // Counts only tags that lack an int Slot, so those fill indices 0, 1, 2 in list order.
        int fallback=0;
        for(int i=0;i<list.size();i++) {
            CompoundTag tag=list.m_128728_(i);
            ItemStack stack=ItemStack.m_41712_(tag);
            if(stack.m_41619_()) continue;
            // 3 = int tag type
            int slot=tag.m_128425_("Slot",3)?tag.m_128451_("Slot"):fallback++;
            // A negative or already taken index goes through m_19173_, which merges the stack or
            // puts it in the lowest empty index.
            if(slot<0||occupied.containsKey(slot)) m_19173_(stack);
            else { headroom(slot); occupied.put(slot,stack); }
        }
        m_6596_();
    }

    @Override public String toString() { return occupied.values().toString(); }
}
