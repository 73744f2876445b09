package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holder for the rest animation. It has a private constructor and no instances, so REST is reached
 * only through the class.
 */
public final class ShuangyaXuelangRestAnimations {
    private ShuangyaXuelangRestAnimations() {}

    /**
     * REST is built once, when the class initializes. Any static field declared below this line
     * that createRest reads would still hold its default value at that moment. Such fields must be
     * declared above REST.
     */
    public static final AnimationDefinition REST = createRest();

    /**
     * Each helper adds its channels to the same builder. All of them must run before the final
     * builder call on the return line, because REST keeps only what that call returns. A channel
     * added to the builder afterwards would not appear in REST.
     */
    private static AnimationDefinition createRest() {
        // The 3.0F given here equals the time of the last body keyframe (3.0F). Keep the two equal
        // when retiming, so the keyed range and this value cover the same span of the loop.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.0F);
        builder.m_232274_();
        addRestBodyRotation(builder);
        addRestBodyPosition(builder);
        addRestChestScale(builder);
        addRestNeckRotation(builder);
        addRestHeadRotation(builder);
        addRestEarLRotation(builder);
        addRestFrontLegLRotation(builder);
        addRestFrontLegLPosition(builder);
        addRestFrontShinLRotation(builder);
        addRestFrontPawLRotation(builder);
        addRestFrontPawLPosition(builder);
        addRestHindLegLRotation(builder);
        addRestHindShinLRotation(builder);
        addRestHindPawLRotation(builder);
        addRestEarRRotation(builder);
        addRestFrontLegRRotation(builder);
        addRestFrontLegRPosition(builder);
        addRestFrontShinRRotation(builder);
        addRestFrontPawRRotation(builder);
        addRestFrontPawRPosition(builder);
        addRestHindLegRRotation(builder);
        addRestHindShinRRotation(builder);
        addRestHindPawRRotation(builder);
        addRestSpineFrost1Rotation(builder);
        addRestSpineFrost2Rotation(builder);
        addRestSpineFrost3Rotation(builder);
        addRestTail1Rotation(builder);
        addRestTail2Rotation(builder);
        addRestTail3Rotation(builder);
        return builder.m_232282_();
    }

    /**
     * The body rotation holds one fixed pose for the whole loop. There are 61 keyframes, one every
     * 0.05F from 0.0F to 3.0F (3.0 / 0.05 + 1 = 61), and every one carries the same (2.0F, 0.0F,
     * 0.0F). Interpolating between equal values gives that same value, so the body sits at 2.0 on
     * its first axis and 0.0 on the others at every moment. Each time is written as its own
     * literal, not summed from a step, so no float drift builds up along the list. To make the
     * body move, change individual values; adding or removing keys alone changes nothing visible
     * while all values stay equal.
     */
    private static void addRestBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));

    }

