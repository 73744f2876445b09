// Stand-in for Minecraft's GlyphInfo: one glyph's metrics.
package com.mojang.blaze3d.font;

public interface GlyphInfo {
}
