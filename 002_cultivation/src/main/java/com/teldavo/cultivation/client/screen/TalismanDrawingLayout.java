/*
 * Holds the fixed pixel layout, colors and translation keys of the talisman drawing screen, plus
 * stateless helpers that turn filter selections, catalog indices and a drawing context into
 * positions, widths, themes and text. The SPELL context selects a second Theme and
 * CatalogGeometry, and any other context falls back to the talisman ones. filterGeometry lays out
 * the filter row from its right edge leftward, and the dropdown popup helpers then read the
 * FilterGeometry it returns. The drawing helpers wrap GuiGraphics calls, bracketing scaled text in
 * paired calls on the graphics object's m_280168_ so each draw starts unscaled. Nothing here
 * changes after class loading.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** Shared coordinates and pure layout helpers for the talisman drawing screen. */
final class TalismanDrawingLayout {
    /**
     * The whole panel is 366 by 232 pixels, and the y constants below that are written as
     * PANEL_HEIGHT minus an offset stay anchored to its bottom edge.
     */
    static final int PANEL_WIDTH = 366;
    static final int PANEL_HEIGHT = 232;
    static final int DIVIDER_X = 151;

    /**
     * Flow slots are stacked by flowY: slot 0 sits alone at FLOW_Y, and the rest start at
     * FLOW_GROUP_Y.
     */
    static final int FLOW_X = 8;
    static final int FLOW_Y = 28;
    static final int FLOW_GROUP_Y = 62;
    static final int FLOW_WIDTH = 48;
    static final int FLOW_HEIGHT = 18;
    static final int FLOW_GAP = 2;

    static final int PAPER_X = 40;
    static final int PAPER_Y = 20;
    static final int PAPER_WIDTH = 128;
    static final int PAPER_HEIGHT = 128;

    /**
     * The spell intent area is positioned relative to the paper, so moving PAPER_X or PAPER_Y
     * moves it too.
     */
    static final int SPELL_INTENT_X = PAPER_X + 19;
    static final int SPELL_INTENT_Y = PAPER_Y + 3;
    static final int SPELL_INTENT_SIZE = 88;

    static final int MATERIALS_LABEL_X = 155;
    static final int MATERIALS_LABEL_Y = 6;
    /**
     * Resolves to 232 - 94 = 138.
     */
    static final int INVENTORY_LABEL_Y = PANEL_HEIGHT - 94;

    static final int CATEGORY_FILTER_X = MATERIALS_LABEL_X;
    static final int CATEGORY_FILTER_Y = 43;
    static final int CATEGORY_FILTER_HEIGHT = 11;
    static final int CATEGORY_FILTER_GAP = 2;
    /**
     * The function dropdown's right edge is pinned here, and the element dropdown and category
     * chips are placed leftward from it.
     */
    static final int FILTER_ROW_RIGHT = 354;
    static final int FILTER_GROUP_GAP = 2;
    /**
     * chipTextWidth measures at FILTER_TEXT_SCALE, while the fitting draw helpers may shrink text
     * down to FILTER_MIN_TEXT_SCALE but never below it.
     */
    static final float FILTER_TEXT_SCALE = 0.65F;
    static final float FILTER_MIN_TEXT_SCALE = 0.45F;

    static final int DROPDOWN_FILTER_Y = CATEGORY_FILTER_Y;
    static final int DROPDOWN_FILTER_HEIGHT = CATEGORY_FILTER_HEIGHT;
    /**
     * Upper bound for dropdownChipWidth, so a long selected label cannot push the category chips
     * off the row.
     */
    static final int MAX_DROPDOWN_FILTER_WIDTH = 56;
    static final int DROPDOWN_OPTION_HEIGHT = 10;
    static final int DROPDOWN_POPUP_Y = 55;
    static final int CATALOG_X = MATERIALS_LABEL_X;
    static final int CATALOG_Y = 58;
    static final int CATALOG_CELL_WIDTH = FLOW_WIDTH;
    static final int CATALOG_CELL_HEIGHT = 18;
    static final int CATALOG_COLUMN_GAP = FLOW_GAP;
    static final int CATALOG_ROW_GAP = 2;
    static final int CATALOG_COLUMNS = 4;
    static final int CATALOG_VISIBLE_ROWS = 4;
    /**
     * This count matches TALISMAN_CATALOG only: 4 x 4 = 16, while SPELL_CATALOG.visibleCount()
     * gives 10 x 4 = 40.
     */
    static final int CATALOG_VISIBLE_COUNT = CATALOG_COLUMNS * CATALOG_VISIBLE_ROWS;
    static final int CATALOG_SCROLLBAR_X = 355;
    static final int CATALOG_SCROLLBAR_WIDTH = 3;
    static final int CATALOG_TEXT_X_OFFSET = 21;
    /**
     * Leaves 48 - 21 - 2 = 25 pixels for text right of the icon in a talisman card.
     */
    static final int CATALOG_TEXT_WIDTH = CATALOG_CELL_WIDTH - CATALOG_TEXT_X_OFFSET - 2;
    static final int CATALOG_NAME_Y_OFFSET = 3;
    static final int CATALOG_META_Y_OFFSET = 11;

