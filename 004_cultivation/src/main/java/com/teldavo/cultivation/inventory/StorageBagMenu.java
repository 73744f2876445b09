package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.function.IntConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;

/**
 * The storage bag's grid GUI. The bag contents are loaded into a {@link SimpleContainer}
 * that saves itself back into the bag ItemStack on the server, and the slot holding
 * the bag itself is locked so it can't be moved or nested into itself.
 *
 * <p>Layout mirrors vanilla: bag grid, then a player-inventory block + hotbar.
 *
 * <p><b>Scrollable bags.</b> When a tier has more rows than fit on screen, only
 * {@link #visibleRows()} rows are materialised as slots, a single integer
 * {@link #rowOffset()} picks which rows are shown, and {@code rows - visibleRows}
 * decides how far the window can scroll. The offset is synced to the client via a
 * {@link DataSlot} (same channel as the auto-pickup toggle), so the screen can
 * read the current offset and position its scrollbar. The bag <em>contents</em>
 * still live in {@link #bagContainer} keyed 0..size-1; only the on-screen window
 * shifts.
 */
public class StorageBagMenu extends AbstractContainerMenu {
    public static final int SLOT_PX = 18;
    public static final int BAG_TOP = 22;
    /** Width of the scrollbar strip a scrollable bag reserves on the right of the GUI. */
    public static final int SCROLLBAR_WIDTH = 16;
    /** Width of the scrollbar track. */
    public static final int SCROLLBAR_TRACK_WIDTH = 10;

    private final ItemTier tier;
    /**
     * The reference is kept for the identity checks in isFor and the validity check, not only for
     * saving.
     */
    private final ItemStack bagStack;
    private final int bagSlotIndex;
    private final SimpleContainer bagContainer;

    /** Bag-grid columns for this tier. */
    private final int gridCols;
    /** Total bag-grid rows for this tier. */
    private final int gridRows;
    /** On-screen bag-grid rows for this tier. */
    private final int visibleRows;

    /** {@code 1} when auto-pickup is enabled, {@code 0} otherwise. */
    private final DataSlot autoPickupData = DataSlot.m_39401_();
    /** Index of the top visible bag-grid row; {@code 0} for non-scrollable bags. */
    private final DataSlot rowOffsetData = DataSlot.m_39401_();

    /** Revision counter bumped each time a server-side scroll is applied. */
    private final DataSlot scrollSyncData = DataSlot.m_39401_();

    // DataSlot ids follow the order the slots are added; never reorder these.
    public static final int AUTO_PICKUP_DATA_ID = 0;
    public static final int ROW_OFFSET_DATA_ID = 1;
    public static final int SCROLL_SYNC_DATA_ID = 2;

    /** The server player this menu is open for, used to push the row offset to
     *  the client ahead of the slot list (see {@link #setRowOffset}). {@code null}
     *  on the client side. */
    private final ServerPlayer serverPlayer;

    private int pendingScrollOffset;
    private boolean pendingScrollIntent;
    /**
     * Long.MIN_VALUE can never equal an accepted game time, because negative times are rejected,
     * so the first scroll request is always applied at once.
     */
    private long lastAppliedScrollTick = Long.MIN_VALUE;

    /** Client-side state for a scroll request still waiting for the server's revision bump. */
    private boolean clientScrollPending;
    private int clientScrollSyncBaseline;
    private int clientScrollPendingTicks;
    public static final int CLIENT_SCROLL_ACK_TIMEOUT_TICKS = 40;

    /** One-shot warning when a windowed slot resolves to an index outside its container. */
    private boolean warnedWindowIndexOutOfRange;

    /**
     * This is null except on a GameTest server. When set, it replaces the real packet send.
     */
    private IntConsumer rowOffsetPacketSinkForGameTest;

