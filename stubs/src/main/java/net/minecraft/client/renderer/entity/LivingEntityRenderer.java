// Stand-in for Minecraft's LivingEntityRenderer: draws a living entity with its model and render layers (drawing does nothing here).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** model */
    protected M f_115290_;
    /** layers */
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** getFlipDegrees: how far a dying entity tips over */
    protected float m_6441_(T entity) {
        return 90.0F;
    }

    /** scale: sizes the pose before the model is drawn (unscaled by default) */
    protected void m_7546_(T entity, com.mojang.blaze3d.vertex.PoseStack pose, float partialTick) {
    }

    /** getOverlayCoords(entity, whiteOverlay): the overlay for the hurt flash (no flash is drawn here) */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return net.minecraft.client.renderer.texture.OverlayTexture.f_118083_;
    }

    /** setupRotations(entity, pose, ageInTicks, rotationYaw, partialTick): turns the pose to the body's yaw; nothing to turn here */
    protected void m_7523_(T entity, com.mojang.blaze3d.vertex.PoseStack pose, float ageInTicks, float rotationYaw,
            float partialTick) {
    }
}
