/*
 * A paged 9x6 view over a sect's treasury ledger, placed above the player's 27 main inventory
 * slots and 9 hotbar slots. The view slots hold copies that refreshFromAuthority rebuilds from
 * SectSavedData, and players can't place into them or take from them directly. On the server, each
 * click on a view slot becomes lists of withdrawals and deposits passed to commit. The carried
 * stack or inventory changes only after the ledger accepts exactly those counts, and the page is
 * rebuilt after every handled click. Page index and page count reach the client through two data
 * slots. Without a server player, clicks fall through to the default handling.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Server-authoritative paged rectangular view over the persistent sect treasury. */
public final class TreasuryMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 9;
    public static final int VISIBLE_ROWS = 6;
    /**
     * The 54 view slots are added first, so menu indices 0 to 53 are treasury cells and the player
     * inventory starts at 54.
     */
    public static final int VISIBLE_SLOTS = COLUMNS * VISIBLE_ROWS;
    /**
     * Only the initial page count, used until the first refresh replaces it with one computed from
     * the ledger size.
     */
    public static final int PAGE_COUNT = 6;
    public static final int SLOT_PX = 18;
    /**
     * View cells sit one pixel inside this origin: column 2, row 1 is drawn at x = 7 + 1 + 36 = 44
     * and y = 23 + 1 + 18 = 42.
     */
    public static final int TREASURY_LEFT = 7;
    public static final int TREASURY_TOP = 23;
    public static final int INVENTORY_TOP = 140;
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 222;
    public static final int BUTTON_PREVIOUS_PAGE = 0;
    public static final int BUTTON_NEXT_PAGE = 1;

    private final Inventory playerInventory;
    /**
     * Holds only a copy of the current page, so writes here never reach the ledger.
     */
    private final SimpleContainer view = new SimpleContainer(VISIBLE_SLOTS);
    private final String sectId;
    private final BlockPos entryPos;
    /**
     * Null on the client side, and every ledger access is gated on it.
     */
    @Nullable private final ServerPlayer serverPlayer;
    private final net.minecraft.world.inventory.DataSlot pageData =
        net.minecraft.world.inventory.DataSlot.m_39401_();
    private final net.minecraft.world.inventory.DataSlot totalPages =
        net.minecraft.world.inventory.DataSlot.m_39401_();

    public static TreasuryMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // Reads the sect id (at most 256 characters) and then the position, so the writer must
        // send them in that order.
        return new TreasuryMenu(id, inventory, buffer.m_130136_(256), buffer.m_130135_());
    }

    public TreasuryMenu(int id, Inventory playerInventory, String sectId, BlockPos entryPos) {
        super(ModMenuTypes.TREASURY.get(), id);
        this.playerInventory = playerInventory;
        // A null sect id becomes an empty string, and a null position becomes BlockPos.f_121853_.
        this.sectId = sectId == null ? "" : sectId;
        this.entryPos = entryPos == null ? BlockPos.f_121853_ : entryPos.m_7949_();
        this.serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer sp ? sp : null;
        // Both data slots are registered so the client's page buttons and labels follow the
        // server's page state.
        this.pageData.m_6422_(0);
        m_38895_(pageData);
        totalPages.m_6422_(PAGE_COUNT);
        m_38895_(totalPages);

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int c = 0; c < COLUMNS; c++) {
                m_38897_(new ViewSlot(view, row * COLUMNS + c,
                    TREASURY_LEFT + 1 + c * SLOT_PX, TREASURY_TOP + 1 + row * SLOT_PX));
            }
        }
        // Main inventory rows use indices 9 to 35, for example row 2, column 0 gives 9 + 18 + 0 =
        // 27, drawn at y = 140 + 36.
        for (int row = 0; row < 3; row++) {
            for (int c = 0; c < COLUMNS; c++) {
                m_38897_(new Slot(playerInventory, COLUMNS + row * COLUMNS + c,
                    8 + c * SLOT_PX, INVENTORY_TOP + row * SLOT_PX));
            }
        }
        // Hotbar indices 0 to 8 sit 58 pixels below the main inventory top.
        for (int c = 0; c < COLUMNS; c++) {
            m_38897_(new Slot(playerInventory, c, 8 + c * SLOT_PX, INVENTORY_TOP + 58));
        }
        // Only the server copy registers with the handler and fills its view; m_6877_ unregisters
        // it.
        if (serverPlayer != null) {
            SectTreasuryHandler.registerOpenMenu(serverPlayer, this);
            refreshFromAuthority();
        }
    }

    public String sectId() { return sectId; }
    public BlockPos entryPos() { return entryPos; }
    public int page() { return pageData.m_6501_(); }

    /**
     * Never below 1, even if the synced value is still 0.
     */
    public int pageCount() { return Math.max(1, totalPages.m_6501_()); }

    public boolean canPreviousPage() { return page() > 0; }

    public boolean canNextPage() { return page() + 1 < pageCount(); }

    /**
     * Rebuilds the view from the ledger; technology warehouses use the level-aware slot list. The
     * page count rounds up: 55 ledger slots give (55 + 53) / 54 = 2 pages, and an empty ledger
     * gives 1. If the ledger shrank, the page is clamped to the last one.
     */
    public void refreshFromAuthority() {
        if (serverPlayer == null) {
            return;
        }
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        List<ItemStack> stableSlots = data.technologyWarehouse(sectId)
            ? data.treasuryVirtualSlots(serverPlayer.m_284548_(), sectId)
            : data.treasuryVirtualSlots(sectId);
        totalPages.m_6422_(Math.max(1, (stableSlots.size() + VISIBLE_SLOTS - 1) / VISIBLE_SLOTS));
        if (page() >= pageCount()) pageData.m_6422_(pageCount() - 1);
        int offset = page() * VISIBLE_SLOTS;
        for (int local = 0; local < VISIBLE_SLOTS; local++) {
            int global = offset + local;
            // Ledger stacks can exceed the item's limit, so each cell shows at most m_41741_: a
            // count of 200 with a limit of 64 displays 64.
            view.m_6836_(local, global < stableSlots.size()
                ? stableSlots.get(global).m_255036_(Math.min(stableSlots.get(global).m_41613_(), stableSlots.get(global).m_41741_()))
                : ItemStack.f_41583_);
        }
        m_38946_();
    }

    @Override public boolean m_6366_(@NotNull Player player, int id) {
        // Ignores client players and unknown button ids. Moving before the first or past the last
        // page returns false without changing anything.
        if (!(player instanceof ServerPlayer) || (id != BUTTON_PREVIOUS_PAGE && id != BUTTON_NEXT_PAGE)) return false;
        int next = id == BUTTON_PREVIOUS_PAGE ? page() - 1 : page() + 1;
        if (next < 0 || next >= pageCount() || next == page()) return false;
        pageData.m_6422_(next);
        refreshFromAuthority();
        return true;
    }

    /** Only virtual treasury cells are authoritative; all player inventory clicks use normal Slots. */
    @Override public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Out-of-range ids, including negative ones, and all player inventory slots use the
        // default click handling.
        if (serverPlayer == null || slotId < 0 || slotId >= VISIBLE_SLOTS) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        handleTreasuryClick(slotId, button, clickType);
    }

    @Override public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
        // View slots are kept out of the two default multi-slot paths, so they never move through
        // them.
        return !(slot instanceof ViewSlot) && super.m_5882_(stack, slot);
    }

    @Override public boolean m_5622_(@NotNull Slot slot) {
        return !(slot instanceof ViewSlot) && super.m_5622_(slot);
    }

    private void handleTreasuryClick(int localSlot, int button, ClickType clickType) {
        // The action works on a copy of the cell as last shown. If the ledger has changed since
        // then, commit's exact-count check fails, and the refresh afterwards shows the current
        // state either way.
        ItemStack shown = view.m_8020_(localSlot).m_41777_();
        switch (clickType) {
            case PICKUP -> handlePickup(shown, button);
            case QUICK_MOVE -> quickMoveTreasuryStack(shown);
            case THROW -> handleThrow(shown, button);
            case SWAP -> handleSwap(shown, button);
            default -> { }
        }
        refreshFromAuthority();
    }

    /**
     * Three cases. With an empty hand, it withdraws the whole cell, or half rounded up on button 1
     * (7 gives 4). If the cell is empty or matches the carried stack, it deposits all, or one on
     * button 1. Otherwise it swaps the carried stack for the cell in a single transaction, and
     * only for button 0.
     */
    private void handlePickup(ItemStack shown, int button) {
        ItemStack carried = m_142621_();
        if (carried.m_41619_()) {
            if (shown.m_41619_()) return;
            int count = button == 1 ? (shown.m_41613_() + 1) / 2 : shown.m_41613_();
            ItemStack withdrawn = shown.m_41777_();
            withdrawn.m_41764_(count);
            if (!commit(List.of(withdrawn), List.of(), "pickup")) return;
            m_142503_(withdrawn);
            onSuccessfulWithdrawal();
            return;
        }
        if (shown.m_41619_() || ItemStack.m_150942_(shown, carried)) {
            int count = button == 1 ? 1 : carried.m_41613_();
            ItemStack deposited = carried.m_41777_();
            deposited.m_41764_(count);
            if (!commit(List.of(), List.of(deposited), "deposit")) {
                feedback("deposit.full");
                return;
            }
            // The carried stack shrinks only after the ledger accepted the deposit.
            carried.m_41774_(count);
            if (carried.m_41619_()) m_142503_(ItemStack.f_41583_);
            serverPlayer.m_150109_().m_6596_();
            return;
        }
        if (button != 0) return;
        ItemStack deposited = carried.m_41777_();
        if (!commit(List.of(shown), List.of(deposited), "swap")) {
            feedback("withdraw.insufficient");
            return;
        }
        m_142503_(shown);
        onSuccessfulWithdrawal();
    }

    /**
     * Button 0 drops one item; any other button drops the whole shown stack. The toss entity is
     * created before the withdrawal. It is removed if it is null, is not the entity the level
     * holds under its UUID, or if commit fails or throws, so the dropped item never exists without
     * a matching withdrawal.
     */
    private void handleThrow(ItemStack shown, int button) {
        if (shown.m_41619_()) return;
        ItemStack dropped = shown.m_41777_();
        dropped.m_41764_(button == 0 ? 1 : shown.m_41613_());
        var itemEntity = net.minecraftforge.common.ForgeHooks.onPlayerTossEvent(serverPlayer, dropped.m_41777_(), false);
        if (itemEntity == null || serverPlayer.m_284548_().m_8791_(itemEntity.m_20148_()) != itemEntity) {
            if (itemEntity != null && !itemEntity.m_213877_()) itemEntity.m_146870_();
            return;
        }
        boolean committed = false;
        try {
            committed = commit(List.of(dropped), List.of(), "throw");
            if (!committed) feedback("withdraw.insufficient");
        } finally {
            if (!committed && !itemEntity.m_213877_()) itemEntity.m_146870_();
        }
        if (committed) onSuccessfulWithdrawal();
    }

    private void handleSwap(ItemStack shown, int button) {
        if (shown.m_41619_()) return;
        // The button value is used as the player inventory index, and any index outside the
        // inventory is ignored.
        int inventorySlot = button == 40 ? 40 : button;
        if (inventorySlot < 0 || inventorySlot >= playerInventory.m_6643_()) return;
        ItemStack exchanged = playerInventory.m_8020_(inventorySlot).m_41777_();
        // An empty inventory slot deposits nothing, so the swap becomes a pure withdrawal.
        List<ItemStack> deposits = exchanged.m_41619_() ? List.of() : List.of(exchanged);
        if (!commit(List.of(shown), deposits, "hotbar_swap")) {
            feedback("withdraw.insufficient");
            return;
        }
        playerInventory.m_6836_(inventorySlot, shown);
        playerInventory.m_6596_();
        onSuccessfulWithdrawal();
    }

    @Override public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        if (serverPlayer == null || index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        // Shift-clicking a view cell withdraws it. Shift-clicking an inventory slot deposits that
        // slot's whole stack, and the slot is emptied only after the ledger accepts it.
        if (index < VISIBLE_SLOTS) return quickMoveTreasuryStack(view.m_8020_(index).m_41777_());
        Slot slot = f_38839_.get(index);
        ItemStack offered = slot.m_7993_();
        if (offered.m_41619_()) return ItemStack.f_41583_;
        ItemStack original = offered.m_41777_();
        if (!commit(List.of(), List.of(original), "shift_deposit")) {
            feedback("deposit.full");
            return ItemStack.f_41583_;
        }
        slot.m_269060_(ItemStack.f_41583_);
        slot.m_6654_();
        playerInventory.m_6596_();
        refreshFromAuthority();
        return original;
    }

    /**
     * Insertion is simulated before withdrawing, so a full inventory leaves the ledger untouched.
     * If the inventory changed by the time the withdrawal commits, the stack is deposited back. A
     * rejected deposit throws, because the withdrawn items would otherwise be lost.
     */
    private ItemStack quickMoveTreasuryStack(ItemStack shown) {
        if (shown.m_41619_()) return ItemStack.f_41583_;
        InventoryInsertionPlan insertion = InventoryInsertionPlan.simulate(playerInventory, shown);
        if (insertion == null) {
            feedback("withdraw.full");
            return ItemStack.f_41583_;
        }
        if (!commit(List.of(shown), List.of(), "shift_withdraw")) {
            feedback("withdraw.insufficient");
            return ItemStack.f_41583_;
        }
        if (!insertion.stillMatches(playerInventory)) {
            if (!commit(List.of(), List.of(shown), "shift_withdraw_compensation")) {
                throw new IllegalStateException("Treasury QUICK_MOVE compensation was rejected");
            }
            feedback("withdraw.full");
            refreshFromAuthority();
            return ItemStack.f_41583_;
        }
        insertion.apply(playerInventory);
        onSuccessfulWithdrawal();
        refreshFromAuthority();
        return shown;
    }

    /**
     * Succeeds only for a non-duplicate transaction whose counts match exactly and that has no
     * rejected entries. Asking for 10 and getting 8 withdrawn returns false.
     */
    private boolean commit(List<ItemStack> withdrawals, List<ItemStack> deposits, String action) {
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        SectSavedData.TreasuryTransactionResult result = data.applyTreasuryMenuTransaction(
            serverPlayer.m_284548_(), sectId, withdrawals, deposits);
        int expectedWithdrawn = count(withdrawals);
        int expectedDeposited = count(deposits);
        return !result.duplicate() && result.withdrawn() == expectedWithdrawn
            && result.deposited() == expectedDeposited && result.rejectedWithdrawals().isEmpty()
            && result.rejectedDeposits().isEmpty();
    }

    /**
     * Runs after every accepted withdrawal, including swaps, throws and shift-withdrawals.
     */
    private void onSuccessfulWithdrawal() {
        SectSavedData.get(serverPlayer.m_284548_()).triggerTreasuryTheft(serverPlayer.m_284548_(), sectId, serverPlayer);
    }

    private void feedback(String suffix) {
        serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.warehouse." + suffix), true);
    }

    private static int count(List<ItemStack> stacks) {
        int total = 0;
        // Null and empty entries add nothing.
        for (ItemStack stack : stacks) if (stack != null && !stack.m_41619_()) total += stack.m_41613_();
        return total;
    }

    /**
     * Client copies always stay valid. On the server, the treasury at entryPos must still belong
     * to this sect, and the player must be within 8 blocks of the block centre (squared distance
     * 64).
     */
    @Override public boolean m_6875_(@NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return true;
        return sectId.equals(SectSavedData.get(sp.m_284548_()).treasurySectIdAt(sp.m_284548_(), entryPos))
            && player.m_20275_(entryPos.m_123341_() + .5D, entryPos.m_123342_() + .5D, entryPos.m_123343_() + .5D) <= 64.0D;
    }

    @Override public void m_6877_(@NotNull Player player) {
        super.m_6877_(player);
        if (serverPlayer != null) SectTreasuryHandler.unregisterOpenMenu(serverPlayer, this);
    }

    /** Test projection into the global stable-slotted ledger, not a page-local view. */
    public int globalSlotForGameTest(Item item) {
        // Returns the first ledger index holding the item. It returns -1 on the client, for a null
        // item, or when no match is found.
        if (serverPlayer == null || item == null) return -1;
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        List<ItemStack> stable = data.technologyWarehouse(sectId)
            ? data.treasuryVirtualSlots(serverPlayer.m_284548_(), sectId)
            : data.treasuryVirtualSlots(sectId);
        for (int i = 0; i < stable.size(); i++) {
            if (stable.get(i).m_150930_(item)) return i;
        }
        return -1;
    }

    public void setPageForGameTest(int page) {
        // Clamps to the valid range, so page 9 with 2 pages becomes 1 and a negative page becomes
        // 0.
        pageData.m_6422_(Math.max(0, Math.min(pageCount() - 1, page)));
        refreshFromAuthority();
    }

    /**
     * Refuses both placing and taking, so default slot logic can never move the view's copies.
     */
    private static final class ViewSlot extends Slot {
        private ViewSlot(net.minecraft.world.Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
        @Override public boolean m_8010_(@NotNull Player player) { return false; }
    }
}
