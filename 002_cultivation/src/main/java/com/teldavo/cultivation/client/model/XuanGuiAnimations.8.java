package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for the death and spirit shell animations. Each helper adds one channel for one
 * bone to the builder it is given, and several helpers can target the same bone, such as rotation
 * and position for leg_FL. Keys within a channel must run in ascending time, and the bone strings
 * must match the model's part names exactly.
 */
public final class XuanGuiAnimations {

    // ── 死亡 ──

    private static void addDeathBodyPosition(AnimationDefinition.Builder b) {
        // The body rises 0.5 at 0.4 and then sinks to -2.2 by 1.8, a net drop of 2.2 from rest.
        // Every death channel takes its last key at 1.8, so a later key on any one bone would
        // leave the others holding their final pose.
        b.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253126_(0f, 0.5f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, -1.8f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, -2.2f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Left and right legs mirror each other by flipping the sign of the z angle: leg_FL ends at
     * -64 and leg_FR ends at 64. Change both together to keep the fall symmetric. The x angle
     * keeps the same sign on both sides.
     */
    private static void addDeathLegFLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-10f, 0f, -20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(18f, 0f, -58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(22f, 0f, -64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * This channel has no key at 0.0, unlike the other channels. Its first key is at 1.0, so
     * adding a zero key at 0.0 would change how the leg moves during the first second.
     */
    private static void addDeathLegFLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 0.339f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 0.597f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each foot turns against its leg on z. At 1.0, leg_FL is at -58 while foot_FL is at 29, which
     * keeps the foot partly back toward level as the leg splays.
     */
    private static void addDeathFootFLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(5f, 0f, 12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-9f, 0f, 29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11f, 0f, 25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Foot offsets are not mirrored between sides. FL reaches 1.487 and then 1.798, FR and BR both
     * use 1.000 and 1.400, and BL uses 1.089 and 1.968, so each foot has to be tuned on its own.
     */
    private static void addDeathFootFLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.487f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.798f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathLegFRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-10f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(18f, 0f, 58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(22f, 0f, 64f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootFRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(5f, 0f, -12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-9f, 0f, -29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-11f, 0f, -25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootFRPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_FR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.000f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.400f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Back legs swing x the opposite way to the front legs, going 8, then -18, then -22 against
     * -10, 18 and 22 in front, while keeping the same z mirror between left and right.
     */
    private static void addDeathLegBLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8f, 0f, -20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-18f, 0f, -58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-22f, 0f, -64f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * This channel holds a single key, at 1.8, the last time used in the death clip.
     */
    private static void addDeathLegBLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 0.29f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootBLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4f, 0f, 12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(9f, 0f, 29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(11f, 0f, 25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootBLPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BL",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.089f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.968f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathLegBRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("leg_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-18f, 0f, 58f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-22f, 0f, 64f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootBRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4f, 0f, -12f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(9f, 0f, -29f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(11f, 0f, -25.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathFootBRPosition(AnimationDefinition.Builder b) {
        b.m_232279_("foot_BR",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253126_(0f, 1.000f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253126_(0f, 1.400f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Neck and head move in step: a small positive x at 0.4 (9 and 4), then negative by 1.8 (-26
     * and -18). Only the neck adds a z tilt, reaching 5.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder b) {
        b.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-22f, 0f, 4f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-26f, 0f, 5f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathHeadRotation(AnimationDefinition.Builder b) {
        b.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(4f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-14f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-18f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * There is no key at 1.0, so tail_1 moves in one span from -12 at 0.4 to 18 at 1.8.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder b) {
        b.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-12f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(18f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * With only two keys, tail_2 moves in a single span over the whole clip, from 0 to 12.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder b) {
        b.m_232279_("tail_2",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(12f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Both whiskers share identical keys with no sign flip, unlike the legs. They go to 20 at 0.4,
     * then to -34 at 1.8.
     */
    private static void addDeathWhiskerLRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_L",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(20f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-34f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addDeathWhiskerRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("whisker_R",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(20f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-34f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // ── 魂贝护体 ──

    private static void addSpiritShellShellRotation(AnimationDefinition.Builder b) {
        // Every spirit shell channel has the same value at 0.0 and at 3.0, so the 3.0 cycle closes
        // without a jump. When retiming, keep the end key equal to the start key. Here the y angle
        // peaks at 2 at 1.5, halfway through.
        b.m_232279_("shell",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, 2f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Scale peaks at 0.9 with 1.035, which is 3.5% above the rest value of 1.0. It then eases to
     * 1.01 at 1.8 and returns to 1.0 at 3.0.
     */
    private static void addSpiritShellShellScale(AnimationDefinition.Builder b) {
        b.m_232279_("shell",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253004_(1.0f, 1.0f, 1.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253004_(1.035f, 1.035f, 1.035f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253004_(1.01f, 1.01f, 1.01f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253004_(1.0f, 1.0f, 1.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The body's rise of 0.350 peaks at 0.9, the same time as the shell's scale peak, so retiming
     * one channel means retiming the other to keep them together.
     */
    private static void addSpiritShellBodyPosition(AnimationDefinition.Builder b) {
        b.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253126_(0f, 0.350f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

}
