package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe definitions for the looping glide animation of the female jiaoren model.
 */
public final class JiaorenFemaleGlideAnimations {
    /**
     * Built once when the class initialises and shared as a single definition; every caller reads
     * the same instance.
     */
    public static final AnimationDefinition GLIDE = createGlide();

    /**
     * Holds only static data, so it is never instantiated.
     */
    private JiaorenFemaleGlideAnimations() {
    }

    /**
     * Assembles the glide clip. Every channel added below places its last keyframe at 3.2, the
     * same length passed to the builder. If the length changes, each channel's keyframe times must
     * be rescaled to match.
     */
    private static AnimationDefinition createGlide() {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2f);
        builder.m_232274_();
        // Each call adds channels under its own part-name string. The order of the calls only sets
        // insertion order; no channel reads another.
        addGlideBodyRotation(builder);
        addGlideChestRotation(builder);
        addGlideNeckRotation(builder);
        addGlideHeadRotation(builder);
        addGlideHair1Rotation(builder);
        addGlideHair2Rotation(builder);
        addGlideHairFrontLRotation(builder);
        addGlideHairFrontRRotation(builder);
        addGlideEarLRotation(builder);
        addGlideArmLRotation(builder);
        addGlideForearmLRotation(builder);
        addGlideHandLRotation(builder);
        addGlideMantleLRotation(builder);
        addGlideEarRRotation(builder);
        addGlideArmRRotation(builder);
        addGlideForearmRRotation(builder);
        addGlideHandRRotation(builder);
        addGlideMantleRRotation(builder);
        addGlideSashLRotation(builder);
        addGlideSashRRotation(builder);
        addGlideTail1Rotation(builder);
        addGlideTail2Rotation(builder);
        addGlideTail3Rotation(builder);
        addGlideTail4Rotation(builder);
        addGlideFinLRotation(builder);
        addGlideFlukeLRotation(builder);
        addGlideFinRRotation(builder);
        addGlideFlukeRRotation(builder);
        return builder.m_232282_();
    }

    /**
     * The body channel has 33 linear keyframes, spaced 0.1 apart from 0.0 to 3.2. The first
     * component swings around 43.0 with an amplitude of 0.52. It reads 43.0 at 0.0 and 1.6, 42.48
     * at 0.8 and 43.52 at 2.4. The third component runs a smaller wave of about ±0.438 and
     * reverses sign every half cycle: -0.130029 at 0.0 and 0.130029 at 1.6. The keyframe at 3.2
     * repeats the one at 0.0 exactly, so a cycle ends where the next begins with no jump. Any edit
     * to one end must be copied to the other.
     */
    private static void addGlideBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(43.0f, 0.0f, -0.130029f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(42.898552f, 0.0f, -0.045525f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(42.801006f, 0.0f, 0.040729f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(42.7111f, 0.0f, 0.125418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(42.632305f, 0.0f, 0.205287f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(42.567635f, 0.0f, 0.277266f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(42.519585f, 0.0f, 0.338591f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(42.48999f, 0.0f, 0.386904f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(42.48f, 0.0f, 0.420348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(42.48999f, 0.0f, 0.437639f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(42.519585f, 0.0f, 0.438111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(42.567635f, 0.0f, 0.421747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(42.632305f, 0.0f, 0.389175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(42.7111f, 0.0f, 0.341648f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(42.801006f, 0.0f, 0.280991f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(42.898552f, 0.0f, 0.209536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.130029f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(43.101448f, 0.0f, 0.045525f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(43.198994f, 0.0f, -0.040729f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(43.2889f, 0.0f, -0.125418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(43.367695f, 0.0f, -0.205287f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(43.432365f, 0.0f, -0.277266f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(43.480415f, 0.0f, -0.338591f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(43.51001f, 0.0f, -0.386904f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(43.52f, 0.0f, -0.420348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(43.51001f, 0.0f, -0.437639f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(43.480415f, 0.0f, -0.438111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(43.432365f, 0.0f, -0.421747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(43.367695f, 0.0f, -0.389175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(43.2889f, 0.0f, -0.341648f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(43.198994f, 0.0f, -0.280991f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(43.101448f, 0.0f, -0.209536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(43.0f, 0.0f, -0.130029f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The chest moves only on its first component, in a wave of about ±0.719 around zero. Each
     * value is the negation of the value 1.6 later: 0.178131 at 0.0 becomes -0.178131 at 1.6. Its
     * peaks fall near 0.9 and 2.5, roughly 0.1 after the body's extremes at 0.8 and 2.4, so the
     * chest trails the body slightly. As with the body, the keyframe at 3.2 equals the one at 0.0,
     * which keeps the repeat seamless. Changing either end alone would create a visible snap at
     * the loop point.
     */
    private static void addGlideChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.03861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.102395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.239465f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.367332f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.481083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.576346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.649461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.697617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.718964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.712682f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.679011f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.619247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.535686f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.431538f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.310806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.03861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.102395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.239465f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.367332f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.481083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.576346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.649461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.697617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.718964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.712682f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.679011f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.619247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.535686f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.431538f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.310806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

}
