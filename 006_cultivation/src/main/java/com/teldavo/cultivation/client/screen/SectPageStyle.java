/*
 * Shared drawing helpers for sect pages: two fonts created on first use, a titled panel, a thin
 * outline and a filled card. panel draws the ART background, calls outline, draws the title band,
 * then scales the title text and centres it vertically. The vertical centre comes from
 * titleCenter, which measures real glyph bounds in the TITLE font set and caches them per font set
 * and string. card and panel both go through outline, so both get the same translucent colour and
 * one-third-pixel border.
 */
package com.teldavo.cultivation.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 宗门页面专用样式：字体、面板、描边与卡片。 */
final class SectPageStyle {
    private static final ResourceLocation ART =
            new ResourceLocation("teldavo_cultivation", "textures/gui/sect_overview/background.png");
    /**
     * Built on the first legacyFont call and reused after that; dashboard works the same way
     * through dashboardFont.
     */
    private static Font legacy;
    private static Font dashboard;
    private static final ResourceLocation TITLE =
            new ResourceLocation("teldavo_cultivation", "popup_title");
    /**
     * Keyed weakly by FontSet, so a font set nothing else refers to can be dropped along with its
     * cached centres; each inner map is capped at 128 strings by titleCenter.
     */
    private static final Map<FontSet, Map<String, Float>> TITLE_CENTERS = new WeakHashMap<>();

    private SectPageStyle() {
    }

    static Font legacyFont() {
        if (legacy == null) {
            legacy = font("sect_page");
        }
        return legacy;
    }

    static Font dashboardFont() {
        if (dashboard == null) {
            dashboard = font("sect_dashboard");
        }
        return dashboard;
    }

    /**
     * Builds a PopupFont from two locations derived from the prefix, e.g. "sect_page" gives
     * sect_page_body and sect_page_title.
     */
    private static Font font(String prefix) {
        return new PopupFont(
                new ResourceLocation("teldavo_cultivation", prefix + "_body"),
                new ResourceLocation("teldavo_cultivation", prefix + "_title"));
    }

    /**
     * 绘制带标题栏的面板，标题使用标题字体、取消粗体，并按字形中心在标题栏内垂直居中。
     */
    static void panel(GuiGraphics g, Font font, int x, int y, int w, int h,
                      Component title, int band) {
        g.m_280411_(ART, x, y,
                w, h,
                710, 480, 520, 224, 1258, 735);
        outline(g, x, y, w, h);
        // The band starts 2 pixels inside the panel on each side and is band pixels tall, so its
        // height must be no more than h - 4 or it runs past the panel.
        g.m_280411_(ART, x + 2, y + 2,
                w - 4, band,
                703, 166, 538, 36, 1258, 735);
        Component styled = title.m_6881_().m_130938_(style -> style
                .m_131150_(TITLE)
                .m_131136_(false));
        // 标题过宽时按比例缩小，避免超出标题栏。
        float size = Math.min(1.0F, (w - 16.0F) / Math.max(1, font.m_92852_(styled)));
        // The band's middle is y + 2 + band / 2, and the scaled glyph centre is subtracted from
        // it; e.g. y=10, band=20, centre 4, size 0.8 gives 10 + 2 + 10 - 3.2 = 18.8. Because of
        // Math.max(1, ...) above, an empty title avoids a zero divisor.
        float textY = y + 2 + band / 2.0F - titleCenter(font, styled.getString()) * size;
        // The text is drawn at the origin after translate and scale, so shrinking keeps its left
        // edge at x + 7; the pop undoes both transforms for later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 7, textY, 0.F);
        g.m_280168_().m_85841_(size, size, 1.F);
        g.m_280614_(font, styled, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    /** 计算标题文字实际字形的垂直中心，按字体集缓存。 */
    private static float titleCenter(Font font, String text) {
        FontSet set = font.f_92713_.apply(TITLE);
        Map<String, Float> centers = TITLE_CENTERS.computeIfAbsent(
                set, key -> new HashMap<>());
        Float cached = centers.get(text);
        if (cached != null) {
            return cached;
        }
        // Holds the lowest top edge and the highest bottom edge over all glyphs; an array is used
        // so the lambda can update it.
        float[] bounds = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        text.codePoints().forEach(cp -> set.m_243128_(cp, false).m_213604_(sheet -> {
            // Glyphs with zero width or height add no bounds, so spaces don't pull the centre.
            if (sheet.m_213962_() > 0 && sheet.m_213961_() > 0) {
                bounds[0] = Math.min(bounds[0], sheet.m_231096_() - 3);
                bounds[1] = Math.max(bounds[1], sheet.m_231097_() - 3);
            }
            return null;
        }));
        // If no glyph had any area, as with an empty or all-blank string, the bounds stay infinite
        // and half of f_92710_ is used; otherwise, e.g. top 1 and bottom 8 give 4.5.
        float center = Float.isFinite(bounds[0]) ? (bounds[0] + bounds[1]) / 2 : font.f_92710_ / 2f;
        // Once 128 strings are stored for this font set, the whole map is cleared instead of
        // dropping one entry, which keeps memory bounded.
        if (centers.size() >= 128) {
            centers.clear();
        }
        centers.put(text, center);
        return center;
    }

    /** 以三分之一逻辑像素的线宽绘制描边。 */
    static void outline(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        // At one-third scale each fill unit is a third of a logical pixel, so the size is tripled
        // to cover the same area; e.g. w=10 gives rw=30.
        g.m_280168_().m_85841_(1F / 3F, 1F / 3F, 1F);
        int rw = w * 3;
        int rh = h * 3;
        int color = 0xAAB8CFDE;
        // The top and bottom rows span the full width, and the side columns run only from 1 to rh
        // - 1, so each corner is filled once and the translucent colour does not build up there.
        PopupGeometry.fill(g, 0, 0, rw, 1, color);
        PopupGeometry.fill(g, 0, rh - 1, rw, rh, color);
        PopupGeometry.fill(g, 0, 1, 1, rh - 1, color);
        PopupGeometry.fill(g, rw - 1, 1, rw, rh - 1, color);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    static void card(GuiGraphics g, int x, int y, int w, int h) {
        // The card is filled first so its outline is drawn over the fill's edge.
        PopupGeometry.fill(g, x, y, x + w, y + h, 0xDDEBF2F6);
        outline(g, x, y, w, h);
    }
}
