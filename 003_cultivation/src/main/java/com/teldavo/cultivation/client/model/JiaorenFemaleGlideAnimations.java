/*
 * Builds one keyframed animation definition for a jointed model once, when the class is first
 * initialised, and keeps it as a shared constant. A single builder is created with a length of 3.2
 * and given a no-argument call. It is then handed in turn to one helper per bone, each of which
 * attaches a channel of 33 keys spaced 0.1 apart from 0.0 to 3.2, and is built last. The helpers
 * share nothing but that builder and differ only in the bone name and the numeric triples. In
 * every channel the key at 3.2 repeats the key at 0.0, so the motion closes on itself at the end
 * of each cycle.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe definitions for the looping glide animation of the female jiaoren model.
 */
public final class JiaorenFemaleGlideAnimations {
    /**
     * The static initializer builds this eagerly, so every read returns the same object and the
     * keyframe data is assembled only once per class load. If any helper throws while building,
     * the first touch of the class fails with ExceptionInInitializerError, and later touches fail
     * with NoClassDefFoundError. A mistyped value therefore shows up as a class-loading failure,
     * not as an error at the call site.
     */
    public static final AnimationDefinition GLIDE = createGlide();

    /**
     * The only constructor is private and empty, and nothing here calls it, so outside code cannot
     * create instances. Everything is reached through the static constant.
     */
    private JiaorenFemaleGlideAnimations() {
    }

    /**
     * Assembles the whole animation in a fixed order: set the length, make the no-argument call,
     * run one helper per bone, then make the final call that yields the definition. Each of the 28
     * helpers receives the same builder and attaches one channel under its own bone name, and no
     * two helpers use the same name. The final call must come last, because its result is what the
     * constant holds.
     */
    private static AnimationDefinition createGlide() {
        // The length passed here, 3.2, equals the time of the last key in every channel, so the
        // closing key sits exactly at the end. There are 33 keys per channel because 3.2 / 0.1 + 1
        // = 33. Changing the cycle length means rescaling the key times of all 28 channels to
        // match.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2f);
        // Takes no arguments, and its return value is not used. It is made once, after the length
        // is set and before the first channel is attached, and nothing else in this class refers
        // to it.
        builder.m_232274_();
        // The body channel's first value centres on 43.0, while the chest, neck and head centre on
        // 0.0, −17.0 and −24.0. Its offset is therefore the largest fixed value among the torso
        // bones.
        addGlideBodyRotation(builder);
        // The chest swing reaches its extremes 0.1 after the body's first value does. That lag
        // lives wholly in the key data, not in the call order here.
        addGlideChestRotation(builder);
        // The neck is the only channel whose 33 keys are all identical, so it adds a fixed value
        // without any motion.
        addGlideNeckRotation(builder);
        // The head moves in step with the body but in the opposite sense. Its first value is
        // highest at 0.8 (−23.2), which is exactly where the body's first value is lowest (42.48).
        addGlideHeadRotation(builder);
        // The four hair channels that follow all share a second value of −0.25 · sin(2π·t/3.2).
        // They differ in their centres and in the timing of their first values.
        addGlideHair1Rotation(builder);
        addGlideHair2Rotation(builder);
        addGlideHairFrontLRotation(builder);
        addGlideHairFrontRRotation(builder);
        // The left-side helpers run here from ear to mantle, and the right-side helpers then
        // follow in the same order. Each right channel keeps its left twin's first value and
        // negates the other two.
        addGlideEarLRotation(builder);
        // The left arm chain runs arm, forearm, hand. All three channels reach their extremes at
        // 0.8 and 2.4, and their keys are symmetric about those times.
        addGlideArmLRotation(builder);
        addGlideForearmLRotation(builder);
        addGlideHandLRotation(builder);
        addGlideMantleLRotation(builder);
        // The right side starts here in the same order as the left side, so each pair of helpers
        // sits the same distance apart in the sequence.
        addGlideEarRRotation(builder);
        // The right arm chain repeats the left chain key for key, with the last two values of
        // every triple negated.
        addGlideArmRRotation(builder);
        addGlideForearmRRotation(builder);
        addGlideHandRRotation(builder);
        addGlideMantleRRotation(builder);
        // The sashes form a mirrored pair. Each has a first-value reach of about 1.5 around a
        // centre of −0.6.
        addGlideSashLRotation(builder);
        addGlideSashRRotation(builder);
        // The four tail helpers are called in numeric order. Each one's first-value peak comes 0.3
        // after the previous one's, and its reach grows.
        addGlideTail1Rotation(builder);
        addGlideTail2Rotation(builder);
        addGlideTail3Rotation(builder);
        addGlideTail4Rotation(builder);
        // The fin and fluke helpers alternate left and right here: fin_l, fluke_l, fin_r, fluke_r.
        // Their declarations below run fin_l, fin_r, fluke_r, fluke_l. The call order, not the
        // declaration order, sets the sequence in which channels reach the builder.
        addGlideFinLRotation(builder);
        addGlideFlukeLRotation(builder);
        addGlideFinRRotation(builder);
        addGlideFlukeRRotation(builder);
        // Returns the finished definition. This is the value stored in the constant and the only
        // result this class produces.
        return builder.m_232282_();
    }

    /**
     * Attaches the "body" channel. The first value oscillates about 43.0, the second stays 0.0 at
     * every key, and the third swings about zero. After half a cycle each offset reverses: the
     * first value is 42.898552 at 0.1 and 43.101448 at 1.7, both 0.101448 from 43.0. The third
     * value is −0.045525 and 0.045525 at the same two times.
     */
    private static void addGlideBodyRotation(AnimationDefinition.Builder builder) {
        // The first value equals 43.0 − 0.52 · sin(2π·t/3.2). At t = 0.1 the sine is sin(π/16) ≈
        // 0.19509, giving 43.0 − 0.101447 ≈ 42.898552, and the extremes are 42.48 at 0.8 and 43.52
        // at 2.4. The third value is a shifted swing of about 0.44 that crosses zero between 0.1
        // and 0.2. Every channel in this class uses the same target constant and the same
        // interpolation constant on every key, so the triples are read the same way throughout.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(43.0f, 0.0f, -0.130029f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(42.898552f, 0.0f, -0.045525f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(42.801006f, 0.0f, 0.040729f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(42.7111f, 0.0f, 0.125418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(42.632305f, 0.0f, 0.205287f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(42.567635f, 0.0f, 0.277266f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(42.519585f, 0.0f, 0.338591f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(42.48999f, 0.0f, 0.386904f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(42.48f, 0.0f, 0.420348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(42.48999f, 0.0f, 0.437639f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(42.519585f, 0.0f, 0.438111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(42.567635f, 0.0f, 0.421747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(42.632305f, 0.0f, 0.389175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(42.7111f, 0.0f, 0.341648f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(42.801006f, 0.0f, 0.280991f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(42.898552f, 0.0f, 0.209536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.130029f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(43.101448f, 0.0f, 0.045525f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(43.198994f, 0.0f, -0.040729f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(43.2889f, 0.0f, -0.125418f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(43.367695f, 0.0f, -0.205287f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(43.432365f, 0.0f, -0.277266f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(43.480415f, 0.0f, -0.338591f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(43.51001f, 0.0f, -0.386904f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(43.52f, 0.0f, -0.420348f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(43.51001f, 0.0f, -0.437639f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(43.480415f, 0.0f, -0.438111f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(43.432365f, 0.0f, -0.421747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(43.367695f, 0.0f, -0.389175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(43.2889f, 0.0f, -0.341648f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(43.198994f, 0.0f, -0.280991f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(43.101448f, 0.0f, -0.209536f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(43.0f, 0.0f, -0.130029f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Attaches the "chest" channel, which moves only in its first value; the second and third are
     * 0.0 at every key. The first value at t + 1.6 is the negative of the value at t, so the swing
     * is even about zero.
     */
    private static void addGlideChestRotation(AnimationDefinition.Builder builder) {
        // The swing has a reach of about 0.72. It falls from 0.178131 at 0.0 to −0.718964 at 0.9,
        // crosses zero between 1.7 and 1.8, and peaks at 0.718964 at 2.5. Those extremes come 0.1
        // after the body's extremes at 0.8 and 2.4. Keys added between these should come from the
        // same curve to keep its shape.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.03861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.102395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.239465f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.367332f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.481083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.576346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.649461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.697617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.718964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.712682f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.679011f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.619247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.535686f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.431538f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.310806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.03861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.102395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.239465f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.367332f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.481083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.576346f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.649461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.697617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.718964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.712682f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.679011f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.619247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.535686f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.431538f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.310806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.178131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

	/**
	 * Attaches the "neck" channel as a constant. All 33 keys hold (−17.0, 0.0, 0.0), so the bone
	 * is held still for the whole cycle.
	 */
	private static void addGlideNeckRotation(AnimationDefinition.Builder builder) {
		// The keys are still written out at every 0.1 step, in the same layout as the moving
		// channels. Turning this into motion later only means changing values, not adding keys.
		// Because every value is equal, interpolating between any two keys gives that same value.
		builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(-17.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		}));
	}