    static final int SUMMARY_X = 8;
    static final int SUMMARY_Y = PANEL_HEIGHT - 82;
    /**
     * Centers the summary under the left half: 151 - 2 * 8 = 135 pixels wide.
     */
    static final int SUMMARY_WIDTH = DIVIDER_X - (SUMMARY_X * 2);
    static final int SUMMARY_HEIGHT = 28;

    static final int CLEAR_X = 8;
    static final int CLEAR_Y = PANEL_HEIGHT - 50;
    static final int CLEAR_WIDTH = 63;
    static final int CLEAR_HEIGHT = 18;
    static final int SEAL_X = 76;
    static final int SEAL_Y = CLEAR_Y;
    static final int SEAL_WIDTH = 67;
    static final int SEAL_HEIGHT = 18;
    static final int NAME_X = CLEAR_X;
    static final int NAME_Y = PANEL_HEIGHT - 28;
    static final int NAME_WIDTH = SUMMARY_WIDTH;
    static final int NAME_HEIGHT = 18;

    /**
     * Colors are packed ARGB ints with alpha in the top byte, the layout brighten unpacks.
     */
    static final int BG_SHADOW = 0xCC160F0C;
    static final int PARCHMENT = 0xFFF0D18B;
    static final int PARCHMENT_LIGHT = 0xFFFFE4A1;
    static final int PANEL_INSET = 0xFFD3AA63;
    static final int PANEL_INSET_DARK = 0xFFB88A4B;
    static final int BORDER = 0xFF6A321B;
    static final int BORDER_GOLD = 0xFFD19037;
    static final int INK = 0xFF2B1911;
    static final int INK_MUTED = 0xFF6D5848;
    static final int VERMILLION = 0xFFB8291D;
    static final int VERMILLION_DARK = 0xFF7D2018;
    static final int GLYPH_FRAME = 0xFFFDDC4E;
    static final int GLYPH_FRAME_DISABLED = 0xFF845C1E;
    static final int DISABLED = 0xFF8A7965;
    static final int DISABLED_DARK = 0xFF675A4F;

    static final int FILTER_INK = 0xFF1A1614;
    static final int FILTER_BG = 0xFF3F3429;
    static final int FILTER_BG_ACTIVE = 0xFFB83A3A;
    static final int FILTER_BG_HOVER = 0xFF52453A;
    static final int FILTER_POPUP_BG = 0xFF1F1812;
    static final int FILTER_TEXT = 0xFFF4EAD8;
    static final int FILTER_TEXT_ACTIVE = 0xFFFFE9A8;
    static final int CATALOG_CATEGORY = 0xFF9B4D18;
    static final int CATALOG_QI = 0xFF237FAD;
    static final int CATALOG_CATEGORY_DISABLED = 0xFF70523C;
    static final int CATALOG_QI_DISABLED = 0xFF557581;

