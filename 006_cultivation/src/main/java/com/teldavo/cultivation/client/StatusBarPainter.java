/*
 * Draws the player's resource bars and their numeric labels for the HUD. Each bar is built as
 * layered rectangles: outline, rim, dark track, a pale segment for any trailing value, a gradient
 * fill, and faint tick dividers. The fill can grow from either side. Widths come from pixels,
 * which clamps bad or negative input to zero. The number path picks plain or compact digits and
 * then shrinks the text until it fits beside the icon.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.util.CompactNumberFormat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Paints one resource bar: ink outline, rim, track and a palette-colored fill. */
public final class StatusBarPainter {
    public static final int WIDTH = 81;
    public static final int HEIGHT = 9;
    public static final int ROW = 10;

    /**
     * Usable fill width inside the two-pixel border on each side: 81 - 4 = 77.
     */
    private static final int INNER_WIDTH = WIDTH - 4;
    private static final int INK = 0xF005_0403;
    private static final int RIM = 0xFF51_483E;
    private static final int TRACK = 0xF01F_1915;

    private StatusBarPainter() {}

    /**
     * Each constant holds four colors. top and bottom are the gradient ends of the fill, highlight
     * paints its top pixel row, and bottom is reused for its bottom row. text is exposed through
     * textColor for labels.
     */
    public enum Palette {
        HEALTH(-1541773, -5426630, -23661, -25967),
        ABSORPTION(-928374, -5474003, -5974, -928374),
        FOOD(-1725856, -6791112, -13181, -869255),
        ARMOR(-4797742, -9994355, -2496791, -2890777),
        TOUGHNESS(-5398321, -9936761, -2832919, -3227672),
        AIR(-8137763, -13009508, -4788496, -5838867),
        MOUNT(-7353419, -12419735, -4068916, -5119802),
        POISON(-5587356, -10917835, -3088492, -3088492),
        WITHER(-6912107, -11912110, -4346178, -3096109),
        FROZEN(-4790803, -11236422, -1836289, -3017729),
        HUNGER(-5264796, -10067660, -2962036, -2962036);

        final int top;
        final int bottom;
        final int highlight;
        final int text;

        public int textColor() {
            return text;
        }

        Palette(int top, int bottom, int highlight, int text) {
            this.top = top;
            this.bottom = bottom;
            this.highlight = highlight;
            this.text = text;
        }
    }

    public static void draw(GuiGraphics g, int x, int y, double value, double maximum, double trailing,
            boolean right, Palette color) {
        // The two ink rectangles are each inset by one pixel on a different axis, so the outline's
        // corners stay empty and look rounded; the rim pair below repeats this one pixel further
        // in.
        g.m_280509_(x + 1, y, x + WIDTH - 1, y + HEIGHT, INK);
        g.m_280509_(x, y + 1, x + WIDTH, y + HEIGHT - 1, INK);
        g.m_280509_(x + 2, y + 1, x + WIDTH - 2, y + HEIGHT - 1, RIM);
        g.m_280509_(x + 1, y + 2, x + WIDTH - 1, y + HEIGHT - 2, RIM);
        g.m_280509_(x + 2, y + 2, x + WIDTH - 2, y + HEIGHT - 2, TRACK);
        int fill = pixels(value, maximum);
        int lag = pixels(trailing, maximum);
        // A trailing value above the current one shows as a pale block covering only the gap
        // between them. It is placed after the fill for a left bar, and to the fill's left for a
        // right bar.
        if (lag > fill) {
            int start = right ? x + 2 + INNER_WIDTH - lag : x + 2 + fill;
            g.m_280509_(start, y + 2, start + lag - fill, y + HEIGHT - 2, 0xFFDF_B6A5);
        }
        if (fill > 0) {
            // Right-aligned bars anchor the fill at the inner right edge. For example, fill 39 on
            // x = 0 starts at 2 + 77 - 39 = 40.
            int left = x + 2 + (right ? INNER_WIDTH - fill : 0);
            g.m_280024_(left, y + 2, left + fill, y + HEIGHT - 2, color.top, color.bottom);
            g.m_280509_(left, y + 2, left + fill, y + 3, color.highlight);
            g.m_280509_(left, y + HEIGHT - 3, left + fill, y + HEIGHT - 2, color.bottom);
        }
        g.m_280168_().m_85836_();
        // The transform is restored in finally, so an exception while drawing dividers cannot
        // leave the offset and scale applied to later drawing.
        try {
            g.m_280168_().m_252880_(x + 2, y + 2, 0.0F);
            g.m_280168_().m_85841_(0.2F, 1.0F, 1.0F);
            for (int segment = 1; segment < 10; segment++) {
                // Under the 0.2 horizontal scale, nine dividers five units wide become one pixel
                // each. They sit about 7.8 pixels apart, for example segment 1 covering 34..39 and
                // so 6.8..7.8.
                int dividerX = segment * 39 - 5;
                g.m_280509_(dividerX, 0, dividerX + 5, 5, 0x40000000);
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    public static void number(GuiGraphics g, Font font, double value, int iconX, int y, boolean right,
            int screenWidth, int color) {
        // The label sits right of the icon for right bars and ends two pixels left of it
        // otherwise. available is the gap to the screen edge minus a three-pixel margin, never
        // below 1.
        int edge = right ? iconX + 11 : iconX - 2;
        int available = Math.max(1, right ? screenWidth - edge - 3 : edge - 3);
        String text = numberText(value, font, available);
        float scale = Math.min(1.0F,
                (float) available / Math.max(1, font.m_92895_(text)));
        // The scale only ever shrinks text. Left labels are right-aligned to edge, using the
        // scaled width rounded up.
        int x = right ? edge : edge - (int) Math.ceil(font.m_92895_(text) * scale);
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y + 1, 0.0F);
            g.m_280168_().m_85841_(scale, scale, 1.0F);
            numberText(g, font, text, color);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    public static void numberText(GuiGraphics g, Font font, String text, int color) {
        g.m_280056_(font, text, 0, 0, color, true);
    }

    /**
     * Rounds up so any partial amount counts, for example 12.1 becomes "13". It falls back to the
     * compact form only when the plain digits are wider than available.
     */
    static String numberText(double value, Font font, int available) {
        double safe = finite(value);
        String text = Long.toString((long) Math.ceil(safe));
        if (font.m_92895_(text) <= available) {
            return text;
        }
        return CompactNumberFormat.format((long) Math.ceil(safe));
    }

    /**
     * Returns 0 for a zero, negative or non-finite maximum or value. Any positive ratio gets at
     * least one pixel, and overflow is capped at 77. For example, 50 of 100 gives round(38.5) =
     * 39.
     */
    static int pixels(double value, double maximum) {
        double max = finite(maximum);
        if (max <= 0) {
            return 0;
        }
        double ratio = Math.min(1.0, finite(value) / max);
        return ratio <= 0 ? 0
                : Math.max(1, (int) Math.round(INNER_WIDTH * ratio));
    }

    /**
     * NaN and infinities become 0, and negatives clamp to 0.
     */
    static double finite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
