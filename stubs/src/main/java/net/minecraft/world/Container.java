// Stand-in for Minecraft's Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */
    int m_6643_();

    /** isEmpty */
    boolean m_7983_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** removeItem: takes up to count from the slot. */
    ItemStack m_7407_(int slot, int count);

    /** removeItemNoUpdate: takes the whole slot. */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid */
    boolean m_6542_(Player player);

    /** clearContent */
    void m_6211_();

    /** getMaxStackSize: the most one slot holds. */
    default int m_6893_() {
        return 64;
    }

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    /** getContainerSize (readable name) */
    default int getContainerSize() {
        return m_6643_();
    }

    /** getItem (readable name) */
    default ItemStack getItem(int slot) {
        return m_8020_(slot);
    }

    /** countItem: how many of the item the container holds. */
    default int m_18947_(net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) count += stack.m_41613_();
        }
        return count;
    }
}