    /**
     * Arguments are positional, so their order must match the Theme record's component order
     * exactly; swapping two shifts every later color.
     */
    private static final Theme TALISMAN_THEME = new Theme(
            BG_SHADOW, PARCHMENT, PARCHMENT_LIGHT, PANEL_INSET, PANEL_INSET_DARK, BORDER,
            BORDER_GOLD, INK, INK_MUTED, VERMILLION, VERMILLION_DARK, GLYPH_FRAME,
            GLYPH_FRAME_DISABLED, DISABLED, DISABLED_DARK, FILTER_INK, FILTER_BG,
            FILTER_BG_ACTIVE, FILTER_BG_HOVER, FILTER_POPUP_BG, FILTER_TEXT,
            FILTER_TEXT_ACTIVE, CATALOG_CATEGORY, CATALOG_QI, CATALOG_CATEGORY_DISABLED,
            CATALOG_QI_DISABLED);
    /**
     * Same positional order as TALISMAN_THEME.
     */
    private static final Theme SPELL_THEME = new Theme(
            0xD9051018, 0xFF102E3A, 0xFF245564, 0xFF183E4B, 0xFF0A2430, 0xFF071A24,
            0xFF55BFAE, 0xFFEAF8F4, 0xFF9ABDB8, 0xFF667DE0, 0xFF35488E, 0xFF78E2CE,
            0xFF416E70, 0xFF536C73, 0xFF2C4249, 0xFF07151E, 0xFF122832, 0xFF5267C9,
            0xFF24505B, 0xFF06131C, 0xFFE9FBF7, 0xFFC7D4FF, 0xFF9CE5D5, 0xFF9DB7FF,
            0xFF64807A, 0xFF65769A);

    /**
     * The talisman catalog's geometry: the flow's cell width and gap, and the CATALOG_* constants.
     */
    private static final CatalogGeometry TALISMAN_CATALOG =
            new CatalogGeometry(FLOW_WIDTH, CATALOG_CELL_HEIGHT, CATALOG_COLUMNS, CATALOG_VISIBLE_ROWS, FLOW_GAP, CATALOG_ROW_GAP);
    /**
     * Spell icons are 18 by 18 in 10 columns and 4 rows, giving a grid 10*18 + 9*2 = 198 wide and
     * 4*18 + 3*2 = 78 tall, the same size as the talisman grid (4*48 + 3*2 = 198 by 78).
     */
    private static final CatalogGeometry SPELL_CATALOG =
            new CatalogGeometry(18, 18, 10, 4, FLOW_GAP, 2);

    static final ResourceLocation PAPER_CANVAS = TalismanVisualAssets.PAPER_TEXTURE;

    static final String KEY_BASE = "gui.teldavo_cultivation.talisman.";
    static final String START_REGION_KEY = KEY_BASE + "region.start";
    /**
     * Indexed by flowIndex - 1 in regionKey, so in the talisman context flow indices 1 to 4 map
     * here and index 0 uses START_REGION_KEY.
     */
    static final String[] REGION_KEYS = {
            KEY_BASE + "region.main_deity", KEY_BASE + "region.heart",
            KEY_BASE + "region.gall", KEY_BASE + "region.foot"
    };

    /**
     * Private so the class is only used through its static members.
     */
    private TalismanDrawingLayout() {
    }

    /**
     * Rows after the first step by 20, FLOW_HEIGHT plus FLOW_GAP; for example index 3 gives 62 + 2
     * * 20 = 102.
     */
    static int flowY(int index) {
        return index == 0 ? FLOW_Y : FLOW_GROUP_Y + (index - 1) * 20;
    }

    /**
     * Any context other than SPELL, including null, gets the talisman theme.
     */
    static Theme theme(TalismanDrawingContext context) {
        return context == TalismanDrawingContext.SPELL ? SPELL_THEME : TALISMAN_THEME;
    }

    static CatalogGeometry catalogGeometry(TalismanDrawingContext context) {
        return context == TalismanDrawingContext.SPELL ? SPELL_CATALOG : TALISMAN_CATALOG;
    }

