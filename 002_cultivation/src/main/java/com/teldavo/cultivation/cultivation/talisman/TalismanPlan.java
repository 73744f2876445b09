/*
 * Holds a versioned, ordered list of glyph ids with a use mode and lets callers read one slot at a
 * time.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Ordered glyph slots with a use mode; the glyph list is an immutable copy. */
public record TalismanPlan(
        int schemaVersion,
        TalismanUseMode useMode,
        List<ResourceLocation> glyphs) {
    /**
     * current() stamps new plans with this version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_SLOTS = 4;

    public TalismanPlan {
        // A null list becomes empty. Copying into an ArrayList, unlike List.copyOf, keeps null
        // entries, which glyphAt then reports as empty slots.
        List<ResourceLocation> copied = glyphs == null ? List.of() : new ArrayList<>(glyphs);
        glyphs = Collections.unmodifiableList(copied);
    }

    public static TalismanPlan current(TalismanUseMode useMode, List<ResourceLocation> glyphs) {
        return new TalismanPlan(CURRENT_SCHEMA_VERSION, useMode, glyphs);
    }

    /**
     * Indices outside 0 to size minus one give empty, as does a null slot. For a two-glyph plan,
     * glyphAt(2) and glyphAt(-1) are both empty.
     */
    public Optional<ResourceLocation> glyphAt(int slotIndex) {
        return slotIndex >= 0 && slotIndex < glyphs.size()
                ? Optional.ofNullable(glyphs.get(slotIndex))
                : Optional.empty();
    }
}
