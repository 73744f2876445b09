/*
 * Client screen for a storage network menu. It draws a grid of network slots with compact network
 * totals, a search field, a scrollbar and, when enabled, a crafting area. Scrolling, search and
 * network slot clicks each go to the server as a packet, and the screen waits for the menu to
 * report the reply instead of changing the view itself. While any of these is outstanding, the
 * grid counts as a pending projection and clicks on it are swallowed. Search matching runs on the
 * client against an index built from the menu's snapshot, and the match bitset is sent along with
 * the snapshot revision it came from. Request ids, a query generation and a catalogue generation
 * let processSearchAcknowledgement ignore replies that no longer fit the current query or
 * catalogue, and m_181908_ drives indexing, acknowledgements, queued scrolls and the search
 * debounce.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.StorageNetworkSearchMatcher;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ScrollStorageNetworkPacket;
import com.teldavo.cultivation.network.SetStorageNetworkSearchPacket;
import com.teldavo.cultivation.network.StorageNetworkSlotActionPacket;

import java.util.BitSet;
import java.util.List;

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

public final class StorageNetworkScreen extends AbstractContainerScreen<StorageNetworkMenu> {
    private static final int PAPER = 0xFFF1E6CC;
    private static final int PANEL = 0xFFE5D4AE;
    private static final int CELL = 0xFFE9D9B7;
    private static final int CELL_SHADOW = 0xFFC6B186;
    private static final int INK = 0xFF241C17;
    private static final int GOLD = 0xFFC6A04A;
    private static final int BORDER = 0xFF5B4937;
    /**
     * Track width in pixels. The scrollbar hit tests use the same width, so drawing and input stay
     * aligned.
     */
    private static final int SCROLL_TRACK_W = 10;
    /**
     * Search geometry is measured from the screen's left and top edges. The field ends at x 136
     * and never starts further right than x 82, and its text starts 11 pixels in to leave room for
     * the magnifier icon.
     */
    private static final int SEARCH_RIGHT = 136;
    private static final int SEARCH_MAX_LEFT = 82;
    private static final int SEARCH_Y = 4;
    private static final int SEARCH_H = 12;
    private static final int SEARCH_TITLE_GAP = 4;
    private static final int SEARCH_TEXT_INSET = 11;
    private static final int SEARCH_CLEAR_W = 10;
    /**
     * Number of m_181908_ calls an edited active query waits before it is sent, so a burst of
     * typing produces one request.
     */
    private static final int SEARCH_DEBOUNCE_TICKS = 4;

    /**
     * Set from a press on the scrollbar until release or cancel. While it is set, requestScroll
     * and flushQueuedScroll keep desiredScrollOffset even when it equals the menu's row offset.
     */
    private boolean draggingScrollbar;
    /** Immediate local target used only between user intent and the server's row-offset response. */
    private int desiredScrollOffset = -1;
    /** At most one newest target may wait while the current server synchronization is in flight. */
    private int queuedScrollOffset = -1;
    /**
     * Drag state captured at press time and passed to
     * StorageNetworkMenu.scrollbarRowOffsetForDrag. Release and cancelScrollInteraction reset all
     * of it to zero or false.
     */
    private double scrollbarGrabOffset;
    private double scrollbarPointerY;
    private double scrollbarPressY;
    private int scrollbarPressOffset;
    private boolean scrollbarPressedThumb;
    private EditBox searchBox;
    /**
     * Last query seen by searchQueryChanged. It is kept apart from the box so m_7856_ can restore
     * it when the box is recreated.
     */
    private String searchQuery = "";
    /**
     * Client index of the snapshot. searchDocuments feed the matcher, searchDocumentIdentities let
     * sameSearchCatalog spot a changed catalogue entry by entry, and searchMatches holds the
     * matcher's bitset that sendSearch transmits.
     */
    private List<StorageNetworkSearchMatcher.SearchDocument> searchDocuments = List.of();
    private List<StorageNetworkSearchMatcher.StackIdentity> searchDocumentIdentities = List.of();
    private BitSet searchMatches = new BitSet();
    /**
     * Set when the query or documents changed after searchMatches was computed, so
     * sendActiveSearchIfReady reruns the matcher before sending.
     */
    private boolean searchMatchesDirty;
    /**
     * Snapshot revision, readiness and link state as of the last rebuildSearchIndex. m_181908_
     * compares the revision to detect a new snapshot, and the other two detect an availability
     * change.
     */
    private long indexedSnapshotRevision = -1L;
    private boolean indexedSnapshotReady;
    private boolean indexedNetworkLinked;
    /**
     * Bumped on every real query edit and on every catalogue rebuild or drop. An acknowledgement
     * counts only if both still equal the values recorded when its request was sent.
     */
    private int searchGeneration;
    private int searchCatalogGeneration;
    /**
     * What sendSearch sent last. processSearchAcknowledgement matches the menu's acknowledgement
     * against these values.
     */
    private int lastSentSearchRequestId = -1;
    private int lastSentSearchGeneration = -1;
    private int lastSentSearchCatalogGeneration = -1;
    private long lastSentSearchRevision = -1L;
    private boolean lastSentSearchActive;
    /**
     * Highest acknowledgement id already handled. Ids at or below it are ignored.
     */
    private int lastProcessedSearchAck = -1;
    /**
     * -1 means idle, 0 means send on the next m_181908_ call, and a positive value counts down
     * first.
     */
    private int searchDebounceTicks = -1;
    /**
     * Matching count from the last applied acknowledgement. The no-results overlay shows when this
     * is zero.
     */
    private int acknowledgedMatchingCount;
    /**
     * True from the moment a search is needed until the server applies it. It blocks scrolling and
     * grid clicks and shows the syncing overlay.
     */
    private boolean searchPending;
    private boolean serverSearchActive;
    /**
     * Makes searchQueryChanged return early while m_7856_ sets up the box.
     */
    private boolean settingSearchValue;
    private boolean searchWidgetInitialized;

    /**
     * f_97728_ and f_97729_ are the coordinates where m_280003_ draws the title. The width and
     * height come from the menu, so the layout follows its row count.
     */
    public StorageNetworkScreen(StorageNetworkMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = StorageNetworkMenu.imageWidth();
        this.f_97727_ = menu.menuImageHeight();
        this.f_97728_ = 8;
        this.f_97729_ = 7;
        this.f_97730_ = -10_000;
    }

    @Override
    protected void m_7856_() {
        // The first call takes searchQuery, and later calls take the live box text, so a typed
        // query survives re-initialization.
        boolean firstInitialization = !searchWidgetInitialized;
        String preservedQuery = searchBox == null ? searchQuery : searchBox.m_94155_();
        // Any drag or local scroll target is dropped before the widgets are rebuilt, because the
        // old positions may no longer match.
        cancelScrollInteraction();
        super.m_7856_();
        // Stays true until the responder is installed and the preserved text is set, so setup
        // neither bumps the generation nor sends anything.
        settingSearchValue = true;
        searchBox = new EditBox(
            this.f_96547_,
            this.f_97735_ + searchTextLeft(),
            this.f_97736_ + SEARCH_Y + 1,
            searchTextWidth(),
            SEARCH_H - 2,
            Component.m_237115_("screen.teldavo_cultivation.storage_network.search_hint")
        );
        searchBox.m_94199_(64);
        searchBox.m_94182_(false);
        searchBox.m_94202_(0x241C17);
        searchBox.m_94205_(0x241C17);
        searchBox.m_257771_(Component.m_237115_("screen.teldavo_cultivation.storage_network.search_hint"));
        searchBox.m_94144_(preservedQuery);
        searchBox.m_94151_(this::searchQueryChanged);
        searchBox.m_93692_(false);
        m_142416_(searchBox);
        settingSearchValue = false;
        searchQuery = preservedQuery;
        searchWidgetInitialized = true;
        // On first initialization the menu may already hold an acknowledgement from an earlier
        // request. Marking it as processed stops processSearchAcknowledgement from acting on it.
        int acknowledgedRequest = f_97732_.searchAckRequestId();
        if (firstInitialization && acknowledgedRequest >= 0) {
            lastProcessedSearchAck = acknowledgedRequest;
        }
        boolean activeAfterReinitialization = !firstInitialization
            && StorageNetworkSearchMatcher.isActiveQuery(searchQuery);
        if (activeAfterReinitialization) {
            // Re-initialization keeps the query but drops the client index so it is rebuilt
            // from the current menu snapshot.
            searchDocuments = List.of();
            searchDocumentIdentities = List.of();
            searchMatchesDirty = true;
        }
        // With an inactive query this only clears the index. With a kept active query it rebuilds
        // the emptied lists from the current snapshot.
        rebuildSearchIndex(false);
        // A kept active query is resent on the next m_181908_ call. A debounce of 0 fires without
        // waiting, and pending blocks grid input until the reply arrives.
        if (activeAfterReinitialization) {
            cancelScrollInteraction();
            searchPending = true;
            searchDebounceTicks = 0;
        }
        if (firstInitialization
            && f_97732_.hasAllocatedSearchRequest()
            && !StorageNetworkSearchMatcher.isActiveQuery(searchQuery)) {
            // Tell the server that no search is active.
            sendSearch(false);
        }
    }

    /**
     * A new snapshot revision is indexed before acknowledgements are processed, so a catalogue
     * change bumps searchCatalogGeneration before it is compared. A queued scroll is flushed only
     * when the menu reports no scroll in flight, and the debounce runs last.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (searchBox != null) {
            searchBox.m_94120_();
        }
        if (f_97732_.networkSnapshotRevision() != indexedSnapshotRevision) {
            rebuildSearchIndex(true);
        }
        processSearchAcknowledgement();
        if (!f_97732_.clientScrollPending()) {
            flushQueuedScroll();
        }
        // Example: a counter set to 4 goes 3, 2, 1, 0 over four calls and sends in the fourth. A
        // counter set to 0 skips the decrement and sends on the next call.
        if (searchDebounceTicks > 0) {
            searchDebounceTicks--;
        }
        if (searchDebounceTicks == 0) {
            searchDebounceTicks = -1;
            sendActiveSearchIfReady();
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        this.m_280273_(gfx);
        super.m_88315_(gfx, mouseX, mouseY, partial);
        drawNetworkCounts(gfx);
        renderSearchOverlay(gfx);
        this.m_280072_(gfx, mouseX, mouseY);
        if (searchBox != null
            && !searchBox.m_94155_().isEmpty()
            && isInside(mouseX, mouseY, f_97735_ + searchClearLeft(), f_97736_ + SEARCH_Y + 1, SEARCH_CLEAR_W, SEARCH_CLEAR_W)) {
            gfx.m_280557_(
                this.f_96547_,
                Component.m_237115_("screen.teldavo_cultivation.storage_network.search_clear"),
                mouseX,
                mouseY
            );
        }
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partial, int mouseX, int mouseY) {
        // Draws the panel with two frames, a divider under the header, the search field, one cell
        // per slot, the crafting divider and arrow when crafting is enabled, and the scrollbar
        // last.
        int x = this.f_97735_;
        int y = this.f_97736_;

        gfx.m_280509_(x, y, x + this.f_97726_, y + this.f_97727_, PAPER);
        frame(gfx, x, y, x + this.f_97726_, y + this.f_97727_, GOLD);
        frame(gfx, x + 3, y + 3, x + this.f_97726_ - 3, y + this.f_97727_ - 3, BORDER);

        gfx.m_280509_(x + 6, y + 18, x + this.f_97726_ - 6, y + 19, GOLD);
        drawSearchField(gfx, x, y);

        for (Slot slot : this.f_97732_.f_38839_) {
            // A slot position is the item's top-left corner. The 18-pixel cell therefore starts
            // one pixel up and left to frame the 16-pixel item, with shadow lines along its top
            // and left inner edges.
            int sx = x + slot.f_40220_ - 1;
            int sy = y + slot.f_40221_ - 1;
            gfx.m_280509_(sx, sy, sx + 18, sy + 18, GOLD);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 17, CELL);
            gfx.m_280509_(sx + 1, sy + 1, sx + 17, sy + 2, CELL_SHADOW);
            gfx.m_280509_(sx + 1, sy + 1, sx + 2, sy + 17, CELL_SHADOW);
        }

        if (this.f_97732_.isCraftingEnabled()) {
            int craftTop = y + this.f_97732_.craftTop();
            gfx.m_280509_(x + 6, craftTop - 3, x + this.f_97726_ - 6, craftTop - 2, GOLD);
            drawVanillaCraftingArrow(gfx, x + 84, craftTop + 18);
        }

        drawScrollbar(gfx);
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        String raw = this.f_96539_.getString();
        String shown = raw;
        // The title may only use the width left of the search field, minus the gap. Example: with
        // searchLeft 82 and f_97728_ 8 the budget is 70, so a wider title is cut so that its text
        // plus the ellipsis fits in 70 pixels.
        int budget = searchLeft() - this.f_97728_ - SEARCH_TITLE_GAP;
        if (this.f_96547_.m_92895_(raw) > budget) {
            String ellipsis = "…";
            shown = this.f_96547_.m_92834_(raw, Math.max(0, budget - this.f_96547_.m_92895_(ellipsis))) + ellipsis;
        }
        gfx.m_280056_(this.f_96547_, shown, this.f_97728_, this.f_97729_, INK, false);
    }

    @Override
    protected void m_280072_(GuiGraphics gfx, int mouseX, int mouseY) {
        // While the projection is pending, the inherited call is skipped for a hovered network
        // slot, meaning an index below visibleSlotCount. Other slots fall through.
        if (projectionPending()
            && this.f_97734_ != null
            && this.f_97734_.f_40219_ < f_97732_.visibleSlotCount()) {
            return;
        }
        super.m_280072_(gfx, mouseX, mouseY);
    }

    private void drawNetworkCounts(GuiGraphics gfx) {
        // Draws the network-wide total for each visible network slot whose stack is non-empty and
        // whose total exceeds one. The label is right-aligned to the slot's right edge, placed in
        // its lower half, and translated 300 along z so it is drawn in front.
        for (int index = 0; index < f_97732_.visibleSlotCount(); index++) {
            Slot slot = this.f_97732_.f_38839_.get(index);
            ItemStack stack = slot.m_7993_();
            int total = f_97732_.networkTotalFor(stack);
            if (stack.m_41619_() || total <= 1) continue;
            String label = compact(total);
            int x = this.f_97735_ + slot.f_40220_ + 17 - this.f_96547_.m_92895_(label);
            int y = this.f_97736_ + slot.f_40221_ + 9;
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            gfx.m_280056_(this.f_96547_, label, x, y, 0xFFFFFFFF, true);
            gfx.m_280168_().m_85849_();
        }
    }

    /**
     * Integer division truncates: 1,500,000 gives "1m", 10,000 gives "10k", 999,999 gives "999k",
     * and 9,999 stays "9999".
     */
    private static String compact(int value) {
        if (value >= 1_000_000) return value / 1_000_000 + "m";
        if (value >= 10_000) return value / 1_000 + "k";
        return Integer.toString(value);
    }

    private int searchLeft() {
        // The field starts just after the title but never past x 82. Example: a 40-pixel title at
        // x 8 gives min(82, 8 + 40 + 4) = 52.
        return Math.min(SEARCH_MAX_LEFT, this.f_97728_ + this.f_96547_.m_92895_(this.f_96539_.getString()) + SEARCH_TITLE_GAP);
    }

    private int searchWidth() {
        return SEARCH_RIGHT - searchLeft();
    }

    private int searchTextLeft() {
        return searchLeft() + SEARCH_TEXT_INSET;
    }

    private int searchClearLeft() {
        // 136 - 11 = 125. The clear square is 10 wide, so it ends one pixel inside the field's
        // right edge.
        return SEARCH_RIGHT - 11;
    }

    private int searchTextWidth() {
        // Text runs from the inset to one pixel before the clear square. With searchLeft 52 that
        // is 125 - 63 - 1 = 61, and the result is never below 1.
        return Math.max(1, searchClearLeft() - searchTextLeft() - 1);
    }

    private void drawSearchField(GuiGraphics gfx, int x, int y) {
        int left = x + searchLeft();
        int top = y + SEARCH_Y;
        gfx.m_280509_(left, top, left + searchWidth(), top + SEARCH_H, CELL);
        // The frame uses GOLD while searchBox.m_93696_() is true and BORDER otherwise.
        frame(gfx, left, top, left + searchWidth(), top + SEARCH_H, searchBox != null && searchBox.m_93696_() ? GOLD : BORDER);

        // Magnifier drawn as five rectangles, four forming a ring and one forming the handle.
        int iconX = left + 3;
        int iconY = top + 3;
        gfx.m_280509_(iconX + 1, iconY, iconX + 4, iconY + 1, INK);
        gfx.m_280509_(iconX, iconY + 1, iconX + 1, iconY + 4, INK);
        gfx.m_280509_(iconX + 4, iconY + 1, iconX + 5, iconY + 4, INK);
        gfx.m_280509_(iconX + 1, iconY + 4, iconX + 4, iconY + 5, INK);
        gfx.m_280509_(iconX + 4, iconY + 4, iconX + 6, iconY + 6, INK);

        // The clear cross is two 5-pixel diagonals. It is drawn only when the box has text, the
        // same condition used for the click and the hint.
        if (searchBox != null && !searchBox.m_94155_().isEmpty()) {
            int clearX = x + searchClearLeft() + 2;
            int clearY = y + SEARCH_Y + 3;
            for (int index = 0; index < 5; index++) {
                gfx.m_280509_(clearX + index, clearY + index, clearX + index + 1, clearY + index + 1, INK);
                gfx.m_280509_(clearX + 4 - index, clearY + index, clearX + 5 - index, clearY + index + 1, INK);
            }
        }
    }

    /**
     * Covers the grid area with a filled panel and a centred message. It shows syncing while
     * visualProjectionPending holds; otherwise it shows no results once the server has applied an
     * active search with zero matches.
     */
    private void renderSearchOverlay(GuiGraphics gfx) {
        boolean active = StorageNetworkSearchMatcher.isActiveQuery(searchQuery);
        boolean noResults = active && !searchPending && serverSearchActive && acknowledgedMatchingCount == 0;
        boolean visualPending = visualProjectionPending();
        if (!visualPending && !noResults) {
            return;
        }
        int left = this.f_97735_ + 7;
        int top = this.f_97736_ + 21;
        int right = this.f_97735_ + 170;
        int bottom = top + this.f_97732_.visibleRows() * 18 + 1;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 310.0F);
        gfx.m_280509_(left, top, right, bottom, 0xEDF1E6CC);
        Component message = visualPending
            ? Component.m_237115_("screen.teldavo_cultivation.storage_network.search_syncing")
            : Component.m_237110_("screen.teldavo_cultivation.storage_network.search_no_results", searchQuery);
        // Wrapped to 151 pixels (163 - 12), at most two 10-pixel lines. With 6 rows the panel is
        // 109 high, so a single line starts 49 below its top.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(message, right - left - 12);
        int count = Math.min(2, lines.size());
        int startY = top + Math.max(3, (bottom - top - count * 10) / 2);
        for (int index = 0; index < count; index++) {
            FormattedCharSequence line = lines.get(index);
            gfx.m_280649_(
                this.f_96547_,
                line,
                left + (right - left - this.f_96547_.m_92724_(line)) / 2,
                startY + index * 10,
                INK,
                false
            );
        }
        gfx.m_280168_().m_85849_();
    }

    /**
     * Each real edit bumps searchGeneration, so the reply to a request sent for the old text is
     * ignored. Any drag is cancelled because the grid's contents are about to change.
     */
    private void searchQueryChanged(String value) {
        if (settingSearchValue) {
            return;
        }
        searchQuery = value == null ? "" : value;
        searchGeneration++;
        cancelScrollInteraction();
        searchMatchesDirty = true;
        // Clearing the query tells the server only if it may still hold a search (active, last
        // sent active, or awaiting a reply). Otherwise the state resets locally and nothing is
        // sent.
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
        // An active query waits for the debounce, and each further edit restarts it at 4.
        searchPending = true;
        searchDebounceTicks = SEARCH_DEBOUNCE_TICKS;
    }

    private void rebuildSearchIndex(boolean snapshotChanged) {
        // snapshotChanged is true only when m_181908_ calls this for a new revision. Other callers
        // pass false, so they do not start a resend from here.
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
        if (!f_97732_.networkSnapshotReady() || !f_97732_.isNetworkLinked()) {
            // Without a ready, linked snapshot the catalogue is dropped and any sent request is invalidated.
            if (!searchDocumentIdentities.isEmpty() || !searchDocuments.isEmpty()) searchCatalogGeneration++;
            searchDocuments = List.of();
            searchDocumentIdentities = List.of();
            searchMatches = new BitSet();
            searchMatchesDirty = true;
            if (snapshotChanged) {
                cancelScrollInteraction();
                searchPending = true;
            }
            return;
        }
        // A new revision whose entries still match their identities in the same order keeps the
        // documents and the catalogue generation.
        boolean catalogChanged = !sameSearchCatalog(f_97732_.networkSnapshot());
        if (catalogChanged) {
            rebuildSearchDocuments();
        }
        // Only a catalogue or availability change re-enters pending.
        if (snapshotChanged && (catalogChanged || availabilityChanged)) {
            cancelScrollInteraction();
            searchPending = true;
            searchDebounceTicks = 0;
        }
    }

    /**
     * Returns false on a length difference or at the first position whose identity no longer
     * matches, so a reordering also counts as a change.
     */
    private boolean sameSearchCatalog(List<StorageNetwork.Entry> entries) {
        if (searchDocumentIdentities.size() != entries.size()) return false;
        for (int index = 0; index < entries.size(); index++) {
            if (!searchDocumentIdentities.get(index).matches(entries.get(index).sample())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bumping searchCatalogGeneration here causes processSearchAcknowledgement to ignore any
     * in-flight request built against the old catalogue.
     */
    private void rebuildSearchDocuments() {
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
        // Dirty is cleared because the empty bitset is already the result for an inactive query.
        searchMatchesDirty = false;
    }

    private void rebuildMatches() {
        searchMatches = StorageNetworkSearchMatcher.match(searchDocuments, searchQuery);
        searchMatchesDirty = false;
    }

    /**
     * Runs when the debounce reaches zero. It needs a ready, linked snapshot that has been indexed
     * at its current revision; otherwise it only marks the search pending and sends nothing.
     */
    private void sendActiveSearchIfReady() {
        if (!StorageNetworkSearchMatcher.isActiveQuery(searchQuery)) return;
        if (!f_97732_.networkSnapshotReady()
            || !f_97732_.isNetworkLinked()
            || indexedSnapshotRevision != f_97732_.networkSnapshotRevision()) {
            searchPending = true;
            return;
        }
        // Rebuilds if the documents no longer match the snapshot's catalogue, then reruns the
        // matcher if needed, so the bits sent always describe the current entries.
        if (!sameSearchCatalog(f_97732_.networkSnapshot())) {
            rebuildSearchDocuments();
        }
        if (searchMatchesDirty) rebuildMatches();
        sendSearch(true);
    }

    /**
     * Returns early when f_96541_ or its f_91074_ is null. Each call allocates a fresh request id,
     * and the revision is floored at 0 for a snapshot that reports a negative one.
     */
    private void sendSearch(boolean active) {
        if (f_96541_ == null || f_96541_.f_91074_ == null) return;
        int requestId = f_97732_.allocateSearchRequestId();
        long revision = Math.max(0L, f_97732_.networkSnapshotRevision());
        // A clearing request sends no words, and the server is told only that the search is
        // inactive.
        long[] words = active ? searchMatches.toLongArray() : new long[0];
        // More than 512 longs (32,768 bits) are not sent. The id allocated above is not recorded
        // as sent, and searchPending is set without a debounce.
        if (words.length > 512) {
            searchPending = true;
            return;
        }
        // These values are recorded before sending so that the reply, whenever it arrives, can be
        // checked against exactly what was sent.
        lastSentSearchRequestId = requestId;
        lastSentSearchGeneration = searchGeneration;
        lastSentSearchCatalogGeneration = searchCatalogGeneration;
        lastSentSearchRevision = revision;
        lastSentSearchActive = active;
        searchPending = true;
        ModNetwork.CHANNEL.sendToServer(new SetStorageNetworkSearchPacket(f_97732_.f_38840_, requestId, revision, active, words));
    }

    private void processSearchAcknowledgement() {
        int requestId = f_97732_.searchAckRequestId();
        // Acknowledgement ids only move forward, so each one is handled at most once.
        if (requestId <= lastProcessedSearchAck) {
            return;
        }
        lastProcessedSearchAck = requestId;
        if (requestId != lastSentSearchRequestId) {
            // Only the acknowledgement of the latest sent request resolves the pending state.
            return;
        }
        if (lastSentSearchGeneration != searchGeneration) {
            // The query changed while this request was in flight; the newer query owns the
            // pending and debounce state.
            return;
        }
        if (lastSentSearchCatalogGeneration != searchCatalogGeneration) {
            return;
        }
        StorageNetworkMenu.SearchApplyStatus status = f_97732_.searchAckStatus();
        // For an active search, APPLIED resolves pending only if the snapshot is still ready and
        // linked and the server applied it at the revision that was sent. A clearing request needs
        // no revision match.
        if (status == StorageNetworkMenu.SearchApplyStatus.APPLIED) {
            if (lastSentSearchActive && (!f_97732_.networkSnapshotReady()
                || !f_97732_.isNetworkLinked()
                || f_97732_.searchAckSnapshotRevision() != lastSentSearchRevision)) {
                // The snapshot changed while this request was in flight; retry against the current one.
                searchPending = true;
                searchDebounceTicks = 0;
                return;
            }
            searchPending = false;
            // The server's active flag and matching count are taken from this reply, which enables
            // the no-results overlay when the count is zero.
            serverSearchActive = lastSentSearchActive;
            acknowledgedMatchingCount = f_97732_.searchAckMatchingCount();
            return;
        }
        // Rate limited: retry after ten m_181908_ calls.
        if (status == StorageNetworkMenu.SearchApplyStatus.RATE_LIMITED) {
            searchPending = true;
            searchDebounceTicks = 10;
            return;
        }
        // These rejections re-index the current snapshot. The search is resent on the next call if
        // the snapshot is ready; otherwise the debounce stays idle until a snapshot rebuild sets
        // it again.
        if (status == StorageNetworkMenu.SearchApplyStatus.STALE_SNAPSHOT
            || status == StorageNetworkMenu.SearchApplyStatus.NOT_READY
            || status == StorageNetworkMenu.SearchApplyStatus.OLD_REQUEST) {
            searchPending = true;
            rebuildSearchIndex(false);
            searchDebounceTicks = f_97732_.networkSnapshotReady() ? 0 : -1;
            return;
        }
        // Any other status leaves the search pending and schedules no resend.
        searchPending = true;
    }

    private int scrollbarX() {
        return this.f_97735_ + StorageNetworkMenu.scrollbarLeft();
    }

    private int scrollbarY() {
        // The track starts at y 21, where the grid area also starts.
        return this.f_97736_ + 22 - 1;
    }

    private int scrollbarHeight() {
        return StorageNetworkMenu.scrollbarTrackHeight(this.f_97732_.visibleRows());
    }

    private int thumbHeight() {
        return StorageNetworkMenu.scrollbarThumbHeight(this.f_97732_.visibleRows(), this.f_97732_.totalRows());
    }

    /**
     * While an intent is outstanding, the thumb follows desiredScrollOffset instead of the
     * server's offset. It is clamped in case maxRowOffset has shrunk since.
     */
    private int displayedScrollOffset() {
        return desiredScrollOffset >= 0
            ? Mth.m_14045_(desiredScrollOffset, 0, this.f_97732_.maxRowOffset())
            : this.f_97732_.rowOffset();
    }

    private int thumbTop() {
        return scrollbarY() + StorageNetworkMenu.scrollbarThumbTopOffset(this.f_97732_.visibleRows(), this.f_97732_.totalRows(), displayedScrollOffset());
    }

    private void drawScrollbar(GuiGraphics gfx) {
        int sx = scrollbarX();
        int sy = scrollbarY();
        int sh = scrollbarHeight();
        gfx.m_280509_(sx, sy, sx + SCROLL_TRACK_W, sy + sh, PANEL);
        frame(gfx, sx, sy, sx + SCROLL_TRACK_W, sy + sh, BORDER);
        int ty = thumbTop();
        // Thumb body plus a one-pixel light top edge and a one-pixel BORDER bottom edge.
        gfx.m_280509_(sx + 1, ty, sx + SCROLL_TRACK_W - 1, ty + thumbHeight(), GOLD);
        gfx.m_280509_(sx + 1, ty, sx + SCROLL_TRACK_W - 1, ty + 1, 0xFFE8D097);
        gfx.m_280509_(sx + 1, ty + thumbHeight() - 1, sx + SCROLL_TRACK_W - 1, ty + thumbHeight(), BORDER);
    }

    /**
     * Converts every user input source into one coalesced intent. Rendering the displayed value uses
     * {@link #desiredScrollOffset}; it does not wait for the menu's row offset to change.
     */
    private void requestScroll(int newOffset) {
        // Clamping first turns a step past either end into a target equal to the current offset,
        // which sends nothing. Blocked input keeps the displayed target but drops any queue.
        int clamped = Mth.m_14045_(newOffset, 0, this.f_97732_.maxRowOffset());
        desiredScrollOffset = clamped;
        if (scrollInputBlocked()) {
            queuedScrollOffset = -1;
            return;
        }
        // While a scroll request is in flight only the newest target is queued.
        if (this.f_97732_.clientScrollPending()) {
            queuedScrollOffset = clamped;
            return;
        }
        queuedScrollOffset = -1;
        // A target equal to the server offset sends nothing, and outside a drag the thumb goes
        // back to following the menu.
        if (clamped == this.f_97732_.rowOffset()) {
            if (!draggingScrollbar) desiredScrollOffset = -1;
            return;
        }
        sendScrollIntent(clamped);
    }

    private void sendScrollIntent(int offset) {
        // The menu is marked as awaiting a reply before the packet goes out, so later input is
        // queued instead of sent again.
        this.f_97732_.beginClientScrollIntent();
        ModNetwork.CHANNEL.sendToServer(new ScrollStorageNetworkPacket(this.f_97732_.f_38840_, offset));
    }

    private void flushQueuedScroll() {
        // Blocked input or a grid that can no longer scroll drops all local scroll state.
        if (scrollInputBlocked() || !this.f_97732_.isScrollable()) {
            cancelScrollInteraction();
            return;
        }
        // Sends the newest queued target unless it equals the offset the server just reported, in
        // which case nothing goes out.
        if (queuedScrollOffset >= 0) {
            int next = Mth.m_14045_(queuedScrollOffset, 0, this.f_97732_.maxRowOffset());
            queuedScrollOffset = -1;
            desiredScrollOffset = next;
            if (next != this.f_97732_.rowOffset()) {
                sendScrollIntent(next);
                return;
            }
        }
        if (!draggingScrollbar && desiredScrollOffset == this.f_97732_.rowOffset()) {
            desiredScrollOffset = -1;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Blocked input swallows the wheel so the inherited handler does not act on it.
        if (scrollInputBlocked()) return true;
        if (this.f_97732_.isScrollable()) {
            // Builds on the pending target so repeated notches add up before the server answers.
            // Only the sign is used: a positive delta moves up one row and a negative delta moves
            // down one.
            int baseOffset = desiredScrollOffset >= 0 ? desiredScrollOffset : this.f_97732_.rowOffset();
            requestScroll(baseOffset - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Checked in order: the search field, unfocusing the box, a pending slot action, a blocked
        // grid or scrollbar, a scrollbar press, a pending grid, then inherited handling.
        if (button == 0 && isInside(mouseX, mouseY, f_97735_ + searchLeft(), f_97736_ + SEARCH_Y, searchWidth(), SEARCH_H)) {
            if (isInside(mouseX, mouseY, f_97735_ + searchClearLeft(), f_97736_ + SEARCH_Y + 1, SEARCH_CLEAR_W, SEARCH_CLEAR_W)
                && searchBox != null
                && !searchBox.m_94155_().isEmpty()) {
                // Setting the text to empty goes through searchQueryChanged like any other edit,
                // so the server is told when needed.
                searchBox.m_94144_("");
                searchBox.m_93692_(true);
                m_7522_(searchBox);
                return true;
            }
            if (searchBox != null) {
                searchBox.m_93692_(true);
                m_7522_(searchBox);
                // Clicks on the icon part of the field focus the box without being forwarded to
                // it.
                if (mouseX >= searchBox.m_252754_() && mouseX < searchBox.m_252754_() + searchBox.m_5711_()) {
                    searchBox.m_6375_(mouseX, mouseY, button);
                }
                return true;
            }
        }
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_93692_(false);
            if (m_7222_() == searchBox) {
                m_7522_(null);
            }
        }

        // Ignore clicks while a network slot action awaits its reply.
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        if (scrollInputBlocked()) {
            // Grid area: x + 7 to x + 170, and from y + 21 down visibleRows × 18 + 1 pixels, the
            // same area the overlay covers.
            int gridBottom = f_97736_ + 21 + this.f_97732_.visibleRows() * 18 + 1;
            if (isInside(mouseX, mouseY, f_97735_ + 7, f_97736_ + 21, 163, gridBottom - (f_97736_ + 21))) {
                return true;
            }
            // The scrollbar lies outside the grid rectangle above, so it is consumed separately.
            if (isInside(mouseX, mouseY, scrollbarX(), scrollbarY(), SCROLL_TRACK_W, scrollbarHeight())) {
                return true;
            }
        }
        if (this.f_97732_.isScrollable() && button == 0
            && isInside(mouseX, mouseY, scrollbarX(), scrollbarY(), SCROLL_TRACK_W, scrollbarHeight())) {
            int currentThumbTop = thumbTop();
            boolean pressedThumb = mouseY >= currentThumbTop && mouseY < currentThumbTop + thumbHeight();
            // A track click jumps and drags around the thumb center.
            scrollbarGrabOffset = pressedThumb ? mouseY - currentThumbTop : thumbHeight() / 2.0;
            scrollbarPointerY = mouseY;
            scrollbarPressY = mouseY;
            scrollbarPressOffset = displayedScrollOffset();
            scrollbarPressedThumb = pressedThumb;
            draggingScrollbar = true;
            dragScrollTo(mouseY);
            return true;
        }
        if (projectionPending()) {
            int gridBottom = f_97736_ + 21 + this.f_97732_.visibleRows() * 18 + 1;
            if (isInside(mouseX, mouseY, f_97735_ + 7, f_97736_ + 21, 163, gridBottom - (f_97736_ + 21))) {
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        if (draggingScrollbar && scrollInputBlocked()) {
            cancelScrollInteraction();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            // A new offset is requested only when Y actually changed, so horizontal movement sends
            // no repeat requests.
            if (Double.compare(mouseY, scrollbarPointerY) != 0) {
                scrollbarPointerY = mouseY;
                dragScrollTo(mouseY);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            cancelScrollInteraction();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            // One last position is applied on release if Y moved since the last drag event and
            // input is still allowed.
            if (!scrollInputBlocked() && this.f_97732_.isScrollable()) {
                if (Double.compare(mouseY, scrollbarPointerY) != 0) {
                    scrollbarPointerY = mouseY;
                    dragScrollTo(mouseY);
                }
            }
            draggingScrollbar = false;
            scrollbarGrabOffset = 0.0;
            scrollbarPointerY = 0.0;
            scrollbarPressY = 0.0;
            scrollbarPressOffset = 0;
            scrollbarPressedThumb = false;
            // Flushing at once now that the drag flag is off either sends a queued target or hands
            // the thumb back to the menu if it already matches.
            if (!f_97732_.clientScrollPending()) {
                flushQueuedScroll();
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType clickType) {
        if (f_97732_.clientNetworkSlotActionPending()) {
            // All slot interaction waits until the pending network slot action is answered.
            return;
        }
        // Slots at or beyond visibleSlotCount are not network slots and use the inherited
        // handling.
        if (slot == null || slot.f_40219_ >= this.f_97732_.visibleSlotCount()) {
            super.m_6597_(slot, slotId, button, clickType);
            return;
        }
        if (projectionPending()) {
            return;
        }
        // Only PICKUP and QUICK_MOVE with button 0 or 1 are sent, and while something is carried
        // only PICKUP is allowed.
        if ((clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) || (button != 0 && button != 1)) {
            return;
        }
        ItemStack carried = this.f_97732_.m_142621_();
        if (!carried.m_41619_() && clickType != ClickType.PICKUP) {
            return;
        }
        // An empty hand must click a stack the snapshot knows. A carried stack sends index -1
        // together with the fingerprint of what is carried.
        int snapshotIndex = carried.m_41619_()
            ? f_97732_.networkSnapshotIndexFor(slot.m_7993_())
            : -1;
        if ((carried.m_41619_() && snapshotIndex < 0) || !f_97732_.networkSnapshotReady()) {
            return;
        }
        StorageNetworkMenu.CarriedFingerprint carriedFingerprint = StorageNetworkMenu.carriedFingerprint(carried);
        // Marks the action pending before sending, so every click, drag and scroll is refused
        // until the menu reports the reply.
        f_97732_.beginClientNetworkSlotAction();
        ModNetwork.CHANNEL.sendToServer(new StorageNetworkSlotActionPacket(
            this.f_97732_.f_38840_,
            slotId,
            button,
            clickType,
            f_97732_.networkSnapshotRevision(),
            snapshotIndex,
            this.f_97732_.m_182424_(),
            carriedFingerprint.itemRegistryId(),
            carriedFingerprint.count(),
            carriedFingerprint.tagHash()
        ));
    }

    private boolean projectionPending() {
        // True while the snapshot is not ready or a search, scroll or slot action awaits the
        // server. Grid clicks and m_280072_ for network slots are suppressed in that state.
        return !f_97732_.networkSnapshotReady()
            || searchPending
            || f_97732_.clientScrollPending()
            || f_97732_.clientNetworkSlotActionPending();
    }

    /**
     * Decides whether the syncing overlay is shown. Unlike {@link #projectionPending()}, a scroll
     * request in flight does not show it.
     */
    private boolean visualProjectionPending() {
        return !f_97732_.networkSnapshotReady() || searchPending || f_97732_.clientNetworkSlotActionPending();
    }

    private boolean scrollInputBlocked() {
        // Unlike projectionPending, a scroll in flight does not block scroll input, because
        // requestScroll queues it instead.
        return !f_97732_.networkSnapshotReady()
            || searchPending
            || f_97732_.clientNetworkSlotActionPending();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While searchBox.m_93696_() is true, every key is consumed here. Key code 256 empties and
        // unfocuses the box, 257 and 335 are swallowed, and the rest go to the box.
        if (searchBox != null && searchBox.m_93696_()) {
            if (keyCode == 256) {
                if (!searchBox.m_94155_().isEmpty()) searchBox.m_94144_("");
                searchBox.m_93692_(false);
                if (m_7222_() == searchBox) m_7522_(null);
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                return true;
            }
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // While the box holds m_93696_, typed characters go only to it and never reach the
        // inherited handler.
        if (searchBox != null && searchBox.m_93696_()) {
            searchBox.m_5534_(codePoint, modifiers);
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    private void dragScrollTo(double mouseY) {
        // The menu converts the pointer position, press state and row counts into a row offset,
        // and requestScroll clamps and coalesces it.
        requestScroll(StorageNetworkMenu.scrollbarRowOffsetForDrag(
            this.f_97732_.visibleRows(),
            this.f_97732_.totalRows(),
            scrollbarPressOffset,
            mouseY,
            scrollbarY(),
            scrollbarGrabOffset,
            scrollbarPressedThumb,
            scrollbarPressY
        ));
    }

    /**
     * Only local targets and drag state are cleared. The menu's own pending scroll is untouched,
     * so a reply still in flight is still awaited.
     */
    private void cancelScrollInteraction() {
        draggingScrollbar = false;
        desiredScrollOffset = -1;
        queuedScrollOffset = -1;
        scrollbarGrabOffset = 0.0;
        scrollbarPointerY = 0.0;
        scrollbarPressY = 0.0;
        scrollbarPressOffset = 0;
        scrollbarPressedThumb = false;
    }

    private static void drawVanillaCraftingArrow(GuiGraphics gfx, int x, int y) {
        // Crafting arrow drawn from filled rectangles instead of a texture.
        for (int row = 0; row < 6; row++) {
            gfx.m_280509_(x + 14, y + row, x + 15 + row, y + row + 1, BORDER);
        }
        gfx.m_280509_(x, y + 6, x + 21, y + 7, BORDER);
        gfx.m_280509_(x, y + 7, x + 22, y + 8, BORDER);
        gfx.m_280509_(x, y + 8, x + 21, y + 9, BORDER);
        for (int row = 0; row < 6; row++) {
            gfx.m_280509_(x + 14, y + 9 + row, x + 20 - row, y + 10 + row, BORDER);
        }
    }

    @Override
    public void m_7861_() {
        // Drag and local scroll targets are dropped before the inherited m_7861_ runs.
        cancelScrollInteraction();
        super.m_7861_();
    }

    private static void frame(GuiGraphics gfx, int x1, int y1, int x2, int y2, int color) {
        // Draws a one-pixel border inside the rectangle as four separate fills, so the corners are
        // drawn twice.
        gfx.m_280509_(x1, y1, x2, y1 + 1, color);
        gfx.m_280509_(x1, y2 - 1, x2, y2, color);
        gfx.m_280509_(x1, y1, x1 + 1, y2, color);
        gfx.m_280509_(x2 - 1, y1, x2, y2, color);
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