    /**
     * Lays out the category chips and the two dropdown chips of the filter row; the category chips
     * shrink proportionally when they do not fit left of the dropdowns.
     */
    static FilterGeometry filterGeometry(
            Font font,
            TalismanDrawingCatalog.ElementFilter element,
            TalismanDrawingCatalog.FunctionFilter function) {
        TalismanDrawingCatalog.CategoryFilter[] categories =
                TalismanDrawingCatalog.CategoryFilter.values();
        // Holds each category chip's width, possibly shrunk below, before x positions are
        // assigned.
        int[] widths = new int[categories.length];
        // Seeds the total with the gaps between chips.
        int categoryContentWidth = CATEGORY_FILTER_GAP * (categories.length - 1);
        for (int i = 0; i < categories.length; i++) {
            Component label = Component.m_237115_(categories[i].translationKey());
            // Chip width is the scaled label width plus 6 pixels of padding, with a floor of 18
            // pixels.
            widths[i] = Math.max(18, chipTextWidth(font, label) + 6);
            categoryContentWidth += widths[i];
        }

        // The dropdown chips are sized from the text currently shown on them, so this layout
        // changes with the selected element and function filters.
        int elementWidth =
                dropdownChipWidth(
                        font,
                        dropdownDisplay(
                                TalismanDrawingCatalog.Dropdown.ELEMENT,
                                element,
                                function));
        int functionWidth =
                dropdownChipWidth(
                        font,
                        dropdownDisplay(
                                TalismanDrawingCatalog.Dropdown.FUNCTION,
                                element,
                                function));
        // Placed right to left: the function chip ends at FILTER_ROW_RIGHT, then the element chip
        // ends FILTER_GROUP_GAP to its left.
        int functionX = FILTER_ROW_RIGHT - functionWidth;
        int elementX = functionX - FILTER_GROUP_GAP - elementWidth;
        int categoryLeft = CATEGORY_FILTER_X;
        // The category chips may use everything between CATEGORY_FILTER_X and a gap before the
        // element chip.
        int categoryRight = elementX - FILTER_GROUP_GAP;
        int categoryWidth = categoryRight - categoryLeft;
        int categoryGaps = CATEGORY_FILTER_GAP * (categories.length - 1);
        // The second test keeps sourceContent positive, so the division below cannot divide by
        // zero.
        if (categoryContentWidth > categoryWidth && categoryContentWidth > categoryGaps) {
            // Gaps are kept at full size and only the chip widths shrink, with at least one pixel
            // per chip left to share.
            int content = Math.max(categories.length, categoryWidth - categoryGaps);
            int sourceContent = categoryContentWidth - categoryGaps;
            for (int i = 0; i < widths.length; i++) {
                // Each width scales by content / sourceContent and rounds down, so the shrunk
                // chips never overshoot the space; for example widths 30 and 40 with 52 pixels
                // available give content 50 and source 70, so 21 and 28, totaling 51 with the gap.
                widths[i] = Math.max(1, (int) Math.floor((double) widths[i] * content / sourceContent));
            }
        }

        // FilterRect keeps only x and width, so the chips' vertical extent isn't stored here.
        FilterRect[] categoryRectangles = new FilterRect[categories.length];
        int nextCategoryX = CATEGORY_FILTER_X;
        for (int i = 0; i < widths.length; i++) {
            categoryRectangles[i] = new FilterRect(nextCategoryX, widths[i]);
            nextCategoryX += widths[i] + CATEGORY_FILTER_GAP;
        }
        return new FilterGeometry(
                categoryRectangles,
                new FilterRect(elementX, elementWidth),
                new FilterRect(functionX, functionWidth));
    }

    /**
     * With ALL selected the chip shows the dropdown's generic label key; otherwise it shows the
     * selected filter's own key. NONE has no chip and throws.
     */
    static Component dropdownDisplay(
            TalismanDrawingCatalog.Dropdown dropdown,
            TalismanDrawingCatalog.ElementFilter element,
            TalismanDrawingCatalog.FunctionFilter function) {
        String key = switch (dropdown) {
            case ELEMENT -> element == TalismanDrawingCatalog.ElementFilter.ALL
                    ? KEY_BASE + "filter.element.label"
                    : element.translationKey();
            case FUNCTION -> function == TalismanDrawingCatalog.FunctionFilter.ALL
                    ? KEY_BASE + "filter.function.label"
                    : function.translationKey();
            case NONE -> throw new IllegalArgumentException("NONE has no dropdown display");
        };
        return Component.m_237115_(key);
    }

    /**
     * The popup is at least as wide as its chip and widens to the widest option plus 10 pixels,
     * but is capped at 354 - 155 = 199 so it stays within the filter row's span.
     */
    static int dropdownPopupWidth(Font font, TalismanDrawingCatalog.Dropdown dropdown, FilterGeometry geometry) {
        int width = geometry.dropdown(dropdown).width();
        int optionCount = dropdownOptionCount(dropdown);
        for (int i = 0; i < optionCount; i++) {
            width = Math.max(width, chipTextWidth(font, dropdownOption(dropdown, i)) + 10);
        }
        return Math.min(width, FILTER_ROW_RIGHT - CATALOG_X);
    }

