/*
 * Encodes draft edits as int action ids and applies them to a TalismanDraft, returning a new
 * draft, or the same one when an action doesn't apply. Mode selection starts at 0 by enum ordinal,
 * glyph append starts at 8 by catalog position, removal of slots 0 to 3 starts at REMOVE_BASE, and
 * CLEAR follows right after. The encoding methods return -1 when the input has no id.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Action id mapping and pure reducer for talisman drafts. */
public final class TalismanDraftActions {
    private TalismanDraftActions() {}

    public static final int MODE_BASE = 0;
    public static final int GLYPH_BASE = 8;
    public static final int GLYPH_ACTION_CAPACITY = 16_384;
    /**
     * REMOVE_BASE is 16,392, so removals take 16,392 to 16,395 and CLEAR is 16,396.
     */
    public static final int REMOVE_BASE = GLYPH_BASE + GLYPH_ACTION_CAPACITY;
    public static final int CLEAR = REMOVE_BASE + 4;

    public static int selectMode(TalismanUseMode mode) {
        return mode == null ? -1 : MODE_BASE + mode.ordinal();
    }

    /**
     * The id is the glyph's position in TalismanGlyphCatalog.all(), and glyphFor decodes by that
     * same position, so ids match only while the list keeps the same order.
     */
    public static int appendGlyph(ResourceLocation glyphId) {
        List<TalismanGlyphDefinition> glyphs = TalismanGlyphCatalog.all();
        for (int index = 0; index < glyphs.size(); index++) {
            if (glyphs.get(index).id().equals(glyphId)) {
                return index < GLYPH_ACTION_CAPACITY ? GLYPH_BASE + index : -1;
            }
        }
        return -1;
    }

    public static int removeGlyph(int glyphIndex) {
        return glyphIndex < 0 || glyphIndex >= 4
                ? -1 : REMOVE_BASE + glyphIndex;
    }

    public static boolean isDraftAction(int actionId) {
        return modeFor(actionId) != null || glyphFor(actionId) != null
                || actionId >= REMOVE_BASE && actionId < CLEAR || actionId == CLEAR;
    }

    public static TalismanDraft reduce(TalismanDraft current, int actionId) {
        TalismanDraft safe = current == null ? TalismanDraft.empty() : current;
        TalismanUseMode selectedMode = modeFor(actionId);
        if (selectedMode != null) {
            // Picking the current mode returns the draft unchanged; picking another mode starts
            // over with no glyphs.
            return safe.mode() == selectedMode
                    ? safe : TalismanDraft.of(selectedMode, List.of());
        }
        TalismanGlyphDefinition glyph = glyphFor(actionId);
        if (glyph != null) return append(safe, glyph);
        if (actionId >= REMOVE_BASE && actionId < CLEAR) {
            int index = actionId - REMOVE_BASE;
            // Removing a slot past the end changes nothing, as does CLEAR on an empty draft or any
            // unrecognised id.
            if (index >= safe.glyphs().size()) return safe;
            List<ResourceLocation> glyphs = new ArrayList<>(safe.glyphs());
            glyphs.remove(index);
            return TalismanDraft.of(safe.mode(), glyphs);
        }
        if (actionId == CLEAR && !safe.glyphs().isEmpty()) {
            return TalismanDraft.of(safe.mode(), List.of());
        }
        return safe;
    }

    private static TalismanDraft append(
            TalismanDraft current, TalismanGlyphDefinition definition) {
        TalismanUseMode mode = current.mode();
        // Mode-less drafts, full drafts and glyphs that don't support the mode are ignored without
        // error.
        if (mode == null || current.glyphs().size() >= 4
                || !definition.supports(mode)) return current;
        boolean trigger = definition.category() == TalismanGlyphCategory.TRIGGER;
        // Outside ACTIVE mode a trigger is accepted only when slot 0 holds none, and any other
        // glyph only when it does. A trigger goes in front: if [T, A, B] loses slot 0 and becomes
        // [A, B], only a trigger can be added, which gives [T, A, B] again.
        if (mode != TalismanUseMode.ACTIVE
                && trigger == hasLeadingTrigger(current.glyphs())) return current;
        List<ResourceLocation> glyphs = new ArrayList<>(current.glyphs());
        if (mode != TalismanUseMode.ACTIVE && trigger) glyphs.add(0, definition.id());
        else glyphs.add(definition.id());
        return TalismanDraft.of(mode, glyphs);
    }

    private static boolean hasLeadingTrigger(List<ResourceLocation> glyphs) {
        return !glyphs.isEmpty() && TalismanGlyphCatalog.find(glyphs.get(0))
                .map(definition -> definition.category() == TalismanGlyphCategory.TRIGGER)
                .orElse(false);
    }

    private static TalismanUseMode modeFor(int actionId) {
        int ordinal = actionId - MODE_BASE;
        TalismanUseMode[] values = TalismanUseMode.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    private static TalismanGlyphDefinition glyphFor(int actionId) {
        if (actionId < GLYPH_BASE || actionId >= REMOVE_BASE) return null;
        int index = actionId - GLYPH_BASE;
        List<TalismanGlyphDefinition> values = TalismanGlyphCatalog.all();
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }
}
