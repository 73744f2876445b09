package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that each add one rotation or position channel to an animation builder
// for the combat poses.
public final class XuantingSuanniCombatAnimations {

    /**
     * Riving Peak: tail_2 rotation keyframes.
     */
    private static void addRivingPeakTail2Rotation(AnimationDefinition.Builder builder) {
        // y swings to a positive peak near 0.275, crosses zero before 0.425, reaches its negative
        // peak of -13.52437 at 0.55, then eases back. Both ends are 0,0,0, at times 0 and 1.3, so
        // the tail finishes where it started. z stays 0 throughout.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.16907f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 10.64815f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 11.48021f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 10.86323f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 9.02936f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -4.96509f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -10.23619f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -12.32187f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -13.52437f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -11.12677f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -6.1702f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -5.22532f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.12791f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Riving Peak: tail_3 rotation keyframes.
     */
    private static void addRivingPeakTail3Rotation(AnimationDefinition.Builder builder) {
        // The x column matches tail_2 key for key, but every y value is tail_2's scaled by 26/23.
        // At 0.55, -13.52437 / 23 * 26 gives -15.28842. Keep that ratio when editing either
        // channel so the two segments stay in step.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.0724f, 0.31372f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.45199f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 12.03704f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 12.97762f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 12.28018f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 10.20711f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -5.61271f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -11.57135f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -13.92907f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(3.59057f, -15.13055f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -15.28842f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -12.57809f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -6.97501f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -5.90689f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.27503f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Riving Peak: tail_tip rotation keyframes.
     */
    private static void addRivingPeakTailTipRotation(AnimationDefinition.Builder builder) {
        // The x column is the same again, and y is tail_2's scaled by 29/23, so yaw grows 23:26:29
        // from tail_2 to the tip. At 0.225, 10.64815 / 23 * 29 gives 13.42593. The keys at 0.025,
        // 0.175 and 0.525 have no tail_2 counterpart, so between them this segment follows a finer
        // curve.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.0724f, 0.34992f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.73491f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-2.14716f, 10.37793f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 13.42593f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 14.47504f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 13.69712f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 11.38485f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -6.26033f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -12.9065f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -15.53627f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(3.59057f, -16.87638f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -17.05246f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -14.0294f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -7.77982f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -6.58845f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.42215f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Thunder Call: root channel on target f_232251_, the target the Riving Peak tail channels
     * use.
     */
    private static void addThunderCallRootRotation(AnimationDefinition.Builder builder) {
        // Two identical zero keys at 0 and 3.0 hold the root's rotation at zero across the same
        // 3.0 span the root position channel covers.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Thunder Call: root channel on target f_232250_, with values built by m_253126_ instead of
     * m_253186_.
     */
    private static void addThunderCallRootPosition(AnimationDefinition.Builder builder) {
        // This channel starts and ends at y 0.08 rather than 0, so keep both ends equal when
        // changing either. Between 1.35 and 1.90 the values mirror around a short dip: 1.86821 and
        // 1.80282, then 1.52583 held from 1.6 to 1.65, then 1.80282 and 1.86821 again.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, 0.20149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 0.74614f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, 0.77824f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 1.33494f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, 1.44507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.0f, 1.86821f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.0f, 1.80282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, 1.52583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.0f, 1.52583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253126_(0.0f, 1.80282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253126_(0.0f, 1.86821f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.0f, 1.23244f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253126_(0.0f, 0.64606f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Thunder Call: body channel on target f_232251_.
     */
    private static void addThunderCallBodyRotation(AnimationDefinition.Builder builder) {
        // x tilts to -2 by 1.3, stays near -1.95 until 2.1, then eases back to 0 at 3.0. That is
        // the same end time as every other Thunder Call channel.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.95199f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-0.64801f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Thunder Call: body channel on target f_232250_, paired with the root channel on the same
     * target.
     */
    private static void addThunderCallBodyPosition(AnimationDefinition.Builder builder) {
        // The y offsets run negative while the root's run positive. The peak of -1.02119 at 1.35,
        // held again from 1.85 to 1.9, falls close to the root's 1.86821 peaks at 1.35 and 1.90.
        // This channel ends at 0, not at the root's 0.08.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0f, KeyframeAnimations.m_253126_(0f, 0.0f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253126_(0f, -0.10064f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253126_(0f, -0.37564f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253126_(0f, -0.32361f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253126_(0f, -0.71232f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253126_(0f, -0.63998f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253126_(0f, -0.9558f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253126_(0f, -0.67881f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253126_(0f, -0.7442f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253126_(0f, -0.66251f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253126_(0f, -0.56575f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253126_(0f, -0.255f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Thunder Call: chest channel on target f_232251_.
     */
    private static void addThunderCallChestRotation(AnimationDefinition.Builder builder) {
        // This channel holds zero from 0 to 3.0, like the root rotation channel.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
