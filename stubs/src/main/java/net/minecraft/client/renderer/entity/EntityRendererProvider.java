// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from the renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /** What renderers are built from: here, the model set to bake layers from. */
    class Context {
        private final EntityModelSet modelSet;

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }

        /** getModelSet */
        public EntityModelSet m_174027_() {
            return modelSet;
        }

        /** getItemRenderer: the game's item renderer */
        public ItemRenderer m_174025_() {
            return net.minecraft.client.Minecraft.m_91087_().m_91291_();
        }
    }
}
