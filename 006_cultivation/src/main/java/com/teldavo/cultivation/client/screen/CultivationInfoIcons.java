/*
 * Draws small pixel-art icons through the GuiGraphics pose stack and PopupGeometry.fill. drawTab
 * renders one of four hand-placed tab props on a 20 by 24 design grid, chosen by the key's suffix.
 * draw renders a 9 by 9 glyph picked by substring matches on a key and tinted by the glyph's
 * colour group. Both methods push a pose, translate to the target corner and scale the design grid
 * to the requested size, so each grid cell becomes one fill; they flush buffered drawing before
 * and after, then pop the pose.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;

/** Pixel-art icons for the information tabs and entries. */
public final class CultivationInfoIcons {
    /**
     * Each glyph is nine rows of nine palette digits joined by '/', so a row starts every 10
     * characters; '0' is skipped, '1' uses the dark colour and '2' the light one.
     */
    private static final String PERSON = "000111000/001222100/001222100/000111000/000010000/001111100/012221210/122222221/111111111";
    private static final String GENDER = "000111000/001000100/001020100/001000100/000111000/000010000/001111100/000010000/000010000";
    private static final String BADGE = "000010000/000121000/011111110/012222210/010111010/010010010/010111010/012222210/011111110";
    private static final String ROOT = "000010000/010010010/001010100/000111000/000010000/000010000/000111000/001010100/010010010";
    private static final String BLOOD = "000010000/000121000/000121000/001222100/012222210/012222010/012220010/001111100/000000000";
    private static final String SHIELD = "011111110/012222110/012222110/012222110/012222110/012222110/001221100/000111000/000010000";
    private static final String BALANCE = "000020000/000111000/011111110/010010010/101010101/111010111/000010000/000111000/001111100";
    private static final String AGE = "011111110/001000100/001202100/000121000/000010000/000121000/001222100/001222100/011111110";
    private static final String LIFE = "000001110/000112210/001222010/012220010/012201100/010110000/011000000/010000000/100000000";
    private static final String STAR = "000020000/000121000/000121000/111222111/022222220/001222100/001121100/012000210/010000010";
    private static final String SWORD = "000000111/000001221/000012210/000122100/100121000/010110000/001100000/010010000/100001000";
    private static final String LOTUS = "000010000/000121000/010121010/012121210/012222210/001222100/000111000/011111110/000010000";
    private static final String FLOW = "000111000/001000100/010010000/010121000/010010010/000010010/000000010/001000100/000111000";
    private static final String ANVIL = "111111111/122222210/011111100/000110000/000110000/000110000/001111000/012222100/111111110";
    private static final String FURNACE = "000111000/000121000/001111100/010222010/012121210/012010210/011111110/010000010/010000010";
    private static final String ASCEND = "000020000/000121000/001212100/012010210/000010000/000010000/000010000/011111110/000000000";
    private static final String CYCLE = "000111010/001000110/010001110/010000000/010020010/000000010/011100010/011000100/010111000";
    private static final String BOOK = "011101110/012111210/012010210/012010210/012010210/012010210/012010210/011111110/000010000";
    private CultivationInfoIcons() {}

