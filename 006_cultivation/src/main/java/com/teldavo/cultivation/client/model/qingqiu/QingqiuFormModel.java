/*
 * Holds nine baked fox rigs, one per tail count, and passes texture, root part and rendering to
 * whichever rig is active. Each animation pass wraps the beast source and reads the owner's tail
 * snapshot to choose the rig. It then resolves a clip and a time from the animation track and
 * poses that rig, so rendering draws the rig chosen by the latest pass.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** 九阶分组拓扑 + 九阶化生纹理；动画帧由清秋精简 pose 采样。 */
public final class QingqiuFormModel extends HierarchicalModel<LivingEntity> {
    /**
     * Index is tail count minus one, baked from layers "beast_1" to "beast_9".
     */
    private final QingqiuRig[] rigs = new QingqiuRig[9];
    private QingqiuRig active;

    public QingqiuFormModel(EntityModelSet models) {
        for (int i = 0; i < 9; i++)
            rigs[i] = QingqiuLayers.bake(models, "beast_" + (i + 1));
        // Sets a default so texture and render calls work before any animation pass.
        active = rigs[0];
    }

    public QingqiuRig select(int tails) {
        // Clamps the tail count to 1..9: 0 tails uses index 0, and 12 tails uses index 8.
        active = rigs[Math.max(1, Math.min(9, tails)) - 1];
        return active;
    }

    public ResourceLocation texture() {
        return active.texture();
    }

    @Override
    public ModelPart m_142109_() {
        return active.m_142109_();
    }

    public void setupAnimFrom(BeastAnimationSource ridingOriginal, float limb, float amount, float age, float yaw,
            float pitch) {
        BeastAnimationSource wrapped = BeastRidingAnimations.wrap(ridingOriginal);
        // A non-living owner leaves the previous rig and pose in place.
        if (!(wrapped.animationOwner() instanceof LivingEntity owner))
            return;
        QingqiuTailClient.Snapshot snap = QingqiuTailClient.get(owner);
        select(snap.tails());
        int track = wrapped.animationTrackNetworkId();
        String clip = QingqiuFoxAnimations.name(track);
        // Adds the fraction that age holds beyond the tick count to the ticks elapsed since the
        // clip started: game time 1000, start 980, age 50.5 and tick count 50 give 20.5.
        float t = owner.m_9236_().m_46467_() - wrapped.animationStartGameTime() + age - owner.f_19797_;
        // 低编号轨道按移动状态选取行走类动画，并以实体年龄计时
        if (track <= 2) {
            clip = wrapped.animationMoving() ? wrapped.animationSprinting() ? "run" : "walk" : "idle";
            t = age;
        }
        // Speed scales only the clip time; the mask and raw age go through unscaled.
        active.pose(clip, t * wrapped.animationSpeed(), snap.mask(), age);
    }

    @Override
    public void m_6973_(LivingEntity owner, float limb, float amount, float age, float yaw, float pitch) {
        // Other entities are left unposed.
        if (owner instanceof BeastAnimationSource source)
            setupAnimFrom(source, limb, amount, age, yaw, pitch);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b,
            float alpha) {
        active.m_7695_(pose, buffer, light, overlay, r, g, b, alpha);
    }
}
