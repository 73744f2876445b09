/*
 * Draws a pose-driven aura around the Dharma Body in body-local space. render first checks the
 * overall intensity and converts the camera position into the body's unrotated, unscaled frame. It
 * then opens one pose entry with a translate, yaw turn and scale, and hands that pose and the
 * camera-local coordinates to the atmosphere and halo renderers through four buffers. The level of
 * detail decides which passes run: values of 2 and above drop the ribbons, meteor beams, halo
 * stars and rays. endBatch flushes the four types that render uses, while renderInternalBodyStars
 * is a separate pass with the same transform and its own type.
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
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Orchestrates the body-local passes for the Dharma Body aura.
 * This class owns the custom emissive render types and the draw order.
 */
public final class DharmaBodyAuraRenderer {

    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath(
            "minecraft", "textures/misc/white.png");
    private static final ResourceLocation HALO_FLUX = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_flux_atlas.png");
    private static final ResourceLocation HALO_RAY = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_halo_ray.png");
    private static final ResourceLocation IMMORTAL_MIST = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/spell/dharma_body/dharma_immortal_mist.png");

    /**
     * GLOW_TYPE and MIST_TYPE come from a stock RenderType factory, while the other three go
     * through AdditiveRenderTypeAccess and so carry its custom composite state.
     */
    public static final RenderType GLOW_TYPE =
            RenderType.m_234338_(WHITE);
    /**
     * INTERNAL_GLOW_TYPE binds the same white texture as GLOW_TYPE but is drawn only by
     * renderInternalBodyStars.
     */
    public static final RenderType INTERNAL_GLOW_TYPE = AdditiveRenderTypeAccess.create(WHITE);
    public static final RenderType HALO_TYPE =
            AdditiveRenderTypeAccess.create(HALO_FLUX);
    public static final RenderType HALO_RAY_TYPE =
            AdditiveRenderTypeAccess.create(HALO_RAY);
    public static final RenderType MIST_TYPE = RenderType.m_234338_(IMMORTAL_MIST);

    public static final int HALO_FLUX_LAYER_COUNT = 9;
    public static final int HALO_ATLAS_FRAME_COUNT = 8;
    public static final float HALO_BACK_OFFSET = 3.82F;

    /** Star counts per level of detail. */
    public static final int BODY_STAR_LOD0_COUNT = 128;
    public static final int BODY_STAR_LOD1_COUNT = 64;
    public static final int HALO_STAR_LOD0_COUNT = 176;
    public static final int HALO_STAR_LOD1_COUNT = 88;
    public static final float MAX_LOCAL_AURA_RADIUS = 50.960003F;
    public static final int IMMORTAL_TRIO_LOD0_VERTEX_BUDGET = 7328;

    /**
     * Subclassing RenderType gives static code access to its protected state shards and factory;
     * the constructor exists only to satisfy the superclass.
     */
    private static final class AdditiveRenderTypeAccess extends RenderType {
        private AdditiveRenderTypeAccess() {
            super("dharma_body_additive_access", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                    256, false, false, () -> {}, () -> {});
        }

        /**
         * Every call yields a quad type with the same vertex format, name and state shards,
         * differing only in the bound texture, so each halo texture gets its own type; the texture
         * shard is built with both flags false.
         */
        private static RenderType create(ResourceLocation texture) {
            CompositeState state = CompositeState.m_110628_()
                    .m_173292_(f_234323_)
                    .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110687_(f_110115_)
                    .m_110677_(f_110154_)
                    .m_110691_(false);
            return RenderType.m_173215_("dharma_body_additive_emissive",
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 512, false,
                    false, state);
        }
    }

    private DharmaBodyAuraRenderer() {}