    /** Draws a tab-specific pixel prop scaled into the given tab bounds. */
    public static void drawTab(GuiGraphics g, String key, float x, float y, int width, int height) {
        // Default colours for the sword and spell props and for the fallback prop.
        int ink = 0xFF586166, edge = 0xFF929B9E;
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        // Maps the 20 by 24 design grid onto the requested bounds; a 30 by 36 tab scales both axes
        // by 1.5.
        g.m_280168_().m_85841_(width / 20.0F, height / 24.0F, 1.0F);
        // Only the key's ending is tested, and any key that matches none of the three suffixes
        // gets the final fallback prop.
        if (key.endsWith("techniques")) {
            int blue = 0xFF285D99, highlight = 0xFF8EB6DD, page = 0xFFD1E2EF;
            PopupGeometry.fill(g, 0, 3, 2, 23, blue); PopupGeometry.fill(g, 18, 3, 20, 23, blue);
            PopupGeometry.fill(g, 2, 1, 8, 21, blue); PopupGeometry.fill(g, 8, 2, 10, 23, blue);
            PopupGeometry.fill(g, 11, 2, 17, 21, blue); PopupGeometry.fill(g, 10, 3, 12, 23, blue);
            PopupGeometry.fill(g, 2, 21, 7, 23, blue); PopupGeometry.fill(g, 7, 22, 13, 24, blue);
            PopupGeometry.fill(g, 13, 21, 18, 23, blue);
            PopupGeometry.fill(g, 2, 3, 3, 20, highlight); PopupGeometry.fill(g, 10, 4, 11, 21, highlight); PopupGeometry.fill(g, 16, 3, 17, 20, highlight);
            PopupGeometry.fill(g, 2, 20, 8, 21, page); PopupGeometry.fill(g, 12, 20, 18, 21, page);
            PopupGeometry.fill(g, 5, 5, 6, 17, page); PopupGeometry.fill(g, 4, 8, 7, 9, page); PopupGeometry.fill(g, 5, 4, 6, 6, highlight);
        } else if (key.endsWith("breakthrough")) {
            // The blade is designed around the origin and then turned 29 degrees about the point
            // (11, 11).
            g.m_280168_().m_252880_(11.0F, 11.0F, 0.0F); g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(29.0F));
            PopupGeometry.fill(g, -3, -8, 3, 7, ink); PopupGeometry.fill(g, -2, -10, 2, -8, ink); PopupGeometry.fill(g, -1, -11, 1, -10, ink);
            PopupGeometry.fill(g, -6, 4, 6, 7, ink); PopupGeometry.fill(g, -2, 7, 2, 12, ink); PopupGeometry.fill(g, -3, 11, 3, 13, ink);
            PopupGeometry.fill(g, -3, -7, -2, 3, edge);
        } else if (key.endsWith("spells")) {
            // Each pair gives the start and end column of one row, drawn from row 2 downward, so
            // the 21 spans fill rows 2 through 22.
            int[][] spans = {{8,12},{6,14},{5,15},{4,16},{4,17},{3,17},{3,18},{3,18},{3,18},{4,18},{5,18},{6,18},{6,18},{5,18},{4,17},{3,17},{2,16},{1,15},{1,14},{2,12},{4,10}};
            for (int r = 0; r < spans.length; r++) PopupGeometry.fill(g, spans[r][0], r + 2, spans[r][1], r + 3, ink);
            // Each point is the top-left corner of a 2 by 2 light block.
            int[][] seam = {{16,9},{15,11},{14,13},{12,15},{10,17},{7,19},{3,21}};
            for (int[] p : seam) PopupGeometry.fill(g, p[0], p[1], p[0] + 2, p[1] + 2, 0xFFC5CDCF);
        } else { PopupGeometry.fill(g, 3, 1, 16, 23, ink); PopupGeometry.fill(g, 2, 3, 17, 21, ink); PopupGeometry.fill(g, 4, 2, 5, 22, edge); PopupGeometry.fill(g, 6, 5, 14, 7, 0xFFCAD2D4); PopupGeometry.fill(g, 6, 11, 14, 13, 0xFFCAD2D4); PopupGeometry.fill(g, 6, 17, 14, 19, 0xFFCAD2D4); }
        g.m_280262_(); g.m_280168_().m_85849_();
    }
    /** Draws a 9×9 crisp pixel icon. Palette indices: 0 transparent, 1 dark, 2 light. */
    public static void draw(GuiGraphics g, String key, int x, int y, int size) {
        // BOOK is used when no test below matches.
        String glyph = BOOK;
        // The first match wins, so the order matters: a key containing both "spell" and
        // "efficiency" gets STAR, not LOTUS.
        if (key.contains("immortal_body")) glyph = STAR;
        else if (key.contains("gender")) glyph = GENDER;
        else if (key.contains("race")) glyph = PERSON;
        else if (key.contains("identity")) glyph = BADGE;
        else if (key.contains("spirit_root")) glyph = ROOT;
        else if (key.contains("bloodline")) glyph = BLOOD;
        else if (key.contains("form")) glyph = PERSON;
        else if (key.contains("physique") || key.contains("defense")) glyph = SHIELD;
        else if (key.contains("morality")) glyph = BALANCE;
        else if (key.contains("lifespan")) glyph = LIFE;
        else if (key.contains("age")) glyph = AGE;
        else if (key.contains("origin")) glyph = STAR;
        else if (key.contains("attack")) glyph = SWORD;
        else if (key.contains("spell")) glyph = STAR;
        else if (key.contains("efficiency")) glyph = LOTUS;
        else if (key.contains("qi_recovery")) glyph = FLOW;
        else if (key.contains("refining")) glyph = ANVIL;
        else if (key.contains("alchemy")) glyph = FURNACE;
        else if (key.contains("chance")) glyph = ASCEND;
        else if (key.contains("reincarnation") || key.contains("points")) glyph = CYCLE;

        int dark = 0xFF496477, light = 0xFF83A3B8;
        // Reference comparison works here because glyph always holds one of the constants; any
        // glyph not listed keeps the default blue-grey pair.
        if (glyph == BLOOD) { dark = 0xFF9B414B; light = 0xFFD27A7F; }
        else if (glyph == SHIELD || glyph == SWORD || glyph == ANVIL) { dark = 0xFF525F66; light = 0xFF9AA6AD; }
        else if (glyph == ROOT || glyph == LIFE || glyph == LOTUS || glyph == FLOW) { dark = 0xFF347665; light = 0xFF6FA995; }
        else if (glyph == STAR || glyph == CYCLE) { dark = 0xFF80649C; light = 0xFFB097C9; }
        else if (glyph == FURNACE) { dark = 0xFFA45A43; light = 0xFFD39566; }
        else if (glyph == BADGE || glyph == BALANCE || glyph == AGE || glyph == ASCEND) { dark = 0xFF8B743E; light = 0xFFC3A965; }

        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        // Scales the 9-cell grid to the requested size; size 18 makes each cell 2 by 2 pixels.
        g.m_280168_().m_85841_(size / 9.0F, size / 9.0F, 1.0F);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Adding 10 per row skips the '/' separators; for example, row 2, column 3 reads
                // index 23.
                char pixel = glyph.charAt(row * 10 + col);
                if (pixel != '0') PopupGeometry.fill(g, col, row, col + 1, row + 1, pixel == '2' ? light : dark);
            }
        }
        g.m_280262_();
        g.m_280168_().m_85849_();
    }
}
