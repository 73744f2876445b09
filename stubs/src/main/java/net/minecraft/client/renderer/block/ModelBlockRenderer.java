// Stand-in for Minecraft's ModelBlockRenderer: draws baked block models (the stand-in draws nothing).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** renderModel: draws the model tinted by the colour at the light and overlay (no drawing here) */
    public void m_111067_(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int light, int overlay) {
    }
}
