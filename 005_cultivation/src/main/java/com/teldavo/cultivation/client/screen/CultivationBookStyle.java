/*
 * Draws a paper-textured book background: draw() maps a fixed 320×200 design onto the requested
 * box, and frame() adds a layered border that draw() also applies in those scaled coordinates.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Paper page scaled to the given area, with a drop shadow, frame and dashed centre seam. */
public final class CultivationBookStyle {
    private CultivationBookStyle() {}

    private static final ResourceLocation PAPER =
            new ResourceLocation("teldavo_cultivation", "textures/gui/cultivation_bg.png");

    public static void draw(GuiGraphics g, int x, int y, int width, int height) {
        // Everything below is laid out in a 320×200 space that the scale maps onto width × height,
        // e.g. a 480×300 box scales by 1.5 both ways; the matching pop at the end undoes the
        // translate and the scale.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(width / 320f, height / 200f, 1);
        // Drop shadow along the bottom and right edges.
        g.m_280509_(6, 200, 326, 206, 0x8C000000);
        g.m_280509_(320, 6, 326, 200, 0x8C000000);
        RenderSystem.enableBlend();
        g.m_280163_(PAPER, 0, 0, 0.0F, 0.0F, 320, 200, 320, 200);
        RenderSystem.disableBlend();

        frame(g, 0, 0, 320, 200);
        // Dashed centre seam.
        for (int dy = 8; dy < 192; dy += 4) {
            g.m_280509_(160, dy, 161, dy + 2, 0x80695A48);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * Three bands: a 2-wide ring just outside the box, a 2-wide ring along its inner edge, and a
     * 1-wide line just inside that.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280509_(x - 2, y - 2, x + w + 2, y, 0xFF5A4A36);
        g.m_280509_(x - 2, y + h, x + w + 2, y + h + 2, 0xFF5A4A36);
        g.m_280509_(x - 2, y, x, y + h, 0xFF5A4A36);
        g.m_280509_(x + w, y, x + w + 2, y + h, 0xFF5A4A36);
        g.m_280509_(x, y, x + w, y + 2, 0xFF1A1614);
        g.m_280509_(x, y + h - 2, x + w, y + h, 0xFF1A1614);
        g.m_280509_(x, y, x + 2, y + h, 0xFF1A1614);
        g.m_280509_(x + w - 2, y, x + w, y + h, 0xFF1A1614);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, 0xFFD9C79E);
        g.m_280509_(x + 2, y + h - 3, x + w - 2, y + h - 2, 0xFFD9C79E);
        g.m_280509_(x + 2, y + 2, x + 3, y + h - 2, 0xFFD9C79E);
        g.m_280509_(x + w - 3, y + 2, x + w - 2, y + h - 2, 0xFFD9C79E);
    }
}
