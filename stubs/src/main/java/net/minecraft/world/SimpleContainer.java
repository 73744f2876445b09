// Stand-in for Minecraft's SimpleContainer: a fixed number of item slots with merging insert, listeners and NBT list save.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            items.add(ItemStack.f_41583_);
        }
    }

    /** A container holding exactly the given stacks, one per slot. */
    public SimpleContainer(ItemStack... stacks) {
        this.size = stacks.length;
        this.items = new ArrayList<>(java.util.Arrays.asList(stacks));
    }

    /** addListener */
    public void m_19164_(ContainerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /** removeListener */
    public void m_19181_(ContainerListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public int m_6643_() {
        return size;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) return false;
        }
        return true;
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        if (stack.m_41619_()) {
            items.set(slot, ItemStack.f_41583_);
        }
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        items.set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // A slot outside 0 to size minus one is ignored here with no change event, unlike
        // Minecraft, where setItem writes to its list unchecked and throws.
        if (slot < 0 || slot >= items.size()) {
            return;
        }
        items.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        m_6596_();
    }

    /** removeItemType: takes up to count of the item from the slots in order; the taken stack */
    public ItemStack m_19170_(Item item, int count) {
        // The result starts as the first stack split off, so it keeps that stack's tag, unlike
        // Minecraft, which gathers the count into a new untagged stack of the item.
        ItemStack taken = ItemStack.f_41583_;
        for (int i = size - 1; i >= 0 && taken.m_41613_() < count; i--) {
            ItemStack stack = items.get(i);
            if (stack.m_41619_() || !stack.m_150930_(item)) continue;
            ItemStack part = stack.m_41620_(count - taken.m_41613_());
            if (stack.m_41619_()) items.set(i, ItemStack.f_41583_);
            if (taken.m_41619_()) {
                taken = part;
            } else {
                taken.m_41764_(taken.m_41613_() + part.m_41613_());
            }
        }
        if (!taken.m_41619_()) {
            m_6596_();
        }
        return taken;
    }

    /** removeAllItems: empties the container; the non-empty stacks it held */
    public List<ItemStack> m_19195_() {
        // No change event is sent here, unlike Minecraft, whose removeAllItems ends by emptying
        // through clearContent and so notifies the listeners.
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!items.get(i).m_41619_()) all.add(items.get(i));
            items.set(i, ItemStack.f_41583_);
        }
        return all;
    }

    /** addItem: merges into matching stacks, then fills empty slots; returns what did not fit */
    public ItemStack m_19173_(ItemStack incoming) {
        if (incoming.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack remaining = incoming.m_41777_();
        for (int i = 0; i < size && !remaining.m_41619_(); i++) {
            ItemStack existing = items.get(i);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) continue;
            int room = Math.min(m_6893_(), existing.m_41741_()) - existing.m_41613_();
            int moved = Math.min(room, remaining.m_41613_());
            if (moved > 0) {
                existing.m_41764_(existing.m_41613_() + moved);
                remaining.m_41764_(remaining.m_41613_() - moved);
            }
        }
        // Empty slots take at most a full stack each, from the first on, unlike Minecraft, which
        // puts everything left into the first empty slot through setItem.
        for (int i = 0; i < size && !remaining.m_41619_(); i++) {
            if (!items.get(i).m_41619_()) continue;
            int moved = Math.min(remaining.m_41613_(), Math.min(m_6893_(), remaining.m_41741_()));
            items.set(i, remaining.m_255036_(moved));
            remaining.m_41764_(remaining.m_41613_() - moved);
        }
        if (remaining.m_41613_() != incoming.m_41613_()) {
            m_6596_();
        }
        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
    }

    /** canAddItem: an empty slot, or a matching stack with room */
    public boolean m_19183_(ItemStack incoming) {
        for (ItemStack existing : items) {
            if (existing.m_41619_()) return true;
            if (ItemStack.m_150942_(existing, incoming) && existing.m_41613_() < Math.min(m_6893_(), existing.m_41741_())) return true;
        }
        return false;
    }

    /** countItem */
    public int m_18947_(Item item) {
        int count = 0;
        for (ItemStack stack : items) {
            if (!stack.m_41619_() && stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    @Override
    public void m_6596_() {
        if (listeners != null) {
            for (ContainerListener listener : new ArrayList<>(listeners)) {
                listener.m_5757_(this);
            }
        }
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        for (int i = 0; i < size; i++) {
            items.set(i, ItemStack.f_41583_);
        }
        m_6596_();
    }

    /** fillStackedContents */
    public void m_5809_(StackedContents contents) {
        for (ItemStack stack : items) {
            contents.m_36491_(stack);
        }
    }

    /** createTag: the non-empty stacks in slot order */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        }
        return list;
    }

    /** fromTag: empties the container, then adds each saved stack */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) m_19173_(stack);
        }
    }

    @Override
    public String toString() {
        return items.toString();
    }

    /** addItem (readable name) */
    public ItemStack addItem(ItemStack incoming) {
        return m_19173_(incoming);
    }

    /** setChanged (readable name) */
    public void setChanged() {
        m_6596_();
    }
}
