// Stand-in for Minecraft's BakedGlyph: a glyph placed on a font texture (no texture here).
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;

public class BakedGlyph {
    private final GlyphInfo info;

    public BakedGlyph(GlyphInfo info) {
        this.info = info;
    }

    private static final net.minecraft.client.renderer.RenderType TEXT =
            net.minecraft.client.renderer.RenderType.m_110473_(new net.minecraft.resources.ResourceLocation("minecraft", "font/default"));

    /** renderType(mode): the type glyphs are drawn with (one text type here, whatever the mode) */
    public net.minecraft.client.renderer.RenderType m_181387_(net.minecraft.client.gui.Font.DisplayMode mode) {
        return TEXT;
    }

    /** render(italic, x, y, matrix, consumer, r, g, b, a, light): the glyph's quad, slanted when italic */
    public void m_5626_(boolean italic, float x, float y, org.joml.Matrix4f matrix,
            com.mojang.blaze3d.vertex.VertexConsumer consumer, float r, float g, float b, float a, int light) {
        float top = y;
        float bottom = y + 8.0F;
        float slantTop = italic ? 1.0F : 0.0F;
        float right = x + 5.0F;
        quad(consumer, matrix, x + slantTop, top, right + slantTop, top, right, bottom, x, bottom, 0.0F, r, g, b, a, light);
    }

    /** renderEffect: an underline, strikethrough or background strip */
    public void m_95220_(Effect effect, org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexConsumer consumer, int light) {
        quad(consumer, matrix, effect.x0, effect.y0, effect.x1, effect.y0, effect.x1, effect.y1, effect.x0, effect.y1,
                effect.depth, effect.r, effect.g, effect.b, effect.a, light);
    }

    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer consumer, org.joml.Matrix4f matrix,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float z,
            float r, float g, float b, float a, int light) {
        float[][] corners = {{x0, y0}, {x1, y1}, {x2, y2}, {x3, y3}};
        for (float[] c : corners) {
            consumer.m_252986_(matrix, c[0], c[1], z);
            consumer.m_85950_(r, g, b, a);
            consumer.m_7421_(0.0F, 0.0F);
            consumer.m_85969_(light);
            consumer.m_5752_();
        }
    }

    /** One strip drawn with a glyph's texture: (x0, y0) to (x1, y1) at a depth, in a colour. */
    public static class Effect {
        final float x0;
        final float y0;
        final float x1;
        final float y1;
        final float depth;
        final float r;
        final float g;
        final float b;
        final float a;

        public Effect(float x0, float y0, float x1, float y1, float depth, float r, float g, float b, float a) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.depth = depth;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }
    }
}
