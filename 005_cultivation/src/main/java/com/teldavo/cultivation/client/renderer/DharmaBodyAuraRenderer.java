/*
 * Draws the dharma body's aura layers: head ripples, a halo starfield, a flux halo, halo rays, and
 * a separate internal body starfield. The geometry for each layer comes from
 * DharmaBodyHaloRenderer or DharmaBodyAtmosphereRenderer. Both entry points place the pose at the
 * anchor relative to the camera, turn it by the yaw and scale it. An lod of 2 or more drops the
 * star and ray layers. Vertices go into render types shared as constants, and endBatch flushes the
 * mist, glow, halo and ray buffers in that order once callers have drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class DharmaBodyAuraRenderer {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final ResourceLocation HALO_FLUX = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_flux_atlas.png");
    private static final ResourceLocation HALO_RAY = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_ray.png");
    private static final ResourceLocation IMMORTAL_MIST = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_immortal_mist.png");

    /**
     * GLOW_TYPE passes false, so it gets the item shader and the non-additive blend state; the
     * other three types built here use the body-light shader with additive blending.
     */
    public static final RenderType GLOW_TYPE = AdditiveRenderTypeAccess.create(WHITE, false);
    public static final RenderType INTERNAL_GLOW_TYPE = AdditiveRenderTypeAccess.create(WHITE);
    public static final RenderType HALO_TYPE = AdditiveRenderTypeAccess.create(HALO_FLUX);
    public static final RenderType HALO_RAY_TYPE = AdditiveRenderTypeAccess.create(HALO_RAY);
    public static final RenderType MIST_TYPE = RenderType.m_234338_(IMMORTAL_MIST);
    public static final int HALO_FLUX_LAYER_COUNT = 9;
    public static final int HALO_ATLAS_FRAME_COUNT = 8;
    public static final float HALO_BACK_OFFSET = 3.82F;
    /**
     * Each LOD1 star count is half its LOD0 count: 128 to 64 for the body, 176 to 88 for the halo.
     */
    public static final int BODY_STAR_LOD0_COUNT = 128;
    public static final int BODY_STAR_LOD1_COUNT = 64;
    public static final int HALO_STAR_LOD0_COUNT = 176;
    public static final int HALO_STAR_LOD1_COUNT = 88;
    public static final float MAX_LOCAL_AURA_RADIUS = 50.960003F;
    public static final int IMMORTAL_TRIO_LOD0_VERTEX_BUDGET = 7328;
    private DharmaBodyAuraRenderer() {}

    /** Renders only the internal body starfield. */
    static void renderInternalBodyStars(PoseStack pose, MultiBufferSource buffers, Vec3 anchorWorld, Vec3 camera,
                                        float yaw, DharmaBodyAnimationTimeline.PoseFrame frame, float age,
                                        int seed, int lod, float scale, float alphaScale) {
        // An lod of 2 or higher skips the internal stars entirely, before anything is pushed onto
        // the pose.
        if (lod >= 2) return;
        pose.m_85836_();
        // Translating by anchor minus camera renders in camera-relative space, so the rotation and
        // scale that follow act around the anchor.
        pose.m_85837_(anchorWorld.f_82479_ - camera.f_82479_, anchorWorld.f_82480_ - camera.f_82480_, anchorWorld.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        pose.m_85841_(scale, scale, scale);
        DharmaBodyAtmosphereRenderer.renderBodyStarfield(pose, buffers.m_6299_(INTERNAL_GLOW_TYPE), frame, age, seed, scale, lod, alphaScale);
        pose.m_85849_();
    }

    /**
     * Extends RenderType so that create can reach its protected state shards and factory.
     */
    private static final class AdditiveRenderTypeAccess extends RenderType {
        private AdditiveRenderTypeAccess() { super("dharma_body_additive_access", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {}); }
        private static RenderType create(ResourceLocation texture) { return create(texture, true); }
        /**
         * The additive flag picks both the shader and the blend state. true gives the body-light
         * shader with additive blending, false the item shader with the other blend. Either way
         * the type tests depth, skips face culling, writes colour only, and asks for an initial
         * buffer of 2 << 8 = 512.
         */
        private static RenderType create(ResourceLocation texture, boolean additive) {
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(additive
                            ? DharmaCloudShader::bodyLight
                            : DharmaCloudShader::item))
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(additive ? f_110136_ : f_110139_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    // Colour-only writes: depth tested against the world without writing depth.
                    .m_110687_(f_110115_)
                    .m_110675_(f_110123_)
                    .m_110691_(false);
            return RenderType.m_173215_("dharma_body_additive_emissive", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    2 << 8, false, false, state);
        }
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, Vec3 anchorWorld, Vec3 camera, float yaw,
                              DharmaBodyAnimationTimeline.PoseFrame frame, float age, int seed, float bodyScale,
                              int lod, float alphaScale) {
        // Intensity is the largest of the energy, halo, shockwave and immortal-trio intensities,
        // times alphaScale. For example, 0.1, 0.4, 0 and 0.2 with alphaScale 0.5 give 0.2, which
        // draws. Anything at or below 0.002 returns before the pose is touched.
        float intensity = Math.max(frame.energyIntensity(), frame.haloIntensity());
        intensity = Math.max(intensity, frame.shockwaveIntensity());
        intensity = Math.max(intensity, DharmaBodyAnimationTimeline.immortalTrioIntensity(frame));
        intensity *= alphaScale;
        if (intensity <= 0.002F) return;
        pose.m_85836_();
        pose.m_85837_(anchorWorld.f_82479_ - camera.f_82479_, anchorWorld.f_82480_ - camera.f_82480_, anchorWorld.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        pose.m_85841_(bodyScale, bodyScale, bodyScale);
        // Ripples and the halo starfield share one glow consumer; the starfield is drawn only for
        // lod below 2.
        VertexConsumer glow = buffers.m_6299_(GLOW_TYPE);
        DharmaBodyHaloRenderer.renderHeadRipples(pose, glow, frame, age, seed, lod, alphaScale);
        if (lod < 2) DharmaBodyHaloRenderer.renderHaloStarfield(pose, glow, frame, age, seed, bodyScale, lod, alphaScale);
        // The flux halo draws at every lod, while the rays and their buffer are requested only
        // below lod 2.
        VertexConsumer flux = buffers.m_6299_(HALO_TYPE);
        DharmaBodyHaloRenderer.renderFluxHalo(pose, flux, frame, age, seed, lod, alphaScale);
        if (lod < 2) {
            VertexConsumer ray = buffers.m_6299_(HALO_RAY_TYPE);
            DharmaBodyHaloRenderer.renderHaloRays(pose, ray, frame, age, seed, lod, alphaScale);
        }
        pose.m_85849_();
    }

    /**
     * Flushes these four types in this order, so mist reaches the screen before glow, halo and
     * rays.
     */
    public static void endBatch(MultiBufferSource.BufferSource buffers) {
        buffers.m_109912_(MIST_TYPE);
        buffers.m_109912_(GLOW_TYPE);
        buffers.m_109912_(HALO_TYPE);
        buffers.m_109912_(HALO_RAY_TYPE);
    }
}
