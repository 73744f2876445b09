/*
 * Builds one keyframed animation, SPIRIT_SENSE, when the class is first initialised.
 * createSpiritSense creates an AnimationDefinition.Builder with length 3.2F and hands it to 21
 * private static helpers in turn. Each helper attaches one AnimationChannel under a bone name
 * through m_232279_, and the builder is then finished with m_232282_. The builder is the only
 * shared state and never leaves createSpiritSense, so the helpers just write literal keyframe data
 * into it. Every channel starts and ends on a zero vector at 0.0 and 3.2, and many channels are
 * exact or scaled copies of others, so changing one curve usually means changing its partners too.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final, with a private constructor, so it cannot be subclassed and only its own code could create
 * an instance, which none does; callers reach it through SPIRIT_SENSE alone. The 16 bone names
 * used below (body, head, sprout, ear_l, ear_r, four legs, four paws and three tail parts) are
 * plain string literals passed to m_232279_. A misspelt name still compiles and just produces a
 * channel under the wrong name, so check the spelling by hand when editing.
 */
public final class TaibeiLingheSpiritSenseAnimations {
    /**
     * Assigned once by the static initialiser, so createSpiritSense runs once when the class is
     * initialised and every reader shares this one AnimationDefinition. It is the only static
     * field, so no other field in the class can be read before it is set. If createSpiritSense
     * throws, class initialisation fails: the first use of the class gets an
     * ExceptionInInitializerError, and later uses fail as well.
     */
    public static final AnimationDefinition SPIRIT_SENSE = createSpiritSense();

    /**
     * Empty and private, so no code outside the class can call new on it; all data and behaviour
     * here are static.
     */
    private TaibeiLingheSpiritSenseAnimations() {
    }

    /**
     * Produces the definition that SPIRIT_SENSE holds. It makes a fresh builder, lets each add
     * helper append one channel, and returns what m_232282_ gives back. The builder is a local, so
     * only the returned result outlives the call. The helpers read no state and do not use one
     * another's data, so reordering the calls changes only the order in which channels reach the
     * builder. A new channel needs a helper with the same signature and a call here before
     * m_232282_.
     */
    private static AnimationDefinition createSpiritSense() {
        // 3.2F matches the time of the last keyframe in all 21 channels, and each of those keys
        // holds a zero vector. Keep the two in step: if a channel is lengthened or shortened,
        // change this value and every final key time together. Otherwise the definition's length
        // and the ends of its channels no longer coincide, and the zero pose at the end is no
        // longer reached exactly at the stated length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2F);
        // Body goes first. Its y offset falls to -0.09 by 0.45, holds until 2.1, drops to -0.21 at
        // 2.6, holds until 2.75 and returns to 0 at 3.2. The four leg rotations and four paw
        // rotations are this same curve times fixed factors, so this call carries the timing that
        // most of the legs reuse.
        addSpiritSenseBodyPosition(builder);
        // Head gets two channels, this rotation and the position added next, both under the bone
        // name head. This rotation carries the sideways swing (y to 20, then to -23) that the
        // sprout, right and left ear and tail_base y curves follow in fixed proportion. That makes
        // it the second source of timing after the body.
        addSpiritSenseHeadRotation(builder);
        // Second channel for head. Unlike the call above, it uses target f_232250_ with vectors
        // from m_253126_, the pairing every Position helper here uses; the Rotation helpers all
        // pair f_232251_ with m_253186_. Its y peaks at 0.14 and its z bottoms out at -1.37, both
        // small beside the rotation values.
        addSpiritSenseHeadPosition(builder);
        // Sprout x is the head y rotation times 5/23 from 0.45 until both reach 0 at 2.58333, so
        // it peaks at 4.34783 (20 × 5/23) and -5 (-23 × 5/23). Its keys use 0.1 steps and
        // irregular 1/60 steps rather than the 0.05 grid most channels use.
        addSpiritSenseSproutRotation(builder);
        // The left ear is added here and the right ear further down. They share x values and have
        // opposite y and z, so a change to one needs the matching change to the other.
        addSpiritSenseEarLRotation(builder);
        // Front-left leg rotation. Only x moves, and it is the body y offset times 35/6: -0.09 ×
        // 35/6 = -0.525 during the first hold and -0.21 × 35/6 = -1.225 during the second.
        addSpiritSenseLegFlRotation(builder);
        // Position channel for the same bone, leg_fl. Its keys are identical to those of the
        // leg_fr position added later, so both front legs shift by the same small y and z offsets.
        addSpiritSenseLegFlPosition(builder);
        // Front-left paw. Its x is the exact negative of leg_fl x at every key, so at 1.0 the
        // leg's -0.525 and the paw's 0.525 add to zero.
        addSpiritSensePawFlRotation(builder);
        // Back-left leg rotation. Its keys are identical to the leg_br rotation: x is -5 times the
        // body y offset, 0.45 during the first hold and 1.05 during the second.
        addSpiritSenseLegBlRotation(builder);
        // Back-left leg position, identical key for key to the leg_br position channel. Its y and
        // z signs are the opposite of the front legs' offsets.
        addSpiritSenseLegBlPosition(builder);
        // Back-left paw. Its x is the negative of leg_bl x, -0.45 and -1.05 in the two holds, and
        // matches paw_br exactly.
        addSpiritSensePawBlRotation(builder);
        // Right ear, whose data the left ear reflects. Through the middle of the motion its y is 8
        // plus 0.22 times the head y rotation, and its x rises while the head y is negative.
        addSpiritSenseEarRRotation(builder);
        // Front-right leg rotation. Its values match the leg_fl rotation key for key, so both
        // front legs take the same x rotation at every time.
        addSpiritSenseLegFrRotation(builder);
        // Front-right leg position. Its values match the leg_fl position key for key.
        addSpiritSenseLegFrPosition(builder);
        // Front-right paw. Its values match paw_fl and are the negative of the front leg x at
        // every key.
        addSpiritSensePawFrRotation(builder);
        // Back-right leg rotation, x = -5 × body y: 0.45 in the first hold, then 1.05.
        addSpiritSenseLegBrRotation(builder);
        // Back-right leg position: small y and z offsets that leg_bl repeats exactly.
        addSpiritSenseLegBrPosition(builder);
        // Back-right paw, identical to paw_bl key for key.
        addSpiritSensePawBrRotation(builder);
        // Tail base. Its x rises to 1.5 and holds until 2.75. Its y swings against the head at
        // -0.12 times head y up to 2.1, then moves on its own to -2.0 at 2.6.
        addSpiritSenseTailBaseRotation(builder);
        // Tail middle. Every value is 1.3 times the tail base at the same time: 1.5 becomes 1.95
        // and -2.4 becomes -3.12.
        addSpiritSenseTailMidRotation(builder);
        // Tail tip. Every value is 1.6 times the tail base, so the swing grows along the tail:
        // -2.4 becomes -3.84 and 2.76 becomes 4.416.
        addSpiritSenseTailTipRotation(builder);
        // Finishes the builder and returns its result. The builder is not kept anywhere, so no
        // channel can be added once this line has run.
        return builder.m_232282_();
    }

