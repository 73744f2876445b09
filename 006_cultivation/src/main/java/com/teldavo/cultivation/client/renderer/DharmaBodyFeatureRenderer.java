/*
 * Draws a wearer's visible bloodline feature model onto the dharma body, attached to the host
 * model's body and head. Feature models are baked once per lineage at construction. render looks
 * up the lineage's model, animates it by the wearer's age and records the render type it draws
 * with. endBatch flushes exactly those types and forgets them, so it belongs after the frame's
 * render calls.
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

final class DharmaBodyFeatureRenderer {
    private final Map<BeastLineage, BloodlineFeatureModel> models;
    /**
     * Insertion-ordered and duplicate-free, so each texture's type is flushed once per batch, in
     * first-use order.
     */
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();

    DharmaBodyFeatureRenderer(EntityModelSet modelSet) { models = BloodlineFeatureModels.bake(modelSet); }

    void render(PoseStack pose, MultiBufferSource buffers, LivingEntity wearer, DharmaBodyModel host, Vec3 bodyPos, Vec3 cameraPos, float yaw, float imageScale, float alpha, float partialTick) {
        BeastLineage lineage = BloodlineFeatureClient.visibleLineage(wearer); if (lineage == null) return;
        BloodlineFeatureModel model = models.get(lineage);
        // Lineages without a baked model, and near-invisible alpha, draw nothing.
        if (model == null || alpha <= 0.002F) return;
        model.setup(wearer, wearer.f_19797_ + partialTick);
        RenderType type = RenderType.m_110473_(model.texture()); usedTypes.add(type);
        VertexConsumer consumer = buffers.m_6299_(type);
        DharmaBodyVisualRenderer.beginBodyTransform(pose, bodyPos, cameraPos, yaw, imageScale, 1.0F);
        // Following the host's root and body transforms makes the features track the body pose.
        host.root.m_104299_(pose);
        host.body.m_104299_(pose);
        // The head group is drawn inside its own push, so the head transform does not reach the
        // second group. The last pop then undoes the transform opened by beginBodyTransform.
        pose.m_85836_();
        host.head.m_104299_(pose);
        // Full-bright light 0xF000F0, no overlay, and a fixed pale tint with the given alpha.
        model.renderGroup(pose, consumer, 0xF000F0, OverlayTexture.f_118083_, true, 0.82F, 0.97F, 0.94F, alpha);
        pose.m_85849_();
        pose.m_252880_(0.0F, -0.75F, 0.0F);
        model.renderGroup(pose, consumer, 0xF000F0, OverlayTexture.f_118083_, false, 0.82F, 0.97F, 0.94F, alpha);
        pose.m_85849_();
    }

    void endBatch(MultiBufferSource.BufferSource buffers) { for (RenderType type : usedTypes) buffers.m_109912_(type); usedTypes.clear(); }
}
