// Stand-in for Minecraft's BakedModel (with Forge's applyTransform extension): a ready-to-draw item/block model.
package net.minecraft.client.resources.model;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.util.RandomSource;
import net.minecraft.core.Direction;
import net.minecraft.client.renderer.block.model.BakedQuad;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    /** isGui3d */
    boolean m_7521_();

    /** Forge: applies the display transform for the context to the pose; returns the model to draw. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        return this;
    }

    /** getQuads: the faces on one side (null side: the faces with no culling side); none by default here */
    default List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return List.of();
    }

    /** isCustomRenderer: drawn by a custom item renderer instead of its quads */
    default boolean m_7539_() {
        return false;
    }

    /** Forge: the models to draw in turn for an item (this one alone by default) */
    default List<BakedModel> getRenderPasses(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    /** Forge: the render types an item's model is drawn with */
    default List<net.minecraft.client.renderer.RenderType> getRenderTypes(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
        return List.of(net.minecraft.client.renderer.RenderType.m_110458_(net.minecraft.client.renderer.texture.TextureAtlas.f_118259_));
    }

    /** Forge getQuads(state, side, random, modelData, renderType): the faces for that render type (the plain faces by default) */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
            net.minecraftforge.client.model.data.ModelData data, net.minecraft.client.renderer.RenderType renderType) {
        return m_213637_(state, side, random);
    }

    /** Forge getModelData(level, pos, state, modelData): the data the block's model is drawn with (unchanged by default) */
    default net.minecraftforge.client.model.data.ModelData getModelData(net.minecraft.world.level.BlockAndTintGetter level,
            net.minecraft.core.BlockPos pos, BlockState state, net.minecraftforge.client.model.data.ModelData data) {
        return data;
    }
}
