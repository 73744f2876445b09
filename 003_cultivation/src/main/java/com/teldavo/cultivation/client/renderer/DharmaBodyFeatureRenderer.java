/*
 * Draws the accessory model for a wearer's visible beast lineage on top of a Dharma Body. The
 * lineage models are baked once in the constructor from the entity model set. Each render call
 * animates the model, then draws its head parts under the body model's head pivot and its body
 * parts under the body pivot. Each render type used is recorded, and endBatch must follow the
 * frame's render calls to flush them.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BloodlineFeatureClient;
import com.teldavo.cultivation.client.model.DharmaBodyModel;
import com.teldavo.cultivation.client.model.feature.BloodlineFeatureModel;
import com.teldavo.cultivation.client.model.feature.BloodlineFeatureModels;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Shared Beast-bloodline accessory submitter for the current Dharma body model. */
final class DharmaBodyFeatureRenderer {

    /**
     * One baked accessory model per lineage; a lineage with no entry draws nothing.
     */
    private final Map<BeastLineage, BloodlineFeatureModel> models;
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();

    DharmaBodyFeatureRenderer(EntityModelSet entityModels) {
        this.models = BloodlineFeatureModels.bake(entityModels);
    }

    void render(
            PoseStack poseStack,
            MultiBufferSource buffers,
            LivingEntity wearer,
            DharmaBodyModel bodyModel,
            Vec3 ownerPosition,
            Vec3 cameraPosition,
            float yaw,
            float presentationScale,
            float appearanceAlpha,
            float partialTick
    ) {
        BeastLineage lineage = BloodlineFeatureClient.visibleLineage(wearer);
        BloodlineFeatureModel model = lineage == null ? null : models.get(lineage);
        // Nothing is drawn when no lineage is visible, no model exists for it, or the appearance
        // alpha is at or below 0.002.
        if (model == null || appearanceAlpha <= 0.002F) {
            return;
        }
        // The animation time is the wearer's tick count plus the partial tick, so motion stays
        // smooth between ticks.
        model.setup(wearer, wearer.f_19797_ + partialTick);
        RenderType type = RenderType.m_110473_(model.texture());
        usedTypes.add(type);
        // One consumer serves both the head and body parts, since they share the model's texture.
        VertexConsumer consumer = buffers.m_6299_(type);

        // Inside the body transform, the root and body pivots are applied first, so both part
        // groups follow the body's pose.
        DharmaBodyVisualRenderer.beginBodyTransform(
                poseStack, ownerPosition, cameraPosition, yaw, presentationScale, 1.0F);
        bodyModel.root.m_104299_(poseStack);
        bodyModel.body.m_104299_(poseStack);

        // Head parts follow the head pivot.
        poseStack.m_85836_();
        // The head pivot is applied inside an inner push, so it affects only the head parts and is
        // undone before the body parts.
        bodyModel.head.m_104299_(poseStack);
        model.headParts().m_104306_(
                poseStack,
                consumer,
                15728880,
                OverlayTexture.f_118083_,
                0.82F,
                0.97F,
                0.94F,
                appearanceAlpha
        );
        poseStack.m_85849_();

        // Body parts are drawn 0.75 units below the body pivot; the final pop closes the body transform.
        poseStack.m_252880_(0.0F, -0.75F, 0.0F);
        model.bodyParts().m_104306_(
                poseStack,
                consumer,
                15728880,
                OverlayTexture.f_118083_,
                0.82F,
                0.97F,
                0.94F,
                appearanceAlpha
        );
        poseStack.m_85849_();
    }

    /**
     * Flushes each render type used since the last call and empties the set.
     */
    void endBatch(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : usedTypes) {
            buffers.m_109912_(type);
        }
        usedTypes.clear();
    }
}
