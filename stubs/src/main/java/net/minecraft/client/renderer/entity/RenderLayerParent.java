// Stand-in for Minecraft's RenderLayerParent: a renderer that render layers draw on top of, with its model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
    /** getModel */
    M m_7200_();

    /** getTextureLocation: the texture the parent draws the entity with (parents without one answer null) */
    default net.minecraft.resources.ResourceLocation m_5478_(T entity) {
        return null;
    }
}
