/*
 * Draws small 9x9 pixel-art status icons by turning each shape character into one filled square.
 * drawHealth sets up a scaled, offset transform and then calls draw, which maps each character to
 * a colour from the palette or a fixed constant and emits four vertices per visible pixel.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public final class StatusBarIcons {
    /**
     * Width and height of every Kind grid, in pixels; draw reads exactly this many rows and
     * characters per row.
     */
    private static final int SIZE = 9;
    private static final int OUTLINE = 0xFF18100E;

    private StatusBarIcons() {}

    /**
     * Divides size by 9F so one grid pixel becomes size/9 units wide, e.g. size 18 gives 2-unit
     * pixels, with the icon's corner placed at (x, y). The push and pop calls around it keep that
     * transform from leaking into later drawing.
     */
    public static void drawHealth(GuiGraphics graphics, int x, int y, int size) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0F);
        graphics.m_280168_().m_85841_(size / 9F, size / 9F, 1F);
        draw(graphics, Kind.HEALTH, 0, 0, StatusBarPainter.Palette.HEALTH);
        graphics.m_280168_().m_85849_();
    }

    /**
     * x and y are the icon's top-left corner in the current transform's units; each grid cell
     * covers one unit.
     */
    static void draw(GuiGraphics graphics, Kind kind, int x, int y, StatusBarPainter.Palette palette) {
        String[] p = kind.pixels;
        VertexConsumer consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Each shade character maps to an ARGB colour; 0 leaves the pixel transparent.
                int color = switch (p[row].charAt(col)) {
                    case 'h' -> palette.highlight;
                    case 'm' -> palette.top;
                    case 'd' -> palette.bottom;
                    case 'o' -> OUTLINE;
                    case 'w' -> 0xFFFFF1CB;
                    // 'r' is the only shade whose colour depends on the palette, with HUNGER
                    // getting its own value.
                    case 'r' -> palette == StatusBarPainter.Palette.HUNGER ? 0xFF797039 : 0xFFB45E3A;
                    case 'n' -> 0xFF573A28;
                    case 's' -> 0xFFC28C58;
                    case 'b' -> 0xFFC3B99B;
                    case 'c' -> 0xFFE5FAFF;
                    default -> 0;
                };
                // Skipping zero is how '.' and any unknown character stay transparent; a palette
                // colour that is exactly 0 would also be skipped.
                if (color == 0) continue;
                // The four corners of the cell's unit square. For x=10, y=20, row 2, col 3 they
                // are (14,23), (14,22), (13,22), (13,23).
                consumer.m_252986_(matrix, x + col + 1, y + row + 1, 0F).m_193479_(color).m_5752_();
                consumer.m_252986_(matrix, x + col + 1, y + row, 0F).m_193479_(color).m_5752_();
                consumer.m_252986_(matrix, x + col, y + row, 0F).m_193479_(color).m_5752_();
                consumer.m_252986_(matrix, x + col, y + row + 1, 0F).m_193479_(color).m_5752_();
            }
        }
        graphics.m_280262_();
    }

    /**
     * Each shape must have at least SIZE rows of at least SIZE characters, or draw throws while
     * indexing.
     */
    enum Kind {
        HEALTH(
                "..oo.oo..",
                ".ohhommo.",
                "ohhmmmddo",
                "ohmmmmddo",
                "ommmmmddo",
                ".ommmddo.",
                "..omddo..",
                "...odo...",
                "....o...."
        ),
        /**
         * Passes HEALTH's array itself, so both constants share the same pixel rows.
         */
        ABSORPTION(HEALTH.pixels),
        FOOD(
                "..ooo....",
                ".ohmmo...",
                "ohmrmdo..",
                "omrrmdo..",
                ".omddo...",
                "..oddoo..",
                "...oobwo.",
                ".....obwo",
                "......oo."
        ),
        ARMOR(
                ".oo...oo.",
                "ohmo.ohmo",
                "ohmmomddo",
                "ohhmmmddo",
                ".ohmmddo.",
                ".ohmmddo.",
                ".ommmddo.",
                ".odddddo.",
                "..ooooo.."
        ),
        TOUGHNESS(
                ".ooooooo.",
                "ohhmmmddo",
                "ohmohmddo",
                "ohmhmmddo",
                "ommhmmddo",
                ".ommdddo.",
                "..omddo..",
                "...odo...",
                "....o...."
        ),
        AIR(
                "...ooo...",
                "..ohhmo..",
                ".oh...do.",
                "oh.cc..do",
                "oh.c...do",
                "om.....do",
                ".od...do.",
                "..odddo..",
                "...ooo..."
        ),
        MOUNT(
                "...o.o...",
                "..onsso..",
                ".onssbso.",
                "onssosso.",
                "onsbbsso.",
                "onssooos.",
                ".onssso..",
                ".onssso..",
                "..ooooo.."
        ),
        ;

        final String[] pixels;

        Kind(String... pixels) {
            this.pixels = pixels;
        }
    }
}
