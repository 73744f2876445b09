/*
 * Paints the spell-context intent panel of the talisman drawing screen: an 88-pixel square at
 * fixed offsets from the panel, three square outlines spun by a clock-derived phase, eight node
 * markers, up to four selected glyph icons, and a central sigil for the selected mode. Colors come
 * from the SPELL theme plus fixed literals. The animation is computed from the clock each frame,
 * so no state is kept between calls. Layers are drawn in order, and later ones cover earlier ones
 * where they overlap.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.math.Axis;
import com.teldavo.cultivation.client.talisman.TalismanVisualAssets;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

final class SpellTableDrawingRenderer {
    private SpellTableDrawingRenderer() {
    }

    static void renderIntent(TalismanDrawingScreen screen, GuiGraphics graphics, int panelX, int panelY) {
        TalismanDrawingLayout.Theme theme = TalismanDrawingLayout.theme(TalismanDrawingContext.SPELL);
        // The square spans left..left+88 and top..top+88, with two darker insets at 2 and 5
        // pixels, so its center is at left+44, top+44.
        int left = panelX + 59;
        int top = panelY + 23;
        int centerX = left + 44;
        int centerY = top + 44;

        graphics.m_280509_(left, top, left + 88, top + 88, theme.border());
        graphics.m_280509_(left + 2, top + 2, left + 86, top + 86, 0xFF071E2A);
        graphics.m_280509_(left + 5, top + 5, left + 83, top + 83, 0xFF0C3040);

        // The phase goes through 360 degrees every 16 seconds; at 4000 ms past a multiple of 16000
        // it is 90. The middle outline turns backward at 0.65 speed, and the inner one starts 45
        // degrees ahead at 0.35 speed.
        float phase = (Util.m_137550_() % 16_000L) * 360F / 16_000F;
        drawRotatedFrame(graphics, centerX, centerY, 38, phase, 2, 0xAA78E2CE);
        drawRotatedFrame(graphics, centerX, centerY, 29, -phase * 0.65F, 1, 0xCC9DB7FF);
        drawRotatedFrame(graphics, centerX, centerY, 20, 45F + phase * 0.35F, 2, 0xAA55BFAE);
        renderNodes(graphics, centerX, centerY, theme);
        renderGlyphs(screen, graphics, centerX, centerY);
        renderModeSigil(screen.selectedMode(), graphics, centerX, centerY, theme);
    }

    private static void drawRotatedFrame(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            int radius,
            float degrees,
            int thickness,
            int color
    ) {
        // The edges are given around the origin, so the translation and Axis rotation set up first
        // place and spin the square about the panel center. The top and bottom edges span the full
        // width, and the side edges overlap them at the corners.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, centerY, 0);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(degrees));
        graphics.m_280509_(-radius, -radius, radius, -radius + thickness, color);
        graphics.m_280509_(-radius, radius - thickness, radius, radius, color);
        graphics.m_280509_(-radius, -radius, -radius + thickness, radius, color);
        graphics.m_280509_(radius - thickness, -radius, radius, radius, color);
        graphics.m_280168_().m_85849_();
    }

    private static void renderNodes(
            GuiGraphics graphics,
            int centerX,
            int centerY,
            TalismanDrawingLayout.Theme theme
    ) {
        // Four cardinal nodes sit 40 pixels out and four diagonal nodes sit 28 pixels out on each
        // axis, about 39.6 from the center, so all eight lie close to the same ring. Each node is
        // a 7x7 block with a 3x3 core.
        int[][] offsets = {
                {0, -40}, {28, -28}, {40, 0}, {28, 28},
                {0, 40}, {-28, 28}, {-40, 0}, {-28, -28}
        };
        for (int[] offset : offsets) {
            int x = centerX + offset[0];
            int y = centerY + offset[1];
            graphics.m_280509_(x - 3, y - 3, x + 4, y + 4, theme.accentDark());
            graphics.m_280509_(x - 1, y - 1, x + 2, y + 2, theme.glyphFrame());
        }
    }

    private static void renderGlyphs(TalismanDrawingScreen screen, GuiGraphics graphics, int centerX, int centerY) {
        // The anchors are top-left corners for 16-pixel icons. For example, {-8, -40} centers its
        // icon at (0, -32), and together the four anchors put icons 32 pixels above, right of,
        // below and left of the center.
        int[][] anchors = {
                {-8, -40}, {24, -8}, {-8, 24}, {-40, -8}
        };
        // Glyphs after the fourth are not drawn. A glyph with no asset leaves its anchor empty
        // rather than shifting the later glyphs.
        int count = Math.min(anchors.length, screen.selectedGlyphs().size());
        for (int index = 0; index < count; index++) {
            TalismanVisualAssets.TextureAsset asset = TalismanDrawingIconRenderer.assetForGlyph(
                    TalismanDrawingContext.SPELL,
                    screen.selectedGlyphs().get(index)
            );
            if (asset != null) {
                TalismanDrawingIconRenderer.blitFitted(
                        graphics,
                        asset,
                        centerX + anchors[index][0],
                        centerY + anchors[index][1],
                        16,
                        16
                );
            }
        }
    }

    private static void renderModeSigil(
            TalismanUseMode mode,
            GuiGraphics graphics,
            int centerX,
            int centerY,
            TalismanDrawingLayout.Theme theme
    ) {
        // PASSIVE uses the glyph frame color, while null and every other mode use the active
        // filter text color, all drawn on a 17x17 backing block.
        int color = mode == TalismanUseMode.PASSIVE ? theme.glyphFrame() : theme.filterTextActive();
        graphics.m_280509_(centerX - 8, centerY - 8, centerX + 9, centerY + 9, theme.accentDark());
        if (mode == null) {
            renderNeutralMode(graphics, centerX, centerY, color);
        } else if (mode == TalismanUseMode.PASSIVE) {
            graphics.m_280509_(centerX - 5, centerY - 1, centerX + 6, centerY + 2, color);
            graphics.m_280509_(centerX - 1, centerY - 5, centerX + 2, centerY + 6, color);
        } else {
            renderActiveMode(graphics, centerX, centerY, color);
        }
    }

    /**
     * A hollow 11x11 square, two pixels thick, drawn for a null mode.
     */
    private static void renderNeutralMode(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x - 5, y - 5, x + 6, y - 3, color);
        graphics.m_280509_(x - 5, y + 4, x + 6, y + 6, color);
        graphics.m_280509_(x - 5, y - 3, x - 3, y + 4, color);
        graphics.m_280509_(x + 4, y - 3, x + 6, y + 4, color);
    }

    private static void renderActiveMode(GuiGraphics graphics, int x, int y, int color) {
        // A cross with 13-pixel arms, plus two 3x3 blocks on the diagonal at the upper left and
        // lower right.
        graphics.m_280509_(x - 1, y - 6, x + 2, y + 7, color);
        graphics.m_280509_(x - 6, y - 1, x + 7, y + 2, color);
        graphics.m_280509_(x - 4, y - 4, x - 1, y - 1, color);
        graphics.m_280509_(x + 2, y + 2, x + 5, y + 5, color);
    }
}
