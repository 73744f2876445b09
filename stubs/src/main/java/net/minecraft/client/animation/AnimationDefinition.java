// Stand-in for Minecraft's AnimationDefinition: a clip length, a loop flag and channels per bone name.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationDefinition {
    final float length;
    final boolean looping;
    private final Map<String, List<AnimationChannel>> boneAnimations;

    AnimationDefinition(float length, boolean looping, Map<String, List<AnimationChannel>> boneAnimations) {
        this.length = length;
        this.looping = looping;
        this.boneAnimations = boneAnimations;
    }

    /** boneAnimations: the channels by bone name. */
    public Map<String, List<AnimationChannel>> f_232257_() {
        return boneAnimations;
    }

    public static class Builder {
        private final float length;
        private boolean looping;
        private final Map<String, List<AnimationChannel>> animations = new HashMap<>();

        private Builder(float length) {
            this.length = length;
        }

        /** withLength: a builder for a clip of this many seconds. */
        public static Builder m_232275_(float length) {
            return new Builder(length);
        }

        /** looping */
        public Builder m_232274_() {
            this.looping = true;
            return this;
        }

        /** addAnimation: one more channel for the named bone. */
        public Builder m_232279_(String bone, AnimationChannel channel) {
            animations.computeIfAbsent(bone, k -> new ArrayList<>()).add(channel);
            return this;
        }

        /** build */
        public AnimationDefinition m_232282_() {
            return new AnimationDefinition(length, looping, animations);
        }
    }

    /** length: in seconds */
    public float f_232255_() {
        return length;
    }

    /** looping */
    public boolean f_232256_() {
        return looping;
    }
}
