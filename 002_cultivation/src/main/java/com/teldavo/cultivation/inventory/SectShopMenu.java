/*
 * A sect shop screen where a player fills a buy cart from the sect warehouse and a sell cart from
 * their own inventory, then settles both carts in one step with sect saved data. The server
 * instance rebuilds a paged, sorted warehouse view from saved data, clamps the page number, and
 * pushes page, payment mode and two split integers to the client through data slots. Slot clicks
 * and button ids reach the server-side overrides, which only change the two carts; no item moves
 * until the confirm button submits copies of both carts. A client instance holds no server player,
 * so every handler there returns early.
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
    public static final int IMAGE_WIDTH = 316;
    public static final int IMAGE_HEIGHT = 204;
    public static final int WAREHOUSE_COLUMNS = 6;
    public static final int WAREHOUSE_ROWS = 6;
    public static final int WAREHOUSE_VISIBLE = WAREHOUSE_COLUMNS * WAREHOUSE_ROWS;
    public static final int CART_SLOTS = 6;
    public static final int PLAYER_VISIBLE = 36;
    public static final int PAGE_COUNT = 9;
    public static final int VISIBLE_ROWS = WAREHOUSE_ROWS;
    public static final int MAX_SCROLL_ROWS = 0;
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
    public static final int PANEL_HEIGHT = 122;
    public static final int PANEL_WIDTH = 120;
    public static final int GRID_INSET_X = 3;
    public static final int GRID_INSET_Y = 3;
    public static final int CARD_WIDTH = 19;
    public static final int CARD_HEIGHT = 19;
    public static final int CARD_PLATE_INSET = 0;
    public static final int CARD_CELL_WIDTH = 18;
    public static final int CARD_CELL_HEIGHT = 18;
    public static final int LEFT_PANEL_X = 6;
    public static final int CART_WIDTH = 22;
    public static final int CART_BUY_X = 133;
    public static final int CART_SELL_X = 161;
    public static final int RIGHT_PANEL_X = 190;
    public static final int CART_CELL = 18;
    public static final int CART_PITCH = 20;
    public static final int CART_INSET = 2;
    private static final int ICON = 16;
    private static final int CARD_ICON_DX = 1;
    private static final int CARD_ICON_DY = 1;
    /**
     * Warehouse view order: by the string key the item gives, then larger stacks first, then by
     * the stack's display name text.
     */
    private static final Comparator<ItemStack> VIEW_ORDER = Comparator
            .comparing((ItemStack stack) -> stack.m_41720_().m_5524_())
            .thenComparing(Comparator.comparingInt(ItemStack::m_41613_).reversed())
            .thenComparing(stack -> stack.m_41786_().getString());

    private final Inventory playerInventory;
    // Client-visible copies; the sect's saved data stays authoritative.
    private final SimpleContainer warehouseView = new SimpleContainer(WAREHOUSE_VISIBLE);
    private final SimpleContainer buyCart = new SimpleContainer(CART_SLOTS);
    private final SimpleContainer sellCart = new SimpleContainer(CART_SLOTS);
    private final String sectId;
    private final int elderEntityId;
    @Nullable private final ServerPlayer serverPlayer;
    private final DataSlot page = DataSlot.m_39401_();
    private final DataSlot pages = DataSlot.m_39401_();
    private final DataSlot paymentMode = DataSlot.m_39401_();
    private final DataSlot contributionLow = DataSlot.m_39401_();
    private final DataSlot contributionHigh = DataSlot.m_39401_();
    private final DataSlot treasuryStonesLow = DataSlot.m_39401_();
    private final DataSlot treasuryStonesHigh = DataSlot.m_39401_();
    /**
     * Counts calls to the change broadcast; the saved data is checked again once every twenty
     * calls.
     */
    private int refreshTicks;
    /**
     * Digest of the warehouse at the last sync; a different digest triggers a rebuild.
     */
    private long viewDigest;

    public static SectShopMenu fromNetwork(int containerId, Inventory playerInventory,
            FriendlyByteBuf data) {
        // Reads the sect id as a string of at most 256 characters, then the elder entity id, in
        // the order the opening side must write them.
        return new SectShopMenu(containerId, playerInventory, data.m_130136_(256), data.m_130242_());
    }

    public SectShopMenu(int containerId, Inventory playerInventory, String sectId, int elderEntityId) {
        super(ModMenuTypes.SECT_SHOP.get(), containerId);
        this.playerInventory = playerInventory;
        // A null sect id becomes an empty string, so the equality check in the validity method
        // cannot throw.
        this.sectId = sectId == null ? "" : sectId;
        this.elderEntityId = elderEntityId;
        this.serverPlayer = playerInventory.f_35978_ instanceof ServerPlayer player ? player : null;
        // Set to one so a client instance reports one page before the first sync arrives.
        pages.m_6422_(1);
        // Data slots are matched by the order they are added, so client and server must register
        // them in this same order.
        m_38895_(page);
        m_38895_(pages);
        m_38895_(paymentMode);
        m_38895_(contributionLow);
        m_38895_(contributionHigh);
        m_38895_(treasuryStonesLow);
        m_38895_(treasuryStonesHigh);

        // Adding order fixes slot indices: 0 to 35 warehouse cards, 36 to 41 buy cart, 42 to 47
        // sell cart, and 48 onward player cards, which the click handler relies on.
        addCardGrid(warehouseView, LEFT_PANEL_X, true, 0);
        addCartColumn(buyCart, CART_BUY_X);
        addCartColumn(sellCart, CART_SELL_X);
        addCardGrid(playerInventory, RIGHT_PANEL_X, false, 9);
        if (serverPlayer != null) refreshFromAuthority();
    }

    public static int cardIconX(int panelX, int column) {
        // Worked example: panel 6, column 2 gives 6 + 3 + 38 + 1 = 48.
        return panelX + GRID_INSET_X + column * CARD_WIDTH + CARD_ICON_DX;
    }

    public static int cardIconY(int row) {
        // Row 1 gives 44 + 3 + 19 + 1 = 67; cards are 19 pixels apart.
        return PANEL_TOP + GRID_INSET_Y + row * CARD_HEIGHT + CARD_ICON_DY;
    }

    public static int cardCellY(int row) {
        return PANEL_TOP + GRID_INSET_Y + row * CARD_HEIGHT;
    }

    public static int cartIconX(int cartX) {
        return cartX + CART_INSET + CARD_ICON_DX;
    }

    public static int cartIconY(int row) {
        // Cart rows are 20 pixels apart: row 0 gives 47 and row 1 gives 67.
        return PANEL_TOP + 2 + row * CART_PITCH + CARD_ICON_DY;
    }

    private void addCardGrid(Container container, int panelX, boolean warehouse, int hotbarRow) {
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int column = 0; column < WAREHOUSE_COLUMNS; column++) {
                int index = row * WAREHOUSE_COLUMNS + column;
                // Warehouse cards map straight onto view slots; player cards are remapped into
                // inventory order.
                int containerSlot = warehouse ? index : playerSlotFor(index, hotbarRow);
                m_38897_(new CardSlot(container, containerSlot, cardIconX(panelX, column), cardIconY(row), row, warehouse));
            }
        }
    }

    // Shows the main inventory first and the hotbar last.
    private static int playerSlotFor(int displaySlot, int hotbarRow) {
        // With a hotbar of nine, the first 27 display cards show inventory slots 9 to 35 and the
        // last nine show slots 0 to 8.
        int mainCount = PLAYER_VISIBLE - Inventory.m_36059_();
        return displaySlot < mainCount ? displaySlot + Inventory.m_36059_() : displaySlot - mainCount;
    }

    private void addCartColumn(Container container, int panelX) {
        for (int row = 0; row < CART_SLOTS; row++) {
            m_38897_(new DisplaySlot(container, row, cartIconX(panelX), cartIconY(row)));
        }
    }

    public String sectId() { return sectId; }
    public int elderEntityId() { return elderEntityId; }
    public int page() { return page.m_6501_(); }
    public int pageCount() { return Math.max(1, pages.m_6501_()); }
    /**
     * Returns the highest row holding any stack on the chosen panel plus one, so an empty panel
     * gives 0 and a stack only in row 2 gives 3.
     */
    public int filledRows(boolean warehouse) {
        int maxRow = -1;
        for (int i = 0; i < f_38839_.size(); i++) {
            if (f_38839_.get(i) instanceof CardSlot cardSlot && cardSlot.warehousePanel == warehouse
                    && !cardSlot.m_7993_().m_41619_()) {
                maxRow = Math.max(maxRow, cardSlot.row);
            }
        }
        return maxRow + 1;
    }
    public boolean usesSpiritStones() {
        return paymentMode.m_6501_() == SectSavedData.SectShopPaymentMode.SPIRIT_STONE.ordinal();
    }
    /**
     * True when any buy cart stack is a spirit stone, which forces contribution payment.
     */
    public boolean stonePaymentForbiddenForCart() {
        for (int slot = 0; slot < buyCart.m_6643_(); slot++) {
            ItemStack stack = buyCart.m_8020_(slot);
            if (!stack.m_41619_() && SectShopPricing.isSpiritStone(stack.m_41720_())) return true;
        }
        return false;
    }
    /**
     * Both values arrive as two 16-bit halves and are joined back into one int here.
     */
    public int playerContribution() { return joinInt(contributionLow.m_6501_(), contributionHigh.m_6501_()); }
    public int treasurySpiritStoneValue() { return joinInt(treasuryStonesLow.m_6501_(), treasuryStonesHigh.m_6501_()); }
    /**
     * Both cart getters return copies of the non-empty stacks, so callers cannot change the carts
     * through them.
     */
    public List<ItemStack> buyCart() { return snapshot(buyCart); }
    public List<ItemStack> sellCart() { return snapshot(sellCart); }

    /**
     * Rebuilds the warehouse view from the sect's saved data and broadcasts it.
     */
    public void refreshFromAuthority() {
        syncFromAuthority();
        m_38946_();
    }

    @Override
    public void m_38946_() {
        // Periodically re-syncs when the warehouse contents changed elsewhere.
        if (serverPlayer != null && ++refreshTicks >= REFRESH_INTERVAL_TICKS) {
            refreshTicks = 0;
            // Compares only the digest here; the full rebuild runs only when the warehouse changed
            // since the last sync.
            long digest = SectSavedData.get(serverPlayer.m_284548_()).warehouseDigest(serverPlayer.m_284548_(), sectId);
            if (digest != viewDigest) syncFromAuthority();
        }
        // The parent broadcast runs on every call, after any rebuild, so new view contents go out
        // in the same call.
        super.m_38946_();
    }

    private void syncFromAuthority() {
        if (serverPlayer == null) return;
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        List<ItemStack> flattened = new ArrayList<>();
        // Empty virtual slots are dropped first so that paging counts only real stock.
        for (ItemStack stock : data.treasuryVirtualSlots(serverPlayer.m_284548_(), sectId)) {
            if (!stock.m_41619_()) flattened.add(stock);
        }
        flattened.sort(VIEW_ORDER);
        // Pages are rounded up and clamped to 1 to 9: no stock gives 1 page, 40 stacks give 2, and
        // with 400 stacks stacks past the ninth page do not appear.
        int total = Math.max(1, Math.min(PAGE_COUNT,
                (flattened.size() + WAREHOUSE_VISIBLE - 1) / WAREHOUSE_VISIBLE));
        pages.m_6422_(total);
        // Pulls the current page back when stock shrank, so 3 pages falling to 2 moves page 2 to
        // page 1.
        if (page() >= total) page.m_6422_(total - 1);
        int pageStart = page() * WAREHOUSE_VISIBLE;
        for (int slot = 0; slot < WAREHOUSE_VISIBLE; slot++) {
            int source = pageStart + slot;
            // Each view slot gets a copy, so edits to the view never reach the saved stock.
            warehouseView.m_6836_(slot, source < flattened.size()
                    ? flattened.get(source).m_41777_() : ItemStack.f_41583_);
        }
        splitInt(data.memberContribution(sectId, serverPlayer.m_20148_()), contributionLow, contributionHigh);
        splitInt(data.warehouseSpiritStoneValue(serverPlayer.m_284548_(), sectId), treasuryStonesLow, treasuryStonesHigh);
        viewDigest = data.warehouseDigest(serverPlayer.m_284548_(), sectId);
    }

    @Override
    public void m_150399_(int slotIndex, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Slot clicks are never passed to the parent, so no item is picked up or moved through
        // normal slot logic.
        if (serverPlayer == null || slotIndex < 0 || slotIndex >= f_38839_.size()) return;
        if (slotIndex < WAREHOUSE_VISIBLE) {
            ItemStack stock = warehouseView.m_8020_(slotIndex);
            // A quick-move click asks for everything still available; any other click asks for
            // one.
            int amount = clickType == ClickType.QUICK_MOVE ? availableBuyCount(stock) : 1;
            addBuy(stock, amount);
        } else if (slotIndex < WAREHOUSE_VISIBLE + CART_SLOTS) {
            removeCart(buyCart, slotIndex - WAREHOUSE_VISIBLE,
                    clickType == ClickType.QUICK_MOVE ? Integer.MAX_VALUE : 1);
        } else if (slotIndex < PLAYER_SLOT_BASE) {
            removeCart(sellCart, slotIndex - WAREHOUSE_VISIBLE - CART_SLOTS,
                    clickType == ClickType.QUICK_MOVE ? Integer.MAX_VALUE : 1);
        } else {
            ItemStack stack = f_38839_.get(slotIndex).m_7993_();
            int amount = clickType == ClickType.QUICK_MOVE ? availableSellCount(stack) : 1;
            addSell(stack, amount);
        }
        // Broadcast right away so the client sees the cart change.
        m_38946_();
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        if (serverPlayer == null) return false;
        switch (id) {
            // Paging is clamped in the page setter, so Previous on page 0 stays on page 0.
            case BUTTON_PREVIOUS -> setPage(page() - 1);
            case BUTTON_NEXT -> setPage(page() + 1);
            case BUTTON_TOGGLE_PAYMENT -> {
                // A cart holding spirit stones pins the mode to contribution and tells the player
                // instead of flipping it.
                if (stonePaymentForbiddenForCart()) {
                    paymentMode.m_6422_(SectSavedData.SectShopPaymentMode.CONTRIBUTION.ordinal());
                    serverPlayer.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.sect.shop.spirit_stone_merchandise_requires_contribution"), true);
                } else {
                    // Flips between the two stored numbers, 0 and 1.
                    paymentMode.m_6422_(usesSpiritStones() ? 0 : 1);
                }
            }
            case BUTTON_CONFIRM -> confirmTransaction();
            case BUTTON_QUICK_SELL -> fillQuickSellCart();
            case BUTTON_CLEAR_BUY -> clear(buyCart);
            case BUTTON_CLEAR_SELL -> clear(sellCart);
            case BUTTON_SORT -> sortCarts();
            // Unknown ids report false and skip the refresh.
            default -> { return false; }
        }
        // Every known button ends with a full rebuild, which also shows the new page after paging.
        refreshFromAuthority();
        return true;
    }

    /**
     * Sets an exact count from a quantity prompt, capped at 64 and further capped by what is still
     * available; the slot is a display index on the warehouse or player panel.
     */
    public void applyExactQuantity(boolean purchase, int storageSlot, int quantity) {
        if (serverPlayer == null || quantity <= 0) return;
        int bounded = Math.min(quantity, MAX_EXACT_QUANTITY);
        if (purchase) {
            if (storageSlot < 0 || storageSlot >= WAREHOUSE_VISIBLE) return;
            addBuy(warehouseView.m_8020_(storageSlot), bounded);
        } else {
            if (storageSlot < 0 || storageSlot >= WAREHOUSE_VISIBLE) return;
            // Reads through the player card slot, so the index follows display order, not
            // inventory order.
            addSell(f_38839_.get(PLAYER_SLOT_BASE + storageSlot).m_7993_(), bounded);
        }
        m_38946_();
    }

    private void setPage(int requested) {
        page.m_6422_(Math.max(0, Math.min(pageCount() - 1, requested)));
    }

    private void confirmTransaction() {
        SectSavedData data = SectSavedData.get(serverPlayer.m_284548_());
        // Submits copies of both carts and the current payment mode; saved data decides the
        // outcome.
        SectSavedData.SectShopTransactionResult result =
                data.applySectShopTransaction(serverPlayer.m_284548_(), sectId, serverPlayer,
                        buyCart(), sellCart(), usesSpiritStones()
                                ? SectSavedData.SectShopPaymentMode.SPIRIT_STONE
                                : SectSavedData.SectShopPaymentMode.CONTRIBUTION);
        serverPlayer.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.sect.shop."
                        + result.status().name().toLowerCase(Locale.ROOT)), true);
        // Carts are kept on failure so the player can adjust them and retry.
        if (result.successful()) {
            clear(buyCart);
            clear(sellCart);
        }
    }

    private void addBuy(ItemStack stack, int requested) {
        if (stack == null || stack.m_41619_() || requested <= 0) return;
        // Requests beyond the stock left after the cart are cut down, so asking for 10 with 7 left
        // adds 7.
        addCart(buyCart, stack, Math.min(requested, availableBuyCount(stack)));
        if (SectShopPricing.isSpiritStone(stack.m_41720_())) {
            // Adding a spirit stone to the buy cart switches payment to contribution at once.
            paymentMode.m_6422_(SectSavedData.SectShopPaymentMode.CONTRIBUTION.ordinal());
        }
    }

    private void addSell(ItemStack stack, int requested) {
        if (stack == null || stack.m_41619_() || requested <= 0) return;
        addCart(sellCart, stack, Math.min(requested, availableSellCount(stack)));
    }

    private int availableBuyCount(ItemStack stack) {
        // Counts only the stacks on the current view page, minus what the buy cart already holds,
        // floored at 0.
        return Math.max(0, exactCount(warehouseView, stack) - exactCount(buyCart, stack));
    }

    private int availableSellCount(ItemStack stack) {
        return Math.max(0, exactCount(playerInventory, stack) - exactCount(sellCart, stack));
    }

    /**
     * Tops up matching stacks to their maximum size first, then copies the source into empty
     * slots; whatever does not fit in the six slots is dropped. Example: a matching 60 of a 64
     * stack item plus 10 requested leaves 64 and a new slot of 6.
     */
    private static void addCart(SimpleContainer cart, ItemStack source, int requested) {
        int remaining = Math.max(0, requested);
        for (int i = 0; i < cart.m_6643_() && remaining > 0; i++) {
            ItemStack current = cart.m_8020_(i);
            if (!current.m_41619_() && ItemStack.m_150942_(current, source)) {
                int move = Math.min(remaining, current.m_41741_() - current.m_41613_());
                current.m_41769_(move);
                remaining -= move;
            }
        }
        for (int i = 0; i < cart.m_6643_() && remaining > 0; i++) {
            if (cart.m_8020_(i).m_41619_()) {
                ItemStack next = source.m_41777_();
                int move = Math.min(remaining, next.m_41741_());
                next.m_41764_(move);
                cart.m_6836_(i, next);
                remaining -= move;
            }
        }
        cart.m_6596_();
    }

    private static void removeCart(SimpleContainer cart, int slot, int count) {
        if (slot < 0 || slot >= cart.m_6643_()) return;
        ItemStack current = cart.m_8020_(slot);
        if (current.m_41619_()) return;
        // At least one item is removed even for a zero or negative count.
        current.m_41774_(Math.min(current.m_41613_(), Math.max(1, count)));
        // An emptied slot is set to the shared empty stack explicitly.
        if (current.m_41619_()) cart.m_6836_(slot, ItemStack.f_41583_);
        cart.m_6596_();
    }

    private void fillQuickSellCart() {
        clear(sellCart);
        // Reads inventory slots 0 to 35 in container order, not display order.
        for (int slot = 0; slot < PLAYER_VISIBLE; slot++) {
            ItemStack stack = playerInventory.m_8020_(slot);
            if (!stack.m_41619_() && quickSellSafe(stack)) {
                // Each stack is offered whole, but the cart keeps only what fits its six slots.
                addCart(sellCart, stack, stack.m_41613_());
            }
        }
    }

    /**
     * Keeps spirit stones, technique books, spell books, storage bags, tiered weapons and epic
     * rarity items out of quick sell.
     */
    private static boolean quickSellSafe(ItemStack stack) {
        return !SectShopPricing.isSpiritStone(stack.m_41720_())
                && !(stack.m_41720_() instanceof TechniqueBookItem)
                && !(stack.m_41720_() instanceof SpellBookItem)
                && !(stack.m_41720_() instanceof StorageBagItem)
                && !(stack.m_41720_() instanceof TieredWeapon)
                && stack.m_41791_() != Rarity.EPIC;
    }

    private void sortCarts() {
        sortCart(buyCart);
        sortCart(sellCart);
    }

    private static void sortCart(SimpleContainer cart) {
        List<ItemStack> stacks = snapshot(cart);
        // Sorts by the item's string key, then re-adds, so equal partial stacks merge.
        stacks.sort(Comparator.comparing(stack -> stack.m_41720_().m_5524_()));
        clear(cart);
        for (ItemStack stack : stacks) addCart(cart, stack, stack.m_41613_());
    }

    private static void clear(SimpleContainer cart) {
        cart.m_6211_();
        cart.m_6596_();
    }

    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) result.add(stack.m_41777_());
        }
        return result;
    }

    private static int exactCount(Container container, ItemStack type) {
        int count = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, type)) count += stack.m_41613_();
        }
        return count;
    }

    // Data slots carry 16 bits each, so an int is sent as two halves.
    private static void splitInt(int value, DataSlot low, DataSlot high) {
        // Example: 70000 becomes low 4464 and high 1; a negative value keeps all its bits and
        // joins back unchanged.
        low.m_6422_(value & 0xFFFF);
        high.m_6422_((value >>> 16) & 0xFFFF);
    }

    private static int joinInt(int low, int high) {
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // Client instances always stay open; the server decides when to close.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        Entity entity = serverPlayer.m_284548_().m_6815_(elderEntityId);
        // The elder must exist, be alive, be within a squared distance of 64, belong to this sect
        // and be its treasury elder.
        return entity instanceof WanderingCultivatorEntity elder && elder.m_6084_()
                && player.m_20280_(elder) <= 64.0D && sectId.equals(elder.getSectId())
                && SectSavedData.get(serverPlayer.m_284548_()).isTreasuryElder(sectId, elder.m_20148_());
    }

    /** Read-only slot that never accepts or gives up items. */
    private static class DisplaySlot extends Slot {
        private DisplaySlot(Container container, int index, int x, int y) { super(container, index, x, y); }
        @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
        @Override public boolean m_8010_(@NotNull Player player) { return false; }
    }

    private final class CardSlot extends DisplaySlot {
        private final int row;
        private final boolean warehousePanel;

        private CardSlot(Container container, int index, int x, int y, int row, boolean warehousePanel) {
            super(container, index, x, y);
            this.row = row;
            this.warehousePanel = warehousePanel;
        }

        /**
         * Active only on a menu instance that holds a server player.
         */
        @Override public boolean m_6659_() { return serverPlayer != null; }
        @Override public boolean m_280329_() { return false; }
    }

    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) { return ItemStack.f_41583_; }
}
