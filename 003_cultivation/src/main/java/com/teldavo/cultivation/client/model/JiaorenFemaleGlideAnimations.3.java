package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helpers that add the glide rotation keyframes for the female hair bones to an animation builder.
public final class JiaorenFemaleGlideAnimations {
    /**
     * Adds one looping channel for "hair_2". It has 33 keys at 0.1 s steps from 0.0 to 3.2, so one
     * cycle lasts 3.2 s. The last key repeats the first exactly, which closes the loop without a
     * jump, so change both together. The middle component follows -0.25 * sin(2πt / 3.2). For
     * example, t = 0.4 gives -0.25 * 0.7071 = -0.176777, and the value reaches -0.25 at 0.8 and
     * +0.25 at 2.4.
     */
    private static void addGlideHair2Rotation(AnimationDefinition.Builder builder) {
        // Keys half a cycle (1.6 s) apart mirror each other. The last two components flip sign,
        // and the first reflects about 2.9: 4.071021 at 0.0 and 1.728979 at 1.6 sum to 5.8. The
        // first component swings roughly between 1.55 and 4.25, and the last peaks near ±0.175.
        // Keep one key per 0.1 s in ascending time so edits keep this symmetry.
        builder.m_232279_(
            "hair_2",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.071021F, 0.000000F, -0.151799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.917474F, -0.048773F, -0.131895F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.724826F, -0.095671F, -0.106922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.500481F, -0.138893F, -0.077840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.253059F,  -0.176777F, -0.045767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.992069F, -0.207867F, -0.011935F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.727541F, -0.230970F, 0.022356F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.469641F, -0.245196F, 0.055787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.228279F, -0.250000F, 0.087075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.012731F, -0.245196F, 0.115016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.831280F, -0.230970F, 0.138538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.690900F, -0.207867F, 0.156735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.596984F, -0.176777F, 0.168909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.553143F, -0.138893F, 0.174593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.561061F, -0.095671F, 0.173566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.620433F, -0.048773F, 0.165870F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.728979F, 0.000000F, 0.151799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.882526F, 0.048773F, 0.131895F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(2.075174F, 0.095671F, 0.106922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.299519F, 0.138893F, 0.077840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.546941F, 0.176777F, 0.045767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.807931F, 0.207867F, 0.011935F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(3.072459F, 0.230970F, -0.022356F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(3.330359F, 0.245196F, -0.055787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(3.571721F, 0.250000F, -0.087075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.787269F, 0.245196F, -0.115016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.968720F, 0.230970F, -0.138538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.109100F, 0.207867F, -0.156735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(4.203016F, 0.176777F, -0.168909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(4.246857F, 0.138893F, -0.174593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(4.238939F, 0.095671F, -0.173566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(4.179567F, 0.048773F, -0.165870F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.071021F, 0.000000F, -0.151799F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Uses the same 3.2 s, 33-key layout as the "hair_2" channel, with an identical middle
     * component, so the two bones sway sideways in step. Edit that column in both methods
     * together. The first and last keys are equal to close the loop.
     */
    private static void addGlideHairFrontLRotation(AnimationDefinition.Builder builder) {
        // Here the first component reflects about -1.5 with a swing of 0.375, running from
        // -1.874990 at 1.0 to -1.125010 at 2.6. For example, -1.353968 at 0.0 and -1.646032 at 1.6
        // sum to -3.0. The last component peaks at ±0.174995 on those same two keys, so the
        // largest offsets on both axes land together.
        builder.m_232279_(
            "hair_front_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.353968F, 0.000000F, -0.068148F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.424158F, -0.048773F, -0.035393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.497262F, -0.095671F, -0.001278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.570472F, -0.138893F, 0.032887F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.640973F, -0.176777F, 0.065787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.706057F, -0.207867F, 0.096160F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.763222F, -0.230970F, 0.122837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.810272F, -0.245196F, 0.144793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.845398F, -0.250000F, 0.161186F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.867251F, -0.245196F, 0.171384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.874990F, -0.230970F, 0.174995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.868319F, -0.207867F, 0.171882F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.847493F, -0.176777F, 0.162164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.813314F, -0.138893F, 0.146213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.767094F, -0.095671F, 0.124644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.710610F, -0.048773F, 0.098285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.646032F, 0.000000F, 0.068148F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.575842F, 0.048773F, 0.035393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.502738F, 0.095671F, 0.001278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.429528F, 0.138893F, -0.032887F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.359027F, 0.176777F, -0.065787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.293943F, 0.207867F, -0.096160F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.236778F, 0.230970F, -0.122837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.189728F, 0.245196F, -0.144793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.154602F, 0.250000F, -0.161186F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.132749F, 0.245196F, -0.171384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.125010F, 0.230970F, -0.174995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.131681F, 0.207867F, -0.171882F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.152507F, 0.176777F, -0.162164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.186686F, 0.138893F, -0.146213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.232906F, 0.095671F, -0.124644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.289390F, 0.048773F, -0.098285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.353968F, 0.000000F, -0.068148F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }
}
