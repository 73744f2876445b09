// Stand-in for Minecraft's FontSet: a font's glyph providers, asked in order for each code point.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.SpecialGlyphs;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final TextureManager textureManager;
    private final ResourceLocation name;
    private final List<GlyphProvider> providers = new ArrayList<>();

    public FontSet(TextureManager textureManager, ResourceLocation name) {
        this.textureManager = textureManager;
        this.name = name;
    }

    /** reload: replaces the providers */
    public void m_95071_(List<GlyphProvider> providers) {
        this.providers.clear();
        this.providers.addAll(providers);
    }

    /** getGlyphInfo: the first provider's glyph for the code point, or MISSING */
    public GlyphInfo m_243128_(int codePoint, boolean filterFishyGlyphs) {
        for (GlyphProvider provider : providers) {
            GlyphInfo info = provider.m_214022_(codePoint);
            if (info != null) {
                return info;
            }
        }
        return SpecialGlyphs.MISSING;
    }

    /** getGlyph */
    public BakedGlyph m_95078_(int codePoint) {
        return new BakedGlyph(m_243128_(codePoint, false));
    }

    @Override
    public void close() {
        providers.clear();
    }

    /** getRandomGlyph: a glyph of the same width as the given one, for scrambled text (the same cell here) */
    public BakedGlyph m_95067_(GlyphInfo info) {
        return new BakedGlyph(info);
    }

    /** whiteGlyph: the plain glyph used for effect strips */
    public BakedGlyph m_95064_() {
        return new BakedGlyph(SpecialGlyphs.WHITE);
    }
}
