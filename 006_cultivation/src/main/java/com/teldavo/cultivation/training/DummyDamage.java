/*
 * Formats damage numbers. tier counts powers of ten above 10, capped at 307, so 150 gives 2. color
 * uses the palette for tiers 0-7 and a golden-ratio hue step beyond. text rounds to two decimals
 * below one billion and uses scientific notation from there up.
 */
package com.teldavo.cultivation.training;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import net.minecraft.util.Mth;

public final class DummyDamage {
    private static final int[] COLORS = {0xF2F2F2, 0x75E58A, 0x55DDEC, 0x729DFF, 0xC785FF, 0xFFC75C, 0xFF8459, 0xFF557B};
    private DummyDamage() {}

    public static int tier(double value) {
        int t = 0;
        for (double upper = 10; value > upper && t < 307; t++, upper *= 10);
        return t;
    }

    public static int color(double value) {
        int t = tier(value);
        return t < COLORS.length ? COLORS[t] : (Mth.m_14169_((float)(t * .61803398875 % 1), .55F, 1) & 0xFFFFFF);
    }

    public static String text(double value) {
        return value < 1_000_000_000 ? BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                : String.format(Locale.ROOT, "%.2e", value);
    }
}
