// Stand-in for Minecraft's Font: text measuring with a fixed-width glyph model; drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class Font {
    private static final TextureManager FONT_TEXTURES = new TextureManager();
    private final Map<ResourceLocation, FontSet> sets = new HashMap<>();

    /** lineHeight */
    public final int f_92710_ = 9;
    /** fonts: the font set for a font id */
    public final Function<ResourceLocation, FontSet> f_92713_ = id -> sets.computeIfAbsent(id, k -> new FontSet(FONT_TEXTURES, k));

    /** width: the text's width in GUI pixels (6 per character here) */
    public int m_92852_(Component text) {
        return text.getString().length() * 6;
    }

    private final StringSplitter splitter = new StringSplitter();

    /** getSplitter */
    public StringSplitter m_92865_() {
        return splitter;
    }
}
