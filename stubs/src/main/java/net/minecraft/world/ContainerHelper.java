// Stand-in for Minecraft's ContainerHelper: saving, loading and taking from a container's item list.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** removeItem: splits up to the amount off the slot's stack (empty when nothing is there) */
    public static ItemStack m_18969_(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).m_41619_() && amount > 0
                ? items.get(slot).m_41620_(amount) : ItemStack.f_41583_;
    }

    /** takeItem: the whole stack of the slot, leaving it empty */
    public static ItemStack m_18966_(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.f_41583_;
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    /** saveAllItems: writes the non-empty stacks to the "Items" list, each with its "Slot" */
    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) slot);
            stack.m_41739_(entry);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    /** loadAllItems: reads the "Items" list back into the slots it names */
    public static void m_18980_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
    }

    /** saveAllItems (readable name). */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items) {
        return m_18973_(tag, items);
    }

    /** loadAllItems (readable name). */
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items) {
        m_18980_(tag, items);
    }
}
