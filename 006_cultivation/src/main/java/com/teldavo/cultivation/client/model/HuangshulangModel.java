/*
 * Poses a weasel rig from a beast animation source by choosing a named clip and a time within it.
 * setupAnimFrom wraps the source for riding, folds the track id, derives elapsed ticks, then picks
 * a locomotion clip, a rear-up opening or the clip WeaselAnimations names for the track before
 * calling pose. m_6973_ sends entities that are animation sources into that path and leaves all
 * others to the inherited logic.
 */
package com.teldavo.cultivation.client.model;

import com.teldavo.cultivation.client.BeastRidingAnimations;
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
            ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation", "huangshulang"
            ), "main");

    public HuangshulangModel(ModelPart root) {
        super(root, "huangshulang", "huangshulang");
    }

    public void setupAnimFrom(BeastAnimationSource ridingOriginal, float limb,
                               float amount, float age, float yaw, float pitch) {
        BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
        Entity owner = source.animationOwner();
        int track = source.animationTrackNetworkId();
        // Ids of 100 and above are folded by one subtraction, so 111 plays as track 11; 250
        // becomes 150.
        if (track >= 100) {
            track -= 100;
        }
        // Elapsed ticks since the clip started, e.g. game time 1000, start 980, age 50.5 and
        // f_19797_ 50 give 20.5.
        float ticks = owner.m_9236_().m_46467_() - source.animationStartGameTime()
                + age - owner.f_19797_;
        String clip = WeaselAnimations.name(track);
        // Track 2 and below ignores the named clip: run, walk or idle follow the moving and
        // sprinting flags, timed by age instead of by the start time.
        if (track <= 2) {
            clip = source.animationMoving()
                    ? source.animationSprinting() ? "run" : "walk" : "idle";
            ticks = age;
        }
        // For track 11 the first 36 ticks play rear_up, e.g. 20 ticks gives rear_up and 40 ticks
        // gives WeaselAnimations.name(11).
        if (track == 11 && ticks < 36.0F) {
            clip = "rear_up";
        }
        // Clip time is scaled by the source's animation speed, e.g. 20 ticks at speed 1.5 poses at
        // 30.
        pose(clip, ticks * source.animationSpeed(), 511);
    }

    @Override
    public void m_6973_(LivingEntity owner, float limb, float amount,
                         float age, float yaw, float pitch) {
        if (owner instanceof BeastAnimationSource source) {
            setupAnimFrom(source, limb, amount, age, yaw, pitch);
        } else {
            super.m_6973_(owner, limb, amount, age, yaw, pitch);
        }
    }
}
