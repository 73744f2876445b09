package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * This class holds the talon dive animation as a single shared constant.
 */
public final class JinyuXuanhuangTalonDiveAnimations {
    /**
     * The constructor is private, so the class is never instantiated and is only used through
     * TALON_DIVE.
     */
    private JinyuXuanhuangTalonDiveAnimations() {
    }

    /**
     * This field is created once, when the class is initialised. Any static field that
     * createTalonDive comes to read must be declared above this line, or it will still hold its
     * default value when this runs.
     */
    public static final AnimationDefinition TALON_DIVE = createTalonDive();

    private static AnimationDefinition createTalonDive() {
        // The 2.2F length equals the time of the last root keyframe, so the final pose lands
        // exactly at the end. If you retime the keyframes, change both values together.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.2F);
        // Each helper receives the same builder in turn. A helper only adds to the builder and
        // reads no state left by another helper.
        addTalonDiveRootPosition(builder);
        addTalonDiveBodyRotation(builder);
        addTalonDiveNeckRotation(builder);
        addTalonDiveHeadRotation(builder);
        addTalonDiveCrestRotation(builder);
        addTalonDiveMantleRotation(builder);
        addTalonDiveWingLRotation(builder);
        addTalonDiveForewingLRotation(builder);
        addTalonDiveHandwingLRotation(builder);
        addTalonDiveThighLRotation(builder);
        addTalonDiveShinLRotation(builder);
        addTalonDiveFootLRotation(builder);
        addTalonDiveWingRRotation(builder);
        addTalonDiveForewingRRotation(builder);
        addTalonDiveHandwingRRotation(builder);
        addTalonDiveThighRRotation(builder);
        addTalonDiveShinRRotation(builder);
        addTalonDiveFootRRotation(builder);
        addTalonDiveTailBaseRotation(builder);
        addTalonDiveTail1Rotation(builder);
        addTalonDiveTailTip1Rotation(builder);
        addTalonDiveTail2Rotation(builder);
        addTalonDiveTailTip2Rotation(builder);
        addTalonDiveTail3Rotation(builder);
        addTalonDiveTailTip3Rotation(builder);
        addTalonDiveTail4Rotation(builder);
        addTalonDiveTailTip4Rotation(builder);
        addTalonDiveTail5Rotation(builder);
        addTalonDiveTailTip5Rotation(builder);
        // The definition is built only after every helper above has added its channel. Any new
        // channel must be added before this call, or it is left out.
        return builder.m_232282_();
    }

    /**
     * The root starts and ends at the same value (y = 31), so a replay begins where the last run
     * stopped.
     */
    private static void addTalonDiveRootPosition(AnimationDefinition.Builder builder) {
        // Only the y value moves; x and z stay 0.0 throughout. The y value holds at 31 until 0.75,
        // eases down to 12 by 1.075 (a drop of 19 over 0.325 s), holds at 12 until 1.45, climbs
        // back to 31 by 1.85 (0.4 s) and holds there to 2.2. The 0.025 s spacing samples a smooth
        // curve, so the channel's single interpolation only runs between close points. At 1.65 the
        // value is 21.5, exactly halfway between 12 and 31. Keep the times in ascending order.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, 30.67022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 29.75336F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 28.35813F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 26.59326F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, 24.56747F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 22.38947F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253126_(0.0F, 20.16798F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 18.01172F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253126_(0.0F, 16.02941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 14.32977F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253126_(0.0F, 13.02152F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 12.21338F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.475F, KeyframeAnimations.m_253126_(0.0F, 12.21338F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 12.81641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.525F, KeyframeAnimations.m_253126_(0.0F, 13.75342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, 14.96875F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.575F, KeyframeAnimations.m_253126_(0.0F, 16.40674F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 18.01172F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253126_(0.0F, 19.72803F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, 21.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.675F, KeyframeAnimations.m_253126_(0.0F, 23.27197F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 24.98828F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.725F, KeyframeAnimations.m_253126_(0.0F, 26.59326F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 28.03125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.775F, KeyframeAnimations.m_253126_(0.0F, 29.24658F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 30.18359F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.825F, KeyframeAnimations.m_253126_(0.0F, 30.78662F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

}
