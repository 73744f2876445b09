package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add glide-pose rotation channels for the forearm, hand and ear to an animation builder.
public final class JiaorenMaleGlideAnimations {
    /**
     * Forearm sway on the first component only, with 33 keyframes spaced 0.1 apart from 0.0 to
     * 3.2. The values trace a smooth wave centred on -12.0 with a half-range of about 1.36. The
     * lowest value is -13.359148 at 1.2 and the highest is -10.640852 at 2.8. Any two keyframes
     * half a cycle apart sum to -24.0, for example -11.072971 at 0.0 and -12.927029 at 1.6.
     */
    private static void addGlideForearmLRotation(AnimationDefinition.Builder builder) {
        // The keyframe at 3.2 repeats the 0.0 value exactly, so there is no jump where the clip
        // ends and starts again. Change both together or the seam shows. The other two components
        // stay 0.0 in every keyframe.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-11.072971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-11.284918F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-11.524344F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.78205F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-12.048131F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.312363F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.564591F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.795122F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-12.995097F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-13.156831F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-13.274108F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-13.342422F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-13.359148F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-13.323642F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-13.23727F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-13.10335F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-12.927029F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-12.715082F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-12.475656F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.21795F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-11.951869F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-11.687637F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-11.435409F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-11.204878F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.004903F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-10.843169F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-10.725892F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-10.657578F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-10.640852F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-10.676358F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-10.76273F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-10.89665F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-11.072971F, 0.0F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Hand tilt on the same 3.2 span and 0.1 spacing as the forearm and ear channels. Stretching
     * or shortening only one of them makes the parts drift apart from cycle to cycle. The first
     * component centres on 5.0 with a half-range of about 1.02: lowest 3.98017 at 1.3, highest
     * 6.01983 at 2.9. For example, 5.8583 at 0.0 and 4.1417 at 1.6 sum to 10.0. Its low point
     * falls one step after the forearm's at 1.2, so the two parts dip almost together.
     */
    private static void addGlideHandLRotation(AnimationDefinition.Builder builder) {
        // The third component is held at -2.0 in every keyframe, a fixed offset rather than
        // motion. Changing it in only some keyframes would add a wobble. As with the forearm, the
        // 3.2 keyframe repeats the 0.0 values so the loop closes.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.8583F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(5.734292F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.582066F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.407471F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.217218F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.018616F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.8193F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.626927F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.448892F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(4.292035F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.162385F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(4.064924F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.003398F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.98017F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.996134F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(4.050676F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(4.1417F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(4.265708F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.417934F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.592529F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(4.782782F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.981384F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(5.1807F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(5.373073F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(5.551108F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(5.707965F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.837615F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(5.935076F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(5.996602F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(6.01983F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(6.003866F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(5.949324F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(5.8583F, 0.0F, -2.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Ear flick on the second and third components, while the first stays 0.0. Both moving
     * components flip sign after half the cycle, so the value at t + 1.6 is the negation of the
     * value at t. For example, 0.416996 and 0.698434 at 0.5 become -0.416996 and -0.698434 at 2.1.
     */
    private static void addGlideEarRRotation(AnimationDefinition.Builder builder) {
        // The third component is an even wave with a half-range of 0.84: 0.0 at 0.0 and 1.6, 0.84
        // at 0.8 and -0.84 at 2.4. The second component peaks later, around 1.1 at 0.896434, with
        // a slightly larger half-range. Because the two are out of step, the ear traces a loop
        // rather than swinging along a line. Starting the second component at -0.431483 instead of
        // 0.0 is what creates that offset. The 3.2 keyframe must keep the same values as 0.0 for a
        // seamless repeat.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.269105F, 0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.096386F, 0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.080038F, 0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.253386F, 0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.416996F, 0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.564581F, 0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.69047F, 0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.789824F, 0.84F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.858826F, 0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.894824F, 0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.896434F, 0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.863595F, 0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.797568F, 0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.700891F, 0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.577279F, 0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.269105F, -0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.096386F, -0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -0.080038F, -0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -0.253386F, -0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.416996F, -0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.564581F, -0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -0.69047F, -0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -0.789824F, -0.84F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -0.858826F, -0.82386F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -0.894824F, -0.776059F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -0.896434F, -0.698434F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -0.863595F, -0.59397F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, -0.797568F, -0.466679F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -0.700891F, -0.321454F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, -0.577279F, -0.163876F),
                        AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, -0.431483F, 0.0F),
                        AnimationChannel.Interpolations.f_232229_)));
    }
}
