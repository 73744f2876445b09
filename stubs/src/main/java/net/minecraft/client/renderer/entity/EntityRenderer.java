// Stand-in for Minecraft's EntityRenderer: draws one kind of entity; the base draws nothing but the name tag a renderer shows.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /** shadowRadius */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context == null ? null : net.minecraft.client.Minecraft.m_91087_().m_91290_();
    }

    /** render: draws the entity at the pose (the base draws only the name tag, where shouldShowName allows it). */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), pose, buffers, packedLight);
        }
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** entityRenderDispatcher: the client's dispatcher */
    protected final EntityRenderDispatcher f_114476_;

    /** shouldRender: whether the entity is drawn this frame (the stand-in draws everything) */
    public boolean m_5523_(T entity, net.minecraft.client.renderer.culling.Frustum frustum, double camX, double camY, double camZ) {
        return true;
    }

    /** shouldShowName: whether the name tag is drawn (the base shows none) */
    protected boolean m_6512_(T entity) {
        return false;
    }

    /** renderNameTag(entity, name, pose, buffers, light): the base draws nothing */
    protected void m_7649_(T entity, net.minecraft.network.chat.Component name, PoseStack pose, MultiBufferSource buffers,
            int packedLight) {
    }

    /** shadowStrength */
    protected float f_114478_ = 1.0F;
}
