/*
 * Builds seven keyframe animation definitions, one for each stage of a fire feather's life, once
 * when the class is first initialized. Each create method makes a builder with a length in seconds
 * and sometimes calls m_232274_ on it. It then passes the builder to a run of private add methods,
 * each of which registers one AnimationChannel for a bone named by a string such as "core",
 * "feather_l" or "flash", and finally returns the result of m_232282_. No state is shared between
 * definitions. The rule tying them together is that every channel's last keyframe time equals the
 * length its create method passes to m_232275_.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 火羽生命周期动画。
 */
public final class FireFeatherAnimations {
    /**
     * Each constant is computed once by the static initializer, in declaration order. The create
     * methods touch only their own local builder, so reordering these fields changes no result.
     * SPAWN is 0.18 s long and is the only definition that adds a channel for "root".
     */
    public static final AnimationDefinition SPAWN = createSpawn();
    /**
     * FLIGHT is 0.48 s long and is one of the three definitions whose builder gets m_232274_. Each
     * of its channels ends on the same values it starts with.
     */
    public static final AnimationDefinition FLIGHT = createFlight();
    /**
     * IMPACT_ENTITY is 0.50 s long. Every bone except "flash" is pinned at 0.00 for the whole
     * length.
     */
    public static final AnimationDefinition IMPACT_ENTITY = createImpactEntity();
    /**
     * IMPACT_BLOCK uses the same keyframe values as IMPACT_ENTITY, but its length is 0.65 s
     * instead of 0.50 s. Only the final keyframe time of each channel differs between the two.
     */
    public static final AnimationDefinition IMPACT_BLOCK = createImpactBlock();
    /**
     * BURN is 0.80 s long and also gets m_232274_. Only its "flame" bone has channels that change
     * over time.
     */
    public static final AnimationDefinition BURN = createBurn();
    /**
     * RESIDUAL_FLAME matches BURN keyframe for keyframe, and even uses the same call order.
     * Editing one without the other makes the two stages differ.
     */
    public static final AnimationDefinition RESIDUAL_FLAME = createResidualFlame();
    /**
     * FADE is 0.40 s long. It is the only definition whose "flame" channel starts at 1.00 and ends
     * at 0.001 instead of returning to its start.
     */
    public static final AnimationDefinition FADE = createFade();

    /**
     * The class holds only constants and builder helpers. The private constructor, together with
     * the final modifier, means it is never instantiated or subclassed.
     */
    private FireFeatherAnimations() {
    }

    // ==================== 出生 ====================

    private static AnimationDefinition createSpawn() {
        // The 0.18f passed here equals the final keyframe time (0.180) of all seven spawn
        // channels. If this length or any of those last keyframes changes, the others must change
        // with it.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.18f);
        // Unlike the other six definitions, spawn adds a channel for "root" and none for "core" or
        // "tail".
        addSpawnRootScale(builder);
        // The two feather channels are mirror images on the second component. Left goes 38 → -8 →
        // 0 and right goes -38 → 8 → 0, at the same keyframe times.
        addSpawnFeatherLRotation(builder);
        addSpawnFeatherRRotation(builder);
        // The four effect bones (burst, scatter, flame, flash) are each held at a constant 0.001
        // for the full 0.18 s. This sets a fixed value for them during spawn.
        addSpawnBurstScale(builder);
        addSpawnScatterScale(builder);
        addSpawnFlameScale(builder);
        addSpawnFlashScale(builder);
        // All channels are added before m_232282_ builds the definition. The builder is a local,
        // so it is not kept after this return.
        return builder.m_232282_();
    }

    // ==================== 飞行 ====================

