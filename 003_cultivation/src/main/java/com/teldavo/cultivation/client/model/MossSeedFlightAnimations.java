/*
 * Builds one AnimationDefinition, kept in FLIGHT, that moves six named parts (core, leaf_l,
 * leaf_r, shard_a, shard_b and shard_c) along keyframe curves running from time 0 to 1.2.
 * createFlight makes a builder and passes it to nine helpers in turn. Each helper adds one
 * AnimationChannel for one part: core and the two leaves get one channel each, and each shard gets
 * two, one on target f_232251_ and one on f_232250_. createFlight then builds the result. In each
 * channel the keyframe at 1.2 repeats the one at 0, and the value at t + 0.6 is the value at t
 * negated, so the curves join end to start.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 灵苔种子飞行动画定义。
 */
public final class MossSeedFlightAnimations {

    /**
     * Assigned during class initialization by the only call to createFlight, so the definition is
     * built once and every reader of FLIGHT gets that same instance. The field is static and final
     * and cannot be reassigned. Any change to the animation has to be made in the helper methods
     * below, and it is picked up only when the class is initialized.
     */
    public static final AnimationDefinition FLIGHT = createFlight();

    /**
     * Private and empty so that no instance can be created. The class exists only to hold the
     * static FLIGHT field and the static methods that fill it.
     */
    private MossSeedFlightAnimations() {
    }

    /**
     * Runs these steps in order: create a builder with 1.2F, call m_232274_ on it, let the nine
     * helpers add their channels, and return what m_232282_ produces. The builder is a local
     * variable, so no other code can see it while it is only partly filled. FLIGHT's initializer
     * is the only caller.
     */
    private static AnimationDefinition createFlight() {
        // 1.2F equals the time of the last keyframe in every channel below. If this value changes,
        // all keyframe times need rescaling to match, including the closing 1.2F entries that
        // repeat the opening values. Otherwise those closing keyframes no longer sit at this
        // value.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.2F);
        // Called once, before any channel is added. Its return value is not kept, so it matters
        // only through its effect on builder.
        builder.m_232274_();

        // Adds the single core channel. All three components move in step and are zero at times 0,
        // 0.6 and 1.2.
        addFlightCoreRotation(builder);
        // Adds the single leaf_l channel. Its first and third components share one phase, and its
        // second component runs on a curve shifted by 0.4 radian.
        addFlightLeafLRotation(builder);
        // Adds the single leaf_r channel. Its first and third components lead by 0.8 radian, and
        // its second component mirrors leaf_l's second component in time.
        addFlightLeafRRotation(builder);
        // Adds shard_a's first channel, on target f_232251_. Its curves are the reference that
        // shard_b and shard_c repeat with later timing.
        addFlightShardARotation(builder);
        // Adds shard_a's second channel, on target f_232250_, under the same name as the previous
        // call. The part therefore ends up with two channels that differ in target.
        addFlightShardAPosition(builder);
        // Adds shard_b's f_232251_ channel. It uses the same curves as shard_a's, delayed by 0.65
        // radian, which is about 0.124 in time.
        addFlightShardBRotation(builder);
        // Adds shard_b's f_232250_ channel, which is shard_a's position curve with the same 0.65
        // radian delay.
        addFlightShardBPosition(builder);
        // Adds shard_c's f_232251_ channel, delayed by 1.3 radian. That is twice shard_b's delay,
        // so the three shards are evenly staggered.
        addFlightShardCRotation(builder);
        // Adds shard_c's f_232250_ channel with the same 1.3 radian delay. Each helper touches
        // only the builder and its own literal values, and none reads what another helper added.
        addFlightShardCPosition(builder);

        // Turns the collected channels into the AnimationDefinition that FLIGHT keeps. The local
        // builder is not used again after this return.
        return builder.m_232282_();
    }

