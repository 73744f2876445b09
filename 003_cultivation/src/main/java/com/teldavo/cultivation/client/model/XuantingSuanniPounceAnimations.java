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

/*
 * Adds keyframe channels for a pounce animation to an AnimationDefinition.Builder that the caller
 * supplies. Each private static helper registers one AnimationChannel, made of ordered keyframes,
 * for a bone named by a string. The bone front_toe_l_p1 gets two channels: one uses the
 * degree-vector factory and the other the position-vector factory, each with its own target
 * constant. Every channel starts at zero at time 0 and returns to zero by 2.2, so the pounce
 * begins and ends in the rest pose. Within a channel, all keyframes use the same interpolation
 * constant.
 */
/**
 * Has only static helpers that keep no state; each one adds to the builder passed in and returns
 * nothing.
 */
	/**
	 * Adds a one-axis channel for front_toe_l_0. Its x values match the x values of the
	 * front_toe_l_p1 rotation at the shared times, such as 2.16 at 0.75 and 10 at 0.83333.
	 * Changing one toe without the other will put the two toes out of step.
	 */
	private static void addPounceFrontToeL0Rotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_0",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.48569f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.16f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(8.96f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253186_(10f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253186_(9.77709f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253186_(3.8858f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253186_(0.04831f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds the three-axis channel for front_toe_l_p1. At every keyframe, y is 2.6 times x and z is
	 * 0.4 times x. At the peak that gives 10, 26, 4, and at 0.73333, 0.48569 × 2.6 ≈ 1.26281. Any
	 * edit should keep these ratios, or the toe will change its direction of movement partway
	 * through the motion.
	 */
	private static void addPounceFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_p1",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.48569f, 1.26281f, 0.19428f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.16f, 5.616f, 0.864f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.78333f, KeyframeAnimations.m_253186_(6.95213f, 18.07553f, 2.78085f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(8.96f, 23.296f, 3.584f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.81667f, KeyframeAnimations.m_253186_(9.96747f, 25.91543f, 3.98699f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253186_(10f, 26f, 4f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.98333f, KeyframeAnimations.m_253186_(9.99341f, 25.98286f, 3.99736f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253186_(9.77709f, 25.42044f, 3.91084f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.03333f, KeyframeAnimations.m_253186_(8.62638f, 22.42858f, 3.45055f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(5.18519f, 13.48148f, 2.07407f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253186_(3.8858f, 10.10309f, 1.55432f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.21667f, KeyframeAnimations.m_253186_(3.00673f, 7.81749f, 1.20269f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.66021f, 1.71654f, 0.26408f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253186_(0.04831f, 0.12561f, 0.01932f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds the second front_toe_l_p1 channel. It uses a different target constant and the
	 * position-vector factory, and it moves only x. Each x value here is −0.065 times the x value
	 * of the three-axis channel at the same time. For example, 10 × −0.065 = −0.65 and 2.16 ×
	 * −0.065 = −0.1404, so this offset follows the curl frame by frame.
	 */
	private static void addPounceFrontToeLP1Position(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"front_toe_l_p1",
			new AnimationChannel(
				AnimationChannel.Targets.f_232250_,
				new Keyframe(0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.71667f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253126_(-0.1404f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253126_(-0.5824f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.83333f, KeyframeAnimations.m_253126_(-0.65f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1f, KeyframeAnimations.m_253126_(-0.63551f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.13333f, KeyframeAnimations.m_253126_(-0.25258f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.38333f, KeyframeAnimations.m_253126_(-0.00314f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

	/**
	 * Adds a two-axis channel for hind_leg_l, which begins moving at time 0, well before the toes.
	 * The x value climbs to about 66, falls back, rises to a second peak of 36 at 1.1, and reaches
	 * zero at 1.7. The z value is negative in two separate stretches and stays zero in between.
	 */
	private static void addPounceHindLegLRotation(AnimationDefinition.Builder builder) {
		builder.m_232279_(
			"hind_leg_l",
			new AnimationChannel(
				AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.03333f, KeyframeAnimations.m_253186_(1.06883f, 0f, -0.19433f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06667f, KeyframeAnimations.m_253186_(3.85931f, 0f, -0.70169f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.16667f, KeyframeAnimations.m_253186_(16.29669f, 0f, -2.96303f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21667f, KeyframeAnimations.m_253186_(20.93117f, 0f, -3.80567f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.25f, KeyframeAnimations.m_253186_(22f, 0f, -4f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(19.8f, 0f, -3.6f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.31667f, KeyframeAnimations.m_253186_(20.56253f, 0f, -3.33323f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.45222f, 0f, -1.8f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(35.16153f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45f, KeyframeAnimations.m_253186_(36.29921f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.46667f, KeyframeAnimations.m_253186_(37.98341f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(44.57317f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56667f, KeyframeAnimations.m_253186_(61.14665f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.58333f, KeyframeAnimations.m_253186_(64.01659f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(65.70079f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.61667f, KeyframeAnimations.m_253186_(65.98742f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.63333f, KeyframeAnimations.m_253186_(65.3574f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.65f, KeyframeAnimations.m_253186_(63.26277f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.66667f, KeyframeAnimations.m_253186_(60.03348f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.73333f, KeyframeAnimations.m_253186_(43.0415f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(39.58818f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.76667f, KeyframeAnimations.m_253186_(37.17987f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.81667f, KeyframeAnimations.m_253186_(33.8364f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.86667f, KeyframeAnimations.m_253186_(28.67165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.91667f, KeyframeAnimations.m_253186_(21.94808f, 0f, -0.13778f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.93333f, KeyframeAnimations.m_253186_(21.36845f, 0f, -0.51842f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.03125f, 0f, -1.09375f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.98333f, KeyframeAnimations.m_253186_(25.04142f, 0f, -2.63293f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.05f, KeyframeAnimations.m_253186_(33.06597f, 0f, -5.90625f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.62267f, 0f, -6.86222f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(36f, 0f, -7f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, -6.93236f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, -6.45059f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, -5.63806f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, -3.19279f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, -2.22991f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, -1.74976f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, -0.28546f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
			)
		);
	}

/*
 * Builds a pounce motion spanning time 0.0 to 2.2 for the right front paw and three of its toes,
 * each method adding one channel to a caller's AnimationDefinition.Builder. Each method builds one
 * AnimationChannel from a fixed Keyframe array and passes it to the builder under a part-name
 * string. The methods share no state, so they can be called in any order. The paw moves across the
 * whole span, while every toe channel holds at zero until 0.71667 and has nearly settled by
 * 1.38333. The m1 and p1 toes are sign-flipped copies of each other, and the toe positions are
 * scaled from their rotations, so related arrays must be edited together.
 */
// These methods add keyframe channels for the front paw and toe parts of a pounce
// animation to an animation builder.
    /**
     * Adds the paw's only channel, passing f_232251_ and building each value with m_253186_, the
     * same pair the other Rotation methods use. Times are listed in rising order from 0.0 to 2.2,
     * and the first and last keys are both (0, 0, 0), so the paw starts and ends at rest.
     */
    private static void addPounceFrontPawRRotation(AnimationDefinition.Builder pBuilder) {
        // The x value first pulls back to -35 at 0.25. It then swings through zero between 0.33333
        // and 0.36667 to about 52.4 at 0.8, crosses zero again between 1.01667 and 1.03333,
        // reaches about -18 at 1.11667 and eases back to zero. The y and z values stay zero until
        // 0.51667, then add a twist that peaks near (12.95, -9.97) at 0.8; y flips sign between
        // 0.93333 and 0.95, and z between 0.95 and 0.96667. Every key uses f_232229_, so changing
        // the blending means editing each Keyframe.
        pBuilder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-1.70042F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-6.13981F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-25.92655F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-31.36F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-34.5539F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-35.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-34.09228F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-31.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.31667F, KeyframeAnimations.m_253186_(-27.74123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-18.27955F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(6.93994F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.38333F, KeyframeAnimations.m_253186_(17.2653F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(22.46431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(24.37496F, 0.38858F, -0.29891F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(28.62303F, 1.58912F, -1.2224F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63333F, KeyframeAnimations.m_253186_(38.26792F, 4.40433F, -3.38794F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(43.087F, 6.61229F, -5.08638F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(46.11585F, 8.80774F, -6.77519F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(49.29333F, 11.56083F, -8.89294F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(52.4432F, 12.95469F, -9.96515F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667F, KeyframeAnimations.m_253186_(49.0447F, 12.87013F, -9.9104F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.88333F, KeyframeAnimations.m_253186_(48.18849F, 11.54312F, -8.9932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(47.37718F, 9.10545F, -7.30334F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667F, KeyframeAnimations.m_253186_(45.79855F, 5.96195F, -5.11506F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333F, KeyframeAnimations.m_253186_(42.78103F, 2.51914F, -2.70382F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(38.22293F, -0.82287F, -0.34058F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667F, KeyframeAnimations.m_253186_(31.72543F, -3.65761F, 1.69925F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(23.18918F, -5.59131F, 3.14822F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.01667F, KeyframeAnimations.m_253186_(5.65884F, -7.02528F, 4.35802F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-0.86576F, -6.57102F, 4.10688F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-11.43399F, -5.02898F, 3.14312F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-15.28021F, -4.34747F, 2.71717F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-17.50787F, -3.84373F, 2.40233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-17.98625F, -3.60735F, 2.25459F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-11.37241F, -1.3145F, 0.82156F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.31667F, KeyframeAnimations.m_253186_(-9.18992F, -0.11287F, 0.07054F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-7.94923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.47261F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for front_toe_r_m1. Its keys hold (0, 0, 0) at both 0.0 and 0.71667, so the
     * toe stays still until 0.73333, late in the paw's forward swing.
     */
    private static void addPounceFrontToeRM1Rotation(AnimationDefinition.Builder pBuilder) {
        // At every key, y is -2.6 times x and z is -0.4 times x, so the toe turns about one fixed
        // tilted axis. For example, x = 2.16 at 0.75 gives y = -5.616 and z = -0.864, and the 10.0
        // peak at 0.83333 gives (10, -26, -4). The peak holds almost unchanged until 0.98333, then
        // falls to about 0.05 by 1.38333, and the channel stays flat until the zero key at 2.2.
        pBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, -1.26281F, -0.19428F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, -5.616F, -0.864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78333F, KeyframeAnimations.m_253186_(6.95213F, -18.07553F, -2.78085F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, -23.296F, -3.584F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(9.96747F, -25.91543F, -3.98699F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, -26.0F, -4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(9.99341F, -25.98286F, -3.99736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, -25.42044F, -3.91084F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(8.62638F, -22.42858F, -3.45055F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.18519F, -13.48148F, -2.07407F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, -10.10309F, -1.55432F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.21667F, KeyframeAnimations.m_253186_(3.00673F, -7.81749F, -1.20269F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.66021F, -1.71654F, -0.26408F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, -0.12561F, -0.01932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Second channel under the same front_toe_r_m1 string, passing f_232250_ and m_253126_ instead
     * of the rotation pair, so the toe also shifts along x while it turns.
     */
    private static void addPounceFrontToeRM1Position(AnimationDefinition.Builder pBuilder) {
        // Each x offset here is 0.065 times the rotation x at the same time in the method above.
        // For example, 2.16 gives 0.1404 at 0.75, 10.0 gives the 0.65 peak at 0.83333, and 3.8858
        // gives 0.25258 at 1.13333. This array has only nine keys, so between shared times its
        // curve need not track the rotation exactly. Keeping that ratio when editing either array
        // keeps the slide and the turn in step.
        pBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.1404F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.5824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.63551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.25258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253126_(0.00314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for the middle toe, front_toe_r_0, with the same still start up to 0.71667
     * and the same zero end at 2.2 as the other toes.
     */
    private static void addPounceFrontToeR0Rotation(AnimationDefinition.Builder pBuilder) {
        // Only x moves here, and at each of its times it equals the x of front_toe_r_m1 and
        // front_toe_r_p1, for instance 8.96 at 0.8 and 9.77709 at 1.0. It has no keys at 0.78333,
        // 0.81667, 0.98333, 1.03333, 1.1, 1.21667 or 1.33333, so between keys its x may differ
        // slightly from the outer toes'.
        pBuilder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Rotation channel for front_toe_r_p1, using the same times and x values as front_toe_r_m1.
     */
    private static void addPounceFrontToeRP1Rotation(AnimationDefinition.Builder pBuilder) {
        // The y and z values are those of front_toe_r_m1 with the sign flipped, so y = 2.6x and z
        // = 0.4x. At the 0.83333 peak this gives (10, 26, 4) against the m1 toe's (10, -26, -4),
        // turning the two outer toes in opposite directions about y and z. Any edit to one of
        // these two arrays needs the matching sign-flipped edit in the other to keep them
        // symmetric.
        pBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(0.48569F, 1.26281F, 0.19428F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.16F, 5.616F, 0.864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78333F, KeyframeAnimations.m_253186_(6.95213F, 18.07553F, 2.78085F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(8.96F, 23.296F, 3.584F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(9.96747F, 25.91543F, 3.98699F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(10.0F, 26.0F, 4.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(9.99341F, 25.98286F, 3.99736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(9.77709F, 25.42044F, 3.91084F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(8.62638F, 22.42858F, 3.45055F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.18519F, 13.48148F, 2.07407F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253186_(3.8858F, 10.10309F, 1.55432F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.21667F, KeyframeAnimations.m_253186_(3.00673F, 7.81749F, 1.20269F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(0.66021F, 1.71654F, 0.26408F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253186_(0.04831F, 0.12561F, 0.01932F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Position channel for front_toe_r_p1, added under the same string as its rotation channel and
     * with the same f_232250_ and m_253126_ pair used for front_toe_r_m1.
     */
    private static void addPounceFrontToeRP1Position(AnimationDefinition.Builder pBuilder) {
        // Offsets are the front_toe_r_m1 values negated, reaching -0.65 at 0.83333 against that
        // toe's 0.65, so the two outer toes shift along x in opposite directions. The zero keys at
        // 0.0, 0.71667 and 2.2 match the rotation channel's, so the slide and the turn start and
        // end together.
        pBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.71667F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(-0.1404F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(-0.5824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253126_(-0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(-0.63551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.13333F, KeyframeAnimations.m_253126_(-0.25258F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.38333F, KeyframeAnimations.m_253126_(-0.00314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/*
 * Three private static helpers each add one keyframed channel to an AnimationDefinition.Builder
 * passed in by the caller, one each for the parts hind_leg_r, hind_shin_r and hind_paw_r. The
 * builder is the only state they touch. Each call adds exactly one channel, so calling a helper
 * twice gives the builder two channels under the same part name. All three channels share a
 * timeline from 0 to 2.2 seconds, the same target f_232251_ and the same interpolation f_232229_,
 * and all three return to zero at 1.7 seconds. Their values are tuned against each other, so
 * editing one part's keyframes without the others changes how the hind leg chain lines up.
 */
/*
 * Helper methods that add the right hind-leg rotation channels for the pounce
 * animation to a builder.
 */
    /**
     * Writes the hind_leg_r channel. The first component rises to 22 at 0.25 s, dips to 19.8 at
     * 0.3 s, climbs to a peak of about 65.99 at 0.61667 s and falls to about 21.37 at 0.93333 s.
     * It then rises again to 36 at 1.1 s and eases to 0 by 1.7 s. The second component is always
     * 0. The third keeps a fixed ratio to the first at the start (22 and 4, then 19.8 and 3.6), is
     * held at 0 from 0.4 s to 0.86667 s, and peaks at 7 at 1.1 s. From 1.1 s on it stays near
     * seven thirty-sixths of the first, for example 16.42008 × 7/36 ≈ 3.19279 at 1.26667 s.
     */
    private static void addPounceHindLegRRotation(AnimationDefinition.Builder builder) {
        // Keyframes must stay in ascending time order, because the channel is sampled by finding
        // the two keyframes on either side of the current time. The keyframe at 0 s and the zero
        // pair at 1.7 s and 2.2 s give a rest pose at both ends, with the last half second held
        // still. Times are multiples of 1/60 s written to five decimals, so 0.03333 and 0.21667
        // stand for 2 and 13 sixtieths.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(1.06883f, 0f, 0.19433f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(3.85931f, 0f, 0.70169f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(16.29669f, 0f, 2.96303f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(20.93117f, 0f, 3.80567f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(22.0f, 0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(19.8f, 0f, 3.6f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(20.56253f, 0f, 3.33323f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.45222f, 0f, 1.8f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(35.16153f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(36.29921f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(37.98341f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(44.57317f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(61.14665f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(64.01659f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(65.70079f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(65.98742f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(65.3574f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(63.26277f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(60.03348f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(43.0415f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(39.58818f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(37.17987f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.81667f, KeyframeAnimations.m_253186_(33.8364f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(28.67165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(21.94808f, 0f, 0.13778f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(21.36845f, 0f, 0.51842f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.03125f, 0f, 1.09375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.98333f, KeyframeAnimations.m_253186_(25.04142f, 0f, 2.63293f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(33.06597f, 0f, 5.90625f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.62267f, 0f, 6.86222f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(36.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, 6.93236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, 6.45059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, 5.63806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, 3.19279f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, 2.22991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, 1.74976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, 0.28546f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Writes the hind_shin_r channel, whose first component is always zero or negative. It bends
     * to -46 at 0.25 s, relaxes to about -21.49 at 0.4 s, reaches its deepest value of about
     * -78.98 at 0.61667 s, bends again to -72 at 1.1 s, and returns to 0 at 1.7 s. Its extremes
     * line up with the other two parts: at 0.25 s the first components of leg, shin and paw give
     * 22 - 46 + 24 = 0, and at 1.1 s they give 36 - 72 + 36 = 0. The second component is always 0.
     * The third peaks at 7 at both 0.25 s and 1.1 s.
     */
    private static void addPounceHindShinRRotation(AnimationDefinition.Builder builder) {
        // At every time from 1.26667 s that this channel shares with hind_leg_r, the first
        // component is minus twice the leg's (16.42008 gives -32.84016, 8.99874 gives -17.99749)
        // and the third equals the leg's third (3.19279, 1.74976). The extra keyframes at 1.3,
        // 1.33333 and 1.38333 s sit on the same curve. As a result, leg plus shin plus paw stays
        // at zero through the settle. Editing these rows without the matching rows of the other
        // two channels breaks that balance.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.5863f, 0f, 0.08922f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-4.784f, 0f, 0.728f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333f, KeyframeAnimations.m_253186_(-11.92511f, 0f, 1.81469f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-29.808f, 0f, 4.536f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.18333f, KeyframeAnimations.m_253186_(-37.93054f, 0f, 5.77204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(-43.76517f, 0f, 6.65992f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-45.4137f, 0f, 6.91078f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-46.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-39.6948f, 0f, 5.83316f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-35.5039f, 0f, 4.66695f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-25.17995f, 0f, 1.63305f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-21.81517f, 0f, 0.46684f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-21.4876f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-22.56849f, 0f, 0.04189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-25.76849f, 0f, 0.27768f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-31.22136f, 0f, 0.67947f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-38.28903f, 0f, 1.20024f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-62.71097f, 0f, 2.99976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-69.77864f, 0f, 3.52053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-75.23151f, 0f, 3.92232f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-78.43151f, 0f, 4.15811f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-78.97609f, 0f, 4.19824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-78.41783f, 0f, 4.17942f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-74.34184f, 0f, 4.09008f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-61.18062f, 0f, 3.78842f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-56.08299f, 0f, 3.6238f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-48.38455f, 0f, 3.35236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-40.97064f, 0f, 3.02424f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-40.79612f, 0f, 3.12908f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-42.42187f, 0f, 3.39062f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-45.25169f, 0f, 3.77375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-61.93332f, 0f, 5.81883f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-69.06176f, 0f, 6.65799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-71.21221f, 0f, 6.90859f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-72.0f, 0f, 7.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-71.30432f, 0f, 6.93236f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-69.3539f, 0f, 6.74274f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-62.49298f, 0f, 6.07571f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(-32.84016f, 0f, 3.19279f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-25.33333f, 0f, 2.46296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-22.93617f, 0f, 2.22991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-21.71462f, 0f, 2.11114f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.38333f, KeyframeAnimations.m_253186_(-20.73658f, 0f, 2.01606f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(-17.99749f, 0f, 1.74976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(-5.33548f, 0f, 0.51873f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-1.94805f, 0f, 0.18939f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Writes the hind_paw_r channel, where only the first component moves; the other two are
     * always 0. It rises to 24 at 0.25 s, crosses zero near 0.36667 s and reaches about -7.81 at
     * 0.4 s. It then climbs back to about 14.72 by 0.75 s and to 36 at 1.1 s, and returns to 0 at
     * 1.7 s. From 1.1 s on its rows repeat hind_leg_r's first component keyframe for keyframe, for
     * example 35.65216 at 1.11667 s, 16.42008 at 1.26667 s and 1.46809 at 1.61667 s.
     */
    private static void addPounceHindPawRRotation(AnimationDefinition.Builder builder) {
        // Because the paw's tail copies the leg's and the shin's tail is minus twice it, changing
        // any one of the three after 1.1 s on its own leaves the sum of their first components
        // away from zero during the settle. The shared final keyframe at 2.2 s keeps all three
        // channels the same length, so they finish together.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.3059f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(2.496f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333f, KeyframeAnimations.m_253186_(6.2218f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.18333f, KeyframeAnimations.m_253186_(19.78985f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667f, KeyframeAnimations.m_253186_(22.834f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(24.0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(21.6f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.31667f, KeyframeAnimations.m_253186_(19.5039f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253186_(14.24263f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.34505f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-5.21662f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-7.81367f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-7.80053f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-4.76444f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(8.76444f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.80053f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.24236f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.72493f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667f, KeyframeAnimations.m_253186_(14.31545f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333f, KeyframeAnimations.m_253186_(15.0857f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667f, KeyframeAnimations.m_253186_(18.66165f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(32.16898f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.51224f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(36.0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/*
 * Adds one keyframed channel per tail bone to an AnimationDefinition.Builder that the caller
 * supplies, so the tail of the pounce is built by passing the same builder through the four
 * methods. The methods share no state and touch nothing but that builder. All four channels start
 * and end at a zero vector, at 0.0 and 2.2 seconds, and carry nearly the same curve. Each bone's
 * copy is shifted about 0.033 seconds later than the bone before it, so a swing begins at tail_1
 * and travels down to tail_tip. The second vector component is 0.0 in every keyframe.
 */
/**
 * Builds pounce animations. The methods here add the rotation channels for the tail bones.
 */
    /**
     * Writes into the given builder and returns nothing, so the caller keeps the builder and
     * whatever it builds from it. tail_1 leads the chain and its extremes come first: its first
     * component reaches 13.0 at 0.45 seconds and its lowest value, -7.96895, at 0.98333 seconds,
     * while tail_2 reaches the matching points at 0.48333 and 1.01667.
     */
    private static void addPounceTail1Rotation(AnimationDefinition.Builder builder) {
        // Twenty-six keyframes in strictly ascending time, all using the same interpolation
        // constant f_232229_; any keyframe added here should keep that order. The first component
        // dips negative, rises to about 13, falls to about -8, rises to about 5 and returns to
        // rest. The third component climbs to about 3.0, drops to about -4.7 near 0.98 seconds and
        // rises to about 4.0 before settling. Only this bone has an extra keyframe at 1.58333
        // seconds, holding (-1.71387, 0, 0.0184) before the near-zero value at 1.81667.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-1.14476F, 0.0F, 0.06201F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-6.05371F, 0.0F, 0.49057F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-6.92779F, 0.0F, 0.8122F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.28333F, KeyframeAnimations.m_253186_(-6.16942F, 0.0F, 0.89994F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.31667F, KeyframeAnimations.m_253186_(-2.7237F, 0.0F, 1.08193F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(9.57384F, 0.0F, 1.55768F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333F, KeyframeAnimations.m_253186_(12.56515F, 0.0F, 1.74895F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(13.0F, 0.0F, 1.84342F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(12.28457F, 0.0F, 2.20509F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(8.99125F, 0.0F, 2.77778F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.76667F, KeyframeAnimations.m_253186_(7.13497F, 0.0F, 2.9974F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(3.85158F, 0.0F, 2.13921F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-6.051F, 0.0F, -4.52516F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.98333F, KeyframeAnimations.m_253186_(-7.96895F, 0.0F, -4.71783F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.01667F, KeyframeAnimations.m_253186_(-7.55408F, 0.0F, -3.51612F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-5.96875F, 0.0F, -1.71375F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.62963F, 0.0F, 3.54358F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.44141F, 0.0F, 3.97365F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.23333F, KeyframeAnimations.m_253186_(4.99683F, 0.0F, 3.8229F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.83244F, 0.0F, 3.207F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-0.41127F, 0.0F, 1.62105F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.48333F, KeyframeAnimations.m_253186_(-1.92324F, 0.0F, 0.7545F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.58333F, KeyframeAnimations.m_253186_(-1.71387F, 0.0F, 0.0184F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.81667F, KeyframeAnimations.m_253186_(-0.05096F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Second bone in the chain. Its curve matches tail_1 shifted later by roughly 0.033 seconds,
     * so the low point moves from 0.98333 to 1.01667 seconds. Retiming one bone without the others
     * breaks that even lag down the tail.
     */
    private static void addPounceTail2Rotation(AnimationDefinition.Builder builder) {
        // Twenty-five keyframes. The last near-zero key sits at 1.85 seconds with first component
        // -0.056, and every component is 0.0 at 2.2 seconds. That is the same end time as the
        // other bones, so the whole tail comes to rest together. Peaks differ slightly from
        // tail_1: 12.99539 instead of 13.0 for the high point, and -7.95178 for the low one.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-0.63569F, 0.0F, 0.03313F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-6.00536F, 0.0F, 0.48324F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-6.95918F, 0.0F, 0.80354F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.31667F, KeyframeAnimations.m_253186_(-6.27886F, 0.0F, 0.89109F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-2.94256F, 0.0F, 1.07264F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41667F, KeyframeAnimations.m_253186_(7.10042F, 0.0F, 1.45195F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(11.21403F, 0.0F, 1.64403F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.48333F, KeyframeAnimations.m_253186_(12.99539F, 0.0F, 1.83401F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(12.31675F, 0.0F, 2.19646F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(8.68325F, 0.0F, 2.82359F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(7.20824F, 0.0F, 2.99671F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(3.98794F, 0.0F, 2.21022F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-5.94543F, 0.0F, -4.46787F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.01667F, KeyframeAnimations.m_253186_(-7.95178F, 0.0F, -4.75524F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-7.60621F, 0.0F, -3.59375F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-6.06956F, 0.0F, -1.81255F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.18333F, KeyframeAnimations.m_253186_(1.5084F, 0.0F, 3.49418F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.23333F, KeyframeAnimations.m_253186_(4.38064F, 0.0F, 3.97781F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.26667F, KeyframeAnimations.m_253186_(4.9992F, 0.0F, 3.83328F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.31667F, KeyframeAnimations.m_253186_(4.32904F, 0.0F, 3.4103F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-0.88194F, 0.0F, 1.41253F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-1.9992F, 0.0F, 0.5897F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.056F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Third bone, lagging tail_2 by about another 0.033 seconds: its high point is at 0.51667
     * seconds and its low point at 1.05, against 0.48333 and 1.01667 for tail_2.
     */
    private static void addPounceTail3Rotation(AnimationDefinition.Builder builder) {
        // Twenty-five keyframes. The first component hits exactly 5.0 at 1.3 seconds, the top of
        // the second upward swing. The third component reaches its lowest, -4.79038, at 1.05
        // seconds. Its last non-zero key, -0.06126 at 1.88333, continues the even step from
        // 1.81667 on tail_1 and 1.85 on tail_2.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.11667F, KeyframeAnimations.m_253186_(-0.59566F, 0.0F, 0.03094F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-5.95639F, 0.0F, 0.476F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-6.98179F, 0.0F, 0.79491F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-5.05262F, 0.0F, 0.97184F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.85625F, 0.0F, 1.15658F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.46667F, KeyframeAnimations.m_253186_(9.15752F, 0.0F, 1.53848F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.38183F, 0.0F, 1.72996F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(12.98179F, 0.0F, 1.82464F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(12.34835F, 0.0F, 2.1878F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.73333F, KeyframeAnimations.m_253186_(8.71543F, 0.0F, 2.81872F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(7.27861F, 0.0F, 2.99595F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.88333F, KeyframeAnimations.m_253186_(4.12293F, 0.0F, 2.2787F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-5.83705F, 0.0F, -4.40741F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-7.93081F, 0.0F, -4.79038F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-7.65535F, 0.0F, -3.66982F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-6.16785F, 0.0F, -1.91015F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.21667F, KeyframeAnimations.m_253186_(1.3867F, 0.0F, 3.44288F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.26667F, KeyframeAnimations.m_253186_(4.31747F, 0.0F, 3.9816F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 3.84343F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(4.36874F, 0.0F, 3.42771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.83244F, 0.0F, 1.43548F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.56667F, KeyframeAnimations.m_253186_(-1.99683F, 0.0F, 0.6072F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.88333F, KeyframeAnimations.m_253186_(-0.06126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Last bone of the chain, so its swings come latest: high point at 0.56667 seconds, low point
     * at 1.08333, and final near-zero key at 1.91667, each about 0.033 seconds after tail_3.
     */
    private static void addPounceTailTipRotation(AnimationDefinition.Builder builder) {
        // Only twenty-three keyframes. Nothing lies between 0.56667 and 0.86667 seconds, so across
        // those 0.3 seconds the first component goes from 12.97467 to 7.34565 and the third from
        // 1.90883 to 2.99511 through the interpolation alone. The other bones carry two extra keys
        // in the matching stretch. The earliest movement is also the smallest, -0.23121 at 0.13333
        // seconds, since this bone starts last.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13333F, KeyframeAnimations.m_253186_(-0.23121F, 0.0F, 0.01159F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-5.90625F, 0.0F, 0.46875F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-6.99539F, 0.0F, 0.78636F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.38333F, KeyframeAnimations.m_253186_(-6.47749F, 0.0F, 0.87336F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-3.36716F, 0.0F, 1.05417F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(10.88654F, 0.0F, 1.62489F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333F, KeyframeAnimations.m_253186_(12.27886F, 0.0F, 1.72042F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667F, KeyframeAnimations.m_253186_(12.97467F, 0.0F, 1.90883F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667F, KeyframeAnimations.m_253186_(7.34565F, 0.0F, 2.99511F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667F, KeyframeAnimations.m_253186_(4.2557F, 0.0F, 2.34419F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-5.72653F, 0.0F, -4.34419F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-7.90619F, 0.0F, -4.82298F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-7.70119F, 0.0F, -3.74385F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-6.26474F, 0.0F, -2.00768F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.26311F, 0.0F, 3.38911F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(4.25121F, 0.0F, 3.98506F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.33333F, KeyframeAnimations.m_253186_(4.99812F, 0.0F, 3.85329F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.97826F, 0.0F, 3.26456F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-0.78217F, 0.0F, 1.45851F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.99289F, 0.0F, 0.625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.91667F, KeyframeAnimations.m_253186_(-0.06671F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addPounceJawRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 2 on axis x
        // (half the typical peak of jaw in the other states).
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.23687f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.37516f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.62645f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.60601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(1.85731f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(1.9956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.72684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.56318f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.37065f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.2772f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.10269f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.57746f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-0.94631f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.08986f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(-1.1214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.14097f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-1.31297f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(-1.36599f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-1.55756f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.54485f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-1.36538f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-0.01945f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.32682f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.00696f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceEarLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 2.48 on axis z
        // (half the typical peak of ear_l in the other states).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.29414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.46586f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.77791f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.9943f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.30634f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.47807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.48353f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.14433f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.69934f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.46026f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.34421f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.12752f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.71708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.17509f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.35335f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.39252f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.41681f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.6304f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.69624f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.93413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.91834f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.69548f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.02415f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.40584f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.00864f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceHornLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0 on axis x
        // (half the typical peak of horn_l in the other states).
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceManeLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 2.8 on axis z
        // (half the typical peak of mane_l in the other states).
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.3315f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.52504f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.87673f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.24764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.59933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.79287f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.79903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.41673f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.78818f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.51873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.38794f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.14372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.80817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.32437f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.52527f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.56942f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.5968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.83752f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.91172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.17983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.16203f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.91087f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.02722f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.45739f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.00974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_leg_r (x kept, y and z negated).
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-1.02025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-3.68389f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-15.55593f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-18.816f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-20.73234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-21.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-20.45537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-18.9f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-16.64474f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-10.96773f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(4.16396f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(10.35918f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(13.47859f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667f, KeyframeAnimations.m_253186_(13.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(14.62498f, -0.23315f, 0.17935f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(17.17382f, -0.95347f, 0.73344f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(22.96075f, -2.6426f, 2.03276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(25.8522f, -3.96737f, 3.05183f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(27.66951f, -5.28464f, 4.06511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(29.576f, -6.9365f, 5.33576f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(31.46592f, -7.77281f, 5.97909f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(29.42682f, -7.72208f, 5.94624f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(28.91309f, -6.92587f, 5.39592f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(28.42631f, -5.46327f, 4.382f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(27.47913f, -3.57717f, 3.06904f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(25.66862f, -1.51148f, 1.62229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.93376f, 0.49372f, 0.20435f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(19.03526f, 2.19457f, -1.01955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(13.91351f, 3.35479f, -1.88893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(3.3953f, 4.21517f, -2.61481f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.51946f, 3.94261f, -2.46413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-6.86039f, 3.01739f, -1.88587f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-9.16813f, 2.60848f, -1.6303f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-10.50472f, 2.30624f, -1.4414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-10.79175f, 2.16441f, -1.35275f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-6.82345f, 0.7887f, -0.49294f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-5.51395f, 0.06772f, -0.04232f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-4.76954f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.28357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_shin_r (x kept, y and z negated).
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.61215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-2.21033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-9.33356f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-11.2896f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-12.4394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-12.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-12.27322f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-11.34f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-9.98684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-6.58064f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(2.49838f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(6.21551f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(8.08715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667f, KeyframeAnimations.m_253186_(8.28f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(8.77499f, -0.13989f, 0.10761f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(10.30429f, -0.57208f, 0.44006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(13.77645f, -1.58556f, 1.21966f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(15.51132f, -2.38042f, 1.8311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(16.60171f, -3.17079f, 2.43907f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(17.7456f, -4.1619f, 3.20146f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(18.87955f, -4.66369f, 3.58745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(17.65609f, -4.63325f, 3.56774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(17.34786f, -4.15552f, 3.23755f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(17.05578f, -3.27796f, 2.6292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(16.48748f, -2.1463f, 1.84142f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(15.40117f, -0.90689f, 0.97338f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(13.76025f, 0.29623f, 0.12261f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(11.42115f, 1.31674f, -0.61173f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(8.3481f, 2.01287f, -1.13336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(2.03718f, 2.5291f, -1.56889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.31167f, 2.36557f, -1.47848f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-4.11624f, 1.81043f, -1.13152f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-5.50088f, 1.56509f, -0.97818f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-6.30283f, 1.38374f, -0.86484f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-6.47505f, 1.29865f, -0.81165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-4.09407f, 0.47322f, -0.29576f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-3.30837f, 0.04063f, -0.02539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-2.86172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.17014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_paw_r (x kept, y and z negated).
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-1.70042f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-6.13981f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-25.92655f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-31.36f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-34.5539f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-35.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-34.09228f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-31.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-27.74123f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-18.27955f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(6.93994f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(17.2653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(22.46431f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667f, KeyframeAnimations.m_253186_(23.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(24.37496f, -0.38858f, 0.29891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(28.62303f, -1.58912f, 1.2224f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(38.26792f, -4.40433f, 3.38794f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(43.087f, -6.61229f, 5.08638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(46.11585f, -8.80774f, 6.77519f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(49.29333f, -11.56083f, 8.89294f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(52.4432f, -12.95469f, 9.96515f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(49.0447f, -12.87013f, 9.9104f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(48.18849f, -11.54312f, 8.9932f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(47.37718f, -9.10545f, 7.30334f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(45.79855f, -5.96195f, 5.11506f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(42.78103f, -2.51914f, 2.70382f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(38.22293f, 0.82287f, 0.34058f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(31.72543f, 3.65761f, -1.69925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(23.18918f, 5.59131f, -3.14822f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(5.65884f, 7.02528f, -4.35802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.86576f, 6.57102f, -4.10688f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-11.43399f, 5.02898f, -3.14312f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-15.28021f, 4.34747f, -2.71717f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-17.50787f, 3.84373f, -2.40233f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-17.98625f, 3.60735f, -2.25459f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-11.37241f, 1.3145f, -0.82156f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-9.18992f, 0.11287f, -0.07054f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-7.94923f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.47261f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: same values as front_toe_r_m1, opposite to front_toe_l_p1 on y and z.
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.48569f, -1.26281f, -0.19428f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.16f, -5.616f, -0.864f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(6.95213f, -18.07553f, -2.78085f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(8.96f, -23.296f, -3.584f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(9.96747f, -25.91543f, -3.98699f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(10.0f, -26.0f, -4.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(9.99341f, -25.98286f, -3.99736f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(9.77709f, -25.42044f, -3.91084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(8.62638f, -22.42858f, -3.45055f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(5.18519f, -13.48148f, -2.07407f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(3.8858f, -10.10309f, -1.55432f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.21667f, KeyframeAnimations.m_253186_(3.00673f, -7.81749f, -1.20269f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.66021f, -1.71654f, -0.26408f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.38333f, KeyframeAnimations.m_253186_(0.04831f, -0.12561f, -0.01932f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontToeLM1Position(AnimationDefinition.Builder builder) {
        // Restored channel: same values as front_toe_r_m1, opposite to front_toe_l_p1 on x.
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.1404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.5824f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253126_(0.65f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.63551f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253126_(0.25258f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.38333f, KeyframeAnimations.m_253126_(0.00314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_shin_r (x kept, y and z negated).
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.5863f, 0.0f, -0.08922f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-4.784f, 0.0f, -0.728f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.08333f, KeyframeAnimations.m_253186_(-11.92511f, 0.0f, -1.81469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-29.808f, 0.0f, -4.536f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.18333f, KeyframeAnimations.m_253186_(-37.93054f, 0.0f, -5.77204f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21667f, KeyframeAnimations.m_253186_(-43.76517f, 0.0f, -6.65992f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-45.4137f, 0.0f, -6.91078f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-46.0f, 0.0f, -7.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-39.6948f, 0.0f, -5.83316f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-35.5039f, 0.0f, -4.66695f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-25.17995f, 0.0f, -1.63305f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-21.81517f, 0.0f, -0.46684f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-21.4876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-22.56849f, 0.0f, -0.04189f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(-25.76849f, 0.0f, -0.27768f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-31.22136f, 0.0f, -0.67947f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-38.28903f, 0.0f, -1.20024f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-62.71097f, 0.0f, -2.99976f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-69.77864f, 0.0f, -3.52053f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-75.23151f, 0.0f, -3.92232f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-78.43151f, 0.0f, -4.15811f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-78.97609f, 0.0f, -4.19824f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-78.41783f, 0.0f, -4.17942f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-74.34184f, 0.0f, -4.09008f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-61.18062f, 0.0f, -3.78842f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-56.08299f, 0.0f, -3.6238f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-48.38455f, 0.0f, -3.35236f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-40.97064f, 0.0f, -3.02424f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(-40.79612f, 0.0f, -3.12908f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-42.42187f, 0.0f, -3.39062f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(-45.25169f, 0.0f, -3.77375f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-61.93332f, 0.0f, -5.81883f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-69.06176f, 0.0f, -6.65799f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-71.21221f, 0.0f, -6.90859f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-72.0f, 0.0f, -7.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-71.30432f, 0.0f, -6.93236f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-69.3539f, 0.0f, -6.74274f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-62.49298f, 0.0f, -6.07571f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(-32.84016f, 0.0f, -3.19279f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-25.33333f, 0.0f, -2.46296f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-22.93617f, 0.0f, -2.22991f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(-21.71462f, 0.0f, -2.11114f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.38333f, KeyframeAnimations.m_253186_(-20.73658f, 0.0f, -2.01606f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(-17.99749f, 0.0f, -1.74976f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.58333f, KeyframeAnimations.m_253186_(-5.33548f, 0.0f, -0.51873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(-1.94805f, 0.0f, -0.18939f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceHindPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_paw_r (x kept, y and z negated).
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.3059f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(2.496f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.08333f, KeyframeAnimations.m_253186_(6.2218f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.18333f, KeyframeAnimations.m_253186_(19.78985f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21667f, KeyframeAnimations.m_253186_(22.834f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(21.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(19.5039f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(14.24263f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.34505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-5.21662f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-7.81367f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-7.80053f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48333f, KeyframeAnimations.m_253186_(-4.76444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(8.76444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.80053f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.24236f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.72493f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(14.31545f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(15.0857f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(18.66165f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(32.16898f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(35.51224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(36.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(35.65216f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(33.17448f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(28.99575f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(16.42008f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(11.46808f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(8.99874f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.61667f, KeyframeAnimations.m_253186_(1.46809f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceEarRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_l (x kept, y and z negated).
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.29414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.46586f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.77791f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.9943f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.30634f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.47807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.48353f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.14433f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.69934f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.46026f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.34421f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.12752f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.71708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.17509f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.35335f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.39252f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.41681f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.6304f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.69624f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.93413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.91834f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.69548f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.02415f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.40584f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.00864f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceHornRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of horn_l (x kept, y and z negated).
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceManeRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of mane_l (x kept, y and z negated).
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.3315f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.52504f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.87673f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.24764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.59933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.79287f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.79903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.41673f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.78818f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.51873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.38794f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.14372f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.80817f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.32437f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.52527f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.56942f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.5968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.83752f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.91172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.17983f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -2.16203f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.91087f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.02722f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.45739f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.00974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_paw_r scaled by 0.6.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-1.02025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-3.68389f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-15.55593f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-18.816f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-20.73234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-21.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-20.45537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-18.9f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-16.64474f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-10.96773f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(4.16396f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(10.35918f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(13.47859f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667f, KeyframeAnimations.m_253186_(13.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(14.62498f, 0.23315f, -0.17935f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(17.17382f, 0.95347f, -0.73344f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(22.96075f, 2.6426f, -2.03276f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(25.8522f, 3.96737f, -3.05183f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(27.66951f, 5.28464f, -4.06511f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(29.576f, 6.9365f, -5.33576f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(31.46592f, 7.77281f, -5.97909f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(29.42682f, 7.72208f, -5.94624f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(28.91309f, 6.92587f, -5.39592f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(28.42631f, 5.46327f, -4.382f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(27.47913f, 3.57717f, -3.06904f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(25.66862f, 1.51148f, -1.62229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(22.93376f, -0.49372f, -0.20435f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(19.03526f, -2.19457f, 1.01955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(13.91351f, -3.35479f, 1.88893f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(3.3953f, -4.21517f, 2.61481f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.51946f, -3.94261f, 2.46413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-6.86039f, -3.01739f, 1.88587f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-9.16813f, -2.60848f, 1.6303f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-10.50472f, -2.30624f, 1.4414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-10.79175f, -2.16441f, 1.35275f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-6.82345f, -0.7887f, 0.49294f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-5.51395f, -0.06772f, 0.04232f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-4.76954f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.28357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addPounceFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_leg_r scaled by 0.6.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.61215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-2.21033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-9.33356f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-11.2896f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-12.4394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-12.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(-12.27322f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-11.34f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-9.98684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-6.58064f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(2.49838f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(6.21551f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(8.08715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667f, KeyframeAnimations.m_253186_(8.28f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(8.77499f, 0.13989f, -0.10761f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(10.30429f, 0.57208f, -0.44006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(13.77645f, 1.58556f, -1.21966f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(15.51132f, 2.38042f, -1.8311f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(16.60171f, 3.17079f, -2.43907f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(17.7456f, 4.1619f, -3.20146f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(18.87955f, 4.66369f, -3.58745f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(17.65609f, 4.63325f, -3.56774f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.88333f, KeyframeAnimations.m_253186_(17.34786f, 4.15552f, -3.23755f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(17.05578f, 3.27796f, -2.6292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.91667f, KeyframeAnimations.m_253186_(16.48748f, 2.1463f, -1.84142f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(15.40117f, 0.90689f, -0.97338f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(13.76025f, -0.29623f, -0.12261f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(11.42115f, -1.31674f, 0.61173f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(8.3481f, -2.01287f, 1.13336f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(2.03718f, -2.5291f, 1.56889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-0.31167f, -2.36557f, 1.47848f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-4.11624f, -1.81043f, 1.13152f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-5.50088f, -1.56509f, 0.97818f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-6.30283f, -1.38374f, 0.86484f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-6.47505f, -1.29865f, 0.81165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(-4.09407f, -0.47322f, 0.29576f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667f, KeyframeAnimations.m_253186_(-3.30837f, -0.04063f, 0.02539f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-2.86172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.17014f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }
}
