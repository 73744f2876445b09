/*
 * Describes one glyph and checks, in its compact constructor, that the description is complete and
 * consistent before the record exists. Any failed check throws. As a result every instance has
 * non-null fields, at least one use mode, a category other than START that matches its behavior
 * record, positive costs and a lowercase visual key. supports tells whether a given mode is
 * allowed.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record TalismanGlyphDefinition(
        ResourceLocation id,
        TalismanGlyphCategory category,
        TalismanGlyphElement element,
        TalismanGlyphFunction function,
        TalismanGlyphBehavior behavior,
        Set<TalismanUseMode> supportedModes,
        String visualKey,
        int atlasIndex,
        String displayNameKey,
        String descriptionKey,
        int complexityCost,
        int baseQiCost
) {
    /**
     * String.matches needs the whole key to match, so "fire_bolt2" passes while "Fire-Bolt" or an
     * empty key fails.
     */
    private static final String VISUAL_KEY_PATTERN = "[a-z0-9_]+";

    public TalismanGlyphDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(element, "element");
        Objects.requireNonNull(function, "function");
        Objects.requireNonNull(behavior, "behavior");
        Objects.requireNonNull(supportedModes, "supportedModes");
        Objects.requireNonNull(visualKey, "visualKey");
        Objects.requireNonNull(displayNameKey, "displayNameKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        // This check must run before EnumSet.copyOf below, which throws on an empty non-EnumSet
        // collection instead of giving this clearer message.
        if (supportedModes.isEmpty()) {
            throw new IllegalArgumentException("A glyph must support at least one use mode");
        }
        if (category == TalismanGlyphCategory.START) {
            throw new IllegalArgumentException("Executable glyphs cannot use the opening-form category");
        }
        // && binds tighter than ||, so each category is paired with its own record type; for
        // example, EVOLUTION with a Trigger behavior is rejected.
        if (category == TalismanGlyphCategory.TRIGGER && !(behavior instanceof TalismanGlyphBehavior.Trigger)
                || category == TalismanGlyphCategory.MANIFESTATION
                && !(behavior instanceof TalismanGlyphBehavior.Manifestation)
                || category == TalismanGlyphCategory.EVOLUTION
                && !(behavior instanceof TalismanGlyphBehavior.Evolution)) {
            throw new IllegalArgumentException("Glyph category and behavior do not agree");
        }
        if (displayNameKey.isBlank() || descriptionKey.isBlank()) {
            throw new IllegalArgumentException("Glyph translation keys must not be blank");
        }
        if (!visualKey.matches(VISUAL_KEY_PATTERN)) {
            throw new IllegalArgumentException(
                    "Glyph visual key must be one allow-listed lowercase filename: " + visualKey);
        }
        if (atlasIndex < 0) {
            throw new IllegalArgumentException("Glyph atlas index must not be negative");
        }
        if (complexityCost < 1) {
            throw new IllegalArgumentException("Glyph complexity cost must be positive");
        }
        if (baseQiCost < 1) {
            throw new IllegalArgumentException("Glyph Qi cost must be positive");
        }
        // The copy is unmodifiable and separate from the caller's set, so later changes to that
        // set do not affect the glyph.
        supportedModes = Collections.unmodifiableSet(EnumSet.copyOf(supportedModes));
    }

    /**
     * A null mode returns false rather than throwing.
     */
    public boolean supports(TalismanUseMode mode) {
        return mode != null && supportedModes.contains(mode);
    }
}
