/*
 * Builds one looping keyframe animation for a jointed swimmer model that has a torso, head, hair,
 * ears, arm chains, mantles, sashes, a four-segment tail, fins and flukes, and stores it once in
 * SWIM_FAST. createSwimFast makes a single AnimationDefinition.Builder and passes it to one helper
 * per part. Each helper adds exactly one AnimationChannel under a fixed part name, and the builder
 * is then built into the constant. Every helper uses the same target and interpolation constants
 * and passes three numbers per keyframe through KeyframeAnimations.m_253186_. All keyframe times
 * lie from 0.0F to 1.0F, and each channel's 1.0F keyframe repeats its 0.0F one. Most channels make
 * the second half of the cycle mirror the first, and the right-side partners mostly repeat the
 * left side with signs flipped.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * A final holder with no instance state; its only public member is the prebuilt SWIM_FAST
 * constant, so every user reads the same definition.
 */
public final class JiaorenFemaleSwimFastAnimations {

    /**
     * Private and empty, so the class cannot be instantiated and all access goes through the
     * static constant.
     */
    private JiaorenFemaleSwimFastAnimations() {
    }

    /**
     * Assigned once, during class initialization, by the single call to createSwimFast. Every
     * caller therefore shares one AnimationDefinition object rather than getting one per use. It
     * is the only static field, so no other initializer can run before it and see it unset.
     */
    public static final AnimationDefinition SWIM_FAST = createSwimFast();

    /**
     * Returns the finished definition after all 28 helpers have added their channel to one shared,
     * method-local builder. Each helper uses a different part-name literal, so no name is
     * registered twice. The builder never escapes this method, so a channel added anywhere except
     * in this sequence never reaches SWIM_FAST.
     */
    private static AnimationDefinition createSwimFast() {
        // The length argument 1.0F equals the time of the last keyframe in every channel below. If
        // keyframe times are stretched or squeezed, this value has to change with them, or the
        // last keyframes and the length disagree.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.0F);
        // Called with no arguments on the fresh builder before any channel is added, so whatever
        // it sets is already in place when m_232282_ runs at the end.
        builder.m_232274_();
        // The helpers run in a fixed order: torso and head first, then hair and ears, then the
        // left arm chain and the right arm chain, then sashes, tail segments, fins and flukes.
        // Each call adds exactly one channel, so the order only affects the order in which
        // channels reach the builder.
        addSwimFastBodyRotation(builder);
        addSwimFastChestRotation(builder);
        addSwimFastNeckRotation(builder);
        addSwimFastHeadRotation(builder);
        addSwimFastHair1Rotation(builder);
        addSwimFastHair2Rotation(builder);
        addSwimFastHairFrontLRotation(builder);
        addSwimFastHairFrontRRotation(builder);
        addSwimFastEarLRotation(builder);
        addSwimFastArmLRotation(builder);
        addSwimFastForearmLRotation(builder);
        addSwimFastHandLRotation(builder);
        addSwimFastMantleLRotation(builder);
        addSwimFastEarRRotation(builder);
        addSwimFastArmRRotation(builder);
        addSwimFastForearmRRotation(builder);
        addSwimFastHandRRotation(builder);
        addSwimFastMantleRRotation(builder);
        // Sashes come before the tail; both sash channels share one set of times, with the right
        // one sign-flipped.
        addSwimFastSashLRotation(builder);
        addSwimFastSashRRotation(builder);
        // The four tail segments are added root to tip. Their third components match at every
        // shared time, and each segment's first-component peak falls 0.1 later than the one
        // before.
        addSwimFastTail1Rotation(builder);
        addSwimFastTail2Rotation(builder);
        addSwimFastTail3Rotation(builder);
        addSwimFastTail4Rotation(builder);
        // Fins and flukes alternate left then right; fluke_r, added last, is the final channel
        // before the build.
        addSwimFastFinLRotation(builder);
        addSwimFastFlukeLRotation(builder);
        addSwimFastFinRRotation(builder);
        addSwimFastFlukeRRotation(builder);
        // Runs only after every helper has returned, so the built definition contains all 28
        // channels; the method-local builder is unreachable after this return.
        return builder.m_232282_();
    }