    private static AnimationDefinition createFlight() {
        // 0.48 s is exactly twelve 0.04 s keyframe steps. Every moving flight channel completes
        // one full wave over that span.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.48f);
        // m_232274_ is called only here, in createBurn and in createResidualFlame. In all three,
        // each channel's first and last keyframes are equal, so replaying from time zero has no
        // jump.
        builder.m_232274_();
        // Flight moves "core", both feathers and "tail". The four effect bones stay at 0.001, as
        // they do in spawn.
        addFlightCoreScale(builder);
        // Both feathers share timing and the size of their first component. They differ only in
        // the sign of the second component.
        addFlightFeatherLRotation(builder);
        addFlightFeatherRRotation(builder);
        // "tail" uses the same wave timing as the feathers, but its first component reaches 9
        // instead of 5.
        addFlightTailRotation(builder);
        // These four add calls register constant 0.001 channels ending at 0.480, matching the
        // 0.48f length above.
        addFlightBurstScale(builder);
        addFlightScatterScale(builder);
        addFlightFlameScale(builder);
        addFlightFlashScale(builder);
        // Flight adds no channel for "root", so the overshoot that spawn applies to "root" has no
        // counterpart here.
        return builder.m_232282_();
    }

    // ==================== 命中实体 ====================

    private static AnimationDefinition createImpactEntity() {
        // Every impact-entity channel spans 0.00 to 0.500, matching the 0.50f length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.50f);
        // The body bones and effect bones here are pinned at 0.00. Spawn, flight, burn, residual
        // flame and fade use 0.001 for at least some of these same bones.
        addImpactEntityCoreScale(builder);
        addImpactEntityFeatherLScale(builder);
        addImpactEntityFeatherRScale(builder);
        addImpactEntityTailScale(builder);
        // Burst and scatter get channels here even though they stay at 0.00 throughout. Each add
        // call registers one fixed-value channel.
        addImpactEntityBurstScale(builder);
        addImpactEntityScatterScale(builder);
        addImpactEntityFlameScale(builder);
        // "flash" is the only bone in this definition whose values change. Its curve finishes by
        // 0.075 s, and the remaining 0.425 s hold it at zero.
        addImpactEntityFlashScale(builder);
        // There is no m_232274_ call, unlike flight, burn and residual flame.
        return builder.m_232282_();
    }

    // ==================== 命中方块 ====================

    private static AnimationDefinition createImpactBlock() {
        // The 0.65f length exceeds impact-entity's 0.50f. The flash burst still ends at 0.075 s,
        // so here the zero hold lasts 0.575 s.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.65f);
        // The body and effect bones are pinned at 0.00 for the whole 0.65 s, just as in
        // impact-entity.
        addImpactBlockCoreScale(builder);
        addImpactBlockFeatherLScale(builder);
        addImpactBlockFeatherRScale(builder);
        addImpactBlockTailScale(builder);
        addImpactBlockBurstScale(builder);
        addImpactBlockScatterScale(builder);
        addImpactBlockFlameScale(builder);
        // The flash curve is value-for-value the same as addImpactEntityFlashScale. Only its
        // closing keyframe time differs.
        addImpactBlockFlashScale(builder);
        // Like SPAWN and FADE, this builder never receives m_232274_.
        return builder.m_232282_();
    }

    // ==================== 燃烧 ====================

    private static AnimationDefinition createBurn() {
        // 0.80 s holds two full cycles of the flame's x and z wobble, whose period is 0.4 s. It
        // holds one full cycle of its y wobble and of its sway, whose period is 0.8 s.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.80f);
        // Every burn channel starts and ends on equal values, which matches the m_232274_ call
        // here.
        builder.m_232274_();
        // "core", the feathers and "tail" are held at 0.001, while burst, scatter and flash are
        // held at 0.00.
        addBurnCoreScale(builder);
        addBurnFeatherLScale(builder);
        addBurnFeatherRScale(builder);
        addBurnTailScale(builder);
        addBurnBurstScale(builder);
        addBurnScatterScale(builder);
        // "flame" is the only bone in this definition that gets two channels, one for each of the
        // two targets. The rotation channel is added first.
        addBurnFlameRotation(builder);
        addBurnFlameScale(builder);
        addBurnFlashScale(builder);
        // The definition has nine channels over eight distinct bones, because "flame" is
        // registered twice.
        return builder.m_232282_();
    }

