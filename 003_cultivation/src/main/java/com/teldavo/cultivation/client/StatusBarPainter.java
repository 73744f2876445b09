/*
 * Lays out and paints one status row: a framed bar filled in proportion to value over maximum, an
 * optional lighter segment from the fill's end out to an earlier value, nine faint marks, and a
 * number placed beside an icon. The caller passes the same x, y and anchorRight to draw and number
 * for each row. pixels and finite turn any double, including NaN, infinite or negative input, into
 * a width from 0 to INNER_WIDTH. numberText chooses between the exact integer and the compact form
 * by whether the exact text fits.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.util.CompactNumberFormat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draw and layout code for one status row. Every bar uses the same 9px height, 81px width and
 * 10px row pitch.
 */
public final class StatusBarPainter {

    public static final int WIDTH = 81;
    public static final int HEIGHT = 9;
    public static final int ROW = 10;

    /**
     * The 77px track inside a 2px frame on each side; widths from pixels never exceed it.
     */
    private static final int INNER_WIDTH = WIDTH - 4;
    private static final int INK = 0xF0050403;
    private static final int RIM = 0xFF51483E;
    private static final int TRACK = 0xF01F1915;

    /** Resource color set for one vital channel. */
    public enum Palette {
        HEALTH(0xFFE87973, 0xFFAD323A, 0xFFFFA393, 0xFFFF9A91),
        ABSORPTION(0xFFF1D58A, 0xFFAC792D, 0xFFFFE8AA, 0xFFF1D58A),
        FOOD(0xFFE5AA60, 0xFF986038, 0xFFFFCC83, 0xFFF2BC79),
        ARMOR(0xFFB6CAD2, 0xFF677F8D, 0xFFD9E6E9, 0xFFD3E3E7),
        TOUGHNESS(0xFFADA0CF, 0xFF686087, 0xFFD4C5E9, 0xFFCEBFE8),
        AIR(0xFF83D3DD, 0xFF397D9C, 0xFFB6EEF0, 0xFFA6E7ED),
        MOUNT(0xFF8FCBB5, 0xFF427D69, 0xFFC1E9CC, 0xFFB1E0C6),
        POISON(0xFFAABE64, 0xFF596835, 0xFFD0DF94, 0xFFD0DF94),
        WITHER(0xFF968795, 0xFF4A3C52, 0xFFBDAEBE, 0xFFD0C1D3),
        FROZEN(0xFFB6E5ED, 0xFF548BBA, 0xFFE3FAFF, 0xFFD1F3FF),
        HUNGER(0xFFAFAA64, 0xFF666134, 0xFFD2CD8C, 0xFFD2CD8C);

        final int top;
        final int bottom;
        final int highlight;
        final int text;

        Palette(int top, int bottom, int highlight, int text) {
            this.top = top;
            this.bottom = bottom;
            this.highlight = highlight;
            this.text = text;
        }
    }

    private StatusBarPainter() {}

