/*
 * Poses a humanoid host model for the Qinglong tidal_breath and ocean_vortex clips, loading each
 * pose once on first use. apply records every model it posed. reset calls
 * DragonWaterBreathPose.beginFrame only for models in that record and removes them, so the call
 * happens at most once per apply.
 */
package com.teldavo.cultivation.client.dragonplayer;

import com.teldavo.cultivation.client.spell.DragonOceanVortexPose;
import com.teldavo.cultivation.client.spell.DragonWaterBreathPose;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongSpells;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

/** Applies Qinglong casting poses to humanoid host models. */
public final class QinglongHumanPose {
    /**
     * Weak keys drop models once nothing else references them.
     */
    private static final Set<HumanoidModel<?>> posed = Collections.newSetFromMap(new WeakHashMap<>());
    private static DragonWaterBreathPose breath;
    private static DragonOceanVortexPose vortex;

    private QinglongHumanPose() {
    }

    public static void reset(HumanoidModel<?> model) {
        if (posed.remove(model)) {
            DragonWaterBreathPose.beginFrame(model);
        }
    }

    public static void apply(HumanoidModel<?> model, LivingEntity actor, float age) {
        String clip = QinglongActions.clip(actor);
        if (!clip.equals("tidal_breath") && !clip.equals("ocean_vortex")) {
            return;
        }
        // Elapsed ticks plus only the fractional part of age, converted to seconds. For example,
        // elapsed 30 with age 412.25 gives (30 + .25) / 20 = 1.5125.
        float seconds = (QinglongActions.elapsed(actor) + age - (float) Math.floor(age)) / 20;
        try {
            if (clip.equals("tidal_breath")) {
                if (breath == null) breath = new DragonWaterBreathPose();
                // The breath time passes through breathPoseTicks in ticks and comes back as
                // seconds; both clips use weight 1.
                breath.apply(model, (float) QinglongSpells.breathPoseTicks(seconds * 20) / 20, 1);
            } else {
                if (vortex == null) vortex = new DragonOceanVortexPose();
                vortex.apply(model, seconds, 1);
            }
            // Reached only after a successful apply, so a failed load leaves the model unmarked.
            posed.add(model);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot load Qinglong host casting pose", error);
        }
    }

    /**
     * Nulling both poses makes the next apply load them again.
     */
    public static void reload() {
        breath = null;
        vortex = null;
    }
}