    /** Network constructor: {@code [varint tier][varint bagSlotIndex]}. */
    public static StorageBagMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // The read order, tier ordinal then bag slot, must match the writer. An unknown ordinal
        // throws.
        ItemTier tier = ItemTier.values()[buf.m_130242_()];
        int bagSlot = buf.m_130242_();
        return new StorageBagMenu(id, playerInventory, playerInventory.m_8020_(bagSlot), bagSlot, tier);
    }

    public StorageBagMenu(int id, Inventory playerInventory, ItemStack bagStack, int bagSlotIndex, ItemTier tier) {
        super(ModMenuTypes.STORAGE_BAG.get(), id);
        this.tier = tier;
        this.bagStack = bagStack;
        this.bagSlotIndex = bagSlotIndex;

        this.gridCols = StorageBagItem.columsFor(tier);
        this.bagContainer = StorageBagItem.loadContainer(bagStack, tier);
        // Integer division: 54 slots over 9 columns gives 6 rows. A remainder of slots past the
        // last full row is never shown.
        this.gridRows = bagContainer.m_6643_() / gridCols;
        this.visibleRows = StorageBagItem.visibleRowsFor(tier);

        // Server side: save the contents back into the bag stack whenever the container changes.
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            // This saves only on the server, on every container change, so the stack always holds
            // the latest contents.
            bagContainer.m_19164_(c -> StorageBagItem.saveContainer(bagStack, bagContainer, playerInventory.f_35978_));
        }

        // A null here marks the client side. Every server-only path below checks it.
        this.serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer sp ? sp : null;

        autoPickupData.m_6422_(StorageBagItem.isAutoPickupEnabled(bagStack) ? 1 : 0);
        rowOffsetData.m_6422_(0);
        // Registration order gives the data ids 0, 1 and 2, which must equal the *_DATA_ID
        // constants.
        m_38895_(autoPickupData);
        m_38895_(rowOffsetData);
        m_38895_(scrollSyncData);

        // Bag grid (centred horizontally; windowed to visibleRows()).
        // Scrollable bags reserve the scrollbar column on the right, so the grid is
        // centred in the content area (imageWidth minus the strip).
        int bagLeft = bagGridLeft(tier);
        // Bag cells must be added first, because quick-move treats any index below bagSlotCount()
        // as a bag cell.
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < gridCols; col++) {
                int x = bagLeft + 1 + col * SLOT_PX;
                int y = BAG_TOP + 1 + row * SLOT_PX;
                if (isScrollable()) {
                    m_38897_(new WindowedBagSlot(bagContainer, col, row, x, y));
                } else {
                    m_38897_(new BagSlot(bagContainer, row * gridCols + col, x, y));
                }
            }
        }

        // Player inventory (3 rows of 9).
        int invLeft = inventoryLeft(tier);
        int invTop = inventoryTop(tier);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Rows 9 to 35 of the player inventory form the main block. Hotbar indices 0 to 8
                // follow below.
                int invIndex = 9 + row * 9 + col;
                m_38897_(makePlayerSlot(playerInventory, invIndex, invLeft + 1 + col * SLOT_PX, invTop + 1 + row * SLOT_PX));
            }
        }
        // Hotbar (with the bag slot locked — never a valid transfer target).
        for (int col = 0; col < 9; col++) {
            // 58 is the three 18px rows (54) plus a 4px gap above the hotbar.
            m_38897_(makePlayerSlot(playerInventory, col, invLeft + 1 + col * SLOT_PX, invTop + 58 + 1));
        }
    }

    /** Player-inventory slot; the carried bag's own slot rejects all transfers in/out. */
    private Slot makePlayerSlot(Inventory inv, int invIndex, int x, int y) {
        // The same locked slot is built wherever the bag sits, main block or hotbar.
        if (invIndex == bagSlotIndex) {
            return new Slot(inv, invIndex, x, y) {
                @Override
                public boolean m_8010_(@NotNull Player player) {
                    return false;
                }

                @Override
                public boolean m_5857_(@NotNull ItemStack stack) {
                    return false;
                }
            };
        }
        return new Slot(inv, invIndex, x, y);
    }

    // ---------------------------------------------------------------------
    // Layout helpers — pure functions of the tier, shared with the screen so
    // the slots, the drawn labels/scrollbar, and the background texture agree.
    // ---------------------------------------------------------------------

    /** {@code true} when this tier's full grid is taller than one screen window. */
    public static boolean scrollableTier(ItemTier tier) {
        return StorageBagItem.rowsFor(tier) > StorageBagItem.visibleRowsFor(tier);
    }

    /** GUI width in pixels for a tier. Scrollable bags add a scrollbar column on the right. */
    public static int imageWidthFor(ItemTier tier) {
        int cols = StorageBagItem.columsFor(tier);
        // The width is at least 176. Example: 12 columns give 12*18+24 = 240, plus 16 if
        // scrollable = 256.
        int base = Math.max(176, cols * SLOT_PX + 24);
        return scrollableTier(tier) ? base + SCROLLBAR_WIDTH : base;
    }

    /** GUI height in pixels for a tier (bag window + gutter + player rows + paddings). */
    public static int imageHeightFor(ItemTier tier) {
        // Example: 6 visible rows put inventoryTop at 22+108+16 = 146, so the height is
        // 146+54+4+18+10 = 232.
        return inventoryTop(tier) + 3 * SLOT_PX + 4 + SLOT_PX + 10;
    }

    /**
     * Horizontal span the grid/labels are centred in: the full width minus the
     * scrollbar column on a scrollable bag. Non-scrollable bags have no strip, so
     * this is just {@link #imageWidthFor}.
     */
    private static int contentWidth(ItemTier tier) {
        return imageWidthFor(tier) - (scrollableTier(tier) ? SCROLLBAR_WIDTH : 0);
    }

    /** GUI-relative left x of the bag grid for a tier (centred in the content area). */
    public static int bagGridLeft(ItemTier tier) {
        // Integer division floors odd remainders. Example: width 176 with 9 columns gives
        // (176-162)/2 = 7.
        return (contentWidth(tier) - StorageBagItem.columsFor(tier) * SLOT_PX) / 2;
    }

    /** GUI-relative left x of the player inventory for a tier — mirrors {@link #bagGridLeft}. */
    public static int inventoryLeft(ItemTier tier) {
        return (contentWidth(tier) - 9 * SLOT_PX) / 2;
    }

    /** GUI-relative top y of the player inventory for a tier (below the bag grid plus a gutter). */
    public static int inventoryTop(ItemTier tier) {
        return BAG_TOP + StorageBagItem.visibleRowsFor(tier) * SLOT_PX + 16;
    }

    /** GUI-relative left x of the scrollbar strip. */
    public static int scrollbarLeft(ItemTier tier) {
        // The strip starts 2px in from the right edge of the GUI.
        return imageWidthFor(tier) - SCROLLBAR_WIDTH - 2;
    }

    // ---------------------------------------------------------------------

    public ItemTier tier() {
        return tier;
    }

    /** Bag-grid columns for this tier. */
    public int gridCols() {
        return gridCols;
    }

    /** Total bag-grid rows for this tier (the scrollable range). */
    public int gridRows() {
        return gridRows;
    }

    /** On-screen bag-grid rows for this tier. */
    public int visibleRows() {
        return visibleRows;
    }

    /** {@code true} when this bag uses the windowed / scrollable layout. */
    public boolean isScrollable() {
        return gridRows > visibleRows;
    }

    /** The furthest the window can scroll; {@code 0} for a non-scrollable bag. */
    public int maxRowOffset() {
        // For a tier whose rows exactly fit the window, this is 0.
        return gridRows - visibleRows;
    }

    /** Current top visible row (client value is synced from the server). Non-scrollable bags return 0. */
    public int rowOffset() {
        return rowOffsetData.m_6501_();
    }

    /** Auto-pickup state — reads the synced copy on the client, the live one on the server. */
    public boolean isAutoPickupOn() {
        return autoPickupData.m_6501_() != 0;
    }

    public int bagSlotCount() {
        return gridCols * visibleRows;
    }

    /**
     * Scroll the windowed grid to {@code offset} (clamped). Syncs to the client via
     * the row-offset {@link DataSlot} so the open screen reflects it.
     *
     * <p>Slot stack updates are keyed by slot index, so on the server a changed
     * offset is pushed to the client immediately (ahead of the slot updates), and
     * every visible slot's remote copy is invalidated so the next sync resends the
     * correct window contents.
     */
    public void setRowOffset(int offset) {
        int clamped = Mth.m_14045_(offset, 0, maxRowOffset());
        boolean changed = clamped != rowOffsetData.m_6501_();
        rowOffsetData.m_6422_(clamped);
        // The packet goes out only when the offset actually moved. The window is invalidated on
        // every call, even a repeated or clamped-away one.
        if (changed) {
            sendRowOffsetAheadOfSlots(clamped);
        }
        invalidateVisibleWindowForRemote();
    }

    /**
     * Overwrite the remote copy of every visible bag slot with a marker stack so the
     * next {@code broadcastChanges} resends the real window contents. Server only.
     */
    private void invalidateVisibleWindowForRemote() {
        if (serverPlayer == null) {
            return;
        }
        // The bag window occupies menu slots 0 to bagSlotCount()-1, because the grid is added
        // before the player slots.
        for (int i = 0; i < bagSlotCount(); i++) {
            m_150404_(i, remoteResyncMarker());
        }
    }

    /**
     * Marker stack that never matches a real slot stack, forcing a resync of that slot.
     */
    private static ItemStack remoteResyncMarker() {
        ItemStack marker = new ItemStack(Items.f_42127_);
        // The custom tag keeps the marker from matching any real stack without it, so every
        // visible slot compares as changed.
        marker.m_41784_().m_128379_("TeldavoRemoteResync", true);
        return marker;
    }

    private void sendRowOffsetAheadOfSlots(int clamped) {
        if (rowOffsetPacketSinkForGameTest != null) {
            rowOffsetPacketSinkForGameTest.accept(clamped);
        } else if (serverPlayer != null) {
            // This is sent directly instead of waiting for the data-slot sync, so the client
            // re-points its windowed cells before the slot stacks for the new window arrive.
            serverPlayer.f_8906_.m_9829_(new ClientboundContainerSetDataPacket(this.f_38840_, ROW_OFFSET_DATA_ID, clamped));
        }
    }

    /**
     * Server-side scroll request, applied at most once per game tick. A second
     * request in the same tick is remembered and applied on the next
     * {@link #m_38946_} of a later tick.
     *
     * @return {@code true} when the scroll was applied immediately, {@code false}
     *         when queued or rejected.
     */
    public boolean queueScrollIntent(int offset, long gameTime) {
        // Requests are refused on the client, for non-scrollable bags and for negative game times.
        if (serverPlayer == null || !isScrollable() || gameTime < 0L) {
            return false;
        }
        // This is stored before the same-tick check, so a queued request keeps the newest offset.
        pendingScrollOffset = offset;
        // A second request in a tick already used is queued. Later requests in that same tick
        // overwrite pendingScrollOffset, so only the last offset is applied.
        if (lastAppliedScrollTick == gameTime) {
            pendingScrollIntent = true;
            return false;
        }
        pendingScrollIntent = false;
        lastAppliedScrollTick = gameTime;
        applyScrollNow(offset);
        return true;
    }

    private void applyScrollNow(int offset) {
        setRowOffset(offset);
        scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
        // pendingScrollIntent is already false here, so this call only runs the base sync with the
        // new offset.
        m_38946_();
    }

    /**
     * Apply a scroll that was queued because another scroll was already applied
     * in the same game tick.
     */
    @Override
    public void m_38946_() {
        if (pendingScrollIntent && serverPlayer != null) {
            long now = serverPlayer.m_9236_().m_46467_();
            // A queued scroll waits until the level time has moved past the tick of the last
            // applied scroll. Calls within that tick leave it queued.
            if (lastAppliedScrollTick != now) {
                pendingScrollIntent = false;
                lastAppliedScrollTick = now;
                setRowOffset(pendingScrollOffset);
                // The revision is bumped after the offset is set, matching applyScrollNow, so a
                // client waiting on the revision sees the new offset alongside it.
                scrollSyncData.m_6422_(scrollSyncData.m_6501_() + 1);
            }
        }
        super.m_38946_();
    }

    public int scrollSyncRevision() {
        return scrollSyncData.m_6501_();
    }

    /**
     * Client side: mark a scroll as pending until the server bumps
     * {@link #scrollSyncRevision()} or the acknowledgement timeout fires.
     */
    public void beginClientScrollIntent() {
        clientScrollPending = true;
        clientScrollSyncBaseline = scrollSyncData.m_6501_();
        clientScrollPendingTicks = 0;
    }

    public boolean clientScrollPending() {
        // Any change from the baseline counts as the acknowledgement, not only +1. Several server
        // scrolls in a row still clear the flag.
        if (clientScrollPending && scrollSyncData.m_6501_() != clientScrollSyncBaseline) {
            clientScrollPending = false;
            clientScrollPendingTicks = 0;
        }
        return clientScrollPending;
    }

    public void tickClientScrollWatchdog() {
        if (!clientScrollPending) {
            return;
        }
        // The counter is pre-incremented, so with a limit of 40 the pending flag clears on the
        // 41st watchdog tick without a revision change.
        if (++clientScrollPendingTicks > CLIENT_SCROLL_ACK_TIMEOUT_TICKS) {
            clientScrollPending = false;
            clientScrollPendingTicks = 0;
        }
    }

    /** GameTest-only seam: redirect server row-offset packets to a capture sink. */
    public void setRowOffsetPacketSinkForGameTest(IntConsumer sink) {
        // This throws anywhere but a GameTest server, so the sink stays null in normal play.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        this.rowOffsetPacketSinkForGameTest = sink;
    }

    /** GameTest-only seam: replay a client DataSlot update onto this menu. */
    public void applyClientDataForGameTest(int id, int value) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        this.m_7511_(id, value);
    }

    /** Toggle auto-pickup from the GUI checkbox (server-authoritative; synced back). */
    public void setAutoPickup(boolean enabled) {
        StorageBagItem.setAutoPickupEnabled(bagStack, enabled);
        autoPickupData.m_6422_(enabled ? 1 : 0);
    }

    /** {@code true} if this menu is for the given bag ItemStack instance. */
    public boolean isFor(ItemStack stack) {
        // This compares identity, not stack equality. An equal copy of the bag does not match.
        return stack == bagStack;
    }

    /**
     * Auto-pickup merge: try to insert a collected stack into this bag's container.
     * Non-storable stacks are returned unchanged.
     *
     * @return the remainder that did not fit.
     */
    public ItemStack insertFromPickup(ItemStack stack) {
        // A non-storable stack is returned as the same instance, untouched.
        if (!StorageBagItem.isStorableInBag(stack)) {
            return stack;
        }
        return bagContainer.m_19173_(stack);
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Block a hotbar swap with the carried bag's own slot so the bag can't be moved
        // or nested; swaps with every other hotbar slot stay allowed.
        if (clickType == ClickType.SWAP) {
            // The swap button is compared directly with the bag's inventory index. 40 is the
            // offhand, and 0 to 8 are hotbar slots.
            int swapIndex = (button == 40) ? 40 : button;
            if (swapIndex == bagSlotIndex) {
                return;
            }
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The menu stays valid only while that exact stack instance is still in its slot and is
        // still a storage bag.
        return player.m_150109_().m_8020_(bagSlotIndex) == bagStack
                && bagStack.m_41720_() instanceof StorageBagItem;
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack current = slot.m_7993_();
        ItemStack original = current.m_41777_();
        int bagSlots = bagSlotCount();
        if (index < bagSlots) {
            // bag slot → player inventory (the carried bag slot itself rejects INSERT)
            if (!this.m_38903_(current, bagSlots, this.f_38839_.size(), true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // player → bag (only storable items)
            if (!StorageBagItem.isStorableInBag(current)) {
                return ItemStack.f_41583_;
            }
            // A copy is inserted, so the slot stack changes only through the setCount with the
            // remainder below.
            ItemStack rest = bagContainer.m_19173_(current.m_41777_());
            // Returning empty when nothing fit stops the shift-click loop.
            if (rest.m_41613_() == current.m_41613_()) {
                return ItemStack.f_41583_;
            }
            current.m_41764_(rest.m_41613_());
        }
        if (current.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count also returns empty, so quick-move is not repeated.
        if (current.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, current);
        // The pre-move copy is returned, as the quick-move contract expects.
        return original;
    }

    /**
     * A bag-grid slot that only accepts items the bag allows to be stored.
     */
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
     * One on-screen cell of a scrollable bag's window. It binds a fixed screen
     * cell ({@link #rowInWindow}, {@link #col}) to a moving container slot: the
     * container index is recomputed from the live {@link #rowOffset()}, so
     * scrolling re-points the existing cells instead of rebuilding the slot list.
     * An index out of range reads as blank.
     */
    private class WindowedBagSlot extends Slot {
        private final int col;
        private final int rowInWindow;

        WindowedBagSlot(Container container, int col, int rowInWindow, int x, int y) {
            // Initial container slot is unused — the index is always recomputed
            // from the live rowOffset.
            super(container, rowInWindow * StorageBagMenu.this.gridCols + col, x, y);
            this.col = col;
            this.rowInWindow = rowInWindow;
        }

        private int containerIndex() {
            // Example: offset 2, 9 columns, window row 1, column 3 gives (1+2)*9+3 = 30.
            return (rowInWindow + StorageBagMenu.this.rowOffset()) * StorageBagMenu.this.gridCols + col;
        }

        /**
         * Index guard shared by every container access: logs once and returns
         * {@code false} instead of letting the container throw on a bad index.
         */
        private boolean indexInRange(int index) {
            // The warning flag lives on the menu, so one bad index logs once for all cells, not
            // once per cell.
            boolean inRange = index >= 0 && index < this.f_40218_.m_6643_();
            if (!inRange && !warnedWindowIndexOutOfRange) {
                warnedWindowIndexOutOfRange = true;
                TeldavoCultivationMod.LOGGER.warn(
                        "[teldavo_cultivation] storage bag window index {} is outside a container of {} (offset {}, cols {}); the cell stays blank until the next scroll resync",
                        index, this.f_40218_.m_6643_(), StorageBagMenu.this.rowOffset(), StorageBagMenu.this.gridCols);
            }
            return inRange;
        }

        @Override
        public int m_150661_() {
            return containerIndex();
        }

        /**
         * Both index accessors report the live container index, not the index passed to the
         * constructor.
         */
        @Override
        public int getSlotIndex() {
            return containerIndex();
        }

        @Override
        @NotNull
        public ItemStack m_7993_() {
            int index = containerIndex();
            return indexInRange(index) ? this.f_40218_.m_8020_(index) : ItemStack.f_41583_;
        }

        @Override
        public boolean m_6657_() {
            // This is derived from the guarded read, so an out-of-range cell reports no item.
            return !m_7993_().m_41619_();
        }

        @Override
        public void m_5852_(@NotNull ItemStack stack) {
            int index = containerIndex();
            if (indexInRange(index)) {
                this.f_40218_.m_6836_(index, stack);
            }
            // setChanged still runs when the index is out of range and the write is dropped.
            this.m_6654_();
        }

        @Override
        @NotNull
        public ItemStack m_6201_(int amount) {
            int index = containerIndex();
            return indexInRange(index) ? this.f_40218_.m_7407_(index, amount) : ItemStack.f_41583_;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return StorageBagItem.isStorableInBag(stack);
        }
    }
}