/**
 * Holds the idle channels for this model. Each helper adds one channel to a builder the caller
 * owns, so the caller decides which channels are combined and when the definition is built.
 */
    /**
     * Adds the slow vertical bob for "body". Only the middle coordinate changes; the first and
     * third stay at 0.0 in every key, so the part moves straight up and down.
     */
    private static void addRestBodyPosition(AnimationDefinition.Builder builder) {
        // The keys sample y = -9.25 + 0.04 * sin(2πt / 3) every 0.05 s from 0.0 to 3.0, which
        // makes 61 keys. For example, t = 0.25 gives -9.25 + 0.04 * 0.5 = -9.23. The peak is -9.21
        // at t = 0.75, the curve passes -9.25 again at 1.5, and the trough is -9.29 at 2.25. The
        // first and last keys are both -9.25, so one pass ends where the next begins and a repeat
        // has no jump. Edit the values as a set rather than one key at a time, because the
        // interpolation between keys only follows the sine while the keys are sampled from one
        // formula. Keep the keys in ascending time order, since the surrounding keys are looked up
        // by time. Every key uses the same interpolation constant, so the curve is a chain of
        // straight segments between close samples. To make the bob larger or smaller, change the
        // 0.04 amplitude and recompute all 61 values around -9.25.
        builder.m_232279_("body", new AnimationChannel(
            AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -9.24582F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -9.24168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -9.23764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -9.23373F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -9.23F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -9.22649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -9.22324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -9.22027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -9.21764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -9.21536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -9.21346F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -9.21196F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -9.21087F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -9.21022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -9.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -9.21022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -9.21087F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -9.21196F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -9.21346F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -9.21536F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -9.21764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -9.22027F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -9.22324F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -9.22649F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -9.23F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -9.23373F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -9.23764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -9.24168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -9.24582F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -9.25418F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -9.25832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -9.26236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -9.26627F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -9.27F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -9.27351F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -9.27676F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -9.27973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -9.28236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -9.28464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -9.28654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -9.28804F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -9.28913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -9.28978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -9.29F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -9.28978F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -9.28913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -9.28804F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, -9.28654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -9.28464F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, -9.28236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -9.27973F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, -9.27676F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -9.27351F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, -9.27F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -9.26627F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -9.26236F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -9.25832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -9.25418F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -9.25F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds a small breathing scale to "chest". The first two axes swell and shrink and the third
     * stays at 1.0 throughout. The second axis moves further than the first, so the chest changes
     * shape slightly instead of scaling evenly.
     */
    private static void addRestChestScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(
            AnimationChannel.Targets.f_232252_,
            new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253004_((double)1.00047F, (double)1.00063F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253004_((double)1.00094F, (double)1.00125F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253004_((double)1.0014F, (double)1.00187F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253004_((double)1.00185F, (double)1.00247F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253004_((double)1.0023F, (double)1.00306F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253004_((double)1.00272F, (double)1.00363F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253004_((double)1.00314F, (double)1.00418F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253004_((double)1.00353F, (double)1.00470F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253004_((double)1.0039F, (double)1.00520F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253004_((double)1.00424F, (double)1.00566F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253004_((double)1.00456F, (double)1.00608F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253004_((double)1.00485F, (double)1.00647F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253004_((double)1.00512F, (double)1.00682F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253004_((double)1.00535F, (double)1.00713F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253004_((double)1.00554F, (double)1.00739F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253004_((double)1.00571F, (double)1.00761F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253004_((double)1.00583F, (double)1.00778F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253004_((double)1.00593F, (double)1.0079F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253004_((double)1.00598F, (double)1.00798F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253004_((double)1.006F, (double)1.008F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253004_((double)1.00598F, (double)1.00798F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253004_((double)1.00593F, (double)1.0079F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253004_((double)1.00583F, (double)1.00778F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253004_((double)1.00571F, (double)1.00761F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253004_((double)1.00554F, (double)1.00739F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253004_((double)1.00535F, (double)1.00713F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253004_((double)1.00512F, (double)1.00682F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253004_((double)1.00485F, (double)1.00647F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253004_((double)1.00456F, (double)1.00608F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253004_((double)1.00424F, (double)1.00566F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253004_((double)1.0039F, (double)1.0052F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253004_((double)1.00353F, (double)1.00470F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253004_((double)1.00314F, (double)1.00418F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253004_((double)1.00272F, (double)1.00363F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253004_((double)1.0023F, (double)1.00306F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253004_((double)1.00185F, (double)1.00247F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253004_((double)1.0014F, (double)1.00187F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253004_((double)1.00094F, (double)1.00125F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253004_((double)1.00047F, (double)1.00063F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253004_((double)0.99953F, (double)0.99937F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253004_((double)0.99906F, (double)0.99875F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253004_((double)0.9986F, (double)0.99813F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253004_((double)0.99815F, (double)0.99753F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253004_((double)0.9977F, (double)0.99694F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253004_((double)0.99728F, (double)0.99637F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253004_((double)0.99687F, (double)0.99582F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253004_((double)0.99647F, (double)0.9953F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253004_((double)0.9961F, (double)0.9948F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253004_((double)0.99576F, (double)0.99434F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253004_((double)0.99544F, (double)0.99392F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253004_((double)0.99515F, (double)0.99353F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253004_((double)0.99488F, (double)0.99318F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253004_((double)0.99465F, (double)0.99287F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253004_((double)0.99446F, (double)0.99261F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253004_((double)0.99429F, (double)0.99239F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253004_((double)0.99417F, (double)0.99222F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253004_((double)0.99407F, (double)0.9921F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253004_((double)0.99402F, (double)0.99203F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.991667F, KeyframeAnimations.m_253004_((double)0.994F, (double)0.992F, 1.0), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Holds the keyframe data for one animation definition, one private helper per model part. Each
 * helper adds exactly one channel to the builder it is given and returns nothing, so the caller
 * owns the builder and decides when to build it. Helpers that share a builder should use distinct
 * part names. Every channel covers the same 0 to 3 s span with 0.05 s spacing, so the parts stay
 * in step across one span.
 */
    /**
     * Adds a channel whose 61 keyframes all hold the same triple, 6 then 0 then 0. The part
     * therefore sits still at that value for the whole 0 to 3 s span rather than moving. Changing
     * a single entry brings in motion only in the 0.05 s intervals on either side of that entry's
     * time.
     */
    private static void addRestEarLRotation(AnimationDefinition.Builder b) {
        // The channel is keyed by the string "ear_l", and that string has to match a part name in
        // the model that plays this definition for the channel to reach anything. Keyframe times
        // run from 0 to 3 in steps of 0.05, giving 61 entries. They must stay in increasing order,
        // because a value at a given time is found between the two keyframes around it. Every
        // keyframe uses the same target constant and the same interpolation constant.
        b.m_232279_("ear_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Builds the "front_leg_l" channel as a slow drift of about 0.085 in the first component, from
     * 53.66063 to 53.746, over a 3 s span. The first and last keyframes share 53.69622, so the
     * value at 3 s matches the value at 0 s and a replay from the start continues without a jump.
     * If either endpoint is edited, the other has to be edited to match to keep that property.
     */
    private static void addRestFrontLegLRotation(AnimationDefinition.Builder b) {
        // Both trailing components stay 0 in every keyframe, so only the first component moves. It
        // rises from 53.69622 at 0 s to a peak of 53.746 at 2 s, then falls to 53.66063 at 2.95 s.
        // The final step, up to 53.69622 at 3 s, is about +0.036 in 0.05 s. That is the largest
        // change between neighbouring keyframes here, several times the typical step of under
        // 0.01.
        b.m_232279_("front_leg_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(53.69622f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(53.6933f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(53.69042f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(53.68764f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(53.68499f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(53.68253f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(53.6803f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(53.67832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(53.67665f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(53.6753f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(53.67431f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(53.6737f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(53.67348f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(53.67367f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(53.67426f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(53.67527f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(53.67668f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(53.67849f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(53.68067f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(53.6832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(53.68607f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(53.68923f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(53.69265f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(53.69629f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(53.70011f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(53.70407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(53.70811f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(53.71218f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(53.71623f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(53.72022f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(53.72409f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(53.7278f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(53.73128f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(53.73449f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(53.73739f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(53.73993f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(53.74208f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(53.74379f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(53.74503f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(53.74578f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(53.746f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(53.74569f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(53.74482f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(53.74339f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(53.74139f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(53.73883f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(53.73573f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(53.73208f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(53.72792f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(53.72328f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(53.71819f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(53.71268f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(53.70682f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(53.70064f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(53.69422f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(53.6876f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(53.68086f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(53.67407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(53.6673f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(53.66063f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(53.69622f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * This class holds the rest keyframe data for "front_paw_l", with one method per channel. It keeps
 * no state of its own. Each method only appends one channel to the builder it is given, so the
 * caller owns that builder and every other setting on it.
 */
    /**
     * Only the first component changes. The other two are 0 in every key. The first component
     * rises from 76.29092 at 0 to a peak of 76.58858 at 1.7, then falls to 75.89235 just before 3.
     * That is a total swing of about 0.7, so a one-digit change in any value here would show as a
     * visible jump rather than a slow drift.
     */
    private static void addRestFrontPawLRotation(AnimationDefinition.Builder builder) {
        // The table samples one curve every 0.05 from 0 to 2.95, then adds two more keys at
        // 2.991667 and 3, for 62 keys in all. The key at 3 repeats the first value, 76.29092. The
        // key at 2.991667 holds 75.89235, so in the last 0.008333 of the clip the angle jumps back
        // by about 0.4 (76.29092 − 75.89235 = 0.39857). Moving or dropping either tail key changes
        // where the clip ends and whether its end meets its start. Keep the times in ascending
        // order when editing.
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                // @formatter:off
                new Keyframe(0,	KeyframeAnimations.m_253186_(76.29092F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,	KeyframeAnimations.m_253186_(76.29204F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,	KeyframeAnimations.m_253186_(76.2933F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,	KeyframeAnimations.m_253186_(76.29484F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,	KeyframeAnimations.m_253186_(76.29679F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,	KeyframeAnimations.m_253186_(76.29927F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,	KeyframeAnimations.m_253186_(76.30239F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,	KeyframeAnimations.m_253186_(76.30624F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,	KeyframeAnimations.m_253186_(76.31092F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,	KeyframeAnimations.m_253186_(76.31649F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,	KeyframeAnimations.m_253186_(76.323F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,	KeyframeAnimations.m_253186_(76.3305F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,	KeyframeAnimations.m_253186_(76.33899F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,	KeyframeAnimations.m_253186_(76.34848F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,	KeyframeAnimations.m_253186_(76.35894F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,	KeyframeAnimations.m_253186_(76.37033F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,	KeyframeAnimations.m_253186_(76.38259F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,	KeyframeAnimations.m_253186_(76.39564F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,	KeyframeAnimations.m_253186_(76.40939F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,	KeyframeAnimations.m_253186_(76.4237F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1,	KeyframeAnimations.m_253186_(76.43845F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,	KeyframeAnimations.m_253186_(76.45349F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,	KeyframeAnimations.m_253186_(76.46865F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F,	KeyframeAnimations.m_253186_(76.48375F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,	KeyframeAnimations.m_253186_(76.49861F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F,	KeyframeAnimations.m_253186_(76.51302F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,	KeyframeAnimations.m_253186_(76.52678F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F,	KeyframeAnimations.m_253186_(76.53968F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,	KeyframeAnimations.m_253186_(76.55151F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F,	KeyframeAnimations.m_253186_(76.56206F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,	KeyframeAnimations.m_253186_(76.57112F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F,	KeyframeAnimations.m_253186_(76.57849F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,	KeyframeAnimations.m_253186_(76.58397F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F,	KeyframeAnimations.m_253186_(76.58739F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,	KeyframeAnimations.m_253186_(76.58858F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F,	KeyframeAnimations.m_253186_(76.58738F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,	KeyframeAnimations.m_253186_(76.58368F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F,	KeyframeAnimations.m_253186_(76.57736F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,	KeyframeAnimations.m_253186_(76.56833F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F,	KeyframeAnimations.m_253186_(76.55655F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2,	KeyframeAnimations.m_253186_(76.54198F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F,	KeyframeAnimations.m_253186_(76.52462F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,	KeyframeAnimations.m_253186_(76.50451F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F,	KeyframeAnimations.m_253186_(76.48172F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,	KeyframeAnimations.m_253186_(76.45633F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F,	KeyframeAnimations.m_253186_(76.42848F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,	KeyframeAnimations.m_253186_(76.39833F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F,	KeyframeAnimations.m_253186_(76.36607F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,	KeyframeAnimations.m_253186_(76.33193F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F,	KeyframeAnimations.m_253186_(76.29615F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,	KeyframeAnimations.m_253186_(76.25902F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F,	KeyframeAnimations.m_253186_(76.22083F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,	KeyframeAnimations.m_253186_(76.18191F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F,	KeyframeAnimations.m_253186_(76.1426F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,	KeyframeAnimations.m_253186_(76.10325F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F,	KeyframeAnimations.m_253186_(76.06424F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,	KeyframeAnimations.m_253186_(76.02593F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F,	KeyframeAnimations.m_253186_(75.9887F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F,	KeyframeAnimations.m_253186_(75.95292F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F,	KeyframeAnimations.m_253186_(75.91898F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.991667F,	KeyframeAnimations.m_253186_(75.89235F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3,	KeyframeAnimations.m_253186_(76.29092F, 0, 0), AnimationChannel.Interpolations.f_232229_)
                // @formatter:on
            )
        );
    }

    /**
     * The first component is 0 in every key. The second and third always have opposite signs, and
     * the third is about −4 times the second. For example, at 1 they are 0.00347 and −0.01428.
     * This keeps the offset moving back and forth along one line. The offset is largest at 1 and
     * crosses exactly zero at 2. It reaches the other side at 2.991667 with (0, −0.00233,
     * 0.00933), then returns to (0, 0, 0) at 3. So this channel has the same short snap in its
     * last 0.008333 as the angle channel, and both land on their first value at 3.
     */
    private static void addRestFrontPawLPosition(AnimationDefinition.Builder builder) {
        // This uses the same "front_paw_l" string and the same time grid as the angle table,
        // including the tail keys at 2.991667 and 3. If the string is renamed in only one method,
        // the two channels end up on different keys. If the grid is changed in only one method,
        // the two channels stop reaching their turning points and their final snap together.
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                // @formatter:off
                new Keyframe(0,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,	KeyframeAnimations.m_253126_(0, 0.00028F, -0.00113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,	KeyframeAnimations.m_253126_(0, 0.00055F, -0.00225F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,	KeyframeAnimations.m_253126_(0, 0.00082F, -0.00336F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,	KeyframeAnimations.m_253126_(0, 0.00109F, -0.00444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,	KeyframeAnimations.m_253126_(0, 0.00135F, -0.0055F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,	KeyframeAnimations.m_253126_(0, 0.0016F, -0.00652F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,	KeyframeAnimations.m_253126_(0, 0.00184F, -0.0075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,	KeyframeAnimations.m_253126_(0, 0.00206F, -0.00843F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,	KeyframeAnimations.m_253126_(0, 0.00228F, -0.00932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,	KeyframeAnimations.m_253126_(0, 0.00248F, -0.01014F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,	KeyframeAnimations.m_253126_(0, 0.00267F, -0.0109F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,	KeyframeAnimations.m_253126_(0, 0.00283F, -0.01159F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,	KeyframeAnimations.m_253126_(0, 0.00298F, -0.01221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,	KeyframeAnimations.m_253126_(0, 0.00312F, -0.01275F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,	KeyframeAnimations.m_253126_(0, 0.00323F, -0.01322F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,	KeyframeAnimations.m_253126_(0, 0.00332F, -0.0136F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,	KeyframeAnimations.m_253126_(0, 0.00339F, -0.0139F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,	KeyframeAnimations.m_253126_(0, 0.00344F, -0.01411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,	KeyframeAnimations.m_253126_(0, 0.00347F, -0.01424F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1,	KeyframeAnimations.m_253126_(0, 0.00347F, -0.01428F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,	KeyframeAnimations.m_253126_(0, 0.00346F, -0.01423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,	KeyframeAnimations.m_253126_(0, 0.00342F, -0.0141F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F,	KeyframeAnimations.m_253126_(0, 0.00336F, -0.01388F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,	KeyframeAnimations.m_253126_(0, 0.00328F, -0.01357F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F,	KeyframeAnimations.m_253126_(0, 0.00318F, -0.01318F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,	KeyframeAnimations.m_253126_(0, 0.00307F, -0.01271F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F,	KeyframeAnimations.m_253126_(0, 0.00293F, -0.01216F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,	KeyframeAnimations.m_253126_(0, 0.00278F, -0.01154F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F,	KeyframeAnimations.m_253126_(0, 0.00261F, -0.01085F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,	KeyframeAnimations.m_253126_(0, 0.00242F, -0.01009F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F,	KeyframeAnimations.m_253126_(0, 0.00222F, -0.00927F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,	KeyframeAnimations.m_253126_(0, 0.00201F, -0.00839F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F,	KeyframeAnimations.m_253126_(0, 0.00179F, -0.00746F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,	KeyframeAnimations.m_253126_(0, 0.00155F, -0.00649F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F,	KeyframeAnimations.m_253126_(0, 0.00131F, -0.00547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,	KeyframeAnimations.m_253126_(0, 0.00106F, -0.00442F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F,	KeyframeAnimations.m_253126_(0, 0.0008F, -0.00334F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,	KeyframeAnimations.m_253126_(0, 0.00054F, -0.00224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F,	KeyframeAnimations.m_253126_(0, 0.00027F, -0.00112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F,	KeyframeAnimations.m_253126_(0, -0.00018F, 0.00073F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,	KeyframeAnimations.m_253126_(0, -0.00035F, 0.00147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F,	KeyframeAnimations.m_253126_(0, -0.00052F, 0.00219F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,	KeyframeAnimations.m_253126_(0, -0.0007F, 0.0029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F,	KeyframeAnimations.m_253126_(0, -0.00086F, 0.00359F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,	KeyframeAnimations.m_253126_(0, -0.00103F, 0.00426F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F,	KeyframeAnimations.m_253126_(0, -0.00118F, 0.0049F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,	KeyframeAnimations.m_253126_(0, -0.00134F, 0.00551F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F,	KeyframeAnimations.m_253126_(0, -0.00148F, 0.00609F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,	KeyframeAnimations.m_253126_(0, -0.00161F, 0.00663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F,	KeyframeAnimations.m_253126_(0, -0.00174F, 0.00713F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,	KeyframeAnimations.m_253126_(0, -0.00185F, 0.00758F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F,	KeyframeAnimations.m_253126_(0, -0.00196F, 0.00799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,	KeyframeAnimations.m_253126_(0, -0.00205F, 0.00834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F,	KeyframeAnimations.m_253126_(0, -0.00213F, 0.00865F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,	KeyframeAnimations.m_253126_(0, -0.0022F, 0.0089F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F,	KeyframeAnimations.m_253126_(0, -0.00225F, 0.00909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F,	KeyframeAnimations.m_253126_(0, -0.00229F, 0.00923F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F,	KeyframeAnimations.m_253126_(0, -0.00232F, 0.00931F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.991667F,	KeyframeAnimations.m_253126_(0, -0.00233F, 0.00933F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3,	KeyframeAnimations.m_253126_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
                // @formatter:on
            )
        );
    }

// Helper methods that add right hind leg rotation keyframe channels (shin and paw) to a rest animation builder.
    /**
     * Adds the "hind_shin_r" rotation channel to the given builder. The builder is changed in
     * place and nothing is returned. The keyframes span 3.0 s, the same length as the paw channel
     * added below, so the two stay in step when both are added to one builder.
     */
    private static void addRestHindShinRRotation(AnimationDefinition.Builder builder) {
        // Sixty-one keyframes sit every 0.05 s from 0.0 to 3.0, and only the first of the three
        // values changes; the other two stay 0.0 throughout. The curve makes one smooth cycle
        // about 97.27014. It falls to 96.94884 at 0.75, comes back to 97.27014 at 1.5, rises to
        // 97.59109 at 2.25 and returns to 97.27014 at 3.0, a swing of roughly ±0.32. Each half
        // mirrors itself around its extreme, so 0.7 and 0.8 both hold 96.9506, and 2.2 and 2.3
        // both hold 97.58934. When editing one sample, change its mirror as well, or the motion
        // will ease unevenly into and out of the turn. The 0.0 and 3.0 values must stay equal so
        // that repeated playback has no jump where the end meets the start. Times must stay in
        // ascending order, and every keyframe uses the same interpolation constant, so any new
        // sample should use it too.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(97.27014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(97.23657f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(97.20336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_(97.17089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(97.1395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(97.10953f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(97.08133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(97.05519f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(97.0314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(97.01023f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(96.99191f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(96.97663f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(96.96457f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(96.95587f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(96.9506f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(96.94884f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(96.9506f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(96.95587f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(96.96457f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(96.97663f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(96.99191f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(97.01023f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(97.0314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(97.05519f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(97.08133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(97.10953f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(97.1395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(97.17089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(97.20336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_(97.23657f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(97.27014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(97.3037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(97.3369f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_(97.36935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(97.40072f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(97.43066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(97.45883f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(97.48494f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(97.50869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(97.52982f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(97.54811f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(97.56336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(97.57539f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(97.58408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(97.58934f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_(97.59109f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(97.58934f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_(97.58408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(97.57539f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(97.56336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(97.54811f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253186_(97.52982f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(97.50869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253186_(97.48494f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(97.45883f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75f, KeyframeAnimations.m_253186_(97.43066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(97.40072f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85f, KeyframeAnimations.m_253186_(97.36935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(97.3369f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95f, KeyframeAnimations.m_253186_(97.3037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(97.27014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the "hind_paw_r" rotation channel to the given builder, in place. It is meant to pair
     * with the shin channel above: both share one timeline and have their turning points at 0.75
     * and 2.25, so changing the length or spacing of one means changing the other to match.
     */
    private static void addRestHindPawRRotation(AnimationDefinition.Builder builder) {
        // This channel follows the same 0.05 s grid from 0.0 to 3.0 as the shin channel and has
        // the same mirrored cycle. It centres on -49.16612, rises to -48.98698 at 0.75, returns at
        // 1.5, falls to -49.34547 at 2.25 and is back at -49.16612 at 3.0, a swing of roughly
        // ±0.18. Its extremes land at the same times as the shin's but run the opposite way: at
        // 0.75 the shin value is at its lowest while the paw value is at its highest. Retiming one
        // channel without the other breaks that pairing. The first and last values must match here
        // as well, and again only the first of the three values is non-zero.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(-49.16612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(-49.14739f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(-49.12886f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_(-49.11074f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-49.09323f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(-49.07653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-49.0608f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(-49.04623f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-49.03298f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(-49.02118f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-49.01097f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(-49.00246f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-48.99575f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(-48.9909f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-48.98796f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-48.98698f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-48.98796f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(-48.9909f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-48.99575f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(-49.00246f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-49.01097f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(-49.02118f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-49.03298f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(-49.04623f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-49.0608f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(-49.07653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-49.09323f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(-49.11074f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-49.12886f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_(-49.14739f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-49.16612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(-49.18486f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-49.20339f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_(-49.22152f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-49.23904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(-49.25577f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(-49.27151f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(-49.2861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(-49.29938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(-49.3112f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-49.32143f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(-49.32995f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(-49.33669f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(-49.34155f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(-49.34449f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_(-49.34547f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(-49.34449f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_(-49.34155f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(-49.33669f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(-49.32995f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(-49.32143f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253186_(-49.3112f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(-49.29938f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253186_(-49.2861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(-49.27151f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75f, KeyframeAnimations.m_253186_(-49.25577f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(-49.23904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85f, KeyframeAnimations.m_253186_(-49.22152f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(-49.20339f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95f, KeyframeAnimations.m_253186_(-49.18486f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(-49.16612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Rest keyframes for two spine bones. The class holds no state. Each method only adds one channel
 * to the builder it receives, and both channels span 0.0 to 3.0 s so they line up when played
 * together.
 */
        /**
         * Adds one channel for the bone named spine_frost_1 to the given builder; a null builder
         * throws NullPointerException at the first call. The 62 keys are 60 evenly spaced ones
         * from 0.0 to 2.95, plus 2.991667 and 3.0. All of them use the same interpolation,
         * f_232229_, so changing it alters the shape between every pair of keys. The bone name
         * must match the model part meant to move.
         */
        private static void addRestSpineFrost1Rotation(AnimationDefinition.Builder builder) {
                // The x values follow 0.55·sin(0.4 − (π/2)·t), a wave with a 4-second period,
                // sampled every 0.05 s. For example, t = 1.25 gives 0.55·sin(−1.5635) = −0.54998,
                // the lowest key, and t = 2.0 gives 0.55·sin(0.4 − π) = −0.21418, the start value
                // with its sign flipped. Only 3 s of the 4-second wave are keyed. The 2.991667 key
                // still sits on the wave at 0.50374. The 3.0 key then drops to 0.21418, the value
                // of the 0.0 key: a change of 0.28956 within 0.008333 s. That drop makes the last
                // frame equal the first, so the channel ends where it starts. If the length or the
                // phase changes, recompute the last two keys together. Keep keys in ascending time
                // order. Keep y and z at 0 so only one axis moves.
                builder.m_232279_("spine_frost_1", new AnimationChannel(
                                AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.21418F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.17377F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1323F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.09F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.04715F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00402F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.03915F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.08207F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.12449F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.16614F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.20676F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.24611F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.28394F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.32003F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.35413F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.38606F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.4156F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.44259F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.46684F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.48822F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.50658F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.52183F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.53385F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.54259F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.54797F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.54998F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.54861F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.54384F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.53573F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.52431F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.50966F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.49186F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.47104F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.44731F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.42082F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.39174F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.36024F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.32652F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.29079F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.25327F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.21418F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.17377F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.1323F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.09F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.04715F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.00402F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.03915F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.08207F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.12449F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.16614F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.20676F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.24611F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.28394F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.32003F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.35413F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.38606F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.4156F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.44259F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.46684F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.48822F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.991667F, KeyframeAnimations.m_253186_(0.50374F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.21418F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_)));
        }

        /**
         * Adds one channel for the bone named spine_frost_2; a null builder throws
         * NullPointerException at the first call. It has 61 keys, from 0.0 to 3.0 at 0.05 s steps.
         * The amplitude (0.55), period (4 s) and interpolation are the same as in spine_frost_1.
         * If the amplitude or period of only one bone is changed, the fixed 0.25 s lag between the
         * two bones no longer holds. The first and last keys are both 0.39455.
         */
        private static void addRestSpineFrost2Rotation(AnimationDefinition.Builder builder) {
                // This is the same wave as spine_frost_1 with the phase moved from 0.4 to 0.8
                // radians: 0.55·sin(0.8 − (π/2)·t). The shift makes this bone trail the first by
                // about 0.25 s. Its lowest key, −0.54994, falls at 1.5 instead of 1.25. Its zero
                // crossing falls just after 0.5 (0.00803) instead of just after 0.25 (0.00402).
                // There is no extra key just before 3.0 here. The last segment runs from 0.35105
                // at 2.95 straight to 0.39455 at 3.0, a step of 0.0435, where the wave alone would
                // reach about 0.3836. Keep the 3.0 key equal to the 0.0 key so the end matches the
                // start.
                builder.m_232279_("spine_frost_2", new AnimationChannel(
                                AnimationChannel.Targets.f_232251_,
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39455F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.36327F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32974F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.29419F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.25682F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.21787F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.17758F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.13619F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.09396F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.05115F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.00803F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.03514F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.0781F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.12057F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.1623F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.20303F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.24251F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.2805F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.31675F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.35105F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.38319F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.41296F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.44019F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.46471F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.48635F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.50501F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.52054F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.53287F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.54191F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.54762F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.54994F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.54888F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.54443F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.53662F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.52551F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.51115F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.49365F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.4731F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.44963F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.42339F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.39455F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.36327F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.32974F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.29419F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.25682F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.21787F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.17758F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.13619F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.09396F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.05115F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.00803F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.03514F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0781F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.12057F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.1623F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.20303F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.24251F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.2805F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.31675F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.35105F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.39455F, 0.0F, 0.0F),
                                                AnimationChannel.Interpolations.f_232229_)));
        }

/**
 * Holds the channels of a 3-second resting clip. Each helper adds exactly one channel to a builder
 * that the caller creates and owns. Both channels run from 0.0 to 3.0, so they share one time
 * span. If one channel's last key moves, the other should move with it, or one part will stop
 * changing before the clip ends.
 */
    /**
     * Adds the "spine_frost_3" channel. The key sits every 0.05 s from 0.0 to 2.95, plus two
     * closing keys. Only the first of the three values ever changes; the other two stay 0.0
     * throughout, so edits to this motion belong in the first argument alone.
     */
    private static void addRestSpineFrost3Rotation(AnimationDefinition.Builder builder) {
        // The second half negates the first half at the same offset. For example, 0.05 holds
        // 0.49540 and 2.05 holds -0.49540; 2.0 holds -0.51262, the negated start value. The value
        // crosses zero between 0.75 (0.01205) and 0.80 (-0.03113). It bottoms out at -0.54987 at
        // 1.75 and climbs back to 0.15846 by 2.95. The key at 2.991667 sits 0.008333 s before the
        // end. The key at 3.0 then repeats the start value 0.51262, so a looped clip starts where
        // it stopped. This means the final step covers 0.32005 (0.51262 - 0.19257) inside that
        // 0.008333 s gap instead of spreading it across a 0.05 s step. Changing the first or last
        // value on its own breaks that match, and so does changing the mirrored pairs unevenly.
        // Keys stay in ascending time order, and the 2.991667 key has to stay between 2.95 and
        // 3.0.
        builder.m_232279_("spine_frost_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.49540F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.47513F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.45193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.42595F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.39733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.36627F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.33295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.29758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.26037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.22155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.18138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.14008F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.09792F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.05515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.01205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.03113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.07412F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.11665F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.15846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.19930F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.23890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.27703F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.31346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.34795F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.38030F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.41030F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.43777F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.46255F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.48447F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.50340F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.51923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.53186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.54121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.54723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.54987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.54912F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.54498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.53749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.52668F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.49540F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.47513F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.45193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.42595F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.39733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.36627F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.33295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.29758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.26037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.50F, KeyframeAnimations.m_253186_(-0.22155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.18138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.60F, KeyframeAnimations.m_253186_(-0.14008F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.09792F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.70F, KeyframeAnimations.m_253186_(-0.05515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.01205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.03113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.07412F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.11665F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.15846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.991667F, KeyframeAnimations.m_253186_(0.19257F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.00000F, KeyframeAnimations.m_253186_(0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "tail_1" channel. All 61 keys, at 0.05 s steps from 0.0 to 3.0, hold the same (5.0,
     * -45.0, 0.0). The part therefore keeps one fixed pose for the whole clip. To change that
     * pose, every key has to change together. Editing only some of them turns the hold into motion
     * between the edited and unedited times.
     */
    private static void addRestTail1Rotation(AnimationDefinition.Builder builder) {
        // The name string is the key this channel is stored under in the builder, so it has to
        // match the part the pose is meant for. The spine channel follows the same rule with
        // "spine_frost_3".
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.00000F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
