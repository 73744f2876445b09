/*
 * Draws a formatted character sequence glyph by glyph, taking each character's font set from the
 * Font's lookup for its style's font. Underline, strikethrough and background quads are collected
 * during the pass and drawn afterwards with one glyph. Returns the x reached, truncated to int.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

final class PopupGlyphDraw {

    static int draw(Font font, FormattedCharSequence text, float start, float y, int color,
                    Matrix4f pose, MultiBufferSource buffers, Font.DisplayMode mode,
                    int background, int light) {
        // A colour whose top six bits are clear is made opaque. 0x00FFFFFF becomes 0xFFFFFFFF and
        // 0x03FFFFFF is also forced opaque, while 0x04FFFFFF is kept.
        int rgba = (color & 0xFC000000) == 0 ? (color | 0xFF000000) : color;
        float alpha = (rgba >>> 24) / 255.0F;
        // A one-element array lets the lambda advance the pen position.
        float[] x = {start};
        ArrayList<BakedGlyph.Effect> effects = new ArrayList<>();

        text.m_13731_((index, style, code) -> {
            FontSet set = font.f_92713_.apply(style.m_131192_());
            GlyphInfo info = set.m_243128_(code, false);
            // When this style flag is set and the character is not a space (32), the glyph is
            // baked from info rather than fetched by code.
            BakedGlyph charGlyph = style.m_131176_() && code != 32
                    ? set.m_95067_(info)
                    : set.m_95078_(code);
            // A style colour replaces only the RGB; alpha always comes from the argument colour.
            int rgb = style.m_131135_() == null ? rgba : style.m_131135_().m_131265_();
            float r = (rgb >> 16 & 255) / 255.0F;
            float g = (rgb >> 8 & 255) / 255.0F;
            float b = (rgb & 255) / 255.0F;
            VertexConsumer charVertices = buffers.m_6299_(charGlyph.m_181387_(mode));
            charGlyph.m_5626_(style.m_131161_(), x[0], y, pose, charVertices, r, g, b, alpha, light);
            // With this style flag the glyph is drawn a second time, offset right by the info's
            // shift, and the same flag widens the advance below.
            if (style.m_131154_()) charGlyph.m_5626_(style.m_131161_(),
                    x[0] + info.m_5619_(), y, pose, charVertices, r, g, b, alpha, light);

            float advance = info.m_83827_(style.m_131154_());
            // One-pixel-high quads spanning from one pixel left of the glyph to its advance, at
            // y+8 to y+9 and at y+3.5 to y+4.5.
            if (style.m_131171_()) effects.add(new BakedGlyph.Effect(
                    x[0] - 1.0F, y + 9.0F, x[0] + advance, y + 8.0F, 0.01F, r, g, b, alpha));
            if (style.m_131168_()) effects.add(new BakedGlyph.Effect(
                    x[0] - 1.0F, y + 4.5F, x[0] + advance, y + 3.5F, 0.01F, r, g, b, alpha));
            x[0] += advance;
            return true;
        });

        // The background box covers the whole run plus a pixel each side, from y-1 to y+9, and
        // uses the background colour's own alpha.
        if (background != 0) effects.add(new BakedGlyph.Effect(start - 1.0F, y + 9.0F, x[0] + 1.0F,
                y - 1.0F, 0.01F, (background >> 16 & 255) / 255.0F,
                (background >> 8 & 255) / 255.0F, (background & 255) / 255.0F, (background >>> 24) / 255.0F));
        if (!effects.isEmpty()) {
            // All effect quads are drawn with one glyph from the default style's font set.
            BakedGlyph glyph = font.f_92713_.apply(Style.f_131100_).m_95064_();
            VertexConsumer vertices = buffers.m_6299_(glyph.m_181387_(mode));
            for (BakedGlyph.Effect effect : effects) glyph.m_95220_(effect, pose, vertices, light);
        }
        return (int) x[0];
    }
}
