/*
 * Holds an immutable talisman-drawing plan: a schema version, a use mode, an ordered list of glyph
 * ids and an optional transport destination, with the glyph list defensively copied.
 */
package com.teldavo.cultivation.cultivation.talisman;

import com.teldavo.cultivation.transport.TransportDestination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * 绘符方案：母符使用意图、有序符段列表与可选归符锚。
 */
public record TalismanPlan(
        int schemaVersion,
        TalismanUseMode useMode,
        List<ResourceLocation> glyphs,
        TransportDestination transportDestination) {

    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_SLOTS = 4;

    /**
     * Leaves transportDestination null for plans that have no destination.
     */
    public TalismanPlan(
            int schemaVersion,
            TalismanUseMode useMode,
            List<ResourceLocation> glyphs) {
        this(schemaVersion, useMode, glyphs, null);
    }

    /**
     * Copies into a new list, so later edits to the caller's list never reach the plan; a null
     * list becomes empty.
     */
    public TalismanPlan {
        List<ResourceLocation> copied = glyphs == null ? List.of() : new ArrayList<>(glyphs);
        glyphs = Collections.unmodifiableList(copied);
    }

    /**
     * Stamps CURRENT_SCHEMA_VERSION and sets no destination.
     */
    public static TalismanPlan current(
            TalismanUseMode useMode,
            List<ResourceLocation> glyphs) {
        return new TalismanPlan(CURRENT_SCHEMA_VERSION, useMode, glyphs);
    }

    /**
     * A negative or past-the-end index gives empty; ofNullable also covers null entries, which the
     * ArrayList copy keeps.
     */
    public Optional<ResourceLocation> glyphAt(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.glyphs.size()) return Optional.empty();
        return Optional.ofNullable(this.glyphs.get(slotIndex));
    }
}
