// Stand-in for Minecraft's Font: text measuring with a fixed-width glyph model; drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.FormattedText;
import java.util.List;
import java.util.ArrayList;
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

    /** split: wraps text to a width, as styled character runs */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.m_92414_(text, maxWidth, Style.f_131099_)) {
            String s = line.getString();
            lines.add(sink -> {
                int[] codePoints = s.codePoints().toArray();
                for (int i = 0; i < codePoints.length; i++) {
                    if (!sink.accept(i, Style.f_131099_, codePoints[i])) {
                        return false;
                    }
                }
                return true;
            });
        }
        return lines;
    }

    /** width(sequence): 6 per code point here */
    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.m_13731_((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * 6;
    }

    /** width(String): the string's width in GUI pixels (6 per character here) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
