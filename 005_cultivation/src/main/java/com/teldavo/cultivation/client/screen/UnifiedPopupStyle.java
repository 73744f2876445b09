/*
 * Draws the popup family's shared chrome: textured panels with a bevelled frame, selectable cards,
 * fading section banners, chamfered buttons, and scaled title text. Shape helpers work at three or
 * twelve times GUI resolution. `begin` pushes the pose, translates and scales down by a third, and
 * every caller closes it with a flush and a pop. Fills are laid down one row or one column at a
 * time through `PopupGeometry.fill`, so corner cuts and gradients come from per-row insets and
 * `mix`. Titles shrink to fit their width and are shifted down as they shrink.
 */
package com.teldavo.cultivation.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shared visual primitives for the popup family. */
public final class UnifiedPopupStyle {
    public static final int INK = -13678493;
    public static final int MUTED = -10456187;
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("teldavo_cultivation", "textures/gui/cultivation_mountains.png");

    private UnifiedPopupStyle() {}

    public static Font bodyFont() {
        return FontHolder.FONT;
    }

    /**
     * Holder class: Java initialises it on the first `bodyFont` call, so the single `PopupFont` is
     * built lazily and then shared.
     */
    private static final class FontHolder {
        private static final Font FONT = new PopupFont();
    }

