/*
 * Builds the render types for the body aura and draws its layers around a body in camera-relative
 * space. Both draw methods push the pose and move it from the camera to the body. They then turn
 * it about the vertical axis by 180 minus the body yaw, scale it, and hand the stack and a buffer
 * to the halo and atmosphere helpers before popping. render draws the aura layers and
 * renderInternalBodyStars draws only the body starfield. Both write into shared buffers keyed by
 * render type, and endBatch flushes four of those types, so it belongs after the frame's draws.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;
import com.teldavo.cultivation.client.OptionalShaders;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Render types and passes for the body aura. Glow, halo and halo rays use additive
 * blending; Immortal Mist uses a regular translucent entity type.
 */
public final class DharmaBodyAuraRenderer {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    private static final ResourceLocation HALO_FLUX = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_flux_atlas.png");
    private static final ResourceLocation HALO_RAY = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_ray.png");
    private static final ResourceLocation IMMORTAL_MIST = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_immortal_mist.png");

    /**
     * Passes additive false, so unlike the other aura types it takes the item shader and the
     * non-additive transparency branch in create.
     */
    public static final RenderType GLOW_TYPE = AdditiveRenderTypeAccess.create(WHITE, false);
    /** Body-star particles are emissive and drawn with additive blending. */
    public static final RenderType INTERNAL_GLOW_TYPE = AdditiveRenderTypeAccess.create(WHITE);
    public static final RenderType HALO_TYPE = AdditiveRenderTypeAccess.create(HALO_FLUX);
    public static final RenderType HALO_RAY_TYPE = AdditiveRenderTypeAccess.create(HALO_RAY);
    /**
     * Built from a stock render type rather than through AdditiveRenderTypeAccess, so it does not
     * depend on OptionalShaders.
     */
    public static final RenderType MIST_TYPE = RenderType.m_234338_(IMMORTAL_MIST);

    public static final int HALO_FLUX_LAYER_COUNT = 9;
    public static final int HALO_ATLAS_FRAME_COUNT = 8;
    public static final float HALO_BACK_OFFSET = 3.82F;

    public static final int BODY_STAR_LOD0_COUNT = 128;
    public static final int BODY_STAR_LOD1_COUNT = 64;
    public static final int HALO_STAR_LOD0_COUNT = 176;
    public static final int HALO_STAR_LOD1_COUNT = 88;
    public static final float MAX_LOCAL_AURA_RADIUS = 50.960003F;
    public static final int IMMORTAL_TRIO_LOD0_VERTEX_BUDGET = 7328;

    private DharmaBodyAuraRenderer() {}

    /**
     * Draws only the body starfield, without the halo layers.
     */
    static void renderInternalBodyStars(PoseStack poseStack, MultiBufferSource buffers,
                                        Vec3 bodyPos, Vec3 cameraPos, float yBodyRot,
                                        DharmaBodyAnimationTimeline.PoseFrame pose,
                                        float ageTicks, int seed, int lod,
                                        float presentationScale, float presentationAlphaMultiplier) {
        // LOD 2 and above skip the starfield entirely; returning before the push keeps the pose
        // stack balanced.
        if (lod >= 2) return;
        poseStack.m_85836_();
        // Translating by body minus camera places the body relative to the camera at the origin,
        // the space these buffers are drawn in.
        poseStack.m_85837_(bodyPos.f_82479_ - cameraPos.f_82479_, bodyPos.f_82480_ - cameraPos.f_82480_, bodyPos.f_82481_ - cameraPos.f_82481_);
        // Turns about +Y by 180 minus the body yaw, so a yaw of 30 gives a 150 degree turn.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yBodyRot));
        poseStack.m_85841_(presentationScale, presentationScale, presentationScale);
        // presentationScale is passed on as well as applied to the stack, so the starfield can use
        // it alongside the scaled pose.
        DharmaBodyAtmosphereRenderer.renderBodyStarfield(poseStack, buffers.m_6299_(INTERNAL_GLOW_TYPE), pose, ageTicks, seed,
                presentationScale, lod, presentationAlphaMultiplier);
        poseStack.m_85849_();
    }

