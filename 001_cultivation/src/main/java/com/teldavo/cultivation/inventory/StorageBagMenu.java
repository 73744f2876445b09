package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/** Container menu fixed to one sealed storage bag stack. */
public class StorageBagMenu extends AbstractContainerMenu {
    public static final int SLOT_PX = 18;     // one slot cell in pixels
    public static final int BAG_TOP = 22;     // y of the bag-grid area top
    public static final int SCROLLBAR_WIDTH = 16;

    private final ItemTier tier;
    private final ItemStack bagStack;
    private final int bagSlotIndex;
    private final SimpleContainer bagContainer;
    private final int gridCols;
    private final int gridRows;
    private final int visibleRows;

    private final DataSlot autoPickupData = DataSlot.m_39401_();
    private final DataSlot rowOffsetData = DataSlot.m_39401_();

    /** Client-side factory: reads the tier and the bag's inventory slot from the buffer. */
    public static StorageBagMenu fromNetwork(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // The tier travels as its ordinal, so the enum order must match on both sides, and an
        // out-of-range value throws here. The tier is read before the slot index, so the writer
        // must use the same order.
        ItemTier tier = ItemTier.values()[buf.m_130242_()];
        int bagSlot = buf.m_130242_();
        // The client binds to whatever stack its own copy of the inventory holds at that slot
        // index.
        return new StorageBagMenu(id, playerInv, playerInv.m_8020_(bagSlot), bagSlot, tier);
    }

