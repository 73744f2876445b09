/*
 * Adds an extra render layer to humanoid models: each frame it asks the frost-mirror visual
 * handler for armour facts about the entity at the current partial tick. It draws body armour only
 * when facts are returned, posing it with the parent model.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.FrostMirrorArmorVisualHandler;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public final class FrostMirrorArmorLayer<
        T extends LivingEntity,
        M extends HumanoidModel<T>
        > extends RenderLayer<T, M> {

    public FrostMirrorArmorLayer(
            final RenderLayerParent<T, M> parent
    ) {
        super(parent);
    }

    @Override
    public void m_6494_(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int packedLight,
            final T living,
            final float limbSwing,
            final float limbSwingAmount,
            final float partialTick,
            final float ageInTicks,
            final float netHeadYaw,
            final float headPitch
    ) {
        // Null facts mean nothing to draw this frame, so the layer returns early.
        final FrostMirrorArmorVisualRenderer.Facts facts = FrostMirrorArmorVisualHandler.factsForLayer(living, partialTick);
        if (facts == null) {
            return;
        }

        // Push and pop wrap the armour draw, so any pose changes it makes do not leak into later
        // layers.
        pose.m_85836_();
        FrostMirrorArmorVisualRenderer.renderBodyArmor(pose, buffers, m_117386_(), facts, packedLight);
        pose.m_85849_();
    }
}
