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
    public final Function<ResourceLocation, FontSet> f_92713_;
    /** filterFishyGlyphs */
    private final boolean filterFishyGlyphs;

    /** the game's font: a font set per id, made on first use */
    public Font() {
        this.f_92713_ = id -> sets.computeIfAbsent(id, k -> new FontSet(FONT_TEXTURES, k));
        this.filterFishyGlyphs = false;
    }

    /** a font over the given font sets */
    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) {
        this.f_92713_ = fonts;
        this.filterFishyGlyphs = filterFishyGlyphs;
    }

    /** How text drawn in the world is layered. */
    public enum DisplayMode {
        SEE_THROUGH,
        NORMAL,
        POLYGON_OFFSET
    }

    /** text height in pixels (as lineHeight here) */
    public final int f_92714_ = 9;

    /** width: the text's width in GUI pixels (6 per character here) */
    public int m_92852_(FormattedText text) {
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

    /** drawInBatch(string, x, y, color, shadow, matrix, buffers, mode, background, light): returns the x after the text; nothing is drawn here */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92895_(text);
    }

    /** drawInBatch(string, ..., bidirectional): returns the x after the text; nothing is drawn here */
    public int m_272078_(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light,
            boolean bidirectional) {
        return (int) x + m_92895_(text);
    }

    /** When a reader sets it (a renderer's client test), each text drawn by drawInBatch(component, ...) is added to it. */
    public static List<String> drawnText;

    /** drawInBatch(component, ...): returns the x after the text; nothing is drawn here (the text is recorded in drawnText) */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        if (drawnText != null) {
            drawnText.add(text.getString());
        }
        return (int) x + m_92852_(text);
    }

    /** drawInBatch(sequence, ...): returns the x after the text; nothing is drawn here */
    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, org.joml.Matrix4f matrix,
            net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + m_92724_(text);
    }

    /** plainSubstrByWidth: the longest head of the string that fits the width */
    public String m_92834_(String text, int width) {
        int chars = Math.max(0, width / 6);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** plainSubstrByWidth(text, width, fromEnd): the longest head (or tail) that fits the width */
    public String m_92837_(String text, int width, boolean fromEnd) {
        int chars = Math.max(0, width / 6);
        if (text.length() <= chars) {
            return text;
        }
        return fromEnd ? text.substring(text.length() - chars) : text.substring(0, chars);
    }

    /** substrByWidth: the head of the text that fits the width */
    public FormattedText m_92854_(FormattedText text, int width) {
        return FormattedText.m_130775_(m_92834_(text.getString(), width));
    }

    /** wordWrapHeight(string, width): lines times the line height */
    public int m_92920_(String text, int width) {
        return f_92710_ * splitter.m_92414_(FormattedText.m_130775_(text), width, Style.f_131099_).size();
    }

    /** wordWrapHeight(text, width): lines times the line height */
    public int m_239133_(FormattedText text, int width) {
        return f_92710_ * splitter.m_92414_(text, width, Style.f_131099_).size();
    }

    /** width (readable name) */
    public int width(FormattedText text) {
        return m_92852_(text);
    }

    /** split (readable name) */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return m_92923_(text, maxWidth);
    }

    /** drawInBatch8xOutline(text, x, y, color, outlineColor, matrix, buffers, light): nothing is drawn here */
    public void m_168645_(FormattedCharSequence text, float x, float y, int color, int outlineColor,
            org.joml.Matrix4f matrix, net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
    }
}
