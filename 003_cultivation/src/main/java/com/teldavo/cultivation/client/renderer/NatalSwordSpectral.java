/*
 * Draws an item model as a see-through copy. The model is looked up for the stack, then rendered
 * at a fixed light through a buffer source that sends every request to one render type and scales
 * each vertex's colour and alpha. Requests for the seven types isGlint checks get a consumer that
 * drops their vertices, so only the tinted base geometry is written. TRUE_COLOR is all ones, so
 * only alpha actually changes.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class NatalSwordSpectral {

    private static final float[] TRUE_COLOR = {1.0f, 1.0f, 1.0f};

    private NatalSwordSpectral() {}

    public static void renderSeeThrough(Minecraft mc, ItemStack stack, PoseStack pose,
                                        MultiBufferSource buffers,int seed, float alpha) {
        // Below this alpha even the model lookup is skipped.
        if (alpha <= 0.01f) return;

        // The lookup passes a null entity and the caller's seed.
        BakedModel model = mc.m_91291_().m_174264_(stack, mc.f_91073_, null, seed);
        // 15728880 is the packed full-bright light value.
        mc.m_91291_().m_115143_(stack, ItemDisplayContext.FIXED, false,
                pose, new Forced(buffers, RenderType.m_110473_(TextureAtlas.f_118259_),TRUE_COLOR, alpha),
                15728880, OverlayTexture.f_118083_, model);
    }

    /**
     * Matches by identity, so only the exact instances these methods return count.
     */
    private static boolean isGlint(RenderType type) {
        return type == RenderType.m_110490_()
                || type == RenderType.m_110487_()
                || type == RenderType.m_110493_()
                || type == RenderType.m_110496_()
                || type == RenderType.m_110499_()
                || type == RenderType.m_110481_()
                || type == RenderType.m_110484_();
    }

    private record Forced(MultiBufferSource delegate, RenderType type, float[] tint, float alpha)
            implements MultiBufferSource {
        @Override
        public @NotNull VertexConsumer m_6299_(@NotNull RenderType requested) {
            if (isGlint(requested)) return Discard.INSTANCE;
            // Any other request is redirected to the one stored type, with a new Tinted wrapper
            // per call.
            return new Tinted(delegate.m_6299_(type), tint[0], tint[1], tint[2], alpha);
        }
    }

    private record Tinted(VertexConsumer d, float r, float g, float b, float a) implements VertexConsumer {
        /**
         * Returns this rather than the delegate's result, so chained calls stay tinted.
         */
        @Override public @NotNull VertexConsumer m_5483_(double x, double y, double z) { d.m_5483_(x, y, z); return this; }
        @Override public @NotNull VertexConsumer m_6122_(int cr, int cg, int cb, int ca) {
            // Integer colours are multiplied and truncated, so 255 at alpha 0.5 becomes 127.
            d.m_6122_((int) (cr * r), (int) (cg * g), (int) (cb * b), (int) (ca * a));
            return this;
        }
        @Override public @NotNull VertexConsumer m_7421_(float u, float v) { d.m_7421_(u, v); return this; }
        @Override public @NotNull VertexConsumer m_7122_(int u, int v) { d.m_7122_(u, v); return this; }
        @Override public @NotNull VertexConsumer m_7120_(int u, int v) { d.m_7120_(u, v); return this; }
        @Override public @NotNull VertexConsumer m_5601_(float x, float y, float z) { d.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { d.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { d.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { d.m_141991_(); }
        @Override
        public void m_5954_(float x, float y, float z, float cr, float cg, float cb, float ca, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The bulk vertex path applies the same multipliers to float colours.
            d.m_5954_(x, y, z, cr * r, cg * g, cb * b, ca * a, u, v, overlay, light, nx, ny, nz);
        }
    }

    /**
     * One shared consumer that ignores all input and returns itself, so chained writes keep
     * discarding.
     */
    private enum Discard implements VertexConsumer {
        INSTANCE;
        @Override public @NotNull VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public @NotNull VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public @NotNull VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public @NotNull VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public @NotNull VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public @NotNull VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() { }
        @Override public void m_7404_(int r, int g, int b, int a) { }
        @Override public void m_141991_() { }
    }
}