    /** Opens the menu on the bag stack held in the given player-inventory slot. */
    public StorageBagMenu(int id, Inventory playerInv, ItemStack bagStack, int bagSlotIndex, ItemTier tier) {
        super(ModMenuTypes.STORAGE_BAG.get(), id);
        this.tier = tier;
        this.bagStack = bagStack;
        this.bagSlotIndex = bagSlotIndex;

        this.gridCols = StorageBagItem.columsFor(tier);
        this.gridRows = StorageBagItem.rowsFor(tier);
        this.visibleRows = StorageBagItem.visibleRowsFor(tier);
        this.bagContainer = StorageBagItem.loadContainer(bagStack, tier);

        // On the server, write the bag's items back onto the stack whenever the contents change.
        if (!playerInv.f_35978_.m_9236_().f_46443_) {
            bagContainer.m_19164_(c -> StorageBagItem.saveContainer(bagStack, bagContainer));
        }
        autoPickupData.m_6422_(StorageBagItem.isAutoPickupEnabled(bagStack) ? 1 : 0);
        rowOffsetData.m_6422_(0);
        // Both values are registered as data slots so the client sees the server's auto-pickup
        // flag and scroll offset.
        m_38895_(autoPickupData);
        m_38895_(rowOffsetData);

        // Bag grid, centred within the content area (which excludes the immortal tier's scroll bar).
        int bagLeft = bagGridLeft(tier);
        // Only the visible rows get menu slots, so bag slots are menu ids 0 to bagSlotCount()-1.
        // The 27 inventory slots follow, then the 9 hotbar slots. Quick-move relies on this order.
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int x = bagLeft + 1 + col * SLOT_PX;
                int y = BAG_TOP + 1 + row * SLOT_PX;
                // A scrollable grid reuses one fixed window of slots whose container index follows
                // the row offset. A non-scrollable grid maps each slot straight to its container
                // index.
                if (isScrollable()) {
                    m_38897_(new WindowedBagSlot(bagContainer, col, row, x, y));
                } else {
                    m_38897_(new BagSlot(bagContainer, row * gridCols + col, x, y));
                }
            }
        }

        // Player inventory (3 rows of 9 + 1 hotbar). The slot holding this very bag is locked,
        // so it cannot be taken out or replaced while the menu is bound to it.
        int playerInvTop = inventoryTop(tier);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the three main rows; 0 to 8 are the hotbar.
                int invIndex = 9 + row * 9 + col;
                m_38897_(makePlayerSlot(playerInv, invIndex, inventoryLeft(tier) + 1 + col * SLOT_PX, playerInvTop + 1 + row * SLOT_PX));
            }
        }
        // 58 = 3 rows * 18 px + a 4 px gap above the hotbar.
        int hotbarTop = playerInvTop + 58;
        for (int col = 0; col < 9; col++) {
            m_38897_(makePlayerSlot(playerInv, col, inventoryLeft(tier) + 1 + col * SLOT_PX, hotbarTop + 1));
        }
    }

    /** A player-inventory slot; the one holding the open bag can be neither picked up nor placed into. */
    private Slot makePlayerSlot(Inventory inv, int invIndex, int x, int y) {
        // Only the slot whose inventory index equals bagSlotIndex is locked; every other slot
        // behaves normally.
        if (invIndex == bagSlotIndex) {
            return new Slot(inv, invIndex, x, y) {
                @Override public boolean m_8010_(@NotNull Player player) { return false; }
                @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
            };
        }
        return new Slot(inv, invIndex, x, y);
    }

    /** Menu width in pixels (player inventory = 9*18 = 162). */
    public static int imageWidthFor(ItemTier tier) {
        int cols = StorageBagItem.columsFor(tier);
        // At least 176 wide, otherwise the grid plus 24 px of margin. For example, 9 columns give
        // max(176, 162 + 24) = 186, and the immortal tier adds 16 for the scroll bar.
        int base = Math.max(176, cols * SLOT_PX + 24);
        return tier == ItemTier.IMMORTAL ? base + SCROLLBAR_WIDTH : base;
    }

    /** Menu height: bag window + gap + 3-row player inventory + gap + hotbar + padding. */
    public static int imageHeightFor(ItemTier tier) {
        // Example with 6 visible rows: 22 + 108 = 130, then 146, then 204, and the final height is
        // 204 + 18 + 10 = 232.
        int bagWindowBottom = BAG_TOP + StorageBagItem.visibleRowsFor(tier) * SLOT_PX;
        int playerInvTop = bagWindowBottom + 16;
        int hotbarTop = playerInvTop + 58;
        return hotbarTop + SLOT_PX + 10;
    }

    private static int contentWidth(ItemTier tier) {
        // The scroll bar is excluded so that centring ignores it.
        return imageWidthFor(tier) - (tier == ItemTier.IMMORTAL ? SCROLLBAR_WIDTH : 0);
    }

    public static int bagGridLeft(ItemTier tier) {
        // Integer division rounds the left margin down. For example, (186 - 9 * 18) / 2 = 12.
        return (contentWidth(tier) - StorageBagItem.columsFor(tier) * SLOT_PX) / 2;
    }

    public static int inventoryLeft(ItemTier tier) {
        return (contentWidth(tier) - 9 * SLOT_PX) / 2;
    }

    public static int inventoryTop(ItemTier tier) {
        // 12 + 4 is the same 16 px gap that imageHeightFor uses, so the two must change together.
        return BAG_TOP + StorageBagItem.visibleRowsFor(tier) * SLOT_PX + 12 + 4;
    }

    public ItemTier tier() { return tier; }
    public int gridCols() { return gridCols; }
    public int gridRows() { return gridRows; }
    public int visibleRows() { return visibleRows; }
    public boolean isScrollable() { return gridRows > visibleRows; }
    /**
     * This is 0 when the grid is not scrollable.
     */
    public int maxRowOffset() { return gridRows - visibleRows; }
    public int rowOffset() { return rowOffsetData.m_6501_(); }
    public boolean isAutoPickupOn() { return autoPickupData.m_6501_() != 0; }
    /**
     * This counts the menu's bag slots (the visible window), not the whole container.
     */
    public int bagSlotCount() { return gridCols * visibleRows; }

    public void setRowOffset(int offset) {
        // Clamped to [0, maxRowOffset()], so a non-scrollable bag always stays at 0.
        rowOffsetData.m_6422_(Mth.m_14045_(offset, 0, maxRowOffset()));
    }

    public void setAutoPickup(boolean enabled) {
        StorageBagItem.setAutoPickupEnabled(bagStack, enabled);
        autoPickupData.m_6422_(enabled ? 1 : 0);
    }

    public boolean isFor(ItemStack stack) {
        // Reference identity: an equal but different stack does not match.
        return stack == bagStack;
    }

    /** Auto-pickup insertion: returns the leftover stack. */
    public ItemStack insertFromPickup(ItemStack stack) {
        if (!StorageBagItem.isStorableInBag(stack)) return stack;
        // This inserts anywhere in the container, including rows outside the visible window, and
        // returns what did not fit.
        return bagContainer.m_19173_(stack);
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Block number-key swaps that target the inventory slot holding the open bag.
        if (clickType == ClickType.SWAP) {
            // For a swap, the button is the target inventory index: 0 to 8 for the hotbar, 40 for
            // the offhand.
            int swapIndex = button == 40 ? 40 : button;
            if (swapIndex == bagSlotIndex) return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The menu stays valid only while that exact stack object sits in the slot and is still a
        // storage bag. Moving or replacing it closes the menu.
        return player.m_150109_().m_8020_(bagSlotIndex) == bagStack
                && bagStack.m_41720_() instanceof StorageBagItem;
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack current = slot.m_7993_();
        // The copy is kept so the count before the move can be compared and returned.
        ItemStack original = current.m_41777_();
        int bagSlots = bagSlotCount();

        if (index < bagSlots) {
            // Bag slot -> player inventory (hotbar preferred, matching vanilla).
            if (!this.m_38903_(current, bagSlots, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Player slot -> seal into the bag; reject when the bag is full or the item is not storable.
            if (!StorageBagItem.isStorableInBag(current)) return ItemStack.f_41583_;
            // A copy is inserted so the slot's own stack shrinks only by what actually fitted.
            ItemStack rest = bagContainer.m_19173_(current.m_41777_());
            // If nothing fitted, return empty so the shift-click loop stops.
            if (rest.m_41613_() == current.m_41613_()) return ItemStack.f_41583_;
            current.m_41764_(rest.m_41613_());
        }

        if (current.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // When the count did not change, returning empty keeps the caller from repeating the move.
        if (current.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, current);
        return original;
    }

    /** A bag-grid slot that only accepts sealable stacks. */
    private static class BagSlot extends Slot {
        BagSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return StorageBagItem.isStorableInBag(stack);
        }
    }

    /**
     * A bag-grid slot at a fixed position in the visible window; the container index it
     * reads and writes follows the current scroll offset.
     */
    private class WindowedBagSlot extends Slot {
        private final int col;
        private final int rowInWindow;

        WindowedBagSlot(Container container, int col, int rowInWindow, int x, int y) {
            // The index passed to the superclass is only the initial window position; the
            // overrides below always use containerIndex().
            super(container, rowInWindow * gridCols + col, x, y);
            this.col = col;
            this.rowInWindow = rowInWindow;
        }

        private int containerIndex() {
            // Example: with 9 columns, window row 2 and offset 3, the index is (2 + 3) * 9 + col =
            // 45 + col.
            return (rowInWindow + rowOffset()) * gridCols + col;
        }

        @Override public int m_150661_() { return containerIndex(); }
        public int getSlotIndex() { return containerIndex(); }
        @Override @NotNull public ItemStack m_7993_() { return bagContainer.m_8020_(containerIndex()); }
        /**
         * The has-item check follows the scrolled position, not the index stored in the
         * superclass.
         */
        @Override public boolean m_6657_() { return !m_7993_().m_41619_(); }
        @Override public void m_5852_(@NotNull ItemStack stack) {
            bagContainer.m_6836_(containerIndex(), stack);
            m_6654_();
        }
        @Override @NotNull public ItemStack m_6201_(int amount) {
            return bagContainer.m_7407_(containerIndex(), amount);
        }
        @Override public boolean m_5857_(@NotNull ItemStack stack) {
            return StorageBagItem.isStorableInBag(stack);
        }
    }
}
