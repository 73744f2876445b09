/*
 * Draws the catalog grid of the talisman drawing screen in two passes. render paints cell
 * backgrounds, icons, lock markers, placeholder cells, a no-results box and the scrollbar.
 * renderLabels then writes the no-results text, or in the talisman context each visible card's
 * name and a category and qi-cost line. Both passes read the filtered entries, scroll row and
 * layout from the screen and TalismanDrawingLayout, and map visible slot i to entry scrollRow ×
 * columns + i. Only render clamps the scroll row, so the label pass uses whatever row it finds.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanQiCost;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class TalismanDrawingCatalogRenderer {
    /**
     * Preferred and minimum scales handed to drawScaledLeftFitting for the bold card name.
     */
    private static final float NAME_SCALE = 0.55F;
    private static final float NAME_MIN_SCALE = 0.33F;
    /**
     * Default and minimum scales for the metadata line; drawMetadata shrinks from 0.4 toward 0.3
     * only when the text is too wide.
     */
    private static final float META_SCALE = 0.4F;
    private static final float META_MIN_SCALE = 0.3F;

    private TalismanDrawingCatalogRenderer() {
    }

    static void render(TalismanDrawingScreen screen, GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        List<TalismanDrawingCatalog.Entry> entries = screen.visibleEntries();
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(screen.drawingContext());
        // The scroll row is clamped before indexing, so a filter that shrinks the list cannot
        // leave the first index past the end.
        screen.clampCatalogScroll(entries.size());
        // For example, at scroll row 2 with 4 columns, slot 0 shows entry 8 and slot 5 shows entry
        // 13.
        int first = screen.catalogScrollRow() * geometry.columns();
        for (int visible = 0; visible < geometry.visibleCount(); visible++) {
            int cellX = x + TalismanDrawingLayout.catalogCellX(screen.drawingContext(), visible);
            int cellY = y + TalismanDrawingLayout.catalogCellY(screen.drawingContext(), visible);
            int entryIndex = first + visible;
            // Slots beyond the list still get a placeholder button, so the grid always shows
            // visibleCount cells.
            if (entryIndex < entries.size()) {
                renderEntry(screen, graphics, entries.get(entryIndex), cellX, cellY, mouseX, mouseY);
            } else {
                renderEmptyCell(screen, graphics, geometry, cellX, cellY);
            }
        }
        // Only the box is drawn here, after the cells so it sits on top. Its text comes from
        // drawEmptyMessage in the label pass.
        if (entries.isEmpty()) {
            renderEmptyBanner(screen, graphics, x, y);
        }
        renderScrollbar(screen, graphics, entries.size(), x, y);
    }

    static void renderLabels(TalismanDrawingScreen screen, GuiGraphics graphics) {
        List<TalismanDrawingCatalog.Entry> entries = screen.visibleEntries();
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        if (entries.isEmpty()) {
            drawEmptyMessage(screen, graphics, theme);
            return;
        }
        if (screen.isSpellContext()) {
            return;
        }
        renderTalismanLabels(screen, graphics, entries, theme);
    }

    private static void renderEntry(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingCatalog.Entry entry,
            int x,
            int y,
            int mouseX,
            int mouseY) {
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(screen.drawingContext());
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // Selection takes precedence over enabled state, and only mode entries can be selected.
        // Hover changes only the fill of an enabled, unselected cell.
        boolean enabled = screen.entryEnabled(entry);
        boolean selected = entry.isMode() && screen.selectedMode() == entry.mode();
        boolean hovered = TalismanDrawingLayout.inside(mouseX, mouseY, x, y, geometry.cellWidth(), geometry.cellHeight());
        TalismanDrawingLayout.drawButton(
                graphics,
                x,
                y,
                geometry.cellWidth(),
                geometry.cellHeight(),
                selected ? theme.accentDark() : enabled ? theme.border() : theme.disabledDark(),
                selected ? theme.filterBgActive() : enabled
                        ? hovered ? theme.panelLight() : theme.panelInset()
                        : theme.disabled()
        );
        renderEntryAsset(screen, graphics, entry, x, y, enabled, theme, geometry);
    }

    private static void renderEntryAsset(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingCatalog.Entry entry,
            int x,
            int y,
            boolean enabled,
            TalismanDrawingLayout.Theme theme,
            TalismanDrawingLayout.CatalogGeometry geometry) {
        // Both locks apply only to glyphs. locked covers either reason, while only a source-spell
        // lock can supply a grayscale spell.
        boolean sourceLocked = entry.isGlyph() && screen.sourceSpellLocked(entry.definition());
        boolean locked = sourceLocked || entry.isGlyph() && screen.runeInsightLocked(entry.definition());
        // In the spell context, a source-locked glyph looks up its linked source spell by glyph
        // id. This stays null when no link exists, and it is always null outside that case.
        Spell grayscale = sourceLocked && screen.isSpellContext()
                ? TalismanManifestationSpellLinks.find(entry.definition().id())
                .map(TalismanManifestationSpellLinks.Link::sourceSpell)
                .orElse(null)
                : null;
        // The spell context draws modes as mode cells and glyphs as square assets. The talisman
        // context draws every entry framed, inset one pixel, with no grayscale spell.
        if (screen.isSpellContext() && entry.isMode()) {
            TalismanDrawingIconRenderer.renderSpellModeCell(
                    graphics,
                    entry.mode(),
                    x,
                    y,
                    geometry.cellWidth(),
                    geometry.cellHeight(),
                    enabled,
                    theme
            );
        } else if (screen.isSpellContext()) {
            TalismanDrawingIconRenderer.renderSquare(
                    graphics,
                    TalismanDrawingIconRenderer.assetFor(screen.drawingContext(), entry),
                    x,
                    y,
                    enabled,
                    grayscale,
                    theme
            );
        } else {
            TalismanDrawingIconRenderer.renderFramed(
                    graphics,
                    TalismanDrawingIconRenderer.assetFor(screen.drawingContext(), entry),
                    x + 1,
                    y + 1,
                    enabled,
                    null,
                    theme
            );
        }
        // The lock marker sits at a fixed offset inside the cell, over whichever icon was drawn.
        if (locked) {
            TalismanDrawingIconRenderer.renderSourceSpellLock(graphics, x + 11, y + 6);
        }
    }

    private static void renderEmptyCell(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingLayout.CatalogGeometry geometry,
            int x,
            int y) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanDrawingLayout.drawButton(
                graphics,
                x,
                y,
                geometry.cellWidth(),
                geometry.cellHeight(),
                theme.disabledDark(),
                screen.isSpellContext() ? 0x55142F38 : 0x55726355
        );
    }

    private static void renderEmptyBanner(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y) {
        Component message = Component.m_237115_("gui.teldavo_cultivation.talisman.filter.no_results");
        int hitboxWidth = TalismanDrawingLayout.catalogHitboxWidth(screen.drawingContext());
        // The box is the text width plus 12 pixels, capped at the hitbox width minus 10. For
        // example, a 120 hitbox with 80-pixel text gives width 92, centred at (120 − 92) / 2 = 14
        // from CATALOG_X.
        int width = Math.min(hitboxWidth - 10, screen.screenFont().m_92852_(message) + 12);
        int cellX = x + TalismanDrawingLayout.CATALOG_X + (hitboxWidth - width) / 2;
        // Centred vertically for a fixed 13-pixel height. drawEmptyMessage repeats this geometry
        // without the x and y origin, so the two must stay in step.
        int cellY = y + TalismanDrawingLayout.CATALOG_Y + (TalismanDrawingLayout.catalogHitboxHeight(screen.drawingContext()) - 13) / 2;
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanDrawingLayout.drawButton(graphics, cellX, cellY, width, 13, theme.filterInk(), theme.filterBg());
    }

    private static void renderScrollbar(TalismanDrawingScreen screen, GuiGraphics graphics, int entryCount, int x, int y) {
        int trackX = x + TalismanDrawingLayout.CATALOG_SCROLLBAR_X;
        int trackY = y + TalismanDrawingLayout.CATALOG_Y;
        int trackHeight = TalismanDrawingLayout.catalogHitboxHeight(screen.drawingContext());
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        graphics.m_280509_(trackX, trackY, trackX + TalismanDrawingLayout.CATALOG_SCROLLBAR_WIDTH, trackY + trackHeight, theme.disabledDark());
        // Thumb size and position come from the screen's scroll math for this entry count.
        int thumbHeight = screen.catalogThumbHeight(entryCount);
        int thumbY = screen.catalogThumbTop(entryCount);
        // The thumb is drawn in the accent colour only when there is more than one row position to
        // scroll to.
        int color = screen.maxCatalogScrollRow(entryCount) > 0 ? theme.accent() : theme.disabled();
        graphics.m_280509_(trackX, thumbY, trackX + TalismanDrawingLayout.CATALOG_SCROLLBAR_WIDTH, thumbY + thumbHeight, color);
    }

    private static void renderTalismanLabels(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            List<TalismanDrawingCatalog.Entry> entries,
            TalismanDrawingLayout.Theme theme) {
        TalismanDrawingLayout.CatalogGeometry geometry = TalismanDrawingLayout.catalogGeometry(screen.drawingContext());
        int first = screen.catalogScrollRow() * geometry.columns();
        // The draft plan is built once per pass from the current mode and selected glyphs, so
        // every glyph's cost is measured against the same draft.
        TalismanPlan draft = TalismanPlan.current(screen.selectedMode(), screen.selectedGlyphs());
        for (int visible = 0; visible < geometry.visibleCount(); visible++) {
            int entryIndex = first + visible;
            if (entryIndex >= entries.size()) {
                // Labels stop at the last entry, so placeholder cells get no text.
                break;
            }
            renderLabel(screen, graphics, entries.get(entryIndex), draft, visible, theme);
        }
    }

    private static void renderLabel(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingCatalog.Entry entry,
            TalismanPlan draft,
            int visible,
            TalismanDrawingLayout.Theme theme) {
        boolean enabled = screen.entryEnabled(entry);
        // Text starts 21 pixels into the cell, to the right of the icon, and is limited to a
        // 25-pixel width.
        int textX = TalismanDrawingLayout.catalogCellX(screen.drawingContext(), visible) + 21;
        int cellY = TalismanDrawingLayout.catalogCellY(screen.drawingContext(), visible);
        TalismanDrawingLayout.drawScaledLeftFitting(
                screen.screenFont(),
                graphics,
                Component.m_237115_(entry.cardDisplayKey()).m_130940_(ChatFormatting.BOLD),
                textX,
                cellY + 3,
                25,
                enabled ? theme.ink() : theme.disabledDark(),
                NAME_SCALE,
                NAME_MIN_SCALE
        );
        // A mode shows its own fixed qi cost. A glyph shows the cost of adding it to the current
        // draft, so the number can change as glyphs are selected.
        long qiCost = entry.isMode()
                ? entry.mode().qiCost()
                : TalismanQiCost.nextGlyphCost(draft, entry.definition().id());
        drawMetadata(
                screen.screenFont(),
                graphics,
                TalismanDrawingLayout.shortCategoryName(entry.category()),
                Component.m_237110_("gui.teldavo_cultivation.talisman.catalog.qi_cost", qiCost),
                textX,
                cellY + 11,
                25,
                enabled,
                theme
        );
    }

    /**
     * Writes the no-results text inside the box that renderEmptyBanner draws, inset 3 pixels on
     * each side and 2 pixels down, trimmed to the box width minus 6.
     */
    private static void drawEmptyMessage(TalismanDrawingScreen screen, GuiGraphics graphics, TalismanDrawingLayout.Theme theme) {
        Component message = Component.m_237115_("gui.teldavo_cultivation.talisman.filter.no_results");
        int width = Math.min(TalismanDrawingLayout.catalogHitboxWidth(screen.drawingContext()) - 10, screen.screenFont().m_92852_(message) + 12);
        int x = TalismanDrawingLayout.CATALOG_X + (TalismanDrawingLayout.catalogHitboxWidth(screen.drawingContext()) - width) / 2;
        int y = TalismanDrawingLayout.CATALOG_Y + (TalismanDrawingLayout.catalogHitboxHeight(screen.drawingContext()) - 13) / 2;
        TalismanDrawingLayout.drawTrimmedCentered(screen.screenFont(), graphics, message, x + 3, y + 2, width - 6, theme.filterText());
    }

    /**
     * Lays out category and qi cost as one centred line separated by a space. The width is
     * measured unscaled, then scaled down to fit.
     */
    private static void drawMetadata(
            Font font,
            GuiGraphics graphics,
            Component category,
            Component qiCost,
            int x,
            int y,
            int width,
            boolean enabled,
            TalismanDrawingLayout.Theme theme) {
        int gapWidth = font.m_92895_(" ");
        int rawWidth = font.m_92852_(category) + gapWidth + font.m_92852_(qiCost);
        float scale = META_SCALE;
        // rawWidth > 0 prevents division by zero. For example, raw 80 in width 25: 80 × 0.4 = 32 >
        // 25, so the scale becomes 25 / 80 = 0.3125. Raw 100 would give 0.25, clamped to 0.3, and
        // then the line overflows.
        if (rawWidth > 0 && rawWidth * scale > width) {
            scale = Math.max(META_MIN_SCALE, (float) width / rawWidth);
        }
        graphics.m_280168_().m_85836_();
        // The centring offset uses the scaled width. At 0.3125 and raw 80 the line fills all 25
        // pixels, so the offset is 0.
        graphics.m_280168_().m_252880_(x + (width - rawWidth * scale) / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(
                font,
                category,
                0,
                0,
                enabled ? theme.catalogCategory() : theme.catalogCategoryDisabled(),
                false
        );
        // The qi cost is placed in unscaled units after the category width plus one space, so both
        // strings scale together.
        graphics.m_280614_(
                font,
                qiCost,
                font.m_92852_(category) + gapWidth,
                0,
                enabled ? theme.catalogQi() : theme.catalogQiDisabled(),
                false
        );
        graphics.m_280168_().m_85849_();
    }
}