    // ==================== 残留火焰 ====================

    private static AnimationDefinition createResidualFlame() {
        // The length, the m_232274_ call and every keyframe below duplicate createBurn exactly.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.80f);
        builder.m_232274_();
        // The hold values follow the same pattern as burn: 0.001 for the body bones and 0.00 for
        // the effect bones.
        addResidualFlameCoreScale(builder);
        addResidualFlameFeatherLScale(builder);
        addResidualFlameFeatherRScale(builder);
        addResidualFlameTailScale(builder);
        addResidualFlameBurstScale(builder);
        addResidualFlameScatterScale(builder);
        // As in burn, "flame" receives two channels, and the f_232251_ channel is added before the
        // f_232252_ one.
        addResidualFlameFlameRotation(builder);
        addResidualFlameFlameScale(builder);
        addResidualFlameFlashScale(builder);
        // Nothing here differs from BURN except the name of each add method.
        return builder.m_232282_();
    }

    // ==================== 消散 ====================

    private static AnimationDefinition createFade() {
        // 0.40f matches the last keyframe of every fade channel. Fade is the only definition whose
        // "flame" shrinks toward its end.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.40f);
        // Body bones stay at 0.001 and effect bones at 0.00, the same split as in burn and
        // residual flame.
        addFadeCoreScale(builder);
        addFadeFeatherLScale(builder);
        addFadeFeatherRScale(builder);
        addFadeTailScale(builder);
        addFadeBurstScale(builder);
        addFadeScatterScale(builder);
        // "flame" is the only fade channel that changes over time. Fade has no f_232251_ channel
        // for it, so any sway is left out of this stage.
        addFadeFlameScale(builder);
        addFadeFlashScale(builder);
        // No m_232274_ call is made, so this is a one-pass sequence, like spawn and the impacts.
        return builder.m_232282_();
    }

    // ==================== 出生 通道添加 ====================

