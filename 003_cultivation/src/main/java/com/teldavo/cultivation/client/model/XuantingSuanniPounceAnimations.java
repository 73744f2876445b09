/*
 * Builds one keyframed animation definition, POUNCE, once when the class is initialized, and
 * exposes it as a shared constant. createPounce makes a builder sized 2.2f and passes it to a
 * chain of static helpers. Each helper adds one AnimationChannel for a model part, keyed by a part
 * name such as "body" or "neck". The builder is finished only after every helper has run. Every
 * channel shown starts at time 0.0f, ends at 2.2f to match the builder's length, and ends on the
 * same value it started with, so each part's end pose matches its start pose.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds a single static animation and has no instance state; all building happens in private
 * static helpers that touch only the builder passed to them.
 */
public final class XuantingSuanniPounceAnimations {
    /**
     * Set during static class initialization by one call to createPounce, so every reader gets the
     * same AnimationDefinition instance and the helpers never run again. Because the field is
     * public, static and final, other code can read it but cannot reassign it.
     */
    public static final AnimationDefinition POUNCE = createPounce();

    /**
     * Private and empty, so no instance can be created outside this class; the only public member
     * is the static POUNCE field.
     */
    private XuantingSuanniPounceAnimations() {
    }

    /**
     * Creates one builder, lets every helper add its channels to it in turn, then builds the
     * finished definition. The helpers share nothing but that builder, so a new part channel must
     * be added by a call placed here, before m_232282_ produces the returned result.
     */
    private static AnimationDefinition createPounce() {
        // 2.2f equals the time of the last keyframe in every channel shown, so the channels and
        // the definition cover the same span. When a channel's final keyframe time is edited, this
        // value has to be kept in step with it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.2f);
        // Each helper call adds one channel for one part and one kind of value. The body, for
        // example, gets two channels under the same name "body": one from the rotation helper and
        // one from the position helper. The two use different Targets fields and different
        // KeyframeAnimations factories.
        addPounceRootRotation(builder);
        addPounceRootPosition(builder);
        addPounceBodyRotation(builder);
        addPounceBodyPosition(builder);
        addPounceChestRotation(builder);
        addPounceNeckRotation(builder);
        addPounceHeadRotation(builder);
        addPounceJawRotation(builder);
        addPounceEarLRotation(builder);
        addPounceHornLRotation(builder);
        addPounceManeLRotation(builder);
        addPounceFrontLegLRotation(builder);
        addPounceFrontShinLRotation(builder);
        addPounceFrontPawLRotation(builder);
        addPounceFrontToeLM1Rotation(builder);
        addPounceFrontToeLM1Position(builder);
        addPounceFrontToeL0Rotation(builder);
        addPounceFrontToeLP1Rotation(builder);
        addPounceFrontToeLP1Position(builder);
        addPounceHindLegLRotation(builder);
        addPounceHindShinLRotation(builder);
        addPounceHindPawLRotation(builder);
        addPounceEarRRotation(builder);
        addPounceHornRRotation(builder);
        addPounceManeRRotation(builder);
        addPounceFrontLegRRotation(builder);
        addPounceFrontShinRRotation(builder);
        addPounceFrontPawRRotation(builder);
        addPounceFrontToeRM1Rotation(builder);
        addPounceFrontToeRM1Position(builder);
        addPounceFrontToeR0Rotation(builder);
        addPounceFrontToeRP1Rotation(builder);
        addPounceFrontToeRP1Position(builder);
        addPounceHindLegRRotation(builder);
        addPounceHindShinRRotation(builder);
        addPounceHindPawRRotation(builder);
        addPounceTail1Rotation(builder);
        addPounceTail2Rotation(builder);
        addPounceTail3Rotation(builder);
        addPounceTailTipRotation(builder);
        // Runs once, after all channels are registered; its return value is what POUNCE holds.
        return builder.m_232282_();
    }

