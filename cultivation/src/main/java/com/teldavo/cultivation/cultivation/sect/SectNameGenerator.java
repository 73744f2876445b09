/*
 * Turns sect names into stored tokens and back into display text. randomName draws one index from
 * a single combined range of whole names and prefix/suffix pairs. isLocalizedToken checks that a
 * token's numbers fall inside the counts below. display tries the three token patterns in order
 * and falls back to showing the string as typed. Any token that fails its range check is shown as
 * typed too.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * 生成宗门名。宗门名以与语言无关的记号存盘，显示时才按当前语言翻译：
 * <ul>
 *   <li>{@code $sect:v2:full:N}：整名，键 {@code sect.teldavo_cultivation.generated_name.full.N}（N 为 0..15）；</li>
 *   <li>{@code $sect:v2:parts:P:S}：前缀加后缀，键 {@code sect.teldavo_cultivation.generated_name.format}，
 *       参数为 {@code ...prefix.P}（0..23）与 {@code ...suffix.S}（0..7）；</li>
 *   <li>{@code $sect:v2:i18n:<key>}：直接用语言键。</li>
 * </ul>
 * 其他字符串按原样显示。
 */
public final class SectNameGenerator {
    public static final int FULL_NAMES = 16;
    public static final int PREFIXES = 24;
    public static final int SUFFIXES = 8;
    private static final String KEY = "sect.teldavo_cultivation.generated_name.";
    /**
     * Up to two digits are accepted here, so values up to 99 match. The range is checked
     * separately against FULL_NAMES, PREFIXES and SUFFIXES.
     */
    private static final Pattern FULL = Pattern.compile("\\$sect:v2:full:(\\d{1,2})");
    private static final Pattern PARTS = Pattern.compile("\\$sect:v2:parts:(\\d{1,2}):(\\d{1,2})");
    /**
     * Keys are limited to lowercase letters, digits, underscore, dot and hyphen, and no further
     * check is made.
     */
    private static final Pattern I18N = Pattern.compile("\\$sect:v2:i18n:([a-z0-9_.\\-]+)");

    private SectNameGenerator() {
    }

    /** 由种子确定地生成一个宗门名记号；同一种子总得到同一记号。 */
    public static String randomName(long seed) {
        Random random = new Random(seed);
        // The pick covers 0..207 (16 + 24*8). Values below 16 are whole names, and the rest map to
        // pairs. For example, pick 50 becomes 34, which gives prefix 4 and suffix 2.
        int pick = random.nextInt(FULL_NAMES + PREFIXES * SUFFIXES);
        if (pick < FULL_NAMES) {
            return "$sect:v2:full:" + pick;
        }
        pick -= FULL_NAMES;
        return "$sect:v2:parts:" + pick / SUFFIXES + ":" + pick % SUFFIXES;
    }

    /** 是否是可按语言显示的宗门名记号（编号须在范围内）。 */
    public static boolean isLocalizedToken(String name) {
        if (name == null) {
            return false;
        }
        Matcher full = FULL.matcher(name);
        if (full.matches()) {
            // For example, "$sect:v2:full:20" matches the pattern but is refused here.
            return Integer.parseInt(full.group(1)) < FULL_NAMES;
        }
        Matcher parts = PARTS.matcher(name);
        if (parts.matches()) {
            return Integer.parseInt(parts.group(1)) < PREFIXES && Integer.parseInt(parts.group(2)) < SUFFIXES;
        }
        return I18N.matcher(name).matches();
    }

    /** 宗门名的显示组件：记号翻译成当前语言，其余原样；null 显示为空。 */
    public static MutableComponent display(String name) {
        if (name == null) {
            return Component.m_237113_("");
        }
        Matcher full = FULL.matcher(name);
        // An out-of-range full token matches neither of the later patterns, so it ends up as
        // literal text at the final return.
        if (full.matches() && isLocalizedToken(name)) {
            return Component.m_237115_(KEY + "full." + full.group(1));
        }
        Matcher parts = PARTS.matcher(name);
        if (parts.matches() && isLocalizedToken(name)) {
            return Component.m_237110_(KEY + "format",
                    Component.m_237115_(KEY + "prefix." + parts.group(1)),
                    Component.m_237115_(KEY + "suffix." + parts.group(2)));
        }
        Matcher i18n = I18N.matcher(name);
        if (i18n.matches()) {
            return Component.m_237115_(i18n.group(1));
        }
        return Component.m_237113_(name);
    }
}
