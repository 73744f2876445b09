/*
 * Presents a sect's treasury to one player as a 54-slot window onto a longer list of virtual
 * slots, paged six ways, above the player's main inventory and hotbar. On the server, each click
 * on a treasury slot is turned into withdrawal and deposit lists that SectSavedData applies as one
 * transaction. The carried stack or inventory is changed only after that transaction reports
 * exactly the requested counts. After each action the view container is rebuilt from the saved
 * data, so the view only mirrors it. The server instance registers with SectTreasuryHandler when
 * built and unregisters on removal; client instances skip every authority call.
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
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Authority-backed 54-slot warehouse view with six shared pages.
 *
 * <p>The menu keeps a client mirror of at most one virtual page, but every
 * physical mutation is one server-authored Sect transaction.  The player-facing
 * view slots reject direct drops/shifts so no item can disappear before the
 * commit returns the authoritative result.
 */
public final class TreasuryMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 9;
    public static final int VISIBLE_ROWS = 6;
    public static final int VISIBLE_SLOTS = COLUMNS * VISIBLE_ROWS;
    public static final int PAGE_COUNT = 6;
    public static final int SLOT_PX = 18;
    public static final int TREASURY_LEFT = 7;
    public static final int TREASURY_TOP = 23;
    public static final int INVENTORY_TOP = 140;
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 222;

    public static final int BUTTON_PREVIOUS_PAGE = 0;
    public static final int BUTTON_NEXT_PAGE = 1;

    private final Inventory playerInventory;
    /**
     * Holds copies of the current page only; writes to it never reach the saved treasury.
     */
    private final SimpleContainer view = new SimpleContainer(VISIBLE_SLOTS);
    private final String sectId;
    private final BlockPos entryPos;
    /**
     * Null on the client; the private handlers dereference it freely because they are only reached
     * behind a non-null check.
     */
    @Nullable
    private final ServerPlayer serverPlayer;
    /**
     * Registered with m_38895_ in the constructor; page() reads it on both sides, and only the
     * server changes it.
     */
    private final DataSlot pageData = DataSlot.m_39401_();

    public static TreasuryMenu fromNetwork(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // Reads a string bounded by 256 and then a BlockPos, so whoever opens the menu must write
        // them in that order.
        return new TreasuryMenu(id, playerInventory, buf.m_130136_(256), buf.m_130135_());
    }

    public TreasuryMenu(int id, Inventory playerInventory, String sectId, BlockPos entryPos) {
        super(ModMenuTypes.TREASURY.get(), id);
        this.playerInventory = playerInventory;
        // A null sect id becomes the empty string and a null position becomes BlockPos.f_121853_,
        // so later equals and distance checks never see null.
        this.sectId = sectId == null ? "" : sectId;
        this.entryPos = entryPos == null ? BlockPos.f_121853_ : entryPos.m_7949_();
        this.serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer player ? player : null;

        pageData.m_6422_(0);
        m_38895_(pageData);

        // Treasury slots take menu indices 0..53; for example row 1, column 2 is index 11, drawn
        // at x 44, y 42.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                m_38897_(new ViewSlot(view, row * COLUMNS + col,
                        TREASURY_LEFT + col * SLOT_PX + 1, TREASURY_TOP + row * SLOT_PX + 1));
            }
        }
        // Player inventory indices 9..35 become menu slots 54..80.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                m_38897_(new Slot(playerInventory, 9 + row * COLUMNS + col,
                        8 + col * SLOT_PX, INVENTORY_TOP + row * SLOT_PX));
            }
        }
        // Hotbar indices 0..8 become menu slots 81..89 on the bottom row at y 198.
        for (int col = 0; col < COLUMNS; col++) {
            m_38897_(new Slot(playerInventory, col, 8 + col * SLOT_PX, 198));
        }

        // Registration comes before the first fill so the handler knows about this menu from the
        // start.
        if (serverPlayer != null) {
            SectTreasuryHandler.registerOpenMenu(serverPlayer, this);
            refreshFromAuthority();
        }
    }

    public String sectId() {
        return sectId;
    }

    public BlockPos entryPos() {
        return entryPos;
    }

    public int page() {
        return pageData.m_6501_();
    }

    public int pageCount() {
        return PAGE_COUNT;
    }

    public boolean canPreviousPage() {
        return page() > 0;
    }

    public boolean canNextPage() {
        return page() + 1 < PAGE_COUNT;
    }

    public void refreshFromAuthority() {
        if (serverPlayer == null) {
            return;
        }
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        List<ItemStack> stableSlots = data.treasuryVirtualSlots(sectId);
        // The page picks a window into the virtual list: page 2 gives offset 108, so local slots
        // 0..53 show global 108..161, and indices past the list's end show empty.
        int offset = page() * VISIBLE_SLOTS;
        for (int local = 0; local < VISIBLE_SLOTS; local++) {
            int global = offset + local;
            view.m_6836_(local, global < stableSlots.size() ? stableSlots.get(global).m_41777_() : ItemStack.f_41583_);
        }
        m_38946_();
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Only the server may turn pages, and only through button ids 0 and 1.
        if (!(player instanceof ServerPlayer) || (id != BUTTON_PREVIOUS_PAGE && id != BUTTON_NEXT_PAGE)) {
            return false;
        }
        int next = id == BUTTON_PREVIOUS_PAGE ? page() - 1 : page() + 1;
        // Keeps the page within 0..5; for example, asking for the next page on page 5 yields 6 and
        // is refused.
        if (next < 0 || next >= PAGE_COUNT || next == page()) {
            return false;
        }
        pageData.m_6422_(next);
        refreshFromAuthority();
        return true;
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Client clicks and slots outside 0..53 take the default path; server clicks on treasury
        // slots never do, so the superclass cannot move items into or out of the view.
        if (serverPlayer == null || slotId < 0 || slotId >= VISIBLE_SLOTS) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        handleTreasuryClick(slotId, button, clickType);
    }

    @Override
    public boolean m_5882_(@NotNull ItemStack stack, @NotNull Slot slot) {
        // Treasury slots are left out of both checks, so vanilla drag and merge logic cannot
        // target them.
        return !(slot instanceof ViewSlot) && super.m_5882_(stack, slot);
    }

    @Override
    public boolean m_5622_(@NotNull Slot slot) {
        return !(slot instanceof ViewSlot) && super.m_5622_(slot);
    }

    private void handleTreasuryClick(int localSlot, int button, ClickType clickType) {
        // A copy of what the player saw is the request; the refresh afterwards runs even when the
        // action failed or the click type was ignored, undoing any client-side guess.
        ItemStack shown = view.m_8020_(localSlot).m_41777_();
        switch (clickType) {
            case PICKUP -> handlePickup(shown, button);
            case QUICK_MOVE -> quickMoveTreasuryStack(shown);
            case THROW -> handleThrow(shown, button);
            case SWAP -> handleSwap(shown, button);
            default -> {
            }
        }
        refreshFromAuthority();
    }

    private void handlePickup(ItemStack shown, int button) {
        ItemStack carried = m_142621_();
        if (carried.m_41619_()) {
            if (shown.m_41619_()) {
                return;
            }
            // Right click takes half rounded up: 5 shown gives 3, 64 gives 32; any other button
            // takes the whole stack.
            int count = button == 1 ? (shown.m_41613_() + 1) / 2 : shown.m_41613_();
            ItemStack withdrawn = shown.m_41777_();
            withdrawn.m_41764_(count);
            if (!commit(List.of(withdrawn), List.of(), "pickup")) {
                return;
            }
            m_142503_(withdrawn);
            onSuccessfulWithdrawal();
            return;
        }
        // Deposits into an empty slot or one whose stack ItemStack.m_150942_ matches the carried
        // one; right click gives one item, otherwise the whole carried stack.
        if (shown.m_41619_() || ItemStack.m_150942_(shown, carried)) {
            int count = button == 1 ? 1 : carried.m_41613_();
            ItemStack deposited = carried.m_41777_();
            deposited.m_41764_(count);
            if (!commit(List.of(), List.of(deposited), "deposit")) {
                feedback("deposit.full");
                return;
            }
            // The carried stack shrinks only after the commit succeeded, so a rejected deposit
            // leaves the player unchanged.
            carried.m_41774_(count);
            if (carried.m_41619_()) {
                m_142503_(ItemStack.f_41583_);
            }
            serverPlayer.m_150109_().m_6596_();
            return;
        }
        // Carried and shown differ: only left click acts, withdrawing the shown stack and
        // depositing the carried one in a single transaction.
        if (button != 0) {
            return;
        }
        ItemStack deposited = carried.m_41777_();
        if (!commit(List.of(shown), List.of(deposited), "swap")) {
            feedback("withdraw.insufficient");
            return;
        }
        m_142503_(shown);
        onSuccessfulWithdrawal();
    }

    private void handleThrow(ItemStack shown, int button) {
        if (shown.m_41619_()) {
            return;
        }
        ItemStack dropped = shown.m_41777_();
        // Button 0 drops one item; any other button drops the whole shown stack.
        dropped.m_41764_(button == 0 ? 1 : shown.m_41613_());
        // The entity is created before anything is withdrawn; if the event gives none, or the
        // level's lookup by m_20148_ returns a different instance, any entity is discarded and the
        // treasury stays untouched.
        ItemEntity entity = ForgeHooks.onPlayerTossEvent(serverPlayer, dropped.m_41777_(), false);
        if (entity == null || serverPlayer.m_284548_().m_8791_(entity.m_20148_()) != entity) {
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
            return;
        }
        boolean committed = false;
        // The finally block also covers an exception from commit, so an item entity never remains
        // without a matching withdrawal.
        try {
            committed = commit(List.of(dropped), List.of(), "throw");
            if (!committed) {
                feedback("withdraw.insufficient");
            }
        } finally {
            if (!committed && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
        if (committed) {
            onSuccessfulWithdrawal();
        }
    }

    private void handleSwap(ItemStack shown, int button) {
        if (shown.m_41619_()) {
            return;
        }
        // The button value is used as an inventory slot index, with 40 allowed explicitly; any
        // index outside the inventory's size is ignored.
        int inventorySlot = button == 40 ? 40 : button;
        if (inventorySlot < 0 || inventorySlot >= playerInventory.m_6643_()) {
            return;
        }
        ItemStack exchanged = playerInventory.m_8020_(inventorySlot).m_41777_();
        // The stack already in that slot goes back into the treasury in the same transaction; an
        // empty slot deposits nothing.
        List<ItemStack> deposits = exchanged.m_41619_() ? List.of() : List.of(exchanged);
        if (!commit(List.of(shown), deposits, "hotbar_swap")) {
            feedback("withdraw.insufficient");
            return;
        }
        playerInventory.m_6836_(inventorySlot, shown);
        playerInventory.m_6596_();
        onSuccessfulWithdrawal();
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) {
        if (serverPlayer == null || index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        if (index < VISIBLE_SLOTS) {
            return quickMoveTreasuryStack(view.m_8020_(index).m_41777_());
        }
        Slot slot = this.f_38839_.get(index);
        ItemStack offered = slot.m_7993_();
        if (offered.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack original = offered.m_41777_();
        if (!commit(List.of(), List.of(original), "shift_deposit")) {
            feedback("deposit.full");
            return ItemStack.f_41583_;
        }
        // The source slot is cleared only after the deposit was committed.
        slot.m_269060_(ItemStack.f_41583_);
        slot.m_6654_();
        playerInventory.m_6596_();
        refreshFromAuthority();
        return original;
    }

    private ItemStack quickMoveTreasuryStack(ItemStack shown) {
        if (shown.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Room is checked before anything is withdrawn; null means the stack would not fit, so
        // nothing is committed.
        InventoryInsertionPlan insertion = InventoryInsertionPlan.simulate(playerInventory, shown);
        if (insertion == null) {
            feedback("withdraw.full");
            return ItemStack.f_41583_;
        }
        if (!commit(List.of(shown), List.of(), "shift_withdraw")) {
            feedback("withdraw.insufficient");
            return ItemStack.f_41583_;
        }
        // If the inventory no longer matches the simulated plan, the withdrawn items are deposited
        // back; a rejected compensation throws IllegalStateException rather than letting the items
        // vanish.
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
     * Succeeds only when the result is not a duplicate, both counts equal the item totals
     * requested, and nothing was rejected; any partial outcome counts as failure.
     */
    private boolean commit(List<ItemStack> withdrawals, List<ItemStack> deposits, String action) {
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        SectSavedData.TreasuryTransactionResult result =
                data.applyTreasuryMenuTransaction(serverPlayer.m_284548_(), sectId, withdrawals, deposits);
        int expectedWithdrawn = count(withdrawals);
        int expectedDeposited = count(deposits);
        return !result.duplicate()
                && result.withdrawn() == expectedWithdrawn
                && result.deposited() == expectedDeposited
                && result.rejectedWithdrawals().isEmpty()
                && result.rejectedDeposits().isEmpty();
    }

    /**
     * Called after every committed withdrawal, including swaps and throws; deposit-only actions
     * never call it.
     */
    private void onSuccessfulWithdrawal() {
        SectSavedData.get(serverPlayer.m_284548_()).triggerTreasuryTheft(serverPlayer.m_284548_(), sectId, serverPlayer);
    }

    private void feedback(String suffix) {
        // For example, the suffix deposit.full gives the key
        // message.teldavo_cultivation.sect.warehouse.deposit.full, sent with true as the second
        // argument.
        serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.warehouse." + suffix), true);
    }

    /**
     * Null and empty stacks add nothing, so empty lists count zero and match an empty result.
     */
    private static int count(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // On the server the menu stays valid only while the block at entryPos still resolves to
        // this sect and m_20275_ to its centre is at most 64.0; client instances always report
        // true.
        if (player instanceof ServerPlayer server) {
            return sectId.equals(SectSavedData.get(server.m_284548_()).treasurySectIdAt(server.m_284548_(), entryPos))
                    && player.m_20275_(entryPos.m_123341_() + 0.5D, entryPos.m_123342_() + 0.5D,
                    entryPos.m_123343_() + 0.5D) <= 64.0D;
        }
        return true;
    }

    @Override
    public void m_6877_(@NotNull Player player) {
        // Unregisters after the superclass's own close handling, so the handler stops tracking
        // this menu.
        super.m_6877_(player);
        if (serverPlayer != null) {
            SectTreasuryHandler.unregisterOpenMenu(serverPlayer, this);
        }
    }

    /**
     * Returns the first virtual index whose stack holds the item, or -1 on the client, for a null
     * item, or when none matches.
     */
    public int globalSlotForGameTest(Item item) {
        if (serverPlayer == null || item == null) {
            return -1;
        }
        List<ItemStack> stable = SectSavedData.get(serverPlayer.m_284548_()).treasuryVirtualSlots(sectId);
        for (int i = 0; i < stable.size(); i++) {
            if (stable.get(i).m_150930_(item)) {
                return i;
            }
        }
        return -1;
    }

    public void setPageForGameTest(int page) {
        // Clamps into 0..5, so 9 becomes 5 and -2 becomes 0, then reloads the view.
        pageData.m_6422_(Math.max(0, Math.min(PAGE_COUNT - 1, page)));
        refreshFromAuthority();
    }

    /**
     * Refuses both placing and taking items, so every change to treasury contents must go through
     * the menu's transaction handlers.
     */
    private static final class ViewSlot extends Slot {
        private ViewSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            return false;
        }
    }
}
