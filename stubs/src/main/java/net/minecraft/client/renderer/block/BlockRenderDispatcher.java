// Stand-in for Minecraft's BlockRenderDispatcher: draws block models; drawing does nothing here.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    /** renderSingleBlock(state, pose, buffers, light, overlay) */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }

    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    /** getBlockModelShaper */
    public BlockModelShaper m_110907_() {
        return blockModelShaper;
    }

    /** Forge renderSingleBlock(state, pose, buffers, light, overlay, modelData, renderType): draws nothing here */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            net.minecraftforge.client.model.data.ModelData modelData, net.minecraft.client.renderer.RenderType renderType) {
    }

    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /** getBlockModel: the stand-in bakes no block models, so every state gets the missing model */
    public net.minecraft.client.resources.model.BakedModel m_110910_(BlockState state) {
        return net.minecraft.client.Minecraft.m_91087_().m_91304_().m_119409_();
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }
}