    /**
     * Works in panel-local coordinates after the translate. The texture region is stretched over
     * the area one pixel in from each edge. A translucent wash goes over it, then `frame` draws
     * the border. `frame` opens and closes its own nested pose, so the final pop here undoes only
     * this method's translate.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280411_(BACKGROUND, 1, 1, w - 2, h - 2, 872.0F, 0.0F, 873, 901, 1745, 901);
        PopupGeometry.fill(g, 1, 1, w - 1, h - 1, -1326385930);
        frame(g, w, h);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    public static void header(GuiGraphics g, Font font, Component label, int x, int y, int w) {
        mainTitle(g, font, label, x + 7, y + 7, w - 35);
    }

    public static void mainTitle(GuiGraphics g, Font font, Component name, int x, int y, int maxWidth) {
        Component label = name.m_6881_().m_130938_(style -> style.m_131150_(TITLE).m_131136_(false));
        // The scale is capped at 1.05 and shrinks to fit. For example, with maxWidth 100 and a
        // label 200 wide, the scale is 0.5 and y moves down by (1.05-0.5)*4.5 ≈ 2.5 to keep the
        // shrunken text centred. The `max(1, …)` calls keep an empty label from dividing by zero.
        float scale = Math.min(1.05F, Math.max(1, maxWidth) / (float) Math.max(1, font.m_92852_(label)));
        title(g, font, name, x, y + ((1.05F - scale) * 4.5F), scale, -14599583);
    }

    private static void shape(GuiGraphics g, int x, int y, int right, int bottom, int cut, int color) {
        for (int row = 0; row < bottom - y; row++) {
            // The inset is the cut minus the distance to the nearest top or bottom row, which
            // chamfers all four corners. With cut 3, rows 0 to 3 are inset 3, 2, 1 and 0.
            int inset = Math.max(0, cut - Math.min(row, (bottom - y - 1) - row));
            PopupGeometry.fill(g, x + inset, y + row, right - inset, y + row + 1, color);
        }
    }

    private static void gradient(GuiGraphics g, int x, int y, int right, int bottom, int cut, int top, int base) {
        int h = bottom - y;
        for (int row = 0; row < h; row++) {
            int inset = Math.max(0, cut - Math.min(row, h - 1 - row));
            PopupGeometry.fill(g, x + inset, y + row, right - inset, y + row + 1,
                    mix(top, base, row / (float) Math.max(1, h - 1)));
        }
    }

    /** Draws the multi-layer bevel around a panel. */
    static void frame(GuiGraphics g, int w, int h) {
        // Runs at triple resolution, so rw and rh are the panel size times three.
        begin(g, 0, 0);
        int rw = w * 3;
        int rh = h * 3;
        int[] colors = {-10390656, -3089438, -788487, -2497559, -5062196};
        for (int i = 0; i < colors.length; i++) {
            // Five nested one-pixel rings, each one unit further in, with the corner cut falling
            // from 5 to 1.
            outline(g, i, i, rw - i, rh - i, Math.max(0, 5 - i), colors[i]);
        }
        int[] upper = {-7363406, -2103315, -525572, -1774608, -3681058};
        for (int i = 0; i < upper.length; i++) {
            // Five highlight rows overwrite the top edge of the rings, stopping five units short
            // of each side.
            PopupGeometry.fill(g, 5, i, rw - 5, i + 1, upper[i]);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private static void outline(GuiGraphics g, int x, int y, int right, int bottom, int cut, int color) {
        int h = bottom - y;
        for (int row = 0; row < h; row++) {
            int inset = Math.max(0, cut - Math.min(row, h - row - 1));
            int left = x + inset;
            int r = right - inset;
            // The first and last rows are filled across the full span. Every other row gets only
            // its leftmost and rightmost pixel, leaving the inside untouched.
            if (row == 0 || row == h - 1) {
                PopupGeometry.fill(g, left, y + row, r, y + row + 1, color);
            } else {
                PopupGeometry.fill(g, left, y + row, left + 1, y + row + 1, color);
                PopupGeometry.fill(g, r - 1, y + row, r, y + row + 1, color);
            }
        }
    }

    public static void card(GuiGraphics g, int x, int y, int w, int h, boolean selected) {
        begin(g, x, y);
        int rw = w * 3;
        int rh = h * 3;
        // Three layers at triple resolution: an outer border with cut 3, an inner border with cut
        // 2, then a vertical gradient face with cut 1. `selected` swaps every palette colour.
        shape(g, 0, 0, rw, rh, 3, selected ? -10184770 : -6640713);
        shape(g, 1, 1, rw - 1, rh - 1, 2, selected ? -4334610 : -2300437);
        gradient(g, 2, 2, rw - 2, rh - 2, 1,
                selected ? -2430218 : -985866,
                selected ? -3350544 : -1511437);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private static final ResourceLocation TITLE = new ResourceLocation("teldavo_cultivation", "popup_title");
    private static final float BUTTON_TEXT_SCALE = 0.82F;

    private static void begin(GuiGraphics g, int x, int y) {
        // Flushes before changing the transform so earlier draws are not affected by the new
        // scale. Each caller must flush and pop to match this push.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(1 / 3F, 1 / 3F, 1.0F);
    }

    /**
     * Interpolates each RGB channel linearly, so t=0 gives a and t=1 gives b. Red channels of 200
     * and 100 at t=0.5 give 150. Alpha is always forced opaque, so callers that need transparency
     * mask with 0x00FFFFFF and OR in their own alpha.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int green = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int blue = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return 0xFF000000 | (r << 16) | (green << 8) | blue;
    }

    /** Draws a section title banner that fades out towards the right. */
    public static void section(GuiGraphics g, Font font, Component name, int x, int y, int w) {
        begin(g, x, y);
        int rw = w * 3;
        // The banner is 36 units tall at triple scale, which is 12 GUI pixels.
        int rh = 36;
        for (int col = 0; col < rw; col++) {
            float t = col / (float) (rw - 1);
            float tone = (float) Math.pow(t, 0.88);
            // Opacity falls from 235 at the left to 235*(1-0.8)=47 at the right edge. The 2.15
            // exponent keeps most of the banner solid before the fade.
            int alpha = Math.round(235 * (1 - 0.80F * (float) Math.pow(t, 2.15)));
            // Tapers the first five columns and the last four to give chamfered ends.
            int inset = Math.max(Math.max(0, 5 - col), Math.max(0, 4 - (rw - col - 1)));
            int rgb = mix(-13349534, -3943714, tone) & 0x00FFFFFF;
            PopupGeometry.fill(g, col, inset + 1, col + 1, rh - inset - 1, (alpha << 24) | rgb);
            int edgeAlpha = Math.round(190 * (1 - 0.70F * t));
            PopupGeometry.fill(g, col, inset, col + 1, inset + 1, (edgeAlpha << 24) | 0x00D5E3EC);
            PopupGeometry.fill(g, col, inset + 1, col + 1, inset + 2, (Math.round(edgeAlpha * 0.65F) << 24) | 0x00A4B9C9);
            PopupGeometry.fill(g, col, rh - inset - 1, col + 1, rh - inset, (edgeAlpha << 24) | 0x00CCDCE6);
            PopupGeometry.fill(g, col, rh - inset - 2, col + 1, rh - inset - 1, (Math.round(edgeAlpha * 0.55F) << 24) | 0x0091A8B9);
            // Only the left half gets the decorative frame, because its alpha fades to zero by the
            // middle.
            if (col < rw / 2) sectionFrameColumn(g, col, rh, rw);
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
        // Text is drawn after the pop, in plain GUI coordinates, with 12 pixels of width reserved.
        sectionText(g, font, name, x, y, w - 12);
    }

    /** Draws a section title, returning its drawn width. */
    public static int sectionText(GuiGraphics g, Font font, Component name, int x, int y, int maxWidth) {
        Component label = name.m_6881_().m_130938_(style -> style.m_131150_(TITLE).m_131136_(false));
        // Same fit rule as `mainTitle`, capped at 0.78.
        float scale = Math.min(0.78F, Math.max(1, maxWidth) / (float) Math.max(1, font.m_92852_(label)));
        title(g, font, name, x + 6, y + 3.5F + ((0.78F - scale) * 4.5F), scale, 0xFFFFFFFF);
        // Returns the scaled width rounded up. A 100-wide label at scale 0.78 returns 78.
        return (int) Math.ceil(font.m_92852_(label) * scale);
    }

    private static void sectionFrameColumn(GuiGraphics g, int col, int h, int width) {
        // Alpha falls quadratically to zero at half the width. At a quarter width, progress is 0.5
        // and alpha is round(255*0.75)=191. Zero-alpha columns return early.
        float progress = col / (width * 0.5F);
        int alpha = Math.round(255 * Math.max(0, 1 - progress * progress));
        if (alpha == 0) return;
        for (int row = 0; row < h; row++) {
            int edge = Math.min(row, h - row - 1);
            int outerLeft = Math.max(0, 5 - edge);
            // Skips pixels outside the five-unit chamfer of the outer shape.
            if (col < outerLeft) continue;

            int innerLeft = 1 + Math.max(0, 4 - Math.min(row - 1, h - row - 2));
            int color;
            if (edge == 0 || col < innerLeft) {
                color = 8885922;
            } else {
                int faceEdge = Math.min(row - 3, h - row - 4);
                int notch = faceEdge >= 0 && faceEdge < 3
                        ? (int) Math.ceil(Math.sqrt(9 - faceEdge * faceEdge)) : 0;
                int faceLeft = 3 + notch;
                if (faceEdge < 0 || col < faceLeft) {
                    color = mix(-2103315, -4666923, row / (float) (h - 1)) & 0x00FFFFFF;
                } else if (faceEdge == 0 || col == faceLeft) {
                    // Border line of the inner face.
                    color = 9150124;
                } else {
                    // Face interior is left undrawn so the banner fill behind it shows through.
                    continue;
                }
            }
            PopupGeometry.fill(g, col, row, col + 1, row + 1, (alpha << 24) | color);
        }
    }

    private static void title(GuiGraphics g, Font font, Component name,
                              float x, float y, float scale, int color) {
        // Pushes a pose, translates to the fractional position and scales, so the text draws at
        // the origin. The text uses the TITLE font, not bold, with the shadow flag off.
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280614_(font, name.m_6881_().m_130938_(style -> style.m_131150_(TITLE).m_131136_(false)), 0, 0, color, false);
        g.m_280262_();
        g.m_280168_().m_85849_();
    }

    private static int hoverTint(int color, boolean hovered, float amount) {
        // When hovered, the colour moves toward white by `amount`. Otherwise it is returned
        // unchanged.
        return hovered ? mix(color, 0xFFFFFFFF, amount) : color;
    }

    /** Draws a button; enabled primary buttons use the blue palette. */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              Component name, boolean enabled, boolean primary,
                              boolean hovered, float maxScale) {
        boolean blue = primary && enabled;
        // A disabled button never shows hover.
        hovered &= enabled;
        begin(g, x, y);
        // Combined with `begin`'s one-third, drawing runs at one twelfth, so rw and rh are twelve
        // times the GUI size.
        g.m_280168_().m_85841_(0.25F, 0.25F, 1.0F);
        int rw = w * 12;
        int rh = h * 12;
        float referenceScale = rh / (blue ? 45.0F : 41.0F);
        // The stroke scales with height. For h=20, rh is 240 and a blue button gets
        // round(2*240/45)=11. A plain button gets round(2*240/41)=12.
        int stroke = Math.round(2.0F * referenceScale);
        int faceInset = stroke + 9;
        buttonFrame(g, rw, rh, 28, stroke,
                hoverTint(blue ? -8078348 : -1182990, hovered, 0.16F),
                hoverTint(blue ? -11367463 : -4668984, hovered, 0.16F),
                hoverTint(blue ? -13479026 : -10260355, hovered, 0.22F));
        buttonFace(g, faceInset, faceInset, rw - faceInset, rh - faceInset, 16,
                hoverTint(blue ? -13016149 : -4932156, hovered, 0.12F),
                hoverTint(blue ? -13016149 : -5523778, hovered, 0.12F),
                hoverTint(blue ? -12817739 : -5919052, hovered, 0.12F), stroke);
        g.m_280262_();
        g.m_280168_().m_85849_();
        Component label = name.m_6881_().m_130938_(style -> style.m_131150_(TITLE));
        // Text scale is the smallest of 0.82, `maxScale` and the fit to w-8.
        float scale = Math.min(Math.min(BUTTON_TEXT_SCALE, maxScale),
                Math.max(1, w - 8) / (float) Math.max(1, font.m_92852_(label)));
        title(g, font, name,
                x + ((w - font.m_92852_(label) * scale) / 2),
                y + ((h - 9 * scale) / 2) + 1,
                scale,
                !enabled ? -9338483 : blue ? 0xFFFFFFFF : -14401702);
    }

    /** Inset of a diagonal cut that steps in by four pixels every four rows. */
    private static int steppedInset(int row, int height, int cut) {
        int edge = Math.min(row, height - row - 1);
        // Cut 28 gives inset 28 for edges 0 to 3, 24 for 4 to 7, and so on, reaching 0 from edge
        // 28.
        return Math.max(0, cut - ((edge / 4) * 4));
    }

    private static void buttonFrame(GuiGraphics g, int w, int h, int cut, int stroke,
                                    int top, int base, int line) {
        // Shrinks the inner cut by (2-√2)*stroke so the diagonal border keeps roughly the stroke's
        // thickness. Stroke 11 gives round(28-6.44)=22.
        int innerCut = Math.max(0, (int) Math.round(cut - ((2.0 - Math.sqrt(2.0)) * stroke)));
        for (int row = 0; row < h; row++) {
            int inset = steppedInset(row, h, cut);
            // The top and bottom `stroke` rows are solid border. Middle rows get border to the
            // left and right of a gradient interior.
            if (row < stroke || row >= h - stroke) {
                PopupGeometry.fill(g, inset, row, w - inset, row + 1, line);
                continue;
            }
            // The inner edge is stepped relative to the inner rectangle, which is 2*stroke
            // shorter.
            int inner = stroke + steppedInset(row - stroke, h - stroke * 2, innerCut);
            PopupGeometry.fill(g, inset, row, inner, row + 1, line);
            PopupGeometry.fill(g, inner, row, w - inner, row + 1,
                    mix(top, base, row / (float) (h - 1)));
            PopupGeometry.fill(g, w - inner, row, w - inset, row + 1, line);
        }
    }

    private static void buttonFace(GuiGraphics g, int x, int y, int right, int bottom, int radius,
                                   int top, int base, int line, int lineWidth) {
        int h = bottom - y;
        for (int row = 0; row < h; row++) {
            int edge = Math.min(row, h - row - 1);
            // Circular corners: an edge row below the radius is inset by ceil(sqrt(r²-edge²)).
            // With radius 16, edge 0 is inset 16 and edge 8 is inset 14.
            int inset = edge < radius ? (int) Math.ceil(Math.sqrt(radius * radius - edge * edge)) : 0;
            int left = x + inset;
            int r = right - inset;
            int color = mix(top, base, row / (float) (h - 1));
            PopupGeometry.fill(g, left, y + row, r, y + row + 1, color);
            // A line colour of zero skips the border entirely.
            if (line != 0) {
                if (edge < lineWidth) {
                    PopupGeometry.fill(g, left, y + row, r, y + row + 1, line);
                } else {
                    int nextEdge = Math.max(0, edge - lineWidth);
                    int previousInset = nextEdge < radius
                            ? (int) Math.ceil(Math.sqrt(radius * radius - nextEdge * nextEdge)) : 0;
                    // Near the curve, the side stroke widens to the inset change across lineWidth
                    // rows, so the outline stays unbroken where the corner steps sharply.
                    int thickness = Math.max(lineWidth, previousInset - inset);
                    PopupGeometry.fill(g, left, y + row, left + thickness, y + row + 1, line);
                    PopupGeometry.fill(g, r - thickness, y + row, r, y + row + 1, line);
                }
            }
        }
    }
}