    public static void render(PoseStack poseStack, MultiBufferSource buffers,
                              Vec3 bodyPos, Vec3 cameraPos, float yBodyRot,
                              DharmaBodyAnimationTimeline.PoseFrame pose,
                              float ageTicks, int seed, float presentationScale, int lod,
                              float presentationAlphaMultiplier) {
        // Takes the strongest of the energy, halo, shockwave and immortal-trio channels, scaled by
        // the presentation alpha. Channels 0.3, 0.5, 0.1 and 0.2 with multiplier 0.5 give 0.25 and
        // draw. A multiplier of 0.003 would bring 0.5 down to 0.0015, and the whole pass is then
        // skipped before any pose is pushed.
        float intensity = Math.max(pose.energyIntensity(), pose.haloIntensity());
        intensity = Math.max(intensity, pose.shockwaveIntensity());
        intensity = Math.max(intensity, DharmaBodyAnimationTimeline.immortalTrioIntensity(pose));
        intensity *= presentationAlphaMultiplier;
        if (intensity <= 0.002F) return;
        poseStack.m_85836_();
        poseStack.m_85837_(bodyPos.f_82479_ - cameraPos.f_82479_,
                bodyPos.f_82480_ - cameraPos.f_82480_,
                bodyPos.f_82481_ - cameraPos.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yBodyRot));
        poseStack.m_85841_(presentationScale, presentationScale, presentationScale);
        // Head ripples and the halo starfield share one glow buffer. Ripples and the flux halo
        // draw at every LOD, while the starfield and rays need LOD 0 or 1.
        VertexConsumer glow = buffers.m_6299_(GLOW_TYPE);
        DharmaBodyHaloRenderer.renderHeadRipples(poseStack, glow, pose, ageTicks, seed, lod, presentationAlphaMultiplier);
        if (lod < 2) {
            DharmaBodyHaloRenderer.renderHaloStarfield(poseStack, glow, pose, ageTicks, seed,
                    presentationScale, lod, presentationAlphaMultiplier);
        }
        VertexConsumer halo = buffers.m_6299_(HALO_TYPE);
        DharmaBodyHaloRenderer.renderFluxHalo(poseStack, halo, pose, ageTicks, seed, lod, presentationAlphaMultiplier);
        if (lod < 2) {
            VertexConsumer haloRay = buffers.m_6299_(HALO_RAY_TYPE);
            DharmaBodyHaloRenderer.renderHaloRays(poseStack, haloRay, pose, ageTicks, seed, lod, presentationAlphaMultiplier);
        }
        poseStack.m_85849_();
    }

    /**
     * Flushes mist first, then glow, halo and rays, so mist quads reach the target before the
     * blended layers drawn over them.
     */
    public static void endBatch(MultiBufferSource.BufferSource buffers) {
        buffers.m_109912_(MIST_TYPE);
        buffers.m_109912_(GLOW_TYPE);
        buffers.m_109912_(HALO_TYPE);
        buffers.m_109912_(HALO_RAY_TYPE);
    }

    /**
     * Holds the factory methods for aura render types; the shown code never builds an instance of
     * it.
     */
    private static final class AdditiveRenderTypeAccess extends RenderType {
        private AdditiveRenderTypeAccess() {
            super("dharma_body_additive_access", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false, () -> {}, () -> {});
        }

        private static RenderType create(ResourceLocation texture) {
            // The one-argument form always asks for the additive variant.
            return create(texture, true);
        }

        private static RenderType create(ResourceLocation texture, boolean additive) {
            // The additive flag picks both the shader supplier (bodyLight or item) and the
            // transparency shard. The texture is bound without blur or mipmaps, and the final
            // builder call passes false for the outline flag.
            RenderType.CompositeState state = RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(additive
                            ? DharmaCloudShader::bodyLight : DharmaCloudShader::item))
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(additive ? RenderType.f_110136_ : RenderType.f_110139_)
                    .m_110663_(RenderType.f_110113_)
                    .m_110661_(RenderType.f_110110_)
                    .m_110687_(RenderType.f_110115_)
                    .m_110675_(RenderType.f_110123_)
                    .m_110691_(false);
            // The same shader supplier goes to OptionalShaders as well as into the state. Every
            // type made here shares one name and a 512-entry buffer size.
            return OptionalShaders.create("dharma_body_additive_emissive", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 512, false, false, state,
                    additive ? DharmaCloudShader::bodyLight : DharmaCloudShader::item);
        }
    }
}
