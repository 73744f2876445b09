/*
 * Builds one fixed keyframe clip, CAST_SEED, from nineteen part channels and keeps it in a static
 * constant that is created once, when the class is initialized. createCastSeed makes a single
 * builder and passes it to each private add… helper in turn. Each helper appends exactly one
 * channel for one named part (head, sprout, both ears, four legs with their paws, and two tail
 * segments), and then the builder is finished. All channels share one timeline: they start at zero
 * at time 0, ease into a pose held from 0.45 to 0.5, and move to a second pose around 0.6. They
 * then settle back with an overshoot and rest at zero from 1.2 to 1.35. Many channels are exact
 * copies, negations or fixed multiples of others, so editing one part usually needs matching edits
 * in the lists tied to it.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Only CAST_SEED is visible outside the class. Every helper is private and receives the builder as
 * a parameter, so other classes reach the channel data only through that constant. Because the
 * constant is static final, every reader shares the same AnimationDefinition instance, built once
 * when this class is first initialized.
 */
public final class TaibeiLingheCastSeedAnimations {
    /**
     * The whole CastSeed clip: every channel helper of this class on one builder. Its length is the
     * last keyframe time among those channels (1.35F), so no channel is cut short.
     */
    public static final AnimationDefinition CAST_SEED = createCastSeed();

    /**
     * Runs exactly once, from the CAST_SEED initializer during class initialization. The helpers
     * return nothing and only append to the local builder. The clip therefore holds exactly what
     * these nineteen calls add before the final m_232282_ call, and a new helper that is never
     * called here has no effect on CAST_SEED.
     */
    private static AnimationDefinition createCastSeed() {
        // Every helper ends its channel with a key at 1.35, preceded by zero-valued keys at 1.2,
        // 1.25 and 1.3. The last 0.15 of the clip therefore holds every part at rest, and this
        // value and those final keys have to be changed together if the timeline is stretched.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.35F);
        // The next call adds a second channel under the same "head" key, so the builder holds two
        // head channels, one per target constant. Up to 0.5, the head position is derived from
        // this rotation (Y = rotation / 110, Z = −2Y). Changing one list without the other
        // therefore breaks that coupling.
        addCastSeedHeadRotation(builder);
        addCastSeedHeadPosition(builder);
        // The sprout channel is keyed on a finer grid than the head, yet up to 0.5 each sprout
        // value equals the head rotation at the same time multiplied by 42/11. For example,
        // 4.27778 × 42/11 = 16.33333 at 0.15.
        addCastSeedSproutRotation(builder);
        // ear_l is added here and its counterpart ear_r only after the hind-left group. They are
        // unrelated in call order but tied in data, since ear_r repeats ear_l with Y and Z
        // negated.
        addCastSeedEarLRotation(builder);
        // The front-left group adds leg rotation, leg position and paw rotation, in that order.
        // The paw list is the leg rotation with each value negated on the same key times, so
        // leg_fl plus paw_fl is 0 at every key.
        addCastSeedLegFlRotation(builder);
        addCastSeedLegFlPosition(builder);
        addCastSeedPawFlRotation(builder);
        // The hind-left group follows the same three-channel pattern. Its rotation values have the
        // opposite sign to the front legs and are 6/7 of their magnitude at shared times, for
        // example 4.032 against −4.704 during the hold.
        addCastSeedLegBlRotation(builder);
        addCastSeedLegBlPosition(builder);
        addCastSeedPawBlRotation(builder);
        // ear_r is keyed on ear_l's times with the same X values and with Y and Z negated, so the
        // two ears pitch together and splay in opposite directions.
        addCastSeedEarRRotation(builder);
        // The front-right group repeats the front-left data key for key, so the two front legs
        // move identically rather than alternating.
        addCastSeedLegFrRotation(builder);
        addCastSeedLegFrPosition(builder);
        addCastSeedPawFrRotation(builder);
        // The hind-right group is likewise an exact copy of the hind-left group, including the
        // extra 0.225 key in the position list.
        addCastSeedLegBrRotation(builder);
        addCastSeedLegBrPosition(builder);
        addCastSeedPawBrRotation(builder);
        // Two tail segments close the list. The tip channel is the mid channel scaled by 7/6 at
        // every time the two share, and it also has a few keys of its own.
        addCastSeedTailMidRotation(builder);
        addCastSeedTailTipRotation(builder);
        // Finishes the builder into the definition stored in CAST_SEED. The builder is local to
        // this method, so no other code can add channels to the clip once it has been built.
        return builder.m_232282_();
    }


