/*
 * Builds the menu for a storage bag held in the player's inventory. The bag's contents are loaded
 * into a container. A window of visible rows is laid out as slots above the player's 27
 * main-inventory slots and 9 hotbar slots. Two synced data slots carry the auto-pickup flag and
 * the scroll row offset. When the bag has more rows than fit, each visible slot works out its
 * container index from the current row offset, so scrolling changes what the same slots show
 * without rebuilding them. The static layout methods give the screen and this constructor the same
 * pixel positions. Bag slots are added first, so in shift-click handling any slot index below
 * bagSlotCount() is a bag slot.
 */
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

/**
 * 储物袋容器 menu —— 可滚动网格 + 玩家物品栏。
 */
public class StorageBagMenu extends AbstractContainerMenu {

    /** 格子像素：16 格 + 2px 边框。 */
    public static final int SLOT_PX = 18;
    /** 储物格第一行在 GUI 内的 y —— 标题栏之下。 */
    public static final int BAG_TOP = 22;
    /** 滚动条宽度（含间距），可滚动背包才有。 */
    public static final int SCROLLBAR_WIDTH = 16;
    /** 滚动条轨道宽度。 */
    public static final int SCROLLBAR_TRACK_WIDTH = 10;
    /** 网格与物品栏之间的间隔。 */
    private static final int BAG_INV_GAP = 16;
    /** 底部留白（快捷栏下方）。 */
    private static final int BOTTOM_MARGIN = 10;
    /** 物品栏横向（9 列）居中用格子列数。 */
    private static final int INV_COLS = 9;

    private final ItemTier tier;
    private final ItemStack bagStack;
    /**
     * Inventory index of the bag stack. It is used to lock that player slot, to block number-key
     * swaps into it, and to re-check in the validity test that the bag has not moved.
     */
    private final int bagSlotIndex;
    private final SimpleContainer bagContainer;
    private final int gridCols;
    private final int gridRows;
    /**
     * Number of rows laid out as slots. gridRows may be larger, in which case the window scrolls.
     */
    private final int visibleRows;

    /**
     * Synced to the client as 1 or 0, so the screen can show the auto-pickup state without reading
     * the bag stack.
     */
    private final DataSlot autoPickupData = DataSlot.m_39401_();
    /** 可见窗口相对 NBT 全格的行偏移。 */
    private final DataSlot rowOffsetData = DataSlot.m_39401_();

