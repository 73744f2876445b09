// Stand-in for Minecraft's SheetGlyphInfo: where a glyph's pixels sit on its font sheet.
package com.mojang.blaze3d.font;

public interface SheetGlyphInfo {
    /** getPixelWidth */
    int m_213962_();

    /** getPixelHeight */
    int m_213961_();

    /** getTop: the glyph's top edge relative to the line, in GUI units */
    float m_231096_();

    /** getBottom */
    float m_231097_();
}
