package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.NotNull;

/// Wraps the base paper item model and marks it as custom-rendered, keeping the original model available.
public final class InscribedTalismanBakedModel extends BakedModelWrapper<BakedModel> {

    public InscribedTalismanBakedModel(BakedModel originalModel) {
        super(originalModel);
    }

    /**
     * Returning true here is what marks the model as custom-rendered.
     */
    @Override
    public boolean m_7521_() {
        return true;
    }

    @Override
    public @NotNull BakedModel applyTransform(@NotNull ItemDisplayContext context, @NotNull PoseStack pose,
                                              boolean leftHand) {
        // Apply the wrapped model's transforms but keep this wrapper as the model to render.
        this.originalModel.applyTransform(context, pose, leftHand);
        // Returning the wrapper, not the wrapped model, keeps the custom-render flag for the
        // transformed result.
        return this;
    }

    public BakedModel paperModel() {
        return this.originalModel;
    }
}
