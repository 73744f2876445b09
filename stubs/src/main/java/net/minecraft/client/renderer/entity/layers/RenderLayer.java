// Stand-in for Minecraft's RenderLayer: an extra pass drawn over an entity by its renderer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> parent;

    public RenderLayer(RenderLayerParent<T, M> parent) {
        this.parent = parent;
    }

    /** render(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch) */
    public abstract void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);

    /** getParentModel: the model of the renderer this layer draws on */
    public M m_117386_() {
        return parent.m_7200_();
    }

    /** getTextureLocation: the texture the parent renderer draws the entity with */
    protected net.minecraft.resources.ResourceLocation m_117347_(T entity) {
        return parent.m_5478_(entity);
    }
}
