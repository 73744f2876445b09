/*
 * Derives the breakthrough panel's vertical regions from its top edge and bounds content
 * scrolling. regions() places a content viewport above a fixed-height action row, and the scroll
 * methods measure rendered content against that viewport's height.
 */
package com.teldavo.cultivation.cultivation;

/** Pure breakthrough panel layout math. */
public final class BreakthroughLayoutRules {
    public static final int CONTENT_TOP_OFFSET = 36;
    public static final int ACTION_BUTTON_TOP_OFFSET = 174;
    public static final int ACTION_BUTTON_HEIGHT = 18;
    public static final int CONTENT_ACTION_GAP = 4;
    public static final int SCROLL_STEP_PIXELS = 12;

    private BreakthroughLayoutRules() {}

    /**
     * With panelTop 0, content spans 36 to 170 (button top 174 minus the gap of 4) and the buttons
     * span 174 to 192.
     */
    public static Regions regions(int panelTop) {
        int contentTop = panelTop + CONTENT_TOP_OFFSET;
        int buttonTop = panelTop + ACTION_BUTTON_TOP_OFFSET;
        return new Regions(
                contentTop,
                buttonTop - CONTENT_ACTION_GAP,
                buttonTop,
                buttonTop + ACTION_BUTTON_HEIGHT);
    }

    /** Maximum scroll offset for the rendered content height. */
    public static int maxScrollPixels(int panelTop, int renderedContentHeight) {
        // For that 134-pixel viewport, content 200 tall gives 66; content that fits gives 0.
        return Math.max(0, renderedContentHeight - regions(panelTop).contentHeight());
    }

    public static int clampScrollPixels(int panelTop, int renderedContentHeight, int requested) {
        // Negative requests become 0, and oversized ones become the limit.
        return Math.max(0, Math.min(requested, maxScrollPixels(panelTop, renderedContentHeight)));
    }

    public record Regions(
            int contentTop,
            int contentBottom,
            int buttonTop,
            int buttonBottom) {
        public Regions {
            if (contentBottom < contentTop) {
                throw new IllegalArgumentException("content viewport has negative height");
            }
            if (buttonBottom < buttonTop) {
                throw new IllegalArgumentException("button region has negative height");
            }
        }

        public int contentHeight() { return contentBottom - contentTop; }

        /** Whether the viewport keeps the full gap above the action row. */
        public boolean hasStrictSeparation() {
            // Regions from regions() meet this exactly; only hand-built ones can fail.
            return contentBottom <= buttonTop - CONTENT_ACTION_GAP;
        }

        public boolean contentContains(double y) {
            return y >= contentTop && y < contentBottom;
        }

        public boolean overlapsButton(int top, int bottom) {
            // Spans that merely touch the button row's edge do not overlap.
            return top < buttonBottom && bottom > buttonTop;
        }
    }
}
