// Stand-in for Minecraft's AnimationChannel: a target (position, rotation, scale) and its keyframes.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;

public class AnimationChannel {
    final Target target;
    final Keyframe[] keyframes;

    public AnimationChannel(Target target, Keyframe... keyframes) {
        this.target = target;
        this.keyframes = keyframes;
    }

    /** What a channel moves on a part: the sampled value is added to the part's pose. */
    public interface Target {
        void apply(ModelPart part, Vector3f value);
    }

    /** How the value runs from one keyframe to the next. */
    public interface Interpolation {
        Vector3f apply(Vector3f out, float delta, Keyframe[] keyframes, int from, int to, float scale);
    }

    public static class Targets {
        /** POSITION */
        public static final Target f_232250_ = (part, v) -> {
            part.f_104200_ += v.x();
            part.f_104201_ += v.y();
            part.f_104202_ += v.z();
        };
        /** ROTATION */
        public static final Target f_232251_ = (part, v) -> {
            part.f_104203_ += v.x();
            part.f_104204_ += v.y();
            part.f_104205_ += v.z();
        };
        /** SCALE */
        public static final Target f_232252_ = (part, v) -> {
            part.f_233553_ += v.x();
            part.f_233554_ += v.y();
            part.f_233555_ += v.z();
        };
    }

    public static class Interpolations {
        /** LINEAR */
        public static final Interpolation f_232229_ = (out, delta, keys, from, to, scale) -> {
            Vector3f a = keys[from].target;
            Vector3f b = keys[to].target;
            return a.lerp(b, delta, out).mul(scale);
        };
    }
}
