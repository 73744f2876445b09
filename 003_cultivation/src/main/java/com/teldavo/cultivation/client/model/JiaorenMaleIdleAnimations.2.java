/*
 * Builds a looping idle sway for three bones by adding one keyframe channel each for "chest",
 * "neck" and "head" to an AnimationDefinition.Builder that the caller supplies. Every channel has
 * 41 keyframes, from time 0.0 to 4.0 in steps of 0.1, and every value follows a sine wave with a
 * period of 4.0. Because of that period, the last frame repeats the first and the loop closes
 * without a jump. Chest and neck swing on the first component in opposite directions, while the
 * head moves on its first two components, with its first component running slightly behind the
 * neck. The helpers share no state, and everything they produce goes into the builder they
 * receive.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only private static helpers, so there is no instance state, and each helper changes
 * nothing but its builder argument. Each call builds a fresh AnimationChannel with its own
 * Keyframe array, so calls on different builders never share arrays. All three channels use the
 * same target f_232251_ and the same interpolation f_232229_. Changing either one in a single
 * helper makes that bone follow different rules from the other two, even though the keyframe
 * values were generated on one shared time grid.
 */
public final class JiaorenMaleIdleAnimations {
    /**
     * Adds the "chest" channel. Its first component is 1.25 * sin(pi * t / 2), and its second and
     * third components stay 0. Worked numbers: at t = 0.1 the angle is 0.15708 and its sine is
     * 0.156434, which gives 0.195543. At t = 0.5, sin(pi / 4) = 0.707107 gives 0.883883. The peak
     * of 1.25 falls at t = 1.0, the value returns to zero at 2.0, and the trough of -1.25 falls at
     * 3.0. To change the swing, scale every entry by the same factor, or the curve will kink
     * between samples.
     */
    private static void addIdleChestRotation(AnimationDefinition.Builder builder) {
        // The key "chest" is a plain string literal, so the compiler will not catch a misspelling
        // or a renamed model part. Keep the keyframes in ascending time order at the fixed 0.1
        // spacing, and keep the values at 0.0 and 4.0 equal, or the loop will jump when it wraps.
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.250000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.250000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    /**
     * Adds the "neck" channel as -0.55 * sin(pi * t / 2) on the first component only. Worked
     * numbers: at t = 0.1, 0.55 * 0.156434 = 0.086039, which is stored negated as -0.086039. The
     * minimum of -0.55 falls at t = 1.0, the same moment the chest reaches +1.25. The neck
     * therefore always moves against the chest, with a size ratio of 0.55 / 1.25 = 0.44. Keep this
     * opposite sign and shared phase when editing either channel, or the head will stop
     * counter-balancing the torso.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // The second and third components are 0 in every frame, so the neck only ever bends about
        // one axis. As with the chest, the string "neck" is the only link to the part this channel
        // moves.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.550000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.550000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    /**
     * Adds the "head" channel, which moves on two components. The second component is -1.4 *
     * sin(pi * t / 2), in phase with the neck: it reaches -1.4 at t = 1.0 and +1.4 at t = 3.0. The
     * first component is -0.55 * sin(pi * t / 2 - 0.15), which has the neck's amplitude but trails
     * it by 0.15 rad, about 0.095 in time. Worked numbers: t = 0 gives -0.55 * sin(-0.15) =
     * 0.082191. At t = 0.1 the angle is 0.00708, giving -0.003894. At t = 1.1 the angle is
     * 1.57788, giving -0.549986, so the extreme lands just after 1.0 rather than on it.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // Because of the phase lag, the first component starts at 0.082191 instead of zero, and
        // the frame at 2.0 holds its negative, -0.082191. The frame at 4.0 repeats the starting
        // value, so the loop still wraps smoothly. If the 0.15 lag is changed, recompute all 41
        // first-component values together, since a mismatch between the 0.0 and 4.0 frames makes
        // the head jump on every cycle.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.003894f, -0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.089883f, -0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.173658f, -0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.253158f, -0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.326424f, -0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.391652f, -1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.447237f, -1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.491809f, -1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.524271f, -1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.543824f, -1.400000f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.549986f, -1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.542606f, -1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.521865f, -1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.488274f, -1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.442659f, -0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.386146f, -0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.320124f, -0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.246219f, -0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.166252f, -0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.003894f, 0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.089883f, 0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.173658f, 0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.253158f, 0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.326424f, 0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.391652f, 1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.447237f, 1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.491809f, 1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.524271f, 1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.543824f, 1.400000f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.549986f, 1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.542606f, 1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.521865f, 1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.488274f, 1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.442659f, 0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.386146f, 0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.320124f, 0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.246219f, 0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.166252f, 0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }
}
