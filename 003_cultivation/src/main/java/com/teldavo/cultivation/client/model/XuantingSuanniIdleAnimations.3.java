package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe channels for one 1.2-second cycle. In every channel the first and last keyframes hold
 * the same value, so a looping playback has no jump at the seam. Within each channel the keyframes
 * are listed in ascending time, and new ones must keep that order.
 */
public final class XuantingSuanniIdleAnimations {
    /**
     * Vertical offset of "root". Unlike the body offset, it does not repeat each half cycle: it
     * peaks at 0.81966 at 0.40833 s and lower, at 0.68471, at 0.975 s.
     */
    private static void addWalkRootPosition(AnimationDefinition.Builder builder) {
        // The string has to match a model part name exactly. A misspelt name leaves that part
        // unanimated.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -0.09187f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0750f, KeyframeAnimations.m_253126_(0.0f, -0.19406f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0f, -0.09993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253126_(0.0f, 0.70077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40833f, KeyframeAnimations.m_253126_(0.0f, 0.81966f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4750f, KeyframeAnimations.m_253126_(0.0f, 0.61347f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253126_(0.0f, 0.13480f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6750f, KeyframeAnimations.m_253126_(0.0f, -0.27971f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253126_(0.0f, -0.21034f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.0f, 0.63892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9750f, KeyframeAnimations.m_253126_(0.0f, 0.68471f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0500f, KeyframeAnimations.m_253126_(0.0f, 0.61147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.09167f, KeyframeAnimations.m_253126_(0.0f, 0.39317f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.14167f, KeyframeAnimations.m_253126_(0.0f, 0.00300f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.0f, -0.09187f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Body sway. Every 0.3 s, x swings between -1.5 and 1.5 while z changes sign once per half
     * cycle (0.6364, then -0.6364).
     */
    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // "body" gets a rotation channel here and a position channel in addWalkBodyPosition. The
        // two use different targets, so both are needed for the full body motion.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.5f, 0.0f, 0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, -0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.01250f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, -0.74832f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08750f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, -0.50001f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Body bob, repeating every 0.6 s: it is high at 0.83 and low at -0.33 around a centre of
     * 0.25. The in-between keys follow a cosine, e.g. 0.25 + 0.58·cos 45° ≈ 0.66012. The 0.5625
     * and 0.6375 keys are equal, which flattens the crest.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.83f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253126_(0.0f, 0.66012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300f, KeyframeAnimations.m_253126_(0.0f, -0.33f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253126_(0.0f, 0.47196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625f, KeyframeAnimations.m_253126_(0.0f, 0.78585f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375f, KeyframeAnimations.m_253126_(0.0f, 0.78585f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7125f, KeyframeAnimations.m_253126_(0.0f, 0.47196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.0f, -0.33f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253126_(0.0f, 0.66012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.0f, 0.83f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * A single slow pitch swing of the chest, 0.9 at 0.3 s and -0.88271 at 0.8625 s.
     */
    private static void addWalkChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.9f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(-0.88271f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The neck alternates ±0.8 every 0.3 s, in step with the body's x sway. The key at 1.0125 is
     * -0.7391 rather than -0.8, so the return to 0 at 1.2 s starts early.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.01250f, KeyframeAnimations.m_253186_(-0.7391f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The head's x keys are the chest's with the sign flipped at the same times (-0.9 against 0.9,
     * 0.88271 against -0.88271). Changing one channel's timing without the other breaks that
     * opposition. The y turn (-0.6, then 0.58847) is a second, separate swing.
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.9f, -0.6f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(0.88271f, 0.58847f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Two equal keys hold the jaw at 1.4 for the whole cycle. Both ends are set so the channel
     * covers the full 1.2 s.
     */
    private static void addWalkJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Ear swing around a rest value of 0.48006, which is repeated at the start and end.
     */
    private static void addWalkEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500f, KeyframeAnimations.m_253186_(-1.39872f, 0.0f, 1.10866f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(1.19620f, 0.0f, -1.17694f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Horn pitch around a rest value of 0.11133. The low key is at 0.3375 s and the high key at
     * 0.9 s.
     */
    private static void addWalkHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375f, KeyframeAnimations.m_253186_(-0.44935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(0.43601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mane circle: x and z change together, and both return to (0.95885, 1.14086) at the end.
     */
    private static void addWalkManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, 1.14086f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26250f, KeyframeAnimations.m_253186_(-1.53438f, 0.0f, 0.83385f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41250f, KeyframeAnimations.m_253186_(-1.99208f, 0.0f, -0.11561f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67500f, KeyframeAnimations.m_253186_(-0.21419f, 0.0f, -1.29252f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93750f, KeyframeAnimations.m_253186_(1.90850f, 0.0f, -0.38871f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, 1.14086f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Front leg swing. The keys are 22 scaled by a sine in 22.5° steps: 22·sin 22.5° ≈ 8.41904,
     * 22·sin 45° ≈ 15.55635, 22·sin 67.5° ≈ 20.32535. Each half is symmetric about its extreme:
     * -22 at 0.3 s, then a plateau of 21.57728 over 0.8625–0.9375 s.
     */
    private static void addWalkFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2250f, KeyframeAnimations.m_253186_(-20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3750f, KeyframeAnimations.m_253186_(-20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.712500f, KeyframeAnimations.m_253186_(12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7875f, KeyframeAnimations.m_253186_(18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.862500f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.937500f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0125f, KeyframeAnimations.m_253186_(18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0875f, KeyframeAnimations.m_253186_(12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The shin bends only between 0.3 s and 0.9 s. The zero keys at 0.0/0.3 and 0.9/1.2 hold it
     * straight for the rest of the cycle. The bend peaks at 16 at 0.6 s, with 16·sin 45° ≈
     * 11.31371 at 0.45 and 0.75.
     */
    private static void addWalkFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(11.31371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5250f, KeyframeAnimations.m_253186_(14.78207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6000f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6750f, KeyframeAnimations.m_253186_(14.78207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(11.31371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Up to 0.3 s the paw keys are front_leg_l's with the sign flipped (8.41904 against -8.41904,
     * 22 against -22), so the two add up to zero there. From 0.9375 s on they again mirror the
     * leg's 21.57728, 18.29233 and 12.22255. Editing either channel in those ranges breaks this
     * cancellation.
     */
    private static void addWalkFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2250f, KeyframeAnimations.m_253186_(20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33750f, KeyframeAnimations.m_253186_(19.04110f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125f, KeyframeAnimations.m_253186_(11.06992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625f, KeyframeAnimations.m_253186_(-8.45822f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375f, KeyframeAnimations.m_253186_(-17.04220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7125f, KeyframeAnimations.m_253186_(-23.03165f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7875f, KeyframeAnimations.m_253186_(-25.51474f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8625f, KeyframeAnimations.m_253186_(-24.11345f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9375f, KeyframeAnimations.m_253186_(-21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0125f, KeyframeAnimations.m_253186_(-18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0875f, KeyframeAnimations.m_253186_(-12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
