/*
 * Builds a keyframed motion track for the "forearm_l" bone and adds it to an animation builder
 * that the caller supplies. The caller creates the builder, passes it to the single helper, and
 * later builds the finished definition from it. No state is kept between calls. Each call appends
 * one channel holding the same fixed list of keyframes, spanning 0 to 4 seconds of animation time.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds no fields or instances: its only member is a static helper, and the keyframe values are
 * fixed in the code instead of being read from a resource. A change to the motion is therefore
 * made by editing the numbers in place.
 */
public final class JiaorenMaleTidalCastAnimations {
    /**
     * Mutates the given builder and returns nothing. It must be called before the caller builds
     * the definition, or the forearm channel will be missing from the result. A second call on the
     * same builder passes the same bone name and an identical channel again. What the builder does
     * with that repeat is decided by the library, not by this code. A null builder fails with a
     * NullPointerException on the first call made through it.
     */
    private static void addTidalCastForearmLRotation(AnimationDefinition.Builder animation) {
        // Keyframes are listed in ascending timestamp order, mostly 1/30 s apart, with 0.1 s gaps
        // where the curve is nearly straight (for example, 1.9 gives -64.5, the exact midpoint of
        // -64.028 at 1.7 and -64.972 at 2.1). New keys should be inserted in time order. The track
        // starts and ends at (0, 0, 0), so the bone returns to its rest pose. The first component
        // falls to about -65 at 2.133 s, snaps back to about -6 by 2.467 s (roughly 59 units in a
        // third of a second), dips again to about -24 near 3.35 s, and then eases to zero at 4.0
        // s. The third component stays at 0 from 2.467 s onward. Every key uses the same
        // interpolation, f_232229_.
        animation.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-0.197603F, 0.052694F, 0.039521F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-0.764496F, 0.203866F, 0.152899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.661808F, 0.443149F, 0.332362F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.133333F, KeyframeAnimations.m_253186_(-2.850664F, 0.760177F, 0.570133F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-4.292193F, 1.144585F, 0.858439F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-5.947522F, 1.586006F, 1.189504F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-7.777778F, 2.074074F, 1.555556F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-11.80758F, 3.148688F, 2.361516F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-18.19242F, 4.851312F, 3.638484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-22.222221F, 5.925926F, 4.444444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-24.052479F, 6.413994F, 4.810496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-25.707808F, 6.855415F, 5.141561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-27.149336F, 7.239823F, 5.429867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-28.338192F, 7.556851F, 5.667638F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-29.235504F, 7.796134F, 5.847101F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-29.802397F, 7.947306F, 5.960479F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-30.0F, 8.0F, 6.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-30.12264F, 8.025249F, 6.021642F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-30.47881F, 8.098578F, 6.084496F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-31.050882F, 8.216358F, 6.18545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-31.821236F, 8.37496F, 6.321394F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.866667F, KeyframeAnimations.m_253186_(-32.772243F, 8.570756F, 6.489219F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-33.88628F, 8.800117F, 6.685814F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.933333F, KeyframeAnimations.m_253186_(-35.145725F, 9.059414F, 6.908069F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.966667F, KeyframeAnimations.m_253186_(-36.532948F, 9.345018F, 7.152873F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-38.030327F, 9.653302F, 7.417116F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.033333F, KeyframeAnimations.m_253186_(-39.620235F, 9.980636F, 7.697688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-43.007145F, 10.677941F, 8.295378F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-48.340866F, 11.776061F, 9.236623F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-53.55562F, 12.849687F, 10.156874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(-56.731033F, 13.503448F, 10.717241F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-58.175537F, 13.800846F, 10.972153F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.433333F, KeyframeAnimations.m_253186_(-59.501072F, 14.07375F, 11.206072F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(-60.690014F, 14.318533F, 11.415885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-61.724743F, 14.531564F, 11.598484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(-62.587624F, 14.709217F, 11.750757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.566667F, KeyframeAnimations.m_253186_(-63.26104F, 14.847861F, 11.869596F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-63.727367F, 14.943869F, 11.951888F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333F, KeyframeAnimations.m_253186_(-63.96897F, 14.993612F, 11.994525F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-64.028F, 15.028F, 12.028F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-64.216F, 15.216F, 12.216F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-64.5F, 15.5F, 12.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-64.784F, 15.784F, 12.784F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-64.972F, 15.972F, 12.972F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.133333F, KeyframeAnimations.m_253186_(-64.99674F, 15.996741F, 12.996741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-64.50672F, 15.866229F, 12.891311F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-60.890537F, 14.885569F, 12.094525F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-54.50171F, 13.153005F, 10.686817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-46.220432F, 10.907236F, 8.86213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-36.926926F, 8.386963F, 6.814407F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.333333F, KeyframeAnimations.m_253186_(-27.501383F, 5.830884F, 4.737593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.366667F, KeyframeAnimations.m_253186_(-18.824017F, 3.4777F, 2.825631F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-11.775033F, 1.566111F, 1.272465F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.433333F, KeyframeAnimations.m_253186_(-7.234636F, 0.334817F, 0.272038F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.466667F, KeyframeAnimations.m_253186_(-6.0026F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-6.088201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.533333F, KeyframeAnimations.m_253186_(-6.278322F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-6.882213F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-8.010014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.766667F, KeyframeAnimations.m_253186_(-8.647621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-8.864715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.866667F, KeyframeAnimations.m_253186_(-9.048889F, 0.013037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-9.42F, 0.112F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.933333F, KeyframeAnimations.m_253186_(-10.111111F, 0.296296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-11.068889F, 0.551704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-12.24F, 0.864F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-13.571111F, 1.218963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-16.5F, 2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-19.428888F, 2.781037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-20.76F, 3.136F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.233333F, KeyframeAnimations.m_253186_(-21.93111F, 3.448296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.266667F, KeyframeAnimations.m_253186_(-22.88889F, 3.703704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-23.58F, 3.888F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.333333F, KeyframeAnimations.m_253186_(-23.95111F, 3.986963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.366667F, KeyframeAnimations.m_253186_(-23.953472F, 3.992245F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-23.595812F, 3.932635F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.433333F, KeyframeAnimations.m_253186_(-22.917715F, 3.819619F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.466667F, KeyframeAnimations.m_253186_(-21.958023F, 3.659671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-20.755575F, 3.459263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.533333F, KeyframeAnimations.m_253186_(-19.349215F, 3.224869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.566667F, KeyframeAnimations.m_253186_(-17.777779F, 2.962963F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-16.080109F, 2.680018F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-10.618116F, 1.769686F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.766667F, KeyframeAnimations.m_253186_(-7.057705F, 1.176284F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-5.418298F, 0.90305F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.833333F, KeyframeAnimations.m_253186_(-3.924544F, 0.654091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.866667F, KeyframeAnimations.m_253186_(-2.615283F, 0.435881F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(-1.529358F, 0.254893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.933333F, KeyframeAnimations.m_253186_(-0.705609F, 0.117601F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.966667F, KeyframeAnimations.m_253186_(-0.182876F, 0.030479F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

}
