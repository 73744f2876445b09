// Stand-in for Minecraft's ChestMenu: a menu over a container of rows x 9 slots plus the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        int offset = (rows - 4) * 18;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + offset));
            }
        }
        for (int col = 0; col < 9; col++) {
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 161 + offset));
        }
    }

    /** quickMoveStack: container slots go to the player's inventory (from the end), the player's into the container. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int containerSlots = containerRows * 9;
        boolean moved = index < containerSlots
                ? m_38903_(stack, containerSlots, f_38839_.size(), true)
                : m_38903_(stack, 0, containerSlots, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }

    /** stillValid: while the container allows the player. */
    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    /** getRowCount */
    public int m_39265_() {
        return containerRows;
    }

    /** getContainer */
    public Container m_39261_() {
        return container;
    }

    /** getContainer (readable name) */
    public Container getContainer() {
        return m_39261_();
    }

    /** The three-row chest menu's type (no caller names it; kept here for threeRows). */
    private static final MenuType<ChestMenu> THREE_ROWS_TYPE = new MenuType<>();

    /** threeRows: a 27-slot chest menu over the container. */
    public static ChestMenu m_39237_(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(THREE_ROWS_TYPE, containerId, playerInventory, container, 3);
    }

    /** sixRows: a 54-slot chest menu over the container. */
    public static ChestMenu m_39246_(int containerId, Inventory playerInventory, Container container) {
        return new ChestMenu(MenuType.f_39962_, containerId, playerInventory, container, 6);
    }
}
