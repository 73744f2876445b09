/*
 * Puts player-typed creation names into a canonical form, and builds a fallback name from a plan's
 * use mode and glyphs when no name is given. An explicit name is trimmed and must be at most 32
 * characters with no ISO control characters. The fallback starts from a list of translation keys,
 * mode key first and then one per glyph, which both the Component and the String overloads
 * assemble with " -> " between entries.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** Presentation policy for editable creation names and default glyph-chain fallbacks. */
public final class TalismanCreationNamePolicy {
    public static final int MAX_EXPLICIT_NAME_LENGTH = 32;
    private static final String MODE_KEY_PREFIX = "gui.teldavo_cultivation.talisman.mode.";
    private static final String SPELL_MODE_KEY_PREFIX =
            "gui.teldavo_cultivation.talisman.spell.mode.";
    private static final String UNKNOWN_GLYPH_KEY =
            "gui.teldavo_cultivation.talisman.glyph.unknown";

    private TalismanCreationNamePolicy() {}

    /** Returns the canonical authored name, or {@code ""} for automatic naming. */
    public static String normalizeExplicitName(String raw) {
        // Null counts as empty, which means automatic naming. Length is checked after trimming and
        // counts UTF-16 chars, so "  abc  " passes as "abc".
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.length() > MAX_EXPLICIT_NAME_LENGTH) {
            throw new IllegalArgumentException("Authored creation name is too long");
        }
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isISOControl(normalized.charAt(index))) {
                throw new IllegalArgumentException(
                        "Authored creation name contains control characters");
            }
        }
        return normalized;
    }

    /**
     * Applies the same rules as normalizeExplicitName, but reports the result as a boolean instead
     * of an exception.
     */
    public static boolean isEditableText(String value) {
        try {
            normalizeExplicitName(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static Component displayName(String explicitName, TalismanPlan plan) {
        return displayName(explicitName, plan, TalismanDrawingContext.TALISMAN);
    }

    public static Component displayName(
            String explicitName, TalismanPlan plan, TalismanDrawingContext context) {
        // An invalid explicit name throws here; it does not fall back to the chain name.
        String normalized = normalizeExplicitName(explicitName);
        if (!normalized.isEmpty()) return Component.m_237113_(normalized);
        return defaultChainName(plan, context);
    }

    public static Component defaultChainName(TalismanPlan plan) {
        return defaultChainName(plan, TalismanDrawingContext.TALISMAN);
    }

    public static Component defaultChainName(
            TalismanPlan plan, TalismanDrawingContext context) {
        // After these checks the key list always holds the mode key, so keys.get(0) below cannot
        // fail.
        if (plan == null || plan.useMode() == null) return Component.m_237119_();
        List<String> keys = defaultChainTranslationKeys(plan, context);
        MutableComponent chain = Component.m_237115_(keys.get(0));
        for (int index = 1; index < keys.size(); index++) {
            chain.m_7220_(Component.m_237113_(" -> "));
            chain.m_7220_(Component.m_237115_(keys.get(index)));
        }
        return chain;
    }

    public static String defaultChainName(
            TalismanPlan plan, Function<String, String> translationResolver) {
        // Always uses the TALISMAN context, and a null plan or mode gives an empty string. A null
        // translation stops the call with NullPointerException rather than joining "null".
        Objects.requireNonNull(translationResolver, "translationResolver");
        List<String> resolved = new ArrayList<>();
        for (String key : defaultChainTranslationKeys(
                plan, TalismanDrawingContext.TALISMAN)) {
            resolved.add(Objects.requireNonNull(
                    translationResolver.apply(key),
                    "translationResolver returned null"));
        }
        return String.join(" -> ", resolved);
    }

    private static List<String> defaultChainTranslationKeys(
            TalismanPlan plan, TalismanDrawingContext context) {
        if (plan == null || plan.useMode() == null) return List.of();
        // A null context falls back to TALISMAN. Only SPELL switches to the spell prefix, which is
        // then followed by the mode's serializedName.
        TalismanDrawingContext safeContext = context == null
                ? TalismanDrawingContext.TALISMAN : context;
        List<String> keys = new ArrayList<>(plan.glyphs().size() + 1);
        keys.add((safeContext == TalismanDrawingContext.SPELL
                ? SPELL_MODE_KEY_PREFIX
                : MODE_KEY_PREFIX) + plan.useMode().serializedName());
        for (ResourceLocation glyphId : plan.glyphs()) {
            // A glyph missing from the catalog still keeps its place under the unknown-glyph key,
            // so the chain has one entry per stored glyph.
            keys.add(TalismanGlyphCatalog.find(glyphId)
                    .map(TalismanGlyphDefinition::displayNameKey)
                    .orElse(UNKNOWN_GLYPH_KEY));
        }
        return List.copyOf(keys);
    }
}
