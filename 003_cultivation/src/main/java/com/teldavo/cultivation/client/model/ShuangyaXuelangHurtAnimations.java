/*
 * Defines one keyframe animation and publishes it as the constant HURT, built once when the class
 * is initialised. createHurt opens an AnimationDefinition.Builder, hands that same builder to 28
 * private helpers that each add one AnimationChannel for one named model part, and then finalises
 * it with m_232282_. No helper reads or writes any field of this class, and every channel runs
 * from keyframe time 0.0 to 0.4 using the single interpolation constant f_232229_. Body, neck,
 * head and leg channels swing out to a peak at 0.1 and then fall back. Ears, spine pieces, tail
 * segments, the chest and a few tiny offsets drift steadily across the whole span instead.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holder class: it is final, has a private constructor and no instance members, so all use goes
 * through the static HURT field. The helpers are private, so the only way to reach them is through
 * createHurt.
 */
public final class ShuangyaXuelangHurtAnimations {

    /**
     * Assigned once during static initialisation by calling createHurt, so every read returns the
     * same AnimationDefinition object and the keyframe arrays are built only once. Java runs
     * static initialisers in textual order, so a static field added below this one and read by
     * createHurt or a helper would still hold its default value (null or 0) when this line runs.
     * createHurt currently reads no static field, which keeps that order from mattering.
     */
    public static final AnimationDefinition HURT = createHurt();

    /**
     * Blocks construction from outside the class; nothing inside the class calls it either, so no
     * instance is ever created.
     */
    private ShuangyaXuelangHurtAnimations() {}

    /**
     * Builds the whole definition in three steps: open a builder with m_232275_, let each helper
     * append its channel to that same builder, then call m_232282_ on it. The builder is a local
     * variable, so nothing outside this method can add to it. Each of the 28 helpers declared
     * below is called exactly once.
     */
    private static AnimationDefinition createHurt() {
        // The 0.4F passed here equals the last keyframe time in every channel, and every channel
        // starts at 0.0F. Nothing in the code ties these values together, so a retimed channel
        // whose last keyframe moves away from 0.4 no longer lines up with this value; keep them
        // equal when editing.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.4F);
        // The first four calls cover body, chest, neck and head. Body, neck and head trace one
        // shared normalised curve, so a timing change to one of them needs the same change in the
        // other two to keep them in step.
        addHurtBodyPosition(builder);
        addHurtChestScale(builder);
        addHurtNeckRotation(builder);
        addHurtHeadRotation(builder);
        // From here through addHurtHindPawLRotation the calls cover the left side (names ending in
        // _l): the ear first, then front leg, shin and paw, then hind leg, shin and paw.
        addHurtEarLRotation(builder);
        // front_leg_l gets two channels: this rotation channel and the position channel added by
        // the next call, each under its own target constant. The same holds for front_paw_l,
        // front_leg_r and front_paw_r, which is how 24 part names become 28 channels.
        addHurtFrontLegLRotation(builder);
        addHurtFrontLegLPosition(builder);
        addHurtFrontShinLRotation(builder);
        addHurtFrontPawLRotation(builder);
        addHurtFrontPawLPosition(builder);
        addHurtHindLegLRotation(builder);
        addHurtHindShinLRotation(builder);
        addHurtHindPawLRotation(builder);
        // The right side (_r) follows in the same order as the left. Most of its lists are exact
        // copies of the left ones; only the ear and the front leg position channels change sign.
        addHurtEarRRotation(builder);
        addHurtFrontLegRRotation(builder);
        addHurtFrontLegRPosition(builder);
        addHurtFrontShinRRotation(builder);
        addHurtFrontPawRRotation(builder);
        addHurtFrontPawRPosition(builder);
        addHurtHindLegRRotation(builder);
        addHurtHindShinRRotation(builder);
        addHurtHindPawRRotation(builder);
        // Spine pieces 1 to 3 and then tail segments 1 to 3 close the list. Unlike the leg chains,
        // none of these six channels starts or ends at 0 on its main axis: x for the spine pieces
        // and y for the tail segments.
        addHurtSpineFrost1Rotation(builder);
        addHurtSpineFrost2Rotation(builder);
        addHurtSpineFrost3Rotation(builder);
        addHurtTail1Rotation(builder);
        addHurtTail2Rotation(builder);
        addHurtTail3Rotation(builder);
        // m_232282_ turns whatever the builder holds at this point into the returned definition.
        // It has to come after every helper, because the builder is dropped when this method
        // returns, so anything added later could never reach HURT.
        return builder.m_232282_();
    }

