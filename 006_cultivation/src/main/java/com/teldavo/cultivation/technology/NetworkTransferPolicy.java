package com.teldavo.cultivation.technology;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/** Per-remote transfer configuration: direction gates plus three filter
 *  slots for each direction. */
public final class NetworkTransferPolicy {
    public boolean input = true;
    public boolean output = true;

    public final ItemStackHandler filters;

    public NetworkTransferPolicy(Runnable changed) {
        // Every filter edit runs the owner's callback, so the change gets saved.
        filters = new ItemStackHandler(6) {
            @Override protected void onContentsChanged(int slot) {
                changed.run();
            }
        };
    }

    /** Filters 0-2 gate insertion and 3-5 gate extraction. A direction with
     *  no filters set allows every item. */
    public boolean allows(ItemStack item, boolean insertion) {
        // A closed direction or an empty stack is refused before any filter is read, even when
        // that direction has no filters.
        if (!(insertion ? input : output) || item.m_41619_()) return false;
        int start = insertion ? 0 : 3;
        boolean wildcard = true;
        for (int i = start; i < start + 3; i++) {
            ItemStack filter = filters.getStackInSlot(i);
            if (filter.m_41619_()) continue;
            wildcard = false;
            // A filter matches on item and tag; its count is ignored.
            if (ItemStack.m_150942_(filter, item)) return true;
        }
        return wildcard;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("Input", input);
        tag.m_128379_("Output", output);
        tag.m_128365_("Filters", filters.serializeNBT());
        return tag;
    }

    public void load(CompoundTag tag) {
        // A missing key loads as true, so an absent gate stays open.
        input = !tag.m_128441_("Input") || tag.m_128471_("Input");
        output = !tag.m_128441_("Output") || tag.m_128471_("Output");
        // Size is forced to 6 on a copy, so saved data cannot resize the filter slots and the
        // given tag stays unchanged.
        CompoundTag data = tag.m_128469_("Filters").m_6426_(); data.m_128405_("Size", 6);
        filters.deserializeNBT(data);
        // Filters are templates, not inventory stacks; clamp each to one item.
        for (int i = 0; i < 6; i++) {
            ItemStack filter = filters.getStackInSlot(i);
            filters.setStackInSlot(i, filter.m_255036_(1));
        }
    }
}
