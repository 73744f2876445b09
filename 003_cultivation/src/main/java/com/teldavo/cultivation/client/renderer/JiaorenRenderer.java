/*
 * Renders jiaoren mobs with a male or a female model chosen for each entity on each frame. Culling
 * uses a distance cap and an inflated bounding box, and a custom overhead display replaces the
 * standard name tag. The superclass model field is swapped to match the entity only for the
 * duration of the superclass render, then restored to the male model. Texture selection uses the
 * same gender test, so model and texture always agree.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.JiaorenFemaleModel;
import com.teldavo.cultivation.client.model.JiaorenMaleModel;
import com.teldavo.cultivation.entity.JiaorenEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class JiaorenRenderer extends MobRenderer<JiaorenEntity, EntityModel<JiaorenEntity>> {
    public static final double RENDER_DISTANCE = 96.0;
    public static final float JUVENILE_SCALE = 1.000F;

    private static final double FRUSTUM_INFLATE = 1.6;

    /**
     * Field initialisers run after the superclass constructor, which has already stored the male
     * model passed to it. That lets the male model be recovered from the field here.
     */
    private final JiaorenMaleModel maleModel = (JiaorenMaleModel) this.f_115290_;
    private final JiaorenFemaleModel femaleModel;

    public JiaorenRenderer(EntityRendererProvider.Context context) {
        super(context, new JiaorenMaleModel(context.m_174023_(JiaorenMaleModel.LAYER_LOCATION)), 0.45F);
        this.femaleModel = new JiaorenFemaleModel(context.m_174023_(JiaorenFemaleModel.LAYER_LOCATION));
        this.f_114478_ = 0.6F;
    }

    @Override
    public void m_7392_(@NotNull JiaorenEntity entity, float entityYaw, float partialTick,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // The model swap must happen before the superclass render, which draws from this field.
        this.f_115290_ = entity.isGenderMale() ? this.maleModel : this.femaleModel;
        try {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        } finally {
            // The finally block restores the male model even if rendering throws, so each call
            // starts from the same state.
            this.f_115290_ = this.maleModel;
        }
    }

    @Override
    protected void m_7546_(@NotNull JiaorenEntity entity, @NotNull PoseStack poseStack, float partialTick) {
        // The factor is fixed at 1, so the scale is identity, and this field gets the same 0.45
        // passed to the superclass constructor.
        float factor = 1.0F;
        poseStack.m_85841_(factor, factor, factor);
        this.f_114477_ = 0.45F * factor;
    }

    @Override
    public boolean m_5523_(@NotNull JiaorenEntity entity, @NotNull Frustum frustum, double cameraX,
            double cameraY, double cameraZ) {
        double dx = entity.m_20185_() - cameraX;
        double dy = entity.m_20186_() - cameraY;
        double dz = entity.m_20189_() - cameraZ;
        // Squared distances are compared to avoid a square root. The limit is 96 squared, which is
        // 9216.
        if (dx * dx + dy * dy + dz * dz > RENDER_DISTANCE * RENDER_DISTANCE) {
            return false;
        }
        double inflate = FRUSTUM_INFLATE;
        // Inflating by 1.6 on each side makes the tested box 3.2 larger than the hitbox along
        // every axis.
        return frustum.m_113029_(entity.m_20191_().m_82400_(inflate));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull JiaorenEntity entity) {
        return entity.isGenderMale() ? JiaorenMaleModel.TEXTURE : JiaorenFemaleModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull JiaorenEntity entity) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull JiaorenEntity entity) {
        // Overhead visibility is decided by CultivatorOverheadRenderer.
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull JiaorenEntity entity, @NotNull Component displayName,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        // The overhead drawing is delegated to CultivatorOverheadRenderer with the entity, pose
        // and buffers.
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }
}
