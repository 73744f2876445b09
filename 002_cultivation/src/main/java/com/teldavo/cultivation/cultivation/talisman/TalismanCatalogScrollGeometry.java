/*
 * Computes scrollbar layout for a grid of catalog entries: how many rows can be scrolled past, how
 * tall the thumb is, where its top sits for a given row, and which row a dragged pointer maps to.
 * thumbHeight calls maxScrollRow, and callers pass the results into thumbTop and rowForPointer,
 * which both use the same travel (track height minus thumb height), so one is the inverse of the
 * other. Bad arguments raise IllegalArgumentException instead of being clamped; only rowForPointer
 * clamps, and only its computed row.
 */
package com.teldavo.cultivation.cultivation.talisman;

/** Pure, deterministic scrollbar arithmetic for the talisman catalog. */
public final class TalismanCatalogScrollGeometry {
    private TalismanCatalogScrollGeometry() {
    }

    /**
     * Ceiling division of entries by columns gives the row count; e.g. 10 entries in 4 columns
     * make 3 rows, and with 2 visible rows the last scroll row is 1. Zero entries, or content that
     * fits, give 0.
     */
    public static int maxScrollRow(int entryCount, int columns, int visibleRows) {
        requireNonNegative("entryCount", entryCount);
        requirePositive("columns", columns);
        requirePositive("visibleRows", visibleRows);
        int totalRows = entryCount / columns;
        if (entryCount % columns != 0) {
            totalRows++;
        }
        return Math.max(0, totalRows - visibleRows);
    }

    public static int thumbHeight(int trackHeight, int entryCount, int columns, int visibleRows, int minThumbHeight) {
        requirePositive("trackHeight", trackHeight);
        requireNonNegative("entryCount", entryCount);
        requirePositive("columns", columns);
        requirePositive("visibleRows", visibleRows);
        requirePositive("minThumbHeight", minThumbHeight);
        // A minimum larger than the track could never fit, so it is rejected before any layout
        // work.
        if (minThumbHeight > trackHeight) {
            throw new IllegalArgumentException("minThumbHeight must not exceed trackHeight");
        }
        int maxScrollRow = maxScrollRow(entryCount, columns, visibleRows);
        if (maxScrollRow == 0) {
            return trackHeight;
        }
        // When content overflows, a thumb filling the whole track would leave zero travel, which
        // thumbTop and rowForPointer reject.
        if (minThumbHeight == trackHeight) {
            throw new IllegalArgumentException("minThumbHeight must leave scrollbar travel when entries overflow");
        }
        int totalRows = entryCount / columns + (entryCount % columns == 0 ? 0 : 1);
        // The thumb covers the visible share of all rows, computed in long so trackHeight *
        // visibleRows cannot overflow; e.g. a 100 px track showing 2 of 3 rows gives 66, raised to
        // minThumbHeight if smaller.
        int proportionalHeight = (int) ((long) trackHeight * visibleRows / totalRows);
        return Math.max(minThumbHeight, proportionalHeight);
    }

    public static int thumbTop(
            int trackTop,
            int trackHeight,
            int thumbHeight,
            int scrollRow,
            int maxScrollRow) {
        validateTrack(trackHeight, thumbHeight);
        requireNonNegative("maxScrollRow", maxScrollRow);
        // The row must already be in range; unlike rowForPointer, this method does not clamp.
        if (scrollRow < 0 || scrollRow > maxScrollRow) {
            throw new IllegalArgumentException("scrollRow must be between zero and maxScrollRow");
        }
        if (maxScrollRow == 0) {
            return trackTop;
        }
        int travel = trackHeight - thumbHeight;
        if (travel == 0) {
            throw new IllegalArgumentException("thumbHeight must leave scrollbar travel when maxScrollRow is positive");
        }
        // The offset grows linearly over the travel and is rounded; e.g. travel 34 at row 1 of a
        // maximum 2 gives 17, and checkedCoordinate then adds trackTop without wrapping.
        long offset = Math.round((double) travel * scrollRow / maxScrollRow);
        return checkedCoordinate(trackTop, offset);
    }

    public static int rowForPointer(
            double pointerY,
            int trackTop,
            int trackHeight,
            int thumbHeight,
            double grabOffset,
            int maxScrollRow) {
        requireFinite("pointerY", pointerY);
        requireFinite("grabOffset", grabOffset);
        validateTrack(trackHeight, thumbHeight);
        requireNonNegative("maxScrollRow", maxScrollRow);
        // grabOffset is the point inside the thumb where the pointer took hold, so it must lie
        // within the thumb.
        if (grabOffset < 0.0D || grabOffset > thumbHeight) {
            throw new IllegalArgumentException("grabOffset must be between zero and thumbHeight");
        }
        if (maxScrollRow == 0) {
            return 0;
        }
        int travel = trackHeight - thumbHeight;
        if (travel == 0) {
            throw new IllegalArgumentException("thumbHeight must leave scrollbar travel when maxScrollRow is positive");
        }
        // Subtracting the grab offset recovers the thumb top the pointer implies, which is scaled
        // back to the nearest row; e.g. travel 34 and maximum 2 with a relative top of 10 gives
        // round(0.59) = 1.
        double relativeThumbTop = pointerY - grabOffset - trackTop;
        long roundedRow = Math.round(relativeThumbTop * maxScrollRow / travel);
        // Dragging above or below the track pins the result to the first or last row instead of
        // throwing.
        if (roundedRow <= 0L) {
            return 0;
        }
        if (roundedRow >= maxScrollRow) {
            return maxScrollRow;
        }
        return (int) roundedRow;
    }

    private static void validateTrack(int trackHeight, int thumbHeight) {
        requirePositive("trackHeight", trackHeight);
        requirePositive("thumbHeight", thumbHeight);
        if (thumbHeight > trackHeight) {
            throw new IllegalArgumentException("thumbHeight must not exceed trackHeight");
        }
    }

    private static void requireNonNegative(String name, int value) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
    }

    private static void requirePositive(String name, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    private static void requireFinite(String name, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /**
     * Summing in long lets an out-of-range coordinate be reported instead of silently wrapping.
     */
    private static int checkedCoordinate(int origin, long offset) {
        long coordinate = (long) origin + offset;
        if (coordinate < Integer.MIN_VALUE || coordinate > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("scrollbar coordinate exceeds the integer range");
        }
        return (int) coordinate;
    }
}
