/*
 * Builds a single 1.2-long walk cycle for a model made of named parts and exposes it as the shared
 * constant WALK. When the class initialises, createWalk makes one builder, passes it through 23
 * helper calls, then finishes it. Each helper appends one keyframe channel for one part and one
 * target constant, and reads nothing but the builder it is given. Every channel starts at 0.0 and
 * ends at 1.2 on the value it started with, so repeating the cycle causes no jump. Most channels
 * are sampled sine waves of period 1.2 or 0.6, and all four legs reuse one curve shifted by
 * multiples of 0.3.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The class holds no instance state: its only field is static and is filled once, so every user
 * shares the same definition object. The helpers are private and run only through createWalk. A
 * new part therefore needs both a helper and a call added there, or its channel never reaches
 * WALK.
 */
public final class TaibeiLingheWalkAnimations {

    /**
     * Assigned during static initialisation, which runs createWalk exactly once for this class.
     * Static initialisers run in textual order. Any static constant a helper might read must
     * therefore be declared above this line, or it will still hold its default value when
     * createWalk runs.
     */
    public static final AnimationDefinition WALK = createWalk();

    /**
     * Private and empty, so the class cannot be instantiated and WALK is reached only statically.
     */
    private TaibeiLingheWalkAnimations() {
    }

    /**
     * Returns the finished definition after adding 23 channels across 17 distinct part names. Each
     * helper gives its channel its own keyframe times, and these run from 0.0 to 1.2 in every
     * channel.
     */
    private static AnimationDefinition createWalk() {
        // The 1.2 passed here equals the time of the last keyframe in every channel below. If the
        // cycle is lengthened or shortened, this value and every channel's final keyframe time
        // must change together. The 0.6 half-period used by the body bob, head nod, sprout and
        // tail x swings is half of this value.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.2F);
        // Called once on the fresh builder, before any channel is added. It takes no argument and
        // its return value is discarded, so it acts only through the builder's own state.
        builder.m_232274_();
        // This is the first of three body channels. The three body helpers all pass the same name
        // "body" but use different target constants (f_232251_, f_232250_, f_232252_), so the part
        // gets one channel per target.
        addWalkBodyRotation(builder);
        // Adds the body's vertical bob, two bounces per cycle. The head channel and the body scale
        // channel use the same 25 key times, so all three change direction together.
        addWalkBodyPosition(builder);
        // Adds body scale in step with the height from the previous call. Both channels must keep
        // identical key times, or their peaks drift apart.
        addWalkBodyScale(builder);
        // The chest's x swings once per cycle, always with the opposite sign to the body's x
        // value. It is added right after the three body channels.
        addWalkChestRotation(builder);
        // Adds a twice-per-cycle head nod on x and a once-per-cycle sway on z.
        addWalkHeadRotation(builder);
        // The sprout channel has 41 keys, more than any other channel in this class.
        addWalkSproutRotation(builder);
        // Left ear. The calls place each ear just before the legs and paws of its side: ear_l
        // comes before leg_fl and leg_bl, and ear_r comes before leg_fr and leg_br.
        addWalkEarLRotation(builder);
        // Front left leg rotation. Its values are the template curve that the other three leg
        // rotation channels repeat, shifted by 0.3, 0.6 and 0.9.
        addWalkLegFlRotation(builder);
        // Front left leg path on the f_232250_ target. Its raised stretch, 0.80 to 1.20, coincides
        // with the fast return of the rotation added just above.
        addWalkLegFlPosition(builder);
        // Front left paw. Its x values are the leg_fl rotation values negated, key for key.
        addWalkPawFlRotation(builder);
        // Back left leg: the template curve delayed by 0.3, a quarter of the 1.2 length.
        addWalkLegBlRotation(builder);
        // Back left leg path, delayed by the same 0.3. Its raised stretch runs from 1.10 across
        // the end of the cycle to 0.28.
        addWalkLegBlPosition(builder);
        // Back left paw: the back left leg's rotation keys with their signs flipped.
        addWalkPawBlRotation(builder);
        // Right ear. Its z is the negation of the left ear's z, and its x/y flick comes half a
        // cycle after the left ear's flick.
        addWalkEarRRotation(builder);
        // Front right leg: the template curve delayed by 0.6, half a cycle away from leg_fl.
        addWalkLegFrRotation(builder);
        // Front right leg path, raised from 0.20 to 0.60.
        addWalkLegFrPosition(builder);
        // Front right paw, negating the front right leg's rotation key for key.
        addWalkPawFrRotation(builder);
        // Back right leg: the template curve delayed by 0.9. This completes the quarter-cycle
        // spacing in the order fl, bl, fr, br.
        addWalkLegBrRotation(builder);
        // Back right leg path, raised from 0.50 to 0.90.
        addWalkLegBrPosition(builder);
        // Back right paw, negating the back right leg's rotation key for key.
        addWalkPawBrRotation(builder);
        // Tail base: a once-per-cycle y swing and a twice-per-cycle x swing, both with zero phase.
        addWalkTailBaseRotation(builder);
        // Tail middle: the base's two formulas with 0.35 radians subtracted from their arguments.
        addWalkTailMidRotation(builder);
        // Tail tip: the base's formulas with 0.7 radians subtracted, so each later segment trails
        // the one before it.
        addWalkTailTipRotation(builder);
        // Called once, after all 23 helper calls. The definition it returns is what WALK holds.
        return builder.m_232282_();
    }

