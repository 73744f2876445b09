/*
 * Builds one keyframe channel of a tidal cast animation for the part keyed "forearm_r" and adds it
 * to an AnimationDefinition.Builder supplied by the caller. The timeline runs from 0 to 4.0
 * seconds and starts and ends at (0, 0, 0). Every keyframe uses the same interpolation constant
 * f_232229_ and passes its three values through KeyframeAnimations.m_253186_, so the shape of the
 * motion is carried entirely by the numbers. The helper keeps no state of its own and only adds to
 * the builder the caller passes in.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The class is final and has no public members. Its only method is private and static, so the
 * channel can only be added from code inside this class, and there is no instance to construct or
 * set up first. A channel for another part would follow the same pattern: one builder call with a
 * part key, the target constant f_232251_ and a list of keyframes in ascending time order.
 */
public final class JiaorenMaleTidalCastAnimations {
    /**
     * Adds the right forearm rotation keyframes of the tidal cast animation to the builder.
     */
    private static void addTidalCastForearmRRotation(AnimationDefinition.Builder builder) {
        // The triples move in phases. Up to 0.7 s they keep one ratio: (-7.777778, -2.074074,
        // -1.555556) at 0.233333 s is (-30, -8, -6) at 0.7 s scaled by about 0.259. From 1.7 to
        // 2.1 s, y stays 49 above x and z stays 52 above x, as in (-64.5, -15.5, -12.5) at 1.9 s.
        // The values then drop from about (-65, -16, -13) at 2.133333 s to (-6.0026, 0, 0) by
        // 2.466667 s. After a second dip to about -23.95 near 3.37 s, they ease back to zero at
        // 4.0 s. Curved stretches step by 0.033333 s and straighter ones by 0.1 s.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.197603f, -0.052694f, -0.039521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.764496f, -0.203866f, -0.152899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.661808f, -0.443149f, -0.332362f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-2.850664f, -0.760177f, -0.570133f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.292193f, -1.144585f, -0.858439f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-5.947522f, -1.586006f, -1.189504f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333f, KeyframeAnimations.m_253186_(-7.777778f, -2.074074f, -1.555556f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-11.80758f, -3.148688f, -2.361516f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-18.19242f, -4.851312f, -3.638484f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667f, KeyframeAnimations.m_253186_(-22.222221f, -5.925926f, -4.444444f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-24.052479f, -6.413994f, -4.810496f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-25.707808f, -6.855415f, -5.141561f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-27.149336f, -7.239823f, -5.429867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-28.338192f, -7.556851f, -5.667638f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-29.235504f, -7.796134f, -5.847101f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-29.802397f, -7.947306f, -5.960479f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-30.0f, -8.0f, -6.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-30.12264f, -8.025249f, -6.021642f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-30.47881f, -8.098578f, -6.084496f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-31.050882f, -8.216358f, -6.18545f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333f, KeyframeAnimations.m_253186_(-31.821236f, -8.37496f, -6.321394f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667f, KeyframeAnimations.m_253186_(-32.772243f, -8.570756f, -6.489219f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-33.88628f, -8.800117f, -6.685814f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-35.145725f, -9.059414f, -6.908069f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-36.532948f, -9.345018f, -7.152873f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-38.030327f, -9.653302f, -7.417116f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-39.620235f, -9.980636f, -7.697688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-43.007145f, -10.677941f, -8.295378f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-48.340866f, -11.776061f, -9.236623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-53.55562f, -12.849687f, -10.156874f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(-56.731033f, -13.503448f, -10.717241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-58.175537f, -13.800846f, -10.972153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-59.501072f, -14.07375f, -11.206072f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-60.690014f, -14.318533f, -11.415885f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-61.724743f, -14.531564f, -11.598484f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333f, KeyframeAnimations.m_253186_(-62.587624f, -14.709217f, -11.750757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-63.26104f, -14.847861f, -11.869596f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-63.727367f, -14.943869f, -11.951888f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333f, KeyframeAnimations.m_253186_(-63.96897f, -14.993612f, -11.994525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-64.028f, -15.028f, -12.028f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-64.216f, -15.216f, -12.216f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-64.5f, -15.5f, -12.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-64.784f, -15.784f, -12.784f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-64.972f, -15.972f, -12.972f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333f, KeyframeAnimations.m_253186_(-64.99674f, -15.996741f, -12.996741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667f, KeyframeAnimations.m_253186_(-64.50672f, -15.866229f, -12.891311f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-60.890537f, -14.885569f, -12.094525f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333f, KeyframeAnimations.m_253186_(-54.50171f, -13.153005f, -10.686817f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667f, KeyframeAnimations.m_253186_(-46.220432f, -10.907236f, -8.86213f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-36.926926f, -8.386963f, -6.814407f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333f, KeyframeAnimations.m_253186_(-27.501383f, -5.830884f, -4.737593f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667f, KeyframeAnimations.m_253186_(-18.824017f, -3.4777f, -2.825631f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-11.775033f, -1.566111f, -1.272465f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(-7.234636f, -0.334817f, -0.272038f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667f, KeyframeAnimations.m_253186_(-6.0026f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-6.088201f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333f, KeyframeAnimations.m_253186_(-6.278322f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-6.882213f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-8.010014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.766667f, KeyframeAnimations.m_253186_(-8.647621f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-8.864715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667f, KeyframeAnimations.m_253186_(-9.048889f, -0.013037f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-9.42f, -0.112f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333f, KeyframeAnimations.m_253186_(-10.111111f, -0.296296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667f, KeyframeAnimations.m_253186_(-11.068889f, -0.551704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-12.24f, -0.864f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333f, KeyframeAnimations.m_253186_(-13.571111f, -1.218963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-16.5f, -2.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667f, KeyframeAnimations.m_253186_(-19.428888f, -2.781037f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-20.76f, -3.136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333f, KeyframeAnimations.m_253186_(-21.93111f, -3.448296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667f, KeyframeAnimations.m_253186_(-22.88889f, -3.703704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-23.58f, -3.888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333f, KeyframeAnimations.m_253186_(-23.95111f, -3.986963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667f, KeyframeAnimations.m_253186_(-23.953472f, -3.992245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(-23.595812f, -3.932635f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333f, KeyframeAnimations.m_253186_(-22.917715f, -3.819619f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667f, KeyframeAnimations.m_253186_(-21.958023f, -3.659671f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-20.755575f, -3.459263f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333f, KeyframeAnimations.m_253186_(-19.349215f, -3.224869f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667f, KeyframeAnimations.m_253186_(-17.777779f, -2.962963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(-16.080109f, -2.680018f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(-10.618116f, -1.769686f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667f, KeyframeAnimations.m_253186_(-7.057705f, -1.176284f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-5.418298f, -0.90305f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333f, KeyframeAnimations.m_253186_(-3.924544f, -0.654091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667f, KeyframeAnimations.m_253186_(-2.615283f, -0.435881f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(-1.529358f, -0.254893f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333f, KeyframeAnimations.m_253186_(-0.705609f, -0.117601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667f, KeyframeAnimations.m_253186_(-0.182876f, -0.030479f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