	/**
	 * Attaches the "head" channel. The first value swings about −24.0, the second about 0.0, and
	 * the third stays 0.0. Both moving values follow the same sine in phase, so they reach their
	 * extremes together at 0.8 and 2.4.
	 */
	private static void addGlideHeadRotation(AnimationDefinition.Builder builder) {
		// The first value is −24.0 + 0.8 · sin(2π·t/3.2) and the second is 0.5 · sin(2π·t/3.2). At
		// t = 0.4 the sine is sin(π/4) ≈ 0.707107, giving −24.0 + 0.565685 = −23.434315 and
		// 0.353553, as listed. At 0.8 they reach −23.2 and 0.5, and at 2.4 they reach −24.8 and
		// −0.5. At 0.0, 1.6 and 3.2 they sit at their centres.
		builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(-23.843927f, 0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(-23.693853f, 0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(-23.555544f, 0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(-23.434315f, 0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(-23.334824f, 0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(-23.260897f, 0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(-23.215372f, 0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(-23.200000f, 0.500000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(-23.215372f, 0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(-23.260897f, 0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(-23.334824f, 0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(-23.434315f, 0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(-23.555544f, 0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(-23.693853f, 0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(-23.843927f, 0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(-24.156073f, -0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(-24.306147f, -0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(-24.444456f, -0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(-24.565685f, -0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(-24.665176f, -0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(-24.739103f, -0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(-24.784628f, -0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(-24.800000f, -0.500000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(-24.784628f, -0.490393f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(-24.739103f, -0.461940f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(-24.665176f, -0.415735f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(-24.565685f, -0.353553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(-24.444456f, -0.277785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(-24.306147f, -0.191342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(-24.156073f, -0.097545f, 0.0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
		}));
	}

	/**
	 * Attaches the "hair_1" channel. The first value stays near 38.3, the second follows −0.25 ·
	 * sin(2π·t/3.2), and the third swings within about ±0.175. The second value therefore moves
	 * opposite to the head's second value and at half its reach.
	 */
	private static void addGlideHair1Rotation(AnimationDefinition.Builder builder) {
		// Keys 1.6 apart pair up. The first values sum to 76.6 (38.71815 + 37.88185 at 0.0 and
		// 1.6), and the second and third values negate (−0.09147 and 0.09147). The first value's
		// extremes are 37.50061 at 1.1 and 39.09939 at 2.7, about ±0.8 from 38.3. That puts them
		// 0.3 after the second value's extremes at 0.8 and 2.4.
		builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] {
				new Keyframe(0.0f, KeyframeAnimations.m_253186_(38.71815f, 0.0f, -0.09147f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(38.57706f, -0.048773f, -0.060607f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(38.425323f, -0.095671f, -0.027414f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(38.268770f, -0.138893f, 0.006832f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(38.113415f, -0.176777f, 0.040815f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(37.965233f, -0.207867f, 0.073230f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(37.829914f, -0.230970f, 0.102831f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(37.712660f, -0.245196f, 0.128480f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(37.617980f, -0.250000f, 0.149192f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(37.549507f, -0.245196f, 0.164170f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(37.509876f, -0.230970f, 0.172839f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(37.500610f, -0.207867f, 0.174867f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(37.522064f, -0.176777f, 0.170174f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(37.573410f, -0.138893f, 0.158941f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(37.652683f, -0.095671f, 0.141601f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(37.756830f, -0.048773f, 0.118819f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(37.881850f, 0.000000f, 0.091470f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(38.022940f, 0.048773f, 0.060607f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(38.174680f, 0.095671f, 0.027414f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(38.331230f, 0.138893f, -0.006832f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(38.486584f, 0.176777f, -0.040815f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(38.634766f, 0.207867f, -0.073230f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(38.770084f, 0.230970f, -0.102831f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(38.887337f, 0.245196f, -0.128480f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(38.982020f, 0.250000f, -0.149192f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(39.050490f, 0.245196f, -0.164170f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(39.090122f, 0.230970f, -0.172839f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(39.099390f, 0.207867f, -0.174867f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(39.077938f, 0.176777f, -0.170174f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(39.026590f, 0.138893f, -0.158941f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(38.947320f, 0.095671f, -0.141601f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(38.843170f, 0.048773f, -0.118819f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(38.718150f, 0.000000f, -0.091470f), AnimationChannel.Interpolations.f_232229_)
		}));
	}

// Helpers that add the glide rotation keyframes for the female hair bones to an animation builder.
    private static void addGlideHair2Rotation(AnimationDefinition.Builder builder) {
        // Attaches the "hair_2" channel. Its keys go straight to the varargs constructor instead
        // of inside an explicit array; both forms compile to the same call. The second value again
        // follows −0.25 · sin(2π·t/3.2). The first value swings about 2.9: 4.071021 + 1.728979 =
        // 5.8 at 0.0 and 1.6, and it ranges from 1.553143 at 1.3 to 4.246857 at 2.9, a reach of
        // about 1.35.
        builder.m_232279_(
            "hair_2",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.071021F, 0.000000F, -0.151799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.917474F, -0.048773F, -0.131895F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.724826F, -0.095671F, -0.106922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.500481F, -0.138893F, -0.077840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.253059F,  -0.176777F, -0.045767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.992069F, -0.207867F, -0.011935F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.727541F, -0.230970F, 0.022356F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.469641F, -0.245196F, 0.055787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.228279F, -0.250000F, 0.087075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.012731F, -0.245196F, 0.115016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.831280F, -0.230970F, 0.138538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.690900F, -0.207867F, 0.156735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.596984F, -0.176777F, 0.168909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.553143F, -0.138893F, 0.174593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.561061F, -0.095671F, 0.173566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.620433F, -0.048773F, 0.165870F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.728979F, 0.000000F, 0.151799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.882526F, 0.048773F, 0.131895F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(2.075174F, 0.095671F, 0.106922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(2.299519F, 0.138893F, 0.077840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.546941F, 0.176777F, 0.045767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(2.807931F, 0.207867F, 0.011935F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(3.072459F, 0.230970F, -0.022356F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(3.330359F, 0.245196F, -0.055787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(3.571721F, 0.250000F, -0.087075F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(3.787269F, 0.245196F, -0.115016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.968720F, 0.230970F, -0.138538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(4.109100F, 0.207867F, -0.156735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(4.203016F, 0.176777F, -0.168909F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(4.246857F, 0.138893F, -0.174593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(4.238939F, 0.095671F, -0.173566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(4.179567F, 0.048773F, -0.165870F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.071021F, 0.000000F, -0.151799F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Attaches the "hair_front_l" channel. The first value is centred on −1.5, the second follows
     * −0.25 · sin(2π·t/3.2) as in the other hair channels, and the third swings about zero with a
     * reach near 0.175.
     */
    private static void addGlideHairFrontLRotation(AnimationDefinition.Builder builder) {
        // Keys 1.6 apart pair up here too: −1.353968 at 0.0 and −1.646032 at 1.6 sum to −3.0, and
        // the third values −0.068148 and 0.068148 negate. The first value reaches −1.87499 at 1.0
        // and −1.12501 at 2.6. That is 0.2 after the second value's extremes of −0.25 at 0.8 and
        // 0.25 at 2.4.
        builder.m_232279_(
            "hair_front_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.353968F, 0.000000F, -0.068148F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.424158F, -0.048773F, -0.035393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.497262F, -0.095671F, -0.001278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.570472F, -0.138893F, 0.032887F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.640973F, -0.176777F, 0.065787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.706057F, -0.207867F, 0.096160F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.763222F, -0.230970F, 0.122837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.810272F, -0.245196F, 0.144793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.845398F, -0.250000F, 0.161186F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.867251F, -0.245196F, 0.171384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.874990F, -0.230970F, 0.174995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.868319F, -0.207867F, 0.171882F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.847493F, -0.176777F, 0.162164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.813314F, -0.138893F, 0.146213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.767094F, -0.095671F, 0.124644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.710610F, -0.048773F, 0.098285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.646032F, 0.000000F, 0.068148F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.575842F, 0.048773F, 0.035393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.502738F, 0.095671F, 0.001278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.429528F, 0.138893F, -0.032887F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.359027F, 0.176777F, -0.065787F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.293943F, 0.207867F, -0.096160F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.236778F, 0.230970F, -0.122837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.189728F, 0.245196F, -0.144793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.154602F, 0.250000F, -0.161186F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.132749F, 0.245196F, -0.171384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.125010F, 0.230970F, -0.174995F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.131681F, 0.207867F, -0.171882F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.152507F, 0.176777F, -0.162164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.186686F, 0.138893F, -0.146213F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.232906F, 0.095671F, -0.124644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.289390F, 0.048773F, -0.098285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.353968F, 0.000000F, -0.068148F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Attaches the "hair_front_r" channel. It is not a sign-flipped copy of "hair_front_l". Both
     * share the −1.5 centre and the second value −0.25 · sin(2π·t/3.2), but the first value's
     * timing and the third value's reach differ, so each side has to be edited on its own.
     */
    private static void addGlideHairFrontRRotation(AnimationDefinition.Builder builder) {
        // The first value reaches −1.873633 at 1.2 and −1.126367 at 2.8, 0.2 later than the left
        // side's 1.0 and 2.6. The third value is −0.112738 at 0.0 and 0.112738 at 1.6, where the
        // left side has ∓0.068148. As elsewhere, first values 1.6 apart sum to −3.0, for example
        // −1.258418 + (−1.741582).
        builder.m_232279_("hair_front_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-1.2584180f, 0.0000000f, -0.1127380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.3190150f, -0.0487730f, -0.0844600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-1.3865670f, -0.0956710f, -0.0529350f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-1.4584790f, -0.1388930f, -0.0193770f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-1.5319850f, -0.1767770f, 0.0149270f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-1.6042630f, -0.2078670f, 0.0486560f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-1.6725340f, -0.2309700f, 0.0805160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-1.7341740f, -0.2451960f, 0.1092810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-1.7868160f, -0.2500000f, 0.1338470f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-1.8284350f, -0.2451960f, 0.1532700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-1.8574330f, -0.2309700f, 0.1668020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-1.8726940f, -0.2078670f, 0.1739240f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-1.8736330f, -0.1767770f, 0.1743620f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-1.8602140f, -0.1388930f, 0.1680100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-1.8329520f, -0.0956710f, 0.1553780f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-1.7928950f, -0.0487730f, 0.1366840f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-1.7415820f, 0.0000000f, 0.1127380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-1.6809850f, 0.0487730f, 0.0844600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-1.6134330f, 0.0956710f, 0.0529350f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-1.5415210f, 0.1388930f, 0.0193770f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(-1.4680150f, 0.1767770f, -0.0149270f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(-1.3957370f, 0.2078670f, -0.0486560f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(-1.3274660f, 0.2309700f, -0.0805160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(-1.2658260f, 0.2451960f, -0.1092810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(-1.2131840f, 0.2500000f, -0.1338470f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(-1.1715650f, 0.2451960f, -0.1532700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-1.1425670f, 0.2309700f, -0.1668020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(-1.1273060f, 0.2078670f, -0.1739240f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(-1.1263670f, 0.1767770f, -0.1743620f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(-1.1397860f, 0.1388930f, -0.1680100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-1.1670480f, 0.0956710f, -0.1553780f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-1.2071050f, 0.0487730f, -0.1366840f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(-1.2584180f, 0.0000000f, -0.1127380f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Attaches the "ear_l" channel. Its first value is 0.0 at every key, so only the second and
     * third values move. The third follows −0.45 · sin(2π·t/3.2). The second swings by about 0.35,
     * reaching 0.348613 at 1.1 and −0.348613 at 2.7.
     */
    private static void addGlideEarLRotation(AnimationDefinition.Builder builder) {
        // At t = 0.1 the third value is −0.45 · 0.19509 ≈ −0.087791, and at 0.8 it reaches −0.45.
        // The second value crosses zero between 0.2 and 0.3 (−0.037483, then 0.031126) and again
        // between 1.8 and 1.9. Values at t + 1.6 are the negatives of those at t, for example
        // −0.167799 at 0.0 and 0.167799 at 1.6, so both moving values swing evenly about zero.
        builder.m_232279_("ear_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1046520f, -0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0374830f, -0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0311260f, -0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0985390f, -0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1621650f, -0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2195590f, -0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2685160f, -0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3071540f, -0.4500000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3339880f, -0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3479870f, -0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3486130f, -0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3358420f, -0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3101650f, -0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2725690f, -0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2244970f, -0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1046520f, 0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0374830f, 0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0311260f, 0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0985390f, 0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1621650f, 0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2195590f, 0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2685160f, 0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3071540f, 0.4500000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3339880f, 0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3479870f, 0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3486130f, 0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3358420f, 0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3101650f, 0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2725690f, 0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2244970f, 0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Attaches the "arm_l" channel. Unlike the channels above, its keys are symmetric about 0.8
     * and 2.4 rather than reversed after half a cycle. The key at 0.8 − d equals the key at 0.8 +
     * d: 0.7 and 0.9 both hold (153.65973, 25.359037, 84.89413). As a result, the keys at 0.0 and
     * 1.6 are identical.
     */
    private static void addGlideArmLRotation(AnimationDefinition.Builder builder) {
        // All three values move together around large fixed offsets. The first goes from 153.63515
        // at 0.8 to 156.01915 at 2.4, the second from 25.367163 down to 24.595835, and the third
        // from 84.843925 up to 89.99551. These extremes fall at the same times as the body's, so
        // arm and body stay in step. Changing one extreme means rebuilding the neighbouring keys
        // so the symmetry still holds.
        builder.m_232279_("arm_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(154.6357900f, 25.0388850f, 86.9347400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(154.4077800f, 25.1132010f, 86.4496400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(154.1948900f, 25.1828650f, 86.0014000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(154.0060700f, 25.2448560f, 85.6076000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(153.8495500f, 25.2963850f, 85.2837450f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(153.7323200f, 25.3350580f, 85.0427200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(153.6597300f, 25.3590370f, 84.8941300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(153.6351500f, 25.3671630f, 84.8439250f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(153.6597300f, 25.3590370f, 84.8941300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(153.7323200f, 25.3350580f, 85.0427200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(153.8495500f, 25.2963850f, 85.2837450f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(154.0060700f, 25.2448560f, 85.6076000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(154.1948900f, 25.1828650f, 86.0014000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(154.4077800f, 25.1132010f, 86.4496400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(154.6357900f, 25.0388850f, 86.9347400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(155.1003300f, 24.8885080f, 87.9395800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(155.3191200f, 24.8182010f, 88.4207500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(155.5182300f, 24.7545430f, 88.8631060f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(155.6907700f, 24.6996350f, 89.2499800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(155.8310200f, 24.6551880f, 89.5668900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(155.9344500f, 24.6225170f, 89.8020300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(155.9978200f, 24.6025500f, 89.9466860f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(156.0191500f, 24.5958350f, 89.9955100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(155.9978200f, 24.6025500f, 89.9466860f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(155.9344500f, 24.6225170f, 89.8020300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(155.8310200f, 24.6551880f, 89.5668900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(155.6907700f, 24.6996350f, 89.2499800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(155.5182300f, 24.7545430f, 88.8631060f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(155.3191200f, 24.8182010f, 88.4207500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(155.1003300f, 24.8885080f, 87.9395800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Builds glide animation keyframes for the female Jiaoren model.
 */
    // ==================== 动画定义 ====================

    private static void addGlideForearmLRotation(AnimationDefinition.Builder builder) {
        // Attaches the "forearm_l" channel, laid out like "arm_l": keys mirror about 0.8 and 2.4,
        // and 0.0 and 1.6 hold the same triple (1.89101, −1.881765, −111.60079). The third value
        // does most of the moving, from −112.7138 at 0.8 to −110.38764 at 2.4, a span of about
        // 2.33. The first two values shift by less than 0.08. Each key is split over two lines
        // here, which does not change the data.
        builder.m_232279_("forearm_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.898008F, -1.880436F, -111.82583F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.90462F, -1.879154F, -112.038605F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.910613F, -1.87797F, -112.231575F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.915785F, -1.876931F, -112.39824F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.919974F, -1.876079F, -112.53329F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.923054F, -1.875445F, -112.63262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.924937F, -1.875055F, -112.69336F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.92557F, -1.874924F, -112.7138F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.924937F, -1.875055F, -112.69336F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.923054F, -1.875445F, -112.63262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.919974F, -1.876079F, -112.53329F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.915785F, -1.876931F, -112.39824F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.910613F, -1.87797F, -112.231575F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.90462F, -1.879154F, -112.038605F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.898008F, -1.880436F, -111.82583F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.883888F, -1.883088F, -111.37195F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.876923F, -1.884354F, -111.14831F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.870403F, -1.885514F, -110.939095F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.864608F, -1.886524F, -110.75327F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.859796F, -1.887348F, -110.59907F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.856189F, -1.887957F, -110.48348F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.853953F, -1.88833F, -110.41189F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.853196F, -1.888456F, -110.38764F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.853953F, -1.88833F, -110.41189F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.856189F, -1.887957F, -110.48348F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.859796F, -1.887348F, -110.59907F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.864608F, -1.886524F, -110.75327F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.870403F, -1.885514F, -110.939095F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.876923F, -1.884354F, -111.14831F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.883888F, -1.883088F, -111.37195F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.89101F, -1.881765F, -111.60079F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Attaches the "hand_l" channel. It follows the arm and forearm timing: extremes at 0.8 and
     * 2.4, identical keys at 0.0 and 1.6, and equal keys at 0.8 − d and 0.8 + d. All three values
     * sit far from zero, so small edits change the pose only slightly compared with the size of
     * the values.
     */
    private static void addGlideHandLRotation(AnimationDefinition.Builder builder) {
        // At 0.8 the triple is (178.58566, −37.622448, −98.21347), and at 2.4 it is (177.12161,
        // −35.053383, −95.88574). Between them the first value falls by about 1.46, while the
        // other two move toward zero by about 2.57 and 2.33. Between 0.8 and 2.4 each value
        // changes in one direction only, and the keys outside that span retrace the same values.
        builder.m_232279_("hand_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(177.96213F, -36.55176F, -97.21331F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(178.10306F, -36.796745F, -97.43862F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(178.23524F, -37.02495F, -97.65043F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(178.353F, -37.22691F, -97.83939F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(178.45096F, -37.394016F, -97.996796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(178.52454F, -37.51899F, -98.11513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(178.57019F, -37.59629F, -98.188576F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(178.58566F, -37.622448F, -98.21347F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(178.57019F, -37.59629F, -98.188576F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(178.52454F, -37.51899F, -98.11513F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(178.45096F, -37.394016F, -97.996796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(178.353F, -37.22691F, -97.83939F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(178.23524F, -37.02495F, -97.65043F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(178.10306F, -36.796745F, -97.43862F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(177.96213F, -36.55176F, -97.21331F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(177.67711F, -36.050865F, -96.75955F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(177.54384F, -35.81413F, -96.54847F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(177.4231F, -35.59827F, -96.35796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(177.31888F, -35.410873F, -96.19413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(177.23447F, -35.258327F, -96.06186F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(177.17236F, -35.1457F, -95.96484F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(177.13438F, -35.07665F, -95.90565F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(177.12161F, -35.053383F, -95.88574F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(177.13438F, -35.07665F, -95.90565F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(177.17236F, -35.1457F, -95.96484F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(177.23447F, -35.258327F, -96.06186F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(177.31888F, -35.410873F, -96.19413F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(177.4231F, -35.59827F, -96.35796F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(177.54384F, -35.81413F, -96.54847F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(177.67711F, -36.050865F, -96.75955F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(177.81827F, -36.299866F, -96.98393F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Attaches the "mantle_l" channel. Its second value is 0.5 · sin(2π·t/3.2), the same curve as
     * the head's second value, reaching 0.5 at 0.8. The first value swings about −0.45 and the
     * third about zero.
     */
    private static void addGlideMantleLRotation(AnimationDefinition.Builder builder) {
        // Keys 1.6 apart pair up: the first values sum to −0.9 (0.029426 and −0.929426 at 0.0 and
        // 1.6), and the second and third values negate. The first value dips to −1.446038 at 1.1
        // and peaks at 0.546038 at 2.7, a reach of about 1.0 around −0.45. The third value reaches
        // −0.749995 at 0.9 and 0.749995 at 2.5.
        builder.m_232279_("mantle_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.029426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.150994F, 0.097545F, 0.002738F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.342905F, 0.191342F, -0.143632F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.538931F, 0.277785F, -0.284481F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.73154F, 0.353553F, -0.414398F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.913329F, 0.415735F, -0.528391F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.077312F, 0.46194F, -0.622077F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.217189F, 0.490393F, -0.691857F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.327583F, 0.5F, -0.73505F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.404251F, 0.490393F, -0.749995F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.444249F, 0.46194F, -0.736118F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.446038F, 0.415735F, -0.693953F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.40955F, 0.353553F, -0.625119F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.336187F, 0.277785F, -0.532262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.228768F, 0.191342F, -0.418951F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.091421F, 0.097545F, -0.28954F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.929426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.749006F, -0.097545F, -0.002738F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.557095F, -0.191342F, 0.143632F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.361069F, -0.277785F, 0.284481F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.16846F, -0.353553F, 0.414398F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.013329F, -0.415735F, 0.528391F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.177312F, -0.46194F, 0.622077F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.317189F, -0.490393F, 0.691857F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.427583F, -0.5F, 0.73505F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.504251F, -0.490393F, 0.749995F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.544249F, -0.46194F, 0.736118F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.546038F, -0.415735F, 0.693953F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.50955F, -0.353553F, 0.625119F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.436187F, -0.277785F, 0.532262F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.328768F, -0.191342F, 0.418951F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.191421F, -0.097545F, 0.28954F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.029426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Keyframe data for the female Jiaoren glide pose. Each method adds one rotation channel for a
 * single bone to the builder it is given and keeps no state. The class is final and holds only
 * static helpers, so it is never instantiated. All three channels share a 3.2 s cycle sampled
 * every 0.1 s (33 keyframes), so their peaks stay in step. Changing the cycle length or spacing in
 * one channel means changing it in the others.
 */
    // ========== 滑翔动画 ==========

    private static void addGlideEarRRotation(AnimationDefinition.Builder builder) {
        // Attaches the "ear_r" channel as the mirror of "ear_l". At every key the first value is
        // 0.0 and the second and third are the left ear's values negated: (0.0, 0.104652,
        // 0.087791) at 0.1 against (0.0, −0.104652, −0.087791). The third value here follows +0.45
        // · sin(2π·t/3.2), reaching 0.45 at 0.8. Keeping the ears opposite means editing both with
        // the signs flipped.
        builder.m_232279_("ear_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.104652f, 0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.037483f, 0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.031126f, 0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.098539f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -0.162165f, 0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.219559f, 0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.268516f, 0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.307154f, 0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -0.333988f, 0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -0.347987f, 0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -0.348613f, 0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -0.335842f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, -0.310165f, 0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, -0.272569f, 0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, -0.224497f, 0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, -0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, -0.104652f, -0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -0.037483f, -0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.031126f, -0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.098539f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.162165f, -0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.219559f, -0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.268516f, -0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.307154f, -0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.333988f, -0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.347987f, -0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.348613f, -0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.335842f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.0f, 0.310165f, -0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.272569f, -0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.0f, 0.224497f, -0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.0f, 0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Attaches the "arm_r" channel, the mirror of "arm_l": the same first value, with the second
     * and third values negated at every key. The same symmetry about 0.8 and 2.4 holds, so both
     * arms reach their extremes together.
     */
    private static void addGlideArmRRotation(AnimationDefinition.Builder builder) {
        // At 2.4 the triple is (156.01915, −24.595835, −89.99551), against (156.01915, 24.595835,
        // 89.99551) on the left. The third value stays just short of −90.0 there and returns to
        // −84.843925 at 0.8. If the left arm's numbers change, copying them here with the last two
        // signs flipped keeps the two arms mirrored.
        builder.m_232279_("arm_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(154.63579f, -25.038885f, -86.93474f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(154.40778f, -25.113201f, -86.44964f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(154.19489f, -25.182865f, -86.0014f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(154.00607f, -25.244856f, -85.6076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(153.84955f, -25.296385f, -85.283745f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(153.73232f, -25.335058f, -85.04272f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(153.65973f, -25.359037f, -84.89413f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(153.63515f, -25.367163f, -84.843925f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(153.65973f, -25.359037f, -84.89413f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(153.73232f, -25.335058f, -85.04272f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(153.84955f, -25.296385f, -85.283745f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(154.00607f, -25.244856f, -85.6076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(154.19489f, -25.182865f, -86.0014f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(154.40778f, -25.113201f, -86.44964f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(154.63579f, -25.038885f, -86.93474f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(155.10033f, -24.888508f, -87.93958f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(155.31912f, -24.818201f, -88.42075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(155.51823f, -24.754543f, -88.863106f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(155.69077f, -24.699635f, -89.24998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(155.83102f, -24.655188f, -89.56689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(155.93445f, -24.622517f, -89.80203f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(155.99782f, -24.60255f, -89.946686f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(156.01915f, -24.595835f, -89.99551f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(155.99782f, -24.60255f, -89.946686f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(155.93445f, -24.622517f, -89.80203f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(155.83102f, -24.655188f, -89.56689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(155.69077f, -24.699635f, -89.24998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(155.51823f, -24.754543f, -88.863106f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(155.31912f, -24.818201f, -88.42075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(155.10033f, -24.888508f, -87.93958f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Attaches the "forearm_r" channel, the mirror of "forearm_l". The first value matches, and
     * the second and third change sign, so the third runs from 112.7138 at 0.8 down to 110.38764
     * at 2.4.
     */
    private static void addGlideForearmRRotation(AnimationDefinition.Builder builder) {
        // Every key equals its left counterpart with the last two signs flipped: (1.89101,
        // 1.881765, 111.60079) at 0.0 and 1.6 against (1.89101, −1.881765, −111.60079). Between
        // 0.8 and 2.4 each value changes in one direction only, and the keys outside that span
        // retrace them, so the keys at 0.8 ± d match.
        builder.m_232279_("forearm_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.898008f, 1.880436f, 111.82583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.90462f, 1.879154f, 112.038605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.910613f, 1.87797f, 112.231575f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.915785f, 1.876931f, 112.39824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.919974f, 1.876079f, 112.53329f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.923054f, 1.875445f, 112.63262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(1.924937f, 1.875055f, 112.69336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.92557f, 1.874924f, 112.7138f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(1.924937f, 1.875055f, 112.69336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.923054f, 1.875445f, 112.63262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.919974f, 1.876079f, 112.53329f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(1.915785f, 1.876931f, 112.39824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(1.910613f, 1.87797f, 112.231575f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(1.90462f, 1.879154f, 112.038605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(1.898008f, 1.880436f, 111.82583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(1.883888f, 1.883088f, 111.37195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.876923f, 1.884354f, 111.14831f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(1.870403f, 1.885514f, 110.939095f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(1.864608f, 1.886524f, 110.75327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(1.859796f, 1.887348f, 110.59907f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(1.856189f, 1.887957f, 110.48348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(1.853953f, 1.88833f, 110.41189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(1.853196f, 1.888456f, 110.38764f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.853953f, 1.88833f, 110.41189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.856189f, 1.887957f, 110.48348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.859796f, 1.887348f, 110.59907f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.864608f, 1.886524f, 110.75327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(1.870403f, 1.885514f, 110.939095f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.876923f, 1.884354f, 111.14831f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.883888f, 1.883088f, 111.37195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Attaches the "hand_r" channel, the mirror of "hand_l": the first value is kept and the
     * second and third are made positive. As on the left, the keys are symmetric about 0.8 and 2.4
     * and identical at 0.0 and 1.6.
     */
    private static void addGlideHandRRotation(AnimationDefinition.Builder builder) {
        // The keys go straight to the varargs constructor here, spread over several lines each, so
        // each new key starts at the end of the previous key's line. For example, the triple is
        // (177.81827, 36.299866, 96.98393) at 0.0 and 1.6, rises to (178.58566, 37.622448,
        // 98.21347) at 0.8, and falls to (177.12161, 35.053383, 95.88574) at 2.4.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(177.96213F, 36.55176F, 97.21331F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(178.10306F, 36.796745F, 97.43862F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(178.23524F, 37.02495F, 97.65043F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(178.353F, 37.22691F, 97.83939F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(178.45096F, 37.394016F, 97.996796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(178.52454F, 37.51899F, 98.11513F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(178.57019F, 37.59629F, 98.188576F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(178.58566F, 37.622448F, 98.21347F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(178.57019F, 37.59629F, 98.188576F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(178.52454F, 37.51899F, 98.11513F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(178.45096F, 37.394016F, 97.996796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(178.353F, 37.22691F, 97.83939F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(178.23524F, 37.02495F, 97.65043F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(178.10306F, 36.796745F, 97.43862F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(177.96213F, 36.55176F, 97.21331F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(177.67711F, 36.050865F, 96.75955F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(177.54384F, 35.81413F, 96.54847F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(177.4231F, 35.59827F, 96.35796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(177.31888F, 35.410873F, 96.19413F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(177.23447F, 35.258327F, 96.06186F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(177.17236F, 35.1457F, 95.96484F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(177.13438F, 35.07665F, 95.90565F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(177.12161F, 35.053383F, 95.88574F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(177.13438F, 35.07665F, 95.90565F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(177.17236F, 35.1457F, 95.96484F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(177.23447F, 35.258327F, 96.06186F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(177.31888F, 35.410873F, 96.19413F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(177.4231F, 35.59827F, 96.35796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(177.54384F, 35.81413F, 96.54847F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(177.67711F, 36.050865F, 96.75955F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Attaches the "mantle_r" channel, mirroring "mantle_l": the first value matches and the
     * second and third are negated. The second value here therefore follows −0.5 · sin(2π·t/3.2).
     */
    private static void addGlideMantleRRotation(AnimationDefinition.Builder builder) {
        // At 0.8 the triple is (−1.327583, −0.5, 0.73505) here and (−1.327583, 0.5, −0.73505) on
        // the left. The first values of the two mantles move together while the other two move
        // opposite. The half-cycle rule still holds: 0.029426 at 0.0 and −0.929426 at 1.6 sum to
        // −0.9.
        builder.m_232279_("mantle_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(0.029426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(-0.150994F, -0.097545F, -0.002738F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(-0.342905F, -0.191342F, 0.143632F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(-0.538931F, -0.277785F, 0.284481F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(-0.73154F, -0.353553F, 0.414398F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(-0.913329F, -0.415735F, 0.528391F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(-1.077312F, -0.46194F, 0.622077F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(-1.217189F, -0.490393F, 0.691857F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(-1.327583F, -0.5F, 0.73505F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(-1.404251F, -0.490393F, 0.749995F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(-1.444249F, -0.46194F, 0.736118F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(-1.446038F, -0.415735F, 0.693953F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(-1.40955F, -0.353553F, 0.625119F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(-1.336187F, -0.277785F, 0.532262F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(-1.228768F, -0.191342F, 0.418951F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(-1.091421F, -0.097545F, 0.28954F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(-0.929426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(-0.749006F, 0.097545F, 0.002738F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(-0.557095F, 0.191342F, -0.143632F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(-0.361069F, 0.277785F, -0.284481F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(-0.16846F, 0.353553F, -0.414398F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(0.013329F, 0.415735F, -0.528391F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(0.177312F, 0.46194F, -0.622077F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(0.317189F, 0.490393F, -0.691857F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(0.427583F, 0.5F, -0.73505F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(0.504251F, 0.490393F, -0.749995F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(0.544249F, 0.46194F, -0.736118F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(0.546038F, 0.415735F, -0.693953F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(0.50955F, 0.353553F, -0.625119F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(0.436187F, 0.277785F, -0.532262F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(0.328768F, 0.191342F, -0.418951F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(0.191421F, 0.097545F, -0.28954F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(0.029426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Attaches the "sash_l" channel, in which all three values move. The first swings about −0.6
     * and the second and third about zero. Keys 1.6 apart reflect the first value about −0.6 and
     * negate the other two.
     */
    private static void addGlideSashLRotation(AnimationDefinition.Builder builder) {
        // At 0.0 and 1.6 the first values are 0.57499 and −1.77499, summing to −1.2, and the
        // second values are −0.192088 and 0.192088. The first value dips to −2.094991 at 1.3 and
        // peaks at 0.894991 at 2.9, about ±1.5 around −0.6. The third value reaches −0.699981 at
        // 1.0 and 0.699981 at 2.6.
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(0.57499F, -0.192088F, 0.272593F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(0.370508F, -0.067252F, 0.141572F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(0.12873F, 0.060168F, 0.005111F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(-0.141053F, 0.185276F, -0.131547F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(-0.428473F, 0.303264F, -0.26315F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(-0.722485F, 0.409598F, -0.384639F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(-1.01179F, 0.500191F, -0.491348F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(-1.28527F, 0.571562F, -0.579174F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(-1.532415F, 0.620969F, -0.644743F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(-1.743728F, 0.646512F, -0.685534F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(-1.911088F, 0.647209F, -0.699981F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(-2.028064F, 0.623035F, -0.687528F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(-2.090161F, 0.574918F, -0.648654F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(-2.094991F, 0.504707F, -0.584853F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(-2.042369F, 0.415101F, -0.498575F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(-1.934318F, 0.309542F, -0.393138F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(-1.77499F, 0.192088F, -0.272593F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(-1.570508F, 0.067252F, -0.141572F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(-1.32873F, -0.060168F, -0.005111F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(-1.058947F, -0.185276F, 0.131547F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(-0.771527F, -0.303264F, 0.26315F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(-0.477515F, -0.409598F, 0.384639F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(-0.18821F, -0.500191F, 0.491348F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(0.08527F, -0.571562F, 0.579174F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(0.332415F, -0.620969F, 0.644743F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(0.543728F, -0.646512F, 0.685534F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(0.711088F, -0.647209F, 0.699981F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(0.828064F, -0.623035F, 0.687528F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(0.890161F, -0.574918F, 0.648654F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(0.894991F, -0.504707F, 0.584853F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(0.842369F, -0.415101F, 0.498575F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(0.734318F, -0.309542F, 0.393138F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(0.57499F, -0.192088F, 0.272593F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Attaches the "sash_r" channel, the mirror of "sash_l": the first value matches, and the
     * second and third values are negated at every key.
     */
    private static void addGlideSashRRotation(AnimationDefinition.Builder builder) {
        // At 1.0 the key is (−1.911088, −0.647209, 0.699981) here and (−1.911088, 0.647209,
        // −0.699981) on the left. Because the first values agree, both sashes share that motion
        // while their other two values stay opposite. Editing one sash without the other breaks
        // the pairing.
        builder.m_232279_("sash_r",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.57499F, 0.192088F, -0.272593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.370508F, 0.067252F, -0.141572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12873F, -0.060168F, -0.005111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.141053F, -0.185276F, 0.131547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.428473F, -0.303264F, 0.26315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.722485F, -0.409598F, 0.384639F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.01179F, -0.500191F, 0.491348F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.28527F, -0.571562F, 0.579174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.532415F, -0.620969F, 0.644743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.743728F, -0.646512F, 0.685534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.911088F, -0.647209F, 0.699981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.028064F, -0.623035F, 0.687528F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.090161F, -0.574918F, 0.648654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.094991F, -0.504707F, 0.584853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.042369F, -0.415101F, 0.498575F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.934318F, -0.309542F, 0.393138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.77499F, -0.192088F, 0.272593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.570508F, -0.067252F, 0.141572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.32873F, 0.060168F, 0.005111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.058947F, 0.185276F, -0.131547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.771527F, 0.303264F, -0.26315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.477515F, 0.409598F, -0.384639F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.18821F, 0.500191F, -0.491348F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.08527F, 0.571562F, -0.579174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.332415F, 0.620969F, -0.644743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.543728F, 0.646512F, -0.685534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.711088F, 0.647209F, -0.699981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.828064F, 0.623035F, -0.687528F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.890161F, 0.574918F, -0.648654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.894991F, 0.504707F, -0.584853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.842369F, 0.415101F, -0.498575F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.734318F, 0.309542F, -0.393138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.57499F, 0.192088F, -0.272593F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Attaches the first of four tail channels. Every tail channel shares the same third value,
     * 0.5 · sin(2π·t/3.2). Each also negates all three values after half a cycle, so the key at t
     * + 1.6 is the key at t with every sign flipped.
     */
    private static void addGlideTail1Rotation(AnimationDefinition.Builder builder) {
        // The first value here swings with a reach of about 1.6, peaking at 1.599904 at 2.7. The
        // second swings by about 0.36, also peaking at 2.7 with 0.358574. The sign rule checks
        // out: 0.628445 at 0.1 and −0.628445 at 1.7. The third value reaches 0.5 at 0.8 and −0.5
        // at 2.4, as in every tail.
        builder.m_232279_("tail_1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.903428F, 0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.628445F, 0.107642F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.329311F, 0.038554F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.017522F, -0.032015F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.294941F, -0.101354F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.596069F, -0.166798F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.87429F, -0.225832F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.118913F, -0.276188F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.320537F, -0.31593F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.471413F, -0.34353F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.565744F, -0.35793F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.599904F, -0.358574F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.572581F, -0.345438F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.484824F, -0.319027F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.340006F, -0.280356F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.143693F, -0.230912F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.903428F, -0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.628445F, -0.107642F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.329311F, -0.038554F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.017522F, 0.032015F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.294941F, 0.101354F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.596069F, 0.166798F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.87429F, 0.225832F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.118913F, 0.276188F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.320537F, 0.31593F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.471413F, 0.34353F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.565744F, 0.35793F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.599904F, 0.358574F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.572581F, 0.345438F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.484824F, 0.319027F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.340006F, 0.280356F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.143693F, 0.230912F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.903428F, 0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Attaches the second tail channel. Its first value swings about twice as far as the first
     * tail's and peaks 0.3 later. Each tail channel's first value therefore trails the one before
     * it.
     */
    private static void addGlideTail2Rotation(AnimationDefinition.Builder builder) {
        // The first value tops out at 3.199232 at 3.0, against 1.599904 at 2.7 for the first tail,
        // and bottoms out at −3.199232 at 1.4. The second value keeps a reach near 0.36, peaking
        // at 0.35994 at 2.9. The third value is the shared 0.5 · sin(2π·t/3.2), for example
        // 0.097545 at 0.1.
        builder.m_232279_("tail_2",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.982525F, 0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.699001F, 0.259162F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.311755F, 0.205435F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.83567F, 0.143813F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.289042F, 0.076665F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.692876F, 0.00657F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.070083F, -0.063777F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.555403F, -0.131673F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.159545F, -0.194509F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.719126F, -0.24987F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.212643F, -0.295629F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.621128F, -0.330027F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.928886F, -0.351742F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.124088F, -0.35994F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.199232F, -0.354306F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.151433F, -0.335056F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.982525F, -0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.699001F, -0.259162F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.311755F, -0.205435F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.83567F, -0.143813F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.289042F, -0.076665F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.692876F, -0.00657F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.070083F, 0.063777F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.555403F, 0.131673F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.159545F, 0.194509F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.719126F, 0.24987F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.212643F, 0.295629F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.621128F, 0.330027F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.928886F, 0.351742F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(3.124088F, 0.35994F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(3.199232F, 0.354306F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.151433F, 0.335056F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(2.982525F, 0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Attaches the third tail channel, which continues the pattern: a larger first-value reach of
     * about 4.8 and a further 0.3 delay. That delay pushes its positive peak past the end of the
     * cycle, to 0.1.
     */
    private static void addGlideTail3Rotation(AnimationDefinition.Builder builder) {
        // The first value is at its maximum, 4.79741, at 0.1 and at its minimum, −4.79741, at 1.7.
        // The peak falls 0.3 after the second tail's 3.0, at 3.3, which wraps to 0.1 in a 3.2
        // cycle. The second value is largest at 0.0 and 3.2, at 0.359098.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.674469F, 0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.797410F, 0.347230F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.735989F, 0.322018F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.492567F, 0.284431F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(4.076498F, 0.235914F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.503771F, 0.178331F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.796397F, 0.113894F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.981559F, 0.045081F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.090570F, -0.025465F, 0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.157671F, -0.095033F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.781286F, -0.160948F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.690220F, -0.220678F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.534199F, -0.271928F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.280790F, -0.312727F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.901303F, -0.341509F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-4.371890F, -0.357166F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.674469F, -0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.797410F, -0.347230F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.735989F, -0.322018F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.492567F, -0.284431F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.076498F, -0.235914F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.503771F, -0.178331F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.796397F, -0.113894F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.981559F, -0.045081F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.090570F, 0.025465F, -0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.157671F, 0.095033F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.781286F, 0.160948F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.690220F, 0.220678F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.534199F, 0.271928F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(3.280790F, 0.312727F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(3.901303F, 0.341509F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(4.371890F, 0.357166F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.674469F, 0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Attaches the last tail channel. Its first value swings the most, about 6.0, and peaks at
     * 0.4, another 0.3 after the third tail.
     */
    private static void addGlideTail4Rotation(AnimationDefinition.Builder builder) {
        // The first value reaches 5.994244 at 0.4 and −5.994244 at 2.0, so its key at 0.0,
        // 4.052779, is already well into the rise. The second value peaks at 0.35976 at 0.2.
        // Across the four tails the first-value reach grows roughly 1.6, 3.2, 4.8, 6.0, with peaks
        // at 2.7, 3.0, 0.1 and 0.4.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.052779F, 0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.838056F, 0.350284F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.437410F, 0.359760F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.827807F, 0.355411F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.994244F, 0.337403F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.930326F, 0.306429F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(5.638509F, 0.263679F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(5.130007F, 0.210796F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.424362F, 0.149813F, 0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.548691F, 0.083072F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.536646F, 0.013139F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.427119F, -0.057299F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.262749F, -0.125536F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.911719F, -0.188948F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.051149F, -0.245098F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.111756F, -0.291830F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.052779F, -0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.838056F, -0.350284F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-5.437410F, -0.359760F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-5.827807F, -0.355411F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.994244F, -0.337403F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.930326F, -0.306429F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-5.638509F, -0.263679F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-5.130007F, -0.210796F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.424362F, -0.149813F, -0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.548691F, -0.083072F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.536646F, -0.013139F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.427119F, 0.057299F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.262749F, 0.125536F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.911719F, 0.188948F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(2.051149F, 0.245098F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.111756F, 0.291830F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.052779F, 0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Attaches the "fin_l" channel. The second value is 0.0 throughout, the first swings about
     * zero, and the third swings about −3.0. Keys 1.6 apart negate the first value and reflect the
     * third about −3.0.
     */
    private static void addGlideFinLRotation(AnimationDefinition.Builder builder) {
        // At 0.0 and 1.6 the third values are −2.373338 and −3.626662, summing to −6.0, and the
        // first values are 0.773061 and −0.773061. The first value's extremes are −1.195627 at 1.2
        // and 1.195627 at 2.8. The third value's extremes are −3.797328 at 1.3 and −2.202672 at
        // 2.9, so the third trails the first by 0.1.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, -2.373338F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.579151F, 0.000000F, -2.482396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.362985F, 0.000000F, -2.611344F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.132869F, 0.000000F, -2.755228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.102353F, 0.000000F, -2.908519F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.333642F, 0.000000F, -3.065325F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.552109F, 0.000000F, -3.219621F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.749358F, 0.000000F, -3.365477F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.917811F, 0.000000F, -3.497288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.050992F, 0.000000F, -3.609988F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.143784F, 0.000000F, -3.699247F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.192621F, 0.000000F, -3.761634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.195627F, 0.000000F, -3.794752F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.152685F, 0.000000F, -3.797328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.065446F, 0.000000F, -3.769264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.937263F, 0.000000F, -3.711636F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.773061F, 0.000000F, -3.626662F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.579151F, 0.000000F, -3.517604F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.362985F, 0.000000F, -3.388656F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.132869F, 0.000000F, -3.244772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.102353F, 0.000000F, -3.091481F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.333642F, 0.000000F, -2.934675F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.552109F, 0.000000F, -2.780379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.749358F, 0.000000F, -2.634523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.917811F, 0.000000F, -2.502712F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.050992F, 0.000000F, -2.390012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.143784F, 0.000000F, -2.300753F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.192621F, 0.000000F, -2.238366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.195627F, 0.000000F, -2.205248F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.152685F, 0.000000F, -2.202672F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.065446F, 0.000000F, -2.230736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.937263F, 0.000000F, -2.288364F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, -2.373338F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

/*
 * Rotation channels of the glide animation for the left fluke, the right fin and the right fluke.
 */
	private static void addGlideFinRRotation(AnimationDefinition.Builder builder) {
		// Attaches the "fin_r" channel as the mirror of "fin_l". The first value matches at every
		// key, the second stays 0.0, and the third is negated, so it swings about +3.0 between
		// 2.202672 at 2.9 and 3.797328 at 1.3. Its keys sit in one long array on a single line;
		// the data layout is the same as in the multi-line channels.
		builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] { new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, 2.373338F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.579151F, 0.000000F, 2.482396F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.362985F, 0.000000F, 2.611344F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.132869F, 0.000000F, 2.755228F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.102353F, 0.000000F, 2.908519F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.333642F, 0.000000F, 3.065325F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.552109F, 0.000000F, 3.219621F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.749358F, 0.000000F, 3.365477F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.917811F, 0.000000F, 3.497288F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.050992F, 0.000000F, 3.609988F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.143784F, 0.000000F, 3.699247F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.192621F, 0.000000F, 3.761634F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.195627F, 0.000000F, 3.794752F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.152685F, 0.000000F, 3.797328F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.065446F, 0.000000F, 3.769264F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.937263F, 0.000000F, 3.711636F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.773061F, 0.000000F, 3.626662F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.579151F, 0.000000F, 3.517604F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.362985F, 0.000000F, 3.388656F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.132869F, 0.000000F, 3.244772F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.102353F, 0.000000F, 3.091481F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.333642F, 0.000000F, 2.934675F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.552109F, 0.000000F, 2.780379F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.749358F, 0.000000F, 2.634523F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.917811F, 0.000000F, 2.502712F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.050992F, 0.000000F, 2.390012F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.143784F, 0.000000F, 2.300753F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.192621F, 0.000000F, 2.238366F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.195627F, 0.000000F, 2.205248F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.152685F, 0.000000F, 2.202672F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.065446F, 0.000000F, 2.230736F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.937263F, 0.000000F, 2.288364F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, 2.373338F), AnimationChannel.Interpolations.f_232229_) }));
	}

	/**
	 * Attaches the "fluke_r" channel. The second value is 0.0 throughout. The first swings about
	 * zero with the largest reach of the fin and fluke channels, and the third swings about 1.5.
	 */
	private static void addGlideFlukeRRotation(AnimationDefinition.Builder builder) {
		// The first value peaks at 2.796136 at 0.5 and bottoms out at −2.796136 at 2.1, changing
		// sign after 1.6 as in the fins. The third values at 0.0 and 1.6, 0.881398 and 2.118602,
		// sum to 3.0. The third value ranges from 0.301351 at 0.5 to 2.698649 at 2.1, in step with
		// the first value's extremes.
		builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] { new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.675722F, 0.000000F, 0.881398F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.08115F, 0.000000F, 0.69268F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.406602F, 0.000000F, 0.534986F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.639568F, 0.000000F, 0.414377F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.771098F, 0.000000F, 0.335488F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.796136F, 0.000000F, 0.301351F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.71372F, 0.000000F, 0.313277F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.527017F, 0.000000F, 0.370808F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.243202F, 0.000000F, 0.471733F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.873182F, 0.000000F, 0.612175F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.431177F, 0.000000F, 0.786734F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.934173F, 0.000000F, 0.988704F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.401269F, 0.000000F, 1.210323F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.147056F, 0.000000F, 1.443074F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.689729F, 0.000000F, 1.678013F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.205896F, 0.000000F, 1.906111F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.675722F, 0.000000F, 2.118602F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.08115F, 0.000000F, 2.30732F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.406602F, 0.000000F, 2.465014F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.639568F, 0.000000F, 2.585623F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.771098F, 0.000000F, 2.664512F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.796136F, 0.000000F, 2.698649F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.71372F, 0.000000F, 2.686723F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.527017F, 0.000000F, 2.629192F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.243202F, 0.000000F, 2.528267F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.873182F, 0.000000F, 2.387825F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.431177F, 0.000000F, 2.213266F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.934173F, 0.000000F, 2.011296F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.401269F, 0.000000F, 1.789677F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.147056F, 0.000000F, 1.556926F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.689729F, 0.000000F, 1.321987F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.205896F, 0.000000F, 1.093889F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.675722F, 0.000000F, 0.881398F), AnimationChannel.Interpolations.f_232229_) }));
	}

	/**
	 * Attaches the "fluke_l" channel, mirroring "fluke_r": the first value is the same at every
	 * key and the third is negated, so it swings about −1.5. Although it is declared last, the
	 * build sequence calls it second among the fin and fluke helpers. Java allows the helpers to
	 * be declared in any order.
	 */
	private static void addGlideFlukeLRotation(AnimationDefinition.Builder builder) {
		// At 0.5 the triple is (2.796136, 0.0, −0.301351) here and (2.796136, 0.0, 0.301351) on
		// the right. The two flukes share their first-value motion and move apart in the third
		// value. A change on one side has to be repeated on the other with the third value's sign
		// flipped.
		builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] { new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.675722F, 0.000000F, -0.881398F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.08115F, 0.000000F, -0.69268F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.406602F, 0.000000F, -0.534986F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.639568F, 0.000000F, -0.414377F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.771098F, 0.000000F, -0.335488F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.796136F, 0.000000F, -0.301351F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.71372F, 0.000000F, -0.313277F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.527017F, 0.000000F, -0.370808F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.243202F, 0.000000F, -0.471733F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.873182F, 0.000000F, -0.612175F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.431177F, 0.000000F, -0.786734F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.934173F, 0.000000F, -0.988704F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.401269F, 0.000000F, -1.210323F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.147056F, 0.000000F, -1.443074F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.689729F, 0.000000F, -1.678013F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.205896F, 0.000000F, -1.906111F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.675722F, 0.000000F, -2.118602F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.08115F, 0.000000F, -2.30732F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.406602F, 0.000000F, -2.465014F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.639568F, 0.000000F, -2.585623F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.771098F, 0.000000F, -2.664512F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.796136F, 0.000000F, -2.698649F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.71372F, 0.000000F, -2.686723F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.527017F, 0.000000F, -2.629192F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.243202F, 0.000000F, -2.528267F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.873182F, 0.000000F, -2.387825F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.431177F, 0.000000F, -2.213266F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.934173F, 0.000000F, -2.011296F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.401269F, 0.000000F, -1.789677F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.147056F, 0.000000F, -1.556926F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.689729F, 0.000000F, -1.321987F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.205896F, 0.000000F, -1.093889F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.675722F, 0.000000F, -0.881398F), AnimationChannel.Interpolations.f_232229_) }));
	}
}
