/*
 * Draws the talisman drawing screen, or its spell-table variant, in three passes that the screen
 * calls: background, labels and a dropdown overlay. The class holds no state of its own. Each
 * frame it reads the selection, filters, menu contents and compile result from
 * TalismanDrawingScreen, and it calls compileCurrent separately in renderFlow and in
 * renderSummaryPanel. Background helpers add the panel origin from panelLeft and panelTop to fixed
 * offsets. Label helpers pass offsets with no origin added. Layout numbers such as slot positions,
 * filter geometry and flowY come from TalismanDrawingLayout and the menu, so hover tests line up
 * with what is drawn. When isSpellContext is true, the paper, the mode cell, the material ghosts
 * and counts, and the headings and footer notes change.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class TalismanDrawingRenderer {
    /**
     * FLOW_TEXT_SCALE is the starting scale for flow cell labels and dropdown option text.
     * FLOW_TEXT_MIN_SCALE is the lowest scale the fitting helpers may shrink to; it is also the
     * floor for the spell context note.
     */
    private static final float FLOW_TEXT_SCALE = 0.65F;
    private static final float FLOW_TEXT_MIN_SCALE = 0.38F;
    /**
     * Package-visible so other screen code can share them. The count scale also serves as the
     * starting scale of the spell context note. The baseline is panel-relative: material frames
     * sit at y + 20, so counts are drawn 10 pixels below the frame top.
     */
    static final float MATERIAL_COUNT_SCALE = 0.55F;
    static final int MATERIAL_COUNT_COLOR = 0xFFFFFFFF;
    static final int MATERIAL_COUNT_BASELINE_Y = 30;
    /**
     * Ghost textures for empty material slots, drawn only in spell context: slot 0 gets the book
     * and every other slot the high spirit stone.
     */
    private static final ResourceLocation BOOK_GHOST = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/item/book.png");
    private static final ResourceLocation SPIRIT_STONE_GHOST =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/item/high_spirit_stone.png");

    private TalismanDrawingRenderer() {
    }

    /**
     * Draw order sets stacking, because each call paints over the previous ones. The panel comes
     * first, then the paper, flow cells, summary, slots, filters, catalog, buttons, name frame and
     * inventory. The mouse position is used only for hover tints.
     */
    static void renderBackground(TalismanDrawingScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        int x = screen.panelLeft();
        int y = screen.panelTop();
        renderPanel(screen, graphics, x, y);
        renderPaper(screen, graphics, x, y);
        renderFlow(screen, graphics, x, y, mouseX, mouseY);
        renderSummaryPanel(screen, graphics, x, y);
        renderMaterialFrames(screen, graphics, x, y);
        renderFilters(screen, graphics, x, y, mouseX, mouseY);
        TalismanDrawingCatalogRenderer.render(screen, graphics, x, y, mouseX, mouseY);
        renderActionButtons(screen, graphics, x, y, mouseX, mouseY);
        renderNameFieldFrame(screen, graphics, x, y);
        renderInventoryFrames(screen, graphics, x, y);
    }

    /**
     * Text pass, using the same panel-relative offsets as the background pass but with no origin
     * added. The catalog labels come between the filter labels and the footer labels.
     */
    static void renderLabels(TalismanDrawingScreen screen, GuiGraphics graphics) {
        renderHeadings(screen, graphics);
        renderMaterialCounts(screen, graphics);
        renderFlowLabels(screen, graphics);
        renderFilterLabels(screen, graphics);
        TalismanDrawingCatalogRenderer.renderLabels(screen, graphics);
        renderFooterLabels(screen, graphics);
    }

    /**
     * With no dropdown open nothing is drawn. Otherwise the push and the pop around the popup are
     * paired, so the z lift does not leak into later drawing.
     */
    static void renderOverlay(TalismanDrawingScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        if (screen.openDropdown() == TalismanDrawingCatalog.Dropdown.NONE) {
            return;
        }
        // Lift the popup above the rest of the screen contents.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        renderDropdownPopup(screen, graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The panel is 366 by 232. The layers are a shadow offset by (3, 4), the border, trim inset by
     * 2 and the panel body inset by 4. Two border-coloured lines follow: a 1-pixel rule under the
     * title from y + 15 to y + 16, and a 1-pixel divider at x + 151 from y + 17 down to y + 225.
     * The divider separates the left column, which holds the paper, flow, summary and buttons,
     * from the right side.
     */
    private static void renderPanel(TalismanDrawingScreen screen, GuiGraphics graphics, int x, int y) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        graphics.m_280509_(
                x + 3,
                y + 4,
                x + 366 + 3,
                y + 232 + 4,
                theme.shadow());
        graphics.m_280509_(x, y, x + 366, y + 232, theme.border());
        graphics.m_280509_(
                x + 2,
                y + 2,
                x + 366 - 2,
                y + 232 - 2,
                theme.trim());
        graphics.m_280509_(
                x + 4,
                y + 4,
                x + 366 - 4,
                y + 232 - 4,
                theme.panel());
        graphics.m_280509_(
                x + 8,
                y + 15,
                x + 366 - 8,
                y + 16,
                theme.border());
        graphics.m_280509_(
                x + 151,
                y + 17,
                x + 151 + 1,
                y + 232 - 7,
                theme.border());
    }

    private static void renderPaper(TalismanDrawingScreen screen, GuiGraphics graphics, int x, int y) {
        // The spell table shows its intent view in place of the paper and skips every paper layer
        // below.
        if (screen.isSpellContext()) {
            SpellTableDrawingRenderer.renderIntent(screen, graphics, x, y);
            return;
        }
        // The 64 by 64 canvas texture is drawn into a 128 by 128 area at (40, 20), a factor of 2
        // that blitPaperLayer must match for the layers to line up.
        graphics.m_280411_(
                TalismanDrawingLayout.PAPER_CANVAS,
                x + 40,
                y + 20,
                128,
                128,
                0.0F,
                0.0F,
                64,
                64,
                64,
                64);
        // Layers stack in this order: mode, then the roof (only once at least one glyph is
        // chosen), then one layer per glyph in selection order.
        if (screen.selectedMode() != null) {
            blitPaperLayer(
                    graphics,
                    TalismanVisualAssets.modeAsset(screen.selectedMode()),
                    TalismanVisualAssets.modeRect(),
                    x,
                    y);
        }
        if (!screen.selectedGlyphs().isEmpty()) {
            blitPaperLayer(
                    graphics,
                    TalismanVisualAssets.ROOF_ASSET,
                    TalismanVisualAssets.roofRect(),
                    x,
                    y);
        }
        for (int index = 0; index < screen.selectedGlyphs().size(); index++) {
            blitPaperLayer(
                    graphics,
                    TalismanVisualAssets.glyphAsset(screen.selectedGlyphs().get(index)),
                    TalismanVisualAssets.glyphRect(index),
                    x,
                    y);
        }
    }

    /**
     * Places one overlay on the doubled paper canvas, with rect given in paper texture pixels.
     */
    private static void blitPaperLayer(
            GuiGraphics graphics,
            TalismanVisualAssets.TextureAsset asset,
            TalismanVisualAssets.PixelRect rect,
            int panelX,
            int panelY) {
        // A missing asset leaves its layer blank and does not fail the frame.
        if (asset == null) {
            return;
        }
        // Paper pixels map to screen pixels at 2. For example, rect (10, 5, 20, 8) lands at panelX
        // + 60, panelY + 30 with size 40 by 16, and the whole texture of asset width by height is
        // stretched into it.
        int scale = 2;
        graphics.m_280411_(
                asset.texture(),
                panelX + 40 + rect.x() * scale,
                panelY + 20 + rect.y() * scale,
                rect.width() * scale,
                rect.height() * scale,
                0.0F,
                0.0F,
                asset.width(),
                asset.height(),
                asset.width(),
                asset.height());
    }

    /**
     * Five flow cells, each 48 by 18 at x + 8: index 0 is the mode and indices 1 to 4 map to
     * selected glyphs 0 to 3.
     */
    private static void renderFlow(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y,
            int mouseX,
            int mouseY) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanCompileResult result = screen.compileCurrent();
        for (int index = 0; index <= 4; index++) {
            int bx = x + 8;
            int by = y + TalismanDrawingLayout.flowY(index);
            // With two glyphs chosen, for example, cells 1 and 2 are filled and cells 3 and 4 show
            // empty placeholders. Cell 0 is filled whenever a mode is set.
            boolean filled = index == 0
                    ? screen.selectedMode() != null
                    : index - 1 < screen.selectedGlyphs().size();
            // Only filled glyph cells can be flagged, via the glyph index index - 1. The mode cell
            // is never marked invalid.
            boolean invalid = index > 0
                    && filled
                    && screen.issueAtSlot(result, index - 1);
            boolean hovered = TalismanDrawingLayout.inside(
                    mouseX,
                    mouseY,
                    bx,
                    by,
                    48,
                    18);
            // Invalid styling beats hover, and hover beats the plain inset fill.
            int border = invalid ? theme.accent() : theme.border();
            int fill = invalid ? theme.filterBgActive() : hovered ? theme.panelLight() : theme.panelInset();
            TalismanDrawingLayout.drawButton(
                    graphics,
                    bx,
                    by,
                    48,
                    18,
                    border,
                    fill);
            if (filled) {
                renderFlowAsset(screen, graphics, index, bx, by);
            }
        }
    }

    /**
     * Draws the icon 1 pixel inside a filled cell, leaving the right part of the cell for the
     * label drawn by renderFlowLabels.
     */
    private static void renderFlowAsset(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int index,
            int bx,
            int by) {
        // In spell context the mode cell gets its own 18 by 16 mode renderer in place of a texture
        // asset; glyph cells still use framed assets.
        if (screen.isSpellContext() && index == 0) {
            TalismanDrawingIconRenderer.renderSpellModeCell(
                    graphics,
                    screen.selectedMode(),
                    bx + 1,
                    by + 1,
                    18,
                    16,
                    true,
                    TalismanDrawingLayout.theme(screen.drawingContext()));
            return;
        }
        // Index 0 takes the mode's asset; any other index takes the glyph at index - 1 with the
        // context-specific asset choice.
        TalismanVisualAssets.TextureAsset asset = index == 0
                ? TalismanVisualAssets.modeAsset(screen.selectedMode())
                : TalismanDrawingIconRenderer.assetForGlyph(
                        screen.drawingContext(),
                        screen.selectedGlyphs().get(index - 1));
        TalismanDrawingIconRenderer.renderFramed(
                graphics,
                asset,
                bx + 1,
                by + 1,
                true,
                null,
                TalismanDrawingLayout.theme(screen.drawingContext()));
    }

    /**
     * Status box of 135 by 28 at (8, 150) with a 1-pixel trim edge; the footer text lines are
     * drawn inside it.
     */
    private static void renderSummaryPanel(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y) {
        TalismanCompileResult result = screen.compileCurrent();
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // Background tint reflects compile success, pending completion or an armed confirmation.
        int fill = result.isSuccess() ? 0xFF43572E : 0xFF7A3025;
        // Pending completion overrides every other tint. The armed confirmation is checked only
        // when nothing is pending. Otherwise the tint is green for success and red for a failed
        // compile.
        if (screen.isCompletionPending()) {
            fill = 0xFF76572C;
        } else if (screen.isSpellCreationConfirmationArmed()) {
            fill = 0xFF8A5A18;
        }
        graphics.m_280509_(x + 8, y + 150, x + 8 + 135, y + 150 + 28, theme.trim());
        graphics.m_280509_(
                x + 8 + 1,
                y + 150 + 1,
                x + 8 + 135 - 1,
                y + 150 + 28 - 1,
                fill);
    }

    private static void renderMaterialFrames(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanDrawingMenu menu = screen.drawingMenu();
        // Slot X positions come from the menu and Y is fixed at 20, matching
        // MATERIAL_COUNT_BASELINE_Y, 10 below the slot top.
        for (int index = 0; index < menu.materialSlotCount(); index++) {
            int slotX = menu.materialSlotX(index);
            TalismanDrawingLayout.drawSlotFrame(graphics, x + slotX, y + 20, theme.trim(), theme.panelLight());
            // The ghost is drawn only in spell context and only when m_41619_ is true for the
            // slot's stack.
            if (screen.isSpellContext() && menu.materialStack(index).m_41619_()) {
                ResourceLocation ghost = index == 0 ? BOOK_GHOST : SPIRIT_STONE_GHOST;
                SpellIconRenderHelper.blitGrayscaleTexture(
                        graphics,
                        ghost,
                        16,
                        x + slotX,
                        y + 20,
                        16,
                        0.38F);
            }
        }
    }

    private static void renderFilters(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y,
            int mouseX,
            int mouseY) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // Geometry depends on the font and the current element and function choices, so chip
        // widths shift with the chosen labels. renderFilterLabels and renderDropdownPopup rebuild
        // it the same way, which keeps frames, labels and popup aligned.
        TalismanDrawingLayout.FilterGeometry geometry = TalismanDrawingLayout.filterGeometry(
                screen.screenFont(),
                screen.elementFilter(),
                screen.functionFilter());
        TalismanDrawingCatalog.CategoryFilter[] filters = TalismanDrawingCatalog.CategoryFilter.values();
        // One chip per CategoryFilter value, placed by its position in values(), so the enum order
        // sets the chip order.
        for (int index = 0; index < filters.length; index++) {
            TalismanDrawingLayout.FilterRect rect = geometry.category(index);
            int bx = x + rect.x();
            boolean selected = screen.categoryFilter() == filters[index];
            boolean hovered = TalismanDrawingLayout.inside(
                    mouseX,
                    mouseY,
                    bx,
                    y + TalismanDrawingLayout.CATEGORY_FILTER_Y,
                    rect.width(),
                    TalismanDrawingLayout.CATEGORY_FILTER_HEIGHT);
            drawFilterChip(graphics, bx, y + TalismanDrawingLayout.CATEGORY_FILTER_Y, rect.width(), selected, hovered, theme);
        }
        // The two dropdown chips follow the category chips; each chip shows as active while its
        // own popup is open.
        renderDropdownChip(screen, graphics, geometry, x, y, mouseX, mouseY,
                TalismanDrawingCatalog.Dropdown.ELEMENT);
        renderDropdownChip(screen, graphics, geometry, x, y, mouseX, mouseY,
                TalismanDrawingCatalog.Dropdown.FUNCTION);
    }

    private static void renderDropdownChip(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingLayout.FilterGeometry geometry,
            int x,
            int y,
            int mouseX,
            int mouseY,
            TalismanDrawingCatalog.Dropdown dropdown) {
        // The hover area uses the same rect and height as the drawn chip, so the highlight matches
        // the clickable region.
        TalismanDrawingLayout.FilterRect rect = geometry.dropdown(dropdown);
        boolean open = screen.openDropdown() == dropdown;
        boolean hovered = TalismanDrawingLayout.inside(
                mouseX,
                mouseY,
                x + rect.x(),
                y + TalismanDrawingLayout.DROPDOWN_FILTER_Y,
                rect.width(),
                TalismanDrawingLayout.DROPDOWN_FILTER_HEIGHT);
        drawFilterChip(graphics, x + rect.x(), y + TalismanDrawingLayout.DROPDOWN_FILTER_Y, rect.width(), open, hovered,
                TalismanDrawingLayout.theme(screen.drawingContext()));
    }

    /**
     * Chips are 11 high with ink borders. The fill priority is selected over hovered over the
     * normal background.
     */
    private static void drawFilterChip(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            boolean selected,
            boolean hovered,
            TalismanDrawingLayout.Theme theme) {
        TalismanDrawingLayout.drawButton(
                graphics,
                x,
                y,
                width,
                11,
                theme.filterInk(),
                selected ? theme.filterBgActive() : hovered ? theme.filterBgHover() : theme.filterBg());
    }

    private static void renderActionButtons(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y,
            int mouseX,
            int mouseY) {
        // Clear depends only on glyphs, so a mode with no glyphs does not enable it.
        // renderFooterLabels uses the same test for the Clear text colour.
        boolean canClear = !screen.selectedGlyphs().isEmpty();
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // The Clear button spans (8, 182) with size 63 by 18. Its hover rectangle repeats the same
        // numbers, so both must change together.
        TalismanDrawingLayout.drawStateButton(
                graphics,
                x + 8,
                y + 182,
                63,
                18,
                canClear,
                TalismanDrawingLayout.inside(
                        mouseX,
                        mouseY,
                        x + 8,
                        y + 182,
                        63,
                        18),
                false,
                theme);
        // The completion button spans (76, 182) with size 67 by 18 and is enabled by canComplete.
        // It differs from Clear in the boolean passed before the theme.
        TalismanDrawingLayout.drawStateButton(
                graphics,
                x + 76,
                y + 182,
                67,
                18,
                screen.canComplete(),
                TalismanDrawingLayout.inside(
                        mouseX,
                        mouseY,
                        x + 76,
                        y + 182,
                        67,
                        18),
                true,
                theme);
    }

    /**
     * Draws only the 135 by 18 frame at (8, 204) under the name field.
     */
    private static void renderNameFieldFrame(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanDrawingLayout.drawButton(
                graphics,
                x + 8,
                y + 204,
                135,
                18,
                theme.border(),
                theme.panelLight());
    }

    private static void renderInventoryFrames(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int x,
            int y) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // Dark backing from (154, 147) to (359, 228) behind the player inventory.
        graphics.m_280509_(x + 154, y + 147, x + 359, y + 228, theme.panelInsetDark());
        // Three rows of nine 18-pixel slot frames start at (177, 151), so row 2 ends at 151 + 54 =
        // 205. The hotbar row at 209 leaves a 4-pixel gap.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                TalismanDrawingLayout.drawSlotFrame(
                        graphics,
                        x + 177 + column * 18,
                        y + 151 + row * 18,
                        theme.trim(),
                        theme.panelLight());
            }
        }
        for (int column = 0; column < 9; column++) {
            TalismanDrawingLayout.drawSlotFrame(
                    graphics,
                    x + 177 + column * 18,
                    y + 209,
                    theme.trim(),
                    theme.panelLight());
        }
    }

    private static void renderHeadings(TalismanDrawingScreen screen, GuiGraphics graphics) {
        Font font = screen.screenFont();
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // The title at (8, 6) uses the glyph frame colour in spell context and the dark accent
        // otherwise.
        graphics.m_280614_(
                font,
                screen.screenTitle(),
                8,
                6,
                screen.isSpellContext() ? theme.glyphFrame() : theme.accentDark(),
                false);
        // The materials heading key gains a "spell." segment in spell context.
        graphics.m_280614_(
                font,
                Component.m_237115_("gui.teldavo_cultivation.talisman."
                        + (screen.isSpellContext() ? "spell.materials" : "materials")),
                TalismanDrawingLayout.MATERIALS_LABEL_X,
                TalismanDrawingLayout.MATERIALS_LABEL_Y,
                theme.ink(),
                false);
        if (screen.isSpellContext()) {
            // The spell material note is fitted into 68 pixels at (155, 21), starting at scale
            // 0.48 and shrinking no lower than 0.34.
            TalismanDrawingLayout.drawScaledLeftFitting(
                    font,
                    graphics,
                    Component.m_237115_("gui.teldavo_cultivation.talisman.spell.material.source"),
                    155,
                    21,
                    68,
                    theme.inkMuted(),
                    0.48F,
                    0.34F);
        }
        // The inventory title sits at (177, 138), aligned with the first inventory column.
        graphics.m_280614_(font, screen.inventoryTitle(), 177, 138, theme.ink(), false);
    }

    private static void renderMaterialCounts(TalismanDrawingScreen screen, GuiGraphics graphics) {
        // Spell context shows a stored count per material slot at that slot's X. The talisman
        // table shows only paper and cinnabar totals, at fixed X 223 and 249.
        if (screen.isSpellContext()) {
            for (int index = 0; index < screen.drawingMenu().materialSlotCount(); index++) {
                renderMaterialCount(
                        screen.screenFont(),
                        graphics,
                        screen.drawingMenu().storedMaterialCount(index),
                        screen.drawingMenu().materialSlotX(index));
            }
            return;
        }
        renderMaterialCount(screen.screenFont(), graphics, screen.drawingMenu().paperCount(),
                223);
        renderMaterialCount(screen.screenFont(), graphics, screen.drawingMenu().cinnabarCount(),
                249);
    }

    private static void renderMaterialCount(
            Font font, GuiGraphics graphics, long count, int slotX) {
        // Zero or negative counts draw nothing, so empty slots stay unlabelled.
        if (count <= 0L) {
            return;
        }
        String text = Long.toString(count);
        // The width is scaled before offsetting, so the text's right edge lands on slotX + 16. For
        // example, a 12-pixel-wide "12" becomes 6.6, giving x = slotX + 9.4.
        float width = font.m_92895_(text) * MATERIAL_COUNT_SCALE;
        // Right-align the scaled count against the slot's right edge.
        graphics.m_280168_().m_85836_();
        // The z of 250 lifts the count text above earlier drawing.
        graphics.m_280168_().m_252880_(slotX + 16.0F - width, MATERIAL_COUNT_BASELINE_Y, 250.0F);
        graphics.m_280168_().m_85841_(MATERIAL_COUNT_SCALE, MATERIAL_COUNT_SCALE, 1.0F);
        graphics.m_280056_(font, text, 0, 0, MATERIAL_COUNT_COLOR, true);
        graphics.m_280168_().m_85849_();
    }

    private static void renderFlowLabels(TalismanDrawingScreen screen, GuiGraphics graphics) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        for (int index = 0; index <= 4; index++) {
            // This filled test must match the one in renderFlow, or labels would disagree with the
            // cells they sit in.
            boolean filled = index == 0
                    ? screen.selectedMode() != null
                    : index - 1 < screen.selectedGlyphs().size();
            Component label = flowLabel(screen, index, filled);
            // Filled cells leave room for the icon on the left.
            int labelX = filled ? 29 : 9;
            int labelWidth = filled
                    ? 25
                    : 46;
            TalismanDrawingLayout.drawScaledCenteredFitting(
                    screen.screenFont(),
                    graphics,
                    label,
                    labelX,
                    TalismanDrawingLayout.flowY(index) + 6,
                    labelWidth,
                    theme.ink(),
                    FLOW_TEXT_SCALE,
                    FLOW_TEXT_MIN_SCALE);
        }
    }

    /**
     * Empty cells show the region key for their index, and the mode cell shows the mode name.
     * Glyph cells look up the catalog and append ".card" to the display key. An unknown glyph id
     * falls back to the unknown-glyph text and does not throw.
     */
    private static Component flowLabel(TalismanDrawingScreen screen, int index, boolean filled) {
        if (!filled) {
            return Component.m_237115_(
                    TalismanDrawingLayout.regionKey(screen.drawingContext(), index));
        }
        if (index == 0) {
            return TalismanDrawingLayout.modeName(
                    screen.drawingContext(),
                    screen.selectedMode());
        }
        return TalismanGlyphCatalog.find(screen.selectedGlyphs().get(index - 1))
                .map(definition -> definition.displayNameKey() + ".card")
                .map(Component::m_237115_)
                .orElseGet(() -> Component.m_237115_(
                        "gui.teldavo_cultivation.talisman.glyph.unknown"));
    }

    private static void renderFilterLabels(TalismanDrawingScreen screen, GuiGraphics graphics) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        TalismanDrawingLayout.FilterGeometry geometry = TalismanDrawingLayout.filterGeometry(
                screen.screenFont(),
                screen.elementFilter(),
                screen.functionFilter());
        TalismanDrawingCatalog.CategoryFilter[] filters = TalismanDrawingCatalog.CategoryFilter.values();
        for (int index = 0; index < filters.length; index++) {
            TalismanDrawingLayout.FilterRect rect = geometry.category(index);
            // Labels sit at y 45, inset 1 pixel on each side of their chip. The chosen category
            // uses the active text colour.
            TalismanDrawingLayout.drawScaledCenteredFitting(
                    screen.screenFont(),
                    graphics,
                    Component.m_237115_(filters[index].translationKey()),
                    rect.x() + 1,
                    45,
                    rect.width() - 2,
                    screen.categoryFilter() == filters[index] ? theme.filterTextActive() : theme.filterText());
        }
        renderDropdownLabel(screen, graphics, geometry,
                TalismanDrawingCatalog.Dropdown.ELEMENT);
        renderDropdownLabel(screen, graphics, geometry,
                TalismanDrawingCatalog.Dropdown.FUNCTION);
    }

    private static void renderDropdownLabel(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingLayout.FilterGeometry geometry,
            TalismanDrawingCatalog.Dropdown dropdown) {
        TalismanDrawingLayout.FilterRect rect = geometry.dropdown(dropdown);
        // The dropdown label is the current choice followed by a down-arrow suffix, built on an
        // empty component so both parts append in order.
        Component label = Component.m_237119_()
                .m_7220_(TalismanDrawingLayout.dropdownDisplay(
                        dropdown,
                        screen.elementFilter(),
                        screen.functionFilter()))
                .m_7220_(Component.m_237113_(" ▾"));
        TalismanDrawingLayout.drawScaledCenteredFitting(
                screen.screenFont(),
                graphics,
                label,
                rect.x() + 1,
                45,
                rect.width() - 2,
                screen.openDropdown() == dropdown
                        ? TalismanDrawingLayout.theme(screen.drawingContext()).filterTextActive()
                        : TalismanDrawingLayout.theme(screen.drawingContext()).filterText());
    }

    private static void renderFooterLabels(TalismanDrawingScreen screen, GuiGraphics graphics) {
        Font font = screen.screenFont();
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // The summary at y 152, the qi status at 161 and the spell note at 170 all use x 10 and
        // width 131, inside the summary box that spans 8 to 143 and 150 to 178.
        TalismanDrawingLayout.drawTrimmedCentered(
                font,
                graphics,
                screen.summaryComponent(),
                10,
                152,
                131,
                0xFFFFFFFF);
        TalismanDrawingLayout.drawTrimmedCentered(
                font,
                graphics,
                screen.qiStatusComponent(),
                10,
                161,
                131,
                0xFFFFD27D);
        if (screen.isSpellContext()) {
            TalismanDrawingLayout.drawScaledCenteredFitting(
                    font,
                    graphics,
                    screen.contextNoteComponent(),
                    10,
                    170,
                    131,
                    0xFFCFF4FF,
                    MATERIAL_COUNT_SCALE,
                    FLOW_TEXT_MIN_SCALE);
        }
        // The button labels are drawn at 188, six below the button top at 182. Clear spans 9 with
        // width 61 and completion spans 77 with width 65, each inset 1 from its button frame.
        TalismanDrawingLayout.drawTrimmedCentered(
                font,
                graphics,
                Component.m_237115_("gui.teldavo_cultivation.talisman.clear"),
                9,
                188,
                61,
                screen.selectedGlyphs().isEmpty()
                        ? theme.disabledDark()
                        : theme.ink());
        TalismanDrawingLayout.drawTrimmedCentered(
                font,
                graphics,
                screen.completionActionLabel(),
                77,
                188,
                65,
                screen.canComplete() ? 0xFFFFFFFF : theme.disabledDark());
    }

    private static void renderDropdownPopup(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            int mouseX,
            int mouseY) {
        TalismanDrawingCatalog.Dropdown dropdown = screen.openDropdown();
        TalismanDrawingLayout.FilterGeometry geometry = TalismanDrawingLayout.filterGeometry(
                screen.screenFont(),
                screen.elementFilter(),
                screen.functionFilter());
        // The popup width and X come from the same geometry as the chip, so the popup opens under
        // its chip.
        int popupWidth = TalismanDrawingLayout.dropdownPopupWidth(
                screen.screenFont(), dropdown, geometry);
        int popupX = screen.panelLeft()
                + TalismanDrawingLayout.dropdownPopupX(dropdown, geometry, popupWidth);
        int popupY = screen.panelTop() + TalismanDrawingLayout.DROPDOWN_POPUP_Y;
        int optionCount = TalismanDrawingLayout.dropdownOptionCount(dropdown);
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // The 1-pixel ink border is drawn first and the background then covers all but its edge.
        // For n options of height H, the body is n times H tall and the border n times H plus 2.
        graphics.m_280509_(
                popupX - 1,
                popupY - 1,
                popupX + popupWidth + 1,
                popupY + optionCount * TalismanDrawingLayout.DROPDOWN_OPTION_HEIGHT + 1,
                theme.filterInk());
        graphics.m_280509_(
                popupX,
                popupY,
                popupX + popupWidth,
                popupY + optionCount * TalismanDrawingLayout.DROPDOWN_OPTION_HEIGHT,
                theme.filterPopupBg());
        // Each option row is offset by its index times the option height, and hover is tested per
        // row.
        for (int index = 0; index < optionCount; index++) {
            renderDropdownOption(
                    screen,
                    graphics,
                    dropdown,
                    index,
                    popupX,
                    popupY + index * TalismanDrawingLayout.DROPDOWN_OPTION_HEIGHT,
                    popupWidth,
                    mouseX,
                    mouseY);
        }
    }

    /**
     * The index is a position in ElementFilter.values() for the element dropdown. Every other
     * dropdown reads FunctionFilter.values(), so index must stay below that enum's length.
     */
    private static void renderDropdownOption(
            TalismanDrawingScreen screen,
            GuiGraphics graphics,
            TalismanDrawingCatalog.Dropdown dropdown,
            int index,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY) {
        boolean selected;
        if (dropdown == TalismanDrawingCatalog.Dropdown.ELEMENT) {
            TalismanDrawingCatalog.ElementFilter option =
                    TalismanDrawingCatalog.ElementFilter.values()[index];
            selected = screen.elementFilter() == option;
        } else {
            TalismanDrawingCatalog.FunctionFilter option =
                    TalismanDrawingCatalog.FunctionFilter.values()[index];
            selected = screen.functionFilter() == option;
        }
        // The hover test and the fill use a fixed row height of 10.
        boolean hovered = TalismanDrawingLayout.inside(mouseX, mouseY, x, y, width,
                10);
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(screen.drawingContext());
        // Unlike the chips, hover beats selection here, so the row under the cursor always shows
        // the strongest tint.
        graphics.m_280509_(
                x,
                y,
                x + width,
                y + 10,
                hovered ? theme.filterBgActive() : selected ? theme.filterBgHover() : theme.filterPopupBg());
        // Option text is inset 2 on each side and drawn at FLOW_TEXT_SCALE. It uses the active
        // colour when the row is hovered or selected.
        TalismanDrawingLayout.drawScaledCentered(
                screen.screenFont(),
                graphics,
                TalismanDrawingLayout.dropdownOption(dropdown, index),
                x + 2,
                y + 2,
                width - 4,
                hovered || selected ? theme.filterTextActive() : theme.filterText(),
                FLOW_TEXT_SCALE);
    }
}