    /**
     * Adds the 'body' channel. The first component sways around 74.0F, from a low of 72.577835 at
     * 0.233333F to a high of 75.422165 at 0.733333F. The third swings between about −1.21 and
     * +1.21, and the second stays 0.0F in every keyframe.
     */
    private static void addSwimFastBodyRotation(AnimationDefinition.Builder builder) {
        // Each Keyframe pairs a time with the triple from m_253186_ and the shared interpolation
        // constant. Here the keyframe at t+0.5 mirrors the one at t: the first component reflects
        // about 74.0F and the third negates. For example, 0.1F holds 73.15947 and 0.390167, so
        // 0.6F holds 74.0 + (74.0 − 73.15947) = 74.84053 and −0.390167. Keeping that pairing when
        // editing keeps the two half-strokes symmetric, and 1.0F repeats 0.0F so the loop closes
        // without a jump.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(74.0F, 0.0F, -0.357579F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(73.15947F, 0.0F, 0.390167F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(72.76158F, 0.0F, 0.822299F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(72.63999F, 0.0F, 0.988882F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(72.577835F, 0.0F, 1.112247F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(72.63999F, 0.0F, 1.209879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(72.76158F, 0.0F, 1.179878F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(73.15947F, 0.0F, 0.968742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(74.0F, 0.0F, 0.357579F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(74.84053F, 0.0F, -0.390167F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(75.23842F, 0.0F, -0.822299F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(75.36001F, 0.0F, -0.988882F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(75.422165F, 0.0F, -1.112247F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(75.36001F, 0.0F, -1.209879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(75.23842F, 0.0F, -1.179878F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(74.84053F, 0.0F, -0.968742F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(74.0F, 0.0F, -0.357579F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'chest' channel, which moves only the first component; the second and third stay
     * 0.0F. It dips to −1.975926 at 0.3F and rises to +1.975926 at 0.8F.
     */
    private static void addSwimFastChestRotation(AnimationDefinition.Builder builder) {
        // Second-half keyframes are the first-half ones negated, so −0.73133 at 0.1F becomes
        // 0.73133 at 0.6F and the chest oscillates around zero. This channel uses 0.266667F where
        // the body channel uses 0.233333F, so the two channels do not share every keyframe time,
        // and retiming one does not retime the other.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.48986F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.73133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-1.416494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.673176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-1.959141F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.975926F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-1.906353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.52394F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.48986F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.73133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(1.416494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.673176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(1.959141F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.975926F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(1.906353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.52394F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.48986F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'neck' channel as a fixed pose held for the whole cycle.
     */
    private static void addSwimFastNeckRotation(AnimationDefinition.Builder builder) {
        // All eleven keyframes, spaced 0.1F apart, hold −23.0F, 0.0F, 0.0F, so the neck keeps one
        // value throughout. Changing the pose means editing every entry; any keyframe left at the
        // old value would pull the neck back toward it on either side of that time.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-23.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'head' channel. The first component moves around −48.0F by at most 0.760845, and
     * the second moves around 0.0F by at most 0.475528. The third stays 0.0F.
     */
    private static void addSwimFastHeadRotation(AnimationDefinition.Builder builder) {
        // The 0.2F and 0.3F keyframes are identical (−47.239155, 0.475528), as are 0.7F and 0.8F,
        // which gives a short hold at each extreme. Across half a cycle the first component
        // reflects about −48.0F and the second flips sign: 0.1F has −47.529774 and 0.293893, so
        // 0.6F has −48.470226 and −0.293893.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-48.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-47.529774F, 0.293893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-47.239155F, 0.475528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-47.239155F, 0.475528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-47.529774F, 0.293893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-48.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-48.470226F, -0.293893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-48.760845F, -0.475528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-48.760845F, -0.475528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-48.470226F, -0.293893F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-48.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hair_1' channel with all three components moving. Extra keyframes at 0.333333F and
     * its partner 0.833333F sit between the 0.1F-spaced ones to shape the turning points.
     */
    private static void addSwimFastHair1Rotation(AnimationDefinition.Builder builder) {
        // Keyframes half a cycle apart reflect the first component about 67.8 and negate the other
        // two. From 0.0F, the values 68.46904 and −0.146352 pair with 67.13096 (135.6 − 68.46904)
        // and 0.146352 at 0.5F. The first component's low is 66.52045 at 0.333333F and its high is
        // 69.07955 at 0.833333F.
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(68.46904F, 0.0F, -0.146352F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(67.69985F, -0.235114F, 0.021907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(66.968925F, -0.380423F, 0.181798F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(66.555435F, -0.380423F, 0.272249F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(66.52045F, -0.34641F, 0.279902F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(66.617325F, -0.235114F, 0.25871F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(67.13096F, 0.0F, 0.146352F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(67.90015F, 0.235114F, -0.021907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(68.63108F, 0.380423F, -0.181798F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(69.04456F, 0.380423F, -0.272249F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(69.07955F, 0.34641F, -0.279902F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(68.98267F, 0.235114F, -0.25871F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(68.46904F, 0.0F, -0.146352F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hair_2' channel, keyed on a mix of 0.1F steps and 1/30 steps (0.033333F,
     * 0.366667F, 0.433333F and their +0.5F partners) that fall near the turns.
     */
    private static void addSwimFastHair2Rotation(AnimationDefinition.Builder builder) {
        // The first component reflects about 5.4, and the second and third flip sign half a cycle
        // later. For example, 0.1F holds 6.284078, −0.235114, −0.114603, and 0.6F holds 10.8 −
        // 6.284078 = 4.515922, 0.235114, 0.114603. The first component spans 3.251208 at 0.433333F
        // to 7.548792 at 0.933333F, a wider swing than hair_1's.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(7.273634F, 0.0F, -0.242879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.009237F, -0.083165F, -0.208605F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(6.284078F, -0.235114F, -0.114603F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.956834F, -0.380423F, 0.057448F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.798864F, -0.380423F, 0.207555F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(3.347597F, -0.297258F, 0.266052F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.252474F, -0.235114F, 0.278383F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(3.251208F, -0.162695F, 0.278547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.526366F, 0.0F, 0.242879F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(3.790763F, 0.083165F, 0.208605F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.515922F, 0.235114F, 0.114603F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(5.843166F, 0.380423F, -0.057448F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(7.001136F, 0.380423F, -0.207555F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(7.452403F, 0.297258F, -0.266052F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(7.547526F, 0.235114F, -0.278383F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(7.548792F, 0.162695F, -0.278547F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.273634F, 0.0F, -0.242879F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hair_front_l' channel on the plain 0.1F grid, with all three components changing.
     */
    private static void addSwimFastHairFrontLRotation(AnimationDefinition.Builder builder) {
        // The first component reflects about −3.0 and the other two flip sign across half a cycle:
        // at 0.2F it is −3.453387, so at 0.7F it is −6.0 + 3.453387 = −2.546613. Its second
        // component equals hair_front_r's at every time, while the first and third differ, so the
        // two channels are not sign mirrors of each other.
        builder.m_232279_("hair_front_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.766349F, 0.0F, -0.109037F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-3.135804F, -0.235114F, 0.063375F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.453387F, -0.380423F, 0.21158F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.597791F, -0.380423F, 0.278969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.513859F, -0.235114F, 0.239801F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.233651F, 0.0F, 0.109037F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.864196F, 0.235114F, -0.063375F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.546613F, 0.380423F, -0.21158F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.402209F, 0.380423F, -0.278969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.486141F, 0.235114F, -0.239801F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.766349F, 0.0F, -0.109037F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hair_front_r' channel on the same eleven 0.1F times as hair_front_l.
     */
    private static void addSwimFastHairFrontRRotation(AnimationDefinition.Builder builder) {
        // As on the left, the first component reflects about −3.0 and the other two negate half a
        // cycle later: 0.0F has −2.613469 and −0.180381, and 0.5F has −3.386531 and 0.180381. The
        // second-component sequence equals the left channel's rather than its negation, so an edit
        // on one side does not imply a sign-flipped edit here.
        builder.m_232279_("hair_front_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.613469F, 0.0F, -0.180381F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.957028F, -0.235114F, -0.020054F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.317F, -0.380423F, 0.147934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.555889F, -0.380423F, 0.259415F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.582448F, -0.235114F, 0.271809F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.386531F, 0.0F, 0.180381F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-3.042972F, 0.235114F, 0.020054F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.683F, 0.380423F, -0.147934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.444111F, 0.380423F, -0.259415F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.417552F, 0.235114F, -0.271809F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.613469F, 0.0F, -0.180381F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'ear_l' channel. The first component is 0.0F throughout, so only the second and
     * third move.
     */
    private static void addSwimFastEarLRotation(AnimationDefinition.Builder builder) {
        // Half a cycle later both moving components change sign: 0.1F has 0.071661 and −0.423205,
        // and 0.6F has −0.071661 and 0.423205. The third component holds −0.684761 at both 0.2F
        // and 0.3F, a flat stretch before it turns back. ear_r is this channel with those two
        // components negated, which also makes it equal to this channel shifted by 0.5F.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.071661F, -0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.384429F, -0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.550358F, -0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.506068F, -0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.071661F, 0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.384429F, 0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.550358F, 0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.506068F, 0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'arm_l' channel. Its first and third components stay far from zero (near 164 and
     * 145) and drift by only about two units over the cycle, together with a second component
     * between about 12.79 and 15.18.
     */
    private static void addSwimFastArmLRotation(AnimationDefinition.Builder builder) {
        // Unlike most channels here, the halves are not mirrored; all three components rise and
        // fall together. The lowest values fall around 0.266667F–0.3F (163.29718, 12.789735,
        // 143.59926 at 0.3F) and the highest around 0.766667F–0.8F (165.315, 15.177558, 145.99242
        // at 0.8F). arm_r reuses these first components and negates the second and third at every
        // time, so the arms mirror each other at every moment rather than alternating.
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(164.52518F, 14.278627F, 144.66566F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(163.90916F, 13.538763F, 143.94135F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(163.4469F, 12.967109F, 143.54854F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(163.30669F, 12.796813F, 143.53235F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(163.29718F, 12.789735F, 143.59926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(163.5128F, 13.076959F, 144.06345F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(164.02597F, 13.713497F, 144.79492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(164.65567F, 14.449928F, 145.54735F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(165.15567F, 15.006246F, 146.02126F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(165.30766F, 15.170401F, 146.06355F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(165.315F, 15.177558F, 145.99242F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(165.06755F, 14.901941F, 145.46063F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(164.52518F, 14.278627F, 144.66566F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'forearm_l' channel, the most densely keyed part of the arm chain, with extra 1/30
     * steps around the turning points at 0.233333F and 0.733333F.
     */
    private static void addSwimFastForearmLRotation(AnimationDefinition.Builder builder) {
        // The third component carries most of the motion. It goes from −51.133053 at 0.0F down to
        // −53.293358 at 0.233333F, up to −48.243793 at 0.733333F, and back to −51.133053 at 1.0F.
        // The first and second components change by well under 0.2 in the same rhythm. forearm_r
        // keeps the first component and negates the other two.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.17009F, -1.269591F, -51.133053F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.190468F, -1.293299F, -52.120537F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.199051F, -1.303042F, -52.53068F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(0.211196F, -1.316592F, -53.105457F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.214278F, -1.319987F, -53.250275F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(0.215196F, -1.320995F, -53.293358F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.210581F, -1.315913F, -53.076508F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(0.205278F, -1.310023F, -52.826157F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.189803F, -1.292539F, -52.08865F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.159517F, -1.256957F, -50.6127F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.130651F, -1.221235F, -49.162F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.117745F, -1.204645F, -48.49809F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.114193F, -1.20001F, -48.31366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(0.112852F, -1.198251F, -48.243793F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.113806F, -1.199502F, -48.293488F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.117033F, -1.203718F, -48.46119F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(0.122401F, -1.210676F, -48.738747F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.138512F, -1.231148F, -49.56162F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.17009F, -1.269591F, -51.133053F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hand_l' channel. Its first component stays between −178.54369 and −176.27379 and
     * its third between −157.95975 and −155.06514, so the hand moves only slightly around a
     * strongly turned base pose.
     */
    private static void addSwimFastHandLRotation(AnimationDefinition.Builder builder) {
        // The first component reaches its extremes at 0.3F and 0.8F, while the third turns at
        // 0.233333F and 0.733333F, so the components do not peak together; the extra keyframes at
        // those times capture both turns. The halves are not mirrored. hand_r uses the same first
        // component with the second and third negated.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-176.99509F, -26.185074F, -156.34998F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-177.69868F, -25.969408F, -155.53651F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-178.12283F, -25.83322F, -155.19107F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-178.29207F, -25.777143F, -155.099F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-178.42215F, -25.732813F, -155.06514F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-178.54369F, -25.68726F, -155.17252F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-178.35669F, -25.736738F, -155.72151F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-177.80675F, -25.902786F, -156.56361F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-177.10738F, -26.116903F, -157.40454F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-176.68996F, -26.24586F, -157.79771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-176.52367F, -26.298061F, -157.91122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-176.39552F, -26.339245F, -157.95975F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-176.27379F, -26.382637F, -157.85281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-176.2855F, -26.38309F, -157.7021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-176.45221F, -26.34098F, -157.24399F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-176.99509F, -26.185074F, -156.34998F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'mantle_l' channel. Every component moves, and extra keyframes at 0.266667F,
     * 0.333333F and 0.433333F, plus their +0.5F partners, refine the turns.
     */
    private static void addSwimFastMantleLRotation(AnimationDefinition.Builder builder) {
        // Across half a cycle the first component reflects about −0.9 and the second and third
        // negate. For example, 0.0F has −0.132919 and 0.238403, and 0.5F has −1.8 + 0.132919 =
        // −1.667081 and −0.238403. The second component peaks at 0.795618 at 0.266667F, and the
        // first ranges from −2.499554 to 0.699554. mantle_r keeps the first component and negates
        // the other two.
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-0.132919F, 0.0F, 0.238403F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.104747F, 0.470228F, -0.49841F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.998368F, 0.760845F, -1.044848F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.376622F, 0.795618F, -1.194557F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.47245F, 0.760845F, -1.192189F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-2.499554F, 0.69282F, -1.137717F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.34591F, 0.470228F, -0.884155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.171875F, 0.325389F, -0.696147F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.667081F, 0.0F, -0.238403F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.695253F, -0.470228F, 0.49841F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.198368F, -0.760845F, 1.044848F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.576622F, -0.795618F, 1.194557F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.67245F, -0.760845F, 1.192189F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(0.699554F, -0.69282F, 1.137717F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.54591F, -0.470228F, 0.884155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(0.371875F, -0.325389F, 0.696147F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.132919F, 0.0F, 0.238403F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'ear_r' channel, the sign mirror of ear_l on the same eleven times.
     */
    private static void addSwimFastEarRRotation(AnimationDefinition.Builder builder) {
        // Every keyframe here equals the ear_l keyframe at the same time with the second and third
        // components negated; at 0.2F that is −0.384429 and 0.684761 against ear_l's 0.384429 and
        // −0.684761. Because ear_l already flips both components after half a cycle, the two ears
        // are also exactly half a cycle apart. An edit to one ear needs the matching edit on the
        // other to keep both relations.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.071661F, 0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.384429F, 0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.550358F, 0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.506068F, 0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.071661F, -0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.384429F, -0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.550358F, -0.684761F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.506068F, -0.423205F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.268478F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'arm_r' channel on the same thirteen times as arm_l.
     */
    private static void addSwimFastArmRRotation(AnimationDefinition.Builder builder) {
        // The first components equal arm_l's, and the second and third are arm_l's negated. At
        // 0.0F that gives 164.52518, −14.278627, −144.66566 against 164.52518, 14.278627,
        // 144.66566. The first component swings only from 163.29718 at 0.3F to 165.315 at 0.8F,
        // about two units.
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(164.52518F, -14.278627F, -144.66566F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(163.90916F, -13.538763F, -143.94135F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(163.4469F, -12.967109F, -143.54854F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(163.30669F, -12.796813F, -143.53235F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(163.29718F, -12.789735F, -143.59926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(163.5128F, -13.076959F, -144.06345F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(164.02597F, -13.713497F, -144.79492F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(164.65567F, -14.449928F, -145.54735F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(165.15567F, -15.006246F, -146.02126F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(165.30766F, -15.170401F, -146.06355F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(165.315F, -15.177558F, -145.99242F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(165.06755F, -14.901941F, -145.46063F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(164.52518F, -14.278627F, -144.66566F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'forearm_r' channel, mirroring forearm_l keyframe by keyframe.
     */
    private static void addSwimFastForearmRRotation(AnimationDefinition.Builder builder) {
        // The first component is copied and the second and third are negated, so here the third
        // rises from 51.133053 to 53.293358 at 0.233333F and falls to 48.243793 at 0.733333F. Its
        // nineteen times match forearm_l exactly, so the two forearms stay mirrored between
        // keyframes as well as on them; changing one channel's times alone would break that.
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.17009F, 1.269591F, 51.133053F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.190468F, 1.293299F, 52.120537F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.199051F, 1.303042F, 52.53068F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(0.211196F, 1.316592F, 53.105457F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.214278F, 1.319987F, 53.250275F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(0.215196F, 1.320995F, 53.293358F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.210581F, 1.315913F, 53.076508F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(0.205278F, 1.310023F, 52.826157F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.189803F, 1.292539F, 52.08865F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.159517F, 1.256957F, 50.6127F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.130651F, 1.221235F, 49.162F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(0.117745F, 1.204645F, 48.49809F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.114193F, 1.20001F, 48.31366F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(0.112852F, 1.198251F, 48.243793F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.113806F, 1.199502F, 48.293488F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.117033F, 1.203718F, 48.46119F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(0.122401F, 1.210676F, 48.738747F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.138512F, 1.231148F, 49.56162F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.17009F, 1.269591F, 51.133053F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'hand_r' channel, mirroring hand_l.
     */
    private static void addSwimFastHandRRotation(AnimationDefinition.Builder builder) {
        // Each keyframe keeps hand_l's first component and negates the other two; at 0.5F this
        // gives −177.80675, 25.902786, 156.56361. The sixteen times match hand_l's, including the
        // extra 0.666667F and 0.833333F steps, so the pair can be retimed only together.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-176.99509F, 26.185074F, 156.34998F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-177.69868F, 25.969408F, 155.53651F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-178.12283F, 25.83322F, 155.19107F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-178.29207F, 25.777143F, 155.099F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-178.42215F, 25.732813F, 155.06514F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-178.54369F, 25.68726F, 155.17252F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-178.35669F, 25.736738F, 155.72151F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-177.80675F, 25.902786F, 156.56361F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-177.10738F, 26.116903F, 157.40454F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-176.68996F, 26.24586F, 157.79771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-176.52367F, 26.298061F, 157.91122F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-176.39552F, 26.339245F, 157.95975F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-176.27379F, 26.382637F, 157.85281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-176.2855F, 26.38309F, 157.7021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-176.45221F, 26.34098F, 157.24399F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-176.99509F, 26.185074F, 156.34998F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'mantle_r' channel, mirroring mantle_l.
     */
    private static void addSwimFastMantleRRotation(AnimationDefinition.Builder builder) {
        // The second and third components are mantle_l's negated and the first is copied, so this
        // channel also reflects its first component about −0.9 across half a cycle: 0.3F has
        // −2.47245 and 0.8F has −1.8 + 2.47245 = 0.67245. The third component peaks here at
        // 1.194557 at 0.266667F, where mantle_l reaches −1.194557.
        builder.m_232279_("mantle_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-0.132919F, 0.0F, -0.238403F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.104747F, -0.470228F, 0.49841F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.998368F, -0.760845F, 1.044848F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.376622F, -0.795618F, 1.194557F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-2.47245F, -0.760845F, 1.192189F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-2.499554F, -0.69282F, 1.137717F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.34591F, -0.470228F, 0.884155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.171875F, -0.325389F, 0.696147F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.667081F, 0.0F, 0.238403F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.695253F, 0.470228F, -0.49841F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.198368F, 0.760845F, -1.044848F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.576622F, 0.795618F, -1.194557F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.67245F, 0.760845F, -1.192189F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(0.699554F, 0.69282F, -1.137717F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.54591F, 0.470228F, -0.884155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(0.371875F, 0.325389F, -0.696147F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.132919F, 0.0F, -0.238403F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'sash_l' channel. Every component moves, with fine 1/30 steps near the start of
     * each half and around 0.366667F–0.433333F.
     */
    private static void addSwimFastSashLRotation(AnimationDefinition.Builder builder) {
        // The first component reflects about −1.2 across half a cycle and the other two negate:
        // 0.2F holds −2.0379, so 0.7F holds −2.4 + 2.0379 = −0.3621. It bottoms out at −3.597835
        // at 0.4F and tops out at 1.197835 at 0.9F, a wider first-component swing than either
        // mantle channel (−2.499554 to 0.699554).
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.679985F, -0.307341F, 0.436149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.328726F, -0.094054F, 0.212138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.555956F, 0.33535F, -0.253501F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.0379F, 0.849949F, -0.846321F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.880203F, 1.020233F, -1.071527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.199794F, 1.039896F, -1.115876F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.566626F, 0.944003F, -1.05846F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.597835F, 0.832638F, -0.959204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-3.524247F, 0.684883F, -0.818026F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.079985F, 0.307341F, -0.436149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-2.728726F, 0.094054F, -0.212138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.844044F, -0.33535F, 0.253501F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.3621F, -0.849949F, 0.846321F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.480203F, -1.020233F, 1.071527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.799794F, -1.039896F, 1.115876F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(1.166626F, -0.944003F, 1.05846F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.197835F, -0.832638F, 0.959204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(1.124247F, -0.684883F, 0.818026F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.679985F, -0.307341F, 0.436149F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'sash_r' channel, mirroring sash_l.
     */
    private static void addSwimFastSashRRotation(AnimationDefinition.Builder builder) {
        // The first component is copied and the second and third are sash_l's negated; at 0.3F
        // that gives −3.199794, −1.039896, 1.115876. The nineteen times match sash_l one for one,
        // so any retiming has to be applied to both channels.
        builder.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.679985F, 0.307341F, -0.436149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.328726F, 0.094054F, -0.212138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.555956F, -0.33535F, 0.253501F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.0379F, -0.849949F, 0.846321F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.880203F, -1.020233F, 1.071527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.199794F, -1.039896F, 1.115876F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.566626F, -0.944003F, 1.05846F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.597835F, -0.832638F, 0.959204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-3.524247F, -0.684883F, 0.818026F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.079985F, -0.307341F, 0.436149F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-2.728726F, -0.094054F, 0.212138F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.844044F, 0.33535F, -0.253501F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.3621F, 0.849949F, -0.846321F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(0.480203F, 1.020233F, -1.071527F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.799794F, 1.039896F, -1.115876F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(1.166626F, 0.944003F, -1.05846F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.197835F, 0.832638F, -0.959204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(1.124247F, 0.684883F, -0.818026F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.679985F, 0.307341F, -0.436149F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'tail_1' channel, the first of four tail segments. All four share one
     * third-component wave, with values such as 0.293893 at 0.1F and 0.497261 at 0.233333F, and
     * differ in their first two components.
     */
    private static void addSwimFastTail1Rotation(AnimationDefinition.Builder builder) {
        // All three components flip sign half a cycle later: 0.1F has −0.124585, −0.126687,
        // 0.293893, and 0.6F has 0.124585, 0.126687, −0.293893. The first component peaks at
        // 4.387165 at 0.833333F, the smallest tail peak. Unlike the other tail channels, this one
        // skips the 0.066667F and 0.133333F steps and their +0.5F partners, so its curve is
        // coarser near each half's start.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.484427F, 0.474631F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(1.67511F, 0.283624F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.124585F, -0.126687F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(-1.902738F, -0.515093F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.686009F, -0.679615F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-3.35189F, -0.814435F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-3.871276F, -0.91366F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-4.22147F, -0.972953F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-4.387165F, -0.989724F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-4.361119F, -0.96324F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-4.144472F, -0.894657F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-3.746692F, -0.786973F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-3.185163F, -0.644895F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.484427F, -0.474631F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-1.67511F, -0.283624F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.124585F, 0.126687F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(1.902738F, 0.515093F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.686009F, 0.679615F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(3.35189F, 0.814435F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(3.871276F, 0.91366F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.22147F, 0.972953F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(4.387165F, 0.989724F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(4.361119F, 0.96324F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(4.144472F, 0.894657F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(3.746692F, 0.786973F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(3.185163F, 0.644895F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.484427F, 0.474631F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'tail_2' channel. Its third component matches tail_1's at every shared time, for
     * example 0.497261 at both 0.233333F and 0.266667F.
     */
    private static void addSwimFastTail2Rotation(AnimationDefinition.Builder builder) {
        // The first component peaks at 8.789829 at 0.933333F, 0.1 later than tail_1's 4.387165 at
        // 0.833333F and about twice as high, so the swing reaches this segment later and larger.
        // Keyframes half a cycle apart negate all three components, for example 8.201944 at 0.0F
        // and −8.201944 at 0.5F. This channel leaves out 0.166667F and 0.666667F.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(8.201944F, 0.833056F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(7.359734F, 0.70364F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(6.195868F, 0.543472F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.761213F, 0.359551F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333F, KeyframeAnimations.m_253186_(3.11847F, 0.159916F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.49814F, -0.251291F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-2.313943F, -0.444891F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-4.028617F, -0.619047F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-5.56722F, -0.766148F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-6.862509F, -0.879765F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-7.857873F, -0.954931F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.509811F, -0.988363F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-8.789829F, -0.978598F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-8.68569F, -0.926064F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-8.201944F, -0.833056F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-7.359734F, -0.70364F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-6.195868F, -0.543472F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-4.761213F, -0.359551F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-3.11847F, -0.159916F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.49814F, 0.251291F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.313943F, 0.444891F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(4.028617F, 0.619047F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(5.56722F, 0.766148F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(6.862509F, 0.879765F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(7.857873F, 0.954931F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.509811F, 0.988363F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(8.789829F, 0.978598F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(8.68569F, 0.926064F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(8.201944F, 0.833056F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'tail_3' channel, which shares the same third-component wave as the other tail
     * segments.
     */
    private static void addSwimFastTail3Rotation(AnimationDefinition.Builder builder) {
        // The first component peaks at 13.197422 at 0.033333F. Once the loop wraps from 1.0F to
        // 0.0F, that is 0.1 after tail_2's peak at 0.933333F. Half a cycle later every component
        // is negated, so the low is −13.197422 at 0.533333F. The 0.266667F and 0.766667F steps are
        // not keyed here.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.854789F, 0.98752F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(13.197422F, 0.95138F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(12.963265F, 0.873661F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(12.16255F, 0.757758F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333F, KeyframeAnimations.m_253186_(10.830274F, 0.608738F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(9.024663F, 0.433112F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(6.824631F, 0.238558F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(4.32633F, 0.033578F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.120065F, -0.371763F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-3.830126F, -0.554408F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-6.372791F, -0.712822F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-8.636935F, -0.840083F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-10.523603F, -0.930628F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-11.95034F, -0.9805F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-12.854789F, -0.98752F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-13.197422F, -0.95138F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-12.963265F, -0.873661F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.16255F, -0.757758F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-10.830274F, -0.608738F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-9.024663F, -0.433112F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-6.824631F, -0.238558F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-4.32633F, -0.033578F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.120065F, 0.371763F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(3.830126F, 0.554408F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(6.372791F, 0.712822F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.636935F, 0.840083F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(10.523603F, 0.930628F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(11.95034F, 0.9805F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(12.854789F, 0.98752F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'tail_4' channel, the last segment and the one with the largest first-component
     * swing.
     */
    private static void addSwimFastTail4Rotation(AnimationDefinition.Builder builder) {
        // The first component peaks at 16.499395 at 0.133333F, 0.1 after tail_3. The four segment
        // peaks therefore fall at 0.833333F, 0.933333F, 0.033333F and 0.133333F and grow from
        // about 4.4 to 16.5. As elsewhere in the tail, keyframes half a cycle apart are exact
        // negations, for example 11.145142 at 0.0F and −11.145142 at 0.5F. The 0.366667F and
        // 0.866667F steps are not keyed.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(11.145142F, 0.900204F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(13.431255F, 0.966189F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(15.130358F, 0.989947F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(16.168192F, 0.97044F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333F, KeyframeAnimations.m_253186_(16.499395F, 0.908519F, 0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(16.109499F, 0.806892F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(15.01554F, 0.67F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(13.265329F, 0.503825F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(10.93536F, 0.315631F, 0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(8.127463F, 0.113643F, 0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(4.964357F, -0.093312F, 0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.865029F, -0.486122F, 0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-5.232831F, -0.654808F, 0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-8.371934F, -0.794876F, 0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-11.145142F, -0.900204F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-13.431255F, -0.966189F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-15.130358F, -0.989947F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-16.168192F, -0.97044F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-16.499395F, -0.908519F, -0.371572F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-16.109499F, -0.806892F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-15.01554F, -0.67F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-13.265329F, -0.503825F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-10.93536F, -0.315631F, -0.497261F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-8.127463F, -0.113643F, -0.475528F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-4.964357F, 0.093312F, -0.433013F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.865029F, 0.486122F, -0.293893F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(5.232831F, 0.654808F, -0.203368F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(8.371934F, 0.794876F, -0.103956F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(11.145142F, 0.900204F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'fin_l' channel; the second component is 0.0F throughout.
     */
    private static void addSwimFastFinLRotation(AnimationDefinition.Builder builder) {
        // Half a cycle later the first component negates while the third reflects about −3.0. For
        // example, 0.1F holds 0.236346 and −2.409626, and 0.6F holds −0.236346 and −6.0 + 2.409626
        // = −3.590374. The third component runs from −5.198015 at 0.4F to −0.801985 at 0.9F. The
        // 0.066667F, 0.133333F and 0.166667F steps and their partners are not keyed.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.125918F, 0.0F, -1.276681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(1.554697F, 0.0F, -1.598667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.236346F, 0.0F, -2.409626F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.743502F, 0.0F, -3.768075F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-2.287934F, 0.0F, -4.179914F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.732372F, 0.0F, -4.540186F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.057392F, 0.0F, -4.833145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-3.248789F, 0.0F, -5.045986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.298199F, 0.0F, -5.169407F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.203462F, 0.0F, -5.198015F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.968718F, 0.0F, -5.13056F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-2.604227F, 0.0F, -4.969988F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.125918F, 0.0F, -4.723319F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-1.554697F, 0.0F, -4.401333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.236346F, 0.0F, -3.590374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.743502F, 0.0F, -2.231925F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.287934F, 0.0F, -1.820086F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(2.732372F, 0.0F, -1.459814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(3.057392F, 0.0F, -1.166855F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(3.248789F, 0.0F, -0.954014F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(3.298199F, 0.0F, -0.830593F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.203462F, 0.0F, -0.801985F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(2.968718F, 0.0F, -0.86944F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(2.604227F, 0.0F, -1.030012F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.125918F, 0.0F, -1.276681F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'fluke_l' channel; the second component is 0.0F throughout.
     */
    private static void addSwimFastFlukeLRotation(AnimationDefinition.Builder builder) {
        // The first component negates across half a cycle and the third reflects about −1.5. For
        // example, 0.0F has 4.608236 and 0.201155, and 0.5F has −4.608236 and −3.0 − 0.201155 =
        // −3.201155. The first component peaks at 7.667828 at 0.133333F, the same time tail_4
        // peaks. The 0.366667F and 0.433333F steps and their partners are not keyed.
        builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.608236F, 0.0F, 0.201155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(5.790101F, 0.0F, 0.751899F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(6.718912F, 0.0F, 1.204225F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(7.354074F, 0.0F, 1.538363F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333F, KeyframeAnimations.m_253186_(7.667828F, 0.0F, 1.73971F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(7.64646F, 0.0F, 1.799466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(7.290906F, 0.0F, 1.715019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(6.616704F, 0.0F, 1.490061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(5.653321F, 0.0F, 1.134423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.44286F, 0.0F, 0.663648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(3.038225F, 0.0F, 0.098311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.102208F, 0.0F, -1.214163F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-3.224968F, 0.0F, -2.576061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.608236F, 0.0F, -3.201155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-5.790101F, 0.0F, -3.751899F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-6.718912F, 0.0F, -4.204225F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-7.354074F, 0.0F, -4.538363F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-7.667828F, 0.0F, -4.73971F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-7.64646F, 0.0F, -4.799466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-7.290906F, 0.0F, -4.715019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-6.616704F, 0.0F, -4.490061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-5.653321F, 0.0F, -4.134423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.44286F, 0.0F, -3.663648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-3.038225F, 0.0F, -3.098311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.102208F, 0.0F, -1.785837F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(3.224968F, 0.0F, -0.423939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.608236F, 0.0F, 0.201155F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'fin_r' channel, mirroring fin_l on the same times.
     */
    private static void addSwimFastFinRRotation(AnimationDefinition.Builder builder) {
        // The first component is copied and the third is fin_l's negated, so here the third
        // reflects about +3.0: 0.1F holds 2.409626 and 0.6F holds 3.590374. The second stays 0.0F
        // on both sides, so negating it changes nothing.
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.125918F, 0.0F, 1.276681F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(1.554697F, 0.0F, 1.598667F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.236346F, 0.0F, 2.409626F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.743502F, 0.0F, 3.768075F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(-2.287934F, 0.0F, 4.179914F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(-2.732372F, 0.0F, 4.540186F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.057392F, 0.0F, 4.833145F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(-3.248789F, 0.0F, 5.045986F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667F, KeyframeAnimations.m_253186_(-3.298199F, 0.0F, 5.169407F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-3.203462F, 0.0F, 5.198015F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.433333F, KeyframeAnimations.m_253186_(-2.968718F, 0.0F, 5.13056F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-2.604227F, 0.0F, 4.969988F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-2.125918F, 0.0F, 4.723319F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-1.554697F, 0.0F, 4.401333F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.236346F, 0.0F, 3.590374F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.743502F, 0.0F, 2.231925F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(2.287934F, 0.0F, 1.820086F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(2.732372F, 0.0F, 1.459814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(3.057392F, 0.0F, 1.166855F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(3.248789F, 0.0F, 0.954014F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.866667F, KeyframeAnimations.m_253186_(3.298199F, 0.0F, 0.830593F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.203462F, 0.0F, 0.801985F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333F, KeyframeAnimations.m_253186_(2.968718F, 0.0F, 0.86944F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(2.604227F, 0.0F, 1.030012F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.125918F, 0.0F, 1.276681F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the 'fluke_r' channel, mirroring fluke_l; it is the last channel createSwimFast adds
     * before building.
     */
    private static void addSwimFastFlukeRRotation(AnimationDefinition.Builder builder) {
        // The first component is copied from fluke_l and the third is negated, so here the third
        // reflects about +1.5: 0.0F has −0.201155 and 0.5F has 3.201155. It peaks at 4.799466 at
        // 0.666667F, where fluke_l reaches −4.799466, and the times match fluke_l one for one.
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.608236F, 0.0F, -0.201155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333F, KeyframeAnimations.m_253186_(5.790101F, 0.0F, -0.751899F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667F, KeyframeAnimations.m_253186_(6.718912F, 0.0F, -1.204225F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(7.354074F, 0.0F, -1.538363F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333F, KeyframeAnimations.m_253186_(7.667828F, 0.0F, -1.73971F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667F, KeyframeAnimations.m_253186_(7.64646F, 0.0F, -1.799466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(7.290906F, 0.0F, -1.715019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.233333F, KeyframeAnimations.m_253186_(6.616704F, 0.0F, -1.490061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.266667F, KeyframeAnimations.m_253186_(5.653321F, 0.0F, -1.134423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.44286F, 0.0F, -0.663648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333F, KeyframeAnimations.m_253186_(3.038225F, 0.0F, -0.098311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.102208F, 0.0F, 1.214163F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.466667F, KeyframeAnimations.m_253186_(-3.224968F, 0.0F, 2.576061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.608236F, 0.0F, 3.201155F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333F, KeyframeAnimations.m_253186_(-5.790101F, 0.0F, 3.751899F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667F, KeyframeAnimations.m_253186_(-6.718912F, 0.0F, 4.204225F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-7.354074F, 0.0F, 4.538363F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333F, KeyframeAnimations.m_253186_(-7.667828F, 0.0F, 4.73971F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667F, KeyframeAnimations.m_253186_(-7.64646F, 0.0F, 4.799466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-7.290906F, 0.0F, 4.715019F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333F, KeyframeAnimations.m_253186_(-6.616704F, 0.0F, 4.490061F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667F, KeyframeAnimations.m_253186_(-5.653321F, 0.0F, 4.134423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.44286F, 0.0F, 3.663648F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.833333F, KeyframeAnimations.m_253186_(-3.038225F, 0.0F, 3.098311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.102208F, 0.0F, 1.785837F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667F, KeyframeAnimations.m_253186_(3.224968F, 0.0F, 0.423939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(4.608236F, 0.0F, -0.201155F), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
