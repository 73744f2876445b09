/*
 * Draws extra lineage feature parts over a humanoid entity's model by following the parent model's
 * head, body and arm parts. Each render call stops early in four cases: the entity has m_20145_
 * set, it has no visible lineage, there is no baked model for that lineage, or it is the local
 * player in the checked camera mode. Otherwise it lets the shared model set itself up for this
 * entity. It then draws the head and body groups through renderGroup and draws each arm organ on
 * its own. Every draw pushes and pops the pose, so transforms from one part do not reach the next.
 */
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

/** Single client render-layer dispatcher for all visible lineages. */
public final class BloodlineFeatureLayer<T extends LivingEntity, M extends HumanoidModel<T>>
        extends RenderLayer<T, M> {

    /**
     * Offsets are in sixteenths and are divided by 16 in renderGroup. A young body is scaled by
     * 0.5 and shifted 24/16 = 1.5 along y. A young head is scaled by 0.75 and shifted 16/16 = 1.0.
     */
    private static final float BABY_HEAD_SCALE = 0.75f;
    private static final float BABY_HEAD_Y_OFFSET = 16f;
    private static final float BABY_BODY_SCALE = 0.5f;
    private static final float BABY_BODY_Y_OFFSET = 24f;

    /**
     * Holds one model per lineage, baked once when the layer is built and shared by every entity
     * this layer draws; a lineage with no entry draws nothing.
     */
    private final Map<BeastLineage, BloodlineFeatureModel> models;

    public BloodlineFeatureLayer(RenderLayerParent<T, M> parent, EntityModelSet modelSet) {
        super(parent);
        this.models = BloodlineFeatureModels.bake(modelSet);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int packedLight,
                        T living, float limbSwing, float limbSwingAmount, float partialTicks,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (living.m_20145_()) {
            return;
        }
        BeastLineage lineage = BloodlineFeatureClient.visibleLineage(living);
        if (lineage == null) {
            return;
        }
        BloodlineFeatureModel model = models.get(lineage);
        if (model == null) {
            return;
        }
        // 第一人称只隐藏本地玩家自身。
        Minecraft mc = Minecraft.m_91087_();
        // The entity is compared by identity with the client's m_91288_ entity, so other players
        // stay visible in the same camera mode.
        if (living == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }

        M parent = this.m_117386_();
        // The model instance is shared across entities, so setup must run before each draw to
        // apply this entity's state.
        model.setup(living, ageInTicks);
        // Head, body and arm parts all write into this one buffer, so all of a model's groups must
        // use its single texture.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(model.texture()));
        int overlay = LivingEntityRenderer.m_115338_(living, 0.0f);

        renderGroup(pose, consumer, packedLight, overlay, parent.f_102808_, model, parent.f_102610_, true);
        renderGroup(pose, consumer, packedLight, overlay, parent.f_102810_, model, parent.f_102610_, false);

        // Arms are drawn one side at a time. The young branch scales by 0.5 and shifts a raw 1.5,
        // which matches the body group's 24/16, so organs stay on the shrunken arms.
        for (boolean left : new boolean[]{true, false}) {
            ModelPart organ = model.armParts(left);
            if (organ == null) {
                continue;
            }
            pose.m_85836_();
            if (parent.f_102610_) {
                pose.m_85841_(0.5f, 0.5f, 0.5f);
                pose.m_85837_(0.0, 1.5, 0.0);
            }
            (left ? parent.f_102812_ : parent.f_102811_).m_104299_(pose);
            organ.m_104301_(pose, consumer, packedLight, overlay);
            pose.m_85849_();
        }
    }

    /**
     * Applies the baby scaling for the head or body group, then the host part's
     * transform, and draws the matching feature group.
     */
    private static void renderGroup(PoseStack pose, VertexConsumer consumer, int packedLight,
                                    int overlay, ModelPart host, BloodlineFeatureModel model,
                                    boolean young, boolean head) {
        // The push/pop pair limits the baby scale and the host transform to this one group.
        pose.m_85836_();
        if (young) {
            float factor = head ? BABY_HEAD_SCALE : BABY_BODY_SCALE;
            pose.m_85841_(factor, factor, factor);
            pose.m_252880_(0.0f, (head ? BABY_HEAD_Y_OFFSET : BABY_BODY_Y_OFFSET) / 16f, 0.0f);
        }
        host.m_104299_(pose);
        model.renderGroup(pose, consumer, packedLight, overlay, head);
        pose.m_85849_();
    }
}