    /**
     * Keys only the X component of the head rotation; Y and Z are 0 at every key. This curve sets
     * the shape that the other rotation channels and the head position follow before 0.5. It runs
     * from 0 at time 0 to 11, holds 11 from 0.45 to 0.5, then drops to −7 at 0.6, passing exactly
     * through the midpoint 2 at 0.55. The 0.5-to-0.6 swing uses fixed fractions of the span: at
     * 0.525 the value is 11 − 18 × 0.15625 = 8.1875, and at 0.575 it is 11 − 18 × 0.84375 =
     * −4.1875. Every part with a hold-to-0.6 swing repeats those fractions.
     */
    private static void addCastSeedHeadRotation(AnimationDefinition.Builder builder) {
        // After 0.6 the value climbs back from −7 and crosses zero between 0.75 (−1.68658) and
        // 0.78333 (0.65462). It overshoots to 3.86542 at 0.875 and eases down to 0 at 1.2, where
        // the trailing zero keys hold it. Key times are multiples of 1/120 rounded to five places,
        // for example 0.50833 = 61/120 and 0.65833 = 79/120. Up to 0.5, each value divided by 11
        // gives the fraction that the other channels share, for example 7.81 / 11 = 0.71 at 0.3.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833F, KeyframeAnimations.m_253186_(0.02879F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.02500F, KeyframeAnimations.m_253186_(0.24261F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253186_(0.87140F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253186_(2.69342F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.12500F, KeyframeAnimations.m_253186_(3.58957F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253186_(4.27778F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667F, KeyframeAnimations.m_253186_(4.54771F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253186_(4.74553F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.22500F, KeyframeAnimations.m_253186_(5.20878F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253186_(5.93163F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253186_(7.81000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253186_(9.68837F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.37500F, KeyframeAnimations.m_253186_(10.41122F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253186_(10.87447F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667F, KeyframeAnimations.m_253186_(10.99634F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253186_(11.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253186_(11.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50833F, KeyframeAnimations.m_253186_(10.64583F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667F, KeyframeAnimations.m_253186_(9.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.52500F, KeyframeAnimations.m_253186_(8.18750F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253186_(6.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167F, KeyframeAnimations.m_253186_(4.22917F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253186_(2.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833F, KeyframeAnimations.m_253186_(-0.22917F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-2.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.57500F, KeyframeAnimations.m_253186_(-4.18750F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333F, KeyframeAnimations.m_253186_(-5.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167F, KeyframeAnimations.m_253186_(-6.64583F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-7.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667F, KeyframeAnimations.m_253186_(-6.77967F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253186_(-5.76531F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833F, KeyframeAnimations.m_253186_(-5.57407F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333F, KeyframeAnimations.m_253186_(-5.21254F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-4.65275F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833F, KeyframeAnimations.m_253186_(-4.27029F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.72500F, KeyframeAnimations.m_253186_(-3.34451F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-1.68658F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333F, KeyframeAnimations.m_253186_(0.65462F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.72177F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.81667F, KeyframeAnimations.m_253186_(2.62548F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.82500F, KeyframeAnimations.m_253186_(2.99390F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333F, KeyframeAnimations.m_253186_(3.29489F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253186_(3.68675F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253186_(3.86263F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.87500F, KeyframeAnimations.m_253186_(3.86542F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253186_(3.65139F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253186_(2.96296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.09088F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253186_(1.20210F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253186_(0.46359F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.12500F, KeyframeAnimations.m_253186_(0.20285F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253186_(0.04230F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * X is 0 at every key, Y is never negative and Z is never positive. Up to 0.5 both values are
     * locked to the head rotation: Y = rotation / 110 and Z = −2Y. For example, rotation 7.81 at
     * 0.3 gives (0, 0.071, −0.142), and the hold rotation of 11 gives (0, 0.1, −0.2). The keys
     * before 0.5 are spaced every 0.05, coarser than the rotation list, so only those shared times
     * obey the formula exactly.
     */
    private static void addCastSeedHeadPosition(AnimationDefinition.Builder builder) {
        // After 0.5 the coupling ends. Between 0.5 and 0.6, Z plunges to −1.7 while Y only rises
        // to 0.2, with the midpoint (0, 0.15, −0.95) at 0.55 and the usual 0.15625 fraction at
        // 0.525 (Y = 0.11563). Z then nearly stalls between 0.65833 (−1.3537) and 0.68333
        // (−1.32216) before shrinking again. Y reaches 0 at 0.9, but Z is still −0.22821 there and
        // only reaches 0 at 1.2, so the vertical offset clears well before the Z offset.
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253126_(0.00000F, 0.00792F, -0.01584F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253126_(0.00000F, 0.02449F, -0.04897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253126_(0.00000F, 0.03889F, -0.07778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253126_(0.00000F, 0.04314F, -0.08628F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0.00000F, 0.05392F, -0.10785F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253126_(0.00000F, 0.07100F, -0.14200F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253126_(0.00000F, 0.08808F, -0.17615F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253126_(0.00000F, 0.09886F, -0.19772F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253126_(0.00000F, 0.10000F, -0.20000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253126_(0.00000F, 0.10000F, -0.20000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0.00000F, 0.10197F, -0.22951F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667F, KeyframeAnimations.m_253126_(0.00000F, 0.10741F, -0.31111F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.52500F, KeyframeAnimations.m_253126_(0.00000F, 0.11563F, -0.43438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333F, KeyframeAnimations.m_253126_(0.00000F, 0.12593F, -0.58889F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167F, KeyframeAnimations.m_253126_(0.00000F, 0.13762F, -0.76424F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253126_(0.00000F, 0.15000F, -0.95000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833F, KeyframeAnimations.m_253126_(0.00000F, 0.16238F, -1.13576F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667F, KeyframeAnimations.m_253126_(0.00000F, 0.17407F, -1.31111F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.57500F, KeyframeAnimations.m_253126_(0.00000F, 0.18438F, -1.46563F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.00000F, 0.19259F, -1.58889F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0.00000F, 0.19803F, -1.67049F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253126_(0.00000F, 0.20000F, -1.70000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60833F, KeyframeAnimations.m_253126_(0.00000F, 0.19828F, -1.68536F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667F, KeyframeAnimations.m_253126_(0.00000F, 0.19370F, -1.64649F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.62500F, KeyframeAnimations.m_253126_(0.00000F, 0.18717F, -1.59096F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253126_(0.00000F, 0.16472F, -1.40015F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833F, KeyframeAnimations.m_253126_(0.00000F, 0.15926F, -1.35370F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.00000F, 0.15629F, -1.32947F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333F, KeyframeAnimations.m_253126_(0.00000F, 0.15419F, -1.32216F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253126_(0.00000F, 0.14736F, -1.28410F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833F, KeyframeAnimations.m_253126_(0.00000F, 0.14230F, -1.25398F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.72500F, KeyframeAnimations.m_253126_(0.00000F, 0.12950F, -1.17503F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.73333F, KeyframeAnimations.m_253126_(0.00000F, 0.12199F, -1.12760F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253126_(0.00000F, 0.10533F, -1.02031F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.76667F, KeyframeAnimations.m_253126_(0.00000F, 0.08727F, -0.90109F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253126_(0.00000F, 0.05067F, -0.64914F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.82500F, KeyframeAnimations.m_253126_(0.00000F, 0.02650F, -0.47030F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.84167F, KeyframeAnimations.m_253126_(0.00000F, 0.01370F, -0.36640F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253126_(0.00000F, 0.00864F, -0.32278F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85833F, KeyframeAnimations.m_253126_(0.00000F, 0.00464F, -0.28720F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.00000F, 0.00181F, -0.26072F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.87500F, KeyframeAnimations.m_253126_(0.00000F, 0.00026F, -0.24438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.22821F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.18519F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.13068F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.07513F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.02897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, -0.00264F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Only X moves; Y and Z are 0 at every key. The rising part is the head curve scaled by 42/11,
     * which makes the plateau 42 and gives 7.81 × 42/11 = 29.82 at 0.3. Even the head's slow
     * stretch from 0.16667 to 0.2 reappears here, between 0.175 (17.59992) and 0.19167 (17.80709).
     * Early keys are spaced every 1/120, so the sprout's start is sampled more densely than the
     * head's.
     */
    private static void addCastSeedSproutRotation(AnimationDefinition.Builder builder) {
        // Between 0.5 and 0.6 the sprout falls from 42 to 18 without passing zero, reaching 30 at
        // 0.55 and 38.25 = 42 − 24 × 0.15625 at 0.525. It then swings negative, crossing zero
        // between 0.73333 (2.99986) and 0.75 (−1.52023), and bottoms out at −21.42963 at 0.86667.
        // From there it creeps back and is still −0.00669 at 1.16667 before the zero key at 1.2.
        // The swing after 0.6, from 18 to about −21.4, is wider than the head's swing from −7 to
        // 3.87 over the same stretch.
        builder.m_232279_("sprout", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.00833F, KeyframeAnimations.m_253186_(0.10993F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667F, KeyframeAnimations.m_253186_(0.4257F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.92631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(1.59076F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04167F, KeyframeAnimations.m_253186_(2.39805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(3.32716F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(5.46685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(10.28395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.11667F, KeyframeAnimations.m_253186_(12.62529F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(13.70563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13333F, KeyframeAnimations.m_253186_(14.69776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.14167F, KeyframeAnimations.m_253186_(15.58066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(16.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15833F, KeyframeAnimations.m_253186_(16.93477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(17.36397F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(17.59992F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19167F, KeyframeAnimations.m_253186_(17.80709F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(18.11931F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833F, KeyframeAnimations.m_253186_(18.57836F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21667F, KeyframeAnimations.m_253186_(19.17203F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(19.88807F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(20.71424F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(22.64804F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25833F, KeyframeAnimations.m_253186_(23.73119F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(26.06882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(29.82F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(33.57118F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.34167F, KeyframeAnimations.m_253186_(35.90881F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(36.99196F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(38.92576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(39.75193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.38333F, KeyframeAnimations.m_253186_(40.46797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39167F, KeyframeAnimations.m_253186_(41.06164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(41.52069F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40833F, KeyframeAnimations.m_253186_(41.83291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(41.98603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(42.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(42.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50833F, KeyframeAnimations.m_253186_(41.52778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667F, KeyframeAnimations.m_253186_(40.22222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(38.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(35.77778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54167F, KeyframeAnimations.m_253186_(32.97222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(30.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55833F, KeyframeAnimations.m_253186_(27.02778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(24.22222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(21.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333F, KeyframeAnimations.m_253186_(19.77778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59167F, KeyframeAnimations.m_253186_(18.47222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60833F, KeyframeAnimations.m_253186_(17.845F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667F, KeyframeAnimations.m_253186_(17.43343F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(16.84548F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(14.82507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65833F, KeyframeAnimations.m_253186_(14.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.58363F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.68333F, KeyframeAnimations.m_253186_(12.86418F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.69167F, KeyframeAnimations.m_253186_(11.81935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(10.48587F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833F, KeyframeAnimations.m_253186_(8.90045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.71667F, KeyframeAnimations.m_253186_(7.09983F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(5.12073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.73333F, KeyframeAnimations.m_253186_(2.99986F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.52023F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-6.16667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.78333F, KeyframeAnimations.m_253186_(-10.64564F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(-12.73052F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-14.66336F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80833F, KeyframeAnimations.m_253186_(-16.40744F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.81667F, KeyframeAnimations.m_253186_(-17.92603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-19.18241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-20.13985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.84167F, KeyframeAnimations.m_253186_(-20.76565F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-21.16289F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85833F, KeyframeAnimations.m_253186_(-21.38631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-21.42963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253186_(-21.28657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.88333F, KeyframeAnimations.m_253186_(-20.96158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-20.08264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(-18.37313F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-16.2963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253186_(-13.96694F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-11.49985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-6.61157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253186_(-4.41996F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.54974F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.11667F, KeyframeAnimations.m_253186_(-1.53817F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125F, KeyframeAnimations.m_253186_(-1.1157F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.14167F, KeyframeAnimations.m_253186_(-0.45868F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.23263F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-0.00669F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Up to 0.5 the ear keeps a fixed ratio, Y = −0.72 × X, with Z at 0: for example (−17.75,
     * 12.78) at 0.3 and (−25, 18) during the hold. From 0.5 to 0.6 all three axes ease together to
     * (12, 0, 5), passing through the midpoint (−6.5, 9, 2.5) at 0.55. Z is therefore non-zero
     * only from 0.50833 to 0.875. X crosses zero early in the swing, between 0.55833 (−1.91782)
     * and 0.56667 (2.40741).
     */
    private static void addCastSeedEarLRotation(AnimationDefinition.Builder builder) {
        // After 0.6, Y stays exactly 0 and Z decays from 5 to 0.00653 at 0.875, reaching 0 from
        // 0.9. X drops from 12, crosses zero between 0.75 (2.81984) and 0.78333 (−1.23151),
        // reaches −6.76481 at 0.875 and rises back to 0 at 1.2. ear_r repeats this list with Y and
        // Z negated, so any change here needs the matching sign-flipped change in ear_r.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.00833F, KeyframeAnimations.m_253186_(-0.06543F, 0.04711F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.01667F, KeyframeAnimations.m_253186_(-0.25339F, 0.18244F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(-0.55138F, 0.39699F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.94688F, 0.68176F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(-1.98045F, 1.42593F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-3.25408F, 2.34294F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-6.1214F, 4.40741F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.125F, KeyframeAnimations.m_253186_(-8.15811F, 5.87384F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.14167F, KeyframeAnimations.m_253186_(-9.2742F, 6.67743F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(-9.72222F, 7.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15833F, KeyframeAnimations.m_253186_(-10.08022F, 7.25776F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-10.3357F, 7.4417F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.175F, KeyframeAnimations.m_253186_(-10.47614F, 7.54282F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.19167F, KeyframeAnimations.m_253186_(-10.59946F, 7.63161F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-10.7853F, 7.76542F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20833F, KeyframeAnimations.m_253186_(-11.05855F, 7.96216F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-11.83813F, 8.52346F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-12.3299F, 8.87753F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-13.48098F, 9.7063F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275F, KeyframeAnimations.m_253186_(-15.51715F, 11.17235F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-17.75F, 12.78F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325F, KeyframeAnimations.m_253186_(-19.98285F, 14.38765F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-22.01902F, 15.8537F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-23.1701F, 16.68247F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(-23.66187F, 17.03654F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.39167F, KeyframeAnimations.m_253186_(-24.44145F, 17.59784F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-24.7147F, 17.79458F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-24.99169F, 17.99401F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-25.0F, 18.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-25.0F, 18.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(-24.27199F, 17.64583F, 0.09838F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(-22.25926F, 16.66667F, 0.37037F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(-19.21875F, 15.1875F, 0.78125F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-15.40741F, 13.33333F, 1.2963F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.54167F, KeyframeAnimations.m_253186_(-11.08218F, 11.22917F, 1.88079F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-6.5F, 9.0F, 2.5F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55833F, KeyframeAnimations.m_253186_(-1.91782F, 6.77083F, 3.11921F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56667F, KeyframeAnimations.m_253186_(2.40741F, 4.66667F, 3.7037F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(6.21875F, 2.8125F, 4.21875F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(9.25926F, 1.33333F, 4.62963F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(11.27199F, 0.35417F, 4.90162F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 5.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60833F, KeyframeAnimations.m_253186_(11.89666F, 0.0F, 4.95694F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.61667F, KeyframeAnimations.m_253186_(11.62229F, 0.0F, 4.84262F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(9.88338F, 0.0F, 4.11808F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65833F, KeyframeAnimations.m_253186_(9.55556F, 0.0F, 3.98148F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675F, KeyframeAnimations.m_253186_(9.2066F, 0.0F, 3.89347F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.68333F, KeyframeAnimations.m_253186_(8.92921F, 0.0F, 3.85483F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.69167F, KeyframeAnimations.m_253186_(8.50793F, 0.0F, 3.78402F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(7.95811F, 0.0F, 3.68397F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70833F, KeyframeAnimations.m_253186_(7.29512F, 0.0F, 3.55759F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.725F, KeyframeAnimations.m_253186_(5.69101F, 0.0F, 3.23758F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.81984F, 0.0F, 2.63327F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.78333F, KeyframeAnimations.m_253186_(-1.23151F, 0.0F, 1.71834F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.07644F, 0.0F, 1.26673F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.81667F, KeyframeAnimations.m_253186_(-4.63711F, 0.0F, 0.85021F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253186_(-5.27245F, 0.0F, 0.66242F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-5.79067F, 0.0F, 0.49218F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.84167F, KeyframeAnimations.m_253186_(-6.17768F, 0.0F, 0.34241F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-6.46262F, 0.0F, 0.21603F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-6.76185F, 0.0F, 0.04517F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.875F, KeyframeAnimations.m_253186_(-6.76481F, 0.0F, 0.00653F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-6.38993F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.925F, KeyframeAnimations.m_253186_(-5.84599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-5.18519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-3.65904F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-2.10368F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.075F, KeyframeAnimations.m_253186_(-1.40635F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.81128F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.125F, KeyframeAnimations.m_253186_(-0.355F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.07402F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)

        ));
    }
    /**
     * Only X is keyed, and it is never positive. It starts at 0, holds −4.704 from 0.45 to 0.5 and
     * reaches −0.84 at 0.6. It then eases to its shallowest value, −0.66282 at 0.66667, dips again
     * to −1.67588 at 0.825 and returns to 0 from 1.2. Before 0.5 the values are the head's
     * fraction of −4.704, for example 0.71 × −4.704 = −3.33984 at 0.3.
     */
    private static void addCastSeedLegFlRotation(AnimationDefinition.Builder builder) {
        // paw_fl uses these key times with each value negated, and leg_fr copies this list
        // unchanged, so the three lists must be edited together to keep the front pair consistent.
        // From 0.5 to 0.6 the value rises from −4.704 to −0.84, passing −2.772 at 0.55 and
        // −4.10025 = −4.704 + 3.864 × 0.15625 at 0.525.
        builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(-0.10375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.37264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.1518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(-1.82933F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.02936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(-2.22746F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-2.53658F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.33984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-4.1431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(-4.45222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.65032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(-4.62797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(-4.41778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(-4.10025F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.772F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(-1.44375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(-1.12622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(-0.91603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.84F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.69184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-0.66282F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.82032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.24039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.6074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253186_(-1.67588F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.62799F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.4569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.18222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.83426F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.47964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.18497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.01688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

   /**
    * X is 0 at every key, Y is never positive and Z is never negative. The extremes fall on the
    * rotation channel's extreme times. The hold (0, −0.04897, 0.39229) runs from 0.45 to 0.5, Z
    * has a low of 0.0555 at 0.66667, and a second Z peak of 0.14021 comes at 0.825. Z stays near
    * 0.083 times the rotation's magnitude, for example 0.39229 / 4.704 and 0.14021 / 1.67588,
    * while Y does not keep a fixed ratio to either.
    */
   private static void addCastSeedLegFlPosition(AnimationDefinition.Builder builder) {
      // The keys are passed as an explicit Keyframe[] rather than as varargs, which builds the
      // same channel. Two values use exponent form: −7.3E-4F is −0.00073 at 0.025, and −1.2E-4F is
      // −0.00012 at 1.15. leg_fr's position list repeats these values exactly, so the two front
      // legs shift identically.
      builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -7.3E-4F, 0.00869F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.0027F, 0.03121F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.00901F, 0.09641F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.01522F, 0.15302F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253126_(0.0F, -0.01634F, 0.16266F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.01718F, 0.16973F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -0.01917F, 0.18626F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.02241F, 0.21204F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.03146F, 0.27896F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.04144F, 0.34574F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -0.04554F, 0.37141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.04823F, 0.38784F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.04897F, 0.39229F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.04897F, 0.39229F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0.0F, -0.04792F, 0.38599F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253126_(0.0F, -0.04507F, 0.36855F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, -0.04089F, 0.34218F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.02496F, 0.23167F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, -0.0116F, 0.12081F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.0F, -0.00879F, 0.09427F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0.0F, -0.00701F, 0.07669F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.00638F, 0.07033F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.00518F, 0.05793F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.0F, -0.00495F, 0.0555F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.00622F, 0.06868F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.00978F, 0.10381F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.01311F, 0.13449F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, -0.01375F, 0.14021F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -0.0133F, 0.13621F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -0.01172F, 0.12191F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -0.00927F, 0.09895F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -0.00633F, 0.06985F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -0.00352F, 0.04017F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.00132F, 0.01549F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -1.2E-4F, 0.00141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Each key is the leg_fl rotation at the same time with its sign flipped: 4.704 during the
    * hold, 0.84 at 0.6, 0.66282 at 0.66667 and 1.67588 at 0.825. The paw therefore turns the
    * opposite way by the same amount, and leg_fl plus paw_fl is 0 at every key.
    */
   private static void addCastSeedPawFlRotation(AnimationDefinition.Builder builder) {
      // Only X is keyed, and it is never negative. Because the key times match leg_fl's one for
      // one, both lists are interpolated over the same intervals. paw_fr repeats this list
      // unchanged.
      builder.m_232279_("paw_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.10375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.37264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.1518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.82933F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.02936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(2.22746F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.53658F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.33984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.1431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(4.45222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(4.65032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(4.62797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(4.41778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(4.10025F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.772F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.44375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(1.12622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(0.91603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.84F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.69184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.66282F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.82032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.24039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.6074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253186_(1.67588F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.62799F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.4569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.18222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.83426F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.47964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.18497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.01688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
   }

   /**
    * Only X is keyed, and it is never negative, the opposite sign to the front legs. At each
    * shared time its magnitude is 6/7 of leg_fl's: 4.704 × 6/7 = 4.032 for the hold, 0.84 × 6/7 =
    * 0.72 at 0.6, and 1.6074 × 6/7 = 1.37777 at 0.8. Before 0.5 it also follows the head fraction,
    * for example 0.71 × 4.032 = 2.86272 at 0.3.
    */
   private static void addCastSeedLegBlRotation(AnimationDefinition.Builder builder) {
      // This list lacks the front leg's keys at 0.225, 0.375, 0.51667, 0.58333 and 0.825, so
      // between its own keys the values come from interpolation and do not track the 6/7 ratio
      // exactly. The front peak at 0.825 has no hind counterpart; here the later bump reads
      // 1.37777 at 0.8 and 1.39542 at 0.85, the latter being 6/7 of the front value 1.62799.
      // paw_bl negates this list, and leg_br copies it.
      builder.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.08893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.31941F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.98726F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.568F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.73945F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.17421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.86272F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.55123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.98599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(3.96683F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(3.5145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.2375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(0.78517F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.72F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.593F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.56813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.70313F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.06319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.37777F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.39542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.24878F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.01333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.71508F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.41112F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.15855F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.01447F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
   }

// Keyframe builders for the left hind leg and left paw of the cast-seed pose.
    // Position channel of the left hind leg.
    private static void addCastSeedLegBlPosition(AnimationDefinition.Builder anim) {
        // X is 0 at every key, Y is never negative and Z is never positive, the reverse of the
        // front legs' position signs. Unlike the leg_bl rotation, this list has a key at 0.225,
        // (0, 0.01066, −0.16014). It holds (0, 0.01625, −0.3385) from 0.45 to 0.5, shrinks to its
        // smallest offset after the swing, (0, 0.00373, −0.04761) at 0.66667, then peaks again at
        // (0, 0.00852, −0.12045) at 0.825 and reaches 0 at 1.2. leg_br's position list repeats
        // these values.
        anim.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02500F, KeyframeAnimations.m_253126_(0f, 0.00062F, -0.00745F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05000F, KeyframeAnimations.m_253126_(0f, 0.00216F, -0.02676F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000F, KeyframeAnimations.m_253126_(0f, 0.00618F, -0.08276F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15000F, KeyframeAnimations.m_253126_(0f, 0.00915F, -0.13149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000F, KeyframeAnimations.m_253126_(0f, 0.00993F, -0.14589F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.22500F, KeyframeAnimations.m_253126_(0f, 0.01066F, -0.16014F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0f, 0.01172F, -0.18239F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000F, KeyframeAnimations.m_253126_(0f, 0.01399F, -0.24023F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35000F, KeyframeAnimations.m_253126_(0f, 0.01556F, -0.29808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000F, KeyframeAnimations.m_253126_(0f, 0.01619F, -0.33463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45000F, KeyframeAnimations.m_253126_(0f, 0.01625F, -0.33850F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000F, KeyframeAnimations.m_253126_(0f, 0.01625F, -0.33850F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0f, 0.01617F, -0.33302F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.52500F, KeyframeAnimations.m_253126_(0f, 0.01549F, -0.29500F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55000F, KeyframeAnimations.m_253126_(0f, 0.01246F, -0.19934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.57500F, KeyframeAnimations.m_253126_(0f, 0.00752F, -0.10376F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0f, 0.00503F, -0.06581F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000F, KeyframeAnimations.m_253126_(0f, 0.00465F, -0.06035F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65000F, KeyframeAnimations.m_253126_(0f, 0.00388F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0f, 0.00373F, -0.04761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000F, KeyframeAnimations.m_253126_(0f, 0.00455F, -0.05893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75000F, KeyframeAnimations.m_253126_(0f, 0.00660F, -0.08913F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000F, KeyframeAnimations.m_253126_(0f, 0.00823F, -0.11553F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.82500F, KeyframeAnimations.m_253126_(0f, 0.00852F, -0.12045F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85000F, KeyframeAnimations.m_253126_(0f, 0.00832F, -0.11701F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000F, KeyframeAnimations.m_253126_(0f, 0.00758F, -0.10470F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95000F, KeyframeAnimations.m_253126_(0f, 0.00632F, -0.08495F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000F, KeyframeAnimations.m_253126_(0f, 0.00462F, -0.05994F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05000F, KeyframeAnimations.m_253126_(0f, 0.00275F, -0.03445F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000F, KeyframeAnimations.m_253126_(0f, 0.00109F, -0.01328F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15000F, KeyframeAnimations.m_253126_(0f, 0.00010F, -0.00121F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35000F, KeyframeAnimations.m_253126_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Rotation channel of the left hind paw.
    private static void addCastSeedPawBlRotation(AnimationDefinition.Builder anim) {
        // Each value is the negation of the leg_bl rotation at the same time, on the same key
        // times, so leg_bl plus paw_bl is 0 at each key: for example −4.032 during the hold and
        // −0.72 at 0.6. Relative to the front paw the sign also flips, so this list equals 6/7 of
        // leg_fl's rotation at shared times. paw_br repeats these values; written forms such as
        // −1.568F and −1.56800f are the same float.
        anim.m_232279_("paw_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0f, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02500F, KeyframeAnimations.m_253186_(-0.08893F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05000F, KeyframeAnimations.m_253186_(-0.31941F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.98726F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15000F, KeyframeAnimations.m_253186_(-1.568F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-1.73945F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-2.17421F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-2.86272F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35000F, KeyframeAnimations.m_253186_(-3.55123F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-3.98599F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45000F, KeyframeAnimations.m_253186_(-4.032F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-4.032F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50833F, KeyframeAnimations.m_253186_(-3.96683F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.52500F, KeyframeAnimations.m_253186_(-3.5145F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55000F, KeyframeAnimations.m_253186_(-2.376F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.57500F, KeyframeAnimations.m_253186_(-1.2375F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59167F, KeyframeAnimations.m_253186_(-0.78517F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.72F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65000F, KeyframeAnimations.m_253186_(-0.593F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-0.56813F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.70313F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-1.06319F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-1.37777F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85000F, KeyframeAnimations.m_253186_(-1.39542F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-1.24878F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95000F, KeyframeAnimations.m_253186_(-1.01333F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.71508F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05000F, KeyframeAnimations.m_253186_(-0.41112F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.15855F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15000F, KeyframeAnimations.m_253186_(-0.01447F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

// Private helpers that add rotation keyframe channels for the right ear and
// front-right leg parts to a cast-seed animation builder.
    private static void addCastSeedEarRRotation(AnimationDefinition.Builder builder) {
        // The key times and X values match ear_l, with Y and Z negated. At 0.55, ear_l's (−6.5, 9,
        // 2.5) becomes (−6.5, −9, −2.5), and the hold is (−25, −18, 0). Because X is shared, both
        // ears pitch together, while their Y and Z motion runs in opposite directions. Any key
        // edited here needs the sign-flipped edit in ear_l. Z is non-zero only from 0.50833 to
        // 0.875, peaking at −5 at 0.6.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.00833f, KeyframeAnimations.m_253186_(-0.06543f, -0.04711f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.25339f, -0.18244f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.55138f, -0.39699f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333f, KeyframeAnimations.m_253186_(-0.94688f, -0.68176f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-1.98045f, -1.42593f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-3.25408f, -2.34294f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-6.1214f, -4.40741f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(-8.15811f, -5.87384f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.14167f, KeyframeAnimations.m_253186_(-9.2742f, -6.67743f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-9.72222f, -7.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15833f, KeyframeAnimations.m_253186_(-10.08022f, -7.25776f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667f, KeyframeAnimations.m_253186_(-10.3357f, -7.4417f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-10.47614f, -7.54282f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19167f, KeyframeAnimations.m_253186_(-10.59946f, -7.63161f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-10.7853f, -7.76542f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833f, KeyframeAnimations.m_253186_(-11.05855f, -7.96216f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-11.83813f, -8.52346f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-12.3299f, -8.87753f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-13.48098f, -9.7063f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-15.51715f, -11.17235f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-17.75f, -12.78f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-19.98285f, -14.38765f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-22.01902f, -15.8537f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-23.1701f, -16.68247f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-23.66187f, -17.03654f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39167f, KeyframeAnimations.m_253186_(-24.44145f, -17.59784f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-24.7147f, -17.79458f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667f, KeyframeAnimations.m_253186_(-24.99169f, -17.99401f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-25.0f, -18.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-25.0f, -18.0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-24.27199f, -17.64583f, -0.09838f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667f, KeyframeAnimations.m_253186_(-22.25926f, -16.66667f, -0.37037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-19.21875f, -15.1875f, -0.78125f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253186_(-15.40741f, -13.33333f, -1.2963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54167f, KeyframeAnimations.m_253186_(-11.08218f, -11.22917f, -1.88079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-6.5f, -9.0f, -2.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55833f, KeyframeAnimations.m_253186_(-1.91782f, -6.77083f, -3.11921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667f, KeyframeAnimations.m_253186_(2.40741f, -4.66667f, -3.7037f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(6.21875f, -2.8125f, -4.21875f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(9.25926f, -1.33333f, -4.62963f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59167f, KeyframeAnimations.m_253186_(11.27199f, -0.35417f, -4.90162f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(12.0f, 0.0f, -5.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60833f, KeyframeAnimations.m_253186_(11.89666f, 0.0f, -4.95694f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.61667f, KeyframeAnimations.m_253186_(11.62229f, 0.0f, -4.84262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(9.88338f, 0.0f, -4.11808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65833f, KeyframeAnimations.m_253186_(9.55556f, 0.0f, -3.98148f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(9.2066f, 0.0f, -3.89347f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.68333f, KeyframeAnimations.m_253186_(8.92921f, 0.0f, -3.85483f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.69167f, KeyframeAnimations.m_253186_(8.50793f, 0.0f, -3.78402f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(7.95811f, 0.0f, -3.68397f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833f, KeyframeAnimations.m_253186_(7.29512f, 0.0f, -3.55759f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725f, KeyframeAnimations.m_253186_(5.69101f, 0.0f, -3.23758f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.81984f, 0.0f, -2.63327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-1.23151f, 0.0f, -1.71834f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.07644f, 0.0f, -1.26673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-4.63711f, 0.0f, -0.85021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(-5.27245f, 0.0f, -0.66242f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-5.79067f, 0.0f, -0.49218f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.84167f, KeyframeAnimations.m_253186_(-6.17768f, 0.0f, -0.34241f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-6.46262f, 0.0f, -0.21603f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-6.76185f, 0.0f, -0.04517f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875f, KeyframeAnimations.m_253186_(-6.76481f, 0.0f, -0.00653f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-6.38993f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925f, KeyframeAnimations.m_253186_(-5.84599f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-5.18519f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-3.65904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-2.10368f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075f, KeyframeAnimations.m_253186_(-1.40635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.81128f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253186_(-0.355f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.07402f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Matches the leg_fl rotation list key for key in both times and values, so the clip moves
     * both front legs identically. It differs from that list only in the bone key and in literal
     * style (0f, lower-case f suffix), which does not change the float values.
     */
    private static void addCastSeedLegFrRotation(AnimationDefinition.Builder builder) {
        // As with leg_fl, X is the only moving axis and is never positive, running from −4.704 in
        // the hold to −0.84 at 0.6 and −1.67588 at 0.825. paw_fr negates it at each key.
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.10375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.37264f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-1.1518f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-1.82933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-2.02936f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.22746f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-2.53658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.33984f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-4.1431f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(-4.45222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.65032f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-4.704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-4.704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-4.62797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667f, KeyframeAnimations.m_253186_(-4.41778f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-4.10025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.772f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575f, KeyframeAnimations.m_253186_(-1.44375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-1.12622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-0.91603f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.84f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.69184f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.66282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.82032f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.24039f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.6074f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(-1.67588f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.62799f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.4569f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.18222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.83426f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.47964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.18497f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.01688f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same values as the leg_fl position list, including the exponent-form −7.3E-4F and −1.2E-4F.
     * Both front legs therefore shift by (0, −0.04897, 0.39229) during the hold and return to 0 at
     * 1.2.
     */
    private static void addCastSeedLegFrPosition(AnimationDefinition.Builder builder) {
        // The extremes of this list fall at 0.45–0.5, 0.66667 and 0.825, the same times as the
        // extremes of leg_fr's rotation (−4.704, −0.66282, −1.67588). A key retimed in one list
        // but not the other would separate those peaks.
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, -7.3E-4F, 0.00869F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.0027F, 0.03121F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.00901F, 0.09641F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.01522F, 0.15302F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.16667F, KeyframeAnimations.m_253126_(0.0F, -0.01634F, 0.16266F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.01718F, 0.16973F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -0.01917F, 0.18626F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.02241F, 0.21204F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.03146F, 0.27896F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.04144F, 0.34574F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253126_(0.0F, -0.04554F, 0.37141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.04823F, 0.38784F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.04897F, 0.39229F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.04897F, 0.39229F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253126_(0.0F, -0.04792F, 0.38599F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253126_(0.0F, -0.04507F, 0.36855F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, -0.04089F, 0.34218F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.02496F, 0.23167F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253126_(0.0F, -0.0116F, 0.12081F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.0F, -0.00879F, 0.09427F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253126_(0.0F, -0.00701F, 0.07669F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.00638F, 0.07033F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.00518F, 0.05793F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.0F, -0.00495F, 0.0555F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.00622F, 0.06868F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.00978F, 0.10381F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.01311F, 0.13449F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, -0.01375F, 0.14021F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -0.0133F, 0.13621F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -0.01172F, 0.12191F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -0.00927F, 0.09895F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -0.00633F, 0.06985F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -0.00352F, 0.04017F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.00132F, 0.01549F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -1.2E-4F, 0.00141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Copies paw_fl, which is the leg_fr rotation negated at each key: 4.704 for the hold, 0.66282
     * at 0.66667 and 1.67588 at 0.825.
     */
    private static void addCastSeedPawFrRotation(AnimationDefinition.Builder builder) {
        // Its key times match leg_fr's rotation one for one, which keeps leg_fr plus paw_fr at
        // exactly 0 on each key, and both lists are interpolated over the same intervals.
        builder.m_232279_("paw_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.10375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.37264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.1518F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.82933F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.02936F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225F, KeyframeAnimations.m_253186_(2.22746F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.53658F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.33984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.1431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375F, KeyframeAnimations.m_253186_(4.45222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(4.65032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(4.62797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.51667F, KeyframeAnimations.m_253186_(4.41778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(4.10025F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.772F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.44375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253186_(1.12622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(0.91603F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.84F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.69184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.66282F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.82032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.24039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.6074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825F, KeyframeAnimations.m_253186_(1.67588F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.62799F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.4569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.18222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.83426F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.47964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.18497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.01688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Identical to the leg_bl rotation list, so both hind legs move together, at 6/7 of the front
     * legs' magnitude and with the opposite sign: 4.032 against −4.704 in the hold, and 0.72
     * against −0.84 at 0.6.
     */
    private static void addCastSeedLegBrRotation(AnimationDefinition.Builder builder) {
        // It shares leg_bl's sparser key set, with no keys at 0.225, 0.375, 0.51667, 0.58333 or
        // 0.825, and paw_br negates it key by key.
        builder.m_232279_("leg_br", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.08893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.31941F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.98726F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.568F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.73945F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.17421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.86272F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(3.55123F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.98599F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.032F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50833F, KeyframeAnimations.m_253186_(3.96683F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(3.5145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575F, KeyframeAnimations.m_253186_(1.2375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59167F, KeyframeAnimations.m_253186_(0.78517F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.72F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.593F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.56813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.70313F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.06319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.37777F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.39542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.24878F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.01333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.71508F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.41112F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.15855F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.01447F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Each helper adds one bone channel to a builder the caller supplies. It neither creates nor
 * builds the definition, so the caller decides which channels are combined and in what order they
 * are added. The class holds no state, and its helpers are static.
 */
    // Position channel for the back-right leg of the cast-seed animation
    private static void addCastSeedLegBrPosition(AnimationDefinition.Builder builder) {
        // Same values as the leg_bl position, including its extra 0.225 key. Times use four
        // decimals where they suffice (0.0250f) and five otherwise (0.50833f), but the floats
        // equal leg_bl's. Y is never negative and Z is never positive, with the hold at (0,
        // 0.01625, −0.3385).
        builder.m_232279_("leg_br", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                    new Keyframe(0.0000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0250f, KeyframeAnimations.m_253126_(0.00000f, 0.00062f, -0.00745f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0500f, KeyframeAnimations.m_253126_(0.00000f, 0.00216f, -0.02676f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1000f, KeyframeAnimations.m_253126_(0.00000f, 0.00618f, -0.08276f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.00000f, 0.00915f, -0.13149f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2000f, KeyframeAnimations.m_253126_(0.00000f, 0.00993f, -0.14589f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2250f, KeyframeAnimations.m_253126_(0.00000f, 0.01066f, -0.16014f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2500f, KeyframeAnimations.m_253126_(0.00000f, 0.01172f, -0.18239f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3000f, KeyframeAnimations.m_253126_(0.00000f, 0.01399f, -0.24023f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3500f, KeyframeAnimations.m_253126_(0.00000f, 0.01556f, -0.29808f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4000f, KeyframeAnimations.m_253126_(0.00000f, 0.01619f, -0.33463f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4500f, KeyframeAnimations.m_253126_(0.00000f, 0.01625f, -0.33850f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5000f, KeyframeAnimations.m_253126_(0.00000f, 0.01625f, -0.33850f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50833f, KeyframeAnimations.m_253126_(0.00000f, 0.01617f, -0.33302f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5250f, KeyframeAnimations.m_253126_(0.00000f, 0.01549f, -0.29500f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5500f, KeyframeAnimations.m_253126_(0.00000f, 0.01246f, -0.19934f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5750f, KeyframeAnimations.m_253126_(0.00000f, 0.00752f, -0.10376f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.59167f, KeyframeAnimations.m_253126_(0.00000f, 0.00503f, -0.06581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6000f, KeyframeAnimations.m_253126_(0.00000f, 0.00465f, -0.06035f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6500f, KeyframeAnimations.m_253126_(0.00000f, 0.00388f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667f, KeyframeAnimations.m_253126_(0.00000f, 0.00373f, -0.04761f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7000f, KeyframeAnimations.m_253126_(0.00000f, 0.00455f, -0.05893f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7500f, KeyframeAnimations.m_253126_(0.00000f, 0.00660f, -0.08913f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8000f, KeyframeAnimations.m_253126_(0.00000f, 0.00823f, -0.11553f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8250f, KeyframeAnimations.m_253126_(0.00000f, 0.00852f, -0.12045f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8500f, KeyframeAnimations.m_253126_(0.00000f, 0.00832f, -0.11701f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.00000f, 0.00758f, -0.10470f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9500f, KeyframeAnimations.m_253126_(0.00000f, 0.00632f, -0.08495f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0000f, KeyframeAnimations.m_253126_(0.00000f, 0.00462f, -0.05994f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0500f, KeyframeAnimations.m_253126_(0.00000f, 0.00275f, -0.03445f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1000f, KeyframeAnimations.m_253126_(0.00000f, 0.00109f, -0.01328f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1500f, KeyframeAnimations.m_253126_(0.00000f, 0.00010f, -0.00121f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2500f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3000f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3500f, KeyframeAnimations.m_253126_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    // Rotation channel for the back-right paw of the cast-seed animation
    private static void addCastSeedPawBrRotation(AnimationDefinition.Builder builder) {
        // The negation of the leg_br rotation at each key, and equal to paw_bl: −4.032 during the
        // hold, −0.72 at 0.6, and −1.39542 at 0.85, its most negative value after 0.6.
        builder.m_232279_("paw_br", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                    new Keyframe(0.0000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0250f, KeyframeAnimations.m_253186_(-0.08893f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.0500f, KeyframeAnimations.m_253186_(-0.31941f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1000f, KeyframeAnimations.m_253186_(-0.98726f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-1.56800f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2000f, KeyframeAnimations.m_253186_(-1.73945f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2500f, KeyframeAnimations.m_253186_(-2.17421f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-2.86272f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3500f, KeyframeAnimations.m_253186_(-3.55123f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4000f, KeyframeAnimations.m_253186_(-3.98599f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-4.03200f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5000f, KeyframeAnimations.m_253186_(-4.03200f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50833f, KeyframeAnimations.m_253186_(-3.96683f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5250f, KeyframeAnimations.m_253186_(-3.51450f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5500f, KeyframeAnimations.m_253186_(-2.37600f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5750f, KeyframeAnimations.m_253186_(-1.23750f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-0.78517f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6000f, KeyframeAnimations.m_253186_(-0.72000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6500f, KeyframeAnimations.m_253186_(-0.59300f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.56813f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7000f, KeyframeAnimations.m_253186_(-0.70313f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7500f, KeyframeAnimations.m_253186_(-1.06319f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8000f, KeyframeAnimations.m_253186_(-1.37777f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8500f, KeyframeAnimations.m_253186_(-1.39542f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9000f, KeyframeAnimations.m_253186_(-1.24878f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9500f, KeyframeAnimations.m_253186_(-1.01333f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0000f, KeyframeAnimations.m_253186_(-0.71508f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0500f, KeyframeAnimations.m_253186_(-0.41112f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1000f, KeyframeAnimations.m_253186_(-0.15855f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1500f, KeyframeAnimations.m_253186_(-0.01447f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2500f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3000f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.3500f, KeyframeAnimations.m_253186_(0.00000f, 0.00000f, 0.00000f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    /**
     * Keys X and Y, with Z at 0 throughout. At every key X and Y have opposite signs or are both
     * 0. Up to 0.5 both follow the shared fraction of the hold (8.4, −13.2), for example 0.71 ×
     * (8.4, −13.2) = (5.964, −9.372) at 0.3. From 0.5 to 0.6 they swing to (−3.6, 6), passing the
     * midpoint (2.4, −3.6) at 0.55 and crossing zero between 0.55833 and 0.56667.
     */
    private static void addCastSeedTailMidRotation(AnimationDefinition.Builder builder) {
        // After 0.6 the tail returns from (−3.6, 6). It crosses zero again between 0.75 (−0.69595,
        // 1.35992) and 0.78333 (0.59898, −0.69226), peaks at (2.32004, −3.47927) at 0.875, and
        // reaches 0 at 1.2. tail_tip holds these values scaled by 7/6 at every time the two lists
        // share, so an edit here needs the scaled edit there.
        builder.m_232279_("tail_mid",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833f, KeyframeAnimations.m_253186_(0.02199f, -0.03455f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.18526f, -0.29113f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.66543f, -1.04568f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.09337f, -1.71815f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.05679f, -3.2321f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.125f, KeyframeAnimations.m_253186_(2.74113f, -4.30748f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(3.26667f, -5.13333f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667f, KeyframeAnimations.m_253186_(3.47279f, -5.45725f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(3.62386f, -5.69464f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(3.97761f, -6.25054f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(4.52961f, -7.11795f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275f, KeyframeAnimations.m_253186_(5.21376f, -8.19306f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(5.964f, -9.372f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325f, KeyframeAnimations.m_253186_(6.71424f, -10.55094f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(7.39839f, -11.62605f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375f, KeyframeAnimations.m_253186_(7.95039f, -12.49346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8.30414f, -13.04936f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667f, KeyframeAnimations.m_253186_(8.39721f, -13.19561f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(8.4f, -13.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(8.4f, -13.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 回弹
                        new Keyframe(0.50833f, KeyframeAnimations.m_253186_(8.16389f, -12.82222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667f, KeyframeAnimations.m_253186_(7.51111f, -11.77778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525f, KeyframeAnimations.m_253186_(6.525f, -10.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333f, KeyframeAnimations.m_253186_(5.28889f, -8.22222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167f, KeyframeAnimations.m_253186_(3.88611f, -5.97778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.4f, -3.6f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833f, KeyframeAnimations.m_253186_(0.91389f, -1.22222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-0.48889f, 1.02222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575f, KeyframeAnimations.m_253186_(-1.725f, 3.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-2.71111f, 4.57778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-3.36389f, 5.62222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-3.6f, 6.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-3.48669f, 5.81114f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-2.96501f, 4.94169f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-2.66495f, 4.46f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.34957f, 3.96644f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.725f, KeyframeAnimations.m_253186_(-1.6182f, 2.8158f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.69595f, 1.35992f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.59898f, -0.69226f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.18507f, -1.6256f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.87583f, -2.73426f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333f, KeyframeAnimations.m_253186_(2.036f, -2.99493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(2.23798f, -3.33104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.875f, KeyframeAnimations.m_253186_(2.32004f, -3.47927f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.19083f, -3.28625f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.77778f, -2.66667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 最终恢复
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.25453f, -1.88179f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.72126f, -1.08189f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.27815f, -0.41723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.02538f, -0.03807f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * At every time shared with tail_mid, each value here is tail_mid's value times 7/6. For
     * example, the hold (9.8, −15.4) = 7/6 × (8.4, −13.2), and (2.70671, −4.05915) = 7/6 ×
     * (2.32004, −3.47927) at 0.875. Z stays 0, and X and Y have opposite signs wherever both are
     * non-zero.
     */
    private static void addCastSeedTailTipRotation(AnimationDefinition.Builder builder) {
        // This list has extra keys at 0.65833, 0.70833, 0.81667, 0.86667 and 1.125 that tail_mid
        // lacks, so around those times the tip is shaped by its own values rather than by the 7/6
        // rule. For example, at 0.86667 the tip reads (2.71016, −4.05892), slightly past its 0.875
        // X value, making its return peak a little earlier than the mid segment's.
        builder.m_232279_("tail_tip",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833f, KeyframeAnimations.m_253186_(0.02565f, -0.04031f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.21614f, -0.33965f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.77634f, -1.21996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.2756f, -2.00451f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.39959f, -3.77078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.125f, KeyframeAnimations.m_253186_(3.19798f, -5.0254f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(3.81111f, -5.98889f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667f, KeyframeAnimations.m_253186_(4.05159f, -6.36679f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.22784f, -6.64375f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(4.64055f, -7.29229f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(5.28454f, -8.30428f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275f, KeyframeAnimations.m_253186_(6.08272f, -9.55857f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(6.958f, -10.934f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325f, KeyframeAnimations.m_253186_(7.83328f, -12.30943f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(8.63146f, -13.56372f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375f, KeyframeAnimations.m_253186_(9.27545f, -14.57571f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(9.68816f, -15.22425f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667f, KeyframeAnimations.m_253186_(9.79674f, -15.39488f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(9.8f, -15.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(9.8f, -15.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 回弹
                        new Keyframe(0.50833f, KeyframeAnimations.m_253186_(9.52454f, -14.95926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667f, KeyframeAnimations.m_253186_(8.76296f, -13.74074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525f, KeyframeAnimations.m_253186_(7.6125f, -11.9f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333f, KeyframeAnimations.m_253186_(6.17037f, -9.59259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167f, KeyframeAnimations.m_253186_(4.5338f, -6.97407f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.8f, -4.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833f, KeyframeAnimations.m_253186_(1.0662f, -1.42593f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-0.57037f, 1.19259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575f, KeyframeAnimations.m_253186_(-2.0125f, 3.5f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-3.16296f, 5.34074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-3.92454f, 6.55926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.2f, 7.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-4.0678f, 6.77967f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-3.45918f, 5.76531f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833f, KeyframeAnimations.m_253186_(-3.34444f, 5.57407f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-3.1091f, 5.20333f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.74117f, 4.62751f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833f, KeyframeAnimations.m_253186_(-2.49114f, 4.23477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.725f, KeyframeAnimations.m_253186_(-1.88789f, 3.2851f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.81195f, 1.58658f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.6988f, -0.80764f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.38258f, -1.89653f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.81667f, KeyframeAnimations.m_253186_(1.95687f, -2.81627f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825f, KeyframeAnimations.m_253186_(2.18847f, -3.18997f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333f, KeyframeAnimations.m_253186_(2.37533f, -3.49409f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(2.61097f, -3.88621f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667f, KeyframeAnimations.m_253186_(2.71016f, -4.05892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.875f, KeyframeAnimations.m_253186_(2.70671f, -4.05915f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.55597f, -3.83396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(2.07407f, -3.11111f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 最终恢复
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.46362f, -2.19543f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.84147f, -1.26221f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.32451f, -0.48677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.125f, KeyframeAnimations.m_253186_(0.142f, -0.213f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.02961f, -0.04441f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
}
