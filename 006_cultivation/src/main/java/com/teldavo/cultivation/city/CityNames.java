/*
 * Builds city names from a prefix and a suffix joined by a dot, and checks and shows them. token
 * picks both parts from the fixed lists using java.util.Random seeded from the given seed, so the
 * same seed always gives the same token; 24 prefixes and 24 suffixes allow 576 names. component
 * turns a token into a translatable text built from one key per part.
 */
package com.teldavo.cultivation.city;

import java.util.List;
import java.util.Random;

import net.minecraft.network.chat.Component;

/** City names are kept as stable prefix.suffix tokens resolved through translation keys. */
public final class CityNames {
    private static final List<String> PREFIXES = List.of(
            "yun", "qing", "cang", "yu", "jin", "ming", "an", "ning", "chang", "yong", "ling", "bi",
            "xuan", "bai", "chi", "zi", "feng", "song", "zhu", "lan", "xing", "yue", "hai", "tian");
    private static final List<String> SUFFIXES = List.of(
            "que", "zhou", "ling", "chuan", "quan", "lin", "gu", "jin", "tai", "ze", "gang", "feng",
            "yuan", "an", "he", "shan", "hu", "pu", "ting", "yang", "xi", "ping", "wan", "qiao");
    private static final String KEY = "city.teldavo_cultivation.name.";

    private CityNames() {}

    public static String token(long seed) {
        // The seed is mixed with a fixed constant before the two draws, prefix first and then
        // suffix.
        Random random = new Random(seed ^ 0x434954594e414d45L); // "CITYNAME"
        return PREFIXES.get(random.nextInt(PREFIXES.size())) + '.' + SUFFIXES.get(random.nextInt(SUFFIXES.size()));
    }

    public static boolean isValidToken(String token) {
        if (token == null) return false;
        int dot = token.indexOf('.');
        // Needs exactly one dot with a non-empty prefix before it, and both parts must be on the
        // lists: yun.que passes, yun.que.x and .que fail.
        return dot > 0 && dot == token.lastIndexOf('.')
                && PREFIXES.contains(token.substring(0, dot))
                && SUFFIXES.contains(token.substring(dot + 1));
    }

    public static Component component(String token) {
        // Invalid or null tokens show as the unknown key and never fail.
        if (!isValidToken(token)) return Component.m_237115_(KEY + "unknown");
        int dot = token.indexOf('.');
        return Component.m_237110_(KEY + "format",
                Component.m_237115_(KEY + "prefix." + token.substring(0, dot)),
                Component.m_237115_(KEY + "suffix." + token.substring(dot + 1)));
    }

    /**
     * Returns the List.of lists themselves, which cannot be modified.
     */
    public static List<String> prefixIds() { return PREFIXES; }
    public static List<String> suffixIds() { return SUFFIXES; }
}