    public static void render(PoseStack poseStack, MultiBufferSource buffers,
            Vec3 position, Vec3 cameraPosition, float yawDegrees, DharmaBodyAnimationTimeline.PoseFrame frame,
            float partialTick, int levelTimeTicks, float constantBodyScale, int lod,
            float envelopeMultiplier) {
        // The aura's strength is the largest of the four frame intensities, scaled by the
        // envelope; for example, energy 0.5, halo 0.2, shockwave 0 and trio 0.1 with envelope 0.5
        // give 0.25.
        float maxIntensity = Math.max(frame.energyIntensity(), frame.haloIntensity());
        maxIntensity = Math.max(maxIntensity, frame.shockwaveIntensity());
        maxIntensity = Math.max(maxIntensity,
                DharmaBodyAnimationTimeline.immortalTrioIntensity(frame));
        maxIntensity *= envelopeMultiplier;
        // Returning here, before the pose stack is touched, leaves it balanced and draws nothing;
        // for example, a 0.5 peak with envelope 0.003 gives 0.0015 and is skipped.
        if (maxIntensity <= 0.002F) return;

        // Camera position in body-local space, undoing the yaw and the body scale.
        float invertedBodyScale = 1.0F / Math.max(0.001F, constantBodyScale);
        float lwx = (float) (cameraPosition.f_82479_ - position.f_82479_) * invertedBodyScale;
        float lwz = (float) (cameraPosition.f_82481_ - position.f_82481_) * invertedBodyScale;
        // The offset is turned by the same 180-minus-yaw angle the pose stack uses below, so the
        // passes can compare camera-local coordinates with their own geometry; for example, yaw
        // 180 gives angle 0, so lcx equals lwx, and a camera +4 on x at scale 2 lands at lcx 2.
        float rad = (180.0F - yawDegrees) * 0.017453292F;
        float cYaw = Mth.m_14089_(rad), sYaw = Mth.m_14031_(rad);
        float lcx = cYaw * lwx - sYaw * lwz;
        float lcz = sYaw * lwx + cYaw * lwz;
        // Height needs no turning because this math rotates only x and z; it is just offset and
        // unscaled.
        float lcy = (float) (cameraPosition.f_82480_ - position.f_82480_) * invertedBodyScale;

        // The pose entry opened here is closed at the end of the method, so every pass below sees
        // the same camera-relative translation, yaw turn and body scale.
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yawDegrees));

        // The whole body-local component follows the displayed body size.
        poseStack.m_85841_(constantBodyScale, constantBodyScale, constantBodyScale);
        // Mist is drawn before the glow layers.
        VertexConsumer mistConsumer = buffers.m_6299_(MIST_TYPE);
        DharmaBodyAtmosphereRenderer.renderBodyHuggingMist(poseStack, mistConsumer, frame, partialTick,
                levelTimeTicks, lod, lcx, lcy, lcz, envelopeMultiplier);

        VertexConsumer glowConsumer = buffers.m_6299_(GLOW_TYPE);
        // At lod 0 and 1 the ribbons, meteor beams, halo stars and rays are drawn; at lod 2 and
        // above only the mist, ripples and flux halo remain.
        if (lod < 2) {
            DharmaBodyHaloRenderer.renderImmortalRibbons(poseStack, glowConsumer, frame, partialTick,
                    levelTimeTicks, lod, lcx, lcz, envelopeMultiplier);
            DharmaBodyHaloRenderer.renderMeteorBeams(poseStack, glowConsumer, frame, partialTick,
                    levelTimeTicks, lod, lcx, lcz, envelopeMultiplier);
        }
        DharmaBodyHaloRenderer.renderBodyRipples(poseStack, glowConsumer, frame, partialTick,
                levelTimeTicks, lod, envelopeMultiplier);
        DharmaBodyHaloRenderer.renderHeadRipples(poseStack, glowConsumer, frame, partialTick,
                levelTimeTicks, lod, envelopeMultiplier);

        // Halo stars share the glow buffer.
        if (lod < 2) {
            // The starfield also receives constantBodyScale, even though the pose is already
            // scaled.
            DharmaBodyHaloRenderer.renderHaloStarfield(poseStack, glowConsumer,
                    frame, partialTick, levelTimeTicks, constantBodyScale, lod, envelopeMultiplier);
        }

        // Front and back flux halo discs.
        VertexConsumer haloConsumer = buffers.m_6299_(HALO_TYPE);
        DharmaBodyHaloRenderer.renderFluxHalo(poseStack, haloConsumer, frame, partialTick,
                levelTimeTicks, lod, envelopeMultiplier);

        // Rays use their own textured additive type, so their buffer is fetched only when they are
        // drawn.
        if (lod < 2) {
            VertexConsumer haloRayConsumer = buffers.m_6299_(HALO_RAY_TYPE);
            DharmaBodyHaloRenderer.renderHaloRays(poseStack, haloRayConsumer, frame,
                    partialTick, levelTimeTicks, lod, envelopeMultiplier);
        }

        poseStack.m_85849_();
    }

    /** Flushes the aura's batched render types. */
    public static void endBatch(MultiBufferSource.BufferSource buffers) {
        // Flushes in the same order in which render fetches the buffers, mist first and rays last.
        buffers.m_109912_(MIST_TYPE);
        buffers.m_109912_(GLOW_TYPE);
        buffers.m_109912_(HALO_TYPE);
        buffers.m_109912_(HALO_RAY_TYPE);
    }

    /**
     * Repeats render's translate, yaw turn and scale so the internal stars line up with the aura,
     * but applies no intensity check of its own and draws through INTERNAL_GLOW_TYPE; at lod 2 and
     * above it draws nothing.
     */
    static void renderInternalBodyStars(PoseStack poseStack, MultiBufferSource buffers,
            Vec3 position, Vec3 cameraPosition, float yawDegrees,
            DharmaBodyAnimationTimeline.PoseFrame frame, float partialTick,
            int levelTimeTicks, int lod, float constantBodyScale,
            float envelopeMultiplier) {
        if (lod >= 2) return;
        poseStack.m_85836_();
        poseStack.m_85837_(position.f_82479_ - cameraPosition.f_82479_,
                position.f_82480_ - cameraPosition.f_82480_, position.f_82481_ - cameraPosition.f_82481_);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yawDegrees));
        poseStack.m_85841_(constantBodyScale, constantBodyScale, constantBodyScale);
        DharmaBodyAtmosphereRenderer.renderBodyStarfield(poseStack, buffers.m_6299_(INTERNAL_GLOW_TYPE),
                frame, partialTick, levelTimeTicks, constantBodyScale, lod,
                envelopeMultiplier);
        poseStack.m_85849_();
    }
}
