// Stand-in for Minecraft's FurnaceMenu: a furnace's menu, its three slots (input, fuel, result) and its burn and cook counters.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FurnaceMenu extends AbstractContainerMenu {
    private final Container container;

    public FurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(null, containerId);
        this.container = container;
        for (int slot = 0; slot < 3; slot++) {
            m_38897_(new Slot(container, slot, 0, 0));
        }
        m_38884_(data);
    }

    /** quickMoveStack: the stand-in's furnace menu moves nothing on a shift-click */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** stillValid: while the furnace is usable by the player */
    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }
}
