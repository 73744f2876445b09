/*
 * Draws the cultivation book's GUI pieces (the two-panel backdrop, frames, cards, slots, tabs,
 * scrollbars, selection outlines, a close mark and a portrait pedestal) by sampling regions of a
 * 1536x1024 atlas, filling rectangles or building triangles. Most routines push the pose,
 * translate to their origin and scale by one third, so the numbers inside are pixels three times
 * finer than GUI units, and they pop the pose before returning. The static renderingBook field is
 * the only shared state: tab and button read it through bookContext to pick the book's font.
 * Several routines flush pending draws before and after, so their output layers in call order.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class CultivationReferenceStyle {
    /**
     * Book being drawn right now, if a caller has set one; it takes priority over the screen that
     * is open.
     */
    private static CultivationScreen renderingBook;

    private CultivationReferenceStyle() {
    }

    /**
     * Returns the book that was set before, so a caller can nest a draw and then restore the
     * earlier value by passing it back.
     */
    public static CultivationScreen setRenderingBook(CultivationScreen book) {
        CultivationScreen previous = renderingBook;
        renderingBook = book;
        return previous;
    }

    /**
     * The explicitly set book wins; otherwise this falls back to the open screen if it is a
     * CultivationScreen, else null, and callers then use the default font.
     */
    public static CultivationScreen bookContext() {
        if (renderingBook != null) return renderingBook;
        return Minecraft.m_91087_().f_91080_ instanceof CultivationScreen book ? book : null;
    }

    private static final ResourceLocation LANDSCAPE =
            new ResourceLocation("teldavo_cultivation", "textures/gui/cultivation_mountains.png");
    private static final ResourceLocation ATLAS =
            new ResourceLocation("teldavo_cultivation", "textures/gui/cultivation_reference_atlas.png");
    private static final ResourceLocation TITLE_FONT =
            new ResourceLocation("teldavo_cultivation", "book_title");
    public static final int INK = 0xFF213A61;

    /**
     * Draws an atlas region at one third scale, so a 19-unit-wide target is blitted 57 pixels wide
     * and the atlas keeps three pixels per GUI unit; the rounding lets fractional sizes such as
     * 2.7 land on whole pixels.
     */
    private static void sample(GuiGraphics g, float x, float y, float w, float h, int u, int v, int sw, int sh) {
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        g.m_280411_(ATLAS, 0, 0, Math.round(w * 3), Math.round(h * 3), u, v, sw, sh, 1536, 1024);
        g.m_280168_().m_85849_();
    }

    /**
     * Nine-slice draw: border is the corner size in atlas pixels and b is the same corner in GUI
     * units, so corners keep their size while edges and the center stretch to w by h.
     */
    private static void nine(GuiGraphics g, float x, float y, float w, float h, int u, int v, int sw, int sh,
                             int border, float b, boolean center) {
        // With center false only the frame is drawn, leaving the middle for a tint fill.
        if (center) {
            sample(g, x + b, y + b, w - 2 * b, h - 2 * b,
                    u + border, v + border, sw - 2 * border, sh - 2 * border);
        }
        // The four corners come first, then the top and bottom edges, then the left and right
        // edges.
        sample(g, x, y, b, b, u, v, border, border);
        sample(g, x + w - b, y, b, b, u + sw - border, v, border, border);
        sample(g, x, y + h - b, b, b, u, v + sh - border, border, border);
        sample(g, x + w - b, y + h - b, b, b,
                u + sw - border, v + sh - border, border, border);
        sample(g, x + b, y, w - 2 * b, b, u + border, v, sw - 2 * border, border);
        sample(g, x + b, y + h - b, w - 2 * b, b,
                u + border, v + sh - border, sw - 2 * border, border);
        sample(g, x, y + b, b, h - 2 * b, u, v + border, border, sh - 2 * border);
        sample(g, x + w - b, y + b, b, h - 2 * b,
                u + sw - border, v + border, border, sh - 2 * border);
    }

    /**
     * Builds the two-panel backdrop: a left column 202 units wide and a right panel that fills the
     * rest of w.
     */
    public static void draw(GuiGraphics g, int x, int y, int w, int h) {
        int split = 202;
        RenderSystem.enableBlend();
        // The landscape texture, 1745x901, is stretched across the whole area inside a 2-unit
        // margin and then washed over.
        g.m_280411_(LANDSCAPE, x + 2, y + 2, w - 4, h - 4, 0, 0, 1745, 901, 1745, 901);
        g.m_280509_(x + split + 2, y + 2, x + w - 2, y + h - 2, 0xB0F0F4F6);
        // The left column is washed only below y + 115, so the header and the landscape crop drawn
        // later sit above the wash.
        g.m_280509_(x + 3, y + 115, x + split - 3, y + h - 3, 0x85F0F4F6);
        frame(g, x, y, split, h);
        frame(g, x + split, y, w - split, h);

        // Thin light strips inside the right panel's top, left and right edges, drawn in one-third
        // space so each is 3 fine pixels thick.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + split, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int rw = (w - split) * 3;
        g.m_280509_(6, 6, rw - 6, 9, 0xFFDCE4E9);
        g.m_280509_(6, 9, 9, h * 3 - 9, 0xFFDCE4E9);
        g.m_280509_(rw - 9, 9, rw - 6, h * 3 - 9, 0xFFDCE4E9);
        g.m_280168_().m_85849_();

        // Header strip across the top of the left column, then a small emblem on its left end.
        sample(g, x + 2, y + 2, split - 4, 19, 471, 143, 242, 59);
        sample(g, x + 5, y + 3, 17, 16, 68, 145, 54, 51);
        // Crops an 800x430 region of the landscape, starting 90 pixels down, into the strip from y
        // + 22 to y + 113, which ends just above the column wash.
        g.m_280411_(LANDSCAPE, x + 3, y + 22, split - 6, 91, 0, 90, 800, 430, 1745, 901);
    }

    /**
     * Draws a framed border from atlas edge strips; edge 2.7 equals 9 atlas rows at 0.3 units
     * each.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        float edge = 2.7F;
        sample(g, x + edge, y, w - 2 * edge, edge, 61, 134, 655, 9);
        sample(g, x + edge, y + h - edge, w - 2 * edge, edge, 61, 868, 655, 9);
        sample(g, x, y + edge, edge, h - 2 * edge, 52, 143, 9, 725);
        sample(g, x + w - edge, y + edge, edge, h - 2 * edge, 716, 143, 9, 725);

        // Corners are built one atlas row at a time. Rows 0 to 4 are inset by 5 - row pixels (row
        // 0 starts 5 pixels in and is 4 wide) and rows 5 to 8 are the full 9 pixels, which gives a
        // rounded corner. The bottom corners read the rows upward from 876.
        for (int row = 0; row < 9; row++) {
            int inset = Math.max(0, 5 - row);
            int count = 9 - inset;
            float dy = row * 0.3F;
            float dx = inset * 0.3F;
            sample(g, x + dx, y + dy, count * 0.3F, 0.3F, 52 + inset, 134 + row, count, 1);
            sample(g, x + w - edge, y + dy, count * 0.3F, 0.3F, 716, 134 + row, count, 1);
            sample(g, x + dx, y + h - dy - 0.3F, count * 0.3F, 0.3F, 52 + inset, 876 - row, count, 1);
            sample(g, x + w - edge, y + h - dy - 0.3F, count * 0.3F, 0.3F, 716, 876 - row, count, 1);
        }
    }

    /**
     * Flushes first so the card sits above anything drawn before it.
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h, boolean selected) {
        g.m_280262_();
        if (selected) {
            // Selected cards use a nine-slice with 7-pixel atlas corners mapped to 1.6 units and
            // no center, so the tint below shows through.
            nine(g, x, y, w, h, 740, 265, 253, 86, 7, 1.6F, false);
        } else {
            // Unselected cards get a bevel of one-pixel lines in third space, with 2-pixel notches
            // at the top corners and lighter inner highlights.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
            int cw = w * 3;
            int ch = h * 3;
            PopupGeometry.fill(g, 3, 0, cw - 3, 1, 0xFF9CA8AE);
            PopupGeometry.fill(g, 1, 1, 3, 2, 0xFF9CA8AE);
            PopupGeometry.fill(g, cw - 3, 1, cw - 1, 2, 0xFF9CA8AE);
            PopupGeometry.fill(g, 0, 3, 1, ch - 3, 0xFF8999A3);
            PopupGeometry.fill(g, cw - 1, 3, cw, ch - 3, 0xFFB6C1C8);
            PopupGeometry.fill(g, 1, 2, 2, ch - 3, 0xFFEAF0F4);
            PopupGeometry.fill(g, 3, 1, cw - 3, 2, 0xFFF6FAFC);
            PopupGeometry.fill(g, 2, ch - 2, cw - 2, ch - 1, 0xFFB3BFC6);
            PopupGeometry.fill(g, 3, ch - 1, cw - 3, ch, 0xFFF3F8FA);
            g.m_280262_();
            g.m_280168_().m_85849_();
        }
        // The translucent tint covers the inside, 2 units in from each edge, and is bluer and more
        // opaque when selected.
        PopupGeometry.fill(g, x + 2, y + 2, x + w - 2, y + h - 2, selected ? 0x86B3D2F6 : 0x46EFF3F5);
        g.m_280262_();
    }

    public static void equipment(GuiGraphics g, int x, int y, int size) {
        slot(g, x, y, size, size, false);
    }

    /**
     * Layers four clipped rectangles, each one pixel further in, from dark outline to highlight to
     * inner dark, then fills a vertical gradient from 4 fine pixels in.
     */
    public static void slot(GuiGraphics g, int x, int y, int w, int h, boolean selected) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int sw = w * 3;
        int sh = h * 3;
        // The corner cut shrinks from 3 to 1 as the layers move inward, so each layer keeps the
        // rounded silhouette of the one beneath it.
        clipped(g, 0, 0, sw, sh, 3, 0xFF304354);
        clipped(g, 1, 1, sw - 1, sh - 1, 2, selected ? 0xFF89B9D9 : 0xFF8297A6);
        clipped(g, 2, 2, sw - 2, sh - 2, 1, selected ? 0xFFCEE7F5 : 0xFFB8C4CC);
        clipped(g, 3, 3, sw - 3, sh - 3, 1, 0xFF263D52);
        g.m_280024_(4, 4, sw - 4, sh - 4,
                selected ? 0xFF405B72 : 0xFF3A4855,
                selected ? 0xFF304B65 : 0xFF304355);
        // Light lines one fine pixel high along the top and bottom, just inside the border.
        PopupGeometry.fill(g, 4, 2, sw - 4, 3, selected ? 0xFFD7ECF8 : 0xFFCBD2D5);
        PopupGeometry.fill(g, 4, sh - 3, sw - 4, sh - 2, selected ? 0xFFD7ECF8 : 0xFFCBD2D5);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /** Blue selection frame with light accents at each corner. */
    public static void skillSelection(GuiGraphics g, int x, int y, int w, int h) {
        // Flushes first so the frame is layered above the slot it encloses.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int sw = w * 3;
        int sh = h * 3;
        int blue = 0xFF168BDD;
        int edge = 0xFF174B78;
        int light = 0xFFE0F8FF;
        PopupGeometry.fill(g, 3, 0, sw - 3, 3, blue);
        PopupGeometry.fill(g, 3, sh - 3, sw - 3, sh, blue);
        PopupGeometry.fill(g, 0, 3, 3, sh - 3, blue);
        PopupGeometry.fill(g, sw - 3, 3, sw, sh - 3, blue);
        PopupGeometry.fill(g, 3, 0, sw - 3, 1, edge);
        PopupGeometry.fill(g, 3, sh - 1, sw - 3, sh, edge);
        PopupGeometry.fill(g, 0, 3, 1, sh - 3, edge);
        PopupGeometry.fill(g, sw - 1, 3, sw, sh - 3, edge);
        // Four corners: side picks left or right and end picks top or bottom. Each gets a 2x2 blue
        // block plus a 7-pixel horizontal and a 7-pixel vertical light tick running away from it
        // along the edges.
        for (int side = 0; side < 2; side++) {
            for (int end = 0; end < 2; end++) {
                int cx = side == 0 ? 1 : sw - 3;
                int cy = end == 0 ? 1 : sh - 3;
                PopupGeometry.fill(g, cx, cy, cx + 2, cy + 2, blue);
                int hx = side == 0 ? 3 : sw - 10;
                int hy = end == 0 ? 1 : sh - 2;
                PopupGeometry.fill(g, hx, hy, hx + 7, hy + 1, light);
                int vx = side == 0 ? 1 : sw - 2;
                int vy = end == 0 ? 3 : sh - 10;
                PopupGeometry.fill(g, vx, vy, vx + 1, vy + 7, light);
            }
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /** Thin outline around a slot in the given color. */
    public static void slotOutline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four 2-pixel bars set one fine pixel inside the slot, with the corners left open.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int sw = w * 3;
        int sh = h * 3;
        PopupGeometry.fill(g, 2, 1, sw - 2, 3, color);
        PopupGeometry.fill(g, 2, sh - 3, sw - 2, sh - 1, color);
        PopupGeometry.fill(g, 1, 3, 3, sh - 3, color);
        PopupGeometry.fill(g, sw - 3, 3, sw - 1, sh - 3, color);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * Fills a rectangle with stepped corners. The main body skips corner rows at top and bottom,
     * and each of those rows is inset by corner - row; with corner 3 the top rows are inset 3, 2
     * and 1.
     */
    private static void clipped(GuiGraphics g, int x, int y, int right, int bottom, int corner, int color) {
        PopupGeometry.fill(g, x, y + corner, right, bottom - corner, color);
        for (int row = 0; row < corner; row++) {
            int inset = corner - row;
            PopupGeometry.fill(g, x + inset, y + row, right - inset, y + row + 1, color);
            PopupGeometry.fill(g, x + inset, bottom - row - 1, right - inset, bottom - row, color);
        }
    }

    public static void section(GuiGraphics g, Font font, Component text, int x, int y, int w) {
        UnifiedPopupStyle.section(g, font, text, x, y, w);
    }

    public static int sectionText(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth) {
        return UnifiedPopupStyle.sectionText(g, font, text, x, y, maxWidth);
    }

    public static void infoIcon(GuiGraphics g, String key, int x, int y, int size) {
        CultivationInfoIcons.draw(g, key, x, y, size);
    }

    /**
     * thumbY and thumbH are in GUI units; the track spans top to bottom.
     */
    public static void scrollbar(GuiGraphics g, int x, int top, int bottom, int width, int thumbY, int thumbH) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, top, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int w = width * 3;
        int h = (bottom - top) * 3;
        // The thumb is converted into local fine pixels, and its bottom is clamped to the track
        // height so it never draws past the end.
        int thumbTop = (thumbY - top) * 3;
        int thumbBottom = Math.min(h, thumbTop + thumbH * 3);
        clipped(g, 0, 0, w, h, 1, 0xFF8799A5);
        PopupGeometry.fill(g, 1, 1, w - 1, h - 1, 0xFFD4DEE5);
        clipped(g, 0, thumbTop, w, thumbBottom, 1, 0xFF55738C);
        g.m_280024_(1, thumbTop + 1, w - 1, thumbBottom - 1, 0xFFE5EFF5, 0xFF9FB6C8);
        int mid = (thumbTop + thumbBottom) / 2;
        if (thumbBottom - thumbTop > 12) {
            for (int dy = -3; dy <= 3; dy += 3) {
                PopupGeometry.fill(g, 2, mid + dy, w - 2, mid + dy + 1, 0xFF69859B);
            }
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * The tab body is a gradient with notched top corners in third space; then an icon and a label
     * are centered together.
     */
    public static void tab(GuiGraphics g, int x, int y, int w, int h, Component text, boolean hover, boolean selected) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1);
        int tw = w * 3;
        int th = h * 3;
        int edge = selected ? 0xFF345D88 : 0xFF8D979D;
        g.m_280024_(2, 5, tw - 2, th,
                selected ? 0xFFD9EDFC : 0xFFD8DEE1,
                selected ? 0xFFC4E1F5 : 0xFFC8D0D4);
        PopupGeometry.fill(g, 5, 0, tw - 5, 2, edge);
        PopupGeometry.fill(g, 3, 2, 5, 3, edge);
        PopupGeometry.fill(g, 2, 3, 3, 5, edge);
        PopupGeometry.fill(g, tw - 5, 2, tw - 3, 3, edge);
        PopupGeometry.fill(g, tw - 3, 3, tw - 2, 5, edge);
        PopupGeometry.fill(g, 0, 5, 2, th, edge);
        PopupGeometry.fill(g, tw - 2, 5, tw, th, edge);
        PopupGeometry.fill(g, 5, 2, tw - 5, 5, selected ? 0xFFF2FAFF : 0xFFE8EEF0);
        PopupGeometry.fill(g, 2, 5, 3, th, selected ? 0xFFEAF7FF : 0xFFEDF1F3);
        PopupGeometry.fill(g, 2, th - 2, tw - 2, th, edge);
        PopupGeometry.fill(g, 3, th - 3, tw - 3, th - 2,
                selected ? 0xFFEAF7FF : 0xFFEDF1F3);
        if (hover) PopupGeometry.fill(g, 3, 5, tw - 3, th, 0x18FFFFFF);
        g.m_280262_();
        g.m_280168_().m_85849_();
        // The book font is used when a book is known; otherwise the default client font is used.
        CultivationScreen book = bookContext();
        Font font = book != null ? book.bookFont() : Minecraft.m_91087_().f_91062_;
        // The label is copied and restyled with the title font and no bold, leaving the caller's
        // component unchanged.
        Component label = text.m_6881_().m_130938_(style -> style.m_131150_(TITLE_FONT).m_131136_(false));
        // The label scale is capped at 0.75 and shrinks to fit in w - 17. For w = 60 and a label
        // 80 wide, scale = 43 / 80 = 0.5375.
        float scale = Math.min(0.75F, (w - 17F) / Math.max(1, font.m_92852_(label)));
        // group is the scaled label width plus 10 for the icon and gap; start centers that group
        // within the tab.
        float group = font.m_92852_(label) * scale + 10F;
        float start = x + (w - group) / 2F;
        // The icon key comes from the component's translation key when it has one.
        String key = text.m_214077_() instanceof TranslatableContents translatable ? translatable.m_237508_() : "";
        CultivationInfoIcons.drawTab(g, key, start, y + (h - 10) / 2 - 1, 8, 10);

        g.m_280168_().m_85836_();
        // Centers the scaled 9-unit text height vertically, offset half a unit up.
        g.m_280168_().m_252880_(start + 10F, y + (h - 9F * scale) / 2F - 0.5F, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(font, label, 0, 0, selected ? 0xFF163C78 : INK, false);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * The mark is centered in a w-sized square and drawn at half scale, so the 18-long bars span 9
     * units.
     */
    public static void close(GuiGraphics g, int x, int y, int w, boolean hover) {
        g.m_280262_();
        int color = hover ? 0xFFB64040 : 0xFF465159;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + w / 2F, y + w / 2F, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(45));
        g.m_280168_().m_85841_(0.5F, 0.5F, 1);
        // Two crossing bars, rotated 45 degrees, form the close mark.
        PopupGeometry.fill(g, -1, -9, 1, 9, color);
        PopupGeometry.fill(g, -9, -1, 9, 1, color);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    /**
     * Concentric translucent elliptical rings under a portrait, tessellated
     * directly as colored triangles rather than sampled from a texture.
     */
    public static void portraitPedestal(GuiGraphics g, int x, int y) {
        // Flushes batched GUI draws so they reach the screen before these triangles are uploaded
        // directly.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // Each segment below adds six vertices, two triangles forming a quad between an outer and
        // an inner ellipse.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        for (int ring = 0; ring < 4; ring++) {
            // Radii grow per ring: rx runs 25, 27.5, 30, 32.5 and rz runs 3.4, 4.05, 4.7, 5.35,
            // which flattens each ellipse.
            float rx = 25.0F + ring * 2.5F;
            float rz = 3.4F + ring * 0.65F;
            for (int i = 0; i < 96; i++) {
                // 96 steps of pi/48 each (3.75 degrees) close a full circle.
                double angle = i * Math.PI / 48.0;
                double next = (i + 1) * Math.PI / 48.0;
                float ax = (float) Math.cos(angle), ay = (float) Math.sin(angle);
                float bx = (float) Math.cos(next), by = (float) Math.sin(next);
                float x0 = x + ax * rx, y0 = y + ay * rz;
                float x1 = x + bx * rx, y1 = y + by * rz;
                // Inner points sit 0.45 in and 0.2 in from the outer ellipse, so every ring is a
                // thin band.
                float x2 = x + bx * (rx - 0.45F), y2 = y + by * (rz - 0.2F);
                float x3 = x + ax * (rx - 0.45F), y3 = y + ay * (rz - 0.2F);
                // Alpha fades outward by ring: 115, 95, 75, 55. Outer vertices take the darker
                // blue and inner ones the lighter.
                int alpha = 0x73 - ring * 0x14;
                buffer.m_252986_(pose, x0, y0, 0).m_6122_(0x5F, 0x9F, 0xDF, alpha).m_5752_();
                buffer.m_252986_(pose, x2, y2, 0).m_6122_(0x96, 0xCC, 0xF8, alpha).m_5752_();
                buffer.m_252986_(pose, x1, y1, 0).m_6122_(0x5F, 0x9F, 0xDF, alpha).m_5752_();
                buffer.m_252986_(pose, x0, y0, 0).m_6122_(0x5F, 0x9F, 0xDF, alpha).m_5752_();
                buffer.m_252986_(pose, x3, y3, 0).m_6122_(0x96, 0xCC, 0xF8, alpha).m_5752_();
                buffer.m_252986_(pose, x2, y2, 0).m_6122_(0x96, 0xCC, 0xF8, alpha).m_5752_();
            }
        }
        // Finishes the buffer and draws all four rings in one upload.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    /**
     * Resolves the font the same way tab does, then hands all drawing to the shared popup style.
     */
    public static void button(GuiGraphics g, int x, int y, int w, int h, Component text,
                              boolean enabled, boolean hovered, boolean selected, float maxScale) {
        CultivationScreen book = bookContext();
        Font font = book != null ? book.bookFont() : Minecraft.m_91087_().f_91062_;
        UnifiedPopupStyle.button(g, font, x, y, w, h, text, enabled, selected, hovered, maxScale);
    }
}
