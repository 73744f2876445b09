/*
 * Splits a column pair between a bone-age cell and a lifespan cell by moving their shared boundary
 * right by a shift of at most MAX_SHIFT pixels. Every method recomputes the shift from the same
 * two inputs, so the lifespan cell's right edge, x + 2 * col3Width + COLUMN_GAP, stays where it is
 * whatever the shift.
 */
package com.teldavo.cultivation.client.screen;

/** Shared width rules for the bone-age and lifespan cells of an age row. */
public final class AttributeAgeRowLayout {
    public static final int VALUE_OFFSET = 44;
    public static final float PREFERRED_SCALE = 0.64F;
    public static final float MIN_SCALE = 0.5F;
    public static final int COLUMN_GAP = 10;
    public static final int CELL_GAP = 4;
    public static final int MAX_SHIFT = 12;

    private AttributeAgeRowLayout() {}

    /**
     * The shift is the room left after VALUE_OFFSET minus the scaled lifespan width plus one,
     * clamped to 0..MAX_SHIFT; for col3Width 100 and width 50 that is 56 - 33 = 23, clamped to 12.
     */
    public static int shift(int col3Width, int lifespanFullWidth) {
        int longest = Math.max(0, lifespanFullWidth);
        int available = Math.max(0, col3Width - VALUE_OFFSET);
        int fit = (int) Math.ceil(longest * PREFERRED_SCALE) + 1;
        return Math.max(0, Math.min(MAX_SHIFT, available - fit));
    }

    public static int boneAgeWidth(int col3Width, int lifespanFullWidth) {
        return col3Width + COLUMN_GAP - CELL_GAP + shift(col3Width, lifespanFullWidth);
    }

    public static int lifespanX(int x, int col3Width, int lifespanFullWidth) {
        return x + col3Width + COLUMN_GAP + shift(col3Width, lifespanFullWidth);
    }

    public static int lifespanWidth(int col3Width, int lifespanFullWidth) {
        return col3Width - shift(col3Width, lifespanFullWidth);
    }
}
