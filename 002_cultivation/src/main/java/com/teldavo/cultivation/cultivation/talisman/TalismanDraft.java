/*
 * Holds an unsaved talisman layout: an optional use mode and up to four glyph ids, each of which
 * must be known to TalismanGlyphCatalog.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Unsaved authoring state. The mode may be absent only while no glyphs are placed.
 */
public record TalismanDraft(
        @Nullable TalismanUseMode mode, List<ResourceLocation> glyphs) {
    public TalismanDraft {
        // Copies the list, turning null into an empty list, and stores it unmodifiable, so later
        // changes to the caller's list don't reach the draft. Any violation throws
        // IllegalArgumentException.
        List<ResourceLocation> copy = glyphs == null ? List.of() : new ArrayList<>(glyphs);
        if (copy.size() > 4
                || copy.stream().anyMatch(id -> id == null || TalismanGlyphCatalog.find(id).isEmpty())) {
            throw new IllegalArgumentException("Invalid talisman draft bounds");
        }
        if (mode == null && !copy.isEmpty()) {
            throw new IllegalArgumentException("A mode-less talisman draft cannot contain glyphs");
        }
        glyphs = Collections.unmodifiableList(copy);
    }

    /**
     * The starting draft has no mode and no glyphs.
     */
    public static TalismanDraft empty() {
        return new TalismanDraft(null, List.of());
    }

    public static TalismanDraft of(
            @Nullable TalismanUseMode mode, List<ResourceLocation> glyphs) {
        return new TalismanDraft(mode, glyphs);
    }
}