    /**
     * Right-aligns the popup with its chip; for a chip at x 320 that is 34 wide and an 80-wide
     * popup, the popup starts at 274 and may extend left of the chip.
     */
    static int dropdownPopupX(TalismanDrawingCatalog.Dropdown dropdown, FilterGeometry geometry, int popupWidth) {
        FilterRect anchor = geometry.dropdown(dropdown);
        return anchor.x() + anchor.width() - popupWidth;
    }

    /**
     * NONE yields zero so loops over options, such as the one in dropdownPopupWidth, do nothing.
     */
    static int dropdownOptionCount(TalismanDrawingCatalog.Dropdown dropdown) {
        return switch (dropdown) {
            case ELEMENT -> TalismanDrawingCatalog.ElementFilter.values().length;
            case FUNCTION -> TalismanDrawingCatalog.FunctionFilter.values().length;
            case NONE -> 0;
        };
    }

    /**
     * The index follows the enum's values() order; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    static Component dropdownOption(TalismanDrawingCatalog.Dropdown dropdown, int index) {
        return Component.m_237115_(switch (dropdown) {
            case ELEMENT -> TalismanDrawingCatalog.ElementFilter.values()[index].translationKey();
            case FUNCTION -> TalismanDrawingCatalog.FunctionFilter.values()[index].translationKey();
            case NONE -> throw new IllegalArgumentException("NONE has no dropdown options");
        });
    }

    /**
     * Maps a displayed list position to its catalog cell. Talismans use a 48 px card; spells use
     * a single 18 px icon.
     */
    static int catalogCellX(TalismanDrawingContext context, int visibleIndex) {
        CatalogGeometry catalog = catalogGeometry(context);
        // Cells fill row by row; in the talisman context index 5 is column 1, so x = 155 + 1 * (48
        // + 2) = 205, and in the spell context index 12 is column 2, so x = 155 + 2 * (18 + 2) =
        // 195.
        int column = visibleIndex % catalog.columns();
        return CATALOG_X + column * (catalog.cellWidth() + catalog.columnGap());
    }

    static int catalogCellY(TalismanDrawingContext context, int visibleIndex) {
        CatalogGeometry catalog = catalogGeometry(context);
        // Integer division gives the row; talisman index 5 is row 1, so y = 58 + 1 * (18 + 2) =
        // 78.
        int row = visibleIndex / catalog.columns();
        return CATALOG_Y + row * (catalog.cellHeight() + catalog.rowGap());
    }

    /** Width of the catalog cell grid. */
    static int catalogHitboxWidth(TalismanDrawingContext context) {
        return catalogGeometry(context).hitboxWidth();
    }

    /**
     * Covers the visible rows and the gaps between them, 78 pixels in both contexts.
     */
    static int catalogHitboxHeight(TalismanDrawingContext context) {
        return catalogGeometry(context).hitboxHeight();
    }

    /**
     * Defaults to the talisman context.
     */
    static Component modeName(TalismanUseMode mode) {
        return modeName(TalismanDrawingContext.TALISMAN, mode);
    }

    static Component modeName(TalismanDrawingContext context, TalismanUseMode mode) {
        // Spell modes read from a spell.mode key family and talisman modes from mode, both
        // suffixed with the mode's serializedName.
        String modeSegment = context == TalismanDrawingContext.SPELL ? "spell.mode" : "mode";
        return Component.m_237115_(KEY_BASE + modeSegment + "." + mode.serializedName());
    }

    /**
     * Outside SPELL, index 0 is the start region and 1 to 4 index REGION_KEYS; any other index
     * throws ArrayIndexOutOfBoundsException, while SPELL throws IllegalArgumentException past 4.
     */
    static String regionKey(TalismanDrawingContext context, int flowIndex) {
        if (context != TalismanDrawingContext.SPELL) {
            return flowIndex == 0 ? START_REGION_KEY : REGION_KEYS[flowIndex - 1];
        }
        String suffix = switch (flowIndex) {
            case 0 -> "start";
            case 1 -> "first";
            case 2 -> "second";
            case 3 -> "third";
            case 4 -> "fourth";
            default -> throw new IllegalArgumentException("Invalid SPELL flow index");
        };
        return KEY_BASE + "spell.region." + suffix;
    }

