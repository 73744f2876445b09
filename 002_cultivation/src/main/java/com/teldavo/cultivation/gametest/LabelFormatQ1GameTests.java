/*
 * Loads the packaged zh_tw, zh_cn and en_us language files from the classpath and checks each
 * translation key across them in one game test. For every key in the union of the three files it
 * records each problem instead of stopping at the first: a missing or non-string value, ASCII x or
 * a misplaced × as a multiplier, "??" or U+FFFD replacement text, and a placeholder signature that
 * differs from the first locale holding the key. The collected failures are reported together. A
 * multiplier formatting call and a set of known entries are then checked for exact fragments.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.util.TooltipUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/** Locale regression tests for additive multiplier and base-number display grammar. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LabelFormatQ1GameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String BATCH = "labelFormatQ1Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * The order matters: the first locale with a valid value for a key sets the reference
     * placeholder signature, and failures are recorded in this order.
     */
    private static final List<String> LOCALES = List.of("zh_tw", "zh_cn", "en_us");
    /**
     * Matches a plain number such as 25 or 1.15, or a format placeholder such as %s, %2$s or %.1f.
     */
    private static final String NUMBER = "(?:\\d+(?:\\.\\d+)?|%(?:\\d+\\$)?(?:\\.\\d+)?[sdf])";
    /**
     * Flags "1.5x", "1.5 X" and "x2", but not "max2", because an x preceded by a letter is
     * skipped.
     */
    private static final Pattern ASCII_X = Pattern.compile(NUMBER + "\\s*[xX]|(?<![A-Za-z])[xX]\\s*" + NUMBER);
    /**
     * Flags a trailing × such as "2× damage", but not "2×3" or "2×%s", where a number follows.
     */
    private static final Pattern SUFFIX_TIMES = Pattern.compile(NUMBER + "×(?!\\s*(?:\\d|%))");
    /**
     * Flags "×25%" or "×25％", but not "×25%s", because a % followed by s, d, f or a digit is read
     * as a placeholder rather than a percent sign.
     */
    private static final Pattern TIMES_PERCENT = Pattern.compile("×\\s*" + NUMBER + "\\s*[％%](?![sdf\\d])");
    /**
     * Group 1 is the explicit argument index if present and group 2 the conversion; "%%" matches
     * with conversion "%" so it can be skipped.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?(?:\\.\\d+)?([%sdf])");

    private LabelFormatQ1GameTests() {}

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 1L, m_177042_ = 40)
    public static void allLocaleLabelsUseCanonicalAdditiveMultiplierAndBaseDamageFormats(GameTestHelper helper) {
        // LinkedHashMap keeps LOCALES order, and the TreeSet sorts keys so the failure list comes
        // out the same on every run.
        Map<String, JsonObject> languages = new LinkedHashMap<>();
        for (String locale : LOCALES) languages.put(locale, packagedLanguage(locale));
        Set<String> allKeys = new TreeSet<>();
        languages.values().forEach(language -> allKeys.addAll(language.keySet()));
        List<String> failures = new ArrayList<>();

        for (String key : allKeys) {
            // Reset for each key so every key's locales are compared only with each other.
            List<String> expectedSignature = null;
            String expectedLocale = null;
            for (String locale : LOCALES) {
                JsonElement element = languages.get(locale).get(key);
                // A missing or non-string value is recorded and skipped, so it never becomes the
                // reference signature.
                if (element == null) {
                    failures.add(locale + ":" + key + " is missing");
                    continue;
                }
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    failures.add(locale + ":" + key + " is not a string");
                    continue;
                }
                String value = element.getAsString();
                reject(failures, locale, key, value, ASCII_X, "numeric ASCII x");
                reject(failures, locale, key, value, SUFFIX_TIMES, "postfix N×");
                reject(failures, locale, key, value, TIMES_PERCENT, "hybrid ×N%");
                // U+FFFD is the Unicode replacement character; together with "??" it marks text
                // that lost characters when decoded.
                if (value.contains("??") || value.indexOf('\uFFFD') >= 0) {
                    failures.add(locale + ":" + key + " contains replacement text: " + value);
                }
                List<String> actual = placeholderSignature(value);
                // The first valid locale sets the reference; if zh_tw lacks the key, zh_cn becomes
                // the reference instead.
                if (expectedSignature == null) {
                    expectedSignature = actual;
                    expectedLocale = locale;
                } else if (!expectedSignature.equals(actual)) {
                    failures.add(locale + ":" + key + " placeholder signature " + actual
                        + " differs from " + expectedLocale + ":" + expectedSignature);
                }
            }
        }
        // Only the first ten failures go into the message, so a run with 25 failures names ten of
        // them.
        helper.m_246336_(failures.isEmpty(),
            "Q1 locale format violations: " + String.join(" | ",
                failures.subList(0, Math.min(10, failures.size()))));
        // 1.7999999999999998 is what 0.9 * 2 yields in double arithmetic, and it must still
        // display as "1.8".
        helper.m_246336_("1.8".equals(
            TooltipUtils.formatMultiplier(1.7999999999999998D)),
            "Q1 dynamic factors must not expose binary floating-point tails");

        // The fragments are the same in every locale because numbers and multiplier signs are
        // shared while the surrounding words differ.
        for (String locale : LOCALES) {
            JsonObject language = languages.get(locale);
            assertContains(helper, language, locale,
                "tooltip.teldavo_cultivation.foundation.earth", "+25%", "×0.75");
            assertContains(helper, language, locale,
                "tooltip.teldavo_cultivation.weapon.spell_bonus", "+%s%%");
            assertContains(helper, language, locale,
                "tooltip.teldavo_cultivation.weapon.spell_qi_cost_reduction", "×%s");
            assertContains(helper, language, locale,
                "screen.teldavo_cultivation.attr.absorb_mult_tooltip.root", "×%s");
            assertContains(helper, language, locale,
                "physique.teldavo_cultivation.iron_marrow_body.effects", "×1.15", "×0.95");
            assertContains(helper, language, locale,
                "spell.teldavo_cultivation.wooden_guardian.attack", "22");
            assertContains(helper, language, locale,
                "spell.teldavo_cultivation.sky_splitting_sword_aura.desc", "2000 ×");
            assertContains(helper, language, locale,
                "gui.teldavo_cultivation.talisman.glyph.duration_x2", "×2");
            assertContains(helper, language, locale,
                "spell.teldavo_cultivation.blood_flame_raiment.healing_return",
                "×0.3", "×3");
        }
        LOGGER.info("Q4 GameTest PASS: alllocalelabelsusecanonicaladditivemultiplierandbasedamageformats");
        helper.m_177412_();
    }

    /**
     * Throws IllegalStateException for a missing resource or a read failure, and getAsJsonObject
     * fails if the file's top level is not a JSON object.
     */
    private static JsonObject packagedLanguage(String locale) {
        String resource = "/assets/teldavo_cultivation/lang/" + locale + ".json";
        try (InputStream stream = LabelFormatQ1GameTests.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IllegalStateException("missing packaged language " + resource);
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException exception) {
            throw new IllegalStateException("failed to load packaged language " + resource, exception);
        }
    }

    /**
     * Uses find, so a match anywhere in the value counts.
     */
    private static void reject(List<String> failures, String locale, String key, String value,
            Pattern pattern, String label) {
        if (pattern.matcher(value).find()) {
            failures.add(locale + ":" + key + " uses " + label + ": " + value);
        }
    }

    /**
     * "%s of %s" and "%2$s的%1$s" both give [1:s, 2:s], so locales may reorder arguments as long as
     * they use the same indices and conversions.
     */
    private static List<String> placeholderSignature(String value) {
        List<String> signature = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(value);
        int implicitIndex = 1;
        while (matcher.find()) {
            // A literal "%%" is skipped without consuming an implicit index.
            if ("%".equals(matcher.group(2))) continue;
            String argumentIndex = matcher.group(1) == null
                ? Integer.toString(implicitIndex++) : matcher.group(1);
            signature.add(argumentIndex + ":" + matcher.group(2));
        }
        // Sorting is what lets argument order differ between locales; the string sort is applied
        // the same way to every locale, so comparisons stay consistent.
        signature.sort(String::compareTo);
        return signature;
    }

    /**
     * Requires the key to be present as a string, then requires each fragment as a plain substring
     * of its value.
     */
    private static void assertContains(GameTestHelper helper, JsonObject language,
            String locale, String key, String... fragments) {
        JsonElement element = language.get(key);
        helper.m_246336_(element != null && element.isJsonPrimitive()
            && element.getAsJsonPrimitive().isString(), locale + ":" + key + " must be a present string");
        String value = element.getAsString();
        for (String fragment : fragments) {
            helper.m_246336_(value.contains(fragment),
                locale + ":" + key + " must contain " + fragment + "; got " + value);
        }
    }
}