    /** 客户端网络构造。 */
    public static StorageBagMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buf) {
        // Reads the tier ordinal and then the bag's inventory index, so the opening side must
        // write them in this same order. The client then takes the bag stack from its own
        // inventory at that index.
        ItemTier tier = ItemTier.values()[buf.m_130242_()];
        int bagSlotIndex = buf.m_130242_();
        return new StorageBagMenu(id, inventory, inventory.m_8020_(bagSlotIndex), bagSlotIndex, tier);
    }

    public StorageBagMenu(int id, Inventory playerInventory, ItemStack bagStack, int bagSlotIndex, ItemTier tier) {
        super(ModMenuTypes.STORAGE_BAG.get(), id);
        this.tier = tier;
        this.bagStack = bagStack;
        this.bagSlotIndex = bagSlotIndex;
        this.gridCols = StorageBagItem.columsFor(tier);
        this.bagContainer = StorageBagItem.loadContainer(bagStack, tier);
        // Rows in the stored container: its slot count divided by the tier's column count.
        this.gridRows = bagContainer.m_6643_() / gridCols;
        this.visibleRows = StorageBagItem.visibleRowsFor(tier);

        // Guarded by the level's client-side flag, so only the server menu registers the callback
        // that writes each container change back into the bag stack through saveContainer.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            bagContainer.m_19164_(c -> StorageBagItem.saveContainer(bagStack, bagContainer, playerInventory.f_35978_));
        }

        this.autoPickupData.m_6422_(StorageBagItem.isAutoPickupEnabled(bagStack) ? 1 : 0);
        this.rowOffsetData.m_6422_(0);
        // Both data slots are registered here so the menu keeps them in step with the client.
        // rowOffsetData starts at 0, the top of the grid.
        this.m_38895_(autoPickupData);
        this.m_38895_(rowOffsetData);

        // 可见行 × 列的储物格。
        int bagLeft = bagGridLeft(tier);
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                // Each slot sits one pixel inside its 18px cell. For example, with bagLeft 12,
                // column 2 is at x = 12 + 1 + 36 = 49.
                int x = bagLeft + 1 + col * SLOT_PX;
                int y = BAG_TOP + 1 + row * SLOT_PX;
                if (isScrollable()) {
                    // 可滚动：格槽始终映射到 NBT 偏移后的窗口位置。
                    this.m_38897_(new WindowedBagSlot(bagContainer, col, row, x, y));
                } else {
                    // 不可滚动：格槽一对一映射。
                    this.m_38897_(new BagSlot(bagContainer, row * gridCols + col, x, y));
                }
            }
        }

        // 玩家物品栏（居中于内容区）+ 快捷栏（紧随其下）。
        int invLeft = inventoryLeft(tier);
        int invTop = inventoryTop(tier);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < INV_COLS; col++) {
                // Main rows 0..2 map to inventory indexes 9..35; for example row 1, column 4 gives
                // 4 + 9 + 9 = 22. The hotbar below uses indexes 0..8.
                int invIndex = col + row * INV_COLS + INV_COLS;
                this.m_38897_(makePlayerSlot(playerInventory, invIndex,
                        invLeft + 1 + col * SLOT_PX, invTop + 1 + row * SLOT_PX));
            }
        }
        // The hotbar sits 4px below the three main rows. imageHeightFor uses the same formula, so
        // the GUI height matches.
        int hotbarTop = invTop + 3 * SLOT_PX + 4;
        for (int col = 0; col < INV_COLS; col++) {
            this.m_38897_(makePlayerSlot(playerInventory, col,
                    invLeft + 1 + col * SLOT_PX, hotbarTop + 1));
        }
    }

    /**
     * Returns a locked slot for the bag's own inventory index, so the bag can be neither picked up
     * nor replaced while its menu is open.
     */
    private Slot makePlayerSlot(Inventory inv, int invIndex, int x, int y) {
        // 装着中的储物袋所在槽不可取出也不可放入。
        if (invIndex == bagSlotIndex) {
            return new net.minecraft.world.inventory.Slot(inv, invIndex, x, y) {
                @Override public boolean m_8010_(@NotNull Player player) { return false; }
                @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
            };
        }
        return new net.minecraft.world.inventory.Slot(inv, invIndex, x, y);
    }

    // ── 静态布局计算 ──

    /** 是否可滚动：物品总行数 > 可见行数。 */
    public static boolean scrollableTier(ItemTier tier) {
        return StorageBagItem.rowsFor(tier) > StorageBagItem.visibleRowsFor(tier);
    }

    /** 该 tier 的 GUI 总宽度（可滚动时含滚动条）。 */
    public static int imageWidthFor(ItemTier tier) {
        // The width is at least 176: nine 18px cells plus 7px on each side. For example, 9 columns
        // give max(176, 162 + 24) = 186, and 202 once the 16px scrollbar column is added.
        int cols = StorageBagItem.columsFor(tier);
        int gridWidth = cols * SLOT_PX;
        // 至少放下 9 列物品栏的宽度。
        int minWidth = 9 * SLOT_PX + 2 * 7;
        int base = Math.max(minWidth, gridWidth + 24);
        return scrollableTier(tier) ? base + SCROLLBAR_WIDTH : base;
    }

    /** GUI 总高度。 */
    public static int imageHeightFor(ItemTier tier) {
        // Stacks the bag window, the gap, three inventory rows, the 4px hotbar offset, one hotbar
        // row and the bottom margin. For example, 6 visible rows give invTop = 22 + 108 + 16 =
        // 146, hotbarTop = 204 and a height of 232.
        int invTop = inventoryTop(tier);
        int hotbarTop = invTop + 3 * SLOT_PX + 4;
        return hotbarTop + SLOT_PX + BOTTOM_MARGIN;
    }

    /** 内容区（不含滚动条）宽度。 */
    private static int contentWidth(ItemTier tier) {
        return imageWidthFor(tier) - (scrollableTier(tier) ? SCROLLBAR_WIDTH : 0);
    }

    /**
     * Centres the grid in the content width. For example, 9 columns in a 186px content area start
     * at (186 - 162) / 2 = 12.
     */
    public static int bagGridLeft(ItemTier tier) {
        int cols = StorageBagItem.columsFor(tier);
        int gridWidth = cols * SLOT_PX;
        return (contentWidth(tier) - gridWidth) / 2;
    }

    /**
     * Centres the 162px inventory block the same way. With 13 columns the content width is 258, so
     * the inventory starts at 48 while the grid starts at 12.
     */
    public static int inventoryLeft(ItemTier tier) {
        int invWidth = 9 * SLOT_PX;
        return (contentWidth(tier) - invWidth) / 2;
    }

    public static int inventoryTop(ItemTier tier) {
        int bagRows = StorageBagItem.visibleRowsFor(tier);
        return BAG_TOP + bagRows * SLOT_PX + BAG_INV_GAP;
    }

    /** 滚动条轨道左边（位于内容区右侧）。 */
    public static int scrollbarLeft(ItemTier tier) {
        // Measured from the full image width, so it lands in the column that imageWidthFor adds
        // for scrollable tiers.
        return imageWidthFor(tier) - SCROLLBAR_WIDTH - 2;
    }

    // ── 屏幕可见属性 ──

    public ItemTier tier() { return tier; }
    public int gridCols() { return gridCols; }
    public int gridRows() { return gridRows; }
    public int visibleRows() { return visibleRows; }
    public boolean isScrollable() { return gridRows > visibleRows; }
    /**
     * The last offset at which the window still shows full rows. For example, 10 rows with 6
     * visible allow offsets 0..4.
     */
    public int maxRowOffset() { return gridRows - visibleRows; }
    public int rowOffset() { return rowOffsetData.m_6501_(); }
    public boolean isAutoPickupOn() { return autoPickupData.m_6501_() != 0; }
    /** 储物格槽数量 —— 即可见格数量。 */
    public int bagSlotCount() { return gridCols * visibleRows; }

    // ── 屏幕操作 ──

    public void setRowOffset(int offset) {
        // Clamps the offset to 0..maxRowOffset() before storing it. The data slot carries the
        // value to the other side, and WindowedBagSlot reads it on every access, so the visible
        // slots re-map at once.
        this.rowOffsetData.m_6422_(Mth.m_14045_(offset, 0, maxRowOffset()));
    }

    public void setAutoPickup(boolean enabled) {
        // Writes the flag into the bag stack first, then mirrors it in the data slot for the
        // screen.
        StorageBagItem.setAutoPickupEnabled(bagStack, enabled);
        this.autoPickupData.m_6422_(enabled ? 1 : 0);
    }

    /** 是否为本次打开的那只袋子。 */
    public boolean isFor(ItemStack stack) {
        // Compares by identity, so an equal but different stack does not count.
        return stack == bagStack;
    }

    /** 供自动拾取回调直接入包（不经过物品栏）。 */
    public ItemStack insertFromPickup(ItemStack stack) {
        // An unstorable stack comes back unchanged. Otherwise the container's add call returns
        // whatever did not fit as the remainder.
        if (!StorageBagItem.isStorableInBag(stack)) return stack;
        // 入包走完整容器，而非仅可见窗口段。
        return bagContainer.m_19173_(stack);
    }

    /** 禁止用数字键交换储物袋所在槽。 */
    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // For swap clicks, the button value is compared directly with the bag's inventory index. A
        // match drops the click before the base handling can move the bag.
        if (clickType == ClickType.SWAP) {
            int swapIndex = button == 40 ? 40 : button;
            if (swapIndex == this.bagSlotIndex) {
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    /**
     * The menu stays valid only while the very same stack object is still at bagSlotIndex and is
     * still a storage bag.
     */
    @Override
    public boolean m_6875_(@NotNull Player player) {
        // 校验 bag 槽仍然持有这只袋子 —— 丢出 / 移动即关闭界面。
        return player.m_150109_().m_8020_(this.bagSlotIndex) == this.bagStack
                && this.bagStack.m_41720_() instanceof StorageBagItem;
    }

    /** shift+click：储物格与物品栏互转。 */
    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        // Slot indexes below bagSlotCount() are bag slots because they were added first. Every
        // index after that is a player inventory slot.
        Slot slot = (Slot) this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();
        int bagSlots = bagSlotCount();

        if (index < bagSlots) {
            // 格 → 物品栏。
            if (!this.m_38903_(current, bagSlots, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!StorageBagItem.isStorableInBag(current)) return ItemStack.f_41583_;
            // A player stack is offered as a copy to the whole bag container, not only the visible
            // window. If the remainder is as large as the stack, nothing fit and the click ends.
            ItemStack rest = bagContainer.m_19173_(current.m_41777_());
            if (rest.m_41613_() == current.m_41613_()) {
                return ItemStack.f_41583_;
            }
            // The source stack shrinks to the remainder. For example, 64 offered with 40 accepted
            // leaves 24.
            current.m_41764_(rest.m_41613_());
        }

        // An emptied slot is cleared. Otherwise the slot is only marked changed, so the container
        // records the new count.
        if (current.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, which is reported as an empty result. Otherwise
        // the take callback runs and the pre-move copy is returned.
        if (current.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, current);
        return original;
    }

    // ── 内部 Slot ──

    /** 背包格槽 —— 只允许放入可入包的物品。 */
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
     * 可滚动背包的窗口格槽：实际存取的容器索引随当前行偏移变化。
     */
    private class WindowedBagSlot extends Slot {
        private final int col;
        private final int rowInWindow;

        WindowedBagSlot(Container container, int col, int rowInWindow, int x, int y) {
            // 基类索引为未滚动时的位置；实际存取委托给 containerIndex()。
            super(container, rowInWindow * gridCols + col, x, y);
            this.col = col;
            this.rowInWindow = rowInWindow;
        }

        private int containerIndex() {
            // Recomputed on every access from the live row offset. For example, 9 columns, window
            // row 2, offset 3 and column 4 give (2 + 3) * 9 + 4 = 49.
            return (rowInWindow + rowOffset()) * gridCols + col;
        }

        /**
         * Both index getters report the shifted container index, not the index given to the base
         * class.
         */
        public int m_150661_() { return containerIndex(); }

        @Override
        public int getSlotIndex() { return containerIndex(); }

        @Override
        @NotNull
        public ItemStack m_7993_() {
            // Reads, writes and removals all go straight to the container at the shifted index,
            // bypassing the base index fixed at construction.
            return f_40218_.m_8020_(containerIndex());
        }

        @Override
        public boolean m_6657_() {
            return !m_7993_().m_41619_();
        }

        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            f_40218_.m_6836_(containerIndex(), stack);
            // Marks the slot changed after each write so the container reports the change.
            m_6654_();
        }

        @NotNull
        public ItemStack m_6201_(int amount) {
            return f_40218_.m_7407_(containerIndex(), amount);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return StorageBagItem.isStorableInBag(stack);
        }
    }
}
