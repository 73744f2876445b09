/*
 * Turns a beast's network animation track into a clip name and time for the pose call inherited
 * from QingqiuRig, and leaves entities without BeastAnimationSource to the parent's handling.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.WeaselAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class HuangshulangModel extends QingqiuRig {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "huangshulang"),
            "main");

    public HuangshulangModel(ModelPart root) {
        super(root, "huangshulang", "huangshulang");
    }

    public void setupAnimFrom(BeastAnimationSource source, float limbSwing, float limbSwingAmount,
                              float ageInTicks, float headY, float headX) {
        Entity owner = source.animationOwner();
        int track = source.animationTrackNetworkId();
        // Track ids of 100 and up are folded back, so 103 becomes 3.
        if (track >= 100) {
            track -= 100;
        }

        float age = owner.m_9236_().m_46467_() - source.animationStartGameTime()
                + ageInTicks - owner.f_19797_;
        String name = WeaselAnimations.name(track);
        // For tracks 2 and below the looked-up name is replaced by idle, walk or run from the
        // movement flags, timed by ageInTicks instead of the start time.
        if (track <= 2) {
            name = source.animationMoving()
                    ? (source.animationSprinting() ? "run" : "walk")
                    : "idle";
            age = ageInTicks;
        }
        // Track 11 plays rear_up for its first 36 ticks, then the name from WeaselAnimations.
        if (track == 11 && age < 36.0F) {
            name = "rear_up";
        }
        // Time is scaled by the source's speed, and the mask has its nine low bits set.
        pose(name, age * source.animationSpeed(), 0b111111111);
    }

    @Override
    public void m_6973_(LivingEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float headY, float headX) {
        if (entity instanceof BeastAnimationSource source) {
            setupAnimFrom(source, limbSwing, limbSwingAmount, ageInTicks, headY, headX);
        } else {
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, headY, headX);
        }
    }
}
