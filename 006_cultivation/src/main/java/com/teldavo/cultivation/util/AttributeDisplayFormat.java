/*
 * Formats attribute rates for display as short decimal strings.
 */
package com.teldavo.cultivation.util;

import java.util.Locale;

/**
 * 属性数值的展示格式。
 */
public final class AttributeDisplayFormat {
    private AttributeDisplayFormat() {
    }

    /** 例如：10.0 -> "10"，12.5 -> "12.5"。 */
    public static String rate(double rate) {
        // Values within 0.0001 of a whole number print as that integer, so 2.99996 gives "3".
        // Other values keep two trimmed decimals, so 3.14159 gives "3.14" and 0.1 gives "0.1".
        if (Math.abs(rate - Math.rint(rate)) < 0.0001D) {
            return Long.toString((long) Math.rint(rate));
        }

        // 保留两位小数，再去掉末尾的 0 和多余的小数点。
        return String.format(Locale.ROOT, "%.2f", rate)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }
}
