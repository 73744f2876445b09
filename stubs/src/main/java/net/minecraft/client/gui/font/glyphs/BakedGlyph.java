// Stand-in for Minecraft's BakedGlyph: a glyph placed on a font texture (no texture here).
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public class BakedGlyph {
    private final GlyphInfo info;

    public BakedGlyph(GlyphInfo info) {
        this.info = info;
    }
}
