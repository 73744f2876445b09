/*
 * Draws this dimension's sky as three tinted, scrolling sheets of the cloud texture, and turns off
 * vanilla sky, clouds, snow, rain and rain ticking by returning true from each hook. No state is
 * kept between frames, and renderSky restores every render setting it changes.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class MojieSpecialEffects extends DimensionSpecialEffects {
    private static final ResourceLocation CLOUDS = new ResourceLocation("minecraft", "textures/environment/clouds.png");

    /**
     * Passes NaN as the cloud height, false for ground, sky type NONE, and false for both lighting
     * flags.
     */
    public MojieSpecialEffects() { super(Float.NaN, false, SkyType.NONE, false, false); }

    /**
     * Returns the given colour times 0.72, whatever the brightness.
     */
    @Override public Vec3 m_5927_(Vec3 color, float brightness) { return color.m_82490_(0.72); }
    @Override public boolean m_5781_(int x, int z) { return false; }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose, Camera camera,
                             Matrix4f projection, boolean foggy, Runnable setupFog) {
        // Fog setup runs first so the saved start and end belong to this frame; they are put back
        // at the end.
        setupFog.run();
        float oldStart = RenderSystem.getShaderFogStart();
        float oldEnd = RenderSystem.getShaderFogEnd();
        // Wider fog keeps the 640-block sheets visible, since their corners lie about 905 blocks
        // out.
        RenderSystem.setShaderFogStart(1200f);
        RenderSystem.setShaderFogEnd(1800f);
        // With depth writes and culling off, the sheets never hide terrain and still show from
        // below.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, CLOUDS);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Scroll value runs from 0 to just under 4: 96,000 ticks gives 2.0, and the modulo wraps
        // it every 192,000 ticks.
        float drift = (float) ((level.m_46467_() % 192_000L + partialTick) / 48_000D);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (int layer = 0; layer < 3; layer++) {
            float y = 75 + layer * 45f;
            float r = 640f;
            float scale = layer == 1 ? 0.75f : 0.5f;
            // Offsets follow camera x and z at 1/1800 per block for parallax, and the middle layer
            // drifts backwards at 0.7 speed. Camera x 900 with drift 1 gives 1.5 for layers 0 and
            // 2, and −0.2 for layer 1.
            float du = (float) (camera.m_90583_().f_82479_ / 1800D) + drift * (layer == 1 ? -0.7f : 1f);
            float dv = (float) (camera.m_90583_().f_82481_ / 1800D);
            // Tint is base, base−2, base+6, for example 44, 42, 50 at height 75. Only that lowest
            // layer has alpha 185; the other two have 125.
            int base = layer == 0 ? 44 : layer == 1 ? 34 : 23;
            buffer.m_252986_(m, -r, y, -r).m_7421_(du, dv).m_6122_(base, base - 2, base + 6, layer == 0 ? 185 : 125).m_5752_();
            buffer.m_252986_(m, r, y, -r).m_7421_(du + scale, dv).m_6122_(base, base - 2, base + 6, layer == 0 ? 185 : 125).m_5752_();
            buffer.m_252986_(m, r, y, r).m_7421_(du + scale, dv + scale).m_6122_(base, base - 2, base + 6, layer == 0 ? 185 : 125).m_5752_();
            buffer.m_252986_(m, -r, y, r).m_7421_(du, dv + scale).m_6122_(base, base - 2, base + 6, layer == 0 ? 185 : 125).m_5752_();
        }
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderFogStart(oldStart);
        RenderSystem.setShaderFogEnd(oldEnd);
        // True means the sky was handled here, so vanilla sky rendering is skipped.
        return true;
    }

    @Override public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                                          double x, double y, double z, Matrix4f projection) { return true; }
    @Override public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                               double x, double y, double z) { return true; }
    @Override public boolean tickRain(ClientLevel level, int ticks, Camera camera) { return true; }
}
