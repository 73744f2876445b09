/*
 * Builds one looping keyframe animation 4.0 long for a winged, long-tailed model and exposes it as
 * the shared constant GLIDE. createGlide makes a builder, sets the looping flag, and passes that
 * same builder to one helper per part. Each helper adds a single channel keyed by a part name, and
 * the builder's m_232282_ result becomes the definition. Every channel is either a held pose, with
 * two identical keyframes at 0.0 and 4.0, or a sampled sine wave whose first and last keyframes
 * match so the loop has no jump. All of this runs once, during class initialisation.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final, with only static members: the constant, its builder, and the per-part helpers that feed
 * the builder.
 */
public final class JinyuXuanhuangGlideAnimations {
    /**
     * Built once when the class is first initialised, because the static initialiser calls
     * createGlide. Every user shares this one instance, so editing any helper changes the
     * animation everywhere it is played. An exception thrown while building would appear as a
     * class initialisation failure on first access to GLIDE.
     */
    public static final AnimationDefinition GLIDE = createGlide();

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * GLIDE.
     */
    private JinyuXuanhuangGlideAnimations() {}

    /**
     * Works in three steps that must keep this order: create the builder with its length, add the
     * flag and all channels, then call m_232282_. GLIDE holds only what that last call returns, so
     * every channel has to be added before it.
     */
    private static AnimationDefinition createGlide() {
        // The 4.0f here equals the last keyframe time in every channel below, and the two must
        // change together. If the length is shortened or lengthened, each helper's final keyframe
        // has to move with it, and its value must still repeat the 0.0 value.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0f);

        // Because playback repeats, every channel below ends on exactly the value it starts with.
        // A channel whose 4.0 keyframe differed from its 0.0 keyframe would visibly snap at each
        // wrap.
        builder.m_232274_(); // looping

        // Each helper only adds its own channel to the shared builder, and none reads another's
        // output, so call order here does not change the result. What matters is that each part
        // name appears once: a second helper with the same name would give that part two channels.
        addGlideRootPosition(builder);
        addGlideBodyRotation(builder);
        addGlideNeckRotation(builder);
        addGlideHeadRotation(builder);
        addGlideCrestRotation(builder);
        addGlideMantleRotation(builder);
        // Left wing chain. Only wing_l moves: its third component swings between -7.5 and -10.5 in
        // step with the root's bob. forewing_l and handwing_l hold fixed values the whole loop.
        addGlideWingLRotation(builder);
        addGlideForewingLRotation(builder);
        addGlideHandwingLRotation(builder);
        addGlideThighLRotation(builder);
        addGlideShinLRotation(builder);
        addGlideFootLRotation(builder);
        // Right-side helpers mirror the left ones. Wing, forewing and handwing reuse the left
        // values with the second and third components negated. Thigh, shin and foot repeat the
        // left values unchanged, because only their first component is non-zero.
        addGlideWingRRotation(builder);
        addGlideForewingRRotation(builder);
        addGlideHandwingRRotation(builder);
        addGlideThighRRotation(builder);
        addGlideShinRRotation(builder);
        addGlideFootRRotation(builder);
        // Tail chain. tail_base holds a fixed value. Each numbered segment and its tip share a
        // wave whose phase shifts by a fixed step per index, and that shift is what makes the
        // swing travel along the chain.
        addGlideTailBaseRotation(builder);
        addGlideTail1Rotation(builder);
        addGlideTailTip1Rotation(builder);
        addGlideTail2Rotation(builder);
        addGlideTailTip2Rotation(builder);
        addGlideTail3Rotation(builder);
        addGlideTailTip3Rotation(builder);
        addGlideTail4Rotation(builder);
        addGlideTailTip4Rotation(builder);
        addGlideTail5Rotation(builder);
        addGlideTailTip5Rotation(builder);

        // Called after every helper so the returned definition carries all the channels added
        // above.
        return builder.m_232282_();
    }

