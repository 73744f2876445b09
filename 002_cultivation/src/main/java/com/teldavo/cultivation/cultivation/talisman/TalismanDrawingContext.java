/*
 * Decides which use modes, glyph definitions and whole drafts may be drawn in each context, and
 * sends the context over the network as its ordinal. TALISMAN accepts any non-null mode and
 * definition. SPELL narrows both to ACTIVE and PASSIVE, and allowsDraft combines these checks with
 * each glyph's own supported modes.
 */
package com.teldavo.cultivation.cultivation.talisman;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;

public enum TalismanDrawingContext {
    TALISMAN,
    SPELL;

    public boolean allowsMode(TalismanUseMode mode) {
        return mode != null && (this == TALISMAN
                || mode == TalismanUseMode.ACTIVE
                || mode == TalismanUseMode.PASSIVE);
    }

    public boolean allowsDefinition(TalismanGlyphDefinition definition) {
        if (definition == null) {
            return false;
        }
        return this == TALISMAN
                || definition.supportedModes().stream().anyMatch(this::allowsMode);
    }

    public boolean allowsDraft(TalismanDraft draft) {
        if (draft == null) {
            return false;
        }
        if (draft.mode() == null) {
            // A draft with no mode is allowed only while it has no glyphs.
            return draft.glyphs().isEmpty();
        }
        if (!allowsMode(draft.mode())) {
            return false;
        }
        for (var glyphId : draft.glyphs()) {
            var definition = TalismanGlyphCatalog.find(glyphId).orElse(null);
            // An unknown id gives a null definition, which allowsDefinition rejects before
            // supports is called. Example: a SPELL draft in ACTIVE mode fails on a glyph that
            // supports only PASSIVE.
            if (!allowsDefinition(definition) || !definition.supports(draft.mode())) {
                return false;
            }
        }
        return true;
    }

    public void write(FriendlyByteBuf buffer) {
        // Reordering the constants changes what existing ordinals decode to.
        buffer.m_130130_(ordinal());
    }

    public static TalismanDrawingContext read(FriendlyByteBuf buffer) {
        int ordinal = buffer.m_130242_();
        var values = values();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new DecoderException("Invalid talisman drawing context");
        }
        return values[ordinal];
    }
}
