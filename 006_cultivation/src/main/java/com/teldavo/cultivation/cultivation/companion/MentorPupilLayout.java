/*
 * Computes the pixel layout of the mentor pupil screen: a centred panel holding a square map on
 * the left and a list of fixed-height rows starting at the map's top edge. fit builds the layout
 * once per screen size, and rowY, rowAt and mapContains then share those numbers for drawing and
 * hit tests.
 */
package com.teldavo.cultivation.cultivation.companion;

public record MentorPupilLayout(int x, int y, int width, int height, int mapX, int mapY,
                                int mapSize, int listX, int listWidth, int visibleRows) {
    public static final int ROW_HEIGHT = 44;

    /**
     * Example for an 800 by 500 screen: panel 620 by 368 at 90,66; map 256 square at 118,114; list
     * at x 402, 296 wide; (368 - 88) / 44 gives 6 visible rows. The map side stays between 48 and
     * 256 and is also limited by h - 104 and w - 248.
     */
    public static MentorPupilLayout fit(int width, int height) {
        int w = Math.min(620, width - 12), h = Math.min(368, height - 12);
        int map = Math.max(48, Math.min(256, Math.min(h - 104, w - 248))), x = (width - w) / 2,
                y = (height - h) / 2, mx = x + 28, my = y + 48, lx = mx + map + 28;
        return new MentorPupilLayout(x, y, w, h, mx, my, map, lx, x + w - 12 - lx,
                Math.max(1, (h - 88) / ROW_HEIGHT));
    }

    public int rowY(int visibleIndex) {
        return mapY + visibleIndex * ROW_HEIGHT;
    }

    /**
     * Returns -1 outside the list area, in its last 10 pixels on the right, or for a row beyond
     * total; otherwise the scroll offset plus the row under the cursor.
     */
    public int rowAt(double mx, double my, int scroll, int total) {
        if (mx < listX || mx >= listX + listWidth - 10 || my < mapY ||
                my >= mapY + visibleRows * ROW_HEIGHT) return -1;
        int index = scroll + (int) ((my - mapY) / ROW_HEIGHT);
        return index < total ? index : -1;
    }

    public boolean mapContains(double mx, double my) {
        return mx >= mapX && mx < mapX + mapSize && my >= mapY && my < mapY + mapSize;
    }
}