    /**
     * Vertical bob of the root. Only the middle component varies, following 31 + 1.8·sin(90°·t)
     * for t from 0 to 4.0. Worked value: t = 0.125 gives sin(11.25°) ≈ 0.19509, times 1.8 ≈
     * 0.35116, so 31.35116 as listed. The high of 32.8 falls at t = 1.0 and the low of 29.2 at t =
     * 3.0.
     */
    private static void addGlideRootPosition(AnimationDefinition.Builder builder) {
        // This channel pairs target f_232250_ with m_253126_ values, while every other helper
        // pairs f_232251_ with m_253186_; values built for one pair do not carry over to the
        // other. Keyframes are 0.0625 apart between 0.25 and 1.75 and between 2.25 and 3.75, where
        // the curve bends most, and 0.125 apart near the crossings of 31. Any added key must keep
        // the times ascending.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 31.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253126_(0.0f, 31.35116f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, 31.68883f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3125f, KeyframeAnimations.m_253126_(0.0f, 31.84851f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253126_(0.0f, 32.00003f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253126_(0.0f, 32.14191f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, 32.27279f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625f, KeyframeAnimations.m_253126_(0.0f, 32.39142f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625f, KeyframeAnimations.m_253126_(0.0f, 32.49665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6875f, KeyframeAnimations.m_253126_(0.0f, 32.58746f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, 32.66298f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8125f, KeyframeAnimations.m_253126_(0.0f, 32.72249f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875f, KeyframeAnimations.m_253126_(0.0f, 32.76541f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9375f, KeyframeAnimations.m_253126_(0.0f, 32.79133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, 32.8f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0625f, KeyframeAnimations.m_253126_(0.0f, 32.79133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253126_(0.0f, 32.76541f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1875f, KeyframeAnimations.m_253126_(0.0f, 32.72249f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253126_(0.0f, 32.66298f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3125f, KeyframeAnimations.m_253126_(0.0f, 32.58746f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.375f, KeyframeAnimations.m_253126_(0.0f, 32.49665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4375f, KeyframeAnimations.m_253126_(0.0f, 32.39142f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253126_(0.0f, 32.27279f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5625f, KeyframeAnimations.m_253126_(0.0f, 32.14191f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625f, KeyframeAnimations.m_253126_(0.0f, 32.00003f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6875f, KeyframeAnimations.m_253126_(0.0f, 31.84851f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253126_(0.0f, 31.68883f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.875f, KeyframeAnimations.m_253126_(0.0f, 31.35116f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253126_(0.0f, 31.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.125f, KeyframeAnimations.m_253126_(0.0f, 30.64884f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.0f, 30.31117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3125f, KeyframeAnimations.m_253126_(0.0f, 30.15149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.375f, KeyframeAnimations.m_253126_(0.0f, 29.99997f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4375f, KeyframeAnimations.m_253126_(0.0f, 29.85809f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253126_(0.0f, 29.72721f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5625f, KeyframeAnimations.m_253126_(0.0f, 29.60858f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.625f, KeyframeAnimations.m_253126_(0.0f, 29.50335f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6875f, KeyframeAnimations.m_253126_(0.0f, 29.41254f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253126_(0.0f, 29.33702f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8125f, KeyframeAnimations.m_253126_(0.0f, 29.27751f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.875f, KeyframeAnimations.m_253126_(0.0f, 29.23459f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9375f, KeyframeAnimations.m_253126_(0.0f, 29.20867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, 29.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0625f, KeyframeAnimations.m_253126_(0.0f, 29.20867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.125f, KeyframeAnimations.m_253126_(0.0f, 29.23459f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1875f, KeyframeAnimations.m_253126_(0.0f, 29.27751f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253126_(0.0f, 29.33702f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3125f, KeyframeAnimations.m_253126_(0.0f, 29.41254f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.375f, KeyframeAnimations.m_253126_(0.0f, 29.50335f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4375f, KeyframeAnimations.m_253126_(0.0f, 29.60858f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253126_(0.0f, 29.72721f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5625f, KeyframeAnimations.m_253126_(0.0f, 29.85809f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.625f, KeyframeAnimations.m_253126_(0.0f, 29.99997f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6875f, KeyframeAnimations.m_253126_(0.0f, 30.15149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253126_(0.0f, 30.31117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.875f, KeyframeAnimations.m_253126_(0.0f, 30.64884f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253126_(0.0f, 31.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Holds the body at -12 on the first component for the whole loop. Both keyframes are equal,
     * so every time in between yields that same value.
     */
    private static void addGlideBodyRotation(AnimationDefinition.Builder builder) {
        // To change this pose, edit both keyframes together. If only one changes, the body drifts
        // between the two values across the 4.0 loop and snaps back at each wrap.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-12.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-12.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Neck held at 8 on the first component, opposite in sign to the body's -12. The two equal
     * keyframes keep it constant for the whole loop.
     */
    private static void addGlideNeckRotation(AnimationDefinition.Builder builder) {
        // Same held-pose shape as the body: both keys must carry the same value, or the neck will
        // creep across the loop and jump at the seam.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Head held at 4 on the first component. Together with the neck, it is one of the front parts
     * that never moves during the glide.
     */
    private static void addGlideHeadRotation(AnimationDefinition.Builder builder) {
        // The 0.0 and 4.0 keys are identical, so changing the head pose means editing both.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Crest follows -8 - 2·sin(90°·t). At t = 0.25, 2·sin(22.5°) ≈ 0.76537 gives -8.76537; at t =
     * 0.5, 2·sin(45°) ≈ 1.41421 gives -9.41421. It bottoms at -10 at t = 1.0 and tops at -6 at t =
     * 3.0, the same times the root reaches its high and low.
     */
    private static void addGlideCrestRotation(AnimationDefinition.Builder builder) {
        // Keyframes fall every 0.25, coarser than the root's 0.0625 steps. Values at t and 2.0 - t
        // are equal, and values at t and t + 2.0 lie symmetric about -8, which gives a quick check
        // after editing.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-8.76537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-9.41421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-9.84776f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-10.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-9.84776f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-9.41421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-8.76537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-7.23463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-6.58579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-6.15224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(-6.15224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-6.58579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(-7.23463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Mantle equals crest plus 1 at every keyframe, for example -7.76537 against -8.76537 at 0.25.
     * Both therefore swing in step with the same 2-unit amplitude, the mantle around -7 instead of
     * -8.
     */
    private static void addGlideMantleRotation(AnimationDefinition.Builder builder) {
        // Uses the same 17 keyframe times as crest. If one channel is retimed, the other must be
        // too, or the pair will move out of step.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-7.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-7.76537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-8.41421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-8.84776f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-9.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-8.84776f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-8.41421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-7.76537f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-7.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-6.23463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-5.58579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-5.15224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-5.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(-5.15224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-5.58579f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(-6.23463f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-7.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Only the third component moves, following -9 - 1.5·sin(90°·t). At 0.25, 1.5·0.38268 ≈
     * 0.57403 gives -9.57403. It reaches -10.5 at 1.0 and -7.5 at 3.0, the same times the root
     * peaks and bottoms, while the second component stays at -4.
     */
    private static void addGlideWingLRotation(AnimationDefinition.Builder builder) {
        // wing_r repeats these keyframe times with the second and third components negated. Edit
        // both helpers together to keep the two wings symmetric.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -9.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -9.57403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -10.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -10.38582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -10.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -10.38582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -10.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -9.57403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -9.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -8.42597f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -7.93934f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -7.61418f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -7.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -7.61418f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -7.93934f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -8.42597f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, -4.0f, -9.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Forewing on the left held at (0, 3, -3) for the whole loop, layered on top of the moving
     * wing_l.
     */
    private static void addGlideForewingLRotation(AnimationDefinition.Builder builder) {
        // forewing_r holds the same values negated, (0, -3, 3); a change here needs the matching
        // change there.
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Left handwing held at (0, 5, -4) for the whole loop; it never moves relative to its own
     * pose.
     */
    private static void addGlideHandwingLRotation(AnimationDefinition.Builder builder) {
        // Mirrored by handwing_r at (0, -5, 4). Both keys here must stay equal, or the value
        // drifts over the loop.
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Left thigh held at 56 on the first component for the whole glide.
     */
    private static void addGlideThighLRotation(AnimationDefinition.Builder builder) {
        // thigh_r uses exactly the same values, with no sign flip, because only the first
        // component is non-zero.
        builder.m_232279_("thigh_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(56.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(56.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Left shin held at -46 on the first component, the opposite sign to the thigh's 56.
     */
    private static void addGlideShinLRotation(AnimationDefinition.Builder builder) {
        // Repeated unchanged in shin_r; the two equal keys keep it still across the loop.
        builder.m_232279_("shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-46.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-46.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Left foot held at 25 on the first component for the whole loop.
     */
    private static void addGlideFootLRotation(AnimationDefinition.Builder builder) {
        // Same values as foot_r. A pose change must be made on both sides and on both keyframes.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Mirror of wing_l. The third component follows 9 + 1.5·sin(90°·t), reaching 10.5 at 1.0 and
     * 7.5 at 3.0, while the second component stays at 4.
     */
    private static void addGlideWingRRotation(AnimationDefinition.Builder builder) {
        // Every keyframe is the negation of the matching wing_l keyframe, for example 9.57403
        // against -9.57403 at 0.25. Any retiming must be applied to both wings.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.57403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.38582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.38582f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.57403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 8.42597f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 7.93934f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 7.61418f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 7.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 7.61418f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 7.93934f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 8.42597f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Right forewing held at (0, -3, 3), the negation of forewing_l.
     */
    private static void addGlideForewingRRotation(AnimationDefinition.Builder builder) {
        // Both keys are equal, so the part stays fixed for the full 4.0 loop.
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -3.0f, 3.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, -3.0f, 3.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Right handwing held at (0, -5, 4), the negation of handwing_l's (0, 5, -4).
     */
    private static void addGlideHandwingRRotation(AnimationDefinition.Builder builder) {
        // Editing one key without the other would make the handwing drift across the loop and snap
        // at the wrap.
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -5.0f, 4.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, -5.0f, 4.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Right thigh held at 56, identical to thigh_l.
     */
    private static void addGlideThighRRotation(AnimationDefinition.Builder builder) {
        // No mirroring is applied, because the only non-zero value is the first component.
        builder.m_232279_("thigh_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(56.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(56.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Right shin held at -46, identical to shin_l.
     */
    private static void addGlideShinRRotation(AnimationDefinition.Builder builder) {
        // The two equal keyframes keep it constant through the loop.
        builder.m_232279_("shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-46.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-46.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Right foot held at 25, identical to foot_l.
     */
    private static void addGlideFootRRotation(AnimationDefinition.Builder builder) {
        // Same held-pose shape as the other leg parts; keep both keys equal.
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Tail base held at 6 on the first component. It is the only tail part that does not move.
     */
    private static void addGlideTailBaseRotation(AnimationDefinition.Builder builder) {
        // Both keys are equal, so the numbered segments below supply all of the tail's motion.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(6.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Both varying components are sine waves with period 4.0: the first with amplitude 1.8, the
     * second with amplitude 2, at different phases. The second follows 2·sin(0.3 − π·t/2), in
     * radians: at t = 0 that is 2·sin(0.3) ≈ 0.59104, and at t = 0.25 it is 2·sin(−0.0927) ≈
     * −0.18513. The first follows 1.8·sin(0.38 − π·t/2), giving 1.8·sin(0.38) ≈ 0.66766 at t = 0.
     */
    private static void addGlideTail1Rotation(AnimationDefinition.Builder builder) {
        // Every value at t + 2.0 is the negation of the value at t. This holds for all tail
        // segments and tips, and gives a quick check after editing.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.66766f, 0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.02286f, -0.18513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.70989f, -0.93312f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.28885f, -1.53905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.6716f, -1.91067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-1.79985f, -1.99141f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.6541f, -1.76898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-1.25653f, -1.27723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.66766f, -0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.02286f, 0.18513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.70989f, 0.93312f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(1.28885f, 1.53905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.6716f, 1.91067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(1.79985f, 1.99141f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.6541f, 1.76898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(1.25653f, 1.27723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.66766f, 0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The second component matches tail_1 at every shared time. The first is tail_1's scaled by
     * 5/3, which raises its amplitude to 3: 0.66766·5/3 ≈ 1.11276.
     */
    private static void addGlideTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Extra keys at 0.125 spacing around 1.25 and 3.25 sample the first component near its ±3
        // peak (−2.99976 at 1.25). They sit between the 0.25 grid points, so the array stays in
        // ascending time order.
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.11276f, 0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.0381f, -0.18513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-1.18315f, -0.93312f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-2.14809f, -1.53905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.78599f, -1.91067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253186_(-2.94955f, -1.98927f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.99976f, -1.99141f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.375f, KeyframeAnimations.m_253186_(-2.93469f, -1.91703f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.75684f, -1.76898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.09421f, -1.27723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.11276f, -0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.0381f, 0.18513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.18315f, 0.93312f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(2.14809f, 1.53905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(2.78599f, 1.91067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.125f, KeyframeAnimations.m_253186_(2.94955f, 1.98927f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(2.99976f, 1.99141f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.375f, KeyframeAnimations.m_253186_(2.93469f, 1.91703f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.75684f, 1.76898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(2.09421f, 1.27723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.11276f, 0.59104f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Same two waves as tail_1, with phase offsets of 0.6 for the second component and 0.76 for
     * the first. Worked values: 2·sin(0.6) ≈ 1.12928 at t = 0, and 2·sin(0.6 − 0.7854) ≈ −0.36868
     * at t = 0.5.
     */
    private static void addGlideTail2Rotation(AnimationDefinition.Builder builder) {
        // Each index adds 0.3 to the second component's phase, so with phase 0.3k − π·t/2 it
        // crosses zero near t = 0.19k. That is about t = 0.19 on tail_1 and t = 0.38 on tail_2, so
        // the swing moves from lower to higher index.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.24006f, 1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.64638f, 0.41164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.04571f, -0.36868f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.73084f, -1.09286f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.3047f, -1.65067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-1.67994f, -1.95718f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.79942f, -1.96573f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-1.64495f, -1.67501f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.24006f, -1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.64638f, -0.41164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.04571f, 0.36868f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.73084f, 1.09286f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.3047f, 1.65067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(1.67994f, 1.95718f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.79942f, 1.96573f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(1.64495f, 1.67501f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.24006f, 1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The second component matches tail_2. The first is tail_2's times 5/3: 1.24006·5/3 ≈ 2.0668,
     * listed as 2.06676.
     */
    private static void addGlideTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Extra keys at 1.375, 1.625, 3.375 and 3.625 surround the first component's peak of
        // ±2.99903 at 1.5 and 3.5.
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.06676f, 1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.07729f, 0.41164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.07619f, -0.36868f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.21807f, -1.09286f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.17451f, -1.65067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.7999f, -1.95718f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.375f, KeyframeAnimations.m_253186_(-2.95627f, -1.99988f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.99903f, -1.96573f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625f, KeyframeAnimations.m_253186_(-2.92654f, -1.85603f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.74159f, -1.67501f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.06676f, -1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-1.07729f, -0.41164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.07619f, 0.36868f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(1.21807f, 1.09286f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(2.17451f, 1.65067f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(2.7999f, 1.95718f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.375f, KeyframeAnimations.m_253186_(2.95627f, 1.99988f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.99903f, 1.96573f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.625f, KeyframeAnimations.m_253186_(2.92654f, 1.85603f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(2.74159f, 1.67501f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.06676f, 1.12928f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Phases are 0.9 for the second component and 1.14 for the first. Worked values: 2·sin(0.9) ≈
     * 1.56665 and 1.8·sin(1.14) ≈ 1.63554, both at t = 0.
     */
    private static void addGlideTail3Rotation(AnimationDefinition.Builder builder) {
        // Keys fall on the 0.25 grid only; the second component comes closest to ±2 at 1.5 and 3.5
        // (−1.98688 and 1.98688).
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.63554f, 1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.22339f, 0.97164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.62499f, 0.2287f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.06856f, -0.54905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.75167f, -1.24322f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-1.32035f, -1.74812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.68801f, -1.98688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-1.79869f, -1.92316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.63554f, -1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-1.22339f, -0.97164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.62499f, -0.2287f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.06856f, 0.54905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.75167f, 1.24322f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(1.32035f, 1.74812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.68801f, 1.98688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(1.79869f, 1.92316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.63554f, 1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The first component is tail_3's times 5/3 (1.63554·5/3 ≈ 2.7259), and the second equals
     * tail_3's.
     */
    private static void addGlideTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Extra keys at 1.625, 1.875, 3.625 and 3.875 straddle the first component's peaks near
        // 1.75 and 3.75, where the value reaches ±2.99782.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.7259f, 1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.03898f, 0.97164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.04165f, 0.2287f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.11426f, -0.54905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.25278f, -1.24322f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.20058f, -1.74812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.81335f, -1.98688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625f, KeyframeAnimations.m_253186_(-2.96251f, -1.99332f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.99782f, -1.92316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.875f, KeyframeAnimations.m_253186_(-2.91793f, -1.77909f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.7259f, -1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-2.03898f, -0.97164f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.04165f, -0.2287f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.11426f, 0.54905f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.25278f, 1.24322f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(2.20058f, 1.74812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.81335f, 1.98688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.625f, KeyframeAnimations.m_253186_(2.96251f, 1.99332f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(2.99782f, 1.92316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.875f, KeyframeAnimations.m_253186_(2.91793f, 1.77909f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.7259f, 1.56665f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Phases are 1.2 for the second component and 1.52 for the first: 2·sin(1.2) ≈ 1.86408, and
     * 1.8·sin(1.52) ≈ 1.79768. The first starts almost at its 1.8 maximum because 1.52 is close to
     * π/2.
     */
    private static void addGlideTail4Rotation(AnimationDefinition.Builder builder) {
        // As in the other segments, the 4.0 keyframe copies the 0.0 keyframe, and each key at t +
        // 2.0 negates the key at t.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.79768f, 1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.62586f, 1.44485f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.20653f, 0.80565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.6035f, 0.0438f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.09139f, -0.72472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.77238f, -1.3829f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.33578f, -1.83055f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-1.69581f, -1.99952f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.79768f, -1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-1.62586f, -1.44485f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.20653f, -0.80565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-0.6035f, -0.0438f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.09139f, 0.72472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.77238f, 1.3829f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.33578f, 1.83055f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(1.69581f, 1.99952f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.79768f, 1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The first component is tail_4's times 5/3 (1.79768·5/3 ≈ 2.99613), and the second equals
     * tail_4's.
     */
    private static void addGlideTailTip4Rotation(AnimationDefinition.Builder builder) {
        // Because the first component is near its peak at t = 0 and t = 2.0, the extra keys sit at
        // 0.125, 1.875, 2.125 and 3.875, straddling those times and the loop seam.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.99613f, 1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(2.90884f, 1.68688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.70977f, 1.44485f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(2.01088f, 0.80565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.00584f, 0.0438f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.15232f, -0.72472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-1.2873f, -1.3829f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-2.22629f, -1.83055f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.82636f, -1.99952f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.875f, KeyframeAnimations.m_253186_(-2.96828f, -1.96965f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.99613f, -1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.125f, KeyframeAnimations.m_253186_(-2.90884f, -1.68688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-2.70977f, -1.44485f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-2.01088f, -0.80565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-1.00584f, -0.0438f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.15232f, 0.72472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(1.2873f, 1.3829f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.22629f, 1.83055f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(2.82636f, 1.99952f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.875f, KeyframeAnimations.m_253186_(2.96828f, 1.96965f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.99613f, 1.86408f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Phases are 1.5 for the second component and 1.9 for the first: 2·sin(1.5) ≈ 1.99499 and
     * 1.8·sin(1.9) ≈ 1.70334. Since 1.9 is past π/2, the first component still rises after t = 0,
     * reaching 1.79637 at 0.25 before it falls.
     */
    private static void addGlideTail5Rotation(AnimationDefinition.Builder builder) {
        // This is the highest-index segment. At t = 3.0 its components already have opposite signs
        // (−0.58192 and 0.14147), unlike the lower segments at that time.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.70334f, 1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.79637f, 1.78899f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.61592f, 1.31063f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.18947f, 0.63274f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.58192f, -0.14147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.11421f, -0.89415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.79296f, -1.51071f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-1.35099f, -1.89727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-1.70334f, -1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-1.79637f, -1.78899f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.61592f, -1.31063f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-1.18947f, -0.63274f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.58192f, 0.14147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.11421f, 0.89415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.79296f, 1.51071f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(1.35099f, 1.89727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(1.70334f, 1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The first component is tail_5's times 5/3 (1.70334·5/3 ≈ 2.8389), and the second equals
     * tail_5's.
     */
    private static void addGlideTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Extra keys at 0.125, 0.375, 2.125 and 2.375 surround the first component's peak near t ≈
        // 0.21 (2.99395 at 0.25) and the matching trough near 2.21. This is the last channel
        // createGlide adds before calling m_232282_.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.8389f, 1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125f, KeyframeAnimations.m_253186_(2.97356f, 1.92906f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.99395f, 1.78899f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253186_(2.89929f, 1.58017f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(2.69321f, 1.31063f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.98244f, 0.63274f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.96987f, -0.14147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.19036f, -0.89415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.3216f, -1.51071f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.25165f, -1.89727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.8389f, -1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.125f, KeyframeAnimations.m_253186_(-2.97356f, -1.92906f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-2.99395f, -1.78899f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.375f, KeyframeAnimations.m_253186_(-2.89929f, -1.58017f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-2.69321f, -1.31063f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-1.98244f, -0.63274f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.96987f, 0.14147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.19036f, 0.89415f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(1.3216f, 1.51071f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(2.25165f, 1.89727f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.8389f, 1.99499f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }
}