    /**
     * Adds the single body channel, target f_232250_, with vectors from m_253126_. Only y moves; x
     * and z stay 0 at every key. Keys fall on every 0.05 step from 0.0 to 3.2, 65 in all, so each
     * moment of the motion has an explicit value rather than a long gap between keys.
     */
    private static void addSpiritSenseBodyPosition(AnimationDefinition.Builder builder) {
        // The first segment is an ease: from 0 to 0.45 the y value equals -0.09 × (3t² − 2t³) with
        // t = time / 0.45. At 0.1, t = 0.2222 gives 0.1262, and -0.09 × 0.1262 = -0.01136, the
        // listed key; at 0.25 the same formula gives -0.05247. The drop from 2.1 to 2.6 reaches
        // -0.21, and the return from 2.75 lands exactly on 0 at 3.2. The leg and paw rotations are
        // fixed multiples of these numbers, so changing a depth here means recomputing theirs.
        builder.m_232279_("body", new AnimationChannel(
                        AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.00309F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.01136F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.02333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.03753F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.05247F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.06667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.07864F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.08691F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -0.09135F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -0.09889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -0.11164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -0.12797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -0.14625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -0.16486F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, -0.18217F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.19655F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, -0.20637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.20524F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -0.18773F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.16039F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -0.12699F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.09126F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, -0.05695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.02781F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, -0.00758F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/**
 * Holds the keyframe data for the spirit-sense animation. The class is final and its helper is
 * static, so nothing here keeps state between calls. The helper writes into a builder that the
 * caller owns and returns nothing. Calling it twice on the same builder adds the "head" channel a
 * second time rather than replacing it.
 */
    // Adds the head rotation keyframes of the spirit-sense animation to the builder.
    private static void addSpiritSenseHeadRotation(AnimationDefinition.Builder builder) {
        // Head rotation. x dips to -4 by 0.45, and y swings to 20 (held 1.05 to 1.25) and then to
        // -23 (held 1.9 to 2.1). From 2.1, x climbs to 11 while y returns to 0 at 2.58333; x then
        // peaks at 11.02022 at 2.78333 and eases to 0 at 3.2. Throughout, z is 0.075 times y: 20
        // gives 1.5, -23 gives -1.725 and 0.43468 gives 0.0326. Extra keys at 1/60 steps such as
        // 0.46667 sit where the curve bends fastest.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.13717F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.5048F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-1.03704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.66804F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-2.33196F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.96296F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-3.4952F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.86283F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-4.0F, 0.0503F, 0.00377F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.0F, 0.43468F, 0.0326F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667F, KeyframeAnimations.m_253186_(-4.0F, 0.75677F, 0.05676F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-4.0F, 1.63073F, 0.1223F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-4.0F, 2.17061F, 0.1628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-4.0F, 3.42616F, 0.25696F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-4.0F, 5.65896F, 0.42442F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-4.0F, 8.16716F, 0.61254F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-4.0F, 10.78874F, 0.80916F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.0F, 13.36174F, 1.00213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-4.0F, 15.72414F, 1.17931F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.88333F, KeyframeAnimations.m_253186_(-4.0F, 17.10208F, 1.28266F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-4.0F, 17.71395F, 1.32855F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-4.0F, 18.75351F, 1.40651F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-4.0F, 19.16919F, 1.43769F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.98333F, KeyframeAnimations.m_253186_(-4.0F, 19.76237F, 1.48218F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-4.0F, 19.92786F, 1.49459F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-4.0F, 20.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-4.0F, 20.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-4.0F, 20.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-4.0F, 20.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-4.0F, 20.0F, 1.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.28333F, KeyframeAnimations.m_253186_(-4.0F, 19.99576F, 1.49968F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-4.0F, 19.85014F, 1.48876F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.31667F, KeyframeAnimations.m_253186_(-4.0F, 19.50617F, 1.46296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333F, KeyframeAnimations.m_253186_(-4.0F, 18.9761F, 1.42321F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-4.0F, 18.27217F, 1.37041F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.36667F, KeyframeAnimations.m_253186_(-4.0F, 17.40663F, 1.3055F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.38333F, KeyframeAnimations.m_253186_(-4.0F, 16.39171F, 1.22938F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-4.0F, 15.23966F, 1.14297F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-4.0F, 13.96272F, 1.0472F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-4.0F, 11.08317F, 0.83124F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-4.0F, 9.50504F, 0.71288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-4.0F, 6.1333F, 0.46F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-4.0F, 0.72061F, 0.05405F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.0F, -4.82431F, -0.36182F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-4.0F, -10.17088F, -0.76282F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.68333F, KeyframeAnimations.m_253186_(-4.0F, -13.46181F, -1.00964F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.0F, -14.98852F, -1.12414F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.71667F, KeyframeAnimations.m_253186_(-4.0F, -16.41972F, -1.23148F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-4.0F, -17.74318F, -1.33074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-4.0F, -18.94666F, -1.421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-4.0F, -20.0179F, -1.50134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.78333F, KeyframeAnimations.m_253186_(-4.0F, -20.94466F, -1.57085F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.0F, -21.71471F, -1.6286F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.81667F, KeyframeAnimations.m_253186_(-4.0F, -22.31579F, -1.67368F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-4.0F, -22.73567F, -1.70518F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-4.0F, -22.96209F, -1.72216F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.0F, -23.0F, -1.725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-4.0F, -23.0F, -1.725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.0F, -23.0F, -1.725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-4.0F, -23.0F, -1.725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-4.0F, -23.0F, -1.725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.13333F, KeyframeAnimations.m_253186_(-3.96592F, -22.94315F, -1.72074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-3.83154F, -22.71928F, -1.70395F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(-3.60222F, -22.33788F, -1.67534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.18333F, KeyframeAnimations.m_253186_(-3.28549F, -21.81208F, -1.63591F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.88889F, -21.15501F, -1.58663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.21667F, KeyframeAnimations.m_253186_(-2.41995F, -20.37979F, -1.52848F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-1.29519F, -18.52741F, -1.38956F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667F, KeyframeAnimations.m_253186_(-0.65445F, -17.47651F, -1.31074F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.74609F, -15.19093F, -1.13932F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(3.03152F, -11.5F, -0.8625F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(5.35764F, -7.80907F, -0.58568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.43333F, KeyframeAnimations.m_253186_(6.83052F, -5.52349F, -0.41426F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(7.521F, -4.47259F, -0.33544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.48333F, KeyframeAnimations.m_253186_(8.77234F, -2.62021F, -0.19652F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(9.31814F, -1.84499F, -0.13837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.51667F, KeyframeAnimations.m_253186_(9.80065F, -1.18792F, -0.08909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.53333F, KeyframeAnimations.m_253186_(10.21232F, -0.66212F, -0.04966F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(10.54563F, -0.28072F, -0.02105F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.56667F, KeyframeAnimations.m_253186_(10.79303F, -0.05685F, -0.00426F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.58333F, KeyframeAnimations.m_253186_(10.947F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(11.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(11.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(11.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(11.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.78333F, KeyframeAnimations.m_253186_(11.02022F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(10.92832F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.81667F, KeyframeAnimations.m_253186_(10.74569F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(10.14039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.86667F, KeyframeAnimations.m_253186_(9.73381F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(8.75299F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(6.98326F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(5.04835F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(3.16542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.55162F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.13333F, KeyframeAnimations.m_253186_(0.7325F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.4241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.18333F, KeyframeAnimations.m_253186_(0.0498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Keyframe data for the spirit sense motion. It holds no state: the method writes into a builder
 * the caller owns, so it may be applied to any builder without side effects elsewhere.
 */
    // Head position keyframes: eases forward, holds, pulls further back, then returns to rest.
    private static void addSpiritSenseHeadPosition(AnimationDefinition.Builder builder) {
        // Head position. y rises to 0.14 and z falls to -1.15 from 0.0 to 0.45 on the same 3t² −
        // 2t³ ease as the body: at 0.25, -1.15 × 0.583 = -0.67044. Both hold until 2.1. Between
        // 2.1 and 2.6, y falls back to 0 while z deepens to -1.37, then both hold until 2.75. On
        // the return y passes just below 0, to -0.00565 at 2.9, before both land on 0 at 3.2.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.01667F, KeyframeAnimations.m_253126_(0.0F, 0.00056F, -0.00462F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.03333F, KeyframeAnimations.m_253126_(0.0F, 0.00219F, -0.018F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.0048F, -0.03944F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06667F, KeyframeAnimations.m_253126_(0.0F, 0.00831F, -0.06824F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.01767F, -0.14513F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.11667F, KeyframeAnimations.m_253126_(0.0F, 0.02335F, -0.19181F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 0.0363F, -0.29815F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.05838F, -0.47956F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.08162F, -0.67044F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.1037F, -0.85185F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.0F, 0.11665F, -0.95819F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.12233F, -1.00487F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.38333F, KeyframeAnimations.m_253126_(0.0F, 0.13169F, -1.08176F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.1352F, -1.11056F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41667F, KeyframeAnimations.m_253126_(0.0F, 0.13781F, -1.132F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.43333F, KeyframeAnimations.m_253126_(0.0F, 0.13944F, -1.14538F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.14F, -1.15F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.13843F, -1.15247F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.12963F, -1.1663F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.11476F, -1.18967F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 0.0957F, -1.21961F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, 0.07437F, -1.25313F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 0.05266F, -1.28725F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, 0.03247F, -1.31897F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 0.0157F, -1.34533F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, 0.00424F, -1.36334F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -1.37F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -1.37F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -1.37F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -1.37F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.76667F, KeyframeAnimations.m_253126_(0.0F, -0.00056F, -1.36538F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.78333F, KeyframeAnimations.m_253126_(0.0F, -0.0018F, -1.35138F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.00285F, -1.3275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.81667F, KeyframeAnimations.m_253126_(0.0F, -0.00372F, -1.29455F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -0.00493F, -1.20486F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.86667F, KeyframeAnimations.m_253126_(0.0F, -0.00531F, -1.14983F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.00565F, -1.02369F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -0.00532F, -0.80706F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.0043F, -0.57807F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, -0.00293F, -0.35978F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.08333F, KeyframeAnimations.m_253126_(0.0F, -0.00197F, -0.23161F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.00153F, -0.17529F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.13333F, KeyframeAnimations.m_253126_(0.0F, -0.00074F, -0.08247F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, -0.00044F, -0.04767F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.16667F, KeyframeAnimations.m_253126_(0.0F, -0.0002F, -0.02176F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.18333F, KeyframeAnimations.m_253126_(0.0F, -5.0E-5F, -0.00558F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

/**
 * Final class that holds only static builder helpers. The shown helper is private, so only code in
 * this class can attach the "leg_fl" channel to a builder.
 */
    // Adds the keyframed "leg_fl" channel to the given animation builder.
    private static void addSpiritSenseLegFlRotation(AnimationDefinition.Builder builder) {
        // Front-left leg rotation. Only x moves, and at every key it is the body y offset times
        // 35/6. Worked: -0.09 × 35/6 = -0.525 for the first hold, -0.21 × 35/6 = -1.225 for the
        // second, and at 2.15, -0.09135 × 35/6 ≈ -0.53286. paw_fl holds the negative of each value
        // and leg_fr and paw_fr repeat the pair, so a change here must be copied into three other
        // channels.
        builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01800F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.06626F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.13611F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.21893F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.30607F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.38889F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.45874F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.50700F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.52500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.53286F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.57685F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.65122F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.74648F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.85314F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.96169F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-1.06265F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-1.14651F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.20380F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-1.22500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.22500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-1.22500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.22500F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-1.19725F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-1.09507F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-0.93563F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.74078F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.53236F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.33223F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.16222F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.04420F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the position channel for leg_fl, target f_232250_ with m_253126_ vectors. x stays 0
     * while y goes slightly negative and z slightly positive, reaching -0.00965 and 0.10253 in the
     * second hold.
     */
    private static void addSpiritSenseLegFlPosition(AnimationDefinition.Builder builder) {
        // Follows the same phases as the body: a rise to (-0.00387, 0.04396) by 0.45, a hold until
        // 2.1, a further move to (-0.00965, 0.10253) at 2.6, a hold until 2.75, then a return to
        // zero. The z value stays close to 0.488 times the negated body y; for example, 0.09 ×
        // 0.488 ≈ 0.0440, so it tracks the body dip. The leg_fr position channel repeats every key
        // exactly.
        builder.m_232279_("leg_fl", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, -0.00013f, 0.00151f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, -0.00047f, 0.00555f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, -0.00096f, 0.0114f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, -0.00156f, 0.01834f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, -0.00221f, 0.02564f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, -0.00283f, 0.03257f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, -0.00336f, 0.03842f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, -0.00373f, 0.04246f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253126_(0.0f, -0.00387f, 0.04396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253126_(0.0f, -0.00393f, 0.04462f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, -0.00427f, 0.04831f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.0f, -0.00486f, 0.05453f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253126_(0.0f, -0.00562f, 0.0625f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253126_(0.0f, -0.00649f, 0.07143f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253126_(0.0f, -0.00739f, 0.08051f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253126_(0.0f, -0.00824f, 0.08895f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253126_(0.0f, -0.00896f, 0.09596f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253126_(0.0f, -0.00946f, 0.10075f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253126_(0.0f, -0.00965f, 0.10253f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253126_(0.0f, -0.00965f, 0.10253f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253126_(0.0f, -0.00965f, 0.10253f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75f, KeyframeAnimations.m_253126_(0.0f, -0.00965f, 0.10253f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253126_(0.0f, -0.00941f, 0.10021f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85f, KeyframeAnimations.m_253126_(0.0f, -0.00852f, 0.09166f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253126_(0.0f, -0.00717f, 0.07833f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95f, KeyframeAnimations.m_253126_(0.0f, -0.00557f, 0.06202f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, -0.00392f, 0.04458f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05f, KeyframeAnimations.m_253126_(0.0f, -0.0024f, 0.02783f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253126_(0.0f, -0.00115f, 0.01359f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15f, KeyframeAnimations.m_253126_(0.0f, -0.00031f, 0.0037f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the rotation channel for paw_fl. Only x moves, and at every key it is the negative of
     * leg_fl x.
     */
    private static void addSpiritSensePawFlRotation(AnimationDefinition.Builder builder) {
        // Worked: leg_fl is -0.21893 at 0.2, so this channel is 0.21893. In the second hold leg_fl
        // is -1.225 and this channel is 1.225. The leg and paw sum to zero at every key, and
        // paw_fr repeats these values, so leg_fl, leg_fr, paw_fl and paw_fr must be edited
        // together.
        builder.m_232279_("paw_fl", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.018f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.06626f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.13611f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.21893f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.30607f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.38889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.45874f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.507f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.53286f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.57685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.65122f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.74648f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_(0.85314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.96169f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(1.06265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.14651f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253186_(1.2038f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.225f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253186_(1.225f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.225f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75f, KeyframeAnimations.m_253186_(1.225f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.19725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85f, KeyframeAnimations.m_253186_(1.09507f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.93563f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.74078f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.53236f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.33223f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.16222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.0442f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /** Rotation track for the back-left paw of the spirit-sense animation. */
    private static void addSpiritSensePawBlRotation(AnimationDefinition.Builder builder) {
        // Back-left paw. Its x equals 5 times the body y offset, the negative of the leg_bl and
        // leg_br x. At 0.45 that is 5 × -0.09 = -0.45, at 2.6 it is 5 × -0.21 = -1.05, and at 2.15
        // it is 5 × -0.09135 ≈ -0.45674. The opening eases with 3t² − 2t³; at 0.1, -0.45 × 0.1262
        // = -0.05679. paw_br repeats every key, so the two back paws must change together.
        builder.m_232279_("paw_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.05679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.11667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.18765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.26235F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.39321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.43457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.45674F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.49444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.55819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.63984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.73126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.82431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.91084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.98273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.03183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.02621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.93863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.80197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.63495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.45631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.28477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.13905F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.03788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Holds the keyframe data for the "ear_r" channel as a static helper. The class is final and has
 * no instance state, so the data is only reached by passing a builder in.
 */
    // Adds the right-ear rotation channel to an animation builder.
    private static void addSpiritSenseEarRRotation(AnimationDefinition.Builder builder) {
        // Right ear. All three axes ease to (7, 8, -3) by 0.45. Until about 2.1, y equals 8 plus
        // 0.22 times the head y rotation: head 20 gives 12.4 and head -23 gives 2.94. While the
        // head y is negative, x rises by 5/23 of its size: head -11.5 at 2.35 gives x 9.5 and y
        // 5.47. The ear returns to (7, 8, -3) from 2.6 to 2.75. The closing keys repeat the
        // opening ones in reverse, so the value at 3.2 − t equals the value at t.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.00F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.01667F, KeyframeAnimations.m_253186_(0.02810F, 0.03211F, -0.01204F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05000F, KeyframeAnimations.m_253186_(0.24005F, 0.27435F, -0.10288F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.88340F, 1.00960F, -0.37860F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15000F, KeyframeAnimations.m_253186_(1.81481F, 2.07407F, -0.77778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20000F, KeyframeAnimations.m_253186_(2.91907F, 3.33608F, -1.25103F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25000F, KeyframeAnimations.m_253186_(4.08093F, 4.66392F, -1.74897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.18519F, 5.92593F, -2.22222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35000F, KeyframeAnimations.m_253186_(6.11660F, 6.99040F, -2.62140F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40000F, KeyframeAnimations.m_253186_(6.75995F, 7.72565F, -2.89712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.43333F, KeyframeAnimations.m_253186_(6.97190F, 7.96789F, -2.98796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50000F, KeyframeAnimations.m_253186_(7.00000F, 8.09563F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55000F, KeyframeAnimations.m_253186_(7.00000F, 8.35876F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60000F, KeyframeAnimations.m_253186_(7.00000F, 8.75375F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65000F, KeyframeAnimations.m_253186_(7.00000F, 9.24497F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70000F, KeyframeAnimations.m_253186_(7.00000F, 9.79677F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75000F, KeyframeAnimations.m_253186_(7.00000F, 10.37352F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80000F, KeyframeAnimations.m_253186_(7.00000F, 10.93958F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85000F, KeyframeAnimations.m_253186_(7.00000F, 11.45931F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90000F, KeyframeAnimations.m_253186_(7.00000F, 11.89707F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95000F, KeyframeAnimations.m_253186_(7.00000F, 12.21722F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00000F, KeyframeAnimations.m_253186_(7.00000F, 12.38413F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25000F, KeyframeAnimations.m_253186_(7.00000F, 12.40000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30000F, KeyframeAnimations.m_253186_(7.00000F, 12.36703F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35000F, KeyframeAnimations.m_253186_(7.00000F, 12.01988F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40000F, KeyframeAnimations.m_253186_(7.00000F, 11.35272F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45000F, KeyframeAnimations.m_253186_(7.00000F, 10.43830F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50000F, KeyframeAnimations.m_253186_(7.00000F, 9.34933F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55000F, KeyframeAnimations.m_253186_(7.00000F, 8.15853F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.56667F, KeyframeAnimations.m_253186_(7.24551F, 7.75155F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60000F, KeyframeAnimations.m_253186_(8.04876F, 6.93865F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65000F, KeyframeAnimations.m_253186_(9.21106F, 5.76241F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70000F, KeyframeAnimations.m_253186_(10.25837F, 4.70253F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75000F, KeyframeAnimations.m_253186_(11.11884F, 3.83174F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80000F, KeyframeAnimations.m_253186_(11.72059F, 3.22276F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85000F, KeyframeAnimations.m_253186_(11.99176F, 2.94834F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10000F, KeyframeAnimations.m_253186_(12.00000F, 2.94000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15000F, KeyframeAnimations.m_253186_(11.93897F, 3.00176F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20000F, KeyframeAnimations.m_253186_(11.59892F, 3.34590F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25000F, KeyframeAnimations.m_253186_(11.02770F, 3.92397F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30000F, KeyframeAnimations.m_253186_(10.30238F, 4.65800F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35000F, KeyframeAnimations.m_253186_(9.50000F, 5.47000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40000F, KeyframeAnimations.m_253186_(8.69762F, 6.28200F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45000F, KeyframeAnimations.m_253186_(7.97230F, 7.01603F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50000F, KeyframeAnimations.m_253186_(7.40108F, 7.59410F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55000F, KeyframeAnimations.m_253186_(7.06103F, 7.93824F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75000F, KeyframeAnimations.m_253186_(7.00000F, 8.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.76667F, KeyframeAnimations.m_253186_(6.97190F, 7.96789F, -2.98796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80000F, KeyframeAnimations.m_253186_(6.75995F, 7.72565F, -2.89712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85000F, KeyframeAnimations.m_253186_(6.11660F, 6.99040F, -2.62140F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90000F, KeyframeAnimations.m_253186_(5.18519F, 5.92593F, -2.22222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95000F, KeyframeAnimations.m_253186_(4.08093F, 4.66392F, -1.74897F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00000F, KeyframeAnimations.m_253186_(2.91907F, 3.33608F, -1.25103F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05000F, KeyframeAnimations.m_253186_(1.81481F, 2.07407F, -0.77778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10000F, KeyframeAnimations.m_253186_(0.88340F, 1.00960F, -0.37860F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15000F, KeyframeAnimations.m_253186_(0.24005F, 0.27435F, -0.10288F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.18333F, KeyframeAnimations.m_253186_(0.02810F, 0.03211F, -0.01204F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    /** Adds the keyframe channel for the front-right leg position. */
    private static void addSpiritSenseLegFrPosition(AnimationDefinition.Builder animationBuilder) {
        // Front-right leg position. Every key equals the leg_fl position key at the same time,
        // from (-0.00387, 0.04396) in the first hold to (-0.00965, 0.10253) in the second. The
        // keys are passed as bare varargs rather than in an explicit Keyframe[]; Java accepts both
        // forms for the same parameter, so either style works when editing.
        animationBuilder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.00013F, 0.00151F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.00047F, 0.00555F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.00096F, 0.0114F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.00156F, 0.01834F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.00221F, 0.02564F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.00283F, 0.03257F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.00336F, 0.03842F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.00373F, 0.04246F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -0.00387F, 0.04396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -0.00393F, 0.04462F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -0.00427F, 0.04831F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -0.00486F, 0.05453F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -0.00562F, 0.0625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -0.00649F, 0.07143F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -0.00739F, 0.08051F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, -0.00824F, 0.08895F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.00896F, 0.09596F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, -0.00946F, 0.10075F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -0.00965F, 0.10253F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, -0.00965F, 0.10253F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -0.00965F, 0.10253F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, -0.00965F, 0.10253F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.00941F, 0.10021F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -0.00852F, 0.09166F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.00717F, 0.07833F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -0.00557F, 0.06202F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.00392F, 0.04458F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, -0.0024F, 0.02783F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.00115F, 0.01359F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, -0.00031F, 0.0037F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /** Adds the keyframe channel for the front-right paw rotation. */
    private static void addSpiritSensePawFrRotation(AnimationDefinition.Builder animationBuilder) {
        // Front-right paw. It is identical to paw_fl at every key, and so the negative of the
        // leg_fl and leg_fr x: at 0.45 it is 0.525 against the legs' -0.525, and at 2.6 it is
        // 1.225 against -1.225.
        animationBuilder.m_232279_("paw_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.018F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.06626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.13611F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.21893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.30607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.38889F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.45874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.53286F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.57685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.65122F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.74648F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.85314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.96169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45F, KeyframeAnimations.m_253186_(1.06265F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.14651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.2038F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.19725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85F, KeyframeAnimations.m_253186_(1.09507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.93563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.74078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.53236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.33223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.16222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.0442F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

// Builds spirit-sense animation data; the methods below add the rotation and position channels for the right-rear leg.
    private static void addSpiritSenseLegBrRotation(AnimationDefinition.Builder builder) {
        // Back-right leg rotation. Its x is -5 times the body y offset at every key: 0.45 in the
        // first hold, 1.05 in the second, and at 2.5, -5 × -0.19655 ≈ 0.98273. The leg_bl rotation
        // repeats these values, and both back paws hold their negatives.
        builder.m_232279_("leg_br", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.05679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.11667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.18765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.26235F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.39321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.43457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.45674F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.49444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.55819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.63984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.73126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.82431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.91084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.98273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.03183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.02621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.93863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.80197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.63495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.45631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.28477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.13905F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.03788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the position channel for leg_br: target f_232250_, vectors from m_253126_, and x fixed
     * at 0 at every key.
     */
    private static void addSpiritSenseLegBrPosition(AnimationDefinition.Builder builder) {
        // y rises to 0.00299 and z falls to -0.03771 by 0.45, both hold until 2.1, reach 0.00652
        // and -0.08803 at 2.6, hold until 2.75, and return to 0 at 3.2; these are the opposite
        // signs of the front legs' offsets. Literals such as 1.1E-4F are ordinary Java float
        // notation for 0.00011. The leg_bl position channel writes the same values out in full,
        // and the two channels match key for key.
        builder.m_232279_("leg_br", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 1.1E-4F, -0.00129F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 3.9E-4F, -0.00476F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 8.0E-4F, -0.00977F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.00128F, -0.01572F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.00178F, -0.02198F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.00225F, -0.02793F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.00263F, -0.03295F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.0029F, -0.03642F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.00304F, -0.03828F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.00327F, -0.04144F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.00367F, -0.04678F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 0.00417F, -0.05363F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, 0.00471F, -0.06129F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 0.00526F, -0.0691F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, 0.00575F, -0.07635F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 0.00615F, -0.08238F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, 0.00642F, -0.0865F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, 0.00639F, -0.08603F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, 0.00591F, -0.07868F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, 0.00513F, -0.06722F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, 0.00414F, -0.05322F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, 0.00303F, -0.03824F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, 0.00193F, -0.02386F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, 9.6E-4F, -0.01165F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, 2.6E-4F, -0.00317F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

// Private helpers that add rotation channels for the paw and tail base parts of the spirit sense animation.
    private static void addSpiritSensePawBrRotation(AnimationDefinition.Builder builder) {
        // Back-right paw. It has the same keys as paw_bl: x equals 5 times the body y offset,
        // -0.45 in the first hold and -1.05 in the second. That makes it the negative of the
        // leg_br x at every time, so leg and paw sum to zero.
        builder.m_232279_(
                "paw_br",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.05679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.11667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.18765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.26235F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.39321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.43457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.45674F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.49444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.55819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.63984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.73126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.82431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.91084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.98273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.03183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.02621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.93863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.80197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.63495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.45631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.28477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.13905F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.03788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
    /**
     * Adds the tail_base rotation channel; tail_mid and tail_tip are this channel scaled by 1.3
     * and 1.6, so changing it means changing both of those as well.
     */
    private static void addSpiritSenseTailBaseRotation(AnimationDefinition.Builder builder) {
        // x eases to 1.5 by 0.45 (at 0.3, 1.5 × 0.7407 = 1.11111) and holds until 2.75, staying up
        // through the whole swing. y moves against the head: at every shared time from 0.45 to 2.1
        // it equals -0.12 times head y. That gives -2.4 when the head is at 20, 2.76 when it is at
        // -23, and -0.12 × 0.43468 = -0.05216 at 0.5. After 2.1, y reaches -2.0 at 2.6, then both
        // axes return to 0 at 3.2.
        builder.m_232279_(
                "tail_base",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.05144F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.38889F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.62551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.87449F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.11111F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.3107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.44856F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.5F, -0.05216F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.5F, -0.19569F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.5F, -0.41114F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.5F, -0.67908F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.5F, -0.98006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.5F, -1.29465F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.5F, -1.60341F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.5F, -1.8869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.5F, -2.12567F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.5F, -2.3003F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.5F, -2.39134F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.5F, -2.38202F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.5F, -2.19266F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.5F, -1.82876F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.5F, -1.32998F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.5F, -0.736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.5F, -0.08647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.5F, 0.57892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.5F, 1.22051F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.5F, 1.79862F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.5F, 2.2736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.5F, 2.60576F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.5F, 2.75545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.5F, 2.70385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.5F, 2.39045F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(1.5F, 1.86265F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.5F, 1.1901F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.5F, 0.44246F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.5F, -0.3106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(1.5F, -0.99942F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.5F, -1.55435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.5F, -1.90573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.44856F, -1.97215F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(1.3107F, -1.81808F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.11111F, -1.56213F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.87449F, -1.24203F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.62551F, -0.89552F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.38889F, -0.56033F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.1893F, -0.27419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.05144F, -0.07484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

/**
 * Animation keyframes for the spirit-sense model. The methods here add the rotation keyframe
 * tracks for the middle and tip segments of the tail to an animation builder.
 */
    private static void addSpiritSenseTailMidRotation(AnimationDefinition.Builder builder) {
        // Tail middle. Each component is 1.3 times the tail_base component at the same time.
        // Worked: x 1.5 × 1.3 = 1.95; y -2.4 × 1.3 = -3.12, 2.76 × 1.3 = 3.588 and -2.0 × 1.3 =
        // -2.6; at 0.7, -0.98006 × 1.3 ≈ -1.27408. The keys use tail_base's 0.05 spacing, so every
        // tail_base key has a partner here at the same time that must be rescaled with it.
        builder.m_232279_("tail_mid",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.06687F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.24609F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.50556F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.81317F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.13683F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.44444F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.70391F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40F, KeyframeAnimations.m_253186_(1.88313F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.95000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50F, KeyframeAnimations.m_253186_(1.95000F, -0.06781F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.95000F, -0.25439F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60F, KeyframeAnimations.m_253186_(1.95000F, -0.53448F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.95000F, -0.88280F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70F, KeyframeAnimations.m_253186_(1.95000F, -1.27408F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.95000F, -1.68304F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80F, KeyframeAnimations.m_253186_(1.95000F, -2.08443F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.95000F, -2.45297F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90F, KeyframeAnimations.m_253186_(1.95000F, -2.76338F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.95000F, -2.99039F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00F, KeyframeAnimations.m_253186_(1.95000F, -3.10875F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.95000F, -3.12000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10F, KeyframeAnimations.m_253186_(1.95000F, -3.12000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.95000F, -3.12000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20F, KeyframeAnimations.m_253186_(1.95000F, -3.12000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.95000F, -3.12000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30F, KeyframeAnimations.m_253186_(1.95000F, -3.09662F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.95000F, -2.85046F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40F, KeyframeAnimations.m_253186_(1.95000F, -2.37739F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.95000F, -1.72897F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50F, KeyframeAnimations.m_253186_(1.95000F, -0.95679F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.95000F, -0.11242F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60F, KeyframeAnimations.m_253186_(1.95000F, 0.75259F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.95000F, 1.58666F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70F, KeyframeAnimations.m_253186_(1.95000F, 2.33821F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.95000F, 2.95568F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80F, KeyframeAnimations.m_253186_(1.95000F, 3.38749F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.95000F, 3.58209F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90F, KeyframeAnimations.m_253186_(1.95000F, 3.58800F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.95000F, 3.58800F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00F, KeyframeAnimations.m_253186_(1.95000F, 3.58800F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.95000F, 3.58800F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10F, KeyframeAnimations.m_253186_(1.95000F, 3.58800F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.95000F, 3.51501F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20F, KeyframeAnimations.m_253186_(1.95000F, 3.10759F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(1.95000F, 2.42144F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30F, KeyframeAnimations.m_253186_(1.95000F, 1.54713F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.95000F, 0.57520F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.95000F, -0.40378F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45F, KeyframeAnimations.m_253186_(1.95000F, -1.29925F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50F, KeyframeAnimations.m_253186_(1.95000F, -2.02066F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.95000F, -2.47745F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60F, KeyframeAnimations.m_253186_(1.95000F, -2.60000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.95000F, -2.60000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70F, KeyframeAnimations.m_253186_(1.95000F, -2.60000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.95000F, -2.60000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80F, KeyframeAnimations.m_253186_(1.88313F, -2.56380F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85F, KeyframeAnimations.m_253186_(1.70391F, -2.36350F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.90F, KeyframeAnimations.m_253186_(1.44444F, -2.03076F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95F, KeyframeAnimations.m_253186_(1.13683F, -1.61464F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.81317F, -1.16417F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.50556F, -0.72843F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.24609F, -0.35645F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.06687F, -0.09729F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * Adds the tail_tip rotation channel, the largest of the three tail channels in amplitude.
     */
    private static void addSpiritSenseTailTipRotation(AnimationDefinition.Builder builder) {
        // Each component is 1.6 times tail_base. Worked: x 1.5 × 1.6 = 2.4; y -2.4 × 1.6 = -3.84,
        // 2.76 × 1.6 = 4.416 and -2.0 × 1.6 = -3.2; at 0.7, -0.98006 × 1.6 ≈ -1.56809. The ratio
        // to tail_mid is therefore 1.6 / 1.3, so tail_mid's 3.588 becomes 4.416 here. All three
        // tail channels must be rescaled together to keep these ratios.
        builder.m_232279_("tail_tip",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.08230F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.30288F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.62222F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.20F, KeyframeAnimations.m_253186_(1.00082F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.39918F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.77778F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.09712F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.40F, KeyframeAnimations.m_253186_(2.31770F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.40000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.50F, KeyframeAnimations.m_253186_(2.40000F, -0.08346F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.40000F, -0.31310F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.60F, KeyframeAnimations.m_253186_(2.40000F, -0.65782F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.40000F, -1.08652F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.70F, KeyframeAnimations.m_253186_(2.40000F, -1.56809F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.40000F, -2.07144F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.80F, KeyframeAnimations.m_253186_(2.40000F, -2.56545F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85F, KeyframeAnimations.m_253186_(2.40000F, -3.01903F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.90F, KeyframeAnimations.m_253186_(2.40000F, -3.40108F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95F, KeyframeAnimations.m_253186_(2.40000F, -3.68048F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.00F, KeyframeAnimations.m_253186_(2.40000F, -3.82615F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05F, KeyframeAnimations.m_253186_(2.40000F, -3.84000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.10F, KeyframeAnimations.m_253186_(2.40000F, -3.84000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15F, KeyframeAnimations.m_253186_(2.40000F, -3.84000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.20F, KeyframeAnimations.m_253186_(2.40000F, -3.84000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25F, KeyframeAnimations.m_253186_(2.40000F, -3.84000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.30F, KeyframeAnimations.m_253186_(2.40000F, -3.81123F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35F, KeyframeAnimations.m_253186_(2.40000F, -3.50826F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.40F, KeyframeAnimations.m_253186_(2.40000F, -2.92601F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45F, KeyframeAnimations.m_253186_(2.40000F, -2.12797F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.50F, KeyframeAnimations.m_253186_(2.40000F, -1.17759F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55F, KeyframeAnimations.m_253186_(2.40000F, -0.13836F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.60F, KeyframeAnimations.m_253186_(2.40000F, 0.92627F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65F, KeyframeAnimations.m_253186_(2.40000F, 1.95281F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.70F, KeyframeAnimations.m_253186_(2.40000F, 2.87780F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(2.40000F, 3.63776F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.80F, KeyframeAnimations.m_253186_(2.40000F, 4.16922F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85F, KeyframeAnimations.m_253186_(2.40000F, 4.40872F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.90F, KeyframeAnimations.m_253186_(2.40000F, 4.41600F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.95F, KeyframeAnimations.m_253186_(2.40000F, 4.41600F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.00F, KeyframeAnimations.m_253186_(2.40000F, 4.41600F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.40000F, 4.41600F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.10F, KeyframeAnimations.m_253186_(2.40000F, 4.41600F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.40000F, 4.32616F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.20F, KeyframeAnimations.m_253186_(2.40000F, 3.82472F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25F, KeyframeAnimations.m_253186_(2.40000F, 2.98024F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.30F, KeyframeAnimations.m_253186_(2.40000F, 1.90416F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35F, KeyframeAnimations.m_253186_(2.40000F, 0.70794F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.40F, KeyframeAnimations.m_253186_(2.40000F, -0.49695F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45F, KeyframeAnimations.m_253186_(2.40000F, -1.59908F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.50F, KeyframeAnimations.m_253186_(2.40000F, -2.48697F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55F, KeyframeAnimations.m_253186_(2.40000F, -3.04917F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.60F, KeyframeAnimations.m_253186_(2.40000F, -3.20000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65F, KeyframeAnimations.m_253186_(2.40000F, -3.20000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.70F, KeyframeAnimations.m_253186_(2.40000F, -3.20000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75F, KeyframeAnimations.m_253186_(2.40000F, -3.20000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.80F, KeyframeAnimations.m_253186_(2.31770F, -3.15545F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85F, KeyframeAnimations.m_253186_(2.09712F, -2.90893F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.90F, KeyframeAnimations.m_253186_(1.77778F, -2.49940F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95F, KeyframeAnimations.m_253186_(1.39918F, -1.98725F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.00F, KeyframeAnimations.m_253186_(1.00082F, -1.43283F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.62222F, -0.89652F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.30288F, -0.43870F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.08230F, -0.11974F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F),
                                        AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addSpiritSenseSproutRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 5 on axis x
        // (half the typical peak of sprout in the other states).
        builder.m_232279_("sprout", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(0.01093F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.51667F, KeyframeAnimations.m_253186_(0.16452F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.47187F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.23021F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(2.34538F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(3.41829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.85086F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(4.16722F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.33214F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(4.34783F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(4.34783F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.28333F, KeyframeAnimations.m_253186_(4.3469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.31667F, KeyframeAnimations.m_253186_(4.24047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(3.97221F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.38333F, KeyframeAnimations.m_253186_(3.56342F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.41667F, KeyframeAnimations.m_253186_(3.03537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667F, KeyframeAnimations.m_253186_(2.06631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.15665F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.21106F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-3.25837F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-3.85721F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(-4.35172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.72059F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(-4.94254F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-4.93897F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.18333F, KeyframeAnimations.m_253186_(-4.74176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.21667F, KeyframeAnimations.m_253186_(-4.43039F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667F, KeyframeAnimations.m_253186_(-3.79924F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.43333F, KeyframeAnimations.m_253186_(-1.20076F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.48333F, KeyframeAnimations.m_253186_(-0.56961F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.51667F, KeyframeAnimations.m_253186_(-0.25824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.06103F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.58333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the ear_l rotation channel, with the same key times as ear_r. Worked: ear_r (7, 8, -3)
     * at 0.45 becomes (7, -8, 3) here, and ear_r (12, 2.94, -3) at 1.9 becomes (12, -2.94, 3). Any
     * edit to the ear_r curve, including its head-linked y and its 5/23 x rise, must be repeated
     * here with the signs flipped, or the two ears drift apart.
     */
    private static void addSpiritSenseEarLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_r (x kept, y and z negated).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667F, KeyframeAnimations.m_253186_(0.0281F, -0.03211F, 0.01204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.24005F, -0.27435F, 0.10288F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.8834F, -1.0096F, 0.3786F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.81481F, -2.07407F, 0.77778F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.91907F, -3.33608F, 1.25103F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.08093F, -4.66392F, 1.74897F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.18519F, -5.92593F, 2.22222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(6.1166F, -6.9904F, 2.6214F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(6.75995F, -7.72565F, 2.89712F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(6.9719F, -7.96789F, 2.98796F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(7.0F, -8.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(7.0F, -8.09563F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(7.0F, -8.35876F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(7.0F, -8.75375F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(7.0F, -9.24497F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(7.0F, -9.79677F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(7.0F, -10.37352F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(7.0F, -10.93958F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(7.0F, -11.45931F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(7.0F, -11.89707F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(7.0F, -12.21722F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.0F, -12.38413F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(7.0F, -12.4F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(7.0F, -12.4F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(7.0F, -12.4F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.0F, -12.4F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(7.0F, -12.4F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(7.0F, -12.36703F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(7.0F, -12.01988F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(7.0F, -11.35272F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(7.0F, -10.4383F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(7.0F, -9.34933F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(7.0F, -8.15853F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(7.24551F, -7.75155F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(8.04876F, -6.93865F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(9.21106F, -5.76241F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(10.25837F, -4.70253F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(11.11884F, -3.83174F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(11.72059F, -3.22276F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(11.99176F, -2.94834F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(12.0F, -2.94F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.0F, -2.94F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, -2.94F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F, -2.94F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(12.0F, -2.94F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(11.93897F, -3.00176F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(11.59892F, -3.3459F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(11.0277F, -3.92397F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(10.30238F, -4.658F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(9.5F, -5.47F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(8.69762F, -6.282F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(7.9723F, -7.01603F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(7.40108F, -7.5941F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(7.06103F, -7.93824F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(7.0F, -8.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(7.0F, -8.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(7.0F, -8.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(7.0F, -8.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.76667F, KeyframeAnimations.m_253186_(6.9719F, -7.96789F, 2.98796F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(6.75995F, -7.72565F, 2.89712F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(6.1166F, -6.9904F, 2.6214F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(5.18519F, -5.92593F, 2.22222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(4.08093F, -4.66392F, 1.74897F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(2.91907F, -3.33608F, 1.25103F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05F, KeyframeAnimations.m_253186_(1.81481F, -2.07407F, 0.77778F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.8834F, -1.0096F, 0.3786F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.24005F, -0.27435F, 0.10288F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.18333F, KeyframeAnimations.m_253186_(0.0281F, -0.03211F, 0.01204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the leg_bl rotation channel. The leg_br rotation has zero y and z, so its reflection is
     * the same data: x is -5 times the body y offset, 0.45 and then 1.05, and every key equals
     * leg_br's. paw_bl holds the negative of each value.
     */
    private static void addSpiritSenseLegBlRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_br (x kept, y and z negated).
        builder.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.01543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.05679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.11667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.18765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.26235F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.39321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.43457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.45674F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.49444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.55819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.63984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.73126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.82431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.91084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.98273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.03183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.02621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.93863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.80197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.63495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.45631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.28477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.13905F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.03788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the leg_bl position channel. The leg_br position has x fixed at 0, so every key here
     * equals the leg_br key at the same time, for example (0, 0.00299, -0.03771) in the first hold
     * and (0, 0.00652, -0.08803) in the second. Small values such as 0.00011 are written in full
     * here rather than as 1.1E-4F.
     */
    private static void addSpiritSenseLegBlPosition(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_br (x negated, y and z kept).
        builder.m_232279_("leg_bl", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.00011F, -0.00129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.00039F, -0.00476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 0.0008F, -0.00977F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.00128F, -0.01572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.00178F, -0.02198F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.00225F, -0.02793F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 0.00263F, -0.03295F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.0029F, -0.03642F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.00299F, -0.03771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.00304F, -0.03828F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.00327F, -0.04144F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, 0.00367F, -0.04678F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 0.00417F, -0.05363F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, 0.00471F, -0.06129F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 0.00526F, -0.0691F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, 0.00575F, -0.07635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, 0.00615F, -0.08238F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, 0.00642F, -0.0865F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, 0.00652F, -0.08803F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, 0.00639F, -0.08603F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, 0.00591F, -0.07868F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, 0.00513F, -0.06722F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, 0.00414F, -0.05322F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, 0.00303F, -0.03824F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, 0.00193F, -0.02386F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, 0.00096F, -0.01165F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, 0.00026F, -0.00317F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the leg_fr rotation channel. The leg_fl rotation moves only x, so its reflection has
     * the same keys: x is 35/6 times the body y offset, -0.525 in the first hold and -1.225 in the
     * second. paw_fr holds the negative of each value, so the four front leg and paw channels
     * change together.
     */
    private static void addSpiritSenseLegFrRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of leg_fl (x kept, y and z negated).
        builder.m_232279_("leg_fr", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.018F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.06626F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.13611F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.21893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.30607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.38889F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.45874F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.525F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.53286F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.57685F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.65122F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.74648F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.85314F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.96169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-1.06265F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.14651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.2038F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.225F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.19725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(-1.09507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.93563F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.74078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.53236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.33223F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.16222F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.0442F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
