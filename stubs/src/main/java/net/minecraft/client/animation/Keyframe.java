// Stand-in for Minecraft's Keyframe: one timed value of an animation channel.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public class Keyframe {
    final float time;
    final Vector3f target;
    final AnimationChannel.Interpolation interpolation;

    /** @param time seconds from the clip start; @param target the value; @param interpolation how to reach the next key */
    public Keyframe(float time, Vector3f target, AnimationChannel.Interpolation interpolation) {
        this.time = time;
        this.target = target;
        this.interpolation = interpolation;
    }
}
