/*
 * Formats a layer count as a translatable component carrying a traditional Chinese numeral, a
 * simplified variant and plain Arabic digits. chinese() splits the value into four-digit groups
 * starting from the lowest. Each group is rendered by group() and followed by its large unit, and
 * 零 is inserted wherever zeros are skipped between nonzero parts.
 */
package com.teldavo.cultivation.cultivation.realm;

import net.minecraft.network.chat.Component;

public final class QiLayerText {
    private static final String DIGITS = "零一二三四五六七八九";
    private static final String[] UNITS = {"", "萬", "億", "兆", "京"};

    private QiLayerText() {
    }

    public static Component number(long layer) {
        // Negative layers are clamped to 0 and render as 零.
        long value = Math.max(0L, layer);
        String traditional = chinese(value);
        return Component.m_237110_(
                "progression.teldavo_cultivation.layer_number",
                traditional,
                traditional.replace('萬', '万').replace('億', '亿'),
                Long.toString(value));
    }

    private static String chinese(long value) {
        if (value == 0L) {
            return "零";
        }

        // Five slots are enough: Long.MAX_VALUE splits into 922|3372|0368|5477|5807, which is five
        // groups.
        int[] groups = new int[UNITS.length];
        int count = 0;
        for (long remaining = value; remaining > 0L; remaining /= 10_000L) {
            groups[count++] = (int) (remaining % 10_000L);
        }
        StringBuilder result = new StringBuilder();
        boolean gap = false;
        for (int i = count - 1; i >= 0; --i) {
            int group = groups[i];
            if (group == 0) {
                gap = result.length() > 0;
                continue;
            }
            // A group under 1000 that follows a higher group needs a leading 零. For 10,005 the
            // groups are [5, 1], giving 一萬 and then 零五, so the result is 一萬零五.
            if (result.length() > 0 && (gap || group < 1_000)) {
                result.append('零');
            }
            result.append(group(group)).append(UNITS[i]);
            gap = false;
        }
        // A leading 一十 is shortened, so 15 becomes 十五 and 100,000 (groups [0, 10]) becomes 十萬.
        if (result.indexOf("一十") == 0) {
            result.deleteCharAt(0);
        }
        return result.toString();
    }

    /**
     * gap is only set once a digit has been written, so leading zeros emit nothing. A run of inner
     * zeros emits a single 零 (1005 gives 一千零五), and trailing zeros emit none (1200 gives 一千二百).
     */
    private static String group(int value) {
        StringBuilder result = new StringBuilder();
        boolean gap = false;
        int divisor = 1_000;
        for (String unit : new String[] {"千", "百", "十", ""}) {
            int digit = value / divisor;
            value %= divisor;
            divisor /= 10;
            if (digit == 0) {
                gap = result.length() > 0;
                continue;
            }
            if (gap) {
                result.append('零');
            }
            result.append(DIGITS.charAt(digit)).append(unit);
            gap = false;
        }
        return result.toString();
    }
}
