// Stand-in for Minecraft's AbstractContainerMenu: a container screen's server-side state (its type and id).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    /** containerId */
    public final int f_38840_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** quickMoveStack: shift-click transfer out of a slot. */
    public abstract ItemStack m_7648_(Player player, int index);

    /** stillValid: whether the player may keep the menu open. */
    public abstract boolean m_6875_(Player player);

    /** slotsChanged: a container of this menu changed. */
    public void m_6199_(Container container) {
    }
}