    public static void draw(GuiGraphics g, int x, int y, double value, double maximum,
                            double trailing, boolean anchorRight, Palette palette) {
        // The INK and RIM pairs are each inset by one pixel on alternating axes, which cuts the
        // corners; TRACK fills the interior x+2..x+79, y+2..y+7.
        g.m_280509_(x + 1, y, x + WIDTH - 1, y + HEIGHT, INK);
        g.m_280509_(x, y + 1, x + WIDTH, y + HEIGHT - 1, INK);
        g.m_280509_(x + 2, y + 1, x + WIDTH - 2, y + HEIGHT - 1, RIM);
        g.m_280509_(x + 1, y + 2, x + WIDTH - 1, y + HEIGHT - 2, RIM);
        g.m_280509_(x + 2, y + 2, x + WIDTH - 2, y + HEIGHT - 2, TRACK);

        int filled = pixels(value, maximum);
        int ghost = pixels(trailing, maximum);
        // The lighter segment covers only the part of trailing beyond the fill. Left-anchored with
        // filled 40 and ghost 60, it spans x+42 to x+62; right-anchored, gx is x+2+77-60 = x+19
        // and it ends at x+39, where a right-anchored 40px fill begins.
        if (ghost > filled) {
            int gx = anchorRight ? x + 2 + INNER_WIDTH - ghost : x + 2 + filled;
            g.m_280509_(gx, y + 2, gx + ghost - filled, y + HEIGHT - 2, 0xFFDFB6A5);
        }
        if (filled > 0) {
            // A right-anchored fill grows leftward from the track's right edge.
            int fx = x + 2 + (anchorRight ? INNER_WIDTH - filled : 0);
            g.m_280024_(fx, y + 2, fx + filled, y + HEIGHT - 2, palette.top, palette.bottom);
            // One-pixel rows at the top and bottom of the fill, in the highlight and bottom
            // colors.
            g.m_280509_(fx, y + 2, fx + filled, y + 3, palette.highlight);
            g.m_280509_(fx, y + HEIGHT - 3, fx + filled, y + HEIGHT - 2, palette.bottom);
        }

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(x + 2, y + 2, 0);
            pose.m_85841_(0.2f, 1.0f, 1.0f);
            for (int i = 1; i < 10; i++) {
                // In the local units set up just above, mark i spans 39i-5 to 39i; with the 0.2 x
                // factor that becomes about 7.8i-1 to 7.8i px from the track's left edge. Each
                // mark is 5 units tall, which matches the track height.
                int sx = i * 39 - 5;
                g.m_280509_(sx, 0, sx + 5, HEIGHT - 4, 0x40000000);
            }
        } finally {
            // In finally, so later rows start from the same pose state even if drawing throws.
            pose.m_85849_();
        }
    }

    public static void number(GuiGraphics g, Font font, double value, int icon, int y,
                              boolean anchorRight, int width, int color) {
        // Right-anchored text starts after the icon, and left-anchored text ends just before it.
        // On a 320-wide screen the right icon sits at 252, so start is 263 and available is
        // 320-263-3 = 54. The left icon sits at 59, so start is 57 and available is 54, which
        // mirrors the right side.
        int start = anchorRight ? icon + 11 : icon - 2;
        int available = Math.max(1, anchorRight ? width - start - 3 : start - 3);
        String text = numberText(value, font, available);
        float scale = Math.min(1f, available / (float) Math.max(1, font.m_92895_(text)));
        // drawn is the scaled width, which is used to right-align left-side text so it ends at
        // start.
        int drawn = (int) Math.ceil(font.m_92895_(text) * scale);
        int x = anchorRight ? start : start - drawn;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        try {
            pose.m_252880_(x, y + 1, 0);
            pose.m_85841_(scale, scale, 1f);
            // Values too wide for the space beside the icon are compacted, then scaled down to fit.
            g.m_280056_(font, text, 0, 0, color, true);
        } finally {
            pose.m_85849_();
        }
    }

    static String numberText(double value, Font font, int available) {
        double safe = finite(value);
        // Rounds up after clamping, so 7.2 shows as "8" and NaN or negative shows as "0".
        String exact = Long.toString((long) Math.ceil(safe));
        return font.m_92895_(exact) <= available
                ? exact
                : CompactNumberFormat.format((long) Math.ceil(safe));
    }

    static int pixels(double value, double maximum) {
        double max = finite(maximum);
        if (max <= 0) {
            return 0;
        }
        double ratio = Math.min(1.0, finite(value) / max);
        // Example: value 10 and maximum 20 give 0.5 × 77 = 38.5, which rounds to 39. Any positive
        // value keeps at least 1px, and values above maximum give the full 77.
        return ratio <= 0 ? 0 : Math.max(1, (int) Math.round(INNER_WIDTH * ratio));
    }

    static double finite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
