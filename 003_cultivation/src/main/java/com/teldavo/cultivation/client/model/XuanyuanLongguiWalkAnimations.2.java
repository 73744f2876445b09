package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for a 2.4-second walk cycle of two model parts, "neck" and "head". Each helper
 * adds one channel to the builder it is given and keeps no state. Every row is a sample of a sine
 * curve rather than a hand-placed pose. To change an amplitude or period, recompute every row from
 * the formulas given on each helper. Editing single values leaves a kink in the motion.
 */
public final class XuanyuanLongguiWalkAnimations {

    /**
     * Neck motion uses 49 keys, one every 0.05 s from 0 to 2.4 s. The components follow x =
     * 0.4·sin(2πt/1.2), y = 0.5·sin(πt/1.2) and z = -0.6·y. So x runs two full cycles while y and
     * z run one. Example at t = 0.3: x = 0.4·sin(π/2) = 0.4, y = 0.5·sin(π/4) = 0.35355, z =
     * -0.6·0.35355 = -0.21213. All three are zero at both 0 s and 2.4 s, so the loop closes
     * without a jump. If the curve changes, keep the first and last keys equal.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        // "neck" has to match the name of a part in the model, or this channel drives nothing.
        // Timestamps must stay in ascending order on the 0.05 s grid. Every key uses the same
        // target f_232251_ and the same interpolation f_232229_.
        builder.m_232279_("neck",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.10353f, 0.06526f, -0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.2f, 0.12941f, -0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.28284f, 0.19134f, -0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.34641f, 0.25f, -0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.38637f, 0.30438f, -0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.4f, 0.35355f, -0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.38637f, 0.39668f, -0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.34641f, 0.43301f, -0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.28284f, 0.46194f, -0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.2f, 0.48296f, -0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.10353f, 0.49572f, -0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.5f, -0.3f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.10353f, 0.49572f, -0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.2f, 0.48296f, -0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.28284f, 0.46194f, -0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.34641f, 0.43301f, -0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.85f, KeyframeAnimations.m_253186_(-0.38637f, 0.39668f, -0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.4f, 0.35355f, -0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.95f, KeyframeAnimations.m_253186_(-0.38637f, 0.30438f, -0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.34641f, 0.25f, -0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.28284f, 0.19134f, -0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.2f, 0.12941f, -0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.10353f, 0.06526f, -0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.10353f, -0.06526f, 0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.2f, -0.12941f, 0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.28284f, -0.19134f, 0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.34641f, -0.25f, 0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.38637f, -0.30438f, 0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.4f, -0.35355f, 0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.38637f, -0.39668f, 0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.34641f, -0.43301f, 0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.28284f, -0.46194f, 0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.2f, -0.48296f, 0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.10353f, -0.49572f, 0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -0.5f, 0.3f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.10353f, -0.49572f, 0.29743f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.2f, -0.48296f, 0.28978f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.95f, KeyframeAnimations.m_253186_(-0.28284f, -0.46194f, 0.27716f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.34641f, -0.43301f, 0.25981f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.05f, KeyframeAnimations.m_253186_(-0.38637f, -0.39668f, 0.23801f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.4f, -0.35355f, 0.21213f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.15f, KeyframeAnimations.m_253186_(-0.38637f, -0.30438f, 0.18263f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.34641f, -0.25f, 0.15f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.28284f, -0.19134f, 0.11481f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.2f, -0.12941f, 0.07765f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.10353f, -0.06526f, 0.03916f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Head motion uses the same 0.05 s grid over 2.4 s, with z held at 0 throughout. x =
     * -0.2·sin(2πt/1.2), so at every key head x is -0.5 times neck x. For example, at t = 0.3 the
     * head has -0.2 where the neck has 0.4. y = -0.6·sin(πt/1.2 + 0.3) has the neck's 2.4 s period
     * with the opposite sign, shifted by 0.3 rad (about 0.115 s). Example at t = 0: -0.6·sin(0.3)
     * = -0.17731. At t = 0.6: -0.6·cos(0.3) = -0.5732. Because of that shift, y does not start at
     * zero. The first and last keys are both -0.17731, so the loop still closes. Drop the shift
     * and both ends become zero.
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        // "head" has to match a part name in the model, as "neck" does. Keep this channel spanning
        // the same 2.4 s as the neck channel. That keeps the fixed offset between head y and neck
        // y the same on every pass of the loop.
        builder.m_232279_("head",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.05176f, -0.25061f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.1f, -0.31963f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.15f, KeyframeAnimations.m_253186_(-0.14142f, -0.38317f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.1732f, -0.44016f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.19318f, -0.48961f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.2f, -0.53069f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.19318f, -0.56269f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.1732f, -0.58506f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.14142f, -0.59742f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.1f, -0.59956f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.55f, KeyframeAnimations.m_253186_(-0.05176f, -0.59144f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.5732f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.05176f, -0.54515f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.1f, -0.50778f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.14142f, -0.46171f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.1732f, -0.40775f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.19318f, -0.34681f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.2f, -0.27994f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.19318f, -0.20827f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.1732f, -0.13304f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.14142f, -0.05554f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.1f, 0.02292f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.05176f, 0.10098f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.05176f, 0.25061f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.1f, 0.31963f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.35f, KeyframeAnimations.m_253186_(-0.14142f, 0.38317f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.1732f, 0.44016f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.45f, KeyframeAnimations.m_253186_(-0.19318f, 0.48961f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.2f, 0.53069f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.55f, KeyframeAnimations.m_253186_(-0.19318f, 0.56269f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.1732f, 0.58506f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.14142f, 0.59742f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.1f, 0.59956f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.05176f, 0.59144f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 0.5732f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.05176f, 0.54515f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.1f, 0.50778f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.14142f, 0.46171f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.1732f, 0.40775f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.19318f, 0.34681f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.2f, 0.27994f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.19318f, 0.20827f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.1732f, 0.13304f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.14142f, 0.05554f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.1f, -0.02292f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.35f, KeyframeAnimations.m_253186_(0.05176f, -0.10098f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, -0.17731f, 0.0f),
                        AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }
}
