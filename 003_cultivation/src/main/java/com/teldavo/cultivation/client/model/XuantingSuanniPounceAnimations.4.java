/*
 * Three private static helpers each add one keyframed channel to an AnimationDefinition.Builder
 * passed in by the caller, one each for the parts hind_leg_r, hind_shin_r and hind_paw_r. The
 * builder is the only state they touch. Each call adds exactly one channel, so calling a helper
 * twice gives the builder two channels under the same part name. All three channels share a
 * timeline from 0 to 2.2 seconds, the same target f_232251_ and the same interpolation f_232229_,
 * and all three return to zero at 1.7 seconds. Their values are tuned against each other, so
 * editing one part's keyframes without the others changes how the hind leg chain lines up.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/*
 * Helper methods that add the right hind-leg rotation channels for the pounce
 * animation to a builder.
 */
public final class XuantingSuanniPounceAnimations {

    /**
     * Writes the hind_leg_r channel. The first component rises to 22 at 0.25 s, dips to 19.8 at
     * 0.3 s, climbs to a peak of about 65.99 at 0.61667 s and falls to about 21.37 at 0.93333 s.
     * It then rises again to 36 at 1.1 s and eases to 0 by 1.7 s. The second component is always
     * 0. The third keeps a fixed ratio to the first at the start (22 and 4, then 19.8 and 3.6), is
     * held at 0 from 0.4 s to 0.86667 s, and peaks at 7 at 1.1 s. From 1.1 s on it stays near
     * seven thirty-sixths of the first, for example 16.42008 × 7/36 ≈ 3.19279 at 1.26667 s.
     */
    private static void addPounceHindLegRRotation(AnimationDefinition.Builder builder) {
        // Keyframes must stay in ascending time order, because the channel is sampled by finding
        // the two keyframes on either side of the current time. The keyframe at 0 s and the zero
        // pair at 1.7 s and 2.2 s give a rest pose at both ends, with the last half second held
        // still. Times are multiples of 1/60 s written to five decimals, so 0.03333 and 0.21667
        // stand for 2 and 13 sixtieths.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(1.06883f, 0f, 0.19433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(3.85931f, 0f, 0.70169f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(16.29669f, 0f, 2.96303f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(20.93117f, 0f, 3.80567f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(22.0f, 0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(19.8f, 0f, 3.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(20.56253f, 0f, 3.33323f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.45222f, 0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(35.16153f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(36.29921f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(37.98341f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(44.57317f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(61.14665f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(64.01659f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(65.70079f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(65.98742f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(65.3574f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(63.26277f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(60.03348f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(43.0415f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(39.58818f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(37.17987f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.81667f, KeyframeAnimations.m_253186_(33.8364f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(28.67165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(21.94808f, 0f, 0.13778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(21.36845f, 0f, 0.51842f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.03125f, 0f, 1.09375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.98333f, KeyframeAnimations.m_253186_(25.04142f, 0f, 2.63293f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(33.06597f, 0f, 5.90625f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.62267f, 0f, 6.86222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(36.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, 6.93236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, 6.45059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, 5.63806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, 3.19279f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, 2.22991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, 1.74976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, 0.28546f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Writes the hind_shin_r channel, whose first component is always zero or negative. It bends
     * to -46 at 0.25 s, relaxes to about -21.49 at 0.4 s, reaches its deepest value of about
     * -78.98 at 0.61667 s, bends again to -72 at 1.1 s, and returns to 0 at 1.7 s. Its extremes
     * line up with the other two parts: at 0.25 s the first components of leg, shin and paw give
     * 22 - 46 + 24 = 0, and at 1.1 s they give 36 - 72 + 36 = 0. The second component is always 0.
     * The third peaks at 7 at both 0.25 s and 1.1 s.
     */
    private static void addPounceHindShinRRotation(AnimationDefinition.Builder builder) {
        // At every time from 1.26667 s that this channel shares with hind_leg_r, the first
        // component is minus twice the leg's (16.42008 gives -32.84016, 8.99874 gives -17.99749)
        // and the third equals the leg's third (3.19279, 1.74976). The extra keyframes at 1.3,
        // 1.33333 and 1.38333 s sit on the same curve. As a result, leg plus shin plus paw stays
        // at zero through the settle. Editing these rows without the matching rows of the other
        // two channels breaks that balance.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.5863f, 0f, 0.08922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-4.784f, 0f, 0.728f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333f, KeyframeAnimations.m_253186_(-11.92511f, 0f, 1.81469f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-29.808f, 0f, 4.536f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.18333f, KeyframeAnimations.m_253186_(-37.93054f, 0f, 5.77204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(-43.76517f, 0f, 6.65992f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-45.4137f, 0f, 6.91078f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-46.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-39.6948f, 0f, 5.83316f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-35.5039f, 0f, 4.66695f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-25.17995f, 0f, 1.63305f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-21.81517f, 0f, 0.46684f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-21.4876f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-22.56849f, 0f, 0.04189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-25.76849f, 0f, 0.27768f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-31.22136f, 0f, 0.67947f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-38.28903f, 0f, 1.20024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-62.71097f, 0f, 2.99976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-69.77864f, 0f, 3.52053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-75.23151f, 0f, 3.92232f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-78.43151f, 0f, 4.15811f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-78.97609f, 0f, 4.19824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-78.41783f, 0f, 4.17942f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-74.34184f, 0f, 4.09008f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-61.18062f, 0f, 3.78842f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-56.08299f, 0f, 3.6238f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-48.38455f, 0f, 3.35236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-40.97064f, 0f, 3.02424f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-40.79612f, 0f, 3.12908f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-42.42187f, 0f, 3.39062f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-45.25169f, 0f, 3.77375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-61.93332f, 0f, 5.81883f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-69.06176f, 0f, 6.65799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-71.21221f, 0f, 6.90859f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-72.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-71.30432f, 0f, 6.93236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-69.3539f, 0f, 6.74274f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-62.49298f, 0f, 6.07571f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(-32.84016f, 0f, 3.19279f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-25.33333f, 0f, 2.46296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-22.93617f, 0f, 2.22991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-21.71462f, 0f, 2.11114f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.38333f, KeyframeAnimations.m_253186_(-20.73658f, 0f, 2.01606f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(-17.99749f, 0f, 1.74976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(-5.33548f, 0f, 0.51873f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-1.94805f, 0f, 0.18939f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Writes the hind_paw_r channel, where only the first component moves; the other two are
     * always 0. It rises to 24 at 0.25 s, crosses zero near 0.36667 s and reaches about -7.81 at
     * 0.4 s. It then climbs back to about 14.72 by 0.75 s and to 36 at 1.1 s, and returns to 0 at
     * 1.7 s. From 1.1 s on its rows repeat hind_leg_r's first component keyframe for keyframe, for
     * example 35.65216 at 1.11667 s, 16.42008 at 1.26667 s and 1.46809 at 1.61667 s.
     */
    private static void addPounceHindPawRRotation(AnimationDefinition.Builder builder) {
        // Because the paw's tail copies the leg's and the shin's tail is minus twice it, changing
        // any one of the three after 1.1 s on its own leaves the sum of their first components
        // away from zero during the settle. The shared final keyframe at 2.2 s keeps all three
        // channels the same length, so they finish together.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.3059f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(2.496f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333f, KeyframeAnimations.m_253186_(6.2218f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.18333f, KeyframeAnimations.m_253186_(19.78985f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(22.834f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(24.0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(21.6f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(19.5039f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(14.24263f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.34505f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-5.21662f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-7.81367f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-7.80053f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-4.76444f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(8.76444f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.80053f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.24236f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.72493f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(14.31545f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(15.0857f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(18.66165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(32.16898f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.51224f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(36.0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
