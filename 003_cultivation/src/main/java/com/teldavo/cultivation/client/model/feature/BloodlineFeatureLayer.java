package com.teldavo.cultivation.client.model.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BloodlineFeatureClient;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 现实兽形态: overlays a lineage's animal feature on a humanoid — a head part parented to the
 * model's head and a body part parented to the model's body.
 *
 * <p>Nothing renders for invisible entities, for entities without a visible lineage or without a
 * baked feature model, or for the camera entity in first person.
 */
public final class BloodlineFeatureLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {
    // Baby scaling and offsets, matching the humanoid model's own baby head/body transforms.
    private static final float BABY_HEAD_SCALE = 0.75f;
    /**
     * Offsets are in pixels and divided by 16 in renderGroup: 16 gives 1 block, 24 gives 1.5
     * blocks.
     */
    private static final float BABY_HEAD_Y_OFFSET = 16f;
    private static final float BABY_BODY_SCALE = 0.5f;
    private static final float BABY_BODY_Y_OFFSET = 24f;

    /**
     * Baked once per layer instance; a lineage missing from this map renders nothing.
     */
    private final Map<BeastLineage, BloodlineFeatureModel> models;

    public BloodlineFeatureLayer(RenderLayerParent<T, M> parent, EntityModelSet entityModels) {
        super(parent);
        this.models = BloodlineFeatureModels.bake(entityModels);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, T entity,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (entity.m_20145_()) {
            // Invisible entities show no feature.
            return;
        }
        BeastLineage lineage = BloodlineFeatureClient.visibleLineage(entity);
        if (lineage == null) {
            return;
        }
        BloodlineFeatureModel model = models.get(lineage);
        if (model == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Only the camera entity in a first-person view is skipped; other entities on screen still
        // render.
        if (entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
            return; // first person
        }
        M parent = m_117386_();
        model.setup(entity, ageInTicks);
        // Head and body groups share one buffer and one texture, so both must be laid out on that
        // texture.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(model.texture()));
        int packedOverlay = LivingEntityRenderer.m_115338_(entity, 0f);
        // The head group follows the model's head and the body group its body; the model's baby
        // flag picks the baby transform.
        renderGroup(poseStack, consumer, packedLight, packedOverlay, parent.f_102808_,
                model.headParts(), parent.f_102610_, true);
        renderGroup(poseStack, consumer, packedLight, packedOverlay, parent.f_102810_,
                model.bodyParts(), parent.f_102610_, false);
    }

    private static void renderGroup(PoseStack poseStack, VertexConsumer consumer, int packedLight,
            int packedOverlay, ModelPart parent, ModelPart group, boolean young, boolean head) {
        // The push/pop pair keeps the baby transform and parent pose from leaking into the other
        // group or later layers.
        poseStack.m_85836_();
        if (young) {
            float scale = head ? BABY_HEAD_SCALE : BABY_BODY_SCALE;
            poseStack.m_85841_(scale, scale, scale);
            // Translation comes after scaling, so the offset is in scaled units; swapping the two
            // calls moves baby features.
            poseStack.m_252880_(0f, (head ? BABY_HEAD_Y_OFFSET : BABY_BODY_Y_OFFSET) / 16f, 0f);
        }
        // Applied after the baby transform so the group follows the head's or body's current pose.
        parent.m_104299_(poseStack);
        group.m_104301_(poseStack, consumer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }
}
