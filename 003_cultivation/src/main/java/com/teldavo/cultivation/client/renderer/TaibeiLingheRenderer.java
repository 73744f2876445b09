/*
 * Draws the Taibei Linghe model plus a glow layer with two emissive passes. The scute pass is
 * always drawn, and the eye pass's strength comes from the entity each frame. While the entity is
 * casting a seed, the layer records the world position of the model's sprout point through
 * MossSeedClientEffects.recordSprout. As in the sibling renderers, m_7392_ saves the inverse pose
 * matrix before the superclass render. GlowLayer runs inside that render and reads the saved
 * inverse through its renderer reference. Baby scaling, culling margins and overhead text follow
 * the same pattern.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.MossSeedClientEffects;
import com.teldavo.cultivation.client.model.TaibeiLingheModel;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client renderer for {@link TaibeiLingheEntity} via {@link TaibeiLingheModel}.
 */
public final class TaibeiLingheRenderer extends MobRenderer<TaibeiLingheEntity, TaibeiLingheModel> {

    /** Model scale applied to baby entities. */
    public static final float JUVENILE_SCALE = 0.6F;

    /**
     * Fixed alpha for the scute emissive pass. The eye pass gets its alpha from the entity
     * instead.
     */
    public static final float SCUTE_EMISSIVE_ALPHA = 0.85F;
    //<editor-fold desc="distance-clamped emissive">
    private static final double EMISSIVE_DISTANCE = 64.0;
    //</editor-fold>

    /**
     * Inverse of the entity render pose, so the sprout point can be turned into an
     * entity-relative offset when the layer runs.
     */
    private final Matrix4f inverseEntityRenderPose = new Matrix4f();

    /**
     * 0.4F passed here is the base value that m_7546_ later scales into f_114477_.
     */
    public TaibeiLingheRenderer(EntityRendererProvider.Context context) {
        super(context, new TaibeiLingheModel(context.m_174023_(
                TaibeiLingheModel.LAYER_LOCATION)), 0.4F);
        this.f_114478_ = 0.7F;
        this.m_115326_(new GlowLayer(this));
    }

    /**
     * Shares the renderer's inverse pose through the renderer field. That inverse is only
     * meaningful while isCastingSeed() is true, because m_7392_ updates it only then.
     */
    private static final class GlowLayer
            extends RenderLayer<TaibeiLingheEntity, TaibeiLingheModel> {
        private final TaibeiLingheRenderer renderer;

        private GlowLayer(TaibeiLingheRenderer parent) {
            super(parent);
            this.renderer = parent;
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight,
                @NotNull TaibeiLingheEntity entity, float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch) {
            Minecraft minecraft = Minecraft.m_91087_();
            //<editor-fold desc="cast socket">
            if (entity.isCastingSeed()) {
                // The sprout point comes back with poseStack applied. The inverse strips the
                // entity's pose and leaves an offset from the entity's render origin.
                Vector3f sprout = this.m_117386_().sproutInRenderSpace(poseStack);
                renderer.inverseEntityRenderPose.transformPosition(sprout);
                // Each axis is interpolated between the previous-tick value and the current one by
                // partialTicks, so the recorded point follows the drawn model rather than the last
                // tick.
                Vec3 origin = new Vec3(
                        Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                        Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                        Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
                // Done before the hidden and distance checks, so the sprout position is recorded
                // even when the glow is skipped.
                MossSeedClientEffects.recordSprout(entity.m_19879_(),
                        origin.m_82520_(sprout.x(), sprout.y(), sprout.z()));
            }
            //</editor-fold>
            if (entity.m_20145_()
                    || (minecraft.f_91074_ != null
                    && minecraft.f_91074_.m_20280_(entity) > EMISSIVE_DISTANCE * EMISSIVE_DISTANCE)) {
                // The glow is dropped when the local player is farther than 64 blocks, checked as
                // squared distance above 4096, or when m_20145_() is true. With no local player,
                // only m_20145_() decides.
                return;
            }
            // Scute glow always; the eye glow only while its alpha is above zero.
            VertexConsumer scutes = buffer.m_6299_(RenderType.m_234338_(
                    TaibeiLingheModel.EMISSIVE_TEXTURE));
            // The constant light value replaces packedLight, so the scutes glow the same in dark
            // and bright surroundings.
            this.m_117386_().m_7695_(poseStack, scutes, 15728880,
                    OverlayTexture.f_118083_, 1, 1, 1, SCUTE_EMISSIVE_ALPHA);

            // Read with partialTicks, so the eye glow can fade smoothly between ticks.
            float eyeAlpha = entity.eyeGlowAlpha(partialTicks);
            // At zero or below, the eye buffer is not requested and nothing is drawn.
            if (eyeAlpha > 0.0F) {
                VertexConsumer eyes = buffer.m_6299_(RenderType.m_234338_(
                        TaibeiLingheModel.EYES_EMISSIVE_TEXTURE));
                // The tint 1, 0.86, 0.55 gives the eye texture a warm cast while eyeAlpha sets its
                // strength.
                this.m_117386_().m_7695_(poseStack, eyes, 15728880,
                        OverlayTexture.f_118083_, 1, 0.86F, 0.55F, eyeAlpha);
            }
        }
    }

    @Override
    public void m_7392_(@NotNull TaibeiLingheEntity entity, float entityYaw, float partialTick,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // Must run before super.m_7392_, because GlowLayer reads this inverse during that call.
        // Frames where the entity is not casting leave the previous value in place, and the layer
        // ignores it then.
        if (entity.isCastingSeed()) {
            inverseEntityRenderPose.set(poseStack.m_85850_().m_252922_()).invert();
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected void m_7546_(@NotNull TaibeiLingheEntity entity, @NotNull PoseStack poseStack, float partialTickTime) {
        float scale = entity.m_6162_() ? JUVENILE_SCALE : 1.0F;
        poseStack.m_85841_(scale, scale, scale);
        // For a baby this is 0.4 × 0.6 = 0.24, so it shrinks with the model.
        this.f_114477_ = 0.4F * scale;
    }

    @Override
    public boolean m_5523_(@NotNull TaibeiLingheEntity entity, @NotNull Frustum frustum,
            double camX, double camY, double camZ) {
        // The bounding box is grown by 1.4 for adults and 0.8 for babies before the frustum test.
        return entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(entity.m_20191_().m_82400_(entity.m_6162_() ? 0.8 : 1.4));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull TaibeiLingheEntity entity) {
        return TaibeiLingheModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull TaibeiLingheEntity entity) {
        return 0.0F;
    }
    
    @Override
    protected boolean m_6512_(@NotNull TaibeiLingheEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }
    
    @Override
    protected void m_7649_(@NotNull TaibeiLingheEntity entity, @NotNull Component displayName, @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // Overhead text is drawn by CultivatorOverheadRenderer. The displayName and packedLight
        // arguments are ignored.
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }
}
