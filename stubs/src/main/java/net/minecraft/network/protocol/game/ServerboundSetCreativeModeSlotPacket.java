// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a creative-mode player putting an item into a slot.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

public class ServerboundSetCreativeModeSlotPacket {
    private final int slot;
    private final ItemStack item;

    public ServerboundSetCreativeModeSlotPacket(int slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    /** getItem */
    public ItemStack m_134564_() {
        return item;
    }

    /** getSlotNum */
    public int m_134561_() {
        return slot;
    }
}
