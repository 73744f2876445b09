/*
 * Builds one fixed list of catalog entries when the class initializes: one entry per use mode,
 * followed by one per glyph in the glyph catalog's drawing order. visibleEntries then filters that
 * list for the drawing screen. Each of the three filter enums tests one attribute of an entry, and
 * its ALL constant lets every entry through. visibleEntries combines those tests with the drawing
 * context's own check for modes or glyphs. Entry holds either a mode or a glyph and answers
 * category, element, function and translation keys, using fixed values for modes, so the filters
 * handle both kinds the same way.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCategory;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphElement;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphFunction;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class TalismanDrawingCatalog {
    /**
     * Shared prefix for every filter label key and for the translation keys built for mode
     * entries.
     */
    private static final String KEY_BASE = "gui.teldavo_cultivation.talisman.";
    /**
     * Built once and returned as-is by the unfiltered fast path in visibleEntries, so it is
     * created with List.copyOf and must stay unmodifiable.
     */
    private static final List<Entry> ALL_ENTRIES = buildEntries();

    private TalismanDrawingCatalog() {
    }

    /**
     * Category filter that pairs a label key with a description key; ALL carries a null category
     * and never compares it.
     */
    enum CategoryFilter {
        ALL(KEY_BASE + "filter.all", KEY_BASE + "tooltip.filter", null),
        START(KEY_BASE + "filter.category.start", KEY_BASE + "category.start.description", TalismanGlyphCategory.START),
        TRIGGER(KEY_BASE + "filter.category.trigger", KEY_BASE + "category.trigger.description", TalismanGlyphCategory.TRIGGER),
        MANIFESTATION(
                KEY_BASE + "filter.category.manifestation", KEY_BASE + "category.manifestation.description",
                TalismanGlyphCategory.MANIFESTATION
        ),
        EVOLUTION(KEY_BASE + "filter.category.evolution", KEY_BASE + "category.evolution.description", TalismanGlyphCategory.EVOLUTION);

        private final String translationKey;
        private final String descriptionKey;
        private final TalismanGlyphCategory category;

        CategoryFilter(String translationKey, String descriptionKey, TalismanGlyphCategory category) {
            this.translationKey = translationKey;
            this.descriptionKey = descriptionKey;
            this.category = category;
        }

        String translationKey() {
            return translationKey;
        }

        String descriptionKey() {
            return descriptionKey;
        }

        TalismanGlyphCategory category() {
            return category;
        }

        /**
         * ALL matches by identity before any comparison. Every other constant compares by
         * reference with Entry.category, so mode entries, which always report START, pass only ALL
         * and START.
         */
        boolean matches(Entry entry) {
            return this == ALL || entry.category() == category;
        }
    }

    /**
     * Element filter. Mode entries report NONE, so they show only under ALL and NONE.
     */
    enum ElementFilter {
        ALL(KEY_BASE + "filter.element.all", null),
        METAL(KEY_BASE + "filter.element.metal", TalismanGlyphElement.METAL),
        WOOD(KEY_BASE + "filter.element.wood", TalismanGlyphElement.WOOD),
        WATER(KEY_BASE + "filter.element.water", TalismanGlyphElement.WATER),
        FIRE(KEY_BASE + "filter.element.fire", TalismanGlyphElement.FIRE),
        EARTH(KEY_BASE + "filter.element.earth", TalismanGlyphElement.EARTH),
        ICE(KEY_BASE + "filter.element.ice", TalismanGlyphElement.ICE),
        LIGHTNING(KEY_BASE + "filter.element.lightning", TalismanGlyphElement.LIGHTNING),
        NONE(KEY_BASE + "filter.element.none", TalismanGlyphElement.NONE),
        SPACE(KEY_BASE + "filter.element.space", TalismanGlyphElement.SPACE),
        TIME(KEY_BASE + "filter.element.time", TalismanGlyphElement.TIME);

        private final String translationKey;
        private final TalismanGlyphElement element;

        ElementFilter(String translationKey, TalismanGlyphElement element) {
            this.translationKey = translationKey;
            this.element = element;
        }

        String translationKey() {
            return translationKey;
        }

        TalismanGlyphElement element() {
            return element;
        }

        /**
         * ALL short-circuits, so its null element is never compared against an entry.
         */
        boolean matches(Entry entry) {
            return this == ALL || entry.element() == element;
        }
    }

    /**
     * Function filter. Mode entries report SPECIAL, so they show only under ALL and SPECIAL.
     */
    enum FunctionFilter {
        ALL(KEY_BASE + "filter.function.all", null),
        OFFENSE(KEY_BASE + "filter.function.offense", TalismanGlyphFunction.OFFENSE),
        DAMAGE_BOOST(KEY_BASE + "filter.function.damage_boost", TalismanGlyphFunction.DAMAGE_BOOST),
        DEFENSE(KEY_BASE + "filter.function.defense", TalismanGlyphFunction.DEFENSE),
        DESTRUCTION(KEY_BASE + "filter.function.destruction", TalismanGlyphFunction.DESTRUCTION),
        SPECIAL(KEY_BASE + "filter.function.special", TalismanGlyphFunction.SPECIAL);

        private final String translationKey;
        private final TalismanGlyphFunction function;

        FunctionFilter(String translationKey, TalismanGlyphFunction function) {
            this.translationKey = translationKey;
            this.function = function;
        }

        String translationKey() {
            return translationKey;
        }

        TalismanGlyphFunction function() {
            return function;
        }

        boolean matches(Entry entry) {
            return this == ALL || entry.function() == function;
        }
    }

    enum Dropdown {
        NONE,
        ELEMENT,
        FUNCTION
    }

    /**
     * A catalog cell holds exactly one of a use mode or a glyph definition. Callers branch on
     * isMode or isGlyph before reading the matching component.
     */
    record Entry(TalismanUseMode mode, TalismanGlyphDefinition definition) {
        Entry {
            // This parses as (mode == null) == (definition == null), which is true when both are
            // null or both are set, and both cases throw. For example, forMode gives false ==
            // true, so construction proceeds.
            if (mode == null == (definition == null)) {
                throw new IllegalArgumentException("A talisman catalog entry must contain exactly one mode or glyph");
            }
        }

        static Entry forMode(TalismanUseMode mode) {
            // The argument is checked first so a null reports "mode" rather than the generic
            // both-or-neither message.
            return new Entry(Objects.requireNonNull(mode, "mode"), null);
        }

        static Entry forGlyph(TalismanGlyphDefinition definition) {
            return new Entry(null, Objects.requireNonNull(definition, "definition"));
        }

        boolean isMode() {
            return mode != null;
        }

        boolean isGlyph() {
            return definition != null;
        }

        TalismanGlyphCategory category() {
            return isMode() ? TalismanGlyphCategory.START : definition.category();
        }

        String displayKey() {
            // A mode key is built from its serialized name under KEY_BASE + "mode."; a glyph uses
            // the key from its definition.
            return isMode() ? KEY_BASE + "mode." + mode.serializedName() : definition.displayNameKey();
        }

        String cardDisplayKey() {
            // Glyph cards use a separate ".card" variant of the glyph's key, while modes reuse
            // their normal display key.
            return isMode() ? displayKey() : definition.displayNameKey() + ".card";
        }

        TalismanGlyphElement element() {
            return isMode() ? TalismanGlyphElement.NONE : definition.element();
        }

        TalismanGlyphFunction function() {
            return isMode() ? TalismanGlyphFunction.SPECIAL : definition.function();
        }
    }

    /**
     * Returns, in catalog order, the entries the context allows that also pass all three filters;
     * every filter is ANDed. Null arguments throw before any work is done.
     */
    static List<Entry> visibleEntries(
            TalismanDrawingContext drawingContext,
            CategoryFilter categoryFilter,
            ElementFilter elementFilter,
            FunctionFilter functionFilter) {
        Objects.requireNonNull(drawingContext, "drawingContext");
        Objects.requireNonNull(categoryFilter, "categoryFilter");
        Objects.requireNonNull(elementFilter, "elementFilter");
        Objects.requireNonNull(functionFilter, "functionFilter");
        // With the talisman context and every filter at ALL, this returns the shared full list
        // without calling allowsMode or allowsDefinition on any entry.
        if (drawingContext == TalismanDrawingContext.TALISMAN
                && categoryFilter == CategoryFilter.ALL
                && elementFilter == ElementFilter.ALL
                && functionFilter == FunctionFilter.ALL) {
            return ALL_ENTRIES;
        }
        List<Entry> result = new ArrayList<>();
        for (Entry entry : ALL_ENTRIES) {
            // Modes and glyphs go through different context checks, chosen by which component the
            // entry holds.
            boolean contextAllowed = entry.isMode()
                    ? drawingContext.allowsMode(entry.mode())
                    : drawingContext.allowsDefinition(entry.definition());
            if (contextAllowed
                    && categoryFilter.matches(entry)
                    && elementFilter.matches(entry)
                    && functionFilter.matches(entry)) {
                result.add(entry);
            }
        }
        // The result is copied so both paths return an unmodifiable list in the same order as
        // ALL_ENTRIES.
        return List.copyOf(result);
    }

    /**
     * Modes come first, in enum declaration order, then glyphs in drawing order. This order is the
     * order the grid shows.
     */
    private static List<Entry> buildEntries() {
        List<Entry> entries = new ArrayList<>();
        for (TalismanUseMode mode : TalismanUseMode.values()) {
            entries.add(Entry.forMode(mode));
        }
        for (TalismanGlyphDefinition definition : TalismanGlyphCatalog.drawingOrder()) {
            entries.add(Entry.forGlyph(definition));
        }
        return List.copyOf(entries);
    }

}
