// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int MAIN_SIZE = 36;
    private static final int ARMOR_SIZE = 4;
    private static final int OFFHAND_SIZE = 1;

    /** items: the main slots. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(MAIN_SIZE, ItemStack.f_41583_);
    /** The armour slots. */
    private final NonNullList<ItemStack> armor = NonNullList.m_122780_(ARMOR_SIZE, ItemStack.f_41583_);
    /** offhand */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(OFFHAND_SIZE, ItemStack.f_41583_);
    /** selected: the hotbar slot in hand. */
    public int f_35977_;
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        if (slot < MAIN_SIZE) {
            return f_35974_;
        }
        return slot < MAIN_SIZE + ARMOR_SIZE ? armor : f_35976_;
    }

    private int indexIn(int slot) {
        if (slot < MAIN_SIZE) {
            return slot;
        }
        return slot < MAIN_SIZE + ARMOR_SIZE ? slot - MAIN_SIZE : slot - MAIN_SIZE - ARMOR_SIZE;
    }

    /**
     * add: puts as much of the stack as fits into the main slots, first onto matching stacks, then
     * into empty slots; the stack shrinks by what went in. True when all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) {
            ItemStack existing = f_35974_.get(i);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int room = Math.min(existing.m_41741_(), m_6893_()) - existing.m_41613_();
                int moved = Math.min(room, stack.m_41613_());
                if (moved > 0) {
                    existing.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < MAIN_SIZE && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(Math.min(stack.m_41741_(), m_6893_()), stack.m_41613_());
                f_35974_.set(i, stack.m_255036_(moved));
                stack.m_41774_(moved);
            }
        }
        m_6596_();
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() {
        return MAIN_SIZE + ARMOR_SIZE + OFFHAND_SIZE;
    }

    @Override
    public boolean m_7983_() {
        for (int i = 0; i < m_6643_(); i++) {
            if (!m_8020_(i).m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return listFor(slot).get(indexIn(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack current = m_8020_(slot);
        if (current.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        int moved = Math.min(count, current.m_41613_());
        ItemStack taken = current.m_255036_(moved);
        current.m_41774_(moved);
        if (current.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack current = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return current;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        listFor(slot).set(indexIn(slot), stack);
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) {
        return player == f_35978_;
    }

    @Override
    public void m_6211_() {
        f_35974_.clear();
        armor.clear();
        f_35976_.clear();
    }

    /** save: every stack that is not empty, with its slot ("Slot": main 0-35, armor 100-103, offhand 150) */
    public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < MAIN_SIZE + ARMOR_SIZE + OFFHAND_SIZE; i++) {
            ItemStack stack = m_8020_(i);
            if (!stack.m_41619_()) {
                net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                tag.m_128344_("Slot", (byte) (i < MAIN_SIZE ? i : i < MAIN_SIZE + ARMOR_SIZE ? i - MAIN_SIZE + 100 : i - MAIN_SIZE - ARMOR_SIZE + 150));
                list.add(stack.m_41739_(tag));
            }
        }
        return list;
    }

    /** items (readable name of f_35974_) */
    public final NonNullList<ItemStack> items = f_35974_;

    /** getSelectionSize: the hotbar width. */
    public static int m_36059_() {
        return 9;
    }

    /** getFreeSlot: the first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** getFreeSlot (readable name) */
    public int getFreeSlot() {
        return m_36062_();
    }

    /** add (readable name) */
    public boolean add(ItemStack stack) {
        return m_36054_(stack);
    }

    /** placeItemBackInInventory: adds the stack, and drops what does not fit. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) {
            f_35978_.m_36176_(stack, false);
        }
    }

    /** setChanged (readable name) */
    public void setChanged() {
        m_6596_();
    }
}
