/*
 * Adds one keyframed channel for the bone named arm_r to a caller-supplied
 * AnimationDefinition.Builder, describing a four-second tidal cast arm motion. The helper builds a
 * single AnimationChannel from keyframes listed in ascending time order and hands it to the
 * builder. The class keeps no state, so the builder is what holds the result. The helper must run
 * before the builder produces its definition, or the channel is left out. The arm_r string has to
 * match a part name in the model the animation is played on, or nothing there follows these
 * keyframes.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The keyframes fall into phases. From 0 to 0.7 s the vector eases out to (-22, -7, 34). It then
 * drifts slowly to about (-41, -9, 25) by 2.133 s. A fast swing follows, reaching roughly (-76, 3,
 * 9) by 2.467 s, where the second component stays at 3 until 2.733 s. The first component climbs
 * back to about -27 by 3.33 s, and everything settles to (0, 0, 0) at 4.0 s. Since the first and
 * last keyframes are both zero vectors, the arm starts and ends the clip in its unrotated pose.
 */
public final class JiaorenMaleTidalCastAnimations {

    /*
     * Keyframe data that rotates the right arm during the tidal cast animation.
     */
    private static void addTidalCastArmRRotation(AnimationDefinition.Builder builder) {
        // Keyframes are spaced 1/30 s apart where the vector changes quickly and 0.1 s apart where
        // it changes slowly, and they must stay in ascending time order. In the opening ramp all
        // three components are the same fraction of (-22, -7, 34): at 0.3 s each is about 0.3936
        // of its target. That ramp is symmetric about 0.35 s, since the 0.3 s and 0.4 s values sum
        // to the 0.7 s value. From 3.37 s to 4.0 s the second component is always x/9 and the
        // third is -16x/27. For example, at 3.566667 s, x = -20 gives -2.222222 and 11.851852.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.144909f, -0.046107f, 0.223950f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.560631f, -0.178382f, 0.866429f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.218659f, -0.387755f, 1.883382f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-2.090487f, -0.665155f, 3.230753f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-3.147608f, -1.001512f, 4.864485f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-4.361516f, -1.387755f, 6.740525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-5.703704f, -1.814815f, 8.814815f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.266667f, KeyframeAnimations.m_253186_(-7.145665f, -2.273621f, 11.043300f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-8.658892f, -2.755102f, 13.381924f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-13.341108f, -4.244898f, 20.618076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.433333f, KeyframeAnimations.m_253186_(-14.854335f, -4.726379f, 22.956700f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-16.296295f, -5.185185f, 25.185184f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-17.638483f, -5.612245f, 27.259476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-18.852392f, -5.998488f, 29.135515f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-19.909513f, -6.334845f, 30.769247f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-20.781342f, -6.612245f, 32.116620f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-21.439370f, -6.821618f, 33.133570f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-21.855091f, -6.953893f, 33.77605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-22.000000f, -7.000000f, 34.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-22.057713f, -7.010821f, 33.97836f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-22.225323f, -7.042248f, 33.915504f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-22.494534f, -7.092725f, 33.81455f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-22.857052f, -7.160697f, 33.678604f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-23.828838f, -7.342907f, 33.314186f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-24.421516f, -7.454034f, 33.091930f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-25.778976f, -7.708558f, 32.582886f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-28.121010f, -8.147689f, 31.704622f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-30.630997f, -8.618312f, 30.763376f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-33.085000f, -9.078437f, 29.843126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-35.259075f, -9.486077f, 29.027847f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-36.442360f, -9.707943f, 28.584114f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-36.929290f, -9.799242f, 28.401516f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-37.652256f, -9.934798f, 28.130404f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-37.871700f, -9.975944f, 28.048113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-38.084000f, -9.972000f, 27.916000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-38.648000f, -9.784000f, 27.352000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-39.500000f, -9.500000f, 26.500000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.000000f, KeyframeAnimations.m_253186_(-40.352000f, -9.216000f, 25.648000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.100000f, KeyframeAnimations.m_253186_(-40.916000f, -9.028000f, 25.084000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333f, KeyframeAnimations.m_253186_(-40.990223f, -9.003259f, 25.009777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667f, KeyframeAnimations.m_253186_(-41.292625f, -8.899671f, 24.866228f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200000f, KeyframeAnimations.m_253186_(-43.437817f, -8.164177f, 23.885569f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333f, KeyframeAnimations.m_253186_(-47.227802f, -6.864754f, 22.153006f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667f, KeyframeAnimations.m_253186_(-52.140420f, -5.180427f, 19.907236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.300000f, KeyframeAnimations.m_253186_(-57.653520f, -3.290222f, 17.386963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333f, KeyframeAnimations.m_253186_(-63.244940f, -1.373163f, 14.830884f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667f, KeyframeAnimations.m_253186_(-68.392530f,  0.391725f, 12.477700f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.400000f, KeyframeAnimations.m_253186_(-72.574135f,  1.825417f, 10.566111f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(-75.267586f,  2.748888f,  9.334817f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667f, KeyframeAnimations.m_253186_(-75.994865f,  3.000000f,  9.002568f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.500000f, KeyframeAnimations.m_253186_(-75.828125f,  3.000000f,  9.085938f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333f, KeyframeAnimations.m_253186_(-75.466070f,  3.000000f,  9.266963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-74.373050f,  3.000000f,  9.813477f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.666667f, KeyframeAnimations.m_253186_(-73.149810f,  3.000000f, 10.425094f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.700000f, KeyframeAnimations.m_253186_(-72.625000f,  3.000000f, 10.687500f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.733333f, KeyframeAnimations.m_253186_(-72.230390f,  3.000000f, 10.884802f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.800000f, KeyframeAnimations.m_253186_(-71.837685f,  2.978358f, 11.018035f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.833333f, KeyframeAnimations.m_253186_(-70.891820f,  2.852243f, 11.123131f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667f, KeyframeAnimations.m_253186_(-69.195400f,  2.626053f, 11.311623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.900000f, KeyframeAnimations.m_253186_(-66.856390f,  2.314186f, 11.571512f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333f, KeyframeAnimations.m_253186_(-63.982815f,  1.931042f, 11.890798f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667f, KeyframeAnimations.m_253186_(-60.682655f,  1.491020f, 12.257483f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-57.063908f,  1.008521f, 12.659566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333f, KeyframeAnimations.m_253186_(-53.234570f,  0.497942f, 13.085048f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-45.376100f, -0.549853f, 13.958211f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.133333f, KeyframeAnimations.m_253186_(-41.562960f, -1.058272f, 14.381893f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667f, KeyframeAnimations.m_253186_(-37.971210f, -1.537172f, 14.780976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.200000f, KeyframeAnimations.m_253186_(-34.708850f, -1.972153f, 15.143461f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333f, KeyframeAnimations.m_253186_(-31.883870f, -2.348817f, 15.457348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667f, KeyframeAnimations.m_253186_(-29.604265f, -2.652765f, 15.710637f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.300000f, KeyframeAnimations.m_253186_(-27.978033f, -2.869596f, 15.891330f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333f, KeyframeAnimations.m_253186_(-27.113170f, -2.984911f, 15.987426f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667f, KeyframeAnimations.m_253186_(-26.947657f, -2.994184f, 15.968981f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.400000f, KeyframeAnimations.m_253186_(-26.545288f, -2.949477f, 15.730542f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333f, KeyframeAnimations.m_253186_(-25.782430f, -2.864715f, 15.278477f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667f, KeyframeAnimations.m_253186_(-24.702778f, -2.744753f, 14.638682f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-23.350023f, -2.594447f, 13.837051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333f, KeyframeAnimations.m_253186_(-21.767864f, -2.418652f, 12.899476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667f, KeyframeAnimations.m_253186_(-20.000000f, -2.222222f, 11.851852f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.600000f, KeyframeAnimations.m_253186_(-18.090122f, -2.010014f, 10.720073f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.700000f, KeyframeAnimations.m_253186_(-11.945380f, -1.327264f,  7.078744f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667f, KeyframeAnimations.m_253186_( -7.939918f, -0.882213f,  4.705137f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.800000f, KeyframeAnimations.m_253186_( -6.095585f, -0.677287f,  3.612198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333f, KeyframeAnimations.m_253186_( -4.415112f, -0.490568f,  2.616362f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667f, KeyframeAnimations.m_253186_( -2.942194f, -0.326910f,  1.743522f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.900000f, KeyframeAnimations.m_253186_( -1.720528f, -0.191170f,  1.019572f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333f, KeyframeAnimations.m_253186_( -0.793810f, -0.088201f,  0.470406f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667f, KeyframeAnimations.m_253186_( -0.205735f, -0.022859f,  0.121917f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.000000f, KeyframeAnimations.m_253186_( 0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
