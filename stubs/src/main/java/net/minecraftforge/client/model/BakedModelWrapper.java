// Stand-in for Forge's BakedModelWrapper: a BakedModel that hands every call to the model it wraps.
package net.minecraftforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Forwards only four BakedModel calls to the wrapped model, where Forge's class forwards all of
 * them; any other method comes from the subclass or BakedModel itself.
 */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    @Override
    public boolean m_7521_() {
        return originalModel.m_7521_();
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        originalModel.applyTransform(context, pose, leftHand);
        return this;
    }

    @Override
    public java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> getQuads(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.Direction side,
            net.minecraft.util.RandomSource random, net.minecraftforge.client.model.data.ModelData data,
            net.minecraft.client.renderer.RenderType renderType) {
        return originalModel.getQuads(state, side, random, data, renderType);
    }

    @Override
    public net.minecraftforge.client.model.data.ModelData getModelData(net.minecraft.world.level.BlockAndTintGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraftforge.client.model.data.ModelData data) {
        return originalModel.getModelData(level, pos, state, data);
    }
}