    private static void addSpawnRootScale(AnimationDefinition.Builder builder) {
        // "root" starts at 0.001, grows to 0.20 by 0.045 s and overshoots to 1.13 at 0.12 s. It
        // settles at 1.00 exactly at the 0.18 s length. Float and double literals can be mixed in
        // these calls because Java widens the float arguments.
        builder.m_232279_("root",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.045f, KeyframeAnimations.m_253004_(0.20f, 0.20f, 0.20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.120f, KeyframeAnimations.m_253004_(1.13f, 1.13f, 1.13f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Left feather twist: the second component swings from 38 past zero to -8 at 0.1 s, then
     * returns to 0 at 0.18 s. The other two components stay 0.
     */
    private static void addSpawnFeatherLRotation(AnimationDefinition.Builder builder) {
        // This channel uses f_232251_ with m_253186_ vectors, while spawn's other channels use
        // f_232252_ with m_253004_.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 38.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.100f, KeyframeAnimations.m_253186_(0.000f, -8.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of addSpawnFeatherLRotation: the same times with the second component negated (-38 →
     * 8 → 0).
     */
    private static void addSpawnFeatherRRotation(AnimationDefinition.Builder builder) {
        // Keep these three keyframe times (0, 0.1, 0.18) equal to the left feather's, or the two
        // feathers stop moving in step.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, -38.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.100f, KeyframeAnimations.m_253186_(0.000f, 8.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "burst" at a constant 0.001 on all axes from 0 to 0.18 s.
     */
    private static void addSpawnBurstScale(AnimationDefinition.Builder builder) {
        // The two keyframes carry equal values, so the channel's value never changes within spawn.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "scatter" at a constant 0.001 for the whole spawn.
     */
    private static void addSpawnScatterScale(AnimationDefinition.Builder builder) {
        // The end time of 0.180 must follow any change to the 0.18f length in createSpawn.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flame" at 0.001 throughout spawn. Later definitions raise it to 1.00 (burn, residual
     * flame, fade) or pin it at 0.00 (the impacts).
     */
    private static void addSpawnFlameScale(AnimationDefinition.Builder builder) {
        // Only an f_232252_ channel is added for "flame" in spawn. No f_232251_ channel is added
        // for it here.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flash" at 0.001 through spawn. Impacts animate it from 0.20 upward.
     */
    private static void addSpawnFlashScale(AnimationDefinition.Builder builder) {
        // Two equal keyframes at 0 and 0.18 keep the value fixed for the whole definition.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.180f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 飞行 通道添加 ====================

    private static void addFlightCoreScale(AnimationDefinition.Builder builder) {
        // The first two components follow 1 + 0.07·sin(30°·k) with k = time/0.04, while the third
        // stays 1.00. For example, k = 2 gives 0.07·0.86603 = 0.06062, which is 1.06062. There is
        // no keyframe at k = 6 (0.24 s), where the sine is zero. The flanking values 1.035 and
        // 0.965 at 0.20 and 0.28 average to exactly 1.00. The peak is 1.07 at 0.12 s and the
        // trough 0.93 at 0.36 s.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.04f, KeyframeAnimations.m_253004_(1.035f, 1.035f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.08f, KeyframeAnimations.m_253004_(1.06062f, 1.06062f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12f, KeyframeAnimations.m_253004_(1.07f, 1.07f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16f, KeyframeAnimations.m_253004_(1.06062f, 1.06062f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253004_(1.035f, 1.035f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.28f, KeyframeAnimations.m_253004_(0.965f, 0.965f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32f, KeyframeAnimations.m_253004_(0.93938f, 0.93938f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.36f, KeyframeAnimations.m_253004_(0.93f, 0.93f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253004_(0.93938f, 0.93938f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.44f, KeyframeAnimations.m_253004_(0.965f, 0.965f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.48f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The left feather follows x = -5·sin and y = +6·sin, using the same 30°-per-0.04 s steps as
     * the core. For example, k = 2 gives 5·0.86603 = 4.33013 and 6·0.86603 = 5.19615.
     */
    private static void addFlightFeatherLRotation(AnimationDefinition.Builder builder) {
        // The extremes are (-5, 6) at 0.12 s and (5, -6) at 0.36 s. As with the core, 0.24 s is
        // skipped, and the values at 0.20 and 0.28 are symmetric around zero.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.04f, KeyframeAnimations.m_253186_(-2.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.08f, KeyframeAnimations.m_253186_(-4.33013f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12f, KeyframeAnimations.m_253186_(-5.000f, 6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16f, KeyframeAnimations.m_253186_(-4.33013f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253186_(-2.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.28f, KeyframeAnimations.m_253186_(2.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32f, KeyframeAnimations.m_253186_(4.33013f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.36f, KeyframeAnimations.m_253186_(5.000f, -6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253186_(4.33013f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.48f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The right feather uses the same x wave as the left, -5·sin, but its y is negated to -6·sin.
     * Both feathers tilt together on x and turn opposite ways on y.
     */
    private static void addFlightFeatherRRotation(AnimationDefinition.Builder builder) {
        // For example, at 0.12 s this gives (-5, -6), against (-5, 6) for feather_l at the same
        // time.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.04f, KeyframeAnimations.m_253186_(-2.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.08f, KeyframeAnimations.m_253186_(-4.33013f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12f, KeyframeAnimations.m_253186_(-5.000f, -6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16f, KeyframeAnimations.m_253186_(-4.33013f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253186_(-2.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.28f, KeyframeAnimations.m_253186_(2.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32f, KeyframeAnimations.m_253186_(4.33013f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.36f, KeyframeAnimations.m_253186_(5.000f, 6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253186_(4.33013f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.48f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The tail follows x = -9·sin and y = +6·sin on the shared 0.04 s grid. At k = 2 this gives
     * 9·0.86603 = 7.79423, so its x swing is 1.8 times the feathers'.
     */
    private static void addFlightTailRotation(AnimationDefinition.Builder builder) {
        // Its y values match feather_l's exactly, so the tail and the left feather turn the same
        // way on y.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.04f, KeyframeAnimations.m_253186_(-4.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.08f, KeyframeAnimations.m_253186_(-7.79423f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12f, KeyframeAnimations.m_253186_(-9.000f, 6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16f, KeyframeAnimations.m_253186_(-7.79423f, 5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253186_(-4.500f, 3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.28f, KeyframeAnimations.m_253186_(4.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32f, KeyframeAnimations.m_253186_(7.79423f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.36f, KeyframeAnimations.m_253186_(9.000f, -6.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253186_(7.79423f, -5.19615f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.44f, KeyframeAnimations.m_253186_(4.500f, -3.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.48f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "burst" at a constant 0.001 across the whole 0.48 s flight.
     */
    private static void addFlightBurstScale(AnimationDefinition.Builder builder) {
        // The final keyframe at 0.480 matches the flight length. With equal endpoints, repeating
        // the sequence leaves this bone unchanged.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.480f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "scatter" at a constant 0.001 for the flight.
     */
    private static void addFlightScatterScale(AnimationDefinition.Builder builder) {
        // Like every flight channel, it ends at the 0.48 s length.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.480f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flame" at a constant 0.001 during flight, with no f_232251_ channel for it in this
     * stage.
     */
    private static void addFlightFlameScale(AnimationDefinition.Builder builder) {
        // Its endpoints at 0 and 0.48 s carry equal values.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.480f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flash" at a constant 0.001 during flight.
     */
    private static void addFlightFlashScale(AnimationDefinition.Builder builder) {
        // This is the last of flight's eight channels. All eight end at 0.480.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.480f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 命中实体 通道添加 ====================

    private static void addImpactEntityCoreScale(AnimationDefinition.Builder builder) {
        // Pins "core" at 0.00 from 0 to 0.5 s, where flight kept it close to 1.00.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "feather_l" at 0.00 for the whole impact. Here it uses an f_232252_ channel, where
     * flight used f_232251_.
     */
    private static void addImpactEntityFeatherLScale(AnimationDefinition.Builder builder) {
        // Both keyframes carry zeros on every axis.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "feather_r" at 0.00, matching the left feather.
     */
    private static void addImpactEntityFeatherRScale(AnimationDefinition.Builder builder) {
        // The end keyframe at 0.500 matches the 0.50f length.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "tail" at 0.00 for the impact.
     */
    private static void addImpactEntityTailScale(AnimationDefinition.Builder builder) {
        // Like the feathers here, "tail" gets only an f_232252_ channel in this definition.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "burst" at 0.00 for the impact, rather than the 0.001 it holds during spawn and flight.
     */
    private static void addImpactEntityBurstScale(AnimationDefinition.Builder builder) {
        // The two equal keyframes keep the value fixed for the full 0.5 s.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "scatter" at 0.00 for the impact.
     */
    private static void addImpactEntityScatterScale(AnimationDefinition.Builder builder) {
        // Ends at 0.500, like every impact-entity channel.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "flame" at 0.00 during the impact.
     */
    private static void addImpactEntityFlameScale(AnimationDefinition.Builder builder) {
        // Both keyframes hold zeros, so "flame" stays fixed throughout.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The flash rises from 0.20 to 3.00 within 0.018 s, eases to 1.80 at 0.04 s and reaches 0.00
     * at 0.075 s. A final keyframe then holds zero until the 0.5 s end.
     */
    private static void addImpactEntityFlashScale(AnimationDefinition.Builder builder) {
        // The closing keyframe at 0.500 makes this channel span the full definition. That keeps
        // the channel's end aligned with the 0.50f length in createImpactEntity.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.20f, 0.20f, 0.20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.018f, KeyframeAnimations.m_253004_(3.00, 3.00, 3.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.040f, KeyframeAnimations.m_253004_(1.80f, 1.80f, 1.80f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 命中方块 通道添加 ====================

    private static void addImpactBlockCoreScale(AnimationDefinition.Builder builder) {
        // Pins "core" at 0.00 for the full 0.65 s block impact.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "feather_l" at 0.00 through the block impact.
     */
    private static void addImpactBlockFeatherLScale(AnimationDefinition.Builder builder) {
        // The end time of 0.650 matches the 0.65f length.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "feather_r" at 0.00 through the block impact.
     */
    private static void addImpactBlockFeatherRScale(AnimationDefinition.Builder builder) {
        // The two keyframes are equal, so "feather_r" stays fixed throughout.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "tail" at 0.00 through the block impact.
     */
    private static void addImpactBlockTailScale(AnimationDefinition.Builder builder) {
        // The only difference from the entity version is the 0.650 end time.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "burst" at 0.00 through the block impact.
     */
    private static void addImpactBlockBurstScale(AnimationDefinition.Builder builder) {
        // Fixed at zero from 0 to 0.65 s.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "scatter" at 0.00 through the block impact.
     */
    private static void addImpactBlockScatterScale(AnimationDefinition.Builder builder) {
        // Ends at 0.650, matching the definition length.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Pins "flame" at 0.00 through the block impact.
     */
    private static void addImpactBlockFlameScale(AnimationDefinition.Builder builder) {
        // Both keyframes carry zeros on every axis.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same burst as the entity impact: 0.20 → 3.00 at 0.018 s → 1.80 at 0.04 s → 0.00 at 0.075 s.
     */
    private static void addImpactBlockFlashScale(AnimationDefinition.Builder builder) {
        // Here zero is held from 0.075 to 0.650 s, 0.15 s longer than in the entity version.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.20f, 0.20f, 0.20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.018f, KeyframeAnimations.m_253004_(3.00, 3.00, 3.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.040f, KeyframeAnimations.m_253004_(1.80f, 1.80f, 1.80f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 燃烧 通道添加 ====================

    private static void addBurnCoreScale(AnimationDefinition.Builder builder) {
        // Holds "core" at a constant 0.001 for the full 0.8 s.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_l" at 0.001 during burn.
     */
    private static void addBurnFeatherLScale(AnimationDefinition.Builder builder) {
        // Its end time of 0.800 matches createBurn's 0.80f length.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_r" at 0.001 during burn.
     */
    private static void addBurnFeatherRScale(AnimationDefinition.Builder builder) {
        // The two equal keyframes keep the value fixed through every repeat.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "tail" at 0.001 during burn.
     */
    private static void addBurnTailScale(AnimationDefinition.Builder builder) {
        // Like the other body bones here, it uses 0.001 rather than 0.00.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "burst" at 0.00 during burn.
     */
    private static void addBurnBurstScale(AnimationDefinition.Builder builder) {
        // Equal endpoints at 0 and 0.8 s.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "scatter" at 0.00 during burn.
     */
    private static void addBurnScatterScale(AnimationDefinition.Builder builder) {
        // Like burst, it is fixed at zero for the whole definition.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The sway reaches (-3, 0, 7) at 0.2 s and (3, 0, -7) at 0.6 s, and passes through zero at 0,
     * 0.4 and 0.8 s. Its first and third components always have opposite signs.
     */
    private static void addBurnFlameRotation(AnimationDefinition.Builder builder) {
        // Its 0.8 s cycle matches the y wobble in addBurnFlameScale. The sway toward (-3, 0, 7)
        // lines up with the y peak of 1.16, and the opposite sway with the y low of 0.84.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200f, KeyframeAnimations.m_253186_(-3.000f, 0.000f, 7.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.600f, KeyframeAnimations.m_253186_(3.000f, 0.000f, -7.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The x component is 1 + 0.08·sin(360°·t/0.4), z is 1 − 0.05·sin(same angle), and y is 1 +
     * 0.16·sin(360°·t/0.8), all sampled every 0.05 s. For example, at t = 0.05 the x/z angle is
     * 45°, giving 1 + 0.05657 = 1.05657 and 1 − 0.03536 = 0.96464. The y angle is 22.5°, and
     * 0.16·0.38268 = 0.06123 gives 1.06123.
     */
    private static void addBurnFlameScale(AnimationDefinition.Builder builder) {
        // Stretching x always shrinks z, and the pair completes two cycles while y completes one.
        // That is why x and z return to 1.00 at 0.4 s while y is only back to 1.00 at 0.4 s on its
        // way down toward 0.84 at 0.6 s.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.050f, KeyframeAnimations.m_253004_(1.05657f, 1.06123f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.100f, KeyframeAnimations.m_253004_(1.08f, 1.11314f, 0.95f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.150f, KeyframeAnimations.m_253004_(1.05657f, 1.14782f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200f, KeyframeAnimations.m_253004_(1.00, 1.16f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.250f, KeyframeAnimations.m_253004_(0.94343f, 1.14782f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.300f, KeyframeAnimations.m_253004_(0.92f, 1.11314f, 1.05f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.350f, KeyframeAnimations.m_253004_(0.94343f, 1.06123f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.450f, KeyframeAnimations.m_253004_(1.05657f, 0.93877f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(1.08f, 0.88686f, 0.95f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.550f, KeyframeAnimations.m_253004_(1.05657f, 0.85218f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.600f, KeyframeAnimations.m_253004_(1.00, 0.84f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.94343f, 0.85218f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700f, KeyframeAnimations.m_253004_(0.92f, 0.88686f, 1.05f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.750f, KeyframeAnimations.m_253004_(0.94343f, 0.93877f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flash" at 0.00 for the whole burn.
     */
    private static void addBurnFlashScale(AnimationDefinition.Builder builder) {
        // This is the last of burn's nine channels, and all of them end at 0.800.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 残留火焰 通道添加 ====================

    private static void addResidualFlameCoreScale(AnimationDefinition.Builder builder) {
        // Holds "core" at 0.001 across the 0.8 s residual flame, the same as in burn.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_l" at 0.001 during residual flame.
     */
    private static void addResidualFlameFeatherLScale(AnimationDefinition.Builder builder) {
        // It ends at 0.800, matching createResidualFlame's length.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_r" at 0.001 during residual flame.
     */
    private static void addResidualFlameFeatherRScale(AnimationDefinition.Builder builder) {
        // Both keyframes are equal, so the value is unchanged across repeats.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "tail" at 0.001 during residual flame.
     */
    private static void addResidualFlameTailScale(AnimationDefinition.Builder builder) {
        // Same values and times as addBurnTailScale.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "burst" at 0.00 during residual flame.
     */
    private static void addResidualFlameBurstScale(AnimationDefinition.Builder builder) {
        // Fixed at zero from 0 to 0.8 s.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "scatter" at 0.00 during residual flame.
     */
    private static void addResidualFlameScatterScale(AnimationDefinition.Builder builder) {
        // Same as the burn version.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same sway as addBurnFlameRotation: (-3, 0, 7) at 0.2 s and (3, 0, -7) at 0.6 s, zero at the
     * quarter-cycle points.
     */
    private static void addResidualFlameFlameRotation(AnimationDefinition.Builder builder) {
        // Any change to these five keyframes should be mirrored in the burn version to keep the
        // two stages matched.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200f, KeyframeAnimations.m_253186_(-3.000f, 0.000f, 7.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.600f, KeyframeAnimations.m_253186_(3.000f, 0.000f, -7.000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253186_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The same three sine waves as addBurnFlameScale. x and z use a 0.4 s period with amplitudes
     * 0.08 and −0.05, and y uses 0.8 s with amplitude 0.16. For example, at t = 0.1, x = 1.08, y =
     * 1 + 0.16·0.70711 = 1.11314 and z = 0.95.
     */
    private static void addResidualFlameFlameScale(AnimationDefinition.Builder builder) {
        // The first and last keyframes are both (1, 1, 1), so the m_232274_ set on this builder
        // joins the cycle without a jump.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.050f, KeyframeAnimations.m_253004_(1.05657f, 1.06123f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.100f, KeyframeAnimations.m_253004_(1.08f, 1.11314f, 0.95f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.150f, KeyframeAnimations.m_253004_(1.05657f, 1.14782f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200f, KeyframeAnimations.m_253004_(1.00, 1.16f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.250f, KeyframeAnimations.m_253004_(0.94343f, 1.14782f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.300f, KeyframeAnimations.m_253004_(0.92f, 1.11314f, 1.05f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.350f, KeyframeAnimations.m_253004_(0.94343f, 1.06123f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.450f, KeyframeAnimations.m_253004_(1.05657f, 0.93877f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500f, KeyframeAnimations.m_253004_(1.08f, 0.88686f, 0.95f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.550f, KeyframeAnimations.m_253004_(1.05657f, 0.85218f, 0.96464f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.600f, KeyframeAnimations.m_253004_(1.00, 0.84f, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.650f, KeyframeAnimations.m_253004_(0.94343f, 0.85218f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700f, KeyframeAnimations.m_253004_(0.92f, 0.88686f, 1.05f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.750f, KeyframeAnimations.m_253004_(0.94343f, 0.93877f, 1.03536f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flash" at 0.00 during residual flame.
     */
    private static void addResidualFlameFlashScale(AnimationDefinition.Builder builder) {
        // This closes the nine channels of this definition, each ending at 0.800.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    // ==================== 消散 通道添加 ====================

    private static void addFadeCoreScale(AnimationDefinition.Builder builder) {
        // Holds "core" at 0.001 for the whole 0.4 s fade.
        builder.m_232279_("core",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_l" at 0.001 during fade.
     */
    private static void addFadeFeatherLScale(AnimationDefinition.Builder builder) {
        // It ends at 0.400, matching createFade's 0.40f length.
        builder.m_232279_("feather_l",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "feather_r" at 0.001 during fade.
     */
    private static void addFadeFeatherRScale(AnimationDefinition.Builder builder) {
        // Equal keyframes mean no change over the 0.4 s.
        builder.m_232279_("feather_r",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "tail" at 0.001 during fade.
     */
    private static void addFadeTailScale(AnimationDefinition.Builder builder) {
        // It matches the other body bones in this definition.
        builder.m_232279_("tail",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "burst" at 0.00 during fade.
     */
    private static void addFadeBurstScale(AnimationDefinition.Builder builder) {
        // Fixed at zero until 0.4 s.
        builder.m_232279_("burst",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "scatter" at 0.00 during fade.
     */
    private static void addFadeScatterScale(AnimationDefinition.Builder builder) {
        // Both keyframes carry zeros on every axis.
        builder.m_232279_("scatter",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The flame goes from 1.00 to (1.10, 0.70, 1.10) at 0.1 s, then to (0.80, 0.25, 0.80) at 0.26
     * s, then to 0.001 on every axis at 0.4 s. The y component falls fastest, reaching a quarter
     * of its start while x and z are still at 0.80.
     */
    private static void addFadeFlameScale(AnimationDefinition.Builder builder) {
        // The 0.25 literal is a double among floats, which changes nothing since every argument
        // widens. The last keyframe equals the 0.40f length.
        builder.m_232279_("flame",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(1.00, 1.00, 1.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.100f, KeyframeAnimations.m_253004_(1.10f, 0.70f, 1.10f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.260f, KeyframeAnimations.m_253004_(0.80f, 0.25, 0.80f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.001f, 0.001f, 0.001f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds "flash" at 0.00 throughout fade.
     */
    private static void addFadeFlashScale(AnimationDefinition.Builder builder) {
        // This is the last channel of the last definition, ending at 0.400 like the rest of fade.
        builder.m_232279_("flash",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe(0.00f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.400f, KeyframeAnimations.m_253004_(0.00, 0.00, 0.00), AnimationChannel.Interpolations.f_232229_)));
    }
}
