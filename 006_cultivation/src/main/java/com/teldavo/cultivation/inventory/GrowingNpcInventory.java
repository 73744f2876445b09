/*
 * NPC inventory that wraps an inner SimpleContainer and swaps it for a larger copy, in whole rows
 * of nine, whenever a write or add needs room. Adds never fail. With keepSpareRow set, each change
 * notification adds a row once no slot is empty.
 */
package com.teldavo.cultivation.inventory;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GrowingNpcInventory extends SimpleContainer {
    /**
     * Replaced rather than resized; null until it is assigned after super(0), which m_6643_ and
     * m_6596_ guard against.
     */
    private SimpleContainer contents;
    private final int minimum;
    private final boolean keepSpareRow;
    public GrowingNpcInventory() { this(27, true); }
    public GrowingNpcInventory(int minimum, boolean keepSpareRow) { super(0); this.minimum = minimum; this.keepSpareRow = keepSpareRow; contents = new SimpleContainer(minimum); }
    public void ensureCapacity(int count) {
        if (count <= contents.m_6643_()) return;
        // Rounds up to a multiple of nine: count 28 gives (28+8)/9*9 = 36. The exact operations
        // throw ArithmeticException rather than wrap.
        int size = Math.multiplyExact(Math.floorDiv(Math.addExact(count, 8), 9), 9);
        SimpleContainer next = new SimpleContainer(size);
        for (int i = 0; i < contents.m_6643_(); i++) next.m_6836_(i, contents.m_8020_(i));
        contents = next;
    }
    private void reserveRow() {
        // Grows only when no slot is empty, so 27 full slots become 36.
        for (int i = 0; i < contents.m_6643_(); i++) if (contents.m_8020_(i).m_41619_()) return;
        ensureCapacity(Math.addExact(contents.m_6643_(), 9));
    }
    @Override public int m_6643_() { return contents == null ? 0 : contents.m_6643_(); }
    @Override public ItemStack m_8020_(int i) { return contents.m_8020_(i); }
    /**
     * Grows before writing, so any non-negative index is accepted.
     */
    @Override public void m_6836_(int i, ItemStack s) { ensureCapacity(i + 1); contents.m_6836_(i, s); m_6596_(); }
    @Override public ItemStack m_7407_(int i, int n) { ItemStack s = contents.m_7407_(i, n); if (!s.m_41619_()) m_6596_(); return s; }
    @Override public ItemStack m_8016_(int i) { return contents.m_8016_(i); }
    @Override public ItemStack m_19170_(Item item, int n) { ItemStack s = contents.m_19170_(item, n); if (!s.m_41619_()) m_6596_(); return s; }
    @Override public List<ItemStack> m_19195_() { List<ItemStack> s = contents.m_19195_(); m_6596_(); return s; }
    /**
     * Each retry adds a row and re-adds the remainder, so the result is always empty, matching
     * m_19183_, which accepts any non-empty stack.
     */
    @Override public ItemStack m_19173_(ItemStack stack) { ItemStack left = contents.m_19173_(stack); while (!left.m_41619_()) { ensureCapacity(Math.addExact(m_6643_(), 9)); left = contents.m_19173_(left); } m_6596_(); return ItemStack.f_41583_; }
    @Override public boolean m_19183_(ItemStack s) { return !s.m_41619_(); }
    @Override public boolean m_7983_() { return contents.m_7983_(); }
    @Override public void m_6211_() { contents.m_6211_(); m_6596_(); }
    @Override public void m_5809_(StackedContents stacked) { contents.m_5809_(stacked); }
    /**
     * Reserving here covers every change path that notifies, including removals and clears.
     */
    @Override public void m_6596_() { if (contents != null && keepSpareRow) reserveRow(); super.m_6596_(); }
    /**
     * Saves each non-empty slot with its index so loading can put it back in the same place.
     */
    @Override public ListTag m_7927_() { ListTag list = new ListTag(); for (int i = 0; i < m_6643_(); i++) { if (m_8020_(i).m_41619_()) continue; CompoundTag tag = m_8020_(i).m_41739_(new CompoundTag()); tag.m_128405_("NpcSlot179", i); list.add(tag); } return list; }
    // 3 = int tag type
    @Override public void m_7797_(ListTag list) { contents = new SimpleContainer(minimum); for (int i = 0; i < list.size(); i++) { CompoundTag tag = list.m_128728_(i); ItemStack stack = ItemStack.m_41712_(tag); if (tag.m_128425_("NpcSlot179", 3)) { int slot = tag.m_128451_("NpcSlot179"); if (slot < 0) throw new IllegalArgumentException("negative NPC slot"); ensureCapacity(slot + 1); contents.m_6836_(slot, stack); } else { ItemStack left = contents.m_19173_(stack); if (!left.m_41619_()) { ensureCapacity(m_6643_() + 9); contents.m_19173_(left); } } } m_6596_(); }
}
