// Stand-in for Minecraft's BakedModel (with Forge's applyTransform extension): a ready-to-draw item/block model.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemDisplayContext;

public interface BakedModel {
    /** isGui3d */
    boolean m_7521_();

    /** Forge: applies the display transform for the context to the pose; returns the model to draw. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
        return this;
    }
}
