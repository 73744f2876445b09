package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helpers that add one linear rotation channel per bone to an animation builder.
public final class XuantingSuanniIdleAnimations {

    /**
     * The two keyframes are equal, at 0 and 4.0, so linear interpolation gives (0, 0, 0) for the
     * whole 4-second span. The same pattern recurs for the other constant bones below.
     */
    private static void addIdleFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // The string key names the bone this channel drives, and must match the part's name in the
        // model. A misspelt key animates nothing.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // This channel is constant at zero over 0 to 4.0, like front_toe_l_0. Only ear_r, mane_r
        // and the tail bones vary in this idle set.
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The ear stays near zero until a fast swing between 1.5 and 1.91667. It drops to -5.8742 at
     * 1.75, then overshoots to 2.84902 within about 0.17 s. Between the keys at 1.58333 and
     * 1.66667, the midpoint value is (-2.09346 + -5.49767) / 2 ≈ -3.796. Spreading these keyframes
     * apart slows the twitch, because each step is only 1/12 s.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        // Keyframes must stay in ascending time order so each value falls between its true
        // neighbours. Times here are multiples of 1/12 s, for example 0.83333 = 10/12 and 1.58333
        // = 19/12.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0, 0, -1.06252f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0, 0, -0.77782f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, 0, -2.09346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0, 0, -5.49767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0, 0, -5.8742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, 0, -0.89026f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.91667f, KeyframeAnimations.m_253186_(0, 0, 2.84902f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, 0, 0.40915f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0, 0, 0.28471f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.08333f, KeyframeAnimations.m_253186_(0, 0, 1.09059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Both keyframes are zero across 0 to 4.0, so the horn is held constant while the ear beside
     * it moves.
     */
    private static void addIdleHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Unlike the other bones, x rests at -0.32507 rather than 0 at both ends. The z swing is
     * symmetric, -1.15911 at 1.16667 and 1.15911 at 2.83333. Both x ends must stay equal for a
     * seamless repeat.
     */
    private static void addIdleManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(-0.32507f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-0.93092f, 0, -1.15911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.83333f, KeyframeAnimations.m_253186_(1.0992f, 0, 1.15911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-0.32507f, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    private static void addIdleHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Every keyframe here keeps z at -0.3 times y, for example y -5 with z 1.5, and y 4.82962 with
     * z -1.44889. Because interpolation is linear, that ratio also holds between keyframes. Change
     * y and z together to keep the tilt tied to the swing.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        // The first and last keyframes are both zero, so the tail base returns to rest at 4.0
        // before any repeat.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0, -3.96675f, 1.19003f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0, -5, 1.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0, -3.53553f, 1.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.41667f, KeyframeAnimations.m_253186_(0, 3.04383f, -0.91315f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.83333f, KeyframeAnimations.m_253186_(0, 4.82962f, -1.44889f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.33333f, KeyframeAnimations.m_253186_(0, 4.33014f, -1.29904f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Each tail segment peaks later and further than the one before it. The negative y peaks are
     * tail_1 -5 at 1.0, tail_2 -6.79527 at 1.25, tail_3 -8.58638 at 1.58333 and tail_tip -10.39812
     * at 1.83333. Editing one segment alone breaks that progression.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // The first and last keyframes are identical (2.83472, -0.44328), so the value at 4.0
        // equals the value at 0. Keep them matched or a loop will jump at the seam.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 2.83472f, -0.44328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0, -4.62567f, 1.15429f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0, -6.79527f, 1.49356f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0, -4.98429f, 0.95792f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(0, 3.93554f, -1.01938f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.08333f, KeyframeAnimations.m_253186_(0, 6.49808f, -1.4786f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0, 6.37505f, -1.32673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 2.83472f, -0.44328f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The y range is symmetric, from -8.58638 at 1.58333 to 8.58638 at 3.58333. The start and end
     * pose (6.51745, -0.84696) must stay equal so the channel repeats without a jump.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 6.51745f, -0.84696f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0, -6.41363f, 1.33796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0, -8.11794f, 1.49562f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, -8.58638f, 1.42559f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, -7.74761f, 1.13853f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, -5.72934f, 0.67813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.91667f, KeyframeAnimations.m_253186_(0, 4.7123f, -1.11687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0, 7.67797f, -1.46789f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.58333f, KeyframeAnimations.m_253186_(0, 8.58638f, -1.42559f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 6.51745f, -0.84696f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * This channel starts and ends at (9.99268, -1.17499) rather than zero. Its largest values,
     * -10.39812 and 10.33495, are the biggest in the tail.
     */
    private static void addIdleTailTipRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 9.99268f, -1.17499f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0, 6.1732f, -0.36456f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0, -7.49224f, 1.39499f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, -9.6822f, 1.4998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, -10.39812f, 1.37628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, -9.53103f, 1.04324f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0, -7.21293f, 0.55137f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.16667f, KeyframeAnimations.m_253186_(0, 5.3702f, -1.20476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.41667f, KeyframeAnimations.m_253186_(0, 8.36968f, -1.45503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0, 10.33495f, -1.44237f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 9.99268f, -1.17499f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    // Walk: root stays at (0,0,0)
    private static void addWalkRootRotation(AnimationDefinition.Builder builder) {
        // This channel ends at 1.2 rather than the 4.0 used by every idle channel above. Keep it
        // with a definition of matching length, or its end time and the clip length will disagree.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
