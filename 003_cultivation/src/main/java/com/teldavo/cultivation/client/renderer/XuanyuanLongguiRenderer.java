/*
 * Renders the XuanyuanLonggui mob scaled to 0.8, or to 0.48 when entity.m_6162_() is true, with
 * its shadow resized to match. Visibility is decided in two steps. First comes a squared-distance
 * cutoff from the camera at RENDER_DISTANCE. Then a frustum test runs on a bounding box inflated
 * by 3.0, or by 1.8 in the m_6162_ case. Name-tag visibility and drawing go to
 * CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.XuanyuanLongguiModel;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class XuanyuanLongguiRenderer
        extends MobRenderer<XuanyuanLongguiEntity, XuanyuanLongguiModel> {
    public static final double RENDER_DISTANCE = 96.0D;
    public static final float JUVENILE_SCALE = 0.6F;
    /**
     * 96² = 9216, compared against a squared distance so no square root is taken.
     */
    private static final double RENDER_DISTANCE_SQUARED = RENDER_DISTANCE * RENDER_DISTANCE;
    private static final double FRUSTUM_INFLATE = 3.0D;
    /**
     * 3.0 × 0.6 = 1.8, so the culling margin shrinks along with the model.
     */
    private static final double JUVENILE_FRUSTUM_INFLATE = FRUSTUM_INFLATE
            * JUVENILE_SCALE;

    public XuanyuanLongguiRenderer(EntityRendererProvider.Context context) {
        super(context,
                new XuanyuanLongguiModel(
                        context.m_174023_(XuanyuanLongguiModel.LAYER_LOCATION)),
                1.3F);
        this.f_114478_ = 0.75F;
    }

    @Override
    protected void m_7546_(@NotNull XuanyuanLongguiEntity entity, @NotNull PoseStack poseStack,
                         float partialTick) {
        // 0.8 × 0.6 = 0.48 in the m_6162_ case, which gives a shadow of 0.624 instead of 1.04. The
        // shadow field lives on the shared renderer, so it holds the value set for whichever
        // entity was scaled most recently.
        float scale = 0.8F * (entity.m_6162_() ? JUVENILE_SCALE : 1.0F);
        poseStack.m_85841_(scale, scale, scale);
        // The shadow follows the rendered scale.
        this.f_114477_ = 1.3F * scale;
    }

    @Override
    public boolean m_5523_(@NotNull XuanyuanLongguiEntity entity,
                                @NotNull Frustum frustum, double cameraX, double cameraY,
                                double cameraZ) {
        // The cutoff uses the entity's own position, not its bounding box.
        double dx = entity.m_20185_() - cameraX;
        double dy = entity.m_20186_() - cameraY;
        double dz = entity.m_20189_() - cameraZ;
        if (dx * dx + dy * dy + dz * dz > RENDER_DISTANCE_SQUARED) return false;
        double inflate = entity.m_6162_()
                ? JUVENILE_FRUSTUM_INFLATE
                : FRUSTUM_INFLATE;
        // The box is inflated equally on every side, so a box 2 wide becomes 8 wide, or 5.6 in the
        // m_6162_ case.
        return frustum.m_113029_(entity.m_20191_().m_82400_(inflate));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull XuanyuanLongguiEntity entity) {
        return XuanyuanLongguiModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull XuanyuanLongguiEntity entity) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull XuanyuanLongguiEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull XuanyuanLongguiEntity entity,
                                 @NotNull Component displayName, @NotNull PoseStack poseStack,
                                 @NotNull MultiBufferSource buffer, int packedLight) {
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }
}
