// Stand-in for Minecraft's SpecialGlyphs: the built-in placeholder glyphs.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public enum SpecialGlyphs implements GlyphInfo {
    WHITE, MISSING
}
