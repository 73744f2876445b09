package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe data for the idle motion of two tail bones. Each method appends one channel,
 * named "tail_1" or "tail_2", to the builder it is passed, and the class keeps no state of its
 * own. Both channels use the same 0 to 4.8 timeline, the same 0.1 spacing and the same sideways
 * components. The second bone follows the first with a wider swing, so changing the timing of one
 * channel without the other puts the two bones out of step.
 */
public final class JiaorenFemaleIdleAnimations {

    // Adds the rotation keyframe channel for the first tail bone to an idle animation builder.
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        // The 49 keyframes sit every 0.1 from 0 to 4.8 in ascending order. The keyframe at 4.8
        // repeats the one at 0, so looping playback has no jump at the seam, and any edit to the
        // first keyframe must be copied to the last. The values sample one sine cycle with a
        // period of 4.8. The second component is -0.4·sin(75°·t), and the third is always -0.75
        // times the second. For example, at t = 0.4, sin(30°) = 0.5 gives -0.2 and 0.15, and at t
        // = 1.2 they reach their extremes of -0.4 and 0.3. The first component is -0.7·sin(75°·t -
        // 26.93°), which is why it starts at 0.317 rather than at zero; at t = 1.2 it is
        // -0.7·sin(63.07°) ≈ -0.624, as listed. Each keyframe at t + 2.4 is the exact negation of
        // the one at t, so the second half of the list mirrors the first. Every keyframe uses the
        // same interpolation constant, so changing it on some keyframes alone changes the motion
        // between only those points.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.232847f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.144690f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.054057f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.037501f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.128417f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.217137f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.302140f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.381974f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.455273f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-0.520781f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.577379f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.624098f, -0.400000f, 0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.660138f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.684883f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.697910f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.698995f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.688120f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.665471f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.631436f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-0.586597f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.531721f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.467747f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.395769f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.232847f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.144690f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.054057f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.037501f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.128417f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(0.217137f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.302140f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.381974f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.455273f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.520781f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.577379f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.624098f, 0.400000f, -0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.660138f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.684883f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.697910f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4F, KeyframeAnimations.m_253186_(0.698995f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.688120f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.665471f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.631436f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.586597f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.531721f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.467747f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.395769f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.317020f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Adds the rotation keyframe channel for the second tail bone to an idle animation builder.
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // This channel shares the second and third components of tail_1 keyframe for keyframe, so
        // both bones sway sideways in step; editing one list without the other breaks that match.
        // Only the first component differs. It is -1.3·sin(75°·t - 53.86°), a wider swing than
        // tail_1's 0.7 with twice its phase offset, so this bone reaches each extreme later than
        // tail_1. At t = 1.2 this gives -1.3·sin(36.14°) ≈ -0.767, and at t = 0 it gives
        // 1.3·sin(53.86°) ≈ 1.050, both as listed. The peak of 1.2996 near t = 1.9 and t = 4.3
        // stays just under the 1.3 amplitude because no keyframe falls exactly on the crest. As
        // with tail_1, the keyframe at 4.8 equals the one at 0, and each keyframe at t + 2.4
        // negates the one at t. Regenerated values must keep the 4.8 period and both symmetries,
        // or the loop will jump.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.940767f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.815611f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.676500f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.525813f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.366130f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.200183f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.030810f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.139090f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.306610f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-0.468884f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.623135f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.766724f, -0.400000f, 0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.897195f, -0.396578f, 0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.012314f, -0.386370f, 0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.110112f, -0.369552f, 0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.188916f, -0.346410f, 0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.247377f, -0.317341f, 0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.284495f, -0.282843f, 0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.299635f, -0.243505f, 0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(-1.292538f, -0.200000f, 0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.263325f, -0.153073f, 0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.212496f, -0.103528f, 0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.140922f, -0.052210f, 0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.940767f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.815611f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.676500f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.525813f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.366130f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(-0.200183f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.030810f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.139090f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.306610f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.468884f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.623135f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.766724f, 0.400000f, -0.300000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.897195f, 0.396578f, -0.297433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.012314f, 0.386370f, -0.289778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.110112f, 0.369552f, -0.277164f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4F, KeyframeAnimations.m_253186_(1.188916f, 0.346410f, -0.259808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.247377f, 0.317341f, -0.238006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.284495f, 0.282843f, -0.212132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.299635f, 0.243505f, -0.182628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.292538f, 0.200000f, -0.150000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.263325f, 0.153073f, -0.114805f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(1.212496f, 0.103528f, -0.077646f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(1.140922f, 0.052210f, -0.039158f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(1.049826f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

}
