/*
 * Computes vertical positions for paged sect relation rows and clips a row to a scrolling
 * viewport, as pure static arithmetic.
 */
package com.teldavo.cultivation.util;

/** Shared layout for sect relation and event rows. */
public final class SectRowLayout {
    public static final int RELATION_PAGE_SIZE = 2;
    public static final int RELATION_STEP = 70;
    public static final int RELATION_PROFILE_Y = 50;
    public static final int EVENT_HEIGHT = 27;
    public static final int EVENT_STEP = 31;

    private SectRowLayout() {
    }

    public static int relationY(int index, int page) {
        // Rows are placed relative to the page's first index: index 3 on page 1 sits at 84 + (3 -
        // 2) * 70 = 154.
        return 84 + ((index - page * RELATION_PAGE_SIZE) * RELATION_STEP);
    }

    public record Clip(int y, int height) {
    }

    public static Clip visible(int y, int height, int top, int viewportHeight) {
        int clippedTop = Math.max(y, top);
        int clippedBottom = Math.min(y + height, top + viewportHeight);
        // Height floors at 0 when the row lies outside the viewport; y=10, height=27, top=20,
        // viewport=100 gives Clip(20, 17).
        return new Clip(clippedTop, Math.max(0, clippedBottom - clippedTop));
    }
}
