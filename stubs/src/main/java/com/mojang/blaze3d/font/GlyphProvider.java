// Stand-in for Minecraft's GlyphProvider: a source of glyphs for a font.
package com.mojang.blaze3d.font;

import it.unimi.dsi.fastutil.ints.IntSet;

public interface GlyphProvider extends AutoCloseable {
    @Override
    default void close() {
    }

    /** getGlyph: the glyph for a code point, or null */
    GlyphInfo m_214022_(int codePoint);

    /** getSupportedGlyphs */
    IntSet m_6990_();
}