    /**
     * Adds a "root" channel with two identical zero keyframes at 0.0f and 2.2f, so this value
     * holds at zero for the whole run. The second keyframe pins the channel's end to the
     * definition's 2.2f length.
     */
    private static void addPounceRootRotation(AnimationDefinition.Builder builder) {
        // Rotation helpers in this class all pass Targets.f_232251_ with values from m_253186_,
        // while position helpers pass Targets.f_232250_ with values from m_253126_. Swapping one
        // pair for the other would send the values to the other target.
        builder.m_232279_("root", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Holds "root" at a constant 0.08f on the second axis from start to end. Both keyframes carry
     * the same vector, so there is no movement, only a fixed offset throughout the 2.2f run.
     */
    private static void addPounceRootPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f),
                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Drives "body" through one long swing, mostly on the first axis. From 0 it falls to -17.9174
     * at 0.4f and crosses zero between 0.68333f and 0.76667f. It then peaks at 13.9537 at
     * 1.06667f, dips to -2.9279 at 1.41667f and settles to 0 at 2.2f. The third axis moves only
     * between 0.76667f and 1.15f, going from -2.98048 at 0.88333f to 2.99753 at 0.98333f, a change
     * of about 6 in 0.1.
     */
    private static void addPounceBodyRotation(AnimationDefinition.Builder builder) {
        // Keyframe times in this array run in ascending order, and most gaps are multiples of
        // about 0.01667 (0.28333f minus 0.26667f, for example). The tight spacing between 0.28333f
        // and 0.36667f carries the fastest change, from -3.36096 to -16.63904, about 13.3.
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-2.12204f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.28333f, KeyframeAnimations.m_253186_(-3.36096f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-5.6122f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-14.3878f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-16.63904f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-17.87796f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-17.9174f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-15.47021f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-5.04537f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-3.32054f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-2.48333f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-0.91998f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(5.17333f, 0.0f, -0.13534f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.81667f, KeyframeAnimations.m_253186_(8.47768f, 0.0f, -1.55779f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(9.76371f, 0.0f, -2.59445f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.88333f, KeyframeAnimations.m_253186_(10.0463f, 0.0f, -2.98048f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(10.22157f, 0.0f, -2.376f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(11.7625f, 0.0f, 2.70858f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.98333f, KeyframeAnimations.m_253186_(12.2375f, 0.0f, 2.99753f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(13.9537f, 0.0f, 1.79815f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(13.83981f, 0.0f, 1.056f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(12.232f, 0.0f, 0.18225f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.17422f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-2.9279f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.06234f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Moves "body" only on the second axis and only downward, in two dips that each return to
     * exactly 0. The first dip reaches -1.8 at 0.25f and is back to 0 at 0.4f. The second reaches
     * -2.0 at 1.1f and is back to 0 at 1.7f. Paired zero keyframes hold the value flat from 0.4f
     * to 0.9f and from 1.7f to 2.2f, so edits to either dip leave those rests untouched.
     */
    private static void addPounceBodyPosition(AnimationDefinition.Builder builder) {
        // The second dip bottoms out at 1.1f, the same time as keyframes in other helpers: body
        // rotation reads 13.83981 there and neck rotation reaches its peak of 3.85917. Shifting
        // this keyframe's time moves it out of step with those channels.
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, -0.1872f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.18333f, KeyframeAnimations.m_253126_(0.0f, -1.48424f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.21667f, KeyframeAnimations.m_253126_(0.0f, -1.71255f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, -1.8f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.31667f, KeyframeAnimations.m_253126_(0.0f, -1.49995f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.33333f, KeyframeAnimations.m_253126_(0.0f, -1.20007f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667f, KeyframeAnimations.m_253126_(0.0f, -0.41993f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.38333f, KeyframeAnimations.m_253126_(0.0f, -0.12005f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.91667f, KeyframeAnimations.m_253126_(0.0f, -0.03937f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, -0.3125f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -1.6875f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.08333f, KeyframeAnimations.m_253126_(0.0f, -1.96063f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -2.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -1.84303f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.26667f, KeyframeAnimations.m_253126_(0.0f, -0.91223f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.31667f, KeyframeAnimations.m_253126_(0.0f, -0.63712f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.43333f, KeyframeAnimations.m_253126_(0.0f, -0.49993f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.61667f, KeyframeAnimations.m_253126_(0.0f, -0.08156f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Turns "chest" on two axes while the third stays at 0 throughout. The first axis rises to
     * 3.80567 at 0.21667f, drops to -6.0 at 0.41667f, climbs to 4.95169 at 1.11667f and eases back
     * to 0. The second axis grows steadily to 8.82853 at 0.85f, then reverses to -8.95438 at
     * 0.96667f, a swing of about 17.8 in 0.11667. That is the sharpest change in this channel, and
     * the value is back to 0 by 1.31667f.
     */
    private static void addPounceChestRotation(AnimationDefinition.Builder builder) {
        // From 1.31667f onward every keyframe keeps the second value at 0.0f, so only the first
        // axis still changes, fading from 1.59279 to 0.2039 at 1.61667f and to 0 at 2.2f.
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(3.80567f, 0.77192f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3f, KeyframeAnimations.m_253186_(3.6f, 1.34842f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(1.34808f, 1.59979f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-4.84615f, 1.98699f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.41667f, KeyframeAnimations.m_253186_(-6.0f, 2.24622f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-5.9174f, 3.66669f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-1.8826f, 3.99978f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-1.79769f, 4.29656f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.06787f, 8.82853f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-0.7877f, 8.77044f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.88333f, KeyframeAnimations.m_253186_(-0.51747f, 6.51798f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.36118f, -5.84196f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.78125f, -8.496f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(1.29641f, -8.95438f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(2.5f, -7.59375f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(4.6297f, -2.33308f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(4.95169f, -0.01153f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(1.59279f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(0.2039f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Bends "neck" only on the first axis, with two negative dips and one positive rebound. It
     * goes down to -6.91078 at 0.23333f and is near rest at -0.51966 by 0.4f. It dips again to
     * -7.93246 at 0.88333f, rises to 3.85917 at 1.1f, then fades to 0.16312 at 1.61667f and to 0
     * at 2.2f. The first dip falls close in time to the body's first downward move, whose lowest
     * point is at 0.25f.
     */
    private static void addPounceNeckRotation(AnimationDefinition.Builder builder) {
        // Like the body position and head channels, this one has its first non-zero keyframe at
        // 0.05f, so these parts start moving together. Changing that time here alone would make
        // the neck lead or lag them.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.728f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.18333f, KeyframeAnimations.m_253186_(-5.77204f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-6.91078f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-5.81045f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-1.62635f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.51966f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-1.11013f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-6.0832f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.88333f, KeyframeAnimations.m_253186_(-7.93246f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-6.64894f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(1.87386f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(3.85917f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(1.27423f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(0.16312f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /**
     * Moves "head" on the first two axes. The first axis dips twice, near the neck's timing but
     * with its own values: -4.93627 at 0.23333f and -6.18386 at 1.08333f, then it eases to 0. The
     * second axis climbs slowly to 1.99093 at 0.78333f and flips to -2.0 at 0.9f, a change of
     * about 4 in 0.11667; from 1.08333f on it is exactly 0.
     */
    private static void addPounceHeadRotation(AnimationDefinition.Builder builder) {
        // Every keyframe shown uses the same f_232229_ interpolation, so one rule shapes the
        // motion between keyframes everywhere. Where values change fastest, as on the second axis
        // here between 0.78333f and 1.08333f, the shape comes from closely spaced keyframes rather
        // than from any change of interpolation.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.52f, 0.0236f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-4.93627f, 0.42984f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-4.17205f, 0.72129f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-1.38091f, 0.91038f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.67201f, 1.03845f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-1.06883f, 1.81444f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-4.50192f, 1.99093f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-5.22455f, -2.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-6.18386f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-5.52908f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-1.80955f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(-0.04343f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f),
                                                AnimationChannel.Interpolations.f_232229_)
                }));
    }

}
