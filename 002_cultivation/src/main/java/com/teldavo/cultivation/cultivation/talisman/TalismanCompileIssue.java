/*
 * Describes one compile problem: its error, the plan slot it concerns or NO_SLOT (-1) for
 * plan-wide problems, and optionally the glyph involved. global builds plan-wide issues and atSlot
 * slot-specific ones.
 */
package com.teldavo.cultivation.cultivation.talisman;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record TalismanCompileIssue(
        TalismanCompileError error,
        int slotIndex,
        Optional<ResourceLocation> glyphId) {
    public static final int NO_SLOT = -1;

    public TalismanCompileIssue {
        Objects.requireNonNull(error, "error");
        Objects.requireNonNull(glyphId, "glyphId");
        // Valid slots are 0 to 3, plus -1 as NO_SLOT; any other index throws.
        if (slotIndex < NO_SLOT || slotIndex >= 4) {
            throw new IllegalArgumentException("Compile issue slot is outside the talisman plan");
        }
    }

    public static TalismanCompileIssue global(TalismanCompileError error) {
        return new TalismanCompileIssue(error, NO_SLOT, Optional.empty());
    }

    public static TalismanCompileIssue atSlot(
            TalismanCompileError error,
            int slotIndex,
            ResourceLocation glyphId) {
        // A null glyph id becomes an empty Optional, so a slot issue need not name a glyph.
        return new TalismanCompileIssue(error, slotIndex, Optional.ofNullable(glyphId));
    }

    public boolean hasSlot() {
        return slotIndex != NO_SLOT;
    }
}
