/*
 * Client screen for a storage network menu. It draws a parchment or technology-themed panel with a
 * search field, a scrolling grid of network slots with compact count badges, a scrollbar, and
 * optional crafting and transfer areas. Actions that change the grid are sent to the server rather
 * than applied locally. Query edits are debounced, matched locally against an index built from the
 * menu's network snapshot, and sent as a bit set; an acknowledgement is accepted only when it
 * answers the newest request for the current query and catalog. Scrolling keeps one scroll intent
 * in flight and queues the latest target, and pending state blocks clicks, tooltips and scroll
 * input over the grid.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.client.technology.StorageTransferPanel;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkSearchMatcher;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ScrollStorageNetworkPacket;
import com.teldavo.cultivation.network.SetStorageNetworkSearchPacket;
import com.teldavo.cultivation.network.StorageNetworkSlotActionPacket;
import com.teldavo.cultivation.technology.MachineScreenLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public final class StorageNetworkScreen extends ResponsiveMachineScreen<StorageNetworkMenu> {
    /**
     * Parchment palette, used as-is outside technology terminals; theme(...) maps each of these
     * values to a cooler counterpart.
     */
    private static final int PAPER = 0xFFF1E6CC, PANEL = 0xFFE5D4AE,
            CELL = 0xFFE9D9B7, CELL_SHADOW = 0xFFC6B186, INK = 0xFF241C17, GOLD = 0xFFC6A04A,
            BORDER = 0xFF5B4937;
    /**
     * Pixel layout relative to the panel origin: the search field spans from searchLeft() to
     * SEARCH_RIGHT, and the debounce is counted in client ticks.
     */
    private static final int SCROLL_TRACK_W = 10, SEARCH_RIGHT = 136,
            SEARCH_MAX_LEFT = 82, SEARCH_Y = 4, SEARCH_H = 12, SEARCH_TITLE_GAP = 4,
            SEARCH_TEXT_INSET = 11, SEARCH_CLEAR_W = 10, SEARCH_DEBOUNCE_TICKS = 4;

    /**
     * Scrollbar drag state. It is set by a press inside the track and reset by release or
     * cancelScrollInteraction. The press position and offset are kept so each drag target is
     * computed relative to where the press began.
     */
    private boolean draggingScrollbar;
    /**
     * -1 means no value. desiredScrollOffset is the row the user is aiming for, which the thumb
     * shows before the server confirms it. queuedScrollOffset holds the latest target that arrived
     * while another scroll intent was still in flight.
     */
    private int desiredScrollOffset = -1, queuedScrollOffset = -1;
    private double scrollbarGrabOffset, scrollbarPointerY, scrollbarPressY;
    private int scrollbarPressOffset;
    private boolean scrollbarPressedThumb;

    private EditBox searchBox;
    /**
     * Last query read from the box; it survives re-creation of the EditBox in m_7856_.
     */
    private String searchQuery = "";
    /**
     * Index parallel to the network snapshot: one document and one identity per snapshot entry, in
     * snapshot order. The set bits of searchMatches are the indices of matching entries.
     */
    private List<StorageNetworkSearchMatcher.SearchDocument> searchDocuments = List.of();
    private List<StorageNetworkSearchMatcher.StackIdentity> searchDocumentIdentities = List.of();
    private BitSet searchMatches = new BitSet();
    private boolean searchMatchesDirty;
    /**
     * Stays -1 until the first rebuildSearchIndex; m_181908_ re-indexes whenever the menu's
     * snapshot revision differs from this value.
     */
    private long indexedSnapshotRevision = -1L;
    /**
     * Availability recorded at the last index, so rebuildSearchIndex can tell when readiness or
     * link state flipped.
     */
    private boolean indexedSnapshotReady;
    private boolean indexedNetworkLinked;
    /**
     * searchGeneration counts query edits and searchCatalogGeneration counts changes to the index
     * contents. Both are stamped on each sent request so that an acknowledgement for an older
     * query or catalog can be ignored.
     */
    private int searchGeneration;
    private int searchCatalogGeneration;
    /**
     * Copies of what the last sent SetStorageNetworkSearchPacket carried; the acknowledgement is
     * checked against these.
     */
    private int lastSentSearchRequestId = -1, lastSentSearchGeneration = -1,
            lastSentSearchCatalogGeneration = -1;
    private long lastSentSearchRevision = -1L;
    private boolean lastSentSearchActive;
    /**
     * lastProcessedSearchAck keeps acknowledgement handling monotonic. searchDebounceTicks is -1
     * when idle, a positive countdown after an edit, and 0 to send on the next tick.
     */
    private int lastProcessedSearchAck = -1, searchDebounceTicks = -1;
    /**
     * Match count from the last applied acknowledgement; it drives the no-results overlay.
     */
    private int acknowledgedMatchingCount;
    /**
     * Set by an edit or a send and cleared only by an accepted APPLIED acknowledgement. While it
     * is true, the grid counts as stale and input over it is blocked.
     */
    private boolean searchPending;
    /**
     * Whether the server was last confirmed to be filtering.
     */
    private boolean serverSearchActive;
    /**
     * Guard that makes searchQueryChanged ignore the value set programmatically in m_7856_.
     */
    private boolean settingSearchValue;
    private boolean searchWidgetInitialized;

    // Technology terminals swap the parchment palette for a cooler one.
    private int theme(int legacy) {
        // Outside technology terminals the color is returned unchanged. Inside, each palette
        // constant maps to its counterpart and any other color passes through; for example GOLD
        // becomes 0xFF91AEC4.
        if (!f_97732_.isTechnologyTerminal()) {
            return legacy;
        }
        return switch (legacy) {
            case PAPER -> 0xFFF0F4F6;
            case PANEL -> 0xFFE1EAF1;
            case CELL -> 0xFFEAF1F6;
            case CELL_SHADOW -> 0xFFB6C9D7;
            case INK -> 0xFF2F4863;
            case GOLD -> 0xFF91AEC4;
            case BORDER -> 0xFF607D93;
            default -> legacy;
        };
    }

    public StorageNetworkScreen(StorageNetworkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel size comes from the menu. f_97728_ and f_97729_ are the coordinates where
        // m_280003_ draws the title.
        f_97726_ = StorageNetworkMenu.imageWidth();
        f_97727_ = menu.menuImageHeight();
        f_97728_ = 8;
        f_97729_ = 7;
        f_97730_ = -10000;
    }

    @Override
    protected MachineScreenLayout createLayout() {
        return MachineScreenLayout.storage(f_97726_, f_97727_, f_97732_.isTechnologyTerminal());
    }

    @Override
    protected boolean isFilterSlot(Slot slot) {
        // Any slot whose index is at or past transferSlotStart counts as a filter slot.
        return slot.f_40219_ >= f_97732_.transferSlotStart();
    }

    @Override
    protected void m_7856_() {
        // The query is captured before super rebuilds the widgets, taken from the old box if one
        // exists, so re-running this method keeps what the user typed.
        boolean firstInitialization = !searchWidgetInitialized;
        String preservedQuery = searchBox == null ? searchQuery : searchBox.m_94155_();
        // A drag in progress refers to the old layout, so it is dropped first.
        cancelScrollInteraction();
        super.m_7856_();
        if (f_97732_.isTechnologyTerminal()) {
            f_96547_ = UnifiedPopupStyle.bodyFont();
        }
        // Raised around the box setup so that m_94144_(preservedQuery) does not count as a user
        // edit, which would bump searchGeneration or restart the debounce.
        settingSearchValue = true;
        this.searchBox = new EditBox(this.f_96547_, f_97735_ + searchTextLeft(),
                f_97736_ + SEARCH_Y + 1, searchTextWidth(), 10,
                Component.m_237115_("screen.teldavo_cultivation.storage_network.search_hint"));
        this.searchBox.m_94199_(64);
        this.searchBox.m_94182_(false);
        // Text colors use the RGB of INK with the alpha byte masked off.
        this.searchBox.m_94202_(theme(INK) & 0xffffff);
        this.searchBox.m_94205_(theme(INK) & 0xffffff);
        this.searchBox.m_257771_(Component.m_237115_(
                "screen.teldavo_cultivation.storage_network.search_hint"));
        this.searchBox.m_94144_(preservedQuery);
        this.searchBox.m_94151_(this::searchQueryChanged);
        this.searchBox.m_93692_(false);
        this.m_142416_(this.searchBox);
        settingSearchValue = false;
        searchQuery = preservedQuery;
        searchWidgetInitialized = true;
        // On first open, an acknowledgement already stored in the menu belongs to an earlier
        // request, so it is marked processed instead of being applied to this screen.
        int acknowledgedRequest = f_97732_.searchAckRequestId();
        if (firstInitialization && acknowledgedRequest >= 0) {
            lastProcessedSearchAck = acknowledgedRequest;
        }
        // When the widgets are rebuilt while a query is active, the index is discarded and the
        // search is resent on the next tick (debounce 0), so the grid is refiltered against the
        // current snapshot.
        boolean activeAfterReinitialization = !firstInitialization
                && StorageNetworkSearchMatcher.isActiveQuery(searchQuery);
        if (activeAfterReinitialization) {
            searchDocuments = List.of();
            searchDocumentIdentities = List.of();
            searchMatchesDirty = true;
        }
        rebuildSearchIndex(false);
        if (activeAfterReinitialization) {
            cancelScrollInteraction();
            searchPending = true;
            searchDebounceTicks = 0;
        }
        // A fresh screen whose menu already allocated a search request, but which has no active
        // query, sends an inactive search to tell the server to stop filtering.
        if (firstInitialization && f_97732_.hasAllocatedSearchRequest()
                && !StorageNetworkSearchMatcher.isActiveQuery(searchQuery)) {
            sendSearch(false);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (searchBox != null) {
            searchBox.m_94120_();
        }
        // The order within a tick matters. The index is refreshed for a new snapshot revision
        // before acknowledgements are checked, so a stale-snapshot acknowledgement re-indexes
        // against current data. Queued scrolls flush only once no scroll intent is in flight.
        if (f_97732_.networkSnapshotRevision() != indexedSnapshotRevision) {
            rebuildSearchIndex(true);
        }
        processSearchAcknowledgement();
        if (!f_97732_.clientScrollPending()) {
            flushQueuedScroll();
        }
        // After an edit sets the countdown to 4, it reaches 0 on the fourth tick and the search is
        // sent in that same tick; the value then returns to -1 (idle).
        if (searchDebounceTicks > 0) {
            searchDebounceTicks--;
        }
        if (searchDebounceTicks == 0) {
            searchDebounceTicks = -1;
            sendActiveSearchIfReady();
        }
    }

    @Override
    protected void renderContent(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Layered drawing: count badges follow the slots at z 300, the search overlay sits above
        // them at z 310, and tooltips come last, so pending or no-results text covers the badges.
        m_280273_(gfx);
        super.renderContent(gfx, mouseX, mouseY, partialTick);
        drawNetworkCounts(gfx);
        renderSearchOverlay(gfx);
        this.m_280072_(gfx, mouseX, mouseY);
        StorageTransferPanel.tooltip(gfx, f_97732_, mouseX, mouseY, f_97735_, f_97736_);
        // The clear hint appears only when the box has text and the pointer is over the 10x10
        // clear glyph.
        if (searchBox != null && !searchBox.m_94155_().isEmpty()
                && isInside(mouseX, mouseY, f_97735_ + searchClearLeft(), f_97736_ + SEARCH_Y + 1, SEARCH_CLEAR_W, SEARCH_CLEAR_W)) {
            gfx.m_280557_(f_96547_,
                    Component.m_237115_(
                            "screen.teldavo_cultivation.storage_network.search_clear"),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        if (f_97732_.isTechnologyTerminal()) {
            UnifiedPopupStyle.panel(gfx, x, y, f_97726_, f_97727_);
        } else {
            gfx.m_280509_(x, y, x + f_97726_, y + f_97727_, PAPER);
            frame(gfx, x, y, x + f_97726_, y + f_97727_, GOLD);
            frame(gfx, x + 3, y + 3, x + f_97726_ - 3, y + f_97727_ - 3, BORDER);
        }
        gfx.m_280509_(x + 6, y + 18,
                x + f_97726_ - 6, y + 19, theme(GOLD));
        drawSearchField(gfx, x, y);
        StorageTransferPanel.background(gfx, f_97732_, x, y, machineLayout);
        // Cells are drawn only for slots below transferSlotStart. Technology terminals use
        // CultivationReferenceStyle cells; the others get a gold frame with a shaded top and left
        // edge.
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.f_40219_ >= f_97732_.transferSlotStart()) {
                continue;
            }
            int sx = x + slot.f_40220_ - 1;
            int sy = y + slot.f_40221_ - 1;
            if (f_97732_.isTechnologyTerminal()) {
                CultivationReferenceStyle.slot(gfx, sx, sy, 18, 18, false);
                continue;
            }
            gfx.m_280509_(sx, sy, sx + 18, sy + 18, theme(GOLD));
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, theme(CELL));
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 2, theme(CELL_SHADOW));
            gfx.m_280509_(sx + 1, sy + 1, sx + 2, sy + 17, theme(CELL_SHADOW));
        }
        // The crafting area gets a separator 3 px above craftTop and an arrow at x+84.
        if (f_97732_.isCraftingEnabled()) {
            int craftTop = y + f_97732_.craftTop();
            gfx.m_280509_(x + 6, craftTop - 3, x + f_97726_ - 6, craftTop - 2, theme(GOLD));
            drawVanillaCraftingArrow(gfx, x + 84, craftTop + 18);
        }
        drawScrollbar(gfx);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // The title is shortened so it never runs under the search field, using budget =
        // searchLeft - title x - 4. With searchLeft capped at 82 and a title x of 8, a title wider
        // than 70 px is cut to 70 px minus the ellipsis width, and '…' is appended.
        String raw = f_96539_.getString();
        String shown = raw;
        int budget = searchLeft() - f_97728_ - 4;
        if (f_96547_.m_92895_(raw) > budget) {
            String ellipsis = "…";
            shown = f_96547_.m_92834_(raw, Math.max(0, budget - f_96547_.m_92895_(ellipsis))) + ellipsis;
        }
        gfx.m_280056_(f_96547_, shown, f_97728_, f_97729_, theme(INK), false);
    }

    @Override protected void m_280072_(GuiGraphics gfx, int mouseX, int mouseY) {
        // While the projection is pending, hovering a network slot shows no tooltip, since that
        // stack is still awaiting a server update.
        if (projectionPending() && f_97734_ != null
                && f_97734_.f_40219_ < f_97732_.visibleSlotCount()) {
            return;
        }
        if (f_97734_ != null && f_97734_.f_40219_ < f_97732_.visibleSlotCount() && f_97734_.m_6657_()) {
            ItemStack stack = f_97734_.m_7993_();
            ArrayList<Component> lines = new ArrayList<>(m_280152_(f_96541_, stack));
            // Appends the exact network total with Locale.ROOT grouping (for example, 1234567
            // becomes 1,234,567) next to the compact badge value.
            lines.add(Component.m_237110_(
                    "screen.teldavo_cultivation.storage_network.exact_total",
                    NumberFormat.getIntegerInstance(Locale.ROOT)
                            .format(f_97732_.networkTotalFor(stack))));
            gfx.renderTooltip(f_96541_.f_91062_, lines, stack.m_150921_(), stack, mouseX, mouseY);
            return;
        }
        super.m_280072_(gfx, mouseX, mouseY);
    }

    private void drawNetworkCounts(GuiGraphics gfx) {
        for (int index = 0; index < f_97732_.visibleSlotCount(); index++) {
            Slot slot = f_97732_.f_38839_.get(index);
            ItemStack stack = slot.m_7993_();
            int total = f_97732_.networkTotalFor(stack);
            // Badges appear only for non-empty stacks with a network total above 1.
            if (!stack.m_41619_() && total > 1) {
                String label = compact(total);
                // Labels wider than 17 px are scaled down to fit. For a 24 px label, scale is
                // 17/24 ≈ 0.71 and the left edge lands at slot x + 17 - 24 × 0.71 = slot x; the y
                // shift of (1 - 0.71) × 8 ≈ 2.3 keeps the shrunken text near the lower edge.
                float scale = Math.min(1.0F, 17.0F / Math.max(1, f_96547_.m_92895_(label)));
                float x = f_97735_ + slot.f_40220_ + 17 - f_96547_.m_92895_(label) * scale;
                int y = f_97736_ + slot.f_40221_ + 9;
                // The pose is pushed and popped around each badge so its translate and scale do
                // not affect later draws.
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(x, y + (1.0F - scale) * 8.0F, 300.0F);
                gfx.m_280168_().m_85841_(scale, scale, 1.0F);
                gfx.m_280056_(f_96547_, label, 0, 0, 0xFFFFFFFF, true);
                gfx.m_280168_().m_85849_();
            }
        }
    }

    private static String compact(int value) {
        // Truncates rather than rounds: 1_999 gives "1k", 1_500_000 gives "1m" and
        // Integer.MAX_VALUE gives "2b". Values below 1000 are returned as plain digits.
        if (value >= 1_000_000_000) return value / 1_000_000_000 + "b";
        if (value >= 1_000_000) return value / 1_000_000 + "m";
        if (value >= 1_000) return value / 1_000 + "k";
        return Integer.toString(value);
    }

    private int searchLeft() {
        // The field starts 4 px after the title but never past 82. For a 50 px title, min(82,
        // 8+50+4) = 62, so searchWidth is 74, text starts at 73, the clear glyph sits at 125, and
        // the text width is 125 - 73 - 1 = 51.
        return Math.min(SEARCH_MAX_LEFT, f_97728_ + f_96547_.m_92895_(f_96539_.getString()) + 4);
    }

    private int searchWidth() {
        return SEARCH_RIGHT - searchLeft();
    }

    private int searchTextLeft() {
        return searchLeft() + SEARCH_TEXT_INSET;
    }

    private int searchClearLeft() {
        return SEARCH_RIGHT - SEARCH_CLEAR_W - 1;
    }

    private int searchTextWidth() {
        return Math.max(1, searchClearLeft() - searchTextLeft() - 1);
    }

    private void drawSearchField(GuiGraphics gfx, int x, int y) {
        int left = x + searchLeft();
        int top = y + SEARCH_Y;
        gfx.m_280509_(left, top, left + searchWidth(), top + SEARCH_H, theme(CELL));
        // The frame turns gold while the box is focused.
        frame(gfx, left, top, left + searchWidth(), top + SEARCH_H,
                searchBox != null && searchBox.m_93696_() ? theme(GOLD) : theme(BORDER));
        // Magnifier glyph
        int iconX = left + 3;
        int iconY = top + 3;
        // Five rectangles form a ring with a diagonal handle at its lower right.
        gfx.m_280509_(iconX + 1, iconY, iconX + 4, iconY + 1, theme(INK));
        gfx.m_280509_(iconX, iconY + 1, iconX + 1, iconY + 4, theme(INK));
        gfx.m_280509_(iconX + 4, iconY + 1, iconX + 5, iconY + 4, theme(INK));
        gfx.m_280509_(iconX + 1, iconY + 4, iconX + 4, iconY + 5, theme(INK));
        gfx.m_280509_(iconX + 4, iconY + 4, iconX + 6, iconY + 6, theme(INK));
        if (searchBox != null && !searchBox.m_94155_().isEmpty()) {
            // Clear "x" glyph
            int clearX = x + searchClearLeft() + 2;
            int clearY = y + SEARCH_Y + 3;
            // Two five-pixel diagonals cross inside a 5x5 square.
            for (int index = 0; index < 5; index++) {
                gfx.m_280509_(clearX + index, clearY + index, clearX + index + 1,
                        clearY + index + 1, theme(INK));
                gfx.m_280509_(clearX + 4 - index, clearY + index, clearX + 5 - index,
                        clearY + index + 1, theme(INK));
            }
        }
    }

    private void renderSearchOverlay(GuiGraphics gfx) {
        boolean active = StorageNetworkSearchMatcher.isActiveQuery(searchQuery);
        // No-results shows only when an active query has an accepted server acknowledgement with
        // zero matches and nothing newer is pending. The syncing message takes priority when both
        // apply.
        boolean noResults = active && !searchPending && serverSearchActive && acknowledgedMatchingCount == 0;
        boolean visualPending = visualProjectionPending();
        if (!visualPending && !noResults) {
            return;
        }
        int left = f_97735_ + 7;
        int top = f_97736_ + 21;
        int right = f_97735_ + 170;
        // The overlay covers the grid rows exactly: 18 px per visible row plus one pixel.
        int bottom = top + f_97732_.visibleRows() * 18 + 1;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 310.0F);
        gfx.m_280509_(left, top, right, bottom, 0xEDF1E6CC);
        Component message = visualPending
                ? Component.m_237115_("screen.teldavo_cultivation.storage_network.search_syncing")
                : Component.m_237110_(
                        "screen.teldavo_cultivation.storage_network.search_no_results",
                        searchQuery);
        // Text is wrapped to the overlay width minus 12 px. At most two lines are drawn, each
        // centered horizontally, with the block centered vertically and at least 3 px from the
        // top.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(message, right - left - 12);
        int count = Math.min(2, lines.size());
        int startY = top + Math.max(3, (bottom - top - count * 10) / 2);
        for (int index = 0; index < count; index++) {
            FormattedCharSequence line = lines.get(index);
            gfx.m_280649_(f_96547_, line,
                    left + (right - left - f_96547_.m_92724_(line)) / 2,
                    startY + index * 10, theme(INK), false);
        }
        gfx.m_280168_().m_85849_();
    }

    private void searchQueryChanged(String value) {
        if (settingSearchValue) {
            return;
        }
        searchQuery = value == null ? "" : value;
        // Each edit advances the generation so acknowledgements for earlier text are ignored.
        // Scroll state is cancelled because the result set is about to change.
        searchGeneration++;
        cancelScrollInteraction();
        searchMatchesDirty = true;
        // When the query is cleared, the server is told to stop filtering only if it may still be
        // filtering or a request is outstanding; otherwise the state resets locally without a
        // packet.
        if (!StorageNetworkSearchMatcher.isActiveQuery(searchQuery)) {
            clearSearchDocuments();
            searchDebounceTicks = -1;
            if (serverSearchActive || lastSentSearchActive || searchPending) {
                sendSearch(false);
            } else {
                searchPending = false;
                acknowledgedMatchingCount = 0;
            }
            return;
        }
        // For an active query the send waits 4 ticks, and each further edit restarts the
        // countdown, so fast typing produces one request.
        searchPending = true;
        searchDebounceTicks = SEARCH_DEBOUNCE_TICKS;
    }

    private void rebuildSearchIndex(boolean snapshotChanged) {
        // snapshotChanged is true when called from the tick on a revision change, and false from
        // m_7856_ or after a snapshot-related rejection. Readiness and link state are recorded
        // before the query check, so availabilityChanged compares against the previous call even
        // when no query was active.
        indexedSnapshotRevision = f_97732_.networkSnapshotRevision();
        boolean availabilityChanged = indexedSnapshotReady != f_97732_.networkSnapshotReady()
                || indexedNetworkLinked != f_97732_.isNetworkLinked();
        indexedSnapshotReady = f_97732_.networkSnapshotReady();
        indexedNetworkLinked = f_97732_.isNetworkLinked();
        boolean active = StorageNetworkSearchMatcher.isActiveQuery(searchQuery);
        if (!active) {
            clearSearchDocuments();
            return;
        }
        // With no usable snapshot, the index is emptied. The catalog generation advances only if
        // the index had content, which invalidates in-flight acknowledgements.
        if (!f_97732_.networkSnapshotReady() || !f_97732_.isNetworkLinked()) {
            if (!searchDocumentIdentities.isEmpty() || !searchDocuments.isEmpty()) {
                searchCatalogGeneration++;
            }
            searchDocuments = List.of();
            searchDocumentIdentities = List.of();
            searchMatches = new BitSet();
            searchMatchesDirty = true;
            if (snapshotChanged) {
                cancelScrollInteraction();
                searchPending = true;
            }
        } else if (!sameSearchCatalog(f_97732_.networkSnapshot())) {
            rebuildSearchDocuments();
            if (snapshotChanged) {
                cancelScrollInteraction();
                searchPending = true;
                searchDebounceTicks = 0;
            }
        } else if (snapshotChanged && availabilityChanged) {
            cancelScrollInteraction();
            searchPending = true;
            searchDebounceTicks = 0;
        }
    }

    private boolean sameSearchCatalog(List<StorageNetwork.Entry> entries) {
        // Identities are compared position by position, so the same stacks in another order count
        // as a different catalog. An empty snapshot matches an empty index.
        if (searchDocumentIdentities.size() != entries.size()) {
            return false;
        }
        for (int index = 0; index < entries.size(); index++) {
            if (!searchDocumentIdentities.get(index).matches(entries.get(index).sample())) {
                return false;
            }
        }
        return true;
    }

    private void rebuildSearchDocuments() {
        // Both lists come from the same snapshot, so bit i in searchMatches refers to snapshot
        // entry i. The catalog generation bump invalidates acknowledgements computed against the
        // old list.
        searchDocuments = StorageNetworkSearchMatcher.index(f_97732_.networkSnapshot());
        searchDocumentIdentities = f_97732_.networkSnapshot().stream()
                .map(entry -> StorageNetworkSearchMatcher.StackIdentity.of(entry.sample()))
                .toList();
        searchCatalogGeneration++;
        searchMatchesDirty = true;
    }

    private void clearSearchDocuments() {
        searchDocuments = List.of();
        searchDocumentIdentities = List.of();
        searchMatches = new BitSet();
        // Not marked dirty, because with no active query there is nothing to match.
        searchMatchesDirty = false;
    }

    private void rebuildMatches() {
        searchMatches = StorageNetworkSearchMatcher.match(searchDocuments, searchQuery);
        searchMatchesDirty = false;
    }

    private void sendActiveSearchIfReady() {
        // Reached when the debounce hits 0. If the snapshot is unready, unlinked or newer than the
        // index, the search stays pending without rescheduling; a later revision change runs
        // rebuildSearchIndex, which can set the debounce to 0 again.
        if (!StorageNetworkSearchMatcher.isActiveQuery(searchQuery)) {
            return;
        }
        if (!f_97732_.networkSnapshotReady() || !f_97732_.isNetworkLinked()
                || indexedSnapshotRevision != f_97732_.networkSnapshotRevision()) {
            searchPending = true;
            return;
        }
        if (!sameSearchCatalog(f_97732_.networkSnapshot())) {
            rebuildSearchDocuments();
        }
        if (searchMatchesDirty) {
            rebuildMatches();
        }
        sendSearch(true);
    }

    private void sendSearch(boolean active) {
        // Allocates a request id from the menu, records everything the acknowledgement will be
        // checked against, and sends the match bits; an inactive search sends no words. The
        // revision is floored at 0, so a -1 revision goes out as 0.
        if (f_96541_ == null || f_96541_.f_91074_ == null) {
            return;
        }
        int requestId = f_97732_.allocateSearchRequestId();
        long revision = Math.max(0L, f_97732_.networkSnapshotRevision());
        long[] words = active ? searchMatches.toLongArray() : new long[0];
        // If the bit set needs more than MAX_WORDS longs, nothing is sent and no last-sent field
        // changes, so the search stays pending.
        if (words.length > SetStorageNetworkSearchPacket.MAX_WORDS) {
            searchPending = true;
            return;
        }
        lastSentSearchRequestId = requestId;
        lastSentSearchGeneration = searchGeneration;
        lastSentSearchCatalogGeneration = searchCatalogGeneration;
        lastSentSearchRevision = revision;
        lastSentSearchActive = active;
        // Stays pending until an acknowledgement for this exact request is accepted.
        searchPending = true;
        ModNetwork.CHANNEL.sendToServer(new SetStorageNetworkSearchPacket(f_97732_.f_38840_,
                requestId, revision, active, words));
    }

    private void processSearchAcknowledgement() {
        int requestId = f_97732_.searchAckRequestId();
        // Each acknowledgement id is handled once, in increasing order; ids at or below the last
        // processed one are skipped.
        if (requestId <= lastProcessedSearchAck) {
            return;
        }
        lastProcessedSearchAck = requestId;
        // Ignore acknowledgements for requests superseded by a newer query or catalog.
        if (requestId != lastSentSearchRequestId) {
            return;
        }
        if (lastSentSearchGeneration != searchGeneration) {
            return;
        }
        if (lastSentSearchCatalogGeneration != searchCatalogGeneration) {
            return;
        }
        StorageNetworkMenu.SearchApplyStatus status = f_97732_.searchAckStatus();
        // An APPLIED acknowledgement for an active search counts only if the server used the same
        // snapshot revision the bits were computed from and the network is still ready and linked.
        // Otherwise the search is resent on the next tick.
        if (status == StorageNetworkMenu.SearchApplyStatus.APPLIED) {
            if (lastSentSearchActive && (!f_97732_.networkSnapshotReady()
                    || !f_97732_.isNetworkLinked()
                    || f_97732_.searchAckSnapshotRevision() != lastSentSearchRevision)) {
                searchPending = true;
                searchDebounceTicks = 0;
                return;
            }
            searchPending = false;
            serverSearchActive = lastSentSearchActive;
            acknowledgedMatchingCount = f_97732_.searchAckMatchingCount();
        } else if (status == StorageNetworkMenu.SearchApplyStatus.RATE_LIMITED) {
            searchPending = true;
            searchDebounceTicks = 10;
        } else if (status == StorageNetworkMenu.SearchApplyStatus.STALE_SNAPSHOT
                || status == StorageNetworkMenu.SearchApplyStatus.NOT_READY
                || status == StorageNetworkMenu.SearchApplyStatus.OLD_REQUEST) {
            searchPending = true;
            rebuildSearchIndex(false);
            searchDebounceTicks = f_97732_.networkSnapshotReady() ? 0 : -1;
        } else {
            searchPending = true;
        }
    }

    private int scrollbarX() {
        return f_97735_ + StorageNetworkMenu.scrollbarLeft();
    }

    private int scrollbarY() {
        return f_97736_ + 22 - 1;
    }

    private int scrollbarHeight() {
        return StorageNetworkMenu.scrollbarTrackHeight(f_97732_.visibleRows());
    }

    private int thumbHeight() {
        return StorageNetworkMenu.scrollbarThumbHeight(f_97732_.visibleRows(), f_97732_.totalRows());
    }

    private int displayedScrollOffset() {
        // Prefers the user's target, clamped to the current maximum, so the thumb follows a drag
        // before the server confirms it; for example, desired 12 with maxRowOffset 10 shows 10.
        // Without a target, the menu's rowOffset is shown.
        return desiredScrollOffset >= 0
                ? Mth.m_14045_(desiredScrollOffset, 0, f_97732_.maxRowOffset())
                : f_97732_.rowOffset();
    }

    private int thumbTop() {
        return scrollbarY() + StorageNetworkMenu.scrollbarThumbTopOffset(
                f_97732_.visibleRows(), f_97732_.totalRows(), displayedScrollOffset());
    }

    private void drawScrollbar(GuiGraphics gfx) {
        int sx = scrollbarX();
        int sy = scrollbarY();
        int sh = scrollbarHeight();
        gfx.m_280509_(sx, sy, sx + SCROLL_TRACK_W, sy + sh, theme(PANEL));
        frame(gfx, sx, sy, sx + SCROLL_TRACK_W, sy + sh, theme(BORDER));
        int ty = thumbTop();
        // The thumb is a theme(GOLD) bar with a light top line and a theme(BORDER) bottom line,
        // placed from displayedScrollOffset.
        gfx.m_280509_(sx + 1, ty, sx + SCROLL_TRACK_W - 1, ty + thumbHeight(), theme(GOLD));
        gfx.m_280509_(sx + 1, ty, sx + SCROLL_TRACK_W - 1, ty + 1,
                f_97732_.isTechnologyTerminal() ? 0xFFDCEAF6 : 0xFFE8D097);
        gfx.m_280509_(sx + 1, ty + thumbHeight() - 1, sx + SCROLL_TRACK_W - 1, ty + thumbHeight(),
                theme(BORDER));
    }

    private void requestScroll(int newOffset) {
        // The clamped target is recorded first so the thumb moves immediately. Blocked input keeps
        // the target but drops the queue, and an in-flight intent queues it. Reaching the current
        // offset clears the target unless a drag still holds it; anything else sends an intent.
        int clamped = Mth.m_14045_(newOffset, 0, f_97732_.maxRowOffset());
        desiredScrollOffset = clamped;
        if (scrollInputBlocked()) {
            queuedScrollOffset = -1;
            return;
        }
        // Only one scroll intent is in flight at a time; later ones are queued.
        if (f_97732_.clientScrollPending()) {
            queuedScrollOffset = clamped;
            return;
        }
        queuedScrollOffset = -1;
        if (clamped == f_97732_.rowOffset()) {
            if (!draggingScrollbar) {
                desiredScrollOffset = -1;
            }
            return;
        }
        sendScrollIntent(clamped);
    }

    private void sendScrollIntent(int offset) {
        // Marks the menu as scroll-pending before sending, so further requests queue until the
        // menu clears that flag.
        f_97732_.beginClientScrollIntent();
        ModNetwork.CHANNEL.sendToServer(new ScrollStorageNetworkPacket(f_97732_.f_38840_, offset));
    }

    private void flushQueuedScroll() {
        // If input is blocked or the list no longer scrolls, all scroll state is dropped.
        if (scrollInputBlocked() || !f_97732_.isScrollable()) {
            cancelScrollInteraction();
            return;
        }
        // Sends the latest queued target if it differs from rowOffset. Otherwise, a target that
        // has been reached is cleared unless a drag holds it.
        if (queuedScrollOffset >= 0) {
            int next = Mth.m_14045_(queuedScrollOffset, 0, f_97732_.maxRowOffset());
            queuedScrollOffset = -1;
            desiredScrollOffset = next;
            if (next != f_97732_.rowOffset()) {
                sendScrollIntent(next);
                return;
            }
        }
        if (!draggingScrollbar && desiredScrollOffset == f_97732_.rowOffset()) {
            desiredScrollOffset = -1;
        }
    }

    @Override
    protected boolean scrollContent(double mouseX, double mouseY, double delta) {
        // Wheel input over a blocked grid is consumed so it does not reach super.
        if (scrollInputBlocked()) {
            return true;
        }
        if (f_97732_.isScrollable()) {
            // Starts from the pending target, so wheel notches accumulate while an intent is in
            // flight. At rowOffset 3, two quick notches with negative delta aim at 4 (sent) and
            // then 5 (queued). A positive delta moves up one row.
            int baseOffset = desiredScrollOffset >= 0 ? desiredScrollOffset : f_97732_.rowOffset();
            requestScroll(baseOffset - (int) Math.signum(delta));
            return true;
        }
        return super.scrollContent(mouseX, mouseY, delta);
    }

    @Override
    protected boolean clickContent(double mouseX, double mouseY, int button) {
        // Clicks are handled in priority order: transfer buttons, the search field, search
        // unfocus, pending slot actions, blocked grid areas, a scrollbar press, projection-pending
        // grid clicks, and finally super.
        int transfer = StorageTransferPanel.buttonAt(mouseX, mouseY, f_97735_, f_97736_);
        // A left click on a transfer button is consumed whenever settings are available, but
        // m_105208_ is called only when they are editable.
        if (button == 0 && transfer >= 0 && f_97732_.transferSettingsAvailable()) {
            if (f_97732_.transferSettingsEditable()
                    && f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, transfer);
            }
            return true;
        }
        if (button == 0 && isInside(mouseX, mouseY, f_97735_ + searchLeft(), f_97736_ + SEARCH_Y,
                searchWidth(), SEARCH_H)) {
            // The clear glyph empties the box, which fires searchQueryChanged, and keeps focus.
            if (isInside(mouseX, mouseY, f_97735_ + searchClearLeft(),
                    f_97736_ + SEARCH_Y + 1, SEARCH_CLEAR_W, SEARCH_CLEAR_W)
                    && searchBox != null && !searchBox.m_94155_().isEmpty()) {
                searchBox.m_94144_("");
                searchBox.m_93692_(true);
                m_7522_(searchBox);
                return true;
            }
            if (searchBox != null) {
                searchBox.m_93692_(true);
                m_7522_(searchBox);
                // Only clicks over the EditBox itself are forwarded, for cursor placement; the
                // magnifier and padding just focus it.
                if (mouseX >= searchBox.m_252754_() && mouseX < searchBox.m_252754_() + searchBox.m_5711_()) {
                    searchBox.m_6375_(mouseX, mouseY, button);
                }
                return true;
            }
        }
        // Any click outside the field drops search focus before further handling.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_93692_(false);
            if (m_7222_() == searchBox) {
                m_7522_(null);
            }
        }
        // While a slot action awaits the server, every other click is consumed.
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        // Blocked scroll input also swallows clicks on the grid (163 px wide, from x+7) and on the
        // track.
        if (scrollInputBlocked()) {
            int gridBottom = f_97736_ + 21
                    + f_97732_.visibleRows() * 18 + 1;
            if (isInside(mouseX, mouseY, f_97735_ + 7,
                    f_97736_ + 21,
                    163,
                    gridBottom - (f_97736_ + 21))) {
                return true;
            }
            if (isInside(mouseX, mouseY, scrollbarX(), scrollbarY(),
                    SCROLL_TRACK_W, scrollbarHeight())) {
                return true;
            }
        }
        if (f_97732_.isScrollable() && button == 0
                && isInside(mouseX, mouseY, scrollbarX(), scrollbarY(),
                SCROLL_TRACK_W, scrollbarHeight())) {
            int currentThumbTop = thumbTop();
            boolean pressedThumb = mouseY >= currentThumbTop
                    && mouseY < currentThumbTop + thumbHeight();
            // The grab offset is the pointer's distance from the thumb top on a thumb press, or
            // half the thumb height on a track press. It goes to
            // StorageNetworkMenu.scrollbarRowOffsetForDrag together with the press position and
            // offset.
            scrollbarGrabOffset = pressedThumb ? mouseY - currentThumbTop : thumbHeight() / 2.0;
            scrollbarPointerY = mouseY;
            scrollbarPressY = mouseY;
            scrollbarPressOffset = displayedScrollOffset();
            scrollbarPressedThumb = pressedThumb;
            draggingScrollbar = true;
            dragScrollTo(mouseY);
            return true;
        }
        // With only a scroll intent pending, scroll input is not blocked, but grid clicks are
        // still swallowed here.
        if (projectionPending()) {
            int gridBottom = f_97736_ + 21
                    + f_97732_.visibleRows() * 18 + 1;
            if (isInside(mouseX, mouseY, f_97735_ + 7,
                    f_97736_ + 21,
                    163,
                    gridBottom - (f_97736_ + 21))) {
                return true;
            }
        }
        return super.clickContent(mouseX, mouseY, button);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button,
                                  double dragX, double dragY) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        // If blocking starts mid-drag, the drag is abandoned.
        if (draggingScrollbar && scrollInputBlocked()) {
            cancelScrollInteraction();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            // Only movement in Y issues a new scroll request.
            if (Double.compare(mouseY, scrollbarPointerY) != 0) {
                scrollbarPointerY = mouseY;
                dragScrollTo(mouseY);
            }
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected boolean releaseContent(double mouseX, double mouseY, int button) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            // The release position is applied once more before the drag state is reset, and then
            // any queued target is flushed.
            if (!scrollInputBlocked() && f_97732_.isScrollable()
                    && Double.compare(mouseY, scrollbarPointerY) != 0) {
                scrollbarPointerY = mouseY;
                dragScrollTo(mouseY);
            }
            draggingScrollbar = false;
            scrollbarGrabOffset = 0.0;
            scrollbarPointerY = 0.0;
            scrollbarPressY = 0.0;
            scrollbarPressOffset = 0;
            scrollbarPressedThumb = false;
            if (!f_97732_.clientScrollPending()) {
                flushQueuedScroll();
            }
            return true;
        }
        return super.releaseContent(mouseX, mouseY, button);
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType clickType) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            return;
        }
        // Slots beyond the network grid get normal handling.
        if (slot == null || slot.f_40219_ >= f_97732_.visibleSlotCount()) {
            super.m_6597_(slot, slotId, button, clickType);
            return;
        }
        if (projectionPending()) {
            return;
        }
        // Only left or right PICKUP and QUICK_MOVE clicks on network slots go to the server; other
        // combinations do nothing.
        if (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE
                || button != 0 && button != 1) {
            return;
        }
        ItemStack carried = f_97732_.m_142621_();
        // While a stack is carried, only PICKUP is sent.
        if (!carried.m_41619_() && clickType != ClickType.PICKUP) {
            return;
        }
        // With an empty cursor, the clicked stack must be found in the snapshot. With a carried
        // stack, the index is -1 and the server relies on the carried fingerprint.
        int snapshotIndex = carried.m_41619_()
                ? f_97732_.networkSnapshotIndexFor(slot.m_7993_()) : -1;
        if ((carried.m_41619_() && snapshotIndex < 0) || !f_97732_.networkSnapshotReady()) {
            return;
        }
        // Network slot clicks are resolved by the server against the current snapshot.
        StorageNetworkMenu.CarriedFingerprint carriedFingerprint =
                StorageNetworkMenu.carriedFingerprint(carried);
        f_97732_.beginClientNetworkSlotAction();
        ModNetwork.CHANNEL.sendToServer(new StorageNetworkSlotActionPacket(f_97732_.f_38840_,
                slotId, button, clickType, f_97732_.networkSnapshotRevision(), snapshotIndex,
                f_97732_.m_182424_(), carriedFingerprint.itemRegistryId(),
                carriedFingerprint.count(), carriedFingerprint.tagHash()));
    }

    private boolean projectionPending() {
        // Stricter than visualProjectionPending. A scroll in flight blocks grid clicks and
        // tooltips but does not raise the syncing overlay, so scrolling does not flash it.
        return !f_97732_.networkSnapshotReady() || searchPending || f_97732_.clientScrollPending()
                || f_97732_.clientNetworkSlotActionPending();
    }

    private boolean visualProjectionPending() {
        return !f_97732_.networkSnapshotReady() || searchPending || f_97732_.clientNetworkSlotActionPending();
    }

    private boolean scrollInputBlocked() {
        // Leaves out the pending scroll itself, so new scroll input can queue behind it.
        return !f_97732_.networkSnapshotReady() || searchPending
                || f_97732_.clientNetworkSlotActionPending();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused search box consumes every key, so typing does not trigger other screen keys.
        // Escape clears any text and unfocuses instead of passing through, and Enter is ignored.
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                if (!searchBox.m_94155_().isEmpty()) {
                    searchBox.m_94144_("");
                }
                searchBox.m_93692_(false);
                if (m_7222_() == searchBox) {
                    m_7522_(null);
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                return true;
            }
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Characters go to the box only while it is focused.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private void dragScrollTo(double mouseY) {
        // Converts the pointer Y into a row offset relative to the stored press, then routes it
        // through requestScroll so clamping and queueing apply.
        requestScroll(StorageNetworkMenu.scrollbarRowOffsetForDrag(
                f_97732_.visibleRows(), f_97732_.totalRows(), scrollbarPressOffset, mouseY,
                scrollbarY(), scrollbarGrabOffset, scrollbarPressedThumb, scrollbarPressY));
    }

    private void cancelScrollInteraction() {
        // Drops the target, the queue and the drag; an intent already sent stays pending in the
        // menu.
        draggingScrollbar = false;
        desiredScrollOffset = -1;
        queuedScrollOffset = -1;
        scrollbarGrabOffset = 0.0;
        scrollbarPointerY = 0.0;
        scrollbarPressY = 0.0;
        scrollbarPressOffset = 0;
        scrollbarPressedThumb = false;
    }

    private void drawVanillaCraftingArrow(GuiGraphics gfx, int x, int y) {
        // Right-pointing arrow: six rows widening toward the tip, a three-row shaft 21, 22 and 21
        // px wide, then six rows narrowing below.
        for (int row = 0; row < 6; row++) {
            gfx.m_280509_(x + 14, y + row, x + 15 + row, y + row + 1, theme(BORDER));
        }
        gfx.m_280509_(x, y + 6, x + 21, y + 7, theme(BORDER));
        gfx.m_280509_(x, y + 7, x + 22, y + 8, theme(BORDER));
        gfx.m_280509_(x, y + 8, x + 21, y + 9, theme(BORDER));
        for (int row = 0; row < 6; row++) {
            gfx.m_280509_(x + 14, y + 9 + row, x + 20 - row, y + 10 + row, theme(BORDER));
        }
    }

    @Override
    public void m_7861_() {
        // Scroll and drag state is cleared before super runs.
        cancelScrollInteraction();
        super.m_7861_();
    }

    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        // Draws a 1 px outline just inside the rectangle; x2 and y2 are exclusive.
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y,
                                    int width, int height) {
        // Half-open test: the right and bottom edges are outside, so x + width is not inside.
        return mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;
    }
}