    /**
     * Adds one channel for the part named core on target f_232251_, with keyframes 0.05 apart from
     * 0 to 1.2. Each component follows amplitude × sin(2πt / 1.2), with amplitudes -1.4, -1.6 and
     * 2.2. At t = 0.05 the angle is 15° and sin 15° ≈ 0.2588. That gives -1.4 × 0.2588 ≈ -0.36235,
     * -1.6 × 0.2588 ≈ -0.41411 and 2.2 × 0.2588 ≈ 0.5694, which are the listed values.
     */
    private static void addFlightCoreRotation(AnimationDefinition.Builder builder) {
        // Each Keyframe pairs a time with a vector from KeyframeAnimations.m_253186_, the factory
        // every f_232251_ channel in this class uses. Every keyframe here uses
        // Interpolations.f_232229_. The peak (-1.4, -1.6, 2.2) is at 0.3, its negation is at 0.9,
        // and zeros are at 0, 0.6 and 1.2, so the first and last keyframes match. Times are listed
        // in ascending order. Editing one value means editing its twin 0.6 later with the opposite
        // sign, or the symmetry is lost.
        builder.m_232279_("core", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(-0.36235F, -0.41411F, 0.5694F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(-0.7F, -0.8F, 1.1F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(-0.98995F, -1.13137F, 1.55563F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(-1.21244F, -1.38564F, 1.90526F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(-1.3523F, -1.54548F, 2.12504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(-1.4F, -1.6F, 2.2F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(-1.3523F, -1.54548F, 2.12504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(-1.21244F, -1.38564F, 1.90526F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-0.98995F, -1.13137F, 1.55563F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-0.7F, -0.8F, 1.1F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-0.36235F, -0.41411F, 0.5694F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(0.36235F, 0.41411F, -0.5694F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(0.7F, 0.8F, -1.1F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(0.98995F, 1.13137F, -1.55563F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(1.21244F, 1.38564F, -1.90526F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(1.3523F, 1.54548F, -2.12504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(1.4F, 1.6F, -2.2F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(1.3523F, 1.54548F, -2.12504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(1.21244F, 1.38564F, -1.90526F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(0.98995F, 1.13137F, -1.55563F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(0.7F, 0.8F, -1.1F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(0.36235F, 0.41411F, -0.5694F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds one f_232251_ channel for leaf_l, with keyframes every 0.05 from 0 to 1.2. The first
     * component is -5 × sin(2πt / 1.2) and the third is -3 × sin of the same angle, so they reach
     * their extremes together: -5.0 and -3.0 at 0.3, then 5.0 and 3.0 at 0.9. The second component
     * is 3 × sin(0.4 − 2πt / 1.2). At t = 0 it is 3 × sin 0.4 ≈ 1.16826 rather than zero.
     */
    private static void addFlightLeafLRotation(AnimationDefinition.Builder builder) {
        // Because the second component is offset, its true extreme falls between keyframes. The
        // angle reaches 0.4 + π/2 near t ≈ 0.376, so the largest listed magnitudes are -2.97711 at
        // 0.4 and 2.97711 at 1.0, just short of 3. leaf_r's second component lists these same
        // numbers in reverse time order, so changing one curve without the other breaks that
        // mirroring.
        builder.m_232279_("leaf_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(0.0F, 1.16826F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(-1.2941F, 0.41328F, -0.77646F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(-2.5F, -0.36985F, -1.5F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(-3.53553F, -1.12778F, -2.12132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(-4.33013F, -1.80886F, -2.59808F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(-4.82963F, -2.36666F, -2.89778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(-5.0F, -2.76318F, -3.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(-4.82963F, -2.9714F, -2.89778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(-4.33013F, -2.97711F, -2.59808F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-3.53553F, -2.77995F, -2.12132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-2.5F, -2.39333F, -1.5F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-1.2941F, -1.84361F, -0.77646F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(0.0F, -1.16826F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(1.2941F, -0.41328F, 0.77646F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(2.5F, 0.36985F, 1.5F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(3.53553F, 1.12778F, 2.12132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(4.33013F, 1.80886F, 2.59808F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(4.82963F, 2.36666F, 2.89778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(5.0F, 2.76318F, 3.0F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(4.82963F, 2.9714F, 2.89778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(4.33013F, 2.97711F, 2.59808F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(3.53553F, 2.77995F, 2.12132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(2.5F, 2.39333F, 1.5F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(1.2941F, 1.84361F, 0.77646F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(0.0F, 1.16826F, 0.0F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds one f_232251_ channel for leaf_r, with keyframes every 0.05. The first and third
     * components are 4 × sin(2πt / 1.2 + 0.8) and 3 × sin of the same angle. At t = 0 this gives 4
     * × sin 0.8 ≈ 2.86942 and 3 × sin 0.8 ≈ 2.15207. Their listed extremes, 3.99957 and 2.99968 at
     * 0.15, sit just off the true peak at angle π/2, which falls near t ≈ 0.147.
     */
    private static void addFlightLeafRRotation(AnimationDefinition.Builder builder) {
        // The second component is 3 × sin(2πt / 1.2 + 0.4), so its value at time t equals leaf_l's
        // second component at 1.2 − t. For example, 1.84361 appears at 0.05 here and at 1.15 in
        // leaf_l. The value at t + 0.6 is the value at t negated, and the 1.2 keyframe repeats the
        // 0 keyframe, (2.86942, 1.16826, 2.15207).
        builder.m_232279_("leaf_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(2.86942F, 1.16826F, 2.15207F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(3.49293F, 1.84361F, 2.6197F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(3.87841F, 2.39333F, 2.90881F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(3.99957F, 2.77995F, 2.99968F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(3.84818F, 2.97711F, 2.88613F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(3.43453F, 2.9714F, 2.5759F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(2.78683F, 2.76318F, 2.09012F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(1.94921F, 2.36666F, 1.4619F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(0.97875F, 1.80886F, 0.73406F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-0.05841F, 1.12778F, -0.0438F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-1.09158F, 0.36985F, -0.81869F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-2.05037F, -0.41328F, -1.53778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(-2.86942F, -1.16826F, -2.15207F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(-3.49293F, -1.84361F, -2.6197F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(-3.87841F, -2.39333F, -2.90881F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(-3.99957F, -2.77995F, -2.99968F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(-3.84818F, -2.97711F, -2.88613F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(-3.43453F, -2.9714F, -2.5759F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(-2.78683F, -2.76318F, -2.09012F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(-1.94921F, -2.36666F, -1.4619F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(-0.97875F, -1.80886F, -0.73406F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(0.05841F, -1.12778F, 0.0438F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(1.09158F, -0.36985F, 0.81869F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(2.05037F, 0.41328F, 1.53778F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(2.86942F, 1.16826F, 2.15207F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_a's f_232251_ channel. The first component is -8 × sin(2πt / 1.2), which gives -8
     * × sin 15° ≈ -2.07055 at 0.05 and -8.0 at 0.3. The second component is 5 × sin(0.4 − angle)
     * and the third is 9 × sin(angle + 0.3), reaching -4.99987 at 0.375 and 8.99343 at 0.25.
     * Keyframes are 0.05 apart, except from 0.1 to 0.45 and from 0.7 to 1.05. There they are 0.025
     * apart, covering the stretch that holds all three extremes of each half-cycle.
     */
    private static void addFlightShardARotation(AnimationDefinition.Builder builder) {
        // The two dense runs mirror each other: each keyframe between 0.7 and 1.05 is its partner
        // 0.6 earlier with every sign flipped. For example, (4.87009, 1.2588, -7.34422) at 0.725
        // pairs with (-4.87009, -1.2588, 7.34422) at 0.125. Adding or moving a keyframe in one
        // half needs the matching change in the other. The curve stays closed only while the 1.2
        // entry equals the 0 entry, (0, 1.94709, 2.65968).
        builder.m_232279_("shard_a", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(0.0F, 1.94709F, 2.65968F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(-2.07055F, 0.68881F, 4.79439F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(-4.0F, -0.61642F, 6.60237F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.125F,
                KeyframeAnimations.m_253186_(-4.87009F, -1.2588F, 7.34422F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(-5.65685F, -1.87964F, 7.9604F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.175F,
                KeyframeAnimations.m_253186_(-6.34683F, -2.46832F, 8.44039F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(-6.9282F, -3.01477F, 8.77595F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.225F,
                KeyframeAnimations.m_253186_(-7.39104F, -3.50963F, 8.96136F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(-7.72741F, -3.94444F, 8.99343F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.275F,
                KeyframeAnimations.m_253186_(-7.93156F, -4.31176F, 8.87163F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(-8.0F, -4.6053F, 8.59803F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.325F,
                KeyframeAnimations.m_253186_(-7.93156F, -4.82005F, 8.17731F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(-7.72741F, -4.95233F, 7.61668F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.375F,
                KeyframeAnimations.m_253186_(-7.39104F, -4.99987F, 6.92573F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(-6.9282F, -4.96186F, 6.11627F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.425F,
                KeyframeAnimations.m_253186_(-6.34683F, -4.83895F, 5.20216F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-5.65685F, -4.63324F, 4.19905F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-4.0F, -3.98888F, 1.99566F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-2.07055F, -3.07269F, -0.34372F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(0.0F, -1.94709F, -2.65968F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(2.07055F, -0.68881F, -4.79439F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(4.0F, 0.61642F, -6.60237F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.725F,
                KeyframeAnimations.m_253186_(4.87009F, 1.2588F, -7.34422F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(5.65685F, 1.87964F, -7.9604F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.775F,
                KeyframeAnimations.m_253186_(6.34683F, 2.46832F, -8.44039F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(6.9282F, 3.01477F, -8.77595F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.825F,
                KeyframeAnimations.m_253186_(7.39104F, 3.50963F, -8.96136F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(7.72741F, 3.94444F, -8.99343F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.875F,
                KeyframeAnimations.m_253186_(7.93156F, 4.31176F, -8.87163F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(8.0F, 4.6053F, -8.59803F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.925F,
                KeyframeAnimations.m_253186_(7.93156F, 4.82005F, -8.17731F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(7.72741F, 4.95233F, -7.61668F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.975F,
                KeyframeAnimations.m_253186_(7.39104F, 4.99987F, -6.92573F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(6.9282F, 4.96186F, -6.11627F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.025F,
                KeyframeAnimations.m_253186_(6.34683F, 4.83895F, -5.20216F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(5.65685F, 4.63324F, -4.19905F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(4.0F, 3.98888F, -1.99566F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(2.07055F, 3.07269F, 0.34372F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(0.0F, 1.94709F, 2.65968F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_a's second channel on target f_232250_, with vectors from m_253126_ instead of
     * m_253186_. The first two components trace a circle of radius 0.15: x = -0.15 × sin(2πt /
     * 1.2) and y = 0.15 × cos of the same angle. At 0.15 both have magnitude 0.15 × 0.7071 ≈
     * 0.10607, and at 0.3 the point is (-0.15, 0). Keyframes are 0.05 apart throughout.
     */
    private static void addFlightShardAPosition(AnimationDefinition.Builder builder) {
        // The third component swings between about -0.23 and 0.23 on its own phase. It starts at
        // -0.12987, crosses zero between 0.1 and 0.15, and peaks at 0.22933 at 0.4. This channel
        // and addFlightShardARotation both register under shard_a and differ only in target and
        // vector factory. As in the other channel, values at t + 0.6 are the values at t negated.
        builder.m_232279_("shard_a", new AnimationChannel(
            AnimationChannel.Targets.f_232250_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253126_(0.0F, 0.15F, -0.12987F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253126_(-0.03882F, 0.14489F, -0.07631F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253126_(-0.075F, 0.1299F, -0.01756F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253126_(-0.10607F, 0.10607F, 0.0424F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253126_(-0.1299F, 0.075F, 0.09946F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253126_(-0.14489F, 0.03882F, 0.14975F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253126_(-0.15F, 0.0F, 0.18983F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253126_(-0.14489F, -0.03882F, 0.21697F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253126_(-0.1299F, -0.075F, 0.22933F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253126_(-0.10607F, -0.10607F, 0.22606F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253126_(-0.075F, -0.1299F, 0.20738F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253126_(-0.03882F, -0.14489F, 0.17457F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253126_(0.0F, -0.15F, 0.12987F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253126_(0.03882F, -0.14489F, 0.07631F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253126_(0.075F, -0.1299F, 0.01756F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253126_(0.10607F, -0.10607F, -0.0424F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253126_(0.1299F, -0.075F, -0.09946F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253126_(0.14489F, -0.03882F, -0.14975F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253126_(0.15F, 0.0F, -0.18983F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253126_(0.14489F, 0.03882F, -0.21697F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253126_(0.1299F, 0.075F, -0.22933F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253126_(0.10607F, 0.10607F, -0.22606F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253126_(0.075F, 0.1299F, -0.20738F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253126_(0.03882F, 0.14489F, -0.17457F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253126_(0.0F, 0.15F, -0.12987F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_b's f_232251_ channel. It follows shard_a's three curves, with amplitudes 8, 5
     * and 9, delayed by 0.65 radian, which is 0.65 × 1.2 / 2π ≈ 0.124 in time. The first component
     * is -8 × sin(2πt / 1.2 − 0.65), giving 8 × sin 0.65 ≈ 4.84149 at t = 0. Its extremes land
     * near 0.425, 0.5 and 0.375, compared with shard_a's 0.3, 0.375 and 0.25.
     */
    private static void addFlightShardBRotation(AnimationDefinition.Builder builder) {
        // The 0.025 spacing here covers 0.2 to 0.55 and 0.8 to 1.15, later than shard_a's dense
        // runs by the same delay. This keeps the fine sampling around the extremes, such as
        // -7.99992 at 0.425 and 7.99992 at 1.025. The two dense runs mirror each other with signs
        // flipped 0.6 apart, and the 1.2 entry repeats the 0 entry. Changing the delay means
        // moving every value and both dense windows together.
        builder.m_232279_("shard_b", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(4.84149F, 4.33712F, -3.08608F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(3.02819F, 3.54543F, -0.79278F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(1.00852F, 2.51213F, 1.55455F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(-1.07988F, 1.30762F, 3.79594F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(-3.09468F, 0.01401F, 5.77865F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.225F,
                KeyframeAnimations.m_253186_(-4.03113F, -0.63874F, 6.62981F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(-4.89859F, -1.28056F, 7.36754F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.275F,
                KeyframeAnimations.m_253186_(-5.68224F, -1.90046F, 7.97921F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(-6.36867F, -2.48786F, 8.45435F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.325F,
                KeyframeAnimations.m_253186_(-6.94613F, -3.03268F, 8.78484F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(-7.40473F, -3.52561F, 8.96502F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.375F,
                KeyframeAnimations.m_253186_(-7.73664F, -3.95822F, 8.9918F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(-7.93618F, -4.3231F, 8.86473F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.425F,
                KeyframeAnimations.m_253186_(-7.99992F, -4.61402F, 8.58598F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-7.92678F, -4.82598F, 8.16032F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.475F,
                KeyframeAnimations.m_253186_(-7.71801F, -4.95538F, 7.59504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-7.37719F, -4.99998F, 6.8998F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.525F,
                KeyframeAnimations.m_253186_(-6.91014F, -4.95903F, 6.08651F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-6.32485F, -4.83324F, 5.16907F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(-4.84149F, -4.33712F, 3.08608F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(-3.02819F, -3.54543F, 0.79278F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(-1.00852F, -2.51213F, -1.55455F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(1.07988F, -1.30762F, -3.79594F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(3.09468F, -0.01401F, -5.77865F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.825F,
                KeyframeAnimations.m_253186_(4.03113F, 0.63874F, -6.62981F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(4.89859F, 1.28056F, -7.36754F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.875F,
                KeyframeAnimations.m_253186_(5.68224F, 1.90046F, -7.97921F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(6.36867F, 2.48786F, -8.45435F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.925F,
                KeyframeAnimations.m_253186_(6.94613F, 3.03268F, -8.78484F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(7.40473F, 3.52561F, -8.96502F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.975F,
                KeyframeAnimations.m_253186_(7.73664F, 3.95822F, -8.9918F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(7.93618F, 4.3231F, -8.86473F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.025F,
                KeyframeAnimations.m_253186_(7.99992F, 4.61402F, -8.58598F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(7.92678F, 4.82598F, -8.16032F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.075F,
                KeyframeAnimations.m_253186_(7.71801F, 4.95538F, -7.59504F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(7.37719F, 4.99998F, -6.8998F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.125F,
                KeyframeAnimations.m_253186_(6.91014F, 4.95903F, -6.08651F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(6.32485F, 4.83324F, -5.16907F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(4.84149F, 4.33712F, -3.08608F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_b's f_232250_ channel, which is shard_a's position curve delayed by the same 0.65
     * radian. The first two components stay on the radius-0.15 circle: 0.09078² + 0.11941² ≈
     * 0.00824 + 0.01426 = 0.0225 = 0.15². At t = 0.3 the first component is -0.15 × sin(π/2 −
     * 0.65) ≈ -0.11941. Keyframes are 0.05 apart.
     */
    private static void addFlightShardBPosition(AnimationDefinition.Builder builder) {
        // The third component's listed peak is 0.2296 at 0.55, with -0.2296 at 1.15. The 0.124
        // delay falls between the 0.05 samples, so the listed peak moves from shard_a's 0.4 to
        // 0.55 instead of shifting by exactly the delay. This channel shares the name shard_b with
        // the previous one and differs only in target and vector factory. Its 1.2 entry repeats
        // the opening keyframe, (0.09078, 0.11941, -0.21827).
        builder.m_232279_("shard_b", new AnimationChannel(
            AnimationChannel.Targets.f_232250_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253126_(0.09078F, 0.11941F, -0.21827F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253126_(0.05678F, 0.13884F, -0.19206F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253126_(0.01891F, 0.1488F, -0.15276F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253126_(-0.02025F, 0.14863F, -0.10306F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253126_(-0.05803F, 0.13832F, -0.04633F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253126_(-0.09185F, 0.11859F, 0.01356F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253126_(-0.11941F, 0.09078F, 0.07252F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253126_(-0.13884F, 0.05678F, 0.12654F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253126_(-0.1488F, 0.01891F, 0.17194F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253126_(-0.14863F, -0.02025F, 0.20562F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253126_(-0.13832F, -0.05803F, 0.22529F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253126_(-0.11859F, -0.09185F, 0.2296F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253126_(-0.09078F, -0.11941F, 0.21827F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253126_(-0.05678F, -0.13884F, 0.19206F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253126_(-0.01891F, -0.1488F, 0.15276F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253126_(0.02025F, -0.14863F, 0.10306F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253126_(0.05803F, -0.13832F, 0.04633F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253126_(0.09185F, -0.11859F, -0.01356F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253126_(0.11941F, -0.09078F, -0.07252F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253126_(0.13884F, -0.05678F, -0.12654F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253126_(0.1488F, -0.01891F, -0.17194F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253126_(0.14863F, 0.02025F, -0.20562F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253126_(0.13832F, 0.05803F, -0.22529F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253126_(0.11859F, 0.09185F, -0.2296F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253126_(0.09078F, 0.11941F, -0.21827F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_c's f_232251_ channel, with shard_a's three curves delayed by 1.3 radian, about
     * 0.248 in time and twice shard_b's delay. At t = 0 the first component is 8 × sin 1.3 ≈
     * 7.70847. Its extremes sit near 0.55, 0.625 and 0.5, which is shard_a's 0.3, 0.375 and 0.25
     * plus about 0.25.
     */
    private static void addFlightShardCRotation(AnimationDefinition.Builder builder) {
        // With this delay the dense 0.025 runs are 0 to 0.1, 0.35 to 0.7 and 0.95 to 1.2. One
        // dense region therefore wraps across the end and start of the cycle, from 0.95 through
        // 1.2 into 0 to 0.1. That region holds second-half extremes such as 4.99999 at 0.025 and
        // -8.98998 at 1.1. The 1.2 keyframe repeats the 0 keyframe, (7.70847, 4.95832, -7.57324),
        // and each value at t + 0.6 is the value at t negated.
        builder.m_232279_("shard_c", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253186_(7.70847F, 4.95832F, -7.57324F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.025F,
                KeyframeAnimations.m_253186_(7.36319F, 4.99999F, -6.87374F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253186_(6.89194F, 4.95611F, -6.05662F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.075F,
                KeyframeAnimations.m_253186_(6.30275F, 4.82743F, -5.13588F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253186_(5.60573F, 4.61615F, -4.12726F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253186_(3.93751F, 3.9616F, -1.91663F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253186_(2.00095F, 3.03708F, 0.42462F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253186_(-0.07197F, 1.90558F, 2.73693F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253186_(-2.13999F, 0.64422F, 4.86272F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253186_(-4.06217F, -0.66104F, 6.65713F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.375F,
                KeyframeAnimations.m_253186_(-4.927F, -1.30228F, 7.39072F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253186_(-5.70752F, -1.92125F, 7.99786F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.425F,
                KeyframeAnimations.m_253186_(-6.39039F, -2.50734F, 8.46815F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253186_(-6.96391F, -3.05053F, 8.79355F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.475F,
                KeyframeAnimations.m_253186_(-7.41828F, -3.54153F, 8.96849F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253186_(-7.74572F, -3.97192F, 8.98998F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.525F,
                KeyframeAnimations.m_253186_(-7.94063F, -4.33436F, 8.85764F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253186_(-7.99968F, -4.62264F, 8.57375F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.575F,
                KeyframeAnimations.m_253186_(-7.92184F, -4.83182F, 8.14316F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253186_(-7.70847F, -4.95832F, 7.57324F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.625F,
                KeyframeAnimations.m_253186_(-7.36319F, -4.99999F, 6.87374F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253186_(-6.89194F, -4.95611F, 6.05662F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.675F,
                KeyframeAnimations.m_253186_(-6.30275F, -4.82743F, 5.13588F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253186_(-5.60573F, -4.61615F, 4.12726F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253186_(-3.93751F, -3.9616F, 1.91663F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253186_(-2.00095F, -3.03708F, -0.42462F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253186_(0.07197F, -1.90558F, -2.73693F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253186_(2.13999F, -0.64422F, -4.86272F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253186_(4.06217F, 0.66104F, -6.65713F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.975F,
                KeyframeAnimations.m_253186_(4.927F, 1.30228F, -7.39072F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253186_(5.70752F, 1.92125F, -7.99786F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.025F,
                KeyframeAnimations.m_253186_(6.39039F, 2.50734F, -8.46815F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253186_(6.96391F, 3.05053F, -8.79355F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.075F,
                KeyframeAnimations.m_253186_(7.41828F, 3.54153F, -8.96849F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253186_(7.74572F, 3.97192F, -8.98998F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.125F,
                KeyframeAnimations.m_253186_(7.94063F, 4.33436F, -8.85764F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253186_(7.99968F, 4.62264F, -8.57375F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.175F,
                KeyframeAnimations.m_253186_(7.92184F, 4.83182F, -8.14316F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253186_(7.70847F, 4.95832F, -7.57324F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }

    /**
     * Adds shard_c's f_232250_ channel, which is shard_a's position curve delayed by 1.3 radian.
     * The first two components stay on the radius-0.15 circle: 0.14453² + 0.04012² ≈ 0.0209 +
     * 0.0016 = 0.0225. At t = 0.3 the first component is -0.15 × sin(π/2 − 1.3) ≈ -0.04012. At
     * 0.25 and 0.85 the angle is closest to the delay, so the second component reaches 0.14999 and
     * -0.14999.
     */
    private static void addFlightShardCPosition(AnimationDefinition.Builder builder) {
        // The third component's listed extremes are 0.22948 at 0.65 and -0.22948 at 0.05, the
        // samples nearest its delayed peak. shard_c now carries two channels, this one and the
        // f_232251_ one above, set up the same way as shard_a and shard_b. Keyframes are 0.05
        // apart, and the 1.2 entry repeats the 0 entry, (0.14453, 0.04012, -0.21765), so the path
        // closes.
        builder.m_232279_("shard_c", new AnimationChannel(
            AnimationChannel.Targets.f_232250_,
            new Keyframe(
                0.0F,
                KeyframeAnimations.m_253126_(0.14453F, 0.04012F, -0.21765F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.05F,
                KeyframeAnimations.m_253126_(0.12922F, 0.07617F, -0.22948F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.1F,
                KeyframeAnimations.m_253126_(0.10511F, 0.10702F, -0.22567F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.15F,
                KeyframeAnimations.m_253126_(0.07383F, 0.13057F, -0.20648F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.2F,
                KeyframeAnimations.m_253126_(0.03752F, 0.14523F, -0.17322F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.25F,
                KeyframeAnimations.m_253126_(-0.00135F, 0.14999F, -0.12815F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.3F,
                KeyframeAnimations.m_253126_(-0.04012F, 0.14453F, -0.07436F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.35F,
                KeyframeAnimations.m_253126_(-0.07617F, 0.12922F, -0.01549F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.4F,
                KeyframeAnimations.m_253126_(-0.10702F, 0.10511F, 0.04443F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.45F,
                KeyframeAnimations.m_253126_(-0.13057F, 0.07383F, 0.10132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.5F,
                KeyframeAnimations.m_253126_(-0.14523F, 0.03752F, 0.15131F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.55F,
                KeyframeAnimations.m_253126_(-0.14999F, -0.00135F, 0.19099F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.6F,
                KeyframeAnimations.m_253126_(-0.14453F, -0.04012F, 0.21765F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.65F,
                KeyframeAnimations.m_253126_(-0.12922F, -0.07617F, 0.22948F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.7F,
                KeyframeAnimations.m_253126_(-0.10511F, -0.10702F, 0.22567F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.75F,
                KeyframeAnimations.m_253126_(-0.07383F, -0.13057F, 0.20648F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.8F,
                KeyframeAnimations.m_253126_(-0.03752F, -0.14523F, 0.17322F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.85F,
                KeyframeAnimations.m_253126_(0.00135F, -0.14999F, 0.12815F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.9F,
                KeyframeAnimations.m_253126_(0.04012F, -0.14453F, 0.07436F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                0.95F,
                KeyframeAnimations.m_253126_(0.07617F, -0.12922F, 0.01549F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.0F,
                KeyframeAnimations.m_253126_(0.10702F, -0.10511F, -0.04443F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.05F,
                KeyframeAnimations.m_253126_(0.13057F, -0.07383F, -0.10132F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.1F,
                KeyframeAnimations.m_253126_(0.14523F, -0.03752F, -0.15131F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.15F,
                KeyframeAnimations.m_253126_(0.14999F, 0.00135F, -0.19099F),
                AnimationChannel.Interpolations.f_232229_
            ),
            new Keyframe(
                1.2F,
                KeyframeAnimations.m_253126_(0.14453F, 0.04012F, -0.21765F),
                AnimationChannel.Interpolations.f_232229_
            )
        ));
    }
}
