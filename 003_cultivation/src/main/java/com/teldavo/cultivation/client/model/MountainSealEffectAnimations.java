/*
 * Builds one 4-second keyframe clip, CAST_MOUNTAIN_SEAL, once when the class initialises, with a
 * single channel on the part named "seal".
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Vanilla keyframe animations for the mountain seal effect.
 *
 * <p>The clip drives:
 * <ul>
 *   <li>{@code seal} &mdash; a single -360&deg; Y-rotation over 4 s.</li>
 * </ul>
 */
public final class MountainSealEffectAnimations {

    /**
     * The private constructor keeps the class from being instantiated; it only holds the static
     * clip.
     */
    private MountainSealEffectAnimations() {
    }

    public static final AnimationDefinition CAST_MOUNTAIN_SEAL = createCastMountainSeal();

    private static AnimationDefinition createCastMountainSeal() {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);
        addCastMountainSealSealRotation(builder);
        return builder.m_232282_();
    }

    private static void addCastMountainSealSealRotation(AnimationDefinition.Builder builder) {
        // Both keyframes use the same interpolation, and the last keyframe at 4.0 falls exactly at
        // the clip length given to the builder.
        builder.m_232279_("seal", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, -360.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
