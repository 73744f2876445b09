package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;

/** Sect scale with levels 1-5. */
public enum SectScale {
    TINY, SMALL, MEDIUM, LARGE, GRAND;
    /**
     * Levels follow declaration order, so reordering the constants changes levels.
     */
    public int level() { return ordinal() + 1; }
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static SectScale fromLevel(int level) {
        // Out-of-range levels clamp: 0 gives TINY, 9 gives GRAND.
        return values()[Math.max(1, Math.min(values().length, level)) - 1];
    }

    /** Two points for an array, plus one each for a radius of at least 130 and at least 175. */
    public static int naturalPowerScore(boolean hasArray, int radius) {
        return (hasArray ? 2 : 0) + (radius >= 130 ? 1 : 0) + (radius >= 175 ? 1 : 0);
    }

    /** The higher of the natural score plus one and the core level. */
    public static SectScale resolve(boolean hasArray, int radius, int coreLevel) {
        // An array with radius 150 scores 3, which gives LARGE.
        return fromLevel(Math.max(naturalPowerScore(hasArray, radius) + 1, coreLevel));
    }
}
