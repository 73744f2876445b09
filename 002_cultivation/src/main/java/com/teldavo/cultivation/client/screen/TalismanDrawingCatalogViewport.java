/*
 * Holds the scroll, filter and dropdown state of the talisman drawing catalog grid. It maps mouse
 * coordinates onto filter tabs, dropdown anchors and options, catalog cells and the scrollbar.
 * Every filter change goes through refreshFilteredCatalog, which rebuilds visibleEntries from
 * TalismanDrawingCatalog and scrolls back to the top, so hit tests and scroll limits work on the
 * current filtered list. scrollRow counts grid rows, not pixels, and the scrollbar methods convert
 * between rows and pointer positions through TalismanCatalogScrollGeometry on a track that starts
 * 58 pixels below the panel top. A drag starts with beginScrollbarDrag, is fed by dragTo and ends
 * with cancelScrollbarDrag.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.talisman.TalismanCatalogScrollGeometry;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

final class TalismanDrawingCatalogViewport {
    /**
     * Minimum thumb height passed to TalismanCatalogScrollGeometry.thumbHeight.
     */
    private static final int MIN_SCROLLBAR_THUMB_HEIGHT = 10;

    private final TalismanDrawingContext context;
    private TalismanDrawingCatalog.CategoryFilter categoryFilter =
            TalismanDrawingCatalog.CategoryFilter.ALL;
    private TalismanDrawingCatalog.ElementFilter elementFilter =
            TalismanDrawingCatalog.ElementFilter.ALL;
    private TalismanDrawingCatalog.FunctionFilter functionFilter =
            TalismanDrawingCatalog.FunctionFilter.ALL;
    /**
     * Entries that pass all three filters. refreshFilteredCatalog replaces the whole list, and
     * entryAt indexes it row by row.
     */
    private List<TalismanDrawingCatalog.Entry> visibleEntries;
    /**
     * NONE means no popup is open. dropdownOptionAt and applyOpenDropdownSelection act on
     * whichever dropdown is stored here.
     */
    private TalismanDrawingCatalog.Dropdown openDropdown = TalismanDrawingCatalog.Dropdown.NONE;
    /**
     * Index of the first visible grid row. scrollBy and clampScroll bound it to 0..maxScrollRow,
     * and every filter change resets it to 0.
     */
    private int scrollRow;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the point where the pointer holds it, so a drag moves the
     * thumb without snapping its top to the pointer.
     */
    private double scrollbarGrabOffset;
    /**
     * Last pointer Y handled by dragTo. NaN forces the next dragTo to run, because Double.compare
     * reports NaN as equal only to NaN.
     */
    private double scrollbarPointerY;

    TalismanDrawingCatalogViewport(TalismanDrawingContext context) {
        this.context = context;
        // The initial list uses the ALL filters from the field initializers, which run before this
        // constructor body.
        visibleEntries = TalismanDrawingCatalog.visibleEntries(
                context, categoryFilter, elementFilter, functionFilter
        );
    }

    TalismanDrawingCatalog.CategoryFilter categoryFilter() {
        return categoryFilter;
    }

    TalismanDrawingCatalog.ElementFilter elementFilter() {
        return elementFilter;
    }

    TalismanDrawingCatalog.FunctionFilter functionFilter() {
        return functionFilter;
    }

    TalismanDrawingCatalog.Dropdown openDropdown() {
        return openDropdown;
    }

    void setOpenDropdown(TalismanDrawingCatalog.Dropdown dropdown) {
        openDropdown = dropdown;
    }

    List<TalismanDrawingCatalog.Entry> visibleEntries() {
        return visibleEntries;
    }

    int scrollRow() {
        return scrollRow;
    }

    @Nullable TalismanDrawingCatalog.CategoryFilter categoryAt(
            Font font, int panelLeft, int panelTop, double mouseX, double mouseY
    ) {
        TalismanDrawingCatalog.CategoryFilter[] values =
                TalismanDrawingCatalog.CategoryFilter.values();
        TalismanDrawingLayout.FilterGeometry geometry =
                TalismanDrawingLayout.filterGeometry(font, elementFilter, functionFilter);
        // Category tabs sit in one row 43 pixels below the panel top and 11 pixels tall. The first
        // tab that contains the pointer wins, and null means no tab was hit. Geometry is rebuilt
        // from the current element and function filters on every call.
        for (int i = 0; i < values.length; i++) {
            TalismanDrawingLayout.FilterRect rect = geometry.category(i);
            if (TalismanDrawingLayout.inside(
                    mouseX,
                    mouseY,
                    panelLeft + rect.x(),
                    panelTop + 43,
                    rect.width(),
                    11
            )) {
                return values[i];
            }
        }
        return null;
    }

    void selectCategory(TalismanDrawingCatalog.CategoryFilter category) {
        categoryFilter = category;
        refreshFilteredCatalog();
    }

    @Nullable TalismanDrawingCatalog.Dropdown dropdownAnchorAt(
            Font font, int panelLeft, int panelTop, double mouseX, double mouseY
    ) {
        // Only ELEMENT and FUNCTION have anchors, so NONE is never returned; null means neither
        // anchor was hit.
        for (TalismanDrawingCatalog.Dropdown dropdown : List.of(
                TalismanDrawingCatalog.Dropdown.ELEMENT,
                TalismanDrawingCatalog.Dropdown.FUNCTION
        )) {
            if (insideDropdownAnchor(
                    font, panelLeft, panelTop, dropdown, mouseX, mouseY
            )) {
                return dropdown;
            }
        }
        return null;
    }

    boolean insideDropdownAnchor(
            Font font,
            int panelLeft,
            int panelTop,
            TalismanDrawingCatalog.Dropdown dropdown,
            double mouseX,
            double mouseY
    ) {
        // Uses the same 43-pixel row offset and 11-pixel height as the category tabs.
        TalismanDrawingLayout.FilterRect rect =
                TalismanDrawingLayout.filterGeometry(font, elementFilter, functionFilter).dropdown(dropdown);
        return TalismanDrawingLayout.inside(
                mouseX,
                mouseY,
                panelLeft + rect.x(),
                panelTop + 43,
                rect.width(),
                11
        );
    }

    int dropdownOptionAt(
            Font font, int panelLeft, int panelTop, double mouseX, double mouseY
    ) {
        // The popup is options times the option height tall. The pointer's distance below the
        // popup top, divided by that height, picks the option; with an option height of 10 and the
        // pointer 27 pixels down, option 2 is returned. The result is bounded to 0..options-1, and
        // -1 means the pointer is outside the popup.
        TalismanDrawingLayout.FilterGeometry geometry =
                TalismanDrawingLayout.filterGeometry(font, elementFilter, functionFilter);
        int options = TalismanDrawingLayout.dropdownOptionCount(openDropdown);
        int width = TalismanDrawingLayout.dropdownPopupWidth(font, openDropdown, geometry);
        int x = panelLeft + TalismanDrawingLayout.dropdownPopupX(openDropdown, geometry, width);
        int y = panelTop + TalismanDrawingLayout.DROPDOWN_POPUP_Y;
        if (!TalismanDrawingLayout.inside(mouseX, mouseY, x, y, width, options * TalismanDrawingLayout.DROPDOWN_OPTION_HEIGHT)) {
            return -1;
        }
        return Mth.m_14045_(((int) mouseY - y) / TalismanDrawingLayout.DROPDOWN_OPTION_HEIGHT, 0, options - 1);
    }

    void applyOpenDropdownSelection(int option) {
        // option is used directly as an index into the open dropdown's enum values, so it must be
        // in that enum's range. With NONE open no filter changes, but the list is still rebuilt
        // and scrolling is reset.
        if (openDropdown == TalismanDrawingCatalog.Dropdown.ELEMENT) {
            elementFilter = TalismanDrawingCatalog.ElementFilter.values()[option];
        } else if (openDropdown == TalismanDrawingCatalog.Dropdown.FUNCTION) {
            functionFilter = TalismanDrawingCatalog.FunctionFilter.values()[option];
        }
        refreshFilteredCatalog();
    }

    boolean isOverCatalog(int panelLeft, int panelTop, double mouseX, double mouseY) {
        return TalismanDrawingLayout.inside(
                mouseX,
                mouseY,
                panelLeft + TalismanDrawingLayout.CATALOG_X,
                panelTop + TalismanDrawingLayout.CATALOG_Y,
                TalismanDrawingLayout.catalogHitboxWidth(context),
                TalismanDrawingLayout.catalogHitboxHeight(context)
        );
    }

    boolean isOverScrollbar(int panelLeft, int panelTop, double mouseX, double mouseY) {
        return TalismanDrawingLayout.inside(
                mouseX,
                mouseY,
                panelLeft + TalismanDrawingLayout.CATALOG_SCROLLBAR_X,
                panelTop + TalismanDrawingLayout.CATALOG_Y,
                TalismanDrawingLayout.CATALOG_SCROLLBAR_WIDTH,
                TalismanDrawingLayout.catalogHitboxHeight(context)
        );
    }

    /**
     * Moves at most one row per call, whatever the size of delta. A positive delta scrolls toward
     * row 0 and a negative one toward the end. Returns true only if scrollRow changed; scrolling
     * up while already at row 0 returns false.
     */
    boolean scrollBy(double delta) {
        int previousRow = scrollRow;
        scrollRow = Mth.m_14045_(
                scrollRow - (int) Math.signum(delta),
                0,
                maxScrollRow(visibleEntries.size())
        );
        return scrollRow != previousRow;
    }

    /**
     * A press on the thumb keeps the grab point and waits for movement. A press elsewhere on the
     * track centres the thumb on the pointer and jumps there at once. With a 20-pixel thumb whose
     * top is at 100, a press at 107 stores offset 7 and does not jump, while a press at 150 stores
     * offset 10 and calls dragTo.
     */
    void beginScrollbarDrag(double mouseY, int panelTop) {
        int entries = visibleEntries.size();
        int thumbHeight = thumbHeight(entries);
        int thumbTop = thumbTop(panelTop, entries);
        boolean onThumb = mouseY >= thumbTop && mouseY < thumbTop + thumbHeight;
        scrollbarGrabOffset = onThumb ? mouseY - thumbTop : thumbHeight / 2.0;
        scrollbarPointerY = onThumb ? mouseY : Double.NaN;
        draggingScrollbar = true;
        if (!onThumb) {
            dragTo(mouseY, panelTop);
        }
    }

    boolean isDraggingScrollbar() {
        return draggingScrollbar;
    }

    void dragTo(double mouseY, int panelTop) {
        // Skip when the pointer has not moved since the last update.
        if (Double.compare(mouseY, scrollbarPointerY) == 0) {
            return;
        }
        int entries = visibleEntries.size();
        // Uses the same track origin (58) and thumb height as thumbTop, so the mapping from
        // pointer to row agrees with where the thumb is drawn.
        scrollRow = TalismanCatalogScrollGeometry.rowForPointer(
                mouseY,
                panelTop + 58,
                TalismanDrawingLayout.catalogHitboxHeight(context),
                thumbHeight(entries),
                scrollbarGrabOffset,
                maxScrollRow(entries)
        );
        scrollbarPointerY = mouseY;
    }

    void cancelScrollbarDrag() {
        draggingScrollbar = false;
        scrollbarGrabOffset = 0.0;
        scrollbarPointerY = 0.0;
    }

    @Nullable TalismanDrawingCatalog.Entry entryAt(
            int panelLeft, int panelTop, double mouseX, double mouseY
    ) {
        // The pointer is turned into catalog-local pixels, and a cell is hit only inside the
        // grid's columns and visible rows and outside the gaps. With 18-pixel cells and a 2-pixel
        // gap (stride 20), localX 45 gives column 2 at offset 5, a hit; localX 38 gives offset 18,
        // a gap, so null. Adding scrollRow, a scrollRow of 2 with row 1, 5 columns and column 3
        // gives entry 18, or null if the list is shorter.
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(context);
        int localX = (int) mouseX - panelLeft - TalismanDrawingLayout.CATALOG_X;
        int localY = (int) mouseY - panelTop - TalismanDrawingLayout.CATALOG_Y;
        // Negative values are rejected first because integer division would round them toward zero
        // into column or row 0.
        if (localX < 0 || localY < 0) {
            return null;
        }
        int strideX = geometry.cellWidth() + geometry.columnGap();
        int strideY = geometry.cellHeight() + geometry.rowGap();
        int column = localX / strideX;
        int row = localY / strideY;
        if (column >= geometry.columns()
                || row >= geometry.visibleRows()
                || localX % strideX >= geometry.cellWidth()
                || localY % strideY >= geometry.cellHeight()) {
            return null;
        }
        int index = (scrollRow + row) * geometry.columns() + column;
        return index < visibleEntries.size() ? visibleEntries.get(index) : null;
    }

    int maxScrollRow(int entryCount) {
        // The catalog geometry is recomputed from the context on each call and is not cached.
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(context);
        return TalismanCatalogScrollGeometry.maxScrollRow(
                entryCount, geometry.columns(), geometry.visibleRows()
        );
    }

    int thumbHeight(int entryCount) {
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(context);
        return TalismanCatalogScrollGeometry.thumbHeight(
                geometry.hitboxHeight(),
                entryCount,
                geometry.columns(),
                geometry.visibleRows(),
                MIN_SCROLLBAR_THUMB_HEIGHT
        );
    }

    int thumbTop(int panelTop, int entryCount) {
        int thumbHeight = thumbHeight(entryCount);
        // Adds panelTop to an offset computed from the track origin 58, the current scrollRow and
        // the max row, giving an absolute screen Y.
        return panelTop + TalismanCatalogScrollGeometry.thumbTop(
                58,
                TalismanDrawingLayout.catalogHitboxHeight(context),
                thumbHeight,
                scrollRow,
                maxScrollRow(entryCount)
        );
    }

    void clampScroll(int entryCount) {
        // Bounds scrollRow to the range allowed for entryCount; for example, a row of 7 drops to 4
        // when that count allows at most 4.
        scrollRow = Mth.m_14045_(scrollRow, 0, maxScrollRow(entryCount));
    }

    private void refreshFilteredCatalog() {
        visibleEntries = TalismanDrawingCatalog.visibleEntries(
                context, categoryFilter, elementFilter, functionFilter
        );
        // Resets to the top because the old row may lie past the end of a shorter list. This also
        // runs when a filter is set to the value it already has.
        scrollRow = 0;
    }
}
