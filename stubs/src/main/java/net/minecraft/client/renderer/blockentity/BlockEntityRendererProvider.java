// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** create */
    BlockEntityRenderer<T> create(Context context);

    /** What block entity renderers are built from: here, the model set to bake layers from. */
    class Context {
        private final EntityModelSet modelSet;

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        /** getItemRenderer: the client's item renderer */
        public net.minecraft.client.renderer.entity.ItemRenderer m_234447_() {
            return net.minecraft.client.Minecraft.m_91087_().m_91291_();
        }

        /** getFont: the client's font */
        public net.minecraft.client.gui.Font m_173586_() {
            return net.minecraft.client.Minecraft.m_91087_().f_91062_;
        }
    }
}
