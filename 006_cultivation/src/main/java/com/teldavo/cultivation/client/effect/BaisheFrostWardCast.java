package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Poses the rig for the duration of one frost-ward cast, then falls back to the idle cycle.
 */
public final class BaisheFrostWardCast {
    public static final int DURATION_TICKS = 240;

    /**
     * Up to 240 ticks plays the frost_ward clip, with negative ticks held at its first frame.
     * Later ticks loop the 80-tick idle cycle, so tick 250 poses idle at 10.
     */
    public static void pose(QingqiuRig rig, float ticks) {
        if (ticks <= DURATION_TICKS) {
            rig.pose("frost_ward", Math.max(0f, ticks), 511, Float.NaN);
        } else {
            rig.pose("idle", ticks % 80f, 511, Float.NaN);
        }
    }

    /**
     * Blend away a pose that was frozen at an interruption. The saved head and arm parts ease
     * into the idle cycle over 18 ticks.
     */
    public static void pose(QingqiuRig rig, float ticks, float restoredAt) {
        // The plain cast pose for the current tick, kept when no blend applies.
        pose(rig, ticks);
        // A NaN or infinite restoredAt, or a time before it, leaves the plain cast pose.
        if (!Float.isFinite(restoredAt) || ticks < restoredAt) {
            return;
        }
        // The snapshot below is taken from the pose that was frozen at restoredAt.
        pose(rig, restoredAt);
        // Smoothstep over 18 ticks. Nine ticks after restoredAt gives amount 0.5 and weight 0.5;
        // from 18 ticks on the weight is 0, which is pure idle.
        float amount = Math.max(0f, Math.min(1f, (ticks - restoredAt) / 18f));
        float weight = 1f - amount * amount * (3f - 2f * amount);
        String[] names = {"head", "jaw", "tongue", "torso", "human_head", "arm_r", "arm_l", "forearm_r", "forearm_l"};
        Map<String, float[]> frozen = new LinkedHashMap<>();
        for (String name : names) {
            // Names the rig cannot resolve are skipped. Only the listed parts are blended; every
            // other part keeps the idle pose.
            rig.m_233393_(name).ifPresent(part -> frozen.put(name, new float[]{
                    part.f_104203_, part.f_104204_, part.f_104205_,
                    part.f_104200_, part.f_104201_, part.f_104202_
            }));
        }
        rig.pose("idle", ticks % 80f, 511, Float.NaN);
        for (Map.Entry<String, float[]> entry : frozen.entrySet()) {
            ModelPart part = rig.part(entry.getKey());
            float[] saved = entry.getValue();
            part.f_104203_ += (saved[0] - part.f_104203_) * weight;
            part.f_104204_ += (saved[1] - part.f_104204_) * weight;
            part.f_104205_ += (saved[2] - part.f_104205_) * weight;
            part.f_104200_ += (saved[3] - part.f_104200_) * weight;
            part.f_104201_ += (saved[4] - part.f_104201_) * weight;
            part.f_104202_ += (saved[5] - part.f_104202_) * weight;
        }
    }

    private BaisheFrostWardCast() {
    }
}
