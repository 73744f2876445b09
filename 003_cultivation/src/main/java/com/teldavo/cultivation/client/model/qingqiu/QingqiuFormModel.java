/*
 * Holds nine baked rigs, beast_1 through beast_9, and swaps the active one to match an entity's
 * tail count before posing it. The root part, texture and rendering all forward to whichever rig
 * was selected last. setupAnimFrom reads a tail snapshot from QingqiuTailClient, picks a clip name
 * and time from the animation source, and passes them to the rig's pose.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Selects the rig for the current 1..9 tail state before animation. */
public final class QingqiuFormModel extends HierarchicalModel<LivingEntity> {
    /**
     * Index i holds the rig baked from layer beast_(i+1).
     */
    private final QingqiuRig[] rigs = new QingqiuRig[9];
    /**
     * Shared across calls, so texture and rendering reflect the last select, whether it came from
     * setupAnimFrom or from a direct call.
     */
    private QingqiuRig active;

    public QingqiuFormModel(EntityModelSet models) {
        for (int i = 0; i < 9; i++) rigs[i] = QingqiuLayers.bake(models, "beast_" + (i + 1));
        active = rigs[0];
    }

    public QingqiuRig select(int tails) {
        // Clamps to 1..9, so 0 selects rigs[0], 12 selects rigs[8] and 5 selects rigs[4].
        active = rigs[Math.max(1, Math.min(9, tails)) - 1];
        return active;
    }

    public ResourceLocation texture() {
        return active.texture();
    }

    @Override public ModelPart m_142109_() {
        return active.m_142109_();
    }

    public void setupAnimFrom(BeastAnimationSource source, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
        // For a non-living owner nothing is selected or posed, and the previous rig and pose stay
        // in place.
        if (!(source.animationOwner() instanceof LivingEntity owner)) return;
        QingqiuTailClient.Snapshot snapshot = QingqiuTailClient.get(owner);
        select(snapshot.tails());
        int id = source.animationTrackNetworkId();
        String clip = QingqiuFoxAnimations.name(id);
        // Example: game time 1000, start 990, ageInTicks 50.25 and f_19797_ 50 give 10.25.
        float time = owner.m_9236_().m_46467_() - source.animationStartGameTime() + ageInTicks - owner.f_19797_;
        // Low track ids fall back to locomotion clips timed by the entity's age
        if (id <= 2) {
            // Sprinting takes precedence over walking; the track's own name and elapsed time are
            // discarded.
            clip = source.animationMoving() ? (source.animationSprinting() ? "run" : "walk") : "idle";
            time = ageInTicks;
        }
        // Only the clip time is scaled by speed, so 10.25 at speed 2 becomes 20.5; the mask and
        // ageInTicks pass through unchanged.
        active.pose(clip, time * source.animationSpeed(), snapshot.mask(), ageInTicks);
    }

    @Override public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch) {
        // Entities that are not BeastAnimationSource instances keep whatever rig and pose were set
        // before.
        if (entity instanceof BeastAnimationSource source) setupAnimFrom(source, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        active.m_7695_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
