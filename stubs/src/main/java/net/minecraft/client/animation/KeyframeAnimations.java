// Stand-in for Minecraft's KeyframeAnimations: keyframe value helpers and sampling a clip onto a model.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HierarchicalModel;
import org.joml.Vector3f;

public class KeyframeAnimations {
    /** animate: samples the clip at the elapsed time and adds each channel's value to the named part. */
    public static void m_232319_(HierarchicalModel<?> model, AnimationDefinition definition, long elapsedMillis,
                                 float scale, Vector3f scratch) {
        float seconds = elapsedMillis / 1000.0F;
        if (definition.looping && definition.length > 0.0F) {
            seconds = seconds % definition.length;
        }
        final float time = seconds;
        for (Map.Entry<String, List<AnimationChannel>> entry : definition.f_232257_().entrySet()) {
            model.m_233393_(entry.getKey()).ifPresent(part -> {
                for (AnimationChannel channel : entry.getValue()) {
                    Keyframe[] keys = channel.keyframes;
                    if (keys.length == 0) {
                        continue;
                    }
                    int from = 0;
                    for (int i = 0; i < keys.length; i++) {
                        if (keys[i].time <= time) {
                            from = i;
                        }
                    }
                    int to = Math.min(keys.length - 1, from + 1);
                    float span = keys[to].time - keys[from].time;
                    float delta = span > 0.0F ? Math.max(0.0F, Math.min(1.0F, (time - keys[from].time) / span)) : 0.0F;
                    keys[to].interpolation.apply(scratch, delta, keys, from, to, scale);
                    channel.target.apply(part, scratch);
                }
            });
        }
    }

    /** posVec: a position offset in model units. */
    public static Vector3f m_253126_(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    /** degreeVec: a rotation given in degrees, held in radians. */
    public static Vector3f m_253186_(float x, float y, float z) {
        return new Vector3f((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
    }

    /** scaleVec: a scale factor, held as its difference from 1. */
    public static Vector3f m_253004_(double x, double y, double z) {
        return new Vector3f((float) (x - 1.0D), (float) (y - 1.0D), (float) (z - 1.0D));
    }
}
