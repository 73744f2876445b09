package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds a single prebuilt glide clip. The class is final with a private constructor, so it exists
 * only to carry the static field.
 */
public final class JiaorenMaleGlideAnimations {
    /**
     * Built once when the class initializes, and every caller shares this one definition.
     */
    public static final AnimationDefinition GLIDE = createGlide();

    /**
     * Never instantiated; all state is static.
     */
    private JiaorenMaleGlideAnimations() {
    }

    /**
     * Assembles every part's channel on one builder and returns the finished clip.
     */
    private static AnimationDefinition createGlide() {
        // 3.2 equals the time of the last keyframe in each channel below. Each channel's 3.2
        // keyframe repeats its 0.0 keyframe, so the clip ends on the pose it starts from.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2F);
        builder.m_232274_();

        // Each helper adds its channels under a part-name string to this shared builder. All of
        // them must run before the build call below.
        addGlideBodyRotation(builder);
        addGlideChestRotation(builder);
        addGlideNeckRotation(builder);
        addGlideHeadRotation(builder);
        addGlideHair1Rotation(builder);
        addGlideHair2Rotation(builder);
        addGlideEarLRotation(builder);
        addGlideArmLRotation(builder);
        addGlideForearmLRotation(builder);
        addGlideHandLRotation(builder);
        addGlideEarRRotation(builder);
        addGlideArmRRotation(builder);
        addGlideForearmRRotation(builder);
        addGlideHandRRotation(builder);
        addGlideMantleLRotation(builder);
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
        addGlideWeaponRootScale(builder);

        // Built last so the returned definition holds every channel added above. Channels added to
        // the builder after this call would not be in it.
        return builder.m_232282_();
    }

    /**
     * The body channel has 33 keyframes, one every 0.1 from 0.0 to 3.2. The second half mirrors
     * the first about (52, 0, 0): at t + 1.6 the first component is reflected around 52 and the
     * other two are negated. For example, 0.1 gives (51.900505, 0.057239, -0.200317) and 1.7 gives
     * (52.099495, -0.057239, 0.200317). The first component stays between 51.49 and 52.51.
     */
    private static void addGlideBodyRotation(AnimationDefinition.Builder builder) {
        // Changing one keyframe here also needs its mirror at t ± 1.6 changed. Otherwise the
        // symmetry breaks, and if the 0.0 or 3.2 key is touched, the loop seam no longer matches.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(52.0F, 0.128244F, -0.287968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(51.900505F, 0.057239F, -0.200317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(51.804832F, -0.015965F, -0.104968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(51.71666F, -0.088555F, -0.005585F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(51.639378F, -0.157743F, 0.094012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(51.57595F, -0.220868F, 0.189997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(51.52882F, -0.275506F, 0.27868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(51.4998F, -0.319556F, 0.356654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(51.49F, -0.351325F, 0.420921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(51.4998F, -0.369594F, 0.469013F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(51.52882F, -0.373659F, 0.499081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(51.57595F, -0.363365F, 0.509969F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(51.639378F, -0.339107F, 0.50126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(51.71666F, -0.301817F, 0.473288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(51.804832F, -0.252928F, 0.427127F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(51.900505F, -0.19432F, 0.364552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(52.0F, -0.128244F, 0.287968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(52.099495F, -0.057239F, 0.200317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(52.195168F, 0.015965F, 0.104968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(52.28334F, 0.088555F, 0.005585F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(52.360622F, 0.157743F, -0.094012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(52.42405F, 0.220868F, -0.189997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(52.47118F, 0.275506F, -0.27868F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(52.5002F, 0.319556F, -0.356654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(52.51F, 0.351325F, -0.420921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(52.5002F, 0.369594F, -0.469013F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(52.47118F, 0.373659F, -0.499081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(52.42405F, 0.363365F, -0.509969F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(52.360622F, 0.339107F, -0.50126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(52.28334F, 0.301817F, -0.473288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(52.195168F, 0.252928F, -0.427127F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(52.099495F, 0.19432F, -0.364552F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(52.0F, 0.128244F, -0.287968F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The chest channel moves only the first component; the other two stay 0.0 throughout. Its
     * value at t + 1.6 is the negation of its value at t: 0.1 gives -0.016676 and 1.7 gives
     * 0.016676. The extremes are -1.019864 at 0.9 and 1.019864 at 2.5.
     */
    private static void addGlideChestRotation(AnimationDefinition.Builder builder) {
        // This uses the same 0.1 spacing and 33 keyframes as the body channel, so both channels
        // run on the same 3.2 cycle. The 0.0 and 3.2 keys are both 0.18261, which keeps the cycle
        // closed.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.016676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.215321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.405691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.580471F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.732944F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.85725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.948613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.003521F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.019864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.997014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.93585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.838721F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.709361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.55274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.374879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.016676F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.215321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.405691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.580471F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.732944F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.85725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.948613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.003521F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.019864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.997014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.93585F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.838721F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.709361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.55274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.374879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.18261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
