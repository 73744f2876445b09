/*
 * Draws the Huangshulang entity with its model, turned to the body yaw blended by the partial tick
 * and then flipped. It stays drawn out to a wider distance and box than its bounding box alone.
 * Name display goes to CultivatorOverheadRenderer for both the visibility check and the drawing.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.HuangshulangModel;
import com.teldavo.cultivation.entity.HuangshulangEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class HuangshulangRenderer extends EntityRenderer<HuangshulangEntity> {
    private final HuangshulangModel model;

    public HuangshulangRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model       = new HuangshulangModel(context.m_174023_(HuangshulangModel.LAYER_LOCATION));
        // A shadow of size 0.6 is drawn under the entity.
        this.f_114477_   = 0.6F;
    }

    @Override
    public void m_7392_(HuangshulangEntity entity, float yaw, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Facing is 180 minus the yaw blended between f_20884_ and f_20883_ by partial.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                180.0F - Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_)));
        // Scaling by -1 on x and y flips the model. The -1.5 shift comes after that flip, so it
        // applies in the flipped frame.
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        pose.m_85837_(0.0, -1.5, 0.0);
        // Animation time is the tick count plus partial, so it moves smoothly between ticks.
        model.m_6973_(entity, 0, 0, entity.f_19797_ + partial, 0, 0);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(model.texture())),
                light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(HuangshulangEntity entity) {
        return model.texture();
    }

    @Override
    public boolean m_5523_(HuangshulangEntity entity, Frustum frustum, double x, double y, double z) {
        // Drawn only if the squared distance is under 9216 (96 squared) and the box, widened by
        // 9.0 on every side, meets the frustum. Parts reaching past the bounding box are then not
        // cut off early.
        return entity.m_20275_(x, y, z) < 9216.0
                && frustum.m_113029_(entity.m_20191_().m_82400_(9.0));
    }

    @Override
    protected boolean m_6512_(HuangshulangEntity entity) {
        // Whether a name shows is decided entirely by the overhead renderer.
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(HuangshulangEntity entity, Component name,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        // The name and light arguments are ignored; the overhead renderer draws from the entity
        // alone.
        CultivatorOverheadRenderer.render(entity, pose, buffers);
    }
}
