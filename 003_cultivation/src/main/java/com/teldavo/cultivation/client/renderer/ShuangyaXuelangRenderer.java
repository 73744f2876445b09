/*
 * Draws the frost wolf model with a translucent emissive overlay. While the entity is howling, it
 * also records the world position of the wolf's mouth in BeastCastSocketRegistry under the
 * entity's id. The renderer's m_7392_ override saves the inverse of the current pose matrix before
 * the superclass render runs. FrostLayer runs inside that superclass call and uses the saved
 * inverse to turn the model's mouth point back into an offset from the entity origin. Babies are
 * scaled down in m_7546_, and overhead text is handed to CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastCastSocketRegistry;
import com.teldavo.cultivation.client.model.ShuangyaXuelangModel;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;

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
 * Client renderer for {@link ShuangyaXuelangEntity}: the base model plus a frost layer
 * that draws the emissive texture and records the mouth position while howling.
 */
public final class ShuangyaXuelangRenderer extends MobRenderer<ShuangyaXuelangEntity, ShuangyaXuelangModel> {

    /** Model scale applied to baby entities. */
    public static final float JUVENILE_SCALE = 0.55F;

    /**
     * Alpha of the emissive pass, which is drawn with a white tint so the texture keeps its own
     * colours and only this value fades it.
     */
    public static final float EMISSIVE_ALPHA = 0.32F;
    //<editor-fold desc="distance-clamped emissive">
    /** The emissive pass is skipped beyond this distance from the local player. */
    private static final double EMISSIVE_DISTANCE = 64.0;
    //</editor-fold>

    /** Inverse of the entity render pose, used to turn model-space points into entity-relative offsets. */
    private final Matrix4f inverseEntityRenderPose = new Matrix4f();

    /**
     * The layer gets this renderer itself, not just the parent interface, because it has to read
     * inverseEntityRenderPose.
     */
    public ShuangyaXuelangRenderer(EntityRendererProvider.Context context) {
        super(context, new ShuangyaXuelangModel(context.m_174023_(
                ShuangyaXuelangModel.LAYER_LOCATION)), 0.65F);
        this.f_114478_ = 0.78F;
        this.m_115326_(new FrostLayer(this));
    }

    @Override
    public void m_7392_(@NotNull ShuangyaXuelangEntity entity, float entityYaw, float partialTick,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // The inverse is only needed on howling frames. It must be set before super.m_7392_
        // because FrostLayer reads it inside that call. The single field is overwritten for every
        // entity, so it is only valid within the same call.
        if (entity.isHowling()) {
            inverseEntityRenderPose.set(poseStack.m_85850_().m_252922_()).invert();
        }
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected void m_7546_(@NotNull ShuangyaXuelangEntity entity, @NotNull PoseStack poseStack, float partialTickTime) {
        // A baby gets 0.55, so f_114477_ becomes 0.65 × 0.55 ≈ 0.36 and keeps pace with the model
        // scale. An adult keeps 0.65, the value given to the superclass constructor.
        float scale = entity.m_6162_() ? JUVENILE_SCALE : 1.0F;
        poseStack.m_85841_(scale, scale, scale);
        this.f_114477_ = 0.65F * scale;
    }

    @Override
    public boolean m_5523_(@NotNull ShuangyaXuelangEntity entity, @NotNull Frustum frustum,
            double camX, double camY, double camZ) {
        // The bounding box is grown by 1.5 (0.8 for babies) before the frustum test, so the entity
        // is still drawn when only the grown region reaches into view.
        return entity.m_6000_(camX, camY, camZ)
                && frustum.m_113029_(entity.m_20191_().m_82400_(entity.m_6162_() ? 0.8 : 1.5));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull ShuangyaXuelangEntity entity) {
        return ShuangyaXuelangModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull ShuangyaXuelangEntity entity) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull ShuangyaXuelangEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull ShuangyaXuelangEntity entity, @NotNull Component displayName,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // Overhead text comes from CultivatorOverheadRenderer, not from displayName, and
        // packedLight is not passed on.
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }

    private static final class FrostLayer
            extends RenderLayer<ShuangyaXuelangEntity, ShuangyaXuelangModel> {
        private final ShuangyaXuelangRenderer renderer;

        private FrostLayer(ShuangyaXuelangRenderer parent) {
            super(parent);
            this.renderer = parent;
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight,
                @NotNull ShuangyaXuelangEntity entity, float limbSwing, float limbSwingAmount, float partialTicks,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // Fetched up front but only used by the distance check below.
            Minecraft minecraft = Minecraft.m_91087_();
            //<editor-fold desc="cast socket">
            if (entity.isHowling()) {
                // The mouth point already has poseStack applied. Multiplying by the inverse saved
                // in m_7392_ removes the entity pose and leaves only the model's own offset from
                // the entity's render origin.
                Vector3f mouth = this.m_117386_().mouthInRenderSpace(poseStack);
                renderer.inverseEntityRenderPose.transformPosition(mouth);
                // Lerped between previous-tick and current coordinates by partialTicks, so it
                // matches where the entity is drawn this frame. For example, old x 10.0, current
                // 10.4 and partialTicks 0.5 give 10.2.
                Vec3 origin = new Vec3(
                        Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()),
                        Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()),
                        Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()));
                // Recorded before the skip checks below, so the mouth position is still published
                // on frames where the glow is not drawn.
                BeastCastSocketRegistry.record(entity.m_19879_(),
                        origin.m_82520_(mouth.x(), mouth.y(), mouth.z()));
            }
            //</editor-fold>
            if (entity.m_20145_()
                    || (minecraft.f_91074_ != null
                    && minecraft.f_91074_.m_20280_(entity) > EMISSIVE_DISTANCE * EMISSIVE_DISTANCE)) {
                // Only the glow is skipped. The distance is compared squared against 64 × 64 =
                // 4096. With no local player the distance test is bypassed and the glow is drawn.
                return;
            }
            VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(
                    ShuangyaXuelangModel.EMISSIVE_TEXTURE));
            // A fixed light constant is used in place of packedLight, so the glow does not change
            // with the light around the entity.
            this.m_117386_().m_7695_(poseStack, glow, 15728880,
                    OverlayTexture.f_118083_, 1, 1, 1, EMISSIVE_ALPHA);
        }
    }
}
