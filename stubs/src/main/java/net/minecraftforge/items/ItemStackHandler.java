// Stand-in for Forge's ItemStackHandler: a fixed list of item slots with insert/extract rules and NBT save.
package net.minecraftforge.items;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.INBTSerializable;

public class ItemStackHandler implements IItemHandler, IItemHandlerModifiable, INBTSerializable<CompoundTag> {
    private final List<ItemStack> slots = new ArrayList<>();

    public ItemStackHandler() {
        this(1);
    }

    public ItemStackHandler(int size) {
        setSize(size);
    }

    /** Empties every slot and resizes to the given count. */
    public void setSize(int size) {
        slots.clear();
        for (int i = 0; i < size; i++) {
            slots.add(ItemStack.f_41583_);
        }
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        validateSlotIndex(slot);
        slots.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public int getSlots() {
        return slots.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        validateSlotIndex(slot);
        return slots.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (!isItemValid(slot, stack)) {
            return stack;
        }
        validateSlotIndex(slot);
        ItemStack existing = slots.get(slot);
        int limit = getStackLimit(slot, stack);
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) {
                return stack;
            }
            limit -= existing.m_41613_();
        }
        if (limit <= 0) {
            return stack;
        }
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            int added = reachedLimit ? limit : stack.m_41613_();
            // Always stores a fresh copy with the new count, unlike Forge, which stores the given
            // stack itself when all of it fits into an empty slot and grows the existing stack in
            // place.
            slots.set(slot, existing.m_41619_() ? stack.m_255036_(added) : existing.m_255036_(existing.m_41613_() + added));
            onContentsChanged(slot);
        }
        return reachedLimit ? stack.m_255036_(stack.m_41613_() - limit) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) {
            return ItemStack.f_41583_;
        }
        validateSlotIndex(slot);
        ItemStack existing = slots.get(slot);
        if (existing.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int toExtract = Math.min(amount, existing.m_41613_());
        if (!simulate) {
            slots.set(slot, existing.m_41613_() <= toExtract ? ItemStack.f_41583_ : existing.m_255036_(existing.m_41613_() - toExtract));
            onContentsChanged(slot);
        }
        // Always returns a copy, even when the slot was emptied, unlike Forge, which hands back
        // the stored stack itself in that case when not simulating.
        return existing.m_255036_(toExtract);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    protected int getStackLimit(int slot, ItemStack stack) {
        int itemLimit = stack.m_41720_() == null ? 64 : stack.m_41720_().m_41459_();
        return Math.min(getSlotLimit(slot), itemLimit);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Saves "Items" (each non-empty slot with its "Slot" index) and "Size". */
    @Override
    public CompoundTag serializeNBT() {
        ListTag items = new ListTag();
        for (int i = 0; i < slots.size(); i++) {
            if (!slots.get(i).m_41619_()) {
                CompoundTag item = new CompoundTag();
                item.m_128405_("Slot", i);
                slots.get(i).m_41739_(item);
                items.add(item);
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", items);
        tag.m_128405_("Size", slots.size());
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        setSize(tag.m_128425_("Size", 3) ? tag.m_128451_("Size") : slots.size());
        ListTag items = tag.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < slots.size()) {
                slots.set(slot, ItemStack.m_41712_(item));
            }
        }
        onLoad();
    }

    protected void validateSlotIndex(int slot) {
        if (slot < 0 || slot >= slots.size()) {
            throw new RuntimeException("Slot " + slot + " not in valid range - [0," + slots.size() + ")");
        }
    }

    protected void onLoad() {
    }

    protected void onContentsChanged(int slot) {
    }
}