    /**
     * Appends a 13-key channel for "body" on the f_232251_ target, with keys every 0.1. The x
     * values are -0.5·sin(2πt/1.2) and the z values are 0.7·sin(2πt/1.2), while y stays 0. z is
     * therefore always -1.4 times x. For example, at t=0.2, sin 60° = 0.86603 gives x = -0.43301
     * and z = 0.60622.
     */
    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // The keys from 0.6 to 1.2 repeat the first half with both signs flipped, so the body
        // leans one way for 0.6 and the other way for the next 0.6. Editing one half alone breaks
        // that symmetry. The keys at 0.0, 0.6 and 1.2 must stay at zero.
        builder.m_232279_(
            "body",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.25f, 0.0f, 0.35f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.43301f, 0.0f, 0.60622f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.5f, 0.0f, 0.7f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.43301f, 0.0f, 0.60622f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.25f, 0.0f, 0.35f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.25f, 0.0f, -0.35f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.43301f, 0.0f, -0.60622f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.5f, 0.0f, -0.7f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.43301f, 0.0f, -0.60622f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.25f, 0.0f, -0.35f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 25 keys on the f_232250_ target for "body"; only y moves. The values follow y = 0.1
     * + 0.09·sin(2πt/0.6). At t=0.06, sin 36° = 0.58779 gives 0.1529. At t=0.14, sin 84° = 0.99452
     * gives 0.18951, the highest sampled value, because the true peak at 0.15 has no key.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        // The key times are uneven (0.06, 0.10, 0.14, 0.20, and so on) and the pattern repeats
        // every 0.6, so the body bobs twice per cycle. It dips to 0.01049 at 0.44 and 1.04. It
        // returns to the 0.1 rest height at 0.0, 0.3, 0.6, 0.9 and 1.2.
        builder.m_232279_(
            "body",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.1f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253126_(0.0f, 0.15290f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.0f, 0.17794f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253126_(0.0f, 0.18951f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.0f, 0.17794f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253126_(0.0f, 0.15290f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.0f, 0.1f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253126_(0.0f, 0.04710f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.0f, 0.02206f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253126_(0.0f, 0.01049f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.0f, 0.02206f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253126_(0.0f, 0.04710f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.0f, 0.1f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253126_(0.0f, 0.15290f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.0f, 0.17794f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253126_(0.0f, 0.18951f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.0f, 0.17794f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253126_(0.0f, 0.15290f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.0f, 0.1f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253126_(0.0f, 0.04710f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.0f, 0.02206f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253126_(0.0f, 0.01049f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.0f, 0.02206f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253126_(0.0f, 0.04710f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.0f, 0.1f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 25 keys on the f_232252_ target, built with m_253004_, which takes double arguments
     * where the other two factories take floats. Only y departs from 1.0, following roughly 1 +
     * 0.004·sin(2πt/0.6). It reaches about 1.00398 at t=0.14 and 0.99602 at t=0.44, while x and z
     * stay at 1.0.
     */
    private static void addWalkBodyScale(AnimationDefinition.Builder builder) {
        // Uses the same 25 key times as the body position channel. y here is above 1.0 exactly
        // while the body's height is above 0.1, and below 1.0 while the height is below 0.1.
        // Change both time lists together, or the scale peaks will stop lining up with the height
        // peaks.
        builder.m_232279_(
            "body",
            new AnimationChannel(
                AnimationChannel.Targets.f_232252_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253004_(1.0, 1.0023499727249146, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253004_(1.0, 1.0034600496292114, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253004_(1.0, 1.003980040550232, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253004_(1.0, 1.0034600496292114, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253004_(1.0, 1.0023499727249146, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253004_(1.0, 0.9976500272750854, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253004_(1.0, 0.9965400099754333, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253004_(1.0, 0.9960200190544128, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253004_(1.0, 0.9965400099754333, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253004_(1.0, 0.9976500272750854, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253004_(1.0, 1.0023499727249146, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253004_(1.0, 1.0034600496292114, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253004_(1.0, 1.003980040550232, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253004_(1.0, 1.0034600496292114, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253004_(1.0, 1.0023499727249146, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253004_(1.0, 0.9976500272750854, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253004_(1.0, 0.9965400099754333, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253004_(1.0, 0.9960200190544128, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253004_(1.0, 0.9965400099754333, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253004_(1.0, 0.9976500272750854, 1.0), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 13 keys every 0.1 on the f_232251_ target for "chest"; only x moves. The values
     * follow x = 0.4·sin(2πt/1.2): 0.2 at t=0.1 (sin 30°), 0.34641 at t=0.2 (sin 60°), and the
     * peak of 0.4 at t=0.3.
     */
    private static void addWalkChestRotation(AnimationDefinition.Builder builder) {
        // The keys from 0.6 to 1.2 are the first half negated. At every key, the chest x has the
        // opposite sign to the body x from addWalkBodyRotation, and a smaller size (0.4 against
        // 0.5).
        builder.m_232279_(
            "chest",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.34641f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.34641f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.34641f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.34641f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.2f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 25 keys for "head" with y held at 0. x = 0.8·sin(2πt/0.6) and z = -0.6·sin(2πt/1.2).
     * At t=0.1 this gives x = 0.69282 and z = -0.3. At t=0.14, x = 0.79562 and z = -0.40148. At
     * t=0.44, x = -0.79562 and z = -0.44589, because z runs at half the frequency of x.
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        // The key times are the same 25 as the body position channel. So the head's x completes
        // two swings per 1.2 in time with the bob, while z sweeps once, negative over 0.0–0.6 and
        // positive over 0.6–1.2.
        builder.m_232279_(
            "head",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253186_(0.47023f, 0.0f, -0.18541f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, -0.3f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(0.79562f, 0.0f, -0.40148f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, -0.51962f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(0.47023f, 0.0f, -0.57063f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.6f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253186_(-0.47023f, 0.0f, -0.57063f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, -0.51962f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(-0.79562f, 0.0f, -0.44589f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, -0.3f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(-0.47023f, 0.0f, -0.18541f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253186_(0.47023f, 0.0f, 0.18541f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.3f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(0.79562f, 0.0f, 0.40148f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.51962f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(0.47023f, 0.0f, 0.57063f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.6f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253186_(-0.47023f, 0.0f, 0.57063f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.51962f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(-0.79562f, 0.0f, 0.44589f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.3f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(-0.47023f, 0.0f, 0.18541f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 41 keys for "sprout" with y held at 0. z = 1.5·sin(2πt/1.2), giving 0.75 at t=0.1
     * and 1.5 at t=0.3. x = -3·sin(2πt/0.6 − 0.4). At t=0 that is -3·sin(-0.4) = 1.16826. At t=0.1
     * it is -3·sin(0.6472) = -1.80886. So x runs twice per cycle with a fixed 0.4-radian phase
     * offset.
     */
    private static void addWalkSproutRotation(AnimationDefinition.Builder builder) {
        // Keys come every 0.02 around the x extremes of ±2.98895 (0.14–0.26 and 0.44–0.56, and the
        // same again 0.6 later), and every 0.04–0.06 elsewhere. The turning points are therefore
        // sampled more finely. The x pattern repeats every 0.6, while z flips sign between the two
        // halves.
        builder.m_232279_(
            "sprout",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.16826f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253186_(-0.67902f, 0.0f, 0.46353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-1.80886f, 0.0f, 0.75f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(-2.62593f, 0.0f, 1.00370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(-2.87016f, 0.0f, 1.11472f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(-2.98895f, 0.0f, 1.21353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-2.97711f, 0.0f, 1.29904f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(-2.83516f, 0.0f, 1.37032f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-2.56930f, 0.0f, 1.42658f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(-2.19114f, 0.0f, 1.46722f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-1.16826f, 0.0f, 1.5f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253186_(0.67902f, 0.0f, 1.42658f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(1.80886f, 0.0f, 1.29904f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.62593f, 0.0f, 1.11472f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(2.87016f, 0.0f, 1.00370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253186_(2.98895f, 0.0f, 0.88168f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(2.97711f, 0.0f, 0.75f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253186_(2.83516f, 0.0f, 0.61010f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(2.56930f, 0.0f, 0.46353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(2.19114f, 0.0f, 0.31187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(1.16826f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253186_(-0.67902f, 0.0f, -0.46353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-1.80886f, 0.0f, -0.75f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(-2.62593f, 0.0f, -1.00370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(-2.87016f, 0.0f, -1.11472f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(-2.98895f, 0.0f, -1.21353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-2.97711f, 0.0f, -1.29904f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(-2.83516f, 0.0f, -1.37032f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-2.56930f, 0.0f, -1.42658f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(-2.19114f, 0.0f, -1.46722f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-1.16826f, 0.0f, -1.5f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253186_(0.67902f, 0.0f, -1.42658f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(1.80886f, 0.0f, -1.29904f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(2.62593f, 0.0f, -1.11472f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(2.87016f, 0.0f, -1.00370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253186_(2.98895f, 0.0f, -0.88168f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.97711f, 0.0f, -0.75f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253186_(2.83516f, 0.0f, -0.6101f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(2.56930f, 0.0f, -0.46353f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(2.19114f, 0.0f, -0.31187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(1.16826f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 18 keys for "ear_l". Outside 0.18–0.30 only z moves, as 1.1·sin(2πt/1.2): 0.55 at
     * t=0.1, 0.88992 at t=0.18 (sin 54°), and 1.1 at t=0.3. z is then negative from 0.6 until it
     * returns to 0 at 1.2.
     */
    private static void addWalkEarLRotation(AnimationDefinition.Builder builder) {
        // Between 0.18 and 0.30, a short x/y flick rides on the z swing. It peaks at x = 5.9465 at
        // 0.22 and falls to zero at 0.30. Throughout the flick y is -2/3 of x (3.49794 gives
        // -2.33196), so edit the two as a pair. The matching flick for the other ear is in
        // addWalkEarRRotation.
        builder.m_232279_(
            "ear_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.88992f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(3.49794f, -2.33196f, 0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(5.94650f, -3.96433f, 1.00490f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(4.44444f, -2.96296f, 1.04616f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(2.01646f, -1.34431f, 1.07596f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253186_(0.20576f, -0.13717f, 1.09397f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.10f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.10f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "leg_fl"; only x moves. From 0.0 to 0.80, x climbs steadily from
     * -6.73658 to 6.72427, by about 1.7 per 0.1 (-5.07652 at 0.1, -3.38132 at 0.2). It then
     * returns to -6.73658 over the shorter 0.80–1.20 span, with keys every 0.02–0.06.
     */
    private static void addWalkLegFlRotation(AnimationDefinition.Builder builder) {
        // This curve is the template for all four legs. leg_bl, leg_fr and leg_br hold the same
        // values delayed by 0.3, 0.6 and 0.9; for example, leg_bl at 0.3 equals this channel at
        // 0.0 (-6.73658). A value change here must be copied, with the shift, into the other three
        // leg rotation channels and, negated, into the paw channels.
        builder.m_232279_(
            "leg_fl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(-6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253186_(5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.94f, KeyframeAnimations.m_253186_(2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(-0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(-2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(-3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253186_(-4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(-4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253186_(-5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(-6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(-6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253186_(-6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(-6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 30 keys on the f_232250_ target with x fixed at 0. From 0.0 to 0.78, y stays within
     * -0.08006 to 0.01649 while z advances from -0.5897 to 0.56588. From 0.80, y rises to a top of
     * 0.89855 at 0.98 and comes back to -0.08006 at 1.20, while z returns to -0.5897.
     */
    private static void addWalkLegFlPosition(AnimationDefinition.Builder builder) {
        // The split at 0.80 matches the turning point of this leg's rotation, so the raised part
        // of the path coincides with the fast return of the rotation. From 0.78 on, the position
        // keys sit on a 0.02 grid. The rotation keys skip 0.92, 0.96, 0.98 and 1.02, so the two
        // lists for one leg do not share every time.
        builder.m_232279_(
            "leg_fl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -0.08006f, -0.58970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.0f, -0.05422f, -0.43643f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.0f, -0.03195f, -0.28678f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.0f, -0.01362f, -0.13974f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.0f, 0.00048f, 0.00581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.0f, 0.01020f, 0.15104f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.0f, 0.01550f, 0.29713f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.0f, 0.01649f, 0.44524f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253126_(0.0f, 0.01432f, 0.56588f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.0f, 0.06922f, 0.58303f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253126_(0.0f, 0.20674f, 0.57019f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253126_(0.0f, 0.34003f, 0.54348f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253126_(0.0f, 0.46575f, 0.50370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253126_(0.0f, 0.58067f, 0.45199f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.0f, 0.68172f, 0.38982f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.92f, KeyframeAnimations.m_253126_(0.0f, 0.76615f, 0.31881f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.94f, KeyframeAnimations.m_253126_(0.0f, 0.83160f, 0.24073f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253126_(0.0f, 0.87616f, 0.15739f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.98f, KeyframeAnimations.m_253126_(0.0f, 0.89855f, 0.07064f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.0f, 0.89806f, -0.01771f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.02f, KeyframeAnimations.m_253126_(0.0f, 0.87472f, -0.10583f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253126_(0.0f, 0.82916f, -0.19187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253126_(0.0f, 0.76271f, -0.27397f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253126_(0.0f, 0.67723f, -0.35022f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.0f, 0.5751f, -0.41874f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253126_(0.0f, 0.45908f, -0.47774f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253126_(0.0f, 0.33223f, -0.52557f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253126_(0.0f, 0.19784f, -0.56082f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253126_(0.0f, 0.05928f, -0.58242f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.0f, -0.08006f, -0.58970f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "paw_fl" at exactly the leg_fl rotation times. Each x value is the leg's
     * value negated: 6.73658 against -6.73658 at t=0, and -6.72427 against 6.72427 at t=0.80.
     */
    private static void addWalkPawFlRotation(AnimationDefinition.Builder builder) {
        // Leg and paw x sum to zero at every key. Any retiming or value change in
        // addWalkLegFlRotation must be mirrored here key for key, or the sum stops cancelling.
        builder.m_232279_(
            "paw_fl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(-0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(-1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(-3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(-6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(-6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(-5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253186_(-5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.94f, KeyframeAnimations.m_253186_(-2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253186_(4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253186_(5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253186_(6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "leg_bl" that hold the leg_fl curve delayed by 0.3: the value here at t
     * equals leg_fl at t−0.3, wrapping at 1.2. It opens partway through the return at 4.58441
     * (leg_fl at 0.90). It reaches -6.73658 at 0.30, then makes the 0.8-long climb to 6.72427 at
     * 1.10.
     */
    private static void addWalkLegBlRotation(AnimationDefinition.Builder builder) {
        // The 0.3 shift is a quarter of the 1.2 length, and the legs are spaced by it in the order
        // fl, bl, fr, br. Changing one leg's offset means rotating the whole template by the new
        // amount. The value at the wrap point must appear at both 0.0 and 1.2, here 4.58441.
        builder.m_232279_(
            "leg_bl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.04f, KeyframeAnimations.m_253186_(2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(-2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(-3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(-4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(-5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(-6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253186_(-6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(-5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(-3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(-1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253186_(6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253186_(6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253186_(5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 30 keys holding the leg_fl position path delayed by the same 0.3. It starts at y
     * 0.68172, z 0.38982 (leg_fl at 0.90) and is lowest at y -0.08006, z -0.5897 at 0.30. It then
     * rises again from 1.10, where y is 0.06922.
     */
    private static void addWalkLegBlPosition(AnimationDefinition.Builder builder) {
        // Rotation and position for this leg share the 0.3 shift. So the raised part of the path
        // (1.10 through the wrap to 0.28) still lines up with the fast part of the rotation, which
        // runs from 6.72427 at 1.10 round to -6.73658 at 0.30.
        builder.m_232279_(
            "leg_bl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.68172f, 0.38982f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.02f, KeyframeAnimations.m_253126_(0.0f, 0.76615f, 0.31881f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.04f, KeyframeAnimations.m_253126_(0.0f, 0.83160f, 0.24073f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253126_(0.0f, 0.87616f, 0.15739f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.08f, KeyframeAnimations.m_253126_(0.0f, 0.89855f, 0.07064f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.0f, 0.89806f, -0.01771f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.12f, KeyframeAnimations.m_253126_(0.0f, 0.87472f, -0.10583f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253126_(0.0f, 0.82916f, -0.19187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253126_(0.0f, 0.76271f, -0.27397f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253126_(0.0f, 0.67723f, -0.35022f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.0f, 0.5751f, -0.41874f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253126_(0.0f, 0.45908f, -0.47774f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253126_(0.0f, 0.33223f, -0.52557f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253126_(0.0f, 0.19784f, -0.56082f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253126_(0.0f, 0.05928f, -0.58242f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.0f, -0.08006f, -0.58970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.0f, -0.05422f, -0.43643f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.0f, -0.03195f, -0.28678f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.0f, -0.01362f, -0.13974f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.0f, 0.00048f, 0.00581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.0f, 0.01020f, 0.15104f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.0f, 0.01550f, 0.29713f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.0f, 0.01649f, 0.44524f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253126_(0.0f, 0.01432f, 0.56588f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.0f, 0.06922f, 0.58303f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253126_(0.0f, 0.20674f, 0.57019f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253126_(0.0f, 0.34003f, 0.54348f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253126_(0.0f, 0.46575f, 0.50370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253126_(0.0f, 0.58067f, 0.45199f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.0f, 0.68172f, 0.38982f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "paw_bl" at the leg_bl rotation times. Each x is the negation of
     * leg_bl's value (-4.58441 against 4.58441 at t=0).
     */
    private static void addWalkPawBlRotation(AnimationDefinition.Builder builder) {
        // As with the front left pair, leg and paw x cancel at every key. This list must be
        // regenerated whenever leg_bl's rotation keys change.
        builder.m_232279_(
            "paw_bl",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.04f, KeyframeAnimations.m_253186_(-2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253186_(6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(-5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.08f, KeyframeAnimations.m_253186_(-6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(-6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.12f, KeyframeAnimations.m_253186_(-6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(-6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(-5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.18f, KeyframeAnimations.m_253186_(-5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(-4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 19 keys for "ear_r". Its z is -1.1·sin(2πt/1.2), the negation of ear_l's z at every
     * shared time: -0.55 at 0.1, -1.1 at 0.3, and 0.44741 at 0.68 (sin 204° = -0.40674).
     */
    private static void addWalkEarRRotation(AnimationDefinition.Builder builder) {
        // Its x/y flick falls between 0.70 and 0.82, half a cycle after ear_l's, and again shortly
        // before z reaches its extreme. Here y is +2/3 of x (4.44444 gives 2.96296), the opposite
        // sign to ear_l. The peak of 5.8471 at 0.74 is lower than ear_l's 5.9465, so the two ears
        // are not exact mirrors.
        builder.m_232279_(
            "ear_r",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -1.10f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.68f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.44741f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.20576f, 0.13717f, 0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.72f, KeyframeAnimations.m_253186_(4.44444f, 2.96296f, 0.64656f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(5.84710f, 3.89807f, 0.73604f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(4.44444f, 2.96296f, 0.81746f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(2.36152f, 1.57434f, 0.88992f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(0.57013f, 0.38009f, 0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.00490f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.10f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.95263f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.55f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "leg_fr" that hold the leg_fl curve delayed by 0.6. It starts at 3.51798
     * (leg_fl at 0.60), peaks at 6.72427 at 0.20, bottoms out at -6.73658 at 0.60, and climbs from
     * there to 1.20.
     */
    private static void addWalkLegFrRotation(AnimationDefinition.Builder builder) {
        // Because the shift is exactly half the length, the two front legs swap values every half
        // cycle. At t=0, leg_fl is at -6.73658 and this leg is at 3.51798. At t=0.6, leg_fl is at
        // 3.51798 and this leg is at -6.73658.
        builder.m_232279_(
            "leg_fr",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253186_(5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.34f, KeyframeAnimations.m_253186_(2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(-0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(-2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(-3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253186_(-4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(-4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253186_(-5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(-6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(-6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253186_(-6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(-6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 30 keys holding leg_fl's position path delayed by 0.6. It starts at y 0.0155, z
     * 0.29713, and is raised between 0.20 and 0.60, reaching a top of y 0.89855 at 0.38. It is
     * back at y -0.08006, z -0.5897 at 0.60.
     */
    private static void addWalkLegFrPosition(AnimationDefinition.Builder builder) {
        // The raised stretch from 0.20 to 0.60 matches the fast return of leg_fr's rotation over
        // the same times. That holds only while both channels of this leg use the same 0.6 shift.
        builder.m_232279_(
            "leg_fr",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.01550f, 0.29713f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.0f, 0.01649f, 0.44524f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253126_(0.0f, 0.01432f, 0.56588f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.0f, 0.06922f, 0.58303f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253126_(0.0f, 0.20674f, 0.57019f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253126_(0.0f, 0.34003f, 0.54348f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253126_(0.0f, 0.46575f, 0.50370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253126_(0.0f, 0.58067f, 0.45199f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.0f, 0.68172f, 0.38982f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.32f, KeyframeAnimations.m_253126_(0.0f, 0.76615f, 0.31881f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.34f, KeyframeAnimations.m_253126_(0.0f, 0.83160f, 0.24073f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253126_(0.0f, 0.87616f, 0.15739f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.38f, KeyframeAnimations.m_253126_(0.0f, 0.89855f, 0.07064f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.0f, 0.89806f, -0.01771f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.42f, KeyframeAnimations.m_253126_(0.0f, 0.87472f, -0.10583f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253126_(0.0f, 0.82916f, -0.19187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253126_(0.0f, 0.76271f, -0.27397f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253126_(0.0f, 0.67723f, -0.35022f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.0f, 0.5751f, -0.41874f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253126_(0.0f, 0.45908f, -0.47774f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253126_(0.0f, 0.33223f, -0.52557f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253126_(0.0f, 0.19784f, -0.56082f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253126_(0.0f, 0.05928f, -0.58242f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.0f, -0.08006f, -0.58970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.0f, -0.05422f, -0.43643f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.0f, -0.03195f, -0.28678f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.0f, -0.01362f, -0.13974f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.0f, 0.00048f, 0.00581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.0f, 0.01020f, 0.15104f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.0f, 0.01550f, 0.29713f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "paw_fr" at leg_fr's rotation times, with every x negated (-3.51798
     * against 3.51798 at t=0).
     */
    private static void addWalkPawFrRotation(AnimationDefinition.Builder builder) {
        // The negation is kept key for key, so leg and paw x sum to zero at each key. Update this
        // list whenever leg_fr's rotation list changes.
        builder.m_232279_(
            "paw_fr",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(-3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.18f, KeyframeAnimations.m_253186_(-6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.22f, KeyframeAnimations.m_253186_(-6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(-5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.28f, KeyframeAnimations.m_253186_(-5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.34f, KeyframeAnimations.m_253186_(-2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253186_(4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253186_(5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253186_(6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(-0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(-1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(-3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "leg_br" that hold the leg_fl curve delayed by 0.9, three quarters of
     * the length. It starts at -1.66203 (leg_fl at 0.30), peaks at 6.72427 at 0.50, and is lowest
     * at -6.73658 at 0.90.
     */
    private static void addWalkLegBrRotation(AnimationDefinition.Builder builder) {
        // With this channel, the four legs reach their lowest value at 0.0 (fl), 0.3 (bl), 0.6
        // (fr) and 0.9 (br), one every quarter cycle. Changing the gait timing means recomputing
        // the offsets for the whole set, not just this leg.
        builder.m_232279_(
            "leg_br",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(-1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253186_(6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253186_(6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253186_(5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.64f, KeyframeAnimations.m_253186_(2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(-2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(-3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(-4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(-5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(-6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253186_(-6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(-5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(-3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(-1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 30 keys holding leg_fl's position path delayed by 0.9. It starts at y -0.01362, z
     * -0.13974 (leg_fl at 0.30), and lifts from 0.50 to a top of y 0.89855 at 0.68. It comes down
     * at y -0.08006, z -0.5897 at 0.90.
     */
    private static void addWalkLegBrPosition(AnimationDefinition.Builder builder) {
        // Its raised stretch (0.50–0.90) lies inside the cycle, as do leg_fl's (0.80–1.20) and
        // leg_fr's (0.20–0.60). Only leg_bl's raised stretch crosses 1.2, which is why leg_bl
        // needs fine keys at both ends of its list.
        builder.m_232279_(
            "leg_br",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -0.01362f, -0.13974f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.0f, 0.00048f, 0.00581f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.0f, 0.01020f, 0.15104f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.0f, 0.01550f, 0.29713f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.0f, 0.01649f, 0.44524f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253126_(0.0f, 0.01432f, 0.56588f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.0f, 0.06922f, 0.58303f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253126_(0.0f, 0.20674f, 0.57019f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253126_(0.0f, 0.34003f, 0.54348f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253126_(0.0f, 0.46575f, 0.50370f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253126_(0.0f, 0.58067f, 0.45199f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.0f, 0.68172f, 0.38982f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.62f, KeyframeAnimations.m_253126_(0.0f, 0.76615f, 0.31881f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.64f, KeyframeAnimations.m_253126_(0.0f, 0.83160f, 0.24073f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253126_(0.0f, 0.87616f, 0.15739f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.68f, KeyframeAnimations.m_253126_(0.0f, 0.89855f, 0.07064f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.0f, 0.89806f, -0.01771f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.72f, KeyframeAnimations.m_253126_(0.0f, 0.87472f, -0.10583f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253126_(0.0f, 0.82916f, -0.19187f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253126_(0.0f, 0.76271f, -0.27397f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253126_(0.0f, 0.67723f, -0.35022f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.0f, 0.5751f, -0.41874f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253126_(0.0f, 0.45908f, -0.47774f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253126_(0.0f, 0.33223f, -0.52557f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253126_(0.0f, 0.19784f, -0.56082f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253126_(0.0f, 0.05928f, -0.58242f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.0f, -0.08006f, -0.58970f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.0f, -0.05422f, -0.43643f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.0f, -0.03195f, -0.28678f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.0f, -0.01362f, -0.13974f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 26 keys for "paw_br" at leg_br's times, with each x negated (1.66203 against
     * -1.66203 at t=0).
     */
    private static void addWalkPawBrRotation(AnimationDefinition.Builder builder) {
        // Leg and paw x cancel at every key, as for the other three legs. A change to leg_br's
        // keys must be copied here with the sign flipped.
        builder.m_232279_(
            "paw_br",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-0.06933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-1.80018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-3.51798f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(-5.21076f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.48f, KeyframeAnimations.m_253186_(-6.53956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(-6.72427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.52f, KeyframeAnimations.m_253186_(-6.58611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(-6.29668f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(-5.86086f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.58f, KeyframeAnimations.m_253186_(-5.28643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(-4.58441f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.64f, KeyframeAnimations.m_253186_(-2.85916f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.21136f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(2.27633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(3.23331f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.78f, KeyframeAnimations.m_253186_(4.10783f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(4.87968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.82f, KeyframeAnimations.m_253186_(5.53220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(6.05232f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(6.43036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.88f, KeyframeAnimations.m_253186_(6.65971f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(6.73658f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(5.07652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(3.38132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(1.66203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 29 keys for "tail_base" with z held at 0. y = -2·sin(2πt/1.2) gives one swing per
     * cycle: -1 at 0.1, -2 at 0.3, +2 at 0.9. x = 1 − 2·sin(2πt/0.6) gives two swings per cycle
     * around 1. For example, x = -0.73205 at 0.1, since sin 60° = 0.86603.
     */
    private static void addWalkTailBaseRotation(AnimationDefinition.Builder builder) {
        // The keys at 0.14 and 0.16 (and 0.44/0.46, 0.74/0.76, 1.04/1.06) straddle the x turning
        // points at 0.15, 0.45, 0.75 and 1.05. That is why each pair shares the same x, -0.98904
        // or 2.98904. tail_mid and tail_tip use these same two formulas with a phase delay, so
        // this channel sets the size and rhythm of the whole tail.
        builder.m_232279_(
            "tail_base",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253186_(-0.17557f, -0.61803f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-0.73205f, -1.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(-0.98904f, -1.33826f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(-0.98904f, -1.48629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-0.73205f, -1.73205f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-0.17557f, -1.90211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(1.0f, -2.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253186_(2.17557f, -1.90211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(2.73205f, -1.73205f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.98904f, -1.48629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(2.98904f, -1.33826f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(2.73205f, -1.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(2.17557f, -0.61803f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253186_(-0.17557f, 0.61803f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-0.73205f, 1.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(-0.98904f, 1.33826f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(-0.98904f, 1.48629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-0.73205f, 1.73205f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-0.17557f, 1.90211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(1.0f, 2.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253186_(2.17557f, 1.90211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(2.73205f, 1.73205f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(2.98904f, 1.48629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(2.98904f, 1.33826f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.73205f, 1.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(2.17557f, 0.61803f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(1.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 33 keys for "tail_mid" that follow the tail_base formulas with 0.35 radians
     * subtracted from both arguments. y = -2·sin(2πt/1.2 − 0.35) and x = 1 − 2·sin(2πt/0.6 −
     * 0.35). At t=0 this gives y = 2·sin 0.35 = 0.6858 and x = 1.6858. At t=0.1 it gives y =
     * -0.34546 and x = -0.28414.
     */
    private static void addWalkTailMidRotation(AnimationDefinition.Builder builder) {
        // The same 0.35 is subtracted from both arguments. So the y swing lags tail_base by about
        // 0.067 of time (0.35·1.2/2π), and the x swing by about 0.033. Keys in the second half
        // repeat the first half with y negated (1.6858, -0.6858 at 0.6). That keeps the value at
        // 1.2 equal to the value at 0.0.
        builder.m_232279_(
            "tail_mid",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.6858f, 0.6858f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.06f, KeyframeAnimations.m_253186_(0.45052f, 0.07167f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(-0.28414f, -0.34546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(-0.79677f, -0.74748f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(-0.94014f, -0.93729f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-0.96994f, -1.28414f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-0.65912f, -1.57487f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(-0.39066f, -1.69511f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.31420f, -1.87875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253186_(1.54948f, -1.99872f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(2.28414f, -1.96994f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.79677f, -1.85507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(2.94014f, -1.76677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(2.96994f, -1.53329f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(2.65912f, -1.23279f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(2.39066f, -1.06142f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(1.6858f, -0.6858f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.66f, KeyframeAnimations.m_253186_(0.45052f, -0.07167f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(-0.28414f, 0.34546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(-0.79677f, 0.74748f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(-0.94014f, 0.93729f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-0.96994f, 1.28414f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-0.65912f, 1.57487f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(-0.39066f, 1.69511f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(0.31420f, 1.87875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253186_(1.54948f, 1.99872f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(2.28414f, 1.96994f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(2.79677f, 1.85507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(2.94014f, 1.76677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.96994f, 1.53329f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(2.65912f, 1.23279f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(2.39066f, 1.06142f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(1.6858f, 0.6858f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }

    /**
     * Appends 33 keys for "tail_tip" using the same formulas with twice tail_mid's phase, 0.7
     * radians. At t=0, y = 2·sin 0.7 = 1.28844 and x = 2.28844. At t=0.3, y = -2·cos 0.7 =
     * -1.52968 and x = -0.28844.
     */
    private static void addWalkTailTipRotation(AnimationDefinition.Builder builder) {
        // The phases 0, 0.35 and 0.7 for base, mid and tip give each segment the same lag behind
        // the one before it. This list uses key times 0.04 and 0.64 where tail_mid uses 0.06 and
        // 0.66. So the three tail channels cannot be edited by copying one time list onto another;
        // the values have to be recomputed from the formulas.
        builder.m_232279_(
            "tail_tip",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                    new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.28844f, 1.28844f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.04f, KeyframeAnimations.m_253186_(1.55487f, 0.94224f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.31947f, 0.35098f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.14f, KeyframeAnimations.m_253186_(-0.38663f, -0.06606f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.16f, KeyframeAnimations.m_253186_(-0.65598f, -0.27465f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.20f, KeyframeAnimations.m_253186_(-0.96896f, -0.68053f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.24f, KeyframeAnimations.m_253186_(-0.94149f, -1.05667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.26f, KeyframeAnimations.m_253186_(-0.79922f, -1.22838f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.30f, KeyframeAnimations.m_253186_(-0.28844f, -1.52968f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.36f, KeyframeAnimations.m_253186_(0.85676f, -1.85296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.40f, KeyframeAnimations.m_253186_(1.68053f, -1.96896f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.44f, KeyframeAnimations.m_253186_(2.38663f, -1.99891f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.46f, KeyframeAnimations.m_253186_(2.65598f, -1.98105f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.50f, KeyframeAnimations.m_253186_(2.96896f, -1.88066f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.54f, KeyframeAnimations.m_253186_(2.94149f, -1.69807f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.56f, KeyframeAnimations.m_253186_(2.79922f, -1.57832f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.60f, KeyframeAnimations.m_253186_(2.28844f, -1.28844f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.64f, KeyframeAnimations.m_253186_(1.55487f, -0.94224f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.70f, KeyframeAnimations.m_253186_(0.31947f, -0.35098f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.74f, KeyframeAnimations.m_253186_(-0.38663f, 0.06606f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.76f, KeyframeAnimations.m_253186_(-0.65598f, 0.27465f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.80f, KeyframeAnimations.m_253186_(-0.96896f, 0.68053f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.84f, KeyframeAnimations.m_253186_(-0.94149f, 1.05667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.86f, KeyframeAnimations.m_253186_(-0.79922f, 1.22838f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.90f, KeyframeAnimations.m_253186_(-0.28844f, 1.52968f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(0.96f, KeyframeAnimations.m_253186_(0.85676f, 1.85296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.00f, KeyframeAnimations.m_253186_(1.68053f, 1.96896f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.04f, KeyframeAnimations.m_253186_(2.38663f, 1.99891f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.06f, KeyframeAnimations.m_253186_(2.65598f, 1.98105f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.96896f, 1.88066f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.14f, KeyframeAnimations.m_253186_(2.94149f, 1.69807f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.16f, KeyframeAnimations.m_253186_(2.79922f, 1.57832f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                    new Keyframe(1.20f, KeyframeAnimations.m_253186_(2.28844f, 1.28844f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                }
            )
        );
    }
}
