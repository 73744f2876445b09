/*
 * Client screen for a storage bag container: it draws a tier-sized framed panel, the bag grid with
 * an optional scrollbar, a search field and a settings popup with an auto-pickup switch. Typing in
 * the search field sets the menu's client query, subscribes to the server once, and after a
 * tick-based debounce matches the query against the menu's client-side mirror of bag stacks,
 * sending the matching indices to the server as a filter. Later mirror updates for the same query
 * only append newly matching indices. Scroll changes go out as intents: a new one is sent only
 * when the menu reports none pending, and later targets are queued and flushed on tick. While a
 * scroll or filter request is pending, bag-slot clicks are dropped, and while the popup is open it
 * consumes all mouse input.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ClientKeybindings;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.StorageNetworkSearchMatcher;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ScrollStorageBagPacket;
import com.teldavo.cultivation.network.StorageBagSearchPacket;
import com.teldavo.cultivation.network.ToggleBagAutoPickupPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class StorageBagScreen extends AbstractContainerScreen<StorageBagMenu> {

    private static final int BG_PAGE = 0xFFF1E6CC;
    private static final int BG_PANEL = 0xFFE8D9B8;
    private static final int INK_BLACK = 0xFF1A1614;
    private static final int INK_MUTE = 0xFF6A5A48;
    private static final int GOLD_BORDER = 0xFFC9A24A;
    private static final int BORDER_DARK = 0xFF5A4A36;
    private static final int BORDER_LIGHT = 0xFFD9C79E;
    private static final int VERMILLION = 0xFFB83A3A;
    private static final int JADE = 0xFF5F8F69;
    private static final int JADE_LIGHT = 0xFF76A87B;
    private static final int CELL_INNER = 0xFFE3D2AC;
    private static final int CELL_SHADOW = 0xFFCBB88E;
    private static final int SEARCH_CELL = 0xFFE9D9B7;
    private static final int SEARCH_INK = 0xFF241C17;
    private static final int SEARCH_GOLD = 0xFFC6A04A;
    private static final int SEARCH_BORDER = 0xFF5B4937;

    /**
     * The gear button is a 12x12 square; isOverSettingsIcon tests the same size, so the drawn and
     * clickable areas match.
     */
    private static final int SETTINGS_ICON_W = 12;

    private static final int SETTINGS_ICON_H = 12;

    /**
     * drawPixelGear paints one 1x1 fill for each '#' and skips every other character;
     * drawSettingsIcon centres the gear using row 0's length and the row count, so all rows should
     * share row 0's width.
     */
    private static final String[] SETTINGS_GEAR_PIXELS = {
            "...##...",
            ".#.##.#.",
            "..####..",
            "###..###",
            "###..###",
            "..####..",
            ".#.##.#.",
            "...##..."
    };

    /**
     * Popup size is shared by the drawing code and isOverSettingsPopup; clicks outside this
     * rectangle close the popup.
     */
    private static final int SETTINGS_POPUP_W = 136;

    private static final int SETTINGS_POPUP_H = 56;

    private static final int SETTINGS_SWITCH_W = 22;

    private static final int SETTINGS_SWITCH_H = 10;

    private static final int SETTINGS_SWITCH_KNOB = 7;

    private static final int SETTINGS_CLOSE_SIZE = 10;

    private static final float SETTINGS_TEXT_SCALE = 0.82f;

    /**
     * Z lift for the popup, above the 310 used by renderSearchOverlay, so the popup covers the
     * "syncing" or "no results" overlay.
     */
    private static final int SETTINGS_POPUP_Z = 600;

    private static final int TITLE_GEAR_GAP = 6;

    private static final int SEARCH_GAP = 4;

    private static final int SEARCH_RIGHT_MARGIN = 8;

    /**
     * titleBudget reserves this width for the search field, and searchWidth never returns less,
     * even if that runs past the right margin.
     */
    public static final int SEARCH_MIN_W = 60;

    private static final int SEARCH_HINT = 0xFF808080;

    private static final int SEARCH_Y = 4;

    private static final int SEARCH_H = 12;

    /**
     * Text starts 11 px into the field, which clears the magnifier icon drawn from left+3 to
     * left+9.
     */
    private static final int SEARCH_TEXT_INSET = 11;

    private static final int SEARCH_CLEAR_W = 10;

    /**
     * Number of screen ticks the query must stay unchanged before a fresh filter is computed and
     * sent.
     */
    private static final int SEARCH_DEBOUNCE_TICKS = 4;

    private boolean settingsOpen;

    private boolean draggingScrollbar;

    /**
     * Offset the scrollbar shows while a scroll is being negotiated with the server; -1 means
     * follow the menu's rowOffset.
     */
    private int desiredScrollOffset = -1;

    /**
     * Latest target chosen while a scroll intent was still pending; -1 means none.
     * flushQueuedScroll sends it once the pending state clears, so rapid wheel or drag input
     * collapses into one follow-up request.
     */
    private int queuedScrollOffset = -1;

    private EditBox searchBox;

    /**
     * Raised while the screen itself writes the search box, so searchQueryChanged ignores that
     * write and sends nothing.
     */
    private boolean settingSearchValue;

    /**
     * Clears the menu's query first and then the box; if the box held text, the change runs
     * searchQueryChanged, which resets scroll state and sends a clear when a filter is active or
     * pending. Before the box exists only the menu query is cleared.
     */
    public void clearSearchAfterSort() {
        f_97732_.setClientQuery("");
        if (searchBox != null) {
            searchBox.m_94144_("");
        }
    }

    /**
     * Debounce counter: -1 idle, above 0 counting down one per tick; when a tick brings it to 0
     * the fresh filter fires and it goes back to -1. Set to 4 on a keystroke, it fires on the
     * fourth quiet tick.
     */
    private int searchDebounceTicks = -1;

    /**
     * Query last sent as a fresh filter, or "" after a clear; when it differs from the menu's
     * clientQuery the server filter is out of date and a fresh one is due.
     */
    private String appliedQuery = "";

    /**
     * Set when the mirror changed or the debounce expired while a filter request was still
     * pending; the tick retries the refresh once the request settles.
     */
    private boolean refreshWanted;

    /**
     * Per mirror index, the exact ItemStack instance whose searchable text is cached in documents;
     * computeMatches compares by reference and rebuilds the text only when a different instance
     * shows up.
     */
    private final Map<Integer, ItemStack> documentStacks = new HashMap<>();

    private final Map<Integer, String> documents = new HashMap<>();

    /**
     * Sizes the screen from the bag tier and places the title at (10, 8) and the inventory label
     * one pixel right of and 10 px above the player inventory grid.
     */
    public StorageBagScreen(StorageBagMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = StorageBagMenu.imageWidthFor(menu.tier());
        this.f_97727_ = StorageBagMenu.imageHeightFor(menu.tier());
        this.f_97731_ = StorageBagMenu.inventoryTop(menu.tier()) - 10;
        this.f_97730_ = StorageBagMenu.inventoryLeft(menu.tier()) + 1;
        this.f_97728_ = 10;
        this.f_97729_ = 8;
    }

    @Override
    protected void m_7856_() {
        // Recreates the search box on each call; the parent setup runs first.
        super.m_7856_();
        // On the first call there is no box yet, so the text comes from the menu's stored query;
        // on later calls the old box's text is carried over.
        String preserved = searchBox == null ? f_97732_.clientQuery() : searchBox.m_94155_();
        // The box sits inside the drawn field: it starts at the text inset and its width stops one
        // pixel short of the clear button, so clicks on the button never reach the box.
        searchBox = new EditBox(f_96547_, f_97735_ + searchTextLeft(), f_97736_ + SEARCH_Y + 1, searchTextWidth(), 10, Component.m_237115_("screen.teldavo_cultivation.storage_network.search_hint"));
        searchBox.m_94199_(64);
        searchBox.m_94182_(false);
        searchBox.m_94202_(0x241C17);
        searchBox.m_94205_(0x241C17);
        // The restore is wrapped in the guard flag, and the responder is attached only afterwards,
        // so restoring the text sends no packets and does not restart the debounce.
        settingSearchValue = true;
        searchBox.m_94144_(preserved == null ? "" : preserved);
        settingSearchValue = false;
        searchBox.m_94151_(this::searchQueryChanged);
        // The box starts unfocused; it is focused only through focusSearch.
        searchBox.m_93692_(false);
        m_142416_(searchBox);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: background, then the parent pass for panel, slots and labels, then
        // the search overlay above slot items, then either the popup or the normal hover tooltips,
        // and finally the gear or clear-button tooltip.
        m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        renderSearchOverlay(gfx);
        if (settingsOpen) {
            renderSettingsPopup(gfx, mouseX, mouseY);
        } else {
            m_280072_(gfx, mouseX, mouseY);
        }
        renderUiTooltip(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        final int x = this.f_97735_;
        final int y = this.f_97736_;

        // Translucent drop shadow 3 px beyond the image on every side, then the opaque page.
        gfx.m_280509_(x - 3, y - 3, x + f_97726_ + 3, y + f_97727_ + 3, 0x8C000000);

        gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, BG_PAGE);

        // A 2 px gold border along each edge, then a 1 px dark frame 3 px inside.
        gfx.m_280509_(x, y, x + f_97726_, y + 2, GOLD_BORDER);
        gfx.m_280509_(x, y + f_97727_ - 2, x + f_97726_, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x, y, x + 2, y + f_97727_, GOLD_BORDER);
        gfx.m_280509_(x + f_97726_ - 2, y, x + f_97726_, y + f_97727_, GOLD_BORDER);

        frame(gfx, x + 3, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER_DARK);

        // Small tier-coloured bar left of the title and a gold divider at y+17 under the header
        // row.
        int tierColor = f_97732_.tier().rgb();
        gfx.m_280509_(x + 6, y + 17, x + f_97726_ - 6, y + 18, GOLD_BORDER);
        gfx.m_280509_(x + 6, y + 8, x + 8, y + 14, tierColor);
        drawSearchField(gfx, x, y);

        // Bag panel with 3 px padding around the grid; each slot is 18 px, so a 9-column, 6-row
        // view gives a 162x108 grid inside a 168x114 panel.
        int bagLeft = x + StorageBagMenu.bagGridLeft(f_97732_.tier());
        int bagTop = y + 22;
        int bagW = f_97732_.gridCols() * 18;
        int bagH = f_97732_.visibleRows() * 18;
        gfx.m_280509_(bagLeft - 3, bagTop - 3, bagLeft + bagW + 3, bagTop + bagH + 3, BG_PANEL);
        frame(gfx, bagLeft - 3, bagTop - 3, bagLeft + bagW + 3, bagTop + bagH + 3, BORDER_DARK);

        // Light divider 13 px above the player inventory, just above its label.
        int invTop = y + StorageBagMenu.inventoryTop(f_97732_.tier());
        gfx.m_280509_(x + 6, invTop - 13, x + f_97726_ - 6, invTop - 12, BORDER_LIGHT);

        // Every slot in the menu, bag and player inventory alike, gets a cell drawn one pixel up
        // and left of the slot position so the 16 px item sits inside the 18 px cell.
        for (Slot slot : f_97732_.f_38839_) {
            int cx = x + slot.f_40220_ - 1;
            int cy = y + slot.f_40221_ - 1;
            drawSlotCell(gfx, cx, cy);
            // 过滤槽：覆盖半透明底色，与普通灵囊槽区分
            if (slot.f_40219_ < f_97732_.bagSlotCount() && f_97732_.isFilterHole(slot.f_40219_)) {
                gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, 0xB0F1E6CC);
            }
        }

        // The scrollbar is drawn only for scrollable tiers; the input handlers check
        // menu.isScrollable instead.
        if (StorageBagMenu.scrollableTier(f_97732_.tier())) {
            drawScrollbar(gfx);
        }
    }

    /**
     * 18x18 cell: 1 px gold outline, filled inside, with a 1 px shadow along the inner top and
     * left edges.
     */
    private void drawSlotCell(GuiGraphics gfx, int cx, int cy) {
        gfx.m_280509_(cx, cy, cx + 18, cy + 18, GOLD_BORDER);
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, CELL_INNER);
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 2, CELL_SHADOW);
        gfx.m_280509_(cx + 1, cy + 1, cx + 2, cy + 17, CELL_SHADOW);
    }

    /**
     * 1 px outline lying inside the rectangle; x2 and y2 are exclusive, matching the fill calls.
     */
    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // Label pass in panel-local coordinates: title, gear button right after the title, and the
        // inventory label.
        gfx.m_280056_(f_96547_, displayedTitle(), f_97728_, f_97729_, INK_BLACK, false);
        drawSettingsIcon(gfx, settingsIconLocalX(), settingsIconLocalY(), isOverSettingsIcon(mouseX, mouseY));
        gfx.m_280614_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.storage_bag.inventory"),
                this.f_97730_, this.f_97731_, INK_MUTE, false);
    }

    /**
     * Width left for the title once the right margin, minimum search field, gaps, gear and title x
     * are taken. With an image width of 200 and title x of 10: 200-8-60-4-12-6-10 = 100 px.
     */
    private int titleBudget() {
        return f_97726_ - 8 - SEARCH_MIN_W - SEARCH_GAP - SETTINGS_ICON_W - TITLE_GEAR_GAP - f_97728_;
    }

    private String displayedTitle() {
        String raw = f_96539_.getString();
        // A negative budget is clamped to 0, which leaves only the ellipsis.
        int budget = Math.max(0, titleBudget());
        if (f_96547_.m_92895_(raw) <= budget) return raw;
        return ellipsize(raw, budget);
    }

    /**
     * Trims the text to the width left after the ellipsis, strips trailing whitespace so no gap
     * shows before it, then appends it; text that already fits is returned as is.
     */
    private String ellipsize(String raw, int budget) {
        if (f_96547_.m_92895_(raw) <= budget) return raw;
        String ellipsis = "…";
        return f_96547_.m_92834_(raw, Math.max(0, budget - f_96547_.m_92895_(ellipsis))).stripTrailing() + ellipsis;
    }

    /**
     * The gear follows the drawn title width, so a longer title moves the gear and the whole
     * search field right.
     */
    private int settingsIconLocalX() {
        return f_97728_ + f_96547_.m_92895_(displayedTitle()) + TITLE_GEAR_GAP;
    }

    private int settingsIconLocalY() {
        // Four pixels above the title y, but never closer than 3 px to the top edge.
        return Math.max(3, f_97729_ - 4);
    }

    /**
     * Search field geometry chains off the gear. Example: title x 10, title width 50, image width
     * 200: gear at 66, field left 82, text left 93, width 192-82 = 110, clear button at
     * 82+110-10-1 = 181, text width 181-93-1 = 87.
     */
    private int searchLeft() {
        return settingsIconLocalX() + SETTINGS_ICON_W + SEARCH_GAP;
    }

    private int searchRight() {
        return f_97726_ - SEARCH_RIGHT_MARGIN;
    }

    private int searchWidth() {
        return Math.max(SEARCH_MIN_W, searchRight() - searchLeft());
    }

    private int searchTextLeft() {
        return searchLeft() + SEARCH_TEXT_INSET;
    }

    private int searchClearLeft() {
        return searchLeft() + searchWidth() - SEARCH_CLEAR_W - 1;
    }

    private int searchTextWidth() {
        // Kept at least 1 so the box never gets a zero or negative width.
        return Math.max(1, searchClearLeft() - searchTextLeft() - 1);
    }

    private boolean isOverSearchField(double mouseX, double mouseY) {
        return isInside(mouseX, mouseY, f_97735_ + searchLeft(), f_97736_ + SEARCH_Y, searchWidth(), SEARCH_H);
    }

    private boolean isOverSearchClear(double mouseX, double mouseY) {
        // The clear button only exists while the box has text, so an empty field has no clear hit
        // area or tooltip.
        return searchBox != null && !searchBox.m_94155_().isEmpty()
                && isInside(mouseX, mouseY, f_97735_ + searchClearLeft(), f_97736_ + SEARCH_Y + 1, SEARCH_CLEAR_W, SEARCH_H - 2);
    }

    /**
     * Half-open test: the left and top edges count, the right and bottom edges do not.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private void drawSearchField(GuiGraphics gfx, int x, int y) {
        int left = x + searchLeft();
        int top = y + SEARCH_Y;
        gfx.m_280509_(left, top, left + searchWidth(), top + SEARCH_H, SEARCH_CELL);
        // The frame turns gold while the box has focus.
        frame(gfx, left, top, left + searchWidth(), top + SEARCH_H, searchBox != null && searchBox.m_93696_() ? SEARCH_GOLD : SEARCH_BORDER);

        // Magnifier built from fills: a small ring from four edge fills plus a 2x2 handle at its
        // lower right.
        int iconX = left + 3;
        int iconY = top + 3;
        gfx.m_280509_(iconX + 1, iconY, iconX + 4, iconY + 1, SEARCH_INK);
        gfx.m_280509_(iconX, iconY + 1, iconX + 1, iconY + 4, SEARCH_INK);
        gfx.m_280509_(iconX + 4, iconY + 1, iconX + 5, iconY + 4, SEARCH_INK);
        gfx.m_280509_(iconX + 1, iconY + 4, iconX + 4, iconY + 5, SEARCH_INK);
        gfx.m_280509_(iconX + 4, iconY + 4, iconX + 6, iconY + 6, SEARCH_INK);

        // The hint shows only when the box is empty and unfocused, ellipsized to the field width
        // less the text inset and 3 px.
        if (searchBox != null && searchBox.m_94155_().isEmpty() && !searchBox.m_93696_()) {
            String hint = Component.m_237115_("screen.teldavo_cultivation.storage_network.search_hint").getString();
            int room = searchWidth() - SEARCH_TEXT_INSET - 3;
            gfx.m_280056_(f_96547_, ellipsize(hint, room), x + searchTextLeft(), y + SEARCH_Y + 1, SEARCH_HINT, false);
        }

        if (searchBox != null && !searchBox.m_94155_().isEmpty()) {
            int clearX = x + searchClearLeft() + 2;
            int clearY = y + SEARCH_Y + 3;
            // The clear X: two diagonals of five 1x1 fills, one running down-right and one
            // down-left.
            for (int index = 0; index < 5; index++) {
                gfx.m_280509_(clearX + index, clearY + index, clearX + index + 1, clearY + index + 1, SEARCH_INK);
                gfx.m_280509_(clearX + 4 - index, clearY + index, clearX + 5 - index, clearY + index + 1, SEARCH_INK);
            }
        }
    }

    private void renderSearchOverlay(GuiGraphics gfx) {
        // The overlay appears only for an active query.
        boolean active = StorageNetworkSearchMatcher.isActiveQuery(f_97732_.clientQuery());
        if (!active) return;
        // Syncing while the mirror is not ready or the menu has no active filter yet.
        boolean syncing = !f_97732_.clientMirrorReady() || !f_97732_.isFilterActive();
        // "No results" is shown only once nothing is in flight: no filter request pending, no
        // debounce running, and the applied query equal to the typed one, so an empty result is
        // never shown for a half-typed query.
        boolean settled = !f_97732_.clientFilterPending() && searchDebounceTicks < 0
                && f_97732_.clientQuery().equals(appliedQuery);
        boolean noResults = !syncing && settled && f_97732_.filterSize() == 0;
        if (!syncing && !noResults) return;

        int left = f_97735_ + StorageBagMenu.bagGridLeft(f_97732_.tier()) - 2;
        int top = f_97736_ + 22 - 2;
        int right = f_97735_ + StorageBagMenu.bagGridLeft(f_97732_.tier()) + f_97732_.gridCols() * 18 + 2;
        int bottom = top + f_97732_.visibleRows() * 18 + 4;

        // Lifted to z 310 so the overlay covers item icons in the grid; the push is paired with
        // the pop at the end.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 310);
        gfx.m_280509_(left, top, right, bottom, 0xEDF1E6CC);
        Component message = syncing
                ? Component.m_237115_("screen.teldavo_cultivation.storage_network.search_syncing")
                : Component.m_237110_("screen.teldavo_cultivation.storage_network.search_no_results", f_97732_.clientQuery());
        // Wrapped to the overlay width minus 12 and capped at two lines, each centred
        // horizontally; the block is centred vertically but starts at least 3 px below the top.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(message, right - left - 12);
        int count = Math.min(2, lines.size());
        int startY = top + Math.max(3, (bottom - top - count * 10) / 2);
        for (int index = 0; index < count; index++) {
            FormattedCharSequence line = lines.get(index);
            gfx.m_280649_(f_96547_, line, left + (right - left - f_96547_.m_92724_(line)) / 2, startY + index * 10,
                    SEARCH_INK, false);
        }
        gfx.m_280168_().m_85849_();
    }

    /**
     * Responder for the search box; it runs for every text change except writes made under
     * settingSearchValue.
     */
    private void searchQueryChanged(String value) {
        if (settingSearchValue) return;
        f_97732_.setClientQuery(value);
        // Scroll state is dropped because a changed query changes which rows exist.
        cancelScrollInteraction();
        // An inactive query stops the debounce and clears the server filter instead of sending
        // one.
        if (!StorageNetworkSearchMatcher.isActiveQuery(value)) {
            searchDebounceTicks = -1;
            sendClearIfNeeded();
            return;
        }
        // A subscribe packet is sent only when markClientSubscribed returns true, so repeated
        // keystrokes do not resend it.
        if (f_97732_.markClientSubscribed()) {
            ModNetwork.CHANNEL.sendToServer(new StorageBagSearchPacket(f_97732_.f_38840_, StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0]));
        }
        // Every keystroke restarts the countdown, so only a pause in typing triggers matching.
        searchDebounceTicks = SEARCH_DEBOUNCE_TICKS;
    }

    private void sendClearIfNeeded() {
        // The applied query is reset even when no packet is sent, so a later fresh filter is not
        // mistaken for up to date.
        appliedQuery = "";
        refreshWanted = false;
        // Nothing to clear unless a filter is active or a request for one is in flight.
        if (!f_97732_.isFilterActive() && !f_97732_.clientFilterPending()) return;
        int id = f_97732_.beginClientFilterRequest();
        ModNetwork.CHANNEL.sendToServer(new StorageBagSearchPacket(f_97732_.f_38840_, StorageBagMenu.SearchOp.CLEAR, id, false, new int[0]));
    }

    /**
     * Sends a full replacement filter for the current query, but only when the query is active and
     * the mirror is ready; on success the query is recorded as applied and any pending refresh is
     * dropped.
     */
    private void sendFreshFilterIfReady() {
        String query = f_97732_.clientQuery();
        if (!StorageNetworkSearchMatcher.isActiveQuery(query) || !f_97732_.clientMirrorReady()) return;
        int[] matches = computeMatches(StorageNetworkSearchMatcher.tokens(query));
        int id = f_97732_.beginClientFilterRequest();
        StorageBagSearchPacket.sendFilter(f_97732_.f_38840_, id, false, matches);
        appliedQuery = query;
        refreshWanted = false;
    }

    /**
     * Extends the current filter for the same query without reordering it: bails out unless the
     * query is active, the mirror is ready, no request is pending and the query is already
     * applied.
     */
    private void refreshFilterIfNeeded() {
        String query = f_97732_.clientQuery();
        if (!StorageNetworkSearchMatcher.isActiveQuery(query)
                || !f_97732_.clientMirrorReady()
                || f_97732_.clientFilterPending()
                || !query.equals(appliedQuery)) return;
        refreshWanted = false;
        // Starts from the filter indices the menu already holds and keeps their order, so items
        // already shown do not move.
        int[] current = f_97732_.clientFilterIndices();
        Set<Integer> present = new HashSet<>();
        for (int index : current) {
            present.add(index);
        }
        List<Integer> merged = new ArrayList<>(current.length);
        for (int index : current) {
            merged.add(index);
        }
        boolean grew = false;
        // New matches that are not already present are appended; indices no longer matching are
        // never removed here.
        for (int index : computeMatches(StorageNetworkSearchMatcher.tokens(query))) {
            if (present.add(index)) {
                merged.add(index);
                grew = true;
            }
        }
        // When nothing new matched, no request is sent.
        if (!grew) return;
        int[] next = merged.stream().mapToInt(Integer::intValue).toArray();
        int id = f_97732_.beginClientFilterRequest();
        // Unlike the fresh filter, which passes false, the merged list goes out with the flag set
        // to true.
        StorageBagSearchPacket.sendFilter(f_97732_.f_38840_, id, true, next);
    }

    /**
     * Matches query tokens against every non-empty stack in the client mirror, returning indices
     * in mirror order.
     */
    private int[] computeMatches(List<String> tokens) {
        // Cache entries for indices no longer in the mirror are pruned first, so both maps stay
        // bounded by the mirror size.
        documentStacks.keySet().retainAll(f_97732_.clientMirrorIndices());
        documents.keySet().retainAll(f_97732_.clientMirrorIndices());
        List<Integer> hits = new ArrayList<>();
        for (int index : f_97732_.clientMirrorIndices()) {
            ItemStack stack = f_97732_.clientMirrorStack(index);
            if (stack.m_41619_()) continue;
            // Reference comparison: the searchable text is rebuilt only when the mirror holds a
            // different stack instance at this index.
            if (documentStacks.get(index) != stack) {
                documentStacks.put(index, stack);
                documents.put(index, StorageNetworkSearchMatcher.searchableText(stack));
            }
            if (StorageNetworkSearchMatcher.matchesAll(documents.get(index), tokens)) {
                hits.add(index);
            }
        }
        return hits.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Reacts to a changed mirror in one of three ways: if the query is not applied yet, send a
     * fresh filter once the debounce is idle and nothing is pending; if a request is pending,
     * remember to refresh; otherwise append new matches at once.
     */
    public void onMirrorUpdated() {
        if (!StorageNetworkSearchMatcher.isActiveQuery(f_97732_.clientQuery())) return;
        if (!f_97732_.clientQuery().equals(appliedQuery)) {
            if (searchDebounceTicks < 0 && !f_97732_.clientFilterPending()) sendFreshFilterIfReady();
        } else if (f_97732_.clientFilterPending()) {
            refreshWanted = true;
        } else {
            refreshFilterIfNeeded();
        }
    }

    private boolean isOverSettingsIcon(double mouseX, double mouseY) {
        int x = f_97735_ + settingsIconLocalX();
        int y = f_97736_ + settingsIconLocalY();
        return mouseX >= x && mouseX < x + SETTINGS_ICON_W
                && mouseY >= y && mouseY < y + SETTINGS_ICON_H;
    }

    private void drawSettingsIcon(GuiGraphics gfx, int x, int y, boolean hovered) {
        // Icon colours change when hovered, and stay highlighted while the popup is open.
        int bg = settingsOpen ? 0xFFEBD7AA : hovered ? 0xFFF7EEDC : BG_PANEL;
        int border = settingsOpen || hovered ? GOLD_BORDER : BORDER_DARK;
        int gear = settingsOpen || hovered ? INK_BLACK : BORDER_DARK;
        // A 1 px offset shadow is drawn under the button, then the face, frame and a faint
        // highlight line.
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_ICON_W + 1, y + SETTINGS_ICON_H + 1, 0x55000000);
        gfx.m_280509_(x, y, x + SETTINGS_ICON_W, y + SETTINGS_ICON_H, bg);
        frame(gfx, x, y, x + SETTINGS_ICON_W, y + SETTINGS_ICON_H, border);
        gfx.m_280509_(x + 2, y + 2, x + SETTINGS_ICON_W - 2, y + 3, 0x44FFFFFF);
        // Centres the 8x8 gear in the 12 px button: (12-8+1)/2 = 2 px offset on each axis.
        int gearX = x + (SETTINGS_ICON_W - SETTINGS_GEAR_PIXELS[0].length() + 1) / 2;
        int gearY = y + (SETTINGS_ICON_H - SETTINGS_GEAR_PIXELS.length + 1) / 2;
        drawPixelGear(gfx, gearX, gearY, gear);
    }

    private static void drawPixelGear(GuiGraphics gfx, int x, int y, int color) {
        for (int row = 0; row < SETTINGS_GEAR_PIXELS.length; row++) {
            String line = SETTINGS_GEAR_PIXELS[row];
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') {
                    gfx.m_280509_(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

    /**
     * Popup drawn at z 600, above the search overlay; the first fill dims the whole screen behind
     * it.
     */
    private void renderSettingsPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, SETTINGS_POPUP_Z);
        int px = settingsPopupX();
        int py = settingsPopupY();
        gfx.m_280509_(0, 0, f_96543_, f_96544_, 0x44000000);
        gfx.m_280509_(px - 3, py - 3, px + SETTINGS_POPUP_W + 3, py + SETTINGS_POPUP_H + 3, 0x99000000);
        gfx.m_280509_(px, py, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, BG_PAGE);
        gfx.m_280509_(px, py, px + SETTINGS_POPUP_W, py + 2, GOLD_BORDER);
        gfx.m_280509_(px, py + SETTINGS_POPUP_H - 2, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, GOLD_BORDER);
        gfx.m_280509_(px, py, px + 2, py + SETTINGS_POPUP_H, GOLD_BORDER);
        gfx.m_280509_(px + SETTINGS_POPUP_W - 2, py, px + SETTINGS_POPUP_W, py + SETTINGS_POPUP_H, GOLD_BORDER);
        frame(gfx, px + 3, py + 3, px + SETTINGS_POPUP_W - 3, py + SETTINGS_POPUP_H - 3, BORDER_DARK);

        // Header with scaled title and close button, then a gold divider at 20 px.
        drawScaledString(gfx, Component.m_237115_("screen.teldavo_cultivation.storage_bag.settings_title"), px + 8, py + 7, INK_BLACK);
        drawCloseIcon(gfx, px + SETTINGS_POPUP_W - SETTINGS_CLOSE_SIZE - 5, py + 5,
                isOverSettingsClose(mouseX, mouseY));
        gfx.m_280509_(px + 8, py + 20, px + SETTINGS_POPUP_W - 8, py + 21, GOLD_BORDER);

        // The setting row runs from 27 px to 8 px above the bottom; isOverAutoPickupSetting tests
        // the same rectangle.
        int rowTop = py + 27;
        gfx.m_280509_(px + 8, rowTop, px + SETTINGS_POPUP_W - 8, py + SETTINGS_POPUP_H - 8, 0xFFF7EBD1);
        frame(gfx, px + 8, rowTop, px + SETTINGS_POPUP_W - 8, py + SETTINGS_POPUP_H - 8, BORDER_LIGHT);

        Component label = Component.m_237115_("screen.teldavo_cultivation.storage_bag.auto_pickup");
        int rowY = py + 37;
        drawScaledString(gfx, label, px + 12, rowY, INK_BLACK);

        // The switch shows the menu's auto-pickup flag; clicks only send a toggle request, so what
        // is drawn follows the menu state.
        drawSettingsSwitch(gfx, settingsSwitchX(), settingsSwitchY(), f_97732_.isAutoPickupOn(),
                isOverAutoPickupSetting(mouseX, mouseY));
        gfx.m_280168_().m_85849_();
    }

    /**
     * Translates before scaling so x and y stay in unscaled screen pixels while the glyphs shrink
     * to 0.82.
     */
    private void drawScaledString(GuiGraphics gfx, Component text, int x, int y, int color) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0);
        gfx.m_280168_().m_85841_(SETTINGS_TEXT_SCALE, SETTINGS_TEXT_SCALE, 1f);
        gfx.m_280614_(f_96547_, text, 0, 0, color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Prefers 10 px in from the image's right edge, clamped between 8 px from each edge; when the
     * image is narrower than the popup, max equals min and the popup sits 8 px from the left.
     * Example: left 100, width 176: preferred 130, range 108..132, result 130.
     */
    private int settingsPopupX() {
        int min = f_97735_ + 8;
        int max = Math.max(min, f_97735_ + f_97726_ - SETTINGS_POPUP_W - 8);
        return Mth.m_14045_(f_97735_ + f_97726_ - SETTINGS_POPUP_W - 10, min, max);
    }

    private int settingsPopupY() {
        // Opens 5 px below the gear button.
        return f_97736_ + settingsIconLocalY() + SETTINGS_ICON_H + 5;
    }

    private boolean isOverSettingsPopup(double mouseX, double mouseY) {
        int px = settingsPopupX();
        int py = settingsPopupY();
        return mouseX >= px && mouseX < px + SETTINGS_POPUP_W
                && mouseY >= py && mouseY < py + SETTINGS_POPUP_H;
    }

    private void drawCloseIcon(GuiGraphics gfx, int x, int y, boolean hovered) {
        int bg = hovered ? 0xFFF7EEDC : BG_PAGE;
        int fg = hovered ? VERMILLION : BORDER_DARK;
        gfx.m_280509_(x, y, x + SETTINGS_CLOSE_SIZE, y + SETTINGS_CLOSE_SIZE, bg);
        frame(gfx, x, y, x + SETTINGS_CLOSE_SIZE, y + SETTINGS_CLOSE_SIZE, fg);
        gfx.m_280509_(x + 2, y + 2, x + 4, y + 4, fg);
        gfx.m_280509_(x + 6, y + 2, x + 8, y + 4, fg);
        gfx.m_280509_(x + 4, y + 4, x + 6, y + 6, fg);
        gfx.m_280509_(x + 2, y + 6, x + 4, y + 8, fg);
        gfx.m_280509_(x + 6, y + 6, x + 8, y + 8, fg);
    }

    private boolean isOverSettingsClose(double mouseX, double mouseY) {
        // Same position drawCloseIcon uses in renderSettingsPopup, so hover and click match the
        // drawn button.
        int x = settingsPopupX() + SETTINGS_POPUP_W - SETTINGS_CLOSE_SIZE - 5;
        int y = settingsPopupY() + 5;
        return mouseX >= x && mouseX < x + SETTINGS_CLOSE_SIZE
                && mouseY >= y && mouseY < y + SETTINGS_CLOSE_SIZE;
    }

    private int settingsSwitchX() {
        // The switch is right-aligned in the row, 17 px in from the popup's right edge, at 35 px
        // from the popup top.
        return settingsPopupX() + SETTINGS_POPUP_W - SETTINGS_SWITCH_W - 17;
    }

    private int settingsSwitchY() {
        return settingsPopupY() + 35;
    }

    /**
     * The whole setting row is the hit area, not only the switch.
     */
    private boolean isOverAutoPickupSetting(double mouseX, double mouseY) {
        int px = settingsPopupX();
        int py = settingsPopupY();
        return mouseX >= px + 8 && mouseX < px + SETTINGS_POPUP_W - 8
                && mouseY >= py + 27 && mouseY < py + SETTINGS_POPUP_H - 8;
    }

    private void drawSettingsSwitch(GuiGraphics gfx, int x, int y, boolean on, boolean hovered) {
        int bg = on
                ? hovered ? JADE_LIGHT : JADE
                : hovered ? 0xFF8A8379 : 0xFF77716A;
        gfx.m_280509_(x, y, x + SETTINGS_SWITCH_W, y + SETTINGS_SWITCH_H, BORDER_DARK);
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_SWITCH_W - 1, y + SETTINGS_SWITCH_H - 1, bg);
        gfx.m_280509_(x + 1, y + 1, x + SETTINGS_SWITCH_W - 1, y + 2, 0x66FFFFFF);
        gfx.m_280509_(x + 1, y + SETTINGS_SWITCH_H - 2, x + SETTINGS_SWITCH_W - 1,
                y + SETTINGS_SWITCH_H - 1, 0x66000000);

        // The knob sits 2 px in from the right edge when on and from the left when off, with a
        // darker strip along its bottom row.
        int knobX = on ? x + SETTINGS_SWITCH_W - SETTINGS_SWITCH_KNOB - 2 : x + 2;
        gfx.m_280509_(knobX, y + 2, knobX + SETTINGS_SWITCH_KNOB, y + 2 + SETTINGS_SWITCH_KNOB, 0xFFF7EEDC);
        gfx.m_280509_(knobX, y + SETTINGS_SWITCH_KNOB + 1, knobX + SETTINGS_SWITCH_KNOB,
                y + SETTINGS_SWITCH_KNOB + 2, 0xFFD5C2A2);
    }

    private void renderUiTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // These tooltips are suppressed while the popup is open.
        if (settingsOpen) return;
        if (isOverSettingsIcon(mouseX, mouseY)) {
            gfx.m_280557_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.storage_bag.settings"), mouseX, mouseY);
        } else if (isOverSearchClear(mouseX, mouseY)) {
            gfx.m_280557_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.storage_network.search_clear"), mouseX, mouseY);
        }
    }

    private int scrollbarX() {
        return f_97735_ + StorageBagMenu.scrollbarLeft(f_97732_.tier());
    }

    private int scrollbarY() {
        // The track starts 3 px above the grid top, matching the bag panel's padding.
        return f_97736_ + 22 - 3;
    }

    private int scrollbarHeight() {
        return f_97732_.visibleRows() * 18 + 6;
    }

    private int thumbHeight() {
        // Thumb height is the visible share of all rows, at least 12 px. With 6 visible of 12
        // rows: track 6*18+6 = 114, thumb max(12, 114*6/12) = 57.
        int rows = Math.max(f_97732_.visibleRows(), f_97732_.effectiveRows());
        // Using at least visibleRows as the divisor stops the thumb from exceeding the track and
        // avoids dividing by zero.
        return Math.max(12, scrollbarHeight() * f_97732_.visibleRows() / rows);
    }

    private void drawScrollbar(GuiGraphics gfx) {
        int sx = scrollbarX();
        int sy = scrollbarY();
        int sh = scrollbarHeight();
        gfx.m_280509_(sx, sy, sx + 10, sy + sh, BG_PANEL);
        frame(gfx, sx, sy, sx + 10, sy + sh, BORDER_DARK);

        // Thumb position is proportional to the shown offset over maxRowOffset. With track 114 and
        // thumb 57, travel is 55; offset 3 of 6 puts the thumb 1+27 px down.
        int travel = sh - 2 - thumbHeight();
        // When maxRowOffset is 0 the thumb stays at the top, which avoids dividing by zero.
        int ty = sy + 1 + (f_97732_.maxRowOffset() == 0 ? 0 : travel * displayedScrollOffset() / f_97732_.maxRowOffset());
        gfx.m_280509_(sx + 1, ty, sx + 10 - 1, ty + thumbHeight(), GOLD_BORDER);
        gfx.m_280509_(sx + 1, ty, sx + 10 - 1, ty + 1, 0xFFE8D097);
        gfx.m_280509_(sx + 1, ty + thumbHeight() - 1, sx + 10 - 1, ty + thumbHeight(), BORDER_DARK);
    }

    private int displayedScrollOffset() {
        // While a target is pending the thumb shows it, clamped to the current range, so the bar
        // does not snap back while the server catches up.
        return desiredScrollOffset >= 0 ? Mth.m_14045_(desiredScrollOffset, 0, f_97732_.maxRowOffset()) : f_97732_.rowOffset();
    }

    /**
     * Scroll requests are ignored while a filter request is pending, since the row set is about to
     * change.
     */
    private void applyScroll(int newOffset) {
        if (f_97732_.clientFilterPending()) {
            return;
        }
        int clamped = Mth.m_14045_(newOffset, 0, f_97732_.maxRowOffset());
        desiredScrollOffset = clamped;
        // While an intent is in flight only the newest target is remembered; flushQueuedScroll
        // sends it later.
        if (f_97732_.clientScrollPending()) {
            queuedScrollOffset = clamped;
            return;
        }
        queuedScrollOffset = -1;
        // Already at the target: nothing is sent, and the held target is dropped unless a drag is
        // still under way.
        if (clamped == f_97732_.rowOffset()) {
            if (!draggingScrollbar) {
                desiredScrollOffset = -1;
            }
            return;
        }
        sendScrollIntent(clamped);
    }

    private void sendScrollIntent(int offset) {
        // The menu is told an intent is starting before the packet goes out.
        f_97732_.beginClientScrollIntent();
        ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(offset));
    }

    /**
     * Drops any drag, queued target and held target, so the thumb returns to the menu's rowOffset.
     */
    private void cancelScrollInteraction() {
        draggingScrollbar = false;
        queuedScrollOffset = -1;
        desiredScrollOffset = -1;
    }

    /**
     * Runs from the tick when no scroll is pending. If the bag stopped being scrollable, queued
     * and held targets are dropped; otherwise a queued target is clamped and sent if it differs
     * from the current offset.
     */
    private void flushQueuedScroll() {
        if (!f_97732_.isScrollable()) {
            queuedScrollOffset = -1;
            if (!draggingScrollbar) {
                desiredScrollOffset = -1;
            }
            return;
        }
        if (queuedScrollOffset >= 0) {
            int next = Mth.m_14045_(queuedScrollOffset, 0, f_97732_.maxRowOffset());
            queuedScrollOffset = -1;
            desiredScrollOffset = next;
            if (next != f_97732_.rowOffset()) {
                sendScrollIntent(next);
                return;
            }
        }
        // Once the server offset has reached the held target and no drag is active, the thumb goes
        // back to following rowOffset.
        if (!draggingScrollbar && desiredScrollOffset == f_97732_.rowOffset()) {
            desiredScrollOffset = -1;
        }
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType clickType) {
        if (slot != null && slot.f_40219_ < f_97732_.bagSlotCount()
                && (f_97732_.clientScrollPending() || f_97732_.clientFilterPending())) {
            return;
        }
        super.m_6597_(slot, slotId, button, clickType);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (searchBox != null) searchBox.m_94120_();
        f_97732_.tickClientScrollWatchdog();
        if (!f_97732_.clientScrollPending()) flushQueuedScroll();
        if (searchDebounceTicks > 0) searchDebounceTicks--;
        if (searchDebounceTicks == 0) {
            searchDebounceTicks = -1;
            // The debounce expired: send now, or flag a refresh when a request is still pending.
            if (!f_97732_.clientFilterPending()) sendFreshFilterIfReady(); else refreshWanted = true;
        }
        // Retry path: once nothing is pending, a query that was never applied (for example because
        // the mirror was not ready) gets a fresh filter, and a flagged refresh is run.
        if (!f_97732_.clientFilterPending() && StorageNetworkSearchMatcher.isActiveQuery(f_97732_.clientQuery())) {
            if (!f_97732_.clientQuery().equals(appliedQuery)) {
                if (searchDebounceTicks < 0) sendFreshFilterIfReady();
            } else if (refreshWanted) {
                refreshFilterIfNeeded();
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (settingsOpen) return true;
        if (f_97732_.isScrollable() && isOverBagArea(mouseX, mouseY)) {
            // Math.signum makes any non-zero delta a single row; a zero delta leaves the offset
            // unchanged.
            applyScroll(displayedScrollOffset() - (int) Math.signum(delta));
            return true;
        }
        if (isOverBagArea(mouseX, mouseY) || isOverPlayerInventoryArea(mouseX, mouseY)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Bag grid plus scrollbar with 3 px padding; bounds are inclusive on all sides.
     */
    private boolean isOverBagArea(double mouseX, double mouseY) {
        int bagLeft = f_97735_ + StorageBagMenu.bagGridLeft(f_97732_.tier());
        int bagTop = f_97736_ + 22;
        int right = scrollbarX() + 10;
        return mouseX >= bagLeft - 3 && mouseX <= right
                && mouseY >= bagTop - 3 && mouseY <= bagTop + f_97732_.visibleRows() * 18 + 3;
    }

    /**
     * Main inventory (three 18 px rows, 54 px), a 4 px gap, then the 18 px hotbar, each with 3 px
     * padding; the gap between them is not part of the area.
     */
    private boolean isOverPlayerInventoryArea(double mouseX, double mouseY) {
        int inventoryLeft = f_97735_ + StorageBagMenu.inventoryLeft(f_97732_.tier());
        int inventoryTop = f_97736_ + StorageBagMenu.inventoryTop(f_97732_.tier());
        int inventoryRight = inventoryLeft + 9 * 18;
        int mainInventoryBottom = inventoryTop + 54;
        int hotbarTop = inventoryTop + 58;
        int hotbarBottom = hotbarTop + 18;

        if (mouseX < inventoryLeft - 3 || mouseX > inventoryRight + 3) return false;
        return (mouseY >= inventoryTop - 3 && mouseY <= mainInventoryBottom + 3)
                || (mouseY >= hotbarTop - 3 && mouseY <= hotbarBottom + 3);
    }

    /**
     * Keeps the box's own focus flag and the screen's focused element in step; unfocusing only
     * clears the screen focus when the box held it.
     */
    private void focusSearch(boolean focused) {
        if (searchBox == null) return;
        searchBox.m_93692_(focused);
        if (focused) m_7522_(searchBox);
        else if (m_7222_() == searchBox) m_7522_(null);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The gear is checked before the popup branch, so clicking it while the popup is open
        // closes it too; opening the popup drops search focus.
        if (button == 0 && isOverSettingsIcon(mouseX, mouseY)) {
            settingsOpen = !settingsOpen;
            if (settingsOpen) focusSearch(false);
            return true;
        }
        // While the popup is open every click is consumed: the close button closes it, the setting
        // row sends a toggle with the opposite of the current flag, and any click outside the
        // popup closes it.
        if (settingsOpen) {
            if (button == 0 && isOverSettingsClose(mouseX, mouseY)) {
                settingsOpen = false;
                return true;
            }
            if (button == 0 && isOverAutoPickupSetting(mouseX, mouseY)) {
                ModNetwork.CHANNEL.sendToServer(new ToggleBagAutoPickupPacket(!f_97732_.isAutoPickupOn()));
                return true;
            }
            if (!isOverSettingsPopup(mouseX, mouseY)) {
                settingsOpen = false;
            }
            return true;
        }
        if (button == 0 && isOverSearchClear(mouseX, mouseY)) {
            // Clearing goes through the box, so searchQueryChanged runs and the server filter is
            // cleared; focus stays in the field for typing.
            searchBox.m_94144_("");
            focusSearch(true);
            return true;
        }
        if (button == 0 && isOverSearchField(mouseX, mouseY)) {
            focusSearch(true);
            // Clicks are forwarded to the box only inside its text area, where they place the
            // cursor; clicks on the magnifier or margins just focus.
            if (mouseX >= searchBox.m_252754_() && mouseX < searchBox.m_252754_() + searchBox.m_5711_()) {
                searchBox.m_6375_(mouseX, mouseY, button);
            }
            return true;
        } else if (searchBox != null && searchBox.m_93696_()) {
            focusSearch(false);
        }
        // A press anywhere on the track starts a drag and jumps the thumb centre to the cursor.
        if (f_97732_.isScrollable() && button == 0
                && mouseX >= scrollbarX() && mouseX <= scrollbarX() + 10
                && mouseY >= scrollbarY() && mouseY <= scrollbarY() + scrollbarHeight()) {
            draggingScrollbar = true;
            dragScrollTo(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag and release are swallowed while the popup is open; a scrollbar drag keeps mapping
        // the cursor to an offset.
        if (settingsOpen) return true;
        if (draggingScrollbar) {
            dragScrollTo(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (settingsOpen) return true;
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Maps the cursor to an offset so the thumb centre follows it; t runs 0..1 over the travel,
     * and values outside that range are clamped by applyScroll. With travel 55, max offset 6 and t
     * = 0.5, the target is row 3. A track with no travel does nothing.
     */
    private void dragScrollTo(double mouseY) {
        int travel = scrollbarHeight() - 2 - thumbHeight();
        if (travel <= 0) return;
        double t = (mouseY - scrollbarY() - 1.0 - thumbHeight() / 2.0) / travel;
        applyScroll((int) Math.round(t * f_97732_.maxRowOffset()));
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key 256 closes an open popup before anything else sees it.
        if (settingsOpen && keyCode == 256) {
            settingsOpen = false;
            return true;
        }
        // While the search box is focused it gets every key, so inventory keybindings do not fire
        // while typing; key 256 clears any text and unfocuses, and keys 257 and 335 are swallowed.
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode == 256) {
                if (!searchBox.m_94155_().isEmpty()) searchBox.m_94144_("");
                focusSearch(false);
                return true;
            }
            if (keyCode == 257 || keyCode == 335) return true;
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // When the bag keybinding matches and the popup is closed, m_7379_ is called and the key
        // is consumed.
        if (!settingsOpen && ClientKeybindings.isOpenStorageBagKey(keyCode, scanCode, modifiers)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go to the search box only while it has focus.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }
}
