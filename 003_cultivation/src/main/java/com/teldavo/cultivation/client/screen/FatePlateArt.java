/*
 * Drawing helpers used by FateSettingsScreen. They build pixel primitives (lines, diamonds,
 * rounded rectangles and 9x9 bitmap icons) out of solid one-row fills. Composite panels layer a
 * shadow, an edge and a fill, and two button subclasses paint themselves with those primitives
 * instead of the stock look. Rounded shapes are built row by row, each row inset by how far a
 * circle of the given radius falls short at that height. shell also clips a translucent landscape
 * texture into its rounded panel through per-row scissor bands, which scissor maps through the
 * current pose matrix so the clip follows any scale or translation already pushed.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class FatePlateArt {
    /**
     * ARGB colors with full alpha, shared by the panels and buttons below.
     */
    static final int GOLD = 0xFF8A6B1F;
    static final int EDGE = 0xFFE0D4B8;
    static final int TEXT = 0xFF2E2818;
    static final int SECONDARY = 0xFF6B5F49;
    static final int DAI = 0xFF3D5A63;
    private static final ResourceLocation LANDSCAPE =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                    "textures/gui/fate_landscape.png");
    // Nine rows of nine bits each; the highest bit is the leftmost pixel.
    enum HeadingIcon {
        IDENTITY(0b111000, 0b1000100, 0b1000100, 0b111000, 0b0, 0b1111100, 0b10000010, 0b10000010, 0b11111110),
        SPIRIT_ROOT(0b1111, 0b110001, 0b1100001, 0b1001010, 0b10010100, 0b10001000, 0b1110000, 0b1000000, 0b10000000),
        PHYSIQUE(0b1000100, 0b11101110, 0b111111111, 0b110111011, 0b11111110, 0b1111100, 0b111000, 0b1111100, 0b1101100),
        BLOODLINE(0b10000010, 0b11000110, 0b1000100, 0b111000, 0b10000, 0b111000, 0b1000100, 0b11000110, 0b10000010),
        ORIGIN(0b100000, 0b1010000, 0b10001000, 0b10001010, 0b100010101, 0b100100001, 0b100000001, 0b111111111, 0b0);
        private final int[] rows;
        HeadingIcon(int... rows) { this.rows = rows; }
    }

    private FatePlateArt() {}

    /**
     * Scales the pose so each bit becomes height/9 pixels square, e.g. height 18 gives 2x2 per
     * bit. The push and pop keep that scale from leaking into later draws.
     */
    static void headingIcon(GuiGraphics g, HeadingIcon icon, int x, int y, int height, int color) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        float s = height / 9.0F;
        g.m_280168_().m_85841_(s, s, 1);
        // Rows written with fewer than nine binary digits leave their left columns empty, e.g.
        // 0b111000 lights only columns 3 to 5.
        for (int y9 = 0; y9 < 9; y9++) for (int x9 = 0; x9 < 9; x9++)
            if ((icon.rows[y9] & (1 << (8 - x9))) != 0) g.m_280509_(x9, y9, x9 + 1, y9 + 1, color);
        g.m_280168_().m_85849_();
    }

    static void line(GuiGraphics g, int x, int y, int x2, int y2, int color) {
        // Steps along the longer axis so no step skips a pixel. For example, (0,0) to (4,2) plots
        // 5 points whose y values round from 0, 0.5, 1, 1.5, 2 to 0, 1, 1, 2, 2.
        int steps = Math.max(Math.abs(x2 - x), Math.abs(y2 - y));
        for (int i = 0; i <= steps; i++) {
            // When both ends coincide, steps is 0; t stays 0 to avoid dividing by zero, and the
            // single point is plotted.
            float t = steps == 0 ? 0 : i / (float) steps;
            int px = Math.round(x + (x2 - x) * t);
            int py = Math.round(y + (y2 - y) * t);
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    static void diamond(GuiGraphics g, int x, int y, int r, int color) {
        // Each row reaches r - |row| to either side of x, so r = 2 draws rows 1, 3, 5, 3 and 1
        // pixels wide.
        for (int row = -r; row <= r; row++) {
            int w = r - Math.abs(row);
            g.m_280509_(x - w, y + row, x + w + 1, y + row + 1, color);
        }
    }

    static void rounded(GuiGraphics g, int x, int y, int w, int h, int radius, int color) {
        // The radius is capped at half the shorter side so opposite corners cannot overlap, e.g. w
        // = 20, h = 10 and radius 9 gives 5.
        int r = Math.min(radius, Math.min(w, h) / 2);
        for (int row = 0; row < h; row++) {
            // dy is the vertical distance from the row's center to the corner circle's center, and
            // is set only for the top and bottom r rows. Middle rows get 0 and run full width.
            float dy = row < r ? r - row - 0.5F : row >= h - r ? row - (h - r) + 0.5F : 0;
            // Inset is how far the circle edge sits in from the side at that height, rounded up.
            // For example, r = 9 on the top row gives dy = 8.5 and ceil(9 - sqrt(81 - 72.25)) =
            // ceil(6.04) = 7.
            int inset = dy == 0 ? 0 : (int)Math.ceil(r - Math.sqrt(r * r - dy * dy));
            g.m_280509_(x + inset, y + row, x + w - inset, y + row + 1, color);
        }
    }

    static void surface(GuiGraphics g, int x, int y, int w, int h, int r, int fill, int edge) {
        // The edge shape is drawn first, then the fill one pixel smaller on each side with a
        // radius one less, which leaves a 1 px border.
        rounded(g, x, y, w, h, r, edge);
        rounded(g, x + 1, y + 1, w - 2, h - 2, r - 1, fill);
    }

    static void shell(GuiGraphics g, int x, int y, int w, int h) {
        // Translucent shadow shifted 2 right and 3 down, drawn first so the panel covers all but
        // its offset rim.
        rounded(g, x + 2, y + 3, w, h, 9, 0x33000000);
        surface(g, x, y, w, h, 9, 0xFFF4EDDE, EDGE);
        // Blending plus a shader alpha of 0.38 make the texture translucent over the panel fill.
        // Both are reset at the end so later draws are not affected.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1, 1, 1, 0.38F);
        int r = 8;
        // The top and bottom 8 rows are clipped one row at a time with the same inset formula as
        // rounded, so the texture follows the curve of the radius-8 fill. Each band draws the
        // whole image, but only one row of it shows.
        for (int row = 0; row < r; row++) {
            float dy = r - row - 0.5F;
            int inset = (int) Math.ceil(r - Math.sqrt(r * r - dy * dy));
            for (int yy : new int[] {y + 1 + row, y + h - 2 - row}) {
                scissor(g, x + 1 + inset, yy, x + w - 1 - inset, yy + 1);
                g.m_280411_(LANDSCAPE, x + 1, y + 1, w - 2, h - 2, 0.0F, 0.0F, 1024, 683, 1024, 683);
                g.m_280618_();
            }
        }
        // Between the curved bands, the middle part is clipped as one straight-sided rectangle.
        scissor(g, x + 1, y + 1 + r, x + w - 1, y + h - 1 - r);
        g.m_280411_(LANDSCAPE, x + 1, y + 1, w - 2, h - 2, 0.0F, 0.0F, 1024, 683, 1024, 683);
        g.m_280618_();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    static void scissor(GuiGraphics g, int x, int y, int x2, int y2) {
        // Both corners go through the current pose matrix before reaching m_280588_, so the clip
        // matches shapes drawn under a scale, e.g. a 0.5 scale maps (100, 40) to (50, 20).
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        Vector3f a = matrix.transformPosition(new Vector3f(x, y, 0));
        Vector3f b = matrix.transformPosition(new Vector3f(x2, y2, 0));
        g.m_280588_(Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y));
    }

    /**
     * Draws a mirrored ornament on each side of a title centered on cx. Each is a 66 px rule
     * starting 14 px past the title's half-width and running outward, with a small hook bent back
     * toward the title at its inner end.
     */
    static void titleRule(GuiGraphics g, int cx, int y, int halfTitle) {
        for (int side : new int[] {-1, 1}) {
            int end = cx + side * (halfTitle + 14);
            g.m_280509_(Math.min(end, end + side * 65), y, Math.max(end, end + side * 65) + 1, y + 1, 0xFFD8C9A2);
            line(g, end, y, end, y - 3, 0xFFC9B375);
            line(g, end, y - 3, end - side * 4, y - 3, 0xFFC9B375);
            line(g, end - side * 4, y - 3, end - side * 4, y + 3, 0xFFC9B375);
            line(g, end - side * 4, y + 3, end + side * 2, y + 3, 0xFFC9B375);
        }
    }

    /**
     * A very faint shadow 2 px lower, then a near-white surface with a radius-10 edge.
     */
    static void card(GuiGraphics g, int x, int y, int w, int h, int accent) {
        rounded(g, x, y + 2, w, h, 10, 0x0D6B5F49);
        surface(g, x, y, w, h, 10, 0xFFFFFFFB, EDGE);
    }

    /**
     * Seven rows form a flat ellipse whose half-width is r * 0.55 scaled by sqrt(1 - row²/16),
     * e.g. r = 40 gives 22 at row 0 and 14 at rows ±3.
     */
    static void pedestal(GuiGraphics g, int cx, int y, int r) {
        for (int row = -3; row <= 3; row++) {
            int half = (int)(Math.sqrt(1 - row * row / 16.0F) * r * 0.55);
            g.m_280509_(cx - half, y + row, cx + half, y + row + 1, 0x0C6B5F49);
        }
    }

    /**
     * Replaces the whole JadeButton look with just an X of two diagonals, gold while m_198029_()
     * is true.
     */
    static final class CloseButton extends JadeButton {
        CloseButton(int x, int y, int w, int h, Component message, OnPress press) {
            super(x, y, w, h, message, press);
        }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            int color = m_198029_() ? GOLD : SECONDARY;
            // The X spans a 7x7 area offset 5 right and 4 down from the button's corner.
            line(g, m_252754_() + 5, m_252907_() + 4, m_252754_() + 12, m_252907_() + 11, color);
            line(g, m_252754_() + 12, m_252907_() + 4, m_252754_() + 5, m_252907_() + 11, color);
        }
    }

    static class JadeButton extends Button {
        private boolean primary;
        /**
         * Boxed so null can mean unset; while unset, the disabled state doubles as the highlighted
         * look.
         */
        private Boolean selected;
        JadeButton(int x, int y, int w, int h, Component message, OnPress press) {
            super(x, y, w, h, message, press, Button.f_252438_);
        }
        /**
         * Both setters return this so they can be chained after construction.
         */
        JadeButton selected(boolean value) { selected = value; return this; }
        JadeButton primary() { primary = true; return this; }
        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            boolean hot = m_198029_() && f_93623_;
            boolean highlighted = selected == null ? !f_93623_ : selected;
            // Primary buttons always get the dark fill, darker when hot. Otherwise highlighted
            // takes precedence over hot, which takes precedence over plain near-white.
            int fill = primary ? (hot ? 0xFF2A444C : DAI) : highlighted ? 0xFFF7F2E6 : hot ? 0xFFF1E8D4 : 0xFFFFFFFB;
            int edge = primary ? 0xFF718071 : highlighted ? 0xFFC9B375 : EDGE;
            // The radius is capped at half the height, e.g. a 19 px tall button gets 9.
            surface(g, m_252754_(), m_252907_(), f_93618_, f_93619_, Math.min(10, f_93619_ / 2), fill, edge);
            Font font = Minecraft.m_91087_().f_91062_;
            // Shrinks text wider than the button minus 14 px of padding but never enlarges it,
            // e.g. width 48 and text 50 wide give 34 / 50 = 0.68. Math.max(1, …) avoids dividing
            // by zero for empty text.
            float scale = Math.min(1.0F, (f_93618_ - 14.0F) / Math.max(1, font.m_92852_(m_6035_())));
            g.m_280168_().m_85836_();
            // Moves to the horizontal center and centers the scaled 8 px text height, so the text
            // is drawn at minus half its width in scaled space.
            g.m_280168_().m_252880_(m_252754_() + f_93618_ / 2.0F, m_252907_() + (f_93619_ - 8 * scale) / 2.0F, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            g.m_280614_(font, m_6035_(), -font.m_92852_(m_6035_()) / 2, 0,
                    primary ? 0xFFF6EFDE : highlighted ? GOLD : !f_93623_ ? SECONDARY : DAI, false);
            g.m_280168_().m_85849_();
        }
    }

}