    /**
     * Moves the body part along a single straight line in the y-z plane while x stays 0. At every
     * keyframe z is 8/15 of y with the opposite sign: for example −1.5 and 0.8 at t = 0.1, and
     * −0.75 and 0.4 at t = 0.05. Over 0.0–0.1, y equals −1.5·(3u² − 2u³) with u = t/0.1; at t =
     * 0.025, u = 0.25 gives 0.15625 × 1.5 = 0.23438. After 0.1 it eases back, slows between 0.175
     * and 0.191667 (−1.20337 to −1.19023), and lands on exactly 0 at 0.4.
     */
    private static void addHurtBodyPosition(AnimationDefinition.Builder builder) {
        // The keyframe times lie on a 1/120 grid (0.008333 apart), with gaps such as 0.125 to 0.15
        // and 0.266667 to 0.3 where the interpolation f_232229_ spans the difference alone.
        // Dividing y by −1.5 gives the same normalised curve that the neck and head follow; at t =
        // 0.2, for example, −1.17205 / −1.5 = 0.78137, matching the neck's 4.6882 / 6.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253126_(0.0F, -0.02951F, 0.01574F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253126_(0.0F, -0.11111F, 0.05926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -0.23438F, 0.125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253126_(0.0F, -0.38889F, 0.20741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253126_(0.0F, -0.56424F, 0.30093F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.75F, 0.4F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253126_(0.0F, -0.93576F, 0.49907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253126_(0.0F, -1.11111F, 0.59259F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, -1.26562F, 0.675F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253126_(0.0F, -1.38889F, 0.74074F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253126_(0.0F, -1.47049F, 0.78426F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -1.5F, 0.8F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253126_(0.0F, -1.49091F, 0.79515F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253126_(0.0F, -1.46636F, 0.78206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253126_(0.0F, -1.43042F, 0.76289F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -1.29492F, 0.69063F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253126_(0.0F, -1.2541F, 0.66885F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253126_(0.0F, -1.22222F, 0.65185F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, -1.20337F, 0.6418F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253126_(0.0F, -1.19023F, 0.63479F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.17205F, 0.62509F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253126_(0.0F, -1.14542F, 0.61089F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -1.06992F, 0.57062F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253126_(0.0F, -1.02262F, 0.5454F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.91285F, 0.48685F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253126_(0.0F, -0.78805F, 0.42029F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.51841F, 0.27648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, -0.3233F, 0.17243F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.341667F, KeyframeAnimations.m_253126_(0.0F, -0.20836F, 0.11113F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.15778F, 0.08415F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253126_(0.0F, -0.0743F, 0.03963F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -0.04297F, 0.02292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253126_(0.0F, -0.01962F, 0.01046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253126_(0.0F, -0.00504F, 0.00268F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * This is the only channel in the class built with m_253004_ and target f_232252_; that
     * factory takes doubles, while every other factory here takes floats. x and y grow from 1.0 in
     * eight steps 0.05 apart, reaching about 1.00353 and 1.0047 at 0.4, while z stays 1.0. The
     * largest change is therefore under half a percent. Unlike the body, neck and head, the last
     * keyframe does not bring the values back to the starting 1.0.
     */
    private static void addHurtChestScale(AnimationDefinition.Builder builder) {
        // The steps shrink slightly as time goes on. x rises by 0.00047 in the first 0.05 but by
        // only 0.00039 in the last (1.00314 to 1.00353), so the growth slows toward the end rather
        // than being exactly linear.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253004_(1.0004700422286987D, 1.0006300210952759D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253004_(1.000939965248108D, 1.0012500286102295D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253004_(1.0013999938964844D, 1.001870036125183D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253004_(1.0018500089645386D, 1.0024700164794922D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253004_(1.0023000240325928D, 1.003059983253479D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253004_(1.0027199983596802D, 1.0036300420761108D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253004_(1.0031399726867676D, 1.0041799545288086D, 1.0D), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253004_(1.0035300254821777D, 1.004699945449829D, 1.0D), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Rotates the neck on its first axis only, from 0 up to 6 and back to 0. Over 0.0–0.1 the
     * values equal 6·(3u² − 2u³) with u = t/0.1: 0.11806 at 0.008333, 0.9375 at 0.025, 3.0 at 0.05
     * and 6.0 at 0.1. After the peak the angle falls to 4.88889 at 0.166667, nearly holds (4.6882
     * at 0.2), and then drops to 0 at 0.4. At 0.25, 3.65139 / 6 = 0.60857 = −0.91285 / −1.5, the
     * body's normalised value at the same time.
     */
    private static void addHurtNeckRotation(AnimationDefinition.Builder builder) {
        // Pairs target f_232251_ with factory m_253186_, as every helper whose name ends in
        // Rotation does. The Position helpers pair f_232250_ with m_253126_ instead, so keep
        // target and factory together when copying a channel.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(0.11806F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.44444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.9375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(1.55556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(4.44444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(5.0625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(5.55556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(5.88194F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(5.86545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(5.17969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(4.88889F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.6882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.27968F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(3.65139F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.07363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(1.2932F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.6311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.17186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Turns the head on two axes at once, with the neck's timing. At every keyframe x is −2/3 and
     * y is 7/6 of the neck value at the same time, so the peak at 0.1 is (−4, 7) against the
     * neck's 6. y/x therefore stays −1.75 throughout; at 0.2, for example, 5.46957 / −3.12547 =
     * −1.75. Both axes reach 0 together at 0.4, and z is 0 throughout. Editing one axis alone
     * breaks that fixed ratio.
     */
    private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
        // Uses the same 22 keyframe times as the neck channel, from 0.0 through 0.116667, 0.15 and
        // 0.166667 to 0.4, so the two lists can be compared entry by entry.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-0.0787F, 0.13773F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-0.2963F, 0.51852F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(-0.625F, 1.09375F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-1.03704F, 1.81482F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-2.0F, 3.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-2.96296F, 5.18518F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-3.375F, 5.90625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-3.7037F, 6.48148F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-3.9213F, 6.86227F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-4.0F, 7.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-3.9103F, 6.84303F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-3.45312F, 6.04297F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-3.25926F, 5.7037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.12547F, 5.46957F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-2.85312F, 4.99296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-2.43426F, 4.25995F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.38242F, 2.41923F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(-0.86213F, 1.50873F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.42074F, 0.73629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.11458F, 0.20051F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Tilts the left ear about z only, from 0 toward −0.29389 over eight equal time steps of 0.05.
     * The increments shrink from 0.03923 in the first step to 0.03264 in the last (−0.26125 to
     * −0.29389), so the motion slows slightly. The channel ends at its largest tilt rather than
     * back at 0. Each value is 1.25 times the z value the tail channels hold at the same time:
     * 0.29389 / 0.23511 = 1.25 at 0.4.
     */
    private static void addHurtEarLRotation(AnimationDefinition.Builder builder) {
        // Nine keyframes on a 0.05 grid. The chest, ear, spine and tail channels and the small
        // position channels all use this coarse spacing; the finer 1/120 spacing appears only in
        // channels that peak at 0.1.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.03923F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.07822F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.11672F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.15451F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.19134F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.227F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.26125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.29389F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Swings the left front leg on its first axis up to 16.58522 at 0.1, then back down to 2.24571
     * at 0.4, so unlike the hind legs it does not return to 0. The rise is front-loaded: 11.49992
     * is already reached at 0.05, about 69% of the peak, while the neck is at 50% at that time.
     * The right front leg channel repeats these values exactly, so a change on one side needs the
     * same change on the other.
     */
    private static void addHurtFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Together with the front shin and front paw channels, the three first-axis angles nearly
        // cancel: at 0.1, 16.58522 − 42.97684 + 26.42017 = 0.02855, and at 0.4, 2.24571 − 4.71829
        // + 2.48419 = 0.01161.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(1.04346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(3.16106F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(5.48604F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.70981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(9.72748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(11.49992F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(13.01268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(14.26173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(15.24714F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(15.96855F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(16.42037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(16.58522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(16.43148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(15.52697F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(15.11756F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(14.8556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(14.69945F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(14.2316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(13.16356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(11.68133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(9.81631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667F, KeyframeAnimations.m_253186_(8.38837F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(5.27774F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(3.79713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(3.16442F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(2.66082F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(2.33842F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.24571F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Shifts the left front leg along x only, from 0 to −0.01318 by 0.4, in steps that shrink from
     * 0.00176 to 0.00146. The right front leg position channel uses the same magnitudes with a
     * positive sign, so the two legs shift in opposite x directions. The value stays at −0.01318
     * at the end instead of returning to 0.
     */
    private static void addHurtFrontLegLPosition(AnimationDefinition.Builder builder) {
        // This is the second channel under the name front_leg_l, next to the rotation channel from
        // addHurtFrontLegLRotation. The two are told apart only by their target constants:
        // f_232250_ here and f_232251_ there.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(-0.00176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(-0.00352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(-0.00524F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(-0.00694F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(-0.00859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(-0.01019F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(-0.01172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(-0.01318F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Bends the left front shin the opposite way to the leg. It reaches −42.97684 at 0.1, the
     * largest magnitude in any channel here (equalled only by the right shin), and ends at
     * −4.71829. A short plateau lies between 0.166667 and 0.191667, where the angle moves only
     * from −38.23169 to −37.70982 before the return speeds up. The shin has keyframe times the leg
     * lacks, such as 0.125, 0.158333, 0.175 and 0.216667, so the two can be compared only at
     * shared times.
     */
    private static void addHurtFrontShinLRotation(AnimationDefinition.Builder builder) {
        // There is no keyframe at 0.025, so between 0.016667 and 0.033333 the value is
        // interpolated from −7.16044 and −18.08773 alone.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-2.32764F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-7.16044F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-18.08773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(-23.23269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-27.9483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-32.15107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-35.77274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-38.74696F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-41.00096F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-42.4479F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-42.97684F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(-42.84617F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-42.45013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(-41.85343F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-39.5198F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(-38.7974F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-38.23169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(-37.9047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(-37.70982F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-37.39179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(-36.90964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667F, KeyframeAnimations.m_253186_(-36.27354F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-35.49262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-34.5752F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667F, KeyframeAnimations.m_253186_(-33.529F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-32.36127F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(-31.07902F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-29.68916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-28.19865F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333F, KeyframeAnimations.m_253186_(-26.61475F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-23.1987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667F, KeyframeAnimations.m_253186_(-19.51599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-11.84212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333F, KeyframeAnimations.m_253186_(-10.01853F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-8.32874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-6.85047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(-5.68229F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-4.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.71829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Tips the left front paw on the same axis up to 26.42017 at 0.1, ending at 2.48419; like the
     * leg above it, it does not return to 0. The list skips the 0.025 and 0.033333 grid points,
     * jumping from 4.00022 at 0.016667 to 13.51201 at 0.041667. The right front paw channel
     * carries an identical list.
     */
    private static void addHurtFrontPawLRotation(AnimationDefinition.Builder builder) {
        // The paw's positive peak of 26.42017, set against the shin's −42.97684 and the leg's
        // 16.58522, is what brings the front chain's first-axis sum close to zero. Any edit to
        // this list shifts that sum.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(1.28431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(4.00022F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(13.51201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(16.45814F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(19.15138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(21.52735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(23.51952F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(25.05535F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(26.05346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(26.42017F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(26.32803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(26.05156F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(25.637F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(24.03256F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(23.54077F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(23.15695F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(22.93518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(22.80138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(22.58631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(22.26173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(21.31461F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(20.70617F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(19.25216F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(18.4189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(16.56962F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(13.42923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(6.59157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(4.55126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(3.70239F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(3.03514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(2.61013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.48419F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Nudges the left front paw up in y to 0.00718, while z moves negative to −0.00226 at 0.25 and
     * comes back to −0.00031 at 0.4; x stays 0. The y steps flatten near the end, reading 0.00711,
     * 0.00713 and 0.00718 over the last three keyframes. The right paw position channel has the
     * same values with the same signs, unlike the front leg position pair, whose signs are
     * flipped.
     */
    private static void addHurtFrontPawLPosition(AnimationDefinition.Builder builder) {
        // Second channel under the name front_paw_l, alongside the rotation channel; both are
        // added to the builder under the same name string and differ only in target.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.00129F, -0.00038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.00278F, -0.00138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 0.0041F, -0.00183F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.00538F, -0.00223F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.00648F, -0.00226F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.00711F, -0.00169F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.00713F, -0.00082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.00718F, -0.00031F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Swings the left hind leg the opposite way from the front leg, to −16.10519 at 0.1, and
     * returns it to exactly 0 at 0.4. At every time the hind leg, hind shin and hind paw lists
     * share, their first-axis angles sum to zero, to within the last printed digit. At 0.1,
     * −16.10519 + 24.22241 − 8.11722 = 0, and at 0.2, −12.90128 + 19.68147 − 6.78019 = 0. Changing
     * any one of the three lists without the others breaks that balance.
     */
    private static void addHurtHindLegLRotation(AnimationDefinition.Builder builder) {
        // This list has a keyframe at 0.325 but none at 0.333333, while the hind shin has 0.333333
        // and not 0.325. The zero sum can therefore be checked only at shared times such as 0.3
        // and 0.35.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-0.3709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-1.37826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(-2.85463F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-4.63897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.58305F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-10.51573F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-12.29297F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-13.82687F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-15.03176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-15.82116F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-16.10519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(-16.01782F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-15.78142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(-15.43432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-14.11467F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-13.39878F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(-13.21217F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(-13.08192F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-12.90128F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(-12.63596F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-11.87917F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-11.40132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-10.28026F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-8.28635F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-6.08626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(-3.8898F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.94325F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-0.92695F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.53877F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(-0.24694F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-0.06353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Bends the left hind shin positive to 24.22241 at 0.1 and brings it back to 0 at 0.4, the
     * opposite sign to the hind leg and hind paw. At every shared time its magnitude equals the
     * leg and paw magnitudes added together; at 0.05, for example, 13.337 = 8.58305 + 4.75395. It
     * also has a keyframe at 0.216667 that neither neighbour has.
     */
    private static void addHurtHindShinLRotation(AnimationDefinition.Builder builder) {
        // Ends exactly on 0, as the hind leg and hind paw do, so all three hind parts on this side
        // reach their starting angles together at 0.4.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(0.59557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(2.20452F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(4.53973F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.32536F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(13.337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(16.20781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(18.80311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(21.00811F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(22.71713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(23.8257F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(24.22241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(24.1005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(23.7701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(23.28356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(21.41818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(20.84606F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(20.39602F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(20.1284F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(19.94131F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(19.68147F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(19.29899F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667F, KeyframeAnimations.m_253186_(18.80311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(18.2027F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(17.50643F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(15.86073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(14.92872F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(12.89186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(9.55488F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(5.0816F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.1014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333F, KeyframeAnimations.m_253186_(2.2378F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(1.48524F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.86455F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(0.39671F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(0.10213F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Tilts the left hind paw negative to −8.11722 at 0.1 and returns it to 0 at 0.4. With 23
     * keyframes it is the sparsest list in the hind chain. Its gaps, such as 0.025 to 0.05 and 0.3
     * to 0.35, leave the interpolation f_232229_ to span the change alone, for example from
     * −3.46862 to −1.15815.
     */
    private static void addHurtHindPawLRotation(AnimationDefinition.Builder builder) {
        // At 0.1 this list's −8.11722 is exactly the hind shin's 24.22241 less the hind leg's
        // 16.10519, which is the zero-sum rule seen from the paw's side. Keep that difference when
        // changing either neighbour.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-0.22466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-0.82626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(-1.6851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-4.75395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-5.69208F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-6.51014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-7.18124F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-7.68537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-8.00454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-8.11722F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-7.98869F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-7.30351F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-6.99724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-6.78019F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-6.32353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-5.58047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-4.60551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.46862F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.15815F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.32578F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-0.0386F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Mirrors the left ear: the same magnitudes with positive z, rising from 0 to 0.29389 at 0.4,
     * so at every keyframe the two ears tilt by equal amounts in opposite z directions. Editing
     * one ear's list without negating the same change in the other loses that symmetry.
     */
    private static void addHurtEarRRotation(AnimationDefinition.Builder builder) {
        // Nine keyframes at the same times as the left ear, so the two can be compared entry by
        // entry; at 0.2, for example, they read −0.15451 and 0.15451.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.03923F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.07822F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.11672F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.15451F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.19134F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.227F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.26125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.29389F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Carries the left front leg's rotation list unchanged, value for value and time for time, so
     * the right leg rotates in the same direction as the left rather than mirrored. Among the
     * front leg channels, only the position pair differs in sign between the sides.
     */
    private static void addHurtFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Each helper builds its own Keyframe array with new, so this list and the left one are
        // separate objects. Editing one leaves the other as it was, and the two sides stay matched
        // only if both are edited.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(1.04346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(3.16106F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(5.48604F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.70981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(9.72748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(11.49992F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(13.01268F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(14.26173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(15.24714F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(15.96855F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(16.42037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(16.58522F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(16.43148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(15.52697F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(15.11756F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(14.8556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(14.69945F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(14.2316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(13.16356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(11.68133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(9.81631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667F, KeyframeAnimations.m_253186_(8.38837F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(5.27774F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(3.79713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(3.16442F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(2.66082F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(2.33842F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.24571F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Uses the same magnitudes as the left front leg position channel with the sign flipped,
     * moving from 0 to +0.01318 along x. The right leg therefore shifts the opposite way along x,
     * while the rotation channels of the pair match exactly.
     */
    private static void addHurtFrontLegRPosition(AnimationDefinition.Builder builder) {
        // Shares the name front_leg_r with the rotation channel added just before it in
        // createHurt; only the target constant f_232250_ tells the two apart.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.00176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.00352F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.00524F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.00694F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.00859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.01019F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.01172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.01318F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Copies the left front shin channel, including its −42.97684 peak and the plateau after
     * 0.166667. The right front chain's leg, shin and paw rotations therefore give the same
     * near-zero sum as the left: 0.02855 at 0.1.
     */
    private static void addHurtFrontShinRRotation(AnimationDefinition.Builder builder) {
        // This list has no 0.025 entry either, matching the left shin, so on both sides the
        // interpolation between 0.016667 and 0.033333 runs from −7.16044 to −18.08773.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-2.32764F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-7.16044F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-18.08773F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(-23.23269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-27.9483F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-32.15107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-35.77274F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-38.74696F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-41.00096F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-42.4479F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-42.97684F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(-42.84617F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-42.45013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(-41.85343F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-39.5198F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(-38.7974F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-38.23169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(-37.9047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(-37.70982F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-37.39179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(-36.90964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667F, KeyframeAnimations.m_253186_(-36.27354F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-35.49262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-34.5752F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.241667F, KeyframeAnimations.m_253186_(-33.529F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-32.36127F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(-31.07902F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-29.68916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-28.19865F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333F, KeyframeAnimations.m_253186_(-26.61475F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-23.1987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667F, KeyframeAnimations.m_253186_(-19.51599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-11.84212F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333F, KeyframeAnimations.m_253186_(-10.01853F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-8.32874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-6.85047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(-5.68229F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-4.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.71829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Same values as the left front paw rotation. Its final 2.48419, like the leg's 2.24571 and
     * the shin's −4.71829, is the last value the channel defines, not a return to 0.
     */
    private static void addHurtFrontPawRRotation(AnimationDefinition.Builder builder) {
        // The gaps at 0.025 and 0.033333 are copied too, so both front paws interpolate the same
        // way from 4.00022 to 13.51201.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(1.28431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(4.00022F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.041667F, KeyframeAnimations.m_253186_(13.51201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(16.45814F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(19.15138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(21.52735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(23.51952F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(25.05535F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(26.05346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(26.42017F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(26.32803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(26.05156F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(25.637F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(24.03256F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(23.54077F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(23.15695F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(22.93518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(22.80138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(22.58631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(22.26173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(21.31461F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(20.70617F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(19.25216F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(18.4189F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(16.56962F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(13.42923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(6.59157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(4.55126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(3.70239F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(3.03514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(2.61013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.48419F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Identical to the left paw position list, with the same signs: y climbs to 0.00718 and z dips
     * to −0.00226 at 0.25 before easing to −0.00031. The largest entry in either position list for
     * the paws is 0.00718.
     */
    private static void addHurtFrontPawRPosition(AnimationDefinition.Builder builder) {
        // Pairs the position target f_232250_ with m_253126_, as the other Position helpers do.
        // The first component stays 0 here, while the front leg position channels move only in
        // that first component.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.00129F, -0.00038F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.00278F, -0.00138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 0.0041F, -0.00183F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.00538F, -0.00223F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.00648F, -0.00226F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.00711F, -0.00169F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.00713F, -0.00082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.00718F, -0.00031F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Same list as the left hind leg, so both hind legs swing to −16.10519 at 0.1 and both reach 0
     * together at 0.4.
     */
    private static void addHurtHindLegRRotation(AnimationDefinition.Builder builder) {
        // The right hind chain also repeats the left one's keyframe times, including 0.325 here
        // and 0.333333 in the shin, so the zero sum again holds only at times shared by all three
        // lists.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-0.3709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-1.37826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(-2.85463F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(-4.63897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.58305F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-10.51573F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-12.29297F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-13.82687F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-15.03176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-15.82116F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-16.10519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(-16.01782F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-15.78142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(-15.43432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-14.11467F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-13.39878F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(-13.21217F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(-13.08192F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-12.90128F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(-12.63596F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-11.87917F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-11.40132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-10.28026F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-8.28635F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-6.08626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325F, KeyframeAnimations.m_253186_(-3.8898F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.94325F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-0.92695F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.53877F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(-0.24694F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-0.06353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Repeats the left hind shin values, which keeps the right hind chain's zero sum: at 0.05,
     * −8.58305 + 13.337 − 4.75395 = 0.
     */
    private static void addHurtHindShinRRotation(AnimationDefinition.Builder builder) {
        // Its keyframe at 0.216667, with value 18.80311, has no partner in the right hind leg or
        // hind paw lists, neither of which has a keyframe at that time.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(0.59557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(2.20452F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(4.53973F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.32536F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(13.337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(16.20781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(18.80311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(21.00811F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(22.71713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(23.8257F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(24.22241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.108333F, KeyframeAnimations.m_253186_(24.1005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(23.7701F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125F, KeyframeAnimations.m_253186_(23.28356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(21.41818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.158333F, KeyframeAnimations.m_253186_(20.84606F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(20.39602F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175F, KeyframeAnimations.m_253186_(20.1284F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.191667F, KeyframeAnimations.m_253186_(19.94131F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(19.68147F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.208333F, KeyframeAnimations.m_253186_(19.29899F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.216667F, KeyframeAnimations.m_253186_(18.80311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(18.2027F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(17.50643F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(15.86073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.258333F, KeyframeAnimations.m_253186_(14.92872F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(12.89186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(9.55488F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(5.0816F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.1014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.358333F, KeyframeAnimations.m_253186_(2.2378F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(1.48524F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.86455F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333F, KeyframeAnimations.m_253186_(0.39671F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(0.10213F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Same 23 keyframes as the left hind paw, and it finishes the right hind chain at exactly 0 at
     * 0.4.
     */
    private static void addHurtHindPawRRotation(AnimationDefinition.Builder builder) {
        // Because this list ends on 0, the right hind leg, shin and paw all finish at their
        // starting angles at 0.4, as the left side does.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.008333F, KeyframeAnimations.m_253186_(-0.22466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667F, KeyframeAnimations.m_253186_(-0.82626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025F, KeyframeAnimations.m_253186_(-1.6851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-4.75395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.058333F, KeyframeAnimations.m_253186_(-5.69208F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(-6.51014F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075F, KeyframeAnimations.m_253186_(-7.18124F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.083333F, KeyframeAnimations.m_253186_(-7.68537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.091667F, KeyframeAnimations.m_253186_(-8.00454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-8.11722F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.116667F, KeyframeAnimations.m_253186_(-7.98869F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-7.30351F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-6.99724F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-6.78019F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225F, KeyframeAnimations.m_253186_(-6.32353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-5.58047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.275F, KeyframeAnimations.m_253186_(-4.60551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.46862F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-1.15815F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.32578F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.391667F, KeyframeAnimations.m_253186_(-0.0386F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Rotates the first spine piece on x from 0.21418 at the start to −0.12449 at 0.4, crossing
     * zero between 0.25 (0.00402) and 0.3 (−0.03915). The first keyframe is not 0, so the part is
     * already offset at t = 0. Steps of roughly 0.04 per 0.05 make this close to a straight ramp.
     */
    private static void addHurtSpineFrost1Rotation(AnimationDefinition.Builder builder) {
        // In all three spine channels only the first component is non-zero. They use the rotation
        // target f_232251_ with m_253186_, like the leg rotations, but on the coarse 0.05 grid.
        builder.m_232279_("spine_frost_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.21418F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.17377F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1323F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.09F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.04715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00402F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.03915F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.08207F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.12449F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The second spine piece starts higher, at 0.39455, and falls to 0.09396, staying positive the
     * whole way. Over the 0.4 span each piece drops less than the one before it: 0.33867 for the
     * first, 0.30059 for the second and 0.21504 for the third.
     */
    private static void addHurtSpineFrost2Rotation(AnimationDefinition.Builder builder) {
        // Nine keyframes 0.05 apart, with steps growing from 0.03128 at the start to 0.04223 at
        // the end, so this piece speeds up slightly, the reverse of the ears.
        builder.m_232279_("spine_frost_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.39455F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.36327F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.32974F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.29419F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.25682F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.21787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.17758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.13619F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.09396F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The third spine piece runs from 0.51262 down to 0.29758, the largest starting value of the
     * three. Its steps grow from 0.01722 in the first interval to 0.03537 in the last, while the
     * first piece's steps stay near 0.04, so the gap between pieces is not constant over time.
     */
    private static void addHurtSpineFrost3Rotation(AnimationDefinition.Builder builder) {
        // At t = 0 the three spine channels read 0.21418, 0.39455 and 0.51262, rising along the
        // chain. At 0.4 they read −0.12449, 0.09396 and 0.29758, still in the same order.
        builder.m_232279_("spine_frost_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.4954F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.47513F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.45193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.42595F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.39733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.36627F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.33295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.29758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Turns the first tail segment on y from 0.48006 to −0.38464, and on z from 0 to 0.23511, over
     * 0.0–0.4. The z list (0.03138, 0.06257 … 0.23511) is identical in all three tail channels, so
     * every segment gets the same z at every time, while y differs per segment.
     */
    private static void addHurtTail1Rotation(AnimationDefinition.Builder builder) {
        // tail_1's y crosses zero between 0.2 (0.05017) and 0.25 (−0.05976); it is the only tail
        // segment whose y changes sign.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.48006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.37539F, 0.03138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.26842F, 0.06257F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.15978F, 0.09338F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.05017F, 0.12361F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -0.05976F, 0.15307F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.16932F, 0.1816F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -0.27783F, 0.209F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.38464F, 0.23511F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * y runs from 0.90190 to 0.10027, a drop of 0.80163. That is less than tail_1's 0.8647 but
     * more than tail_3's 0.64138, and z repeats tail_1's list.
     */
    private static void addHurtTail2Rotation(AnimationDefinition.Builder builder) {
        // The y step per 0.05 grows from 0.08679 to 0.10925, so this segment's turn speeds up a
        // little toward the end, while its z steps match tail_1 exactly.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.90190F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 0.81511F, 0.03138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.72329F, 0.06257F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 0.62702F, 0.09338F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.52687F, 0.12361F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.42348F, 0.15307F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.31748F, 0.1816F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.20952F, 0.209F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.10027F, 0.23511F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * The last tail segment starts at the largest y, 1.21439, and ends at 0.57301. Like the other
     * tail and spine channels, its values at 0.0 and 0.4 differ.
     */
    private static void addHurtTail3Rotation(AnimationDefinition.Builder builder) {
        // At every time the y values keep the order tail_3 > tail_2 > tail_1 (0.93969, 0.52687 and
        // 0.05017 at 0.2), so higher-numbered segments stay turned further on y throughout.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 1.21439F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, 1.15599F, 0.03138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 1.09047F, 0.06257F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, 1.01822F, 0.09338F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.93969F, 0.12361F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, 0.85537F, 0.15307F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.76578F, 0.1816F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.67147F, 0.209F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.57301F, 0.23511F), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
