/*
 * Builds two keyframe channels and attaches them to an AnimationDefinition.Builder supplied by the
 * caller: one for the part named "fluke_r" and one for "weapon_root". Each private static helper
 * takes the builder and creates one AnimationChannel from a fixed, ascending list of Keyframe
 * objects. It passes that channel and the part name to builder.m_232279_ and returns nothing, so
 * the builder is the only state either helper touches. Both channels span 0 to 4.0 seconds, so
 * they share one timeline when added to the same definition. The class has no fields, and neither
 * helper reads anything the other writes.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Helper methods that add keyframe channels for the tidal cast pose, covering
 * the right fluke rotation and the weapon root scale, to an animation builder.
 */
public final class JiaorenMaleTidalCastAnimations {

    /**
     * Adds the fluke_r channel to the given builder in place. A null builder throws
     * NullPointerException at the m_232279_ call, before any channel is added. Keyframes are
     * spaced 0.1 s apart, except from about 2.13 s to 3.2 s, where the gap drops to about 0.033 s.
     * That is where the first component changes fastest: for example, it goes from -1.666667 at
     * 2.3 s to 1.246914 at 2.4 s. Any keyframe inserted here must keep the times in ascending
     * order, as the existing list does.
     */
    private static void addTidalCastFlukeRRotation(AnimationDefinition.Builder builder) {
        // Every keyframe uses the Targets constant f_232251_ and the interpolation constant
        // f_232229_. Its value is m_253186_ applied to three floats, and the middle one is always
        // 0. From 0 to 1.0 s, the first and third components mirror each other as -v and v, with v
        // = 2(3t² − 2t³). For example, t = 0.1 gives 2(0.03 − 0.002) = 0.056, and t = 0.5 gives
        // 1.0. They then peak near (-3.99, 4.98) at 2.1 s, swing to (5, -2) at 2.6 s and reach
        // (-1, 0) at 3.2 s. From there the first component eases to 0 by 4.0 s along the same
        // cubic. At 3.3 s, t = 0.125 gives s ≈ 0.042969, and -(1 − s) = -0.957031. That ending
        // matches the first keyframe's (0, 0, 0).
        builder.m_232279_(
                "fluke_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.056F, 0.000F, 0.056F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.208F, 0.000F, 0.208F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.432F, 0.000F, 0.432F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.704F, 0.000F, 0.704F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.000F, 0.000F, 1.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.296F, 0.000F, 1.296F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.568F, 0.000F, 1.568F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.792F, 0.000F, 1.792F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.944F, 0.000F, 1.944F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.000F, 0.000F, 2.000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.042739F, 0.000F, 2.064108F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.160434F, 0.000F, 2.240651F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.337306F, 0.000F, 2.505959F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.557574F, 0.000F, 2.836361F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.805457F, 0.000F, 3.208186F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.065176F, 0.000F, 3.597764F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.320950F, 0.000F, 3.981425F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-3.556998F, 0.000F, 4.335498F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-3.757541F, 0.000F, 4.636311F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.906797F, 0.000F, 4.860196F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.988987F, 0.000F, 4.983480F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-3.963877F, 0.000F, 4.971905F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.691358F, 0.000F, 4.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.188386F, 0.000F, 4.368745F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.498857F, 0.000F, 3.832444F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.666667F, 0.000F, 3.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.246914F, 0.000F, 0.919067F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.097851F, 0.000F, -0.520551F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.864198F, 0.000F, -1.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(4.465935F, 0.000F, -1.584616F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(4.859168F, 0.000F, -1.890464F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(5.000000F, 0.000F, -2.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(4.946502F, 0.000F, -1.982167F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.555556F, 0.000F, -1.851852F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.733333F, KeyframeAnimations.m_253186_(4.242798F, 0.000F, -1.747599F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(3.444444F, 0.000F, -1.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(2.000000F, 0.000F, -1.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.555556F, 0.000F, -0.518519F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-0.242798F, 0.000F, -0.252401F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.555556F, 0.000F, -0.148148F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.166667F, KeyframeAnimations.m_253186_(-0.946502F, 0.000F, -0.017833F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.000000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.957031F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.843750F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.683594F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.500000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.316406F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.156250F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.042969F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000000F, 0.000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }


    /**
     * Adds the weapon_root channel to the given builder in place, with the Targets constant
     * f_232252_. As with the fluke helper, a null builder throws NullPointerException before
     * anything is added. The keyframes run from 0 to 4.0 s in fixed 0.1 s steps, 41 in all, so
     * this channel ends at the same time as the fluke_r channel.
     */
    private static void addTidalCastWeaponRootScale(AnimationDefinition.Builder builder) {
        // Every keyframe passes the same double triple (0.00, 0.00, 0.00) to m_253004_ and uses
        // the interpolation constant f_232229_. Because all neighbouring values are identical,
        // blending between any two keyframes yields that same triple. The channel therefore stays
        // flat for the whole 4 s, and the many intermediate keyframes do not change the result. To
        // give this part motion, change the triples at the chosen times and keep the times
        // ascending.
        builder.m_232279_(
                "weapon_root",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253004_(0.00D, 0.00D, 0.00D), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

}
