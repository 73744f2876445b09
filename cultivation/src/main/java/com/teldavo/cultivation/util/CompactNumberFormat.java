package com.teldavo.cultivation.util;

/**
 * Short number text for HUD lines: below 1,000 the digits, then one decimal with K, M, B, T
 * (e.g. 1,234,567 gives "1.2M", 2,000,000,000 gives "2B"). Negative numbers keep their sign.
 */
public final class CompactNumberFormat {
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Q"};

    private CompactNumberFormat() {
    }

    public static String format(long value) {
        if (value == Long.MIN_VALUE) return "-" + format(Long.MAX_VALUE);
        if (value < 0) return "-" + format(-value);
        if (value < 1000L) return Long.toString(value);
        int unit = 0;
        double scaled = value;
        while (scaled >= 1000.0D && unit < SUFFIXES.length - 1) {
            scaled /= 1000.0D;
            unit++;
        }
        double tenths = Math.floor(scaled * 10.0D) / 10.0D;
        String text = tenths == Math.floor(tenths)
                ? Long.toString((long) tenths)
                : String.format(java.util.Locale.ROOT, "%.1f", tenths);
        return text + SUFFIXES[unit];
    }
}
