// Stand-in for Minecraft's ContainerSynchronizer: sends a menu's contents and changes to its client.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    /** sendInitialData: every slot, the cursor stack and the data slots. */
    void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data);

    /** sendSlotChange */
    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack);

    /** sendCarriedChange */
    void m_142529_(AbstractContainerMenu menu, ItemStack stack);

    /** sendDataChange */
    void m_142145_(AbstractContainerMenu menu, int id, int value);
}
