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
}