    /**
     * Lowercasing with Locale.ROOT keeps the key independent of the player's default locale.
     */
    static Component categoryName(TalismanGlyphCategory category) {
        return Component.m_237115_(KEY_BASE + "category." + category.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Same category name as categoryName but under the filter.category keys used for the shorter
     * chip labels.
     */
    static Component shortCategoryName(TalismanGlyphCategory category) {
        return Component.m_237115_(KEY_BASE + "filter.category." + category.name().toLowerCase(Locale.ROOT));
    }

    static void drawTrimmed(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int maxWidth,
            int color) {
        // maxWidth is clamped to at least 1 before the string is passed to the font.
        String trimmed = font.m_92834_(text.getString(), Math.max(1, maxWidth));
        graphics.m_280056_(font, trimmed, x, y, color, false);
    }

    static void drawTrimmedCentered(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int areaWidth,
            int color) {
        String trimmed = font.m_92834_(text.getString(), Math.max(1, areaWidth));
        // Centers using the trimmed string's measured width; integer division drops half a pixel
        // when the spare space is odd.
        graphics.m_280056_(
                font,
                trimmed,
                x + (areaWidth - font.m_92895_(trimmed)) / 2,
                y,
                color,
                false);
    }

    static void drawScaledCentered(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int areaWidth,
            int color,
            float scale) {
        // Trimming happens in unscaled font units, so the area is divided by scale; 40 pixels at
        // 0.65 allow 61 units of text.
        int unscaledWidth = Math.max(1, (int) (areaWidth / scale));
        String trimmed = font.m_92834_(text.getString(), unscaledWidth);
        // drawnWidth is the on-screen width after scaling, so the offset below centers the scaled
        // text within areaWidth.
        float drawnWidth = font.m_92895_(trimmed) * scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x + (areaWidth - drawnWidth) / 2.0F, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        // Text is drawn at 0,0 because the x,y offset and the scale were applied by the calls
        // before it.
        graphics.m_280056_(font, trimmed, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    static void drawScaledCenteredFitting(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int areaWidth,
            int color) {
        // Uses the filter chip scales: 0.65 preferred, 0.45 minimum.
        drawScaledCenteredFitting(
                font,
                graphics,
                text,
                x,
                y,
                areaWidth,
                color,
                FILTER_TEXT_SCALE,
                FILTER_MIN_TEXT_SCALE);
    }

    static void drawScaledCenteredFitting(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int areaWidth,
            int color,
            float preferredScale,
            float minimumScale) {
        int rawWidth = font.m_92852_(text);
        float scale = preferredScale;
        // Only shrinks when text at preferredScale would overflow; rawWidth 100 in a 50-pixel area
        // gives max(0.45, 0.5) = 0.5, while rawWidth 150 would need 0.33 and is held at 0.45,
        // leaving drawScaledCentered to trim it. The rawWidth > 0 test avoids dividing by zero for
        // empty text.
        if (rawWidth > 0 && rawWidth * scale > areaWidth) {
            scale = Math.max(minimumScale, (float) areaWidth / rawWidth);
        }
        drawScaledCentered(font, graphics, text, x, y, areaWidth, color, scale);
    }

    static void drawScaledLeftFitting(
            Font font,
            GuiGraphics graphics,
            Component text,
            int x,
            int y,
            int areaWidth,
            int color,
            float preferredScale,
            float minimumScale) {
        int rawWidth = font.m_92852_(text);
        float scale = preferredScale;
        // Same scale choice as drawScaledCenteredFitting.
        if (rawWidth > 0 && rawWidth * scale > areaWidth) {
            scale = Math.max(minimumScale, (float) areaWidth / rawWidth);
        }
        int unscaledWidth = Math.max(1, (int) (areaWidth / scale));
        // Keeps the Component itself rather than its getString(), and only cuts it when its raw
        // width exceeds what fits at the chosen scale.
        FormattedCharSequence line = rawWidth <= unscaledWidth
                ? text.m_7532_()
                : Language.m_128107_().m_5536_(font.m_92854_(text, unscaledWidth));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(font, line, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * The border-colored rectangle extends one pixel past a 16 by 16 square on each side and is
     * drawn first, so the fill-colored square drawn over it leaves a one-pixel ring.
     */
    static void drawSlotFrame(GuiGraphics graphics, int x, int y, int border, int fill) {
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, border);
        graphics.m_280509_(x, y, x + 16, y + 16, fill);
    }

    /**
     * Same layering as drawSlotFrame: the fill is inset one pixel, so the border shows as a
     * one-pixel outline.
     */
    static void drawButton(GuiGraphics graphics, int x, int y, int width, int height, int border, int fill) {
        graphics.m_280509_(x, y, x + width, y + height, border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }

    static void drawStateButton(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean hovered,
            boolean primary,
            Theme theme) {
        // Disabled buttons ignore hover and primary, using only the disabled colors; enabled
        // primary buttons use the accent pair and others the panel colors.
        int border = enabled
                ? primary ? theme.accentDark() : theme.border()
                : theme.disabledDark();
        int fill = !enabled ? theme.disabled() : primary
                ? hovered ? brighten(theme.accent()) : theme.accent()
                : hovered ? theme.panelLight() : theme.panelInset();
        drawButton(graphics, x, y, width, height, border, fill);
    }

    /**
     * Adds 24 to each color channel, capping at 255, and leaves alpha unchanged; a channel of 240
     * becomes 255. Shifts bind tighter than the & mask, so each channel is shifted down before
     * masking.
     */
    private static int brighten(int argb) {
        int alpha = argb >>> 24 & 0xFF;
        int red = Math.min(255, (argb >>> 16 & 0xFF) + 24);
        int green = Math.min(255, (argb >>> 8 & 0xFF) + 24);
        int blue = Math.min(255, (argb & 0xFF) + 24);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Bounds are half-open: a cell at x 155 that is 48 wide accepts 155 <= mouseX < 203, so
     * adjacent rectangles never both claim a point.
     */
    static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int dropdownChipWidth(Font font, Component value) {
        // Room for the label, the " ▾" marker and 4 pixels, capped at MAX_DROPDOWN_FILTER_WIDTH.
        return Math.min(MAX_DROPDOWN_FILTER_WIDTH, chipTextWidth(font, value) + chipTextWidth(font, Component.m_237113_(" ▾")) + 4);
    }

    private static int chipTextWidth(Font font, Component text) {
        // Rounds up so a chip is never narrower than its scaled text.
        return (int) Math.ceil(font.m_92852_(text) * FILTER_TEXT_SCALE);
    }

    /**
     * category(index) indexes the array directly, so index must be within the category count.
     */
    record FilterGeometry(FilterRect[] categories, FilterRect element, FilterRect function) {
        FilterRect category(int index) {
            return categories[index];
        }

        FilterRect dropdown(TalismanDrawingCatalog.Dropdown dropdown) {
            return switch (dropdown) {
                case ELEMENT -> element;
                case FUNCTION -> function;
                case NONE -> throw new IllegalArgumentException("NONE has no dropdown rectangle");
            };
        }
    }

    /**
     * Hitbox sizes count gaps between cells but none after the last column or row.
     */
    record CatalogGeometry(
            int cellWidth, int cellHeight, int columns, int visibleRows, int columnGap, int rowGap) {
        int visibleCount() {
            return columns * visibleRows;
        }

        int hitboxWidth() {
            return columns * cellWidth + (columns - 1) * columnGap;
        }

        int hitboxHeight() {
            return visibleRows * cellHeight + (visibleRows - 1) * rowGap;
        }
    }

    record FilterRect(int x, int width) {
    }

    /**
     * The component order is the positional order both theme constants rely on.
     */
    record Theme(
            int shadow,
            int panel,
            int panelLight,
            int panelInset,
            int panelInsetDark,
            int border,
            int trim,
            int ink,
            int inkMuted,
            int accent,
            int accentDark,
            int glyphFrame,
            int glyphFrameDisabled,
            int disabled,
            int disabledDark,
            int filterInk,
            int filterBg,
            int filterBgActive,
            int filterBgHover,
            int filterPopupBg,
            int filterText,
            int filterTextActive,
            int catalogCategory,
            int catalogQi,
            int catalogCategoryDisabled,
            int catalogQiDisabled) {
    }
}
