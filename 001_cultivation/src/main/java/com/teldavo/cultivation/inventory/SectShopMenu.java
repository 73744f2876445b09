/*
 * Runs a shop screen where a player builds a buy cart from a sect's treasury and a sell cart from
 * their own inventory, then settles both carts in one transaction. On the server, the treasury
 * stock is filtered, sorted and paged into a read-only 36-card view. The player's inventory
 * appears as a second 36-card grid, with two six-slot carts between the grids. Slot clicks never
 * move real items; they only add to or take from the carts. Each amount is capped by what the view
 * or inventory holds minus what the cart already has. Page, payment mode, contribution and
 * treasury stone value reach the client through data slots. The view is rebuilt after every
 * handled button, and also when the treasury digest changes.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SectShopMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 380;
    public static final int IMAGE_HEIGHT = 232;

    public static final int WAREHOUSE_COLUMNS = 3;
    public static final int WAREHOUSE_ROWS = 12;
    public static final int WAREHOUSE_VISIBLE = WAREHOUSE_COLUMNS * WAREHOUSE_ROWS;
    public static final int CART_SLOTS = 6;
    /**
     * The player grid has the same 36 cards as the warehouse grid: nine main-inventory rows plus
     * three hotbar rows (see playerSlotFor with hotbarRow 9).
     */
    public static final int PLAYER_VISIBLE = WAREHOUSE_VISIBLE;
    public static final int PAGE_COUNT = 9;
    public static final int VISIBLE_ROWS = 4;
    /**
     * Twelve grid rows minus four visible rows gives 8 rows of scroll.
     */
    public static final int MAX_SCROLL_ROWS = WAREHOUSE_ROWS - VISIBLE_ROWS;
    /**
     * Menu slot indices follow the order in which the constructor adds slots: warehouse cards
     * 0-35, buy cart 36-41, sell cart 42-47, player cards from 48 on. The click dispatch depends
     * on this base.
     */
    public static final int PLAYER_SLOT_BASE = 48;
    private static final int REFRESH_INTERVAL_TICKS = 20;

    public static final int BUTTON_PREVIOUS = 1;
    public static final int BUTTON_NEXT = 2;
    public static final int BUTTON_TOGGLE_PAYMENT = 3;
    public static final int BUTTON_CONFIRM = 4;
    public static final int BUTTON_QUICK_SELL = 5;
    public static final int BUTTON_CLEAR_BUY = 6;
    public static final int BUTTON_CLEAR_SELL = 7;
    public static final int BUTTON_SORT = 8;
    public static final int MAX_EXACT_QUANTITY = 64;

    public static final int PANEL_TOP = 44;
    public static final int PANEL_HEIGHT = 146;
    public static final int PANEL_WIDTH = 157;
    public static final int GRID_INSET_X = 3;
    public static final int GRID_INSET_Y = 1;
    public static final int CARD_WIDTH = 49, CARD_HEIGHT = 36, CARD_PLATE_INSET = 2;
    public static final int CARD_CELL_WIDTH = CARD_WIDTH - CARD_PLATE_INSET * 2;
    public static final int CARD_CELL_HEIGHT = 18;
    public static final int LEFT_PANEL_X = 6;
    public static final int CART_WIDTH = 22, CART_BUY_X = 167, CART_SELL_X = 191;
    public static final int RIGHT_PANEL_X = 217;
    public static final int CART_CELL = 18, CART_PITCH = 24, CART_INSET = 2;
    private static final int ICON = 16;
    private static final int CARD_ICON_DX = ICON, CARD_ICON_DY = 1;
    /**
     * Example: panelX 6, column 2 gives 6 + 3 + 2 * 49 + 16 = 123.
     */
    public static int cardIconX(int panelX, int column) {
        return panelX + GRID_INSET_X + column * CARD_WIDTH + CARD_ICON_DX;
    }
    /**
     * Example: row 1 gives 44 + 1 + 36 + 1 = 82.
     */
    public static int cardIconY(int row) {
        return PANEL_TOP + 1 + row * CARD_HEIGHT + CARD_ICON_DY;
    }
    public static int cardCellY(int row) {
        return PANEL_TOP + 1 + row * CARD_HEIGHT;
    }
    /**
     * Centres the 16-pixel icon in the 18-pixel cart cell, so cartX 167 gives 167 + 2 + 1 = 170.
     */
    public static int cartIconX(int cartX) {
        return cartX + CART_INSET + (CART_CELL - ICON) / 2;
    }
    /**
     * Example: row 2 gives 44 + 2 + 48 + 1 = 95.
     */
    public static int cartIconY(int row) {
        return PANEL_TOP + 2 + row * CART_PITCH + (CART_CELL - ICON) / 2;
    }

    /**
     * Stock order is ascending by the item's m_5524_() key, then larger stacks first, then by
     * display name, so equal items stay together across refreshes.
     */
    private static final Comparator<ItemStack> VIEW_ORDER = Comparator
            .comparing((ItemStack stack) -> stack.m_41720_().m_5524_())
            .thenComparing(Comparator.comparingInt(ItemStack::m_41613_).reversed())
            .thenComparing(stack -> stack.m_41786_().getString());

    private final Inventory playerInventory;
    private final SimpleContainer warehouseView = new SimpleContainer(WAREHOUSE_VISIBLE);
    private final SimpleContainer buyCart = new SimpleContainer(CART_SLOTS);
    private final SimpleContainer sellCart = new SimpleContainer(CART_SLOTS);
    private final String sectId;
    private final int elderEntityId;
    @Nullable
    private final ServerPlayer serverPlayer;
    /**
     * Every shared value is a DataSlot registered in the constructor, so the server's values are
     * mirrored to the client menu.
     */
    private final DataSlot page = DataSlot.m_39401_();
    private final DataSlot pages = DataSlot.m_39401_();
    private final DataSlot paymentMode = DataSlot.m_39401_();
    private final DataSlot contributionLow = DataSlot.m_39401_();
    private final DataSlot contributionHigh = DataSlot.m_39401_();
    private final DataSlot treasuryStonesLow = DataSlot.m_39401_();
    private final DataSlot treasuryStonesHigh = DataSlot.m_39401_();
    /**
     * Counts calls to the sync override; each time it reaches REFRESH_INTERVAL_TICKS, the digest
     * is checked.
     */
    private int refreshTicks;
    /**
     * Digest of the warehouse as it was last copied into the view, used to skip resyncs when
     * nothing changed.
     */
    private long viewDigest;

    /**
     * Reads the sect id (at most 256 characters) and then the elder entity id, so the sender must
     * write them in that order.
     */
    public static SectShopMenu fromNetwork(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        return new SectShopMenu(containerId, inventory, buf.m_130136_(256), buf.m_130242_());
    }

    public SectShopMenu(int containerId, Inventory playerInventory, String sectId, int elderEntityId) {
        super(ModMenuTypes.SECT_SHOP.get(), containerId);
        this.playerInventory = playerInventory;
        this.sectId = sectId == null ? "" : sectId;
        this.elderEntityId = elderEntityId;
        // serverPlayer is non-null only on the server; the client copy of the menu stays passive
        // and just mirrors the synced slots.
        ServerPlayer serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer server ? server : null;
        this.serverPlayer = serverPlayer;
        // Starting pages at 1 keeps pageCount() at least 1 before the first sync arrives.
        this.pages.m_6422_(1);
        m_38895_(page); m_38895_(pages); m_38895_(paymentMode);
        m_38895_(contributionLow); m_38895_(contributionHigh);
        m_38895_(treasuryStonesLow); m_38895_(treasuryStonesHigh);

        // The order of these four calls fixes the slot index ranges described at PLAYER_SLOT_BASE.
        addCardGrid(warehouseView, LEFT_PANEL_X, true, 0);
        addCartColumn(buyCart, CART_BUY_X);
        addCartColumn(sellCart, CART_SELL_X);
        addCardGrid(playerInventory, RIGHT_PANEL_X, false, 9);

        if (this.serverPlayer != null) {
            refreshFromAuthority();
        }
    }

    private void addCardGrid(Container container, int panelX, boolean warehouse, int hotbarRow) {
        for (int row = 0; row < WAREHOUSE_ROWS; row++) {
            for (int column = 0; column < WAREHOUSE_COLUMNS; column++) {
                int slot = row * WAREHOUSE_COLUMNS + column;
                int backing = warehouse ? slot : playerSlotFor(slot, hotbarRow);
                m_38897_(new CardSlot(container, backing, cardIconX(panelX, column), cardIconY(row), row, warehouse));
            }
        }
    }

    // Grid rows before hotbarRow show the main inventory; the rows from hotbarRow on show the hotbar.
    private static int playerSlotFor(int gridSlot, int hotbarRow) {
        // Example with hotbarRow 9: grid slot 4 (row 1) maps to 4 + Inventory.m_36059_(), and grid
        // slot 28 (row 9) maps to 28 - 27 = 1.
        int row = gridSlot / WAREHOUSE_COLUMNS;
        return row < hotbarRow ? gridSlot + Inventory.m_36059_() : gridSlot - hotbarRow * WAREHOUSE_COLUMNS;
    }

    private void addCartColumn(Container container, int panelX) {
        for (int slot = 0; slot < CART_SLOTS; slot++) {
            m_38897_(new DisplaySlot(container, slot, cartIconX(panelX), cartIconY(slot)));
        }
    }

    public String sectId() { return sectId; }
    public int elderEntityId() { return elderEntityId; }
    public int page() { return page.m_6501_(); }
    public int pageCount() { return Math.max(1, pages.m_6501_()); }
    /**
     * Returns one more than the highest row holding a non-empty card of the chosen grid, or 0 if
     * that grid is empty. Cards in rows 0 and 3 give 4.
     */
    public int filledRows(boolean warehouse) {
        int last = -1;
        for (int i = 0; i < f_38839_.size(); i++) {
            if (f_38839_.get(i) instanceof CardSlot card && card.warehouse == warehouse && !card.m_7993_().m_41619_()) {
                last = Math.max(last, card.row);
            }
        }
        return last + 1;
    }
    public boolean usesSpiritStones() { return paymentMode.m_6501_() == SectSavedData.SectShopPaymentMode.SPIRIT_STONE.ordinal(); }
    /**
     * True as soon as any buy-cart stack is a spirit stone. Such a cart cannot be paid in stones,
     * so the toggle is forced back to contribution.
     */
    public boolean stonePaymentForbiddenForCart() {
        for (int i = 0; i < buyCart.m_6643_(); i++) {
            ItemStack stack = buyCart.m_8020_(i);
            if (!stack.m_41619_() && SectShopPricing.isSpiritStone(stack.m_41720_())) return true;
        }
        return false;
    }
    public int playerContribution() { return joinInt(contributionLow.m_6501_(), contributionHigh.m_6501_()); }
    public int treasurySpiritStoneValue() { return joinInt(treasuryStonesLow.m_6501_(), treasuryStonesHigh.m_6501_()); }
    public List<ItemStack> buyCart() { return snapshot(buyCart); }
    public List<ItemStack> sellCart() { return snapshot(sellCart); }

    /**
     * Forces a full resync, then runs the sync override so the changes are sent right away.
     */
    public void refreshFromAuthority() { syncFromAuthority(); m_38946_(); }

    @Override
    public void m_38946_() {
        // Only the server polls the saved data. A full resync happens only when the stored digest
        // differs from the current one, and super still runs every call so that slot and data slot
        // changes get broadcast.
        if (serverPlayer != null) {
            refreshTicks++;
            if (refreshTicks >= REFRESH_INTERVAL_TICKS) {
                refreshTicks = 0;
                long digest = SectSavedData.get(serverPlayer.m_284548_()).warehouseDigest(serverPlayer.m_284548_(), sectId);
                if (digest != viewDigest) syncFromAuthority();
            }
        }
        super.m_38946_();
    }

    private void syncFromAuthority() {
        if (serverPlayer == null) return;
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        // Empty virtual slots are dropped before sorting, so the pages are packed with no gaps.
        List<ItemStack> stock = new ArrayList<>();
        for (ItemStack stack : data.treasuryVirtualSlots(serverPlayer.m_284548_(), sectId)) {
            if (!stack.m_41619_()) stock.add(stack);
        }
        stock.sort(VIEW_ORDER);
        // Rounds up to whole pages of 36, clamped to 1 through 9. For example, 80 stacks give (80
        // + 35) / 36 = 3 pages, 400 stacks would give 11 but are capped at 9, and no stock still
        // gives 1 page.
        int pageCount = Math.max(1, Math.min(PAGE_COUNT, (stock.size() + WAREHOUSE_VISIBLE - 1) / WAREHOUSE_VISIBLE));
        pages.m_6422_(pageCount);
        // If the stock shrank, the current page is pulled back to the new last page before the
        // offset is computed.
        if (page() >= pageCount) page.m_6422_(pageCount - 1);
        int offset = page() * WAREHOUSE_VISIBLE;
        for (int i = 0; i < WAREHOUSE_VISIBLE; i++) {
            int source = offset + i;
            warehouseView.m_6836_(i, source < stock.size() ? stock.get(source).m_41777_() : ItemStack.f_41583_);
        }
        splitInt(data.memberContribution(sectId, serverPlayer.m_20148_()), contributionLow, contributionHigh);
        splitInt(data.warehouseSpiritStoneValue(serverPlayer.m_284548_(), sectId), treasuryStonesLow, treasuryStonesHigh);
        // The digest is taken last, so the periodic check compares against the state just written
        // into the view.
        viewDigest = data.warehouseDigest(serverPlayer.m_284548_(), sectId);
    }

    @Override
    public void m_150399_(int slotIndex, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Clicks are handled only on the server. The super click logic is never called, so no real
        // stack is picked up or moved.
        if (serverPlayer == null || slotIndex < 0 || slotIndex >= f_38839_.size()) return;
        if (slotIndex < WAREHOUSE_VISIBLE) {
            ItemStack shown = warehouseView.m_8020_(slotIndex);
            // A shift-click asks for everything still available for that item; any other click
            // type asks for one.
            int count = clickType == ClickType.QUICK_MOVE ? availableBuyCount(shown) : 1;
            addBuy(shown, count);
        } else if (slotIndex < WAREHOUSE_VISIBLE + CART_SLOTS) {
            // Example: slot 38 is buy-cart slot 2. A shift-click asks for Integer.MAX_VALUE, which
            // removeCart caps at the stack's count, so the whole stack is removed.
            removeCart(buyCart, slotIndex - WAREHOUSE_VISIBLE, clickType == ClickType.QUICK_MOVE ? Integer.MAX_VALUE : 1);
        } else if (slotIndex < PLAYER_SLOT_BASE) {
            // Example: slot 44 is sell-cart slot 2.
            removeCart(sellCart, slotIndex - WAREHOUSE_VISIBLE - CART_SLOTS, clickType == ClickType.QUICK_MOVE ? Integer.MAX_VALUE : 1);
        } else {
            ItemStack shown = f_38839_.get(slotIndex).m_7993_();
            int count = clickType == ClickType.QUICK_MOVE ? availableSellCount(shown) : 1;
            addSell(shown, count);
        }
        m_38946_();
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Returns false without a resync both on the client and for unknown ids. Every handled id
        // ends in a full refresh.
        if (serverPlayer == null) return false;
        switch (id) {
            case BUTTON_PREVIOUS -> setPage(page() - 1);
            case BUTTON_NEXT -> setPage(page() + 1);
            case BUTTON_TOGGLE_PAYMENT -> {
                // A buy cart holding spirit stones locks the mode to contribution, and the player
                // gets a message instead of a toggle.
                if (stonePaymentForbiddenForCart()) {
                    paymentMode.m_6422_(SectSavedData.SectShopPaymentMode.CONTRIBUTION.ordinal());
                    serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.shop.spirit_stone_merchandise_requires_contribution"), true);
                } else {
                    paymentMode.m_6422_(usesSpiritStones() ? 0 : 1);
                }
            }
            case BUTTON_CONFIRM -> confirmTransaction();
            case BUTTON_QUICK_SELL -> fillQuickSellCart();
            case BUTTON_CLEAR_BUY -> clear(buyCart);
            case BUTTON_CLEAR_SELL -> clear(sellCart);
            case BUTTON_SORT -> sortCarts();
            default -> { return false; }
        }
        refreshFromAuthority();
        return true;
    }

    /**
     * listedIndex is relative to the chosen grid, not a menu slot index. The request is clamped to
     * 1 through 64, so 100 becomes 64, and addBuy or addSell then caps it by availability.
     */
    public void applyExactQuantity(boolean buy, int listedIndex, int count) {
        if (serverPlayer == null || count <= 0) return;
        int requested = Math.min(count, MAX_EXACT_QUANTITY);
        if (buy) {
            if (listedIndex < 0 || listedIndex >= WAREHOUSE_VISIBLE) return;
            addBuy(warehouseView.m_8020_(listedIndex), requested);
        } else {
            if (listedIndex < 0 || listedIndex >= PLAYER_VISIBLE) return;
            // Player cards start at PLAYER_SLOT_BASE, so listed index 5 reads menu slot 53.
            addSell(f_38839_.get(PLAYER_SLOT_BASE + listedIndex).m_7993_(), requested);
        }
        m_38946_();
    }

    private void setPage(int value) { page.m_6422_(Math.max(0, Math.min(pageCount() - 1, value))); }

    /**
     * serverPlayer is non-null here, because the button handler returns early on the client.
     */
    private void confirmTransaction() {
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        SectSavedData.SectShopTransactionResult result = data.applySectShopTransaction(serverPlayer.m_284548_(), sectId, serverPlayer, buyCart(), sellCart(), usesSpiritStones() ? SectSavedData.SectShopPaymentMode.SPIRIT_STONE : SectSavedData.SectShopPaymentMode.CONTRIBUTION);
        // The message key is built from the lower-cased status name, so every status needs its own
        // translation key.
        serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.sect.shop." + result.status().name().toLowerCase(Locale.ROOT)), true);
        // On failure, both carts are kept so the player can adjust them and confirm again.
        if (result.successful()) {
            clear(buyCart); clear(sellCart);
        }
    }

    private void addBuy(ItemStack shown, int requested) {
        if (shown == null || shown.m_41619_() || requested <= 0) return;
        // Availability counts only the stacks in the current page's view, minus what the buy cart
        // already holds of that item.
        int quantity = Math.min(requested, availableBuyCount(shown));
        addCart(buyCart, shown, quantity);
        // Adding a spirit stone switches payment to contribution, even if nothing was actually
        // added.
        if (SectShopPricing.isSpiritStone(shown.m_41720_())) {
            paymentMode.m_6422_(SectSavedData.SectShopPaymentMode.CONTRIBUTION.ordinal());
        }
    }

    private void addSell(ItemStack shown, int requested) {
        if (shown == null || shown.m_41619_() || requested <= 0) return;
        int quantity = Math.min(requested, availableSellCount(shown));
        addCart(sellCart, shown, quantity);
    }

    private int availableBuyCount(ItemStack shown) {
        // Example: the view holds 40 of an item in two stacks and the cart holds 32, so 8 more may
        // be added. The result never goes below 0.
        return Math.max(0, exactCount(warehouseView, shown) - exactCount(buyCart, shown));
    }

    private int availableSellCount(ItemStack shown) {
        // Counts across the whole player inventory container, not just the 36 shown cards.
        return Math.max(0, exactCount(playerInventory, shown) - exactCount(sellCart, shown));
    }

    /**
     * First tops up matching stacks to their max stack size, then fills empty slots. Whatever does
     * not fit in the six slots is dropped without notice. Example with a max of 64: a cart stack
     * of 50 plus a request of 30 becomes 64, and 16 goes into a new slot.
     */
    private static void addCart(SimpleContainer cart, ItemStack shown, int count) {
        int remaining = Math.max(0, count);
        for (int i = 0; i < cart.m_6643_() && remaining > 0; i++) {
            ItemStack stack = cart.m_8020_(i);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, shown)) {
                int add = Math.min(remaining, stack.m_41741_() - stack.m_41613_());
                stack.m_41769_(add); remaining -= add;
            }
        }
        for (int i = 0; i < cart.m_6643_() && remaining > 0; i++) {
            if (cart.m_8020_(i).m_41619_()) {
                ItemStack placed = shown.m_41777_();
                int add = Math.min(remaining, placed.m_41741_());
                placed.m_41764_(add);
                cart.m_6836_(i, placed);
                remaining -= add;
            }
        }
        cart.m_6596_();
    }

    private static void removeCart(SimpleContainer cart, int slot, int count) {
        if (slot < 0 || slot >= cart.m_6643_()) return;
        ItemStack stack = cart.m_8020_(slot);
        if (stack.m_41619_()) return;
        // Removes at least 1 and at most the whole stack. A slot that becomes empty is reset to
        // the empty stack.
        stack.m_41774_(Math.min(stack.m_41613_(), Math.max(1, count)));
        if (stack.m_41619_()) cart.m_6836_(slot, ItemStack.f_41583_);
        cart.m_6596_();
    }

    private void fillQuickSellCart() {
        // Rebuilds the sell cart from scratch instead of adding to it, walking inventory indices 0
        // to 35 directly.
        clear(sellCart);
        for (int i = 0; i < PLAYER_VISIBLE; i++) {
            ItemStack stack = playerInventory.m_8020_(i);
            if (!stack.m_41619_() && quickSellSafe(stack)) addCart(sellCart, stack, stack.m_41613_());
        }
    }

    /**
     * Keeps spirit stones, technique books, spell books, storage bags, tiered weapons and
     * EPIC-rarity items out of a one-click sale.
     */
    private static boolean quickSellSafe(ItemStack stack) {
        return !SectShopPricing.isSpiritStone(stack.m_41720_()) && !(stack.m_41720_() instanceof TechniqueBookItem)
                && !(stack.m_41720_() instanceof SpellBookItem) && !(stack.m_41720_() instanceof StorageBagItem)
                && !(stack.m_41720_() instanceof TieredWeapon) && stack.m_41791_() != Rarity.EPIC;
    }

    private void sortCarts() { sortCart(buyCart); sortCart(sellCart); }

    /**
     * Re-adding through addCart also merges matching partial stacks. For example, two stacks of 20
     * and 30 of one item with a max of 64 become a single stack of 50.
     */
    private static void sortCart(SimpleContainer cart) {
        List<ItemStack> stacks = snapshot(cart);
        stacks.sort(Comparator.comparing((ItemStack stack) -> stack.m_41720_().m_5524_()));
        clear(cart);
        for (ItemStack stack : stacks) {
            addCart(cart, stack, stack.m_41613_());
        }
    }

    private static void clear(SimpleContainer container) { container.m_6211_(); container.m_6596_(); }
    /**
     * Keeps only non-empty stacks, in slot order. The cart getters and confirmTransaction use it.
     */
    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) result.add(stack.m_41777_());
        }
        return result;
    }
    /**
     * Matches stacks with ItemStack.m_150942_ and sums their counts across the container.
     */
    private static int exactCount(Container container, ItemStack shown) {
        int total = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, shown)) total += stack.m_41613_();
        }
        return total;
    }
    // Data slots only carry 16 bits, so ints are synced as two halves.
    private static void splitInt(int value, DataSlot low, DataSlot high) { low.m_6422_(value & 0xFFFF); high.m_6422_((value >>> 16) & 0xFFFF); }
    /**
     * Reverses splitInt: 4464 | (1 << 16) gives back 70000.
     */
    private static int joinInt(int low, int high) { return (low & 0xFFFF) | ((high & 0xFFFF) << 16); }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // The client always reports the menu as valid. The server requires the elder entity to
        // pass every one of the following checks.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        Entity entity = serverPlayer.m_284548_().m_6815_(elderEntityId);
        // The elder must be a live WanderingCultivatorEntity whose m_20280_ value to the player is
        // at most 64, that belongs to this sect, and that the saved data marks as the treasury
        // elder.
        return entity instanceof WanderingCultivatorEntity elder
                && elder.m_6084_()
                && player.m_20280_(elder) <= 64.0D
                && sectId.equals(elder.getSectId())
                && SectSavedData.get(serverPlayer.m_284548_()).isTreasuryElder(sectId, elder.m_20148_());
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int slotIndex) { return ItemStack.f_41583_; }

    /**
     * Holds cart entries: the slot refuses both placing and taking.
     */
    private static class DisplaySlot extends Slot {
        private DisplaySlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
        @Override public boolean m_8010_(@NotNull Player player) { return false; }
    }

    /**
     * Adds the grid row and grid side that filledRows reads.
     */
    private final class CardSlot extends DisplaySlot {
        private final int row;
        private final boolean warehouse;

        private CardSlot(Container container, int slot, int x, int y, int row, boolean warehouse) {
            super(container, slot, x, y);
            this.row = row;
            this.warehouse = warehouse;
        }
        /**
         * Card slots report active only in the server's menu, where serverPlayer is set.
         */
        @Override public boolean m_6659_() { return serverPlayer != null; }
        @Override public boolean m_280329_() { return false; }
    }
}
